package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.util.HashMap;

/**
 * BubbleNodeBehaviourIconTransitionSwitch cycles the icon sprite through the available images, switching to the next
 * image each time the transition time has elapsed.
 */
public class BubbleNodeBehaviourIconTransitionSwitch implements Behaviour {

    private final double transitionTime;        //!< The time it takes to transition
    private double timer;                       //!< The internally maintained timer
    /**
     * Index of the image currently attached from the sprite array.
     */
    private Integer iconIndex;                  //!< The index of the icon

    /**
     * Constructor - takes the transition time as the switching value
     *
     * @param switchTime The transition time
     */
    public BubbleNodeBehaviourIconTransitionSwitch(final double switchTime) {
        this.transitionTime = switchTime;
        this.timer = 0;
        this.iconIndex = 0;
    }

    /**
     * Unused - the protocol requires it though
     * @param initialisationData the initialisation data for the behaviour
     */
    @Override
    public void parseProperties(HashMap<String, Object> initialisationData) {

    }

    @Override
    public void update(double updateIntervalMs, double fpsMultiplier, Object owner) {
        if(owner instanceof BubbleNodeOpenGLImpl) {
            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl)owner;

            // For any other sprite type nothing happens and the timer does not advance.
            if( (node.getIconSprite() instanceof SpriteArrayOpenGLImpl) ) {
                // The raw interval is used and fpsMultiplier is ignored.
                timer += updateIntervalMs;

                // The test is strictly greater. With 16 ms frames and a 1000 ms switch time, the
                // switch happens at 1008 ms, and resetting to zero drops the 8 ms overshoot.
                if(timer > transitionTime) {

                    // remove the active animation
                    SpriteArrayOpenGLImpl array = (SpriteArrayOpenGLImpl)node.getIconSprite();
                    // Index 0 is removed before the next image is attached.
                    array.detachSpriteAtIndex(0);

                    // change the icon index (and check for lapping...)
                    iconIndex++ ;

                    // Wraps around, so with 3 images the index runs 0, 1, 2, 0.
                    if(iconIndex >= array.imageCount()) {
                        iconIndex = 0;
                    }

                    //add the new animation
                    array.attachSpriteFromImagesWithIndex(iconIndex, 1.0f);

                    //reset the time
                    timer = 0;
                }
            }
        }
    }

}
