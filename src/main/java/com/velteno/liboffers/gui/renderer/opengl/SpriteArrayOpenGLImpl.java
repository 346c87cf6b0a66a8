/*
 * Composes one drawable Sprite out of several OpenGL sprites. It keeps a copied list of source
 * bitmaps, builds a SpriteOpenGLImpl child for any chosen bitmap and forwards matrix, alpha,
 * blending, draw and recreate calls to each attached child in turn. The constructor copies the
 * images first and then attaches the child for image 0 at full alpha, so a new instance holds one
 * sprite. Callers then attach or detach children by index. Position, frame, scale, size and
 * rotation setters do nothing here.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpriteArrayOpenGLImpl implements Sprite {
    private final Context context;
    private final List<Sprite> sprites;
    private final String identifier;
    /**
     * Replacing this list through updateWithBitmapImages leaves the children that are already
     * attached in the sprites list untouched.
     */
    private List<Bitmap> sourceImages;
    private HashMap<String, Object> shaderData;


    public SpriteArrayOpenGLImpl(Context context, String assetName, List<Bitmap> images, HashMap<String, Object> shaderData) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid context specified for SpriteArray");
        }
        if (assetName == null || assetName.length() == 0) {
            throw new IllegalArgumentException("Invalid identifier specified for SpriteArray");
        }
        if (images == null || images.size() == 0) {
            throw new IllegalArgumentException("Invalid list of images specified for SpriteArray");
        }

        this.context = context;
        this.identifier = assetName;
        this.sprites = new ArrayList<Sprite>(2);
        this.shaderData = shaderData;

        // Must run before the attach call, which reads sourceImages; the non-empty check above
        // makes index 0 present.
        updateWithBitmapImages(images);
        attachSpriteFromImagesWithIndex(0, 1.0f);
    }

    /**
     * An index at or past imageCount adds nothing. The new child is appended, so its place in
     * sprites follows attach order, not the image index: attaching image 3 to a one-sprite array
     * puts it at sprite index 1 with identifier "<identifier>3".
     */
    public void attachSpriteFromImagesWithIndex(Integer index, float alphaMultiplier) {
        if (index < sourceImages.size()) {
            String identifier = this.identifier + index.toString();
            Bitmap bitmap = sourceImages.get(index);
            Sprite sprite = new SpriteOpenGLImpl(context, identifier, bitmap, shaderData, false);
            sprite.setAlphaMultiplier(alphaMultiplier);

            this.sprites.add(sprite);
        }
    }

    /**
     * Indexes the sprites list in attach order, not the images; the child is shut down before
     * removal and later children shift down one place.
     */
    public void detachSpriteAtIndex(Integer index) {
        if (index < sprites.size()) {
            Sprite sprite = sprites.get(index);
            sprite.shutdown();
            sprites.remove(sprite);
        }
    }

    /**
     * An index past the end only logs a warning; sprites.get then throws
     * IndexOutOfBoundsException.
     */
    public Sprite spriteObjectAtIndex(Integer index) {
        if (index >= sprites.size()) {
            OffersLog.w("Offers", "Index " + index + " out of bounds when accessing sprites array (size " + sprites.size() + ")");
        }

        return sprites.get(index);
    }

    public Integer spriteCount() {
        return sprites.size();
    }

    public Integer imageCount() {
        return sourceImages.size();
    }

    public void updateWithBitmapImages(List<Bitmap> images) {
        sourceImages = new ArrayList<Bitmap>();
        sourceImages.addAll(images);
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Children are shut down and dropped, but sourceImages is kept, so a later attach builds fresh
     * children from the same bitmaps.
     */
    public void shutdown() {
        for (Sprite sprite : sprites) {
            sprite.shutdown();
        }

        sprites.clear();
    }

    public void setPosition(PointF position)   { }
    public void setFrame(RectF rect)           { }
    public void setMatrix(float[] matrix) {
        for (Sprite sprite : sprites) {
            sprite.setMatrix(matrix);
        }
    }

    public void setAlphaMultiplier(float alpha) {
        for (Sprite sprite : sprites) {
            sprite.setAlphaMultiplier(alpha);
        }
    }

    /**
     * Returns 1.0 whatever was passed to setAlphaMultiplier, since that value is only handed on to
     * the children.
     */
    public float getAlphaMultiplier() {
        return 1.0f;
    }

    public void setScale(float x, float y)     { }
    public void setWidth(int width)            { }
    public void setHeight(int height)          { }
    public void setRotation(PointF rotation)   { }

    /**
     * Children draw in attach order, so a later-attached sprite is drawn after the earlier ones.
     */
    public void drawWithProjectionMatrix(float[] projectionMatrix, boolean forceProjectionUpdate) {
        for (Sprite sprite : sprites) {
            sprite.drawWithProjectionMatrix(projectionMatrix, forceProjectionUpdate);
        }
    }
    public void recreate() {
        for (Sprite sprite : sprites) {
            sprite.recreate();
        }
    }
    public void recreate(Bitmap newImage, HashMap<String, Object> newShaderData, boolean recycleBitmap) {
    }

    public void setEnableCustomBlending(boolean enableCustomBlending) {
        for (Sprite sprite : sprites) {
            sprite.setEnableCustomBlending(enableCustomBlending);
        }
    }

    public void setBlendFactorSource(int blendFactorSource) {
        for (Sprite sprite : sprites) {
            sprite.setBlendFactorSource(blendFactorSource);
        }
    }

    public void setBlendFactorDestination(int blendFactorDestination) {
        for (Sprite sprite : sprites) {
            sprite.setBlendFactorDestination(blendFactorDestination);
        }
    }
}
