/*
 * Waits transitionTime of accumulated timestep and, once the node's icon-scale lock is free, takes
 * the lock, attaches the next image of the icon's sprite array, marks the node as transitioning
 * toward that index and returns "transition". The scale state's exit() releases the lock. The
 * pulse idle state checks and claims the same lock, so neither starts while the other holds it.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class IconTransitionScaleStateIdle implements State{

    private final WeakReference<Object> owner;
    private final double transitionTime;

    private double timer;
    /**
     * Wraps to 0 at imageCount and is kept across visits, so images cycle in order.
     */
    private Integer iconIndex;

    public IconTransitionScaleStateIdle(double time, Object owner) {
        this.owner = new WeakReference<Object>(owner);
        transitionTime = time;
        timer = 0.0;
        iconIndex = 0;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {

    }

    @Override
    public void enter() {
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

                // While the lock is held the timer keeps growing, so the transition starts on the
                // first update after the lock is released.
                if (timer > transitionTime && !node.isIconScaleLocked()) {
                    node.setIconScaleLocked(true);
                    SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl) node.getIconSprite();

                    // Start the next scale transition.
                    iconIndex++;
                    if (iconIndex >= spriteArray.imageCount()){
                        iconIndex = 0;
                    }
                    spriteArray.attachSpriteFromImagesWithIndex(iconIndex, 0);

                    // Tell the icon to transition.
                    node.setInTransition(true);
                    node.setNextIconIndex(iconIndex);

                    return "transition";
                }
            }
        }
        return null;
    }
}
