/*
 * Flings the bubble back into play. Entry sets the node's speed to the configured release speed
 * and broadcasts "offerreleased" with the release type given at construction. Each update moves
 * the node by its velocity and hands over to "floating" once the node's centre lies strictly
 * inside the screen bounds.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

public class BubbleNodeStateReleaseWithVelocity extends BubbleNodeStateImpl {

    private float releaseSpeed;
    private final String releaseType;

    public BubbleNodeStateReleaseWithVelocity(SceneNode owner, String releaseType)
    {
        super(owner);
        this.releaseType = releaseType;
    }

    public void parseProperties(HashMap<String, Object> properties)
    {
        // Parse external properties.
        if (properties.containsKey("releaseSpeed")) {
            // The value must be a Float; without the key, releaseSpeed keeps its default of 0.
            releaseSpeed = (Float)properties.get("releaseSpeed");
        }

    }

    public void enter()
    {
        // Set speed on node
        SceneNode owner = owner();
        if (owner != null) {
            owner.setSpeed(releaseSpeed);

            // Broadcast to interested parties
            // Send Broadcast message
            Intent intent = new Intent("offerreleased");

            // Add owner hash code to intent object.
            intent.putExtra("ownerhashcode", owner.hashCode());
            intent.putExtra("releaseType", releaseType);
            LocalBroadcastManager.getInstance(owner.getContext()).sendBroadcast(intent);
        }
    }

    public String update(double timestep, double nominalTimestepFactor) {

        SceneNode owner = owner();
        if (owner == null)
        {
            return null;
        }

        PointF position = owner.position();
        PointF velocity = owner.velocity();

        PointF deviceScreenScaleFactor = DeviceUtils.nominalScreenSizeScaleFactorsComparedToiOS(owner.getContext());
        // Uses the same integration as the release state: velocity times timestep times the
        // per-axis screen scale factor.
        float ypos = position.y + (velocity.y * (float)timestep * deviceScreenScaleFactor.y);
        float xpos = position.x + (velocity.x * (float)timestep * deviceScreenScaleFactor.x);
        owner.setPosition(new PointF(xpos, ypos));

        String nextState = null;
        final Context context = owner.getContext();
        RectF bounds = DeviceUtils.screenbounds(context);

        // Check to see if we should return to floating state
        if (xpos > 0 && xpos < bounds.width() && ypos > 0 && ypos < bounds.height()) {
            // Back on the screen
            nextState = "floating";
        }
        return nextState;
    }
}
