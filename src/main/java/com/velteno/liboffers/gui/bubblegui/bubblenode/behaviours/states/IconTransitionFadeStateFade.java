/*
 * Cross-fades the node's outgoing icon into the incoming one over ICON_FADE_TIME, treating the
 * first two sprites of the icon's SpriteArrayOpenGLImpl as old and new. Each update derives alpha
 * values from fadeTime and switches the node's icon index once the new icon is past half opacity.
 * When both fades have finished, it detaches the old sprite, clears the node's transition flag and
 * returns "idle". LINEAR_OVERLAY draws with custom blend factors during the fade and turns them
 * off when the new icon is fully opaque.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import android.opengl.GLES20;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.maths.Interpolation;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class IconTransitionFadeStateFade implements State {

    /**
     * Fade length in the same units as timestep; fadeTime / 0.75 gives the 0 to 1 progress.
     */
    private static final float ICON_FADE_TIME = 0.75f;
    private final WeakReference<Object> owner;

    public enum FadeType {
        LINEAR,
        LINEAR_OVERLAY
    }

    private final FadeType fadeType;
    /**
     * Elapsed fade time; enter() leaves it alone, so only completion of a fade resets it.
     */
    private float fadeTime;

    public IconTransitionFadeStateFade(Object owner, FadeType fadeType) {
        this.owner = new WeakReference<Object>(owner);
        this.fadeType = fadeType;
        this.fadeTime = 0;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {

    }

    @Override
    public void enter() {

    }

    @Override
    public void exit() {

    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        Object owner = this.owner.get();
        if (owner instanceof BubbleNodeOpenGLImpl){
            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl) owner;
            // The cast and the reads of indices 0 and 1 require that the idle state has already
            // attached the incoming sprite to this array.
            SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl) node.getIconSprite();

            final Sprite originalIconSprite = spriteArray.spriteObjectAtIndex(0);
            final Sprite newIconSprite = spriteArray.spriteObjectAtIndex(1);

            float originalIconFade = originalIconSprite.getAlphaMultiplier();
            float newIconFade = newIconSprite.getAlphaMultiplier();

            // Choose strategy
            if (fadeType == FadeType.LINEAR) {
                // Example: a fadeTime of 0.375 gives 0.5, so both icons draw at half alpha.
                float normalisedTime = fadeTime / ICON_FADE_TIME;
                normalisedTime = Math.min(normalisedTime, 1.0f);
                normalisedTime = Math.max(normalisedTime, 0.0f);

                originalIconFade = Interpolation.lerp(1.0f, 0.0f, normalisedTime);
                newIconFade = Interpolation.lerp(0.0f, 1.0f, normalisedTime);

            } else if (fadeType == FadeType.LINEAR_OVERLAY) {

                // GL_SRC_ALPHA / GL_ONE_MINUS_SRC_ALPHA
                originalIconSprite.setEnableCustomBlending(true);
                originalIconSprite.setBlendFactorSource(GLES20.GL_SRC_ALPHA);
                originalIconSprite.setBlendFactorDestination(GLES20.GL_ONE_MINUS_SRC_ALPHA);

                // GL_ONE / GL_ONE_MINUS_SRC_ALPHA
                newIconSprite.setEnableCustomBlending(true);
                newIconSprite.setBlendFactorSource(GLES20.GL_ONE);
                newIconSprite.setBlendFactorDestination(GLES20.GL_ONE_MINUS_SRC_ALPHA);

                float normalisedTime = fadeTime / ICON_FADE_TIME;
                normalisedTime = Math.min(normalisedTime, 1.0f);
                normalisedTime = Math.max(normalisedTime, 0.0f);
                newIconFade = Interpolation.lerp(0.0f, 1.0f, normalisedTime);

                // In overlay mode the old icon keeps whatever alpha it already had, and only drops
                // to zero, with default blending restored, once the new icon is fully opaque.
                if (newIconFade > 0.999f) {
                    originalIconSprite.setEnableCustomBlending(false);
                    newIconSprite.setEnableCustomBlending(false);
                    originalIconFade = 0.0f;
                }
            }

            // Time advances after the alphas are computed, so the first frame of a fade always
            // uses progress 0.
            fadeTime += timestep;

            // Probably never have equality
            boolean originalIconFadeComplete = false;
            boolean newIconFadeComplete = false;
            // Thresholds are used rather than exact comparison, because the interpolated values
            // may stop just short of 0 or 1.
            if (originalIconFade < 0.001f) {
                originalIconFade = 0.0f;
                originalIconFadeComplete = true;
            }

            if (newIconFade > 0.999f) {
                newIconFade = 1.0f;
                newIconFadeComplete = true;

            }

            // Update the icon index midway through the transition, as the flip transition does.
            if (newIconFade > 0.5f &&
                    node.getIconIndex() != node.getNextIconIndex()) {
                // The switch happens once per fade, since afterwards getIconIndex already equals
                // getNextIconIndex.
                node.setIconIndex(node.getNextIconIndex());
            }

            originalIconSprite.setAlphaMultiplier(originalIconFade);
            newIconSprite.setAlphaMultiplier(newIconFade);

            if (originalIconFadeComplete && newIconFadeComplete) {
                // Detaching index 0 drops the outgoing sprite, and fadeTime is zeroed here so the
                // next fade starts from the beginning.
                spriteArray.detachSpriteAtIndex(0);
                node.setInTransition(false);
                fadeTime = 0;
                return "idle";
            }
        }
        return null;
    }
}
