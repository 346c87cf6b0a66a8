/*
 * Releases a bubble: entry broadcasts "offerreleased" with release type "cornerTap", and a single
 * update moves the node one step along its velocity and returns "floating", so the state lasts one
 * frame.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

public class BubbleNodeStateRelease extends BubbleNodeStateImpl {

    public BubbleNodeStateRelease(SceneNode owner)
    {
        super(owner);
    }

    public void enter()
    {
        // Post transaction started message.
        SceneNode owner = owner();
        if (owner != null) {

            // Send Broadcast message
            Intent intent = new Intent("offerreleased");

            // Add owner hash code to intent object.
            intent.putExtra("ownerhashcode", owner.hashCode());
            intent.putExtra("releaseType", "cornerTap");
            LocalBroadcastManager.getInstance(owner.getContext()).sendBroadcast(intent);
        }
    }

    public String update(double timestep, double nominalTimestepFactor) {

        SceneNode owner = owner();
        if (owner == null)
        {
            // A collected owner yields null, so no transition is reported.
            return null;
        }

        PointF position = owner.position();
        PointF velocity = owner.velocity();

        PointF deviceScreenScaleFactor = DeviceUtils.nominalScreenSizeScaleFactorsComparedToiOS(owner.getContext());
        // Each axis advances by velocity × timestep × the per-axis screen scale factor, e.g.
        // velocity.x 120, timestep 0.016 and factor 1 move x by 1.92.
        float ypos = position.y + (velocity.y * (float)timestep * deviceScreenScaleFactor.y);
        float xpos = position.x + (velocity.x * (float)timestep * deviceScreenScaleFactor.x);
        owner.setPosition(new PointF(xpos, ypos));

        // Return to floating state
        return "floating";
    }
}
