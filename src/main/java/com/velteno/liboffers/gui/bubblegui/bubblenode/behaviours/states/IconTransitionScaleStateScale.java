/*
 * Shrinks the icon to nearly nothing, swaps in the next image, then grows it back to the node's
 * original scale and returns "idle". Each update moves both scale axes by scaleRate, a fixed 4
 * units per frame regardless of timestep. The rate is negative on the way down and flips positive
 * at the swap. exit() releases the icon-scale lock taken by the scale idle state, restores the
 * original scale and clears the transition flag.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import android.graphics.PointF;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class IconTransitionScaleStateScale implements State {

    private static final float DEFAULT_LINEAR_SCALE_RATE = 4.0f;

    private final WeakReference<Object> owner;
    /**
     * Negative while shrinking and positive after the swap; enter() resets it to -4 for each run.
     */
    private float scaleRate;
    private boolean switchedIcon;

    public IconTransitionScaleStateScale(final Object owner) {
        this.owner = new WeakReference<Object>(owner);
        scaleRate = -DEFAULT_LINEAR_SCALE_RATE;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {

    }

    @Override
    public void enter() {
        switchedIcon = false;
        scaleRate = -DEFAULT_LINEAR_SCALE_RATE;
    }

    @Override
    public void exit() {
        Object owner = this.owner.get();
        if (owner instanceof BubbleNodeOpenGLImpl){
            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl) owner;
            node.setIconScaleLocked(false);
            node.setIconScale(node.getOriginalIconScale());
            node.setInTransition(false);
        }
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {

        Object owner = this.owner.get();
        if (owner instanceof BubbleNodeOpenGLImpl) {
            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl) owner;
            SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl) node.getIconSprite();
            PointF iconScale = node.getIconScale();
            final PointF originalIconScale = node.getOriginalIconScale();

            iconScale.x += scaleRate;
            iconScale.y += scaleRate;

            boolean scaleComplete = false;

            if (!switchedIcon) {

                // When the icon has shrunk below one scale step, switch the icon.
                if (iconScale.x < Math.abs(scaleRate)) {
                    // Only the x axis is tested; e.g. from an original of 64 the scale steps down
                    // to 4, then 0, which is below 4 and triggers the swap.
                    Sprite nextIconSprite = spriteArray.spriteObjectAtIndex(1);
                    nextIconSprite.setAlphaMultiplier(1.0f);
                    spriteArray.detachSpriteAtIndex(0);

                    // Scale up now where we left off on the way down.
                    scaleRate = -scaleRate;
                    node.setIconIndex(node.getNextIconIndex());

                    switchedIcon = true;
                }

                // Keeps the scale at least scaleRate: -4 while shrinking, and 4 on the swap frame,
                // so growth restarts from 4.
                iconScale.x = Math.max(scaleRate, iconScale.x);
                iconScale.y = Math.max(scaleRate, iconScale.y);
            } else {
                // Go back to starting
                if (iconScale.x > originalIconScale.x) {
                    // Overshooting the original width ends the transition at the original scale.
                    iconScale = originalIconScale;
                    scaleComplete = true;
                }
                // Caps both axes at the original size while growing.
                iconScale.x = Math.min(originalIconScale.x, iconScale.x);
                iconScale.y = Math.min(originalIconScale.y, iconScale.y);
            }
            node.setIconScale(iconScale);

            if (scaleComplete) {
                return "idle";
            }
        }
        return null;
    }
}
