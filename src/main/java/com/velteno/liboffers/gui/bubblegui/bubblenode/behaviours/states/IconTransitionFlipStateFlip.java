/*
 * Flips the icon about its Y axis through half a turn, swapping in the next icon at the
 * quarter-turn mark. enter() clears the accumulated angle and the switch flag. Each update adds
 * rotationRateRadians * timestep to both the node's Y rotation and the accumulated angle. Once
 * more than pi has been covered, it zeroes the rotation, clears the node's transition flag and
 * returns "idle".
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import android.graphics.PointF;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class IconTransitionFlipStateFlip implements State {

    private final WeakReference<Object> owner;

    /**
     * pi radians per unit of timestep, so one flip takes just over one unit of time.
     */
    private final float rotationRateRadians;
    private float accumulatedRotationDelta;
    private boolean switchedIcon;

    public IconTransitionFlipStateFlip(final Object owner) {
        this.owner = new WeakReference<Object>(owner);
        rotationRateRadians = (float) Math.toRadians(180);
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {

    }

    @Override
    public void enter() {
        accumulatedRotationDelta = 0.0f;
        switchedIcon = false;
    }

    @Override
    public void exit() {

    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        Object owner = this.owner.get();
        if (owner instanceof BubbleNodeOpenGLImpl) {
            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl) owner;
            SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl) node.getIconSprite();
            PointF iconRotation = node.getIconRotation();

            // Advance the Y rotation of the icon.
            final float delta = rotationRateRadians * (float) timestep;
            iconRotation.y += delta;
            accumulatedRotationDelta += delta;

            if (!switchedIcon) {

                // When we reach the 90 degree turn mark, switch the icon out.
                if ((Math.toRadians(90) - accumulatedRotationDelta) < 0.0) {

                    // Make the next icon opaque and remove the current one from the
                    // renderable array.
                    Sprite nextIconSprite = spriteArray.spriteObjectAtIndex(1);
                    // Past pi/2 the icon is edge-on, so the incoming sprite is made opaque and the
                    // old one at index 0 dropped. Subtracting pi from the rotation makes the new
                    // icon face forward; e.g. at 1.6 rad it becomes about -1.54 and keeps rising
                    // toward 0.
                    nextIconSprite.setAlphaMultiplier(1.0f);
                    spriteArray.detachSpriteAtIndex(0);

                    // Flip the next graphics right round.
                    iconRotation.y -= Math.toRadians(180);

                    // Switch the icon index now.
                    node.setIconIndex(node.getNextIconIndex());

                    // Set so the swap happens only once per flip.
                    switchedIcon = true;
                }
            }

            node.setIconRotation(iconRotation);

            // Stop rotating once 180 degrees have been covered.
            boolean rotationComplete = false;
            // Any overshoot past pi is discarded by the reset to zero rotation below.
            if ((Math.toRadians(180) - accumulatedRotationDelta) < 0.0) {
                rotationComplete = true;
            }

            if (rotationComplete) {
                node.setIconRotation(new PointF(0.0f, 0.0f));
                node.setInTransition(false);
                return "idle";
            }
        }
        return null;
    }
}
