package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Waits transitionTime, then attaches the next icon and returns "flip". The flip state swaps in
 * the next icon index at the 90-degree mark and clears the transition flag.
 */
public class IconTransitionFlipStateIdle implements State {

    private final WeakReference<Object> object;
    private final double transitionTime;

    private double timer;
    private Integer iconIndex;


    public IconTransitionFlipStateIdle(final double time, final Object object) {
        transitionTime = time;
        timer = 0.0;
        iconIndex = 0;
        this.object = new WeakReference<Object>(object);
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {

    }

    @Override
    public void enter() {
        // Restarting here makes the delay count from the end of the previous flip.
        timer = 0.0;
    }

    @Override
    public void exit() {

    }

    @Override
    public String update(double timestep, double nominalTimeStep) {
        Object object = this.object.get();
        if (object instanceof BubbleNodeOpenGLImpl){
            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl) object;
            if (node.getIconSprite() instanceof SpriteArrayOpenGLImpl) {
                timer += timestep;

                if (timer > transitionTime) {
                    SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl) node.getIconSprite();

                    // Start flipping!
                    iconIndex++;
                    if (iconIndex >= spriteArray.imageCount()){
                        iconIndex = 0;
                    }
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
