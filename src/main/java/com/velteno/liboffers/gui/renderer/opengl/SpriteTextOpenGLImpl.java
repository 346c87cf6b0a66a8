package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.opengl.GLES20;

import java.util.HashMap;

/**
 * Implementation of the {@link com.velteno.liboffers.gui.renderer.Sprite}
 * interface that uses OpenGL TextureText for rendering.
 *
 */
public class SpriteTextOpenGLImpl extends SpriteOpenGLImpl {

    // Construct a sprite whose texture shows the given text
    public SpriteTextOpenGLImpl(Context context,
                                String identifier,
                                String text,
                                Point dimensions,
                                Paint.Align alignment,
                                Typeface typeFace,
                                float fontSize,
                                int textColour,
                                int backgroundColour,
                                HashMap<String, Object> shaderInfo) throws IllegalArgumentException {
        // The superclass constructor only prepares vertex and index data. This constructor
        // therefore sets the defaults and runs the same steps as createOpenGLAssets, with buffers
        // before the VAO. sourceImageFileName stays null, so a recreate() without a bitmap keeps
        // the current text texture.
        super(context);

        // Make sure they specified a valid identifier, text, dimensions & font size
        if ((identifier == null) || identifier.isEmpty())
            throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        if ((text == null) || text.isEmpty())
            throw new IllegalArgumentException("Invalid text specified for Sprite");
        if (fontSize <= 0.0f)
            throw new IllegalArgumentException("Invalid font size specified for Sprite");
        // Rejected only when both sides are non-positive; one positive side is enough. A null
        // dimensions throws NullPointerException.
        if (((dimensions.x <= 0) && (dimensions.y <= 0)))
            throw new IllegalArgumentException("Invalid text dimensions specified for Sprite");

        // Setup default properties (can be overridden by calling setter methods)
        this.identifier = identifier;
        alphaMultiplier = 1.0f;
        needsProjectionMatrixUpdate = true;
        blendFactorSource = GLES20.GL_SRC_ALPHA;
        blendFactorDestination = GLES20.GL_ONE_MINUS_SRC_ALPHA;
        enableCustomBlending = false;

        // Setup vertex buffers
        setupVertexBuffer();
        setupIndexBuffer();

        // Create our vertex array object
        setupVertexArrayObject();

        // Create a shader program for this sprite
        setupShaderWithData(shaderInfo);

        // Create the sprite texture
        setupTextureText(identifier, text, dimensions, alignment, typeFace, fontSize, textColour, backgroundColour);
    }

    // Create a TextureTextOpenGLImpl for the sprite's texture
    private void setupTextureText(String identifier,
                                  String text,
                                  Point dimensions,
                                  Paint.Align alignment,
                                  Typeface typeFace,
                                  float fontSize,
                                  int textColour,
                                  int backgroundColour) {
        // Cached by identifier. A second sprite with the same identifier reuses the first texture,
        // whatever its own text.
        Texture sharedTexture = TextureManager.getInstance().textureForKey(identifier);
        if (sharedTexture == null) {
            sharedTexture = new TextureTextOpenGLImpl(identifier, text, dimensions, alignment, typeFace, fontSize, textColour, backgroundColour);

            // Store the shared texture
            TextureManager.getInstance().addTextureForKey(sharedTexture, identifier);
        }

        // Use our assigned texture (or null)
        this.texture = sharedTexture;
    }
}
