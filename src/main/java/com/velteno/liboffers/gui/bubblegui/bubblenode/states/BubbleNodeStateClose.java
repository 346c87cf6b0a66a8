/*
 * Ends a bubble's life by announcing it: entering the state sends a local "closeoffer" broadcast
 * carrying the owner node's hash code, and update returns null every frame, so this state never
 * picks a successor itself.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

public class BubbleNodeStateClose extends BubbleNodeStateImpl {

    public BubbleNodeStateClose(SceneNode owner)
    {
        super(owner);
    }

    public void enter()
    {
        SceneNode owner = owner();
        // The owner is held weakly, so once it has been collected no broadcast is sent.
        if (owner != null)
        {
            // Send Broadcast message
            Intent intent = new Intent("closeoffer");

            // Add owner hash code to intent object.
            intent.putExtra("ownerhashcode", owner.hashCode());
            LocalBroadcastManager.getInstance(owner.getContext()).sendBroadcast(intent);
        }
    }

    public String update(double timestep, double nominalTimestepFactor) {
        return null;
    }

}
