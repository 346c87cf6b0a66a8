/*
 * Fades the owner node out over a quarter second and then hands over to "close"; enter must run
 * before update, because enter sets the fade time.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

public class BubbleNodeStateFadeOff extends BubbleNodeStateImpl {

    private float timeToFade; // In seconds

    public BubbleNodeStateFadeOff(SceneNode owner)
    {
        super(owner);
    }

    public void enter()
    {
        timeToFade = 0.25f;
    }

    public String update(double timestep, double nominalTimestepFactor)
    {
        final SceneNode owner = owner();
        if (owner == null)
        {
            return null;
        }

        String nextState = null;
        float alpha = owner.alphaMultiplier();
        // Alpha drops by timestep/0.25 on each update, e.g. steps of 1/60 s take 0.0667 off, so
        // full alpha reaches zero after 15 frames.
        alpha -= timestep / timeToFade;

        if (alpha <= 0)
        {
            owner.setAlphaMultiplier(0);
            nextState = "close";
        }
        else
        {
            owner.setAlphaMultiplier(alpha);
        }

        return nextState;
    }
}
