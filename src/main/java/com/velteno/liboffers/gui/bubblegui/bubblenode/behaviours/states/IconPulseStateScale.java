/*
 * Pulses the icon scale with an absolute sine wave for a set number of beats and then returns
 * "idle". enter() zeroes the phase counter, and update() advances it by nominalTimestepFactor each
 * frame while writing a scale at or above the node's original scale. exit() releases the
 * icon-scale lock taken by the pulse idle state and restores the original scale.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import android.graphics.PointF;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class IconPulseStateScale implements State {

    private final WeakReference<Object> owner;
    /**
     * Each pulse spans 180 / 16 = 11.25 counter units, because the sine argument is the counter in
     * radians times this rate.
     */
    private static final float OSCILLATION_RATE = 16;

    /**
     * Number of pulses per run; it defaults to 2 and may be replaced from the properties, where it
     * must be an Integer.
     */
    private Integer pulseCount;
    private double counter;

    public IconPulseStateScale(final Object owner) {
        this.owner = new WeakReference<Object>(owner);
        pulseCount = 2;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        if (properties.containsKey("cornerPulseIconCount")) {
            pulseCount = (Integer) properties.get("cornerPulseIconCount");
        } else {
            OffersLog.w("Offers","WARNING: No pulse icon count found in initialisation data - using default value");
        }
    }

    @Override
    public void enter() {
        counter = 0.0;

        createWobbleAudioEffect();
    }

    @Override
    public void exit() {
        Object owner = this.owner.get();
        if (owner instanceof BubbleNodeOpenGLImpl){
            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl) owner;
            node.setIconScaleLocked(false);
            node.setIconScale(node.getOriginalIconScale());
        }
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        // A sine wave oscillation of the icon scale.
        Object owner = this.owner.get();
        if (owner instanceof BubbleNodeOpenGLImpl){
            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl) owner;

            boolean scaleComplete = false;

            // Original size for reference.
            final PointF originalIconScale = node.getOriginalIconScale();

            float segmentRadians = (float) Math.toRadians(counter);
            // Adds between 0 and 4 to both axes; e.g. at counter 5.625 the argument is pi/2,
            // giving the full +4.
            float iconScaleSegment = (float) Math.abs(Math.sin(segmentRadians * OSCILLATION_RATE)) * 4.0f;
            PointF iconScale = new PointF(originalIconScale.x + iconScaleSegment, originalIconScale.y + iconScaleSegment);

            // Accumulate counter for our next iteration. The 180 here accounts for the
            // half-period of the absolute sine wave we're plotting; dividing by the
            // oscillation rate gives the length of one pulse, times the pulse count.
            counter += nominalTimestepFactor;
            // With the default 2 pulses the limit is 360 / 16 = 22.5 counter units; on reaching it
            // the scale snaps back to the original.
            if (counter >= (180*pulseCount)/OSCILLATION_RATE) {
                scaleComplete = true;
                counter = 0.0;
                iconScale = originalIconScale;
            }

            node.setIconScale(iconScale);

            if (scaleComplete) {
                return "idle";
            }
        }
        return null;
    }

    private void createWobbleAudioEffect() {
    }
}
