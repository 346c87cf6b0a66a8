package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.velteno.liboffers.utils.OffersLog;

/**
 * An OpenGL texture made from a bitmap. GL calls here must run on the thread that owns the
 * current GL context.
 */
public class Texture {

    private static final String LOG_TAG = "OffersTexture";
    private static final boolean ENABLE_TEXTURE_LOG = false;

    private final int[] textureId = new int[1];

    /**
     * Uploads the bitmap. With recycle set, the bitmap is recycled once GL holds its pixels.
     */
    public Texture(Bitmap bitmap, boolean recycle) {
        upload(bitmap, recycle);
    }

    /**
     * For subclasses that make their bitmap before uploading it.
     */
    Texture() {
    }

    void upload(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            throw new IllegalArgumentException("Trying to create texture with invalid bitmap");
        }

        GLES20.glGenTextures(1, textureId, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        OffersLog.d(LOG_TAG, "Generated texture with Id: " + textureId[0] + " [" + bitmap.getWidth() + "x" + bitmap.getHeight() + "]", ENABLE_TEXTURE_LOG);

        if (recycle) {
            bitmap.recycle();
        }
    }

    /**
     * Binds this texture for the next draw.
     */
    public void use() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
    }

    /**
     * Deletes the GL texture; the name is 0 afterwards.
     */
    void delete() {
        OffersLog.d(LOG_TAG, "Deleting texture with Id: " + textureId[0], ENABLE_TEXTURE_LOG);

        GLES20.glDeleteTextures(1, textureId, 0);
        textureId[0] = 0;
    }
}
