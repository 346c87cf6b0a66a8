/*
 * Waits transitionTime of accumulated timestep, then picks the next image of the icon's
 * SpriteArrayOpenGLImpl and attaches it. It marks the node as transitioning toward that index and
 * returns "flip". Nothing happens unless the weak owner is a BubbleNodeOpenGLImpl with a
 * sprite-array icon.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class IconTransitionFlipStateIdle implements State {

    private final WeakReference<Object> owner;
    private final double transitionTime;

    private double timer;
    /**
     * Wraps to 0 at imageCount and persists across visits, so images cycle in order; with a single
     * image it stays 0.
     */
    private Integer iconIndex;


    public IconTransitionFlipStateIdle(final double time, final Object owner) {
        transitionTime = time;
        timer = 0.0;
        iconIndex = 0;
        this.owner = new WeakReference<Object>(owner);
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {

    }

    @Override
    public void enter() {
        // Only enter() resets the wait; update keeps adding to the timer.
        timer = 0.0;
    }

    @Override
    public void exit() {

    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        Object owner = this.owner.get();
        if (owner instanceof BubbleNodeOpenGLImpl){
            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl) owner;
            if (node.getIconSprite() instanceof SpriteArrayOpenGLImpl) {
                timer += timestep;

                if (timer > transitionTime) {
                    SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl) node.getIconSprite();

                    // Start flipping!
                    iconIndex++;
                    if (iconIndex >= spriteArray.imageCount()){
                        iconIndex = 0;
                    }
                    // The flip state swaps between the array's sprites at 0 and 1 at its quarter
                    // turn, so the incoming one must be attached here first.
                    spriteArray.attachSpriteFromImagesWithIndex(iconIndex, 0);

                    // Tell the icon to transition.
                    node.setInTransition(true);
                    node.setNextIconIndex(iconIndex);

                    return "flip";
                }
            }
        }
        return null;
    }
}
