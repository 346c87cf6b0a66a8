/*
 * Waits transitionTime of accumulated timestep, then advances to the next image in the icon's
 * sprite array and attaches it. It marks the node as transitioning with that index as its next
 * icon and returns "fade". It acts only when the weak owner is a BubbleNodeOpenGLImpl whose icon
 * is a SpriteArrayOpenGLImpl.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class IconTransitionFadeStateIdle implements State{

    private final double transitionTime;
    private double timer;
    /**
     * Its own cycling position, kept across visits, which wraps to 0 at imageCount; e.g. with 3
     * images it goes 1, 2, 0, 1.
     */
    private Integer iconIndex;
    private final WeakReference<Object> owner;

    public IconTransitionFadeStateIdle(final double transitionTime, final Object owner) {
        this.transitionTime = transitionTime;
        this.owner = new WeakReference<Object>(owner);
        timer = 0.0;
        iconIndex = 0;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        // intentionally blank
    }

    @Override
    public void enter() {
        // The wait restarts only here; update never clears the timer.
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
            if (node.getIconSprite() instanceof SpriteArrayOpenGLImpl){
                timer += timestep;
                if (timer > transitionTime) {
                    SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl) node.getIconSprite();

                    // Start the next fade transition.
                    iconIndex++;
                    if (iconIndex >= spriteArray.imageCount()){
                        iconIndex = 0;
                    }
                    // The attach happens before returning, so the fade state finds the incoming
                    // sprite in the array on its first update.
                    spriteArray.attachSpriteFromImagesWithIndex(iconIndex, 0);

                    // Tell the icon to transition.
                    node.setInTransition(true);
                    node.setNextIconIndex(iconIndex);
                    return "fade";
                }
            }
        }
        return null;
    }
}
