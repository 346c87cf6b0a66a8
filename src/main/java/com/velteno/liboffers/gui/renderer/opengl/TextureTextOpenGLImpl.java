package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

/**
 * A texture showing a line of text, drawn with Canvas onto a bitmap of the given dimensions.
 */
public class TextureTextOpenGLImpl extends Texture {

    /**
     * The text is drawn in textColour over backgroundColour, vertically centred and placed
     * horizontally by the alignment. A side of dimensions that is not positive is sized to fit the
     * text.
     */
    public TextureTextOpenGLImpl(String identifier,
                                 String text,
                                 Point dimensions,
                                 Paint.Align alignment,
                                 Typeface typeFace,
                                 float fontSize,
                                 int textColour,
                                 int backgroundColour) {
        super();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeFace);
        paint.setTextSize(fontSize);
        paint.setColor(textColour);
        paint.setTextAlign(alignment);

        Paint.FontMetrics metrics = paint.getFontMetrics();

        int width = dimensions.x;
        if (width <= 0) {
            width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        }
        int height = dimensions.y;
        if (height <= 0) {
            height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(backgroundColour);

        float x;
        if (alignment == Paint.Align.CENTER) {
            x = width / 2.0f;
        } else if (alignment == Paint.Align.RIGHT) {
            x = width;
        } else {
            x = 0.0f;
        }
        // The baseline is placed so the glyphs' ascent to descent span is centred.
        float y = (height / 2.0f) - ((metrics.ascent + metrics.descent) / 2.0f);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, x, y, paint);

        upload(bitmap, true);
    }
}
