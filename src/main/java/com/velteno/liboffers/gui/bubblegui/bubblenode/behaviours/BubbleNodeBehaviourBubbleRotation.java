package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import android.graphics.PointF;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.Behaviour;

import java.util.HashMap;

/**
 * BubbleNodeBehaviourBubbleRotation is responsible for adding an extra rotation to the bubble, scaled by the ratio of
 * its current speed to its target speed.
 */
public class BubbleNodeBehaviourBubbleRotation implements Behaviour {

    private final float rotationRateZRadians;

    public BubbleNodeBehaviourBubbleRotation(final float zrot) {
        rotationRateZRadians = zrot;
    }

    /**
     *  Needed to fit into the behaviour architecture but is not needed
     * @param initialisationData Necessary for the protocol and not needed
     */
    @Override
    public void parseProperties(final HashMap<String, Object> initialisationData) {

    }

    @Override
    public void update(double updateIntervalMs, double fpsMultiplier, Object owner) {
        if(owner instanceof BubbleNodeOpenGLImpl) {
            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl)owner;

            float speedRatio = node.speed() / node.targetSpeed();
            // Taking the sine keeps each frame's increment within -1 to 1. For example, a rate of
            // 0.001, a ratio of 0.5 and 16 ms give sin(0.008), so about 0.008 is added.
            float newRotation = (float)Math.sin(rotationRateZRadians * speedRatio * (float)updateIntervalMs);
            // Only x accumulates; y is reset to zero on every update.
            node.setRotation(new PointF(node.rotation().x + newRotation, 0.0f));
        }
    }
}
