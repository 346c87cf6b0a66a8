/*
 * Waits a configurable time and then asks for an icon pulse by returning "pulse" from update once
 * the accumulated timestep passes the pulse time. It only counts time while its weakly held owner
 * is a BubbleNodeOpenGLImpl whose icon is a single SpriteOpenGLImpl. Before leaving, it claims the
 * node's icon-scale lock so no other scaling state can start meanwhile.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class IconPulseStateIdle implements State {

    private final WeakReference<Object> owner;

    /**
     * Time accumulated since enter(); only enter() resets it.
     */
    private double timer;
    private double pulseTimer;

    public IconPulseStateIdle(final double time, final Object owner) {
        pulseTimer = time;
        timer = 0.0;
        this.owner = new WeakReference<Object>(owner);
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        if (properties.containsKey("cornerPulseIconTimer")) {
            // The value must be stored as a Float; when the key is absent, the time given to the
            // constructor stays in use.
            pulseTimer = (Float) properties.get("cornerPulseIconTimer");
        } else {
            OffersLog.w("Offers","WARNING: No pulse icon time found in initialisation data - using default value");
        }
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
            if (node.getIconSprite() instanceof SpriteOpenGLImpl){
                timer += timestep;
                if (timer > pulseTimer && !node.isIconScaleLocked()){
                    node.setIconScaleLocked(true);
                    return "pulse";
                }
            }
        }
        return null;
    }
}
