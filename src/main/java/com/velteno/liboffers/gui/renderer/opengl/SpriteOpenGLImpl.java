/*
 * Draws one textured quad with OpenGL ES. A fixed square with interleaved position, colour and UV
 * data is kept in direct NIO buffers. createOpenGLAssets, used both by construction and by
 * recreate(), uploads that square to a vertex buffer and an index buffer and records a VAO over
 * them when VAOs are supported. It then takes a shader program from ShaderProgramManager by its
 * identifier and a texture from TextureManager by the sprite identifier, building either if
 * absent, so sprites with equal keys share them. Each draw picks the VAO path or the plain buffer
 * path and uploads this sprite's model-view matrix and alpha; shutdown() frees only the buffers
 * and VAO.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the {@link com.velteno.liboffers.gui.renderer.Sprite}
 * interface that uses the OpenGL classes to render.
 *
 */
public class SpriteOpenGLImpl implements Sprite {

    private static final String LOG_TAG = "OffersSprite";

    /**
     * Built-in vertex shader, used when shaderInfo has no vertexShaderFile. It transforms each
     * position by Projection times Modelview and passes the UV through. It scales the per-vertex
     * colour by alphaMultiplier, so the whole sprite fades with one uniform. Its attribute names
     * must match the keys in defaultShaderData so they are tied to the ATTRIBUTES ordinals the
     * vertex pointers use.
     */
    static private final String simpleVertexShader =
            "attribute vec4 Position;" +
                    "attribute vec4 SourceColor;" +
                    "varying vec4 DestinationColor;" +
                    "uniform mat4 Projection;" +
                    "uniform mat4 Modelview;" +
                    "uniform float alphaMultiplier;" +
                    "attribute vec2 TexCoordIn;" +
                    "varying vec2 TexCoordOut;" +
                    "void main(void) {" +
                    "   DestinationColor = SourceColor * alphaMultiplier;" +
                    "   gl_Position = Projection * Modelview * Position;" +
                    "   TexCoordOut = TexCoordIn;" +
                    "}";
    /**
     * Built-in fragment shader: the texel is multiplied by the interpolated vertex colour, which
     * is white in Vertices. With alphaMultiplier 0.5, a texel (r, g, b, 1) becomes (0.5r, 0.5g,
     * 0.5b, 0.5), so RGB is scaled along with alpha.
     */
    static private final String simpleFragmentShader =
            "varying lowp vec4 DestinationColor; " +
                    "varying lowp vec2 TexCoordOut;" +
                    "uniform sampler2D Texture;" +
                    "void main(void) {" +
                    "   gl_FragColor = DestinationColor * texture2D(Texture, TexCoordOut);" +
                    "}";
    private static int TEX_COORD_MAX = 4;

    // Vertex Data constants
    private static final int VERTEX_COORD_COMPONENT_COUNT = 3;
    private static final int VERTEX_COLOUR_COMPONENT_COUNT = 4;
    private static final int VERTEX_UVCOORD_COMPONENT_COUNT = 2;
    /**
     * Each vertex is interleaved as position (3 floats), colour (4) and UV (2). These offsets
     * count floats and are turned into bytes only where they are passed to glVertexAttribPointer.
     */
    private static final int VERTEX_COORD_OFFSET = 0;
    private static final int VERTEX_COLOUR_OFFSET = VERTEX_COORD_COMPONENT_COUNT;
    /**
     * UV starts after 3 + 4 = 7 floats, which is byte 28 of each vertex.
     */
    private static final int VERTEX_UVCOORD_OFFSET =
            VERTEX_COORD_COMPONENT_COUNT + VERTEX_COLOUR_COMPONENT_COUNT;
    /**
     * 9 components per vertex; four vertices of 9 give the 36 floats of Vertices.
     */
    private static final int VERTEX_COMPONENT_COUNT =
            VERTEX_COORD_COMPONENT_COUNT + VERTEX_COLOUR_COMPONENT_COUNT + VERTEX_UVCOORD_COMPONENT_COUNT;
    private static final int VERTEX_COUNT = 4;

    // Byte data type constants (used when creating buffers)
    private static final int FLOAT_SIZE_BYTES = 4;
    private static final int INT_SIZE_BYTES = 4;
    private static final int SHORT_SIZE_BYTES = 2;
    /**
     * Stride between consecutive vertices: 9 × 4 = 36 bytes, so within each stride colour begins
     * at byte 12 and UV at byte 28.
     */
    private static final int VERTEX_SIZE_BYTES = VERTEX_COMPONENT_COUNT * FLOAT_SIZE_BYTES;

    // Vertex data for this sprite
    private static final float[] Vertices = {
            /* Vertex Positions */   /* Vertex Colours */    /* UV Coordinates */
            // Bottom Right vertex
            1.0f, -1.0f, 0f,          1.0f, 1.0f, 1.0f, 1.0f,       1f, 1f,
            // Top Right vertex
            1.0f, 1.0f, 0f,           1.0f, 1.0f, 1.0f, 1.0f,       1f, 0f,
            // Top Left vertex
            -1.0f, 1.0f, 0f,          1.0f, 1.0f, 1.0f, 1.0f,       0f, 0f,
            // Bottom Left vertex
            -1.0f, -1.0f, 0f,         1.0f, 1.0f, 1.0f, 1.0f,       0f, 1f
    };

    // Index count for this sprite
    private static final int INDEX_COUNT = 4;

    // Index data for this sprite
    private static final short[] Indices = new short[]{
            1, 0, 2, 3
    };

    // Enable / Disable logging
    private static final boolean ENABLE_SPRITE_LOG = false;

    // Context used to open theme assets
    private Context context;

    // the shader program
    private ShaderProgram shaderProgram;

    // Texture - This could be shared between Sprite objects
    Texture texture;

    // Internal buffers
    private IntBuffer _vertexBuffer;
    /**
     * Each of these IntBuffers holds the single GL object name written by glGenBuffers or
     * glGenVertexArrays and is read back with get(0).
     */
    private IntBuffer _indexBuffer;
    /**
     * Allocated only when VAO support is reported, so only the VAO draw and delete paths read it.
     */
    private IntBuffer _vertexArray;

    // Internal float data for this sprite
    private FloatBuffer vertices;
    // Internal indices for this sprite
    private ShortBuffer indices;

    // Sprite identifier
    String identifier;

    // matrix data
    private final float[] matrix = new float[16];

    // Alpha value to apply to all Sprite pixels
    float alphaMultiplier;

    // uniforms
    boolean needsProjectionMatrixUpdate;
    // blending
    int blendFactorSource;
    int blendFactorDestination;
    /**
     * When true, each draw calls glBlendFunc with the two factors above; when false, the sprite
     * leaves the current blend function as it is.
     */
    boolean enableCustomBlending;
    // File name of source image file
    private String sourceImageFileName;
    // Construct empty shell object - to be completed by sub-classes
    SpriteOpenGLImpl(Context context) throws IllegalArgumentException {
        // Only the context is checked here. Subclasses validate their own inputs and must set the
        // identifier, the defaults and the GL objects themselves, since this constructor creates
        // no GL objects.
        if (context == null) throw new IllegalArgumentException("Invalid context specified for Sprite");

        // Setup default properties (can be overridden by calling setter methods)
        this.context = context;

        // Initialise matrix data
        Matrix.setIdentityM(matrix, 0);

      /*
       * Setup vertex array.
       */
        vertices = ByteBuffer.allocateDirect(Vertices.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Direct buffers in native byte order are what the Android GLES bindings read from.
        // Rewinding after put matters because glBufferData reads from the buffer's current
        // position; left at the end, nothing would be uploaded.
        vertices.put(Vertices).position(VERTEX_COORD_OFFSET);

      /*
       * Setup index array.
       */
        indices = ByteBuffer.allocateDirect(Indices.length * SHORT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        // Rewound for the same reason as the vertex data: the index upload reads from position 0.
        indices.put(Indices).position(0);
    }

    /**
     * Builds a sprite whose texture is decoded from imageFile, read from the active theme's
     * "images" assets. Throws IllegalArgumentException for a null context, or for a null or empty
     * identifier or file name.
     */
    public SpriteOpenGLImpl(Context context, String identifier, String imageFile, HashMap<String, Object> shaderInfo) throws IllegalArgumentException {
        if (context == null) throw new IllegalArgumentException("Invalid context specified for Sprite");
        if ((identifier == null) || (identifier.length() == 0))
            throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        if ((imageFile == null) || (imageFile.length() == 0))
            throw new IllegalArgumentException("Invalid image file specified for Sprite");

        // Setup default properties (can be overridden by calling setter methods)
        this.context = context;
        this.identifier = identifier;
        alphaMultiplier = 1.0f;
        // Makes the first draw upload the projection even when the caller passes
        // forceProjectionUpdate as false.
        needsProjectionMatrixUpdate = true;
        // Standard alpha blending, result = src × srcAlpha + dst × (1 − srcAlpha). These factors
        // are applied only once custom blending is enabled.
        blendFactorSource = GLES20.GL_SRC_ALPHA;
        blendFactorDestination = GLES20.GL_ONE_MINUS_SRC_ALPHA;
        enableCustomBlending = false;

        // Initialise matrix data
        Matrix.setIdentityM(matrix, 0);

      /*
       * Setup vertex array.
       */
        vertices = ByteBuffer.allocateDirect(Vertices.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(Vertices).position(VERTEX_COORD_OFFSET);

      /*
       * Setup index array.
       */
        indices = ByteBuffer.allocateDirect(Indices.length * SHORT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        indices.put(Indices).position(0);

        // Stored before createOpenGLAssets, so its file-name branch finds it now, and a later
        // recreate() without a bitmap can reload the texture from it.
        sourceImageFileName = imageFile;

        // A null bitmap makes createOpenGLAssets take the file-name branch.
        createOpenGLAssets(null, shaderInfo, false);
    }

    /**
     * Builds a sprite from an in-memory bitmap. No file name is stored, so a later recreate()
     * without arguments only logs a warning, and the texture field keeps its previous reference.
     */
    public SpriteOpenGLImpl(Context context,
                            String identifier,
                            Bitmap imageData,
                            HashMap<String, Object> shaderInfo,
                            boolean recycleBitmap) throws IllegalArgumentException {
        if (context == null) throw new IllegalArgumentException("Invalid context specified for Sprite");
        if ((identifier == null) || (identifier.length() == 0))
            throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        if (imageData == null)
            throw new IllegalArgumentException("Trying to create sprite with invalid image data");

        // Setup default properties (can be overridden by calling setter methods)
        this.context = context;
        this.identifier = identifier;
        alphaMultiplier = 1.0f;
        needsProjectionMatrixUpdate = true;
        blendFactorSource = GLES20.GL_SRC_ALPHA;
        blendFactorDestination = GLES20.GL_ONE_MINUS_SRC_ALPHA;
        enableCustomBlending = false;

        // Initialise matrix data
        Matrix.setIdentityM(matrix, 0);

      /*
       * Setup vertex array.
       */
        vertices = ByteBuffer.allocateDirect(Vertices.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(Vertices).position(VERTEX_COORD_OFFSET);

      /*
       * Setup index array.
       */
        indices = ByteBuffer.allocateDirect(Indices.length * SHORT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        indices.put(Indices).position(0);

        // The bitmap and recycleBitmap reach Texture only when TextureManager has no texture under
        // this identifier. Otherwise the bitmap is neither uploaded nor recycled here.
        createOpenGLAssets(imageData, shaderInfo, recycleBitmap);
    }

    public boolean isCustomBlendingEnabled() {
        return enableCustomBlending;
    }

    /**
     * Read on the next draw. This class never calls glEnable(GL_BLEND), so the factors matter only
     * when blending is already enabled by the caller.
     */
    @Override
    public void setEnableCustomBlending(boolean enableCustomBlending) {
        this.enableCustomBlending = enableCustomBlending;
    }

    public int getBlendFactorSource() {
        return blendFactorSource;
    }

    /**
     * Expects a GL blend factor constant such as GLES20.GL_ONE; the value goes to glBlendFunc
     * unchecked.
     */
    @Override
    public void setBlendFactorSource(int blendFactorSource) {
        this.blendFactorSource = blendFactorSource;
    }

    public int getBlendFactorDestination() {
        return blendFactorDestination;
    }

    @Override
    public void setBlendFactorDestination(int blendFactorDestination) {
        this.blendFactorDestination = blendFactorDestination;
    }

    // Recreate this sprite's OpenGL assets
    @Override
    public void recreate() {
        // Recreate all our OpenGL resources
        createOpenGLAssets(null, null, false);
    }

    /**
     * Generates new buffer and VAO names and overwrites the stored ones. Shader and texture come
     * from their managers when already registered, so a new bitmap has no effect if a texture
     * exists under this identifier.
     */
    @Override
    public void recreate(Bitmap imageData, HashMap<String, Object> shaderInfo, boolean recycleBitmap) {
        // Recreate all our OpenGL resources
        createOpenGLAssets(imageData, shaderInfo, recycleBitmap);
    }

    // Create OpenGL assets for this sprite
    private void createOpenGLAssets(Bitmap imageData, HashMap<String, Object> shaderInfo, boolean recycleBitmap) {
        // Order matters: setupVertexArrayObject binds _vertexBuffer and _indexBuffer into the VAO,
        // so both must exist before it runs.
        setupVertexBuffer();
        setupIndexBuffer();
        setupVertexArrayObject();

        // Create a shader program for this sprite
        setupShaderWithData(shaderInfo);

        // Create the sprite texture
        if (imageData != null) {
            // Create the sprite texture
            setupTextureWithId(identifier, imageData, recycleBitmap);
        } else if (sourceImageFileName != null) {
            // Create the sprite texture
            setupTextureWithId(identifier, sourceImageFileName);
        } else {
            // Reached when neither a bitmap nor a stored file name is available; the texture field
            // is left unchanged.
            OffersLog.w(LOG_TAG, "No assets with which to recreate sprite");
        }
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    // Shutdown this sprite, deleting it's OpenGL resources
    @Override
    public void shutdown() {
        // Delete all our OpenGL resources
        deleteBuffers();
        // The shader program and texture are not deleted, since they stay registered by key in
        // their managers and can be shared with other sprites.
        deleteVertexArrayObject();
    }

    @Override
    public void setPosition(PointF position) {
    }

    @Override
    public void setFrame(RectF frame) {
    }

    /**
     * Copies 16 floats, so the caller may reuse its array afterwards. The array must hold at least
     * 16 values, or arraycopy throws.
     */
    @Override
    public void setMatrix(float[] modelViewMatrix) {
        // Store the Model View matrix for the sprite (will be applied
        // when we call drawWithProjectionMatrix)
        System.arraycopy(modelViewMatrix, 0, matrix, 0, 16);
    }

    /**
     * The default shader multiplies every vertex colour by this value, so 0 hides the sprite and 1
     * draws it at the texture's own alpha. No clamping is done.
     */
    @Override
    public void setAlphaMultiplier(float alpha) {
        this.alphaMultiplier = alpha;
    }

    @Override
    public float getAlphaMultiplier() {
        return this.alphaMultiplier;
    }

    @Override
    public void setScale(float xScale, float yScale) {
    }

    @Override
    public void setWidth(int width) {
    }

    @Override
    public void setHeight(int height) {
    }

    @Override
    public void setRotation(PointF rotation) {
    }

    /**
     * Wraps the draw in a debug group marker. Without VAOs, the buffers and attribute pointers are
     * bound again on each draw. Like every GL call here, it needs the GL context current on the
     * calling thread.
     */
    @Override
    public void drawWithProjectionMatrix(float[] projectionMatrix, boolean forceProjectionUpdate) {
        OpenGLExtensions.pushGroupMarker("Offers Render - Sprite");

        // Checked on each draw; the VAO path reads _vertexArray, so this must give the same answer
        // as when setupVertexArrayObject ran.
        if (OpenGLExtensions.vertexArrayObjectSupportAvailable()) {
            drawUsingVAOsWithProjectionMatrix(projectionMatrix, forceProjectionUpdate);
        } else {
            drawUsingVBOsWithProjectionMatrix(projectionMatrix, forceProjectionUpdate);
        }

        // Popped in the same call as the push, so the markers stay balanced.
        OpenGLExtensions.popGroupMarker();
    }

    private void drawUsingVAOsWithProjectionMatrix(final float[] projectionMatrix, boolean forceProjectionUpdate) {
        if (enableCustomBlending) {
            // glBlendFunc sets global GL state that outlasts this draw. Sprites drawn later
            // without custom blending therefore inherit these factors.
            GLES20.glBlendFunc(blendFactorSource, blendFactorDestination);
        }

        // Set the active shader program
        this.shaderProgram.use();

        // Update uniforms if they've changed...
        if (forceProjectionUpdate || needsProjectionMatrixUpdate) {
            // The projection is uploaded only on the first draw or when forceProjectionUpdate is
            // true. Nothing sets the flag back to true after construction, so callers must force
            // the update whenever the projection changes.
            shaderProgram.setUniformMatrix4Value(projectionMatrix, "Projection");
            needsProjectionMatrixUpdate = false;
        }

        // Modelview and alphaMultiplier are uploaded on every draw because sprites with the same
        // shader identifier share one program object. Values left by another sprite must be
        // overwritten.
        shaderProgram.setUniformMatrix4Value(matrix, "Modelview");

        shaderProgram.setUniformFloatValue(alphaMultiplier, "alphaMultiplier");

        // Set the texture if we have one
        if (texture != null) {
            texture.use();
        } else {
            // No texture so let's hope the shader isn't using it!
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        // Bind the VAO and issue a draw...
        GLES30.glBindVertexArray(_vertexArray.get(0));
        // The VAO restores the attribute layout and the index buffer recorded in
        // setupVertexArrayObject, so the final 0 is a byte offset into that index buffer. Indices
        // 1, 0, 2, 3 as a strip give two triangles: (top right, bottom right, top left) and
        // (bottom right, top left, bottom left). Together they cover the square from -1 to 1.
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, INDEX_COUNT, GLES20.GL_UNSIGNED_SHORT, 0);
        // Unbinding keeps later GL_ELEMENT_ARRAY_BUFFER binds from being recorded into this VAO.
        GLES30.glBindVertexArray(0);
    }


    /**
     * Without a VAO, buffer bindings and attribute pointers are global state that other sprites
     * change, so all of them are set again on every draw.
     */
    private void drawUsingVBOsWithProjectionMatrix(final float[] projectionMatrix, boolean forceProjectionUpdate) {
        if (enableCustomBlending) {
            GLES20.glBlendFunc(blendFactorSource, blendFactorDestination);
        }

        // Bind our vertex and index buffers
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _vertexBuffer.get(0));
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, _indexBuffer.get(0));

        // Set the active shader program
        shaderProgram.use();

        // Update uniforms if they've changed...
        if (forceProjectionUpdate || needsProjectionMatrixUpdate) {
            shaderProgram.setUniformMatrix4Value(projectionMatrix, "Projection");
            needsProjectionMatrixUpdate = false;
        }

        shaderProgram.setUniformMatrix4Value(matrix, "Modelview");

        shaderProgram.setUniformFloatValue(alphaMultiplier, "alphaMultiplier");

        // Specify the layout of the vertex data held in the vertex buffer
        GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal(),
                VERTEX_COORD_COMPONENT_COUNT,
                GLES20.GL_FLOAT, false,
                VERTEX_SIZE_BYTES, VERTEX_COORD_OFFSET * FLOAT_SIZE_BYTES);
        // The attribute index is the ATTRIBUTES ordinal, which defaultShaderData ties to Position,
        // SourceColor and TexCoordIn. The pointer offsets are 0, 12 and 28 bytes within the
        // 36-byte stride.
        GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal());

        GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal(),
                VERTEX_COLOUR_COMPONENT_COUNT,
                GLES20.GL_FLOAT, false,
                VERTEX_SIZE_BYTES, VERTEX_COLOUR_OFFSET * FLOAT_SIZE_BYTES);
        GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal());

        GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal(),
                VERTEX_UVCOORD_COMPONENT_COUNT,
                GLES20.GL_FLOAT, false,
                VERTEX_SIZE_BYTES, VERTEX_UVCOORD_OFFSET * FLOAT_SIZE_BYTES);
        GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal());

        // Set the texture if we have one
        if (texture != null) {
            texture.use();
        } else {
            // No texture so let's hope the shader isn't using it!
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        // Use glDrawElements to draw using our element array...
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, INDEX_COUNT, GLES20.GL_UNSIGNED_SHORT, 0);
    }


    /**
     * Creates one GL buffer and uploads all 36 floats (144 bytes) from the direct buffer filled in
     * the constructor. The quad never changes after upload, which suits GL_STATIC_DRAW.
     */
    void setupVertexBuffer() {
        // Generate vertex buffer
        OffersLog.d(LOG_TAG, "Generating vertex buffer", ENABLE_SPRITE_LOG);

        this._vertexBuffer = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, _vertexBuffer);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this._vertexBuffer.get(0));
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, FLOAT_SIZE_BYTES * Vertices.length,
                vertices, GLES20.GL_STATIC_DRAW);
        OffersLog.d(LOG_TAG, "Generated vertex buffer with Id: " + this._vertexBuffer.get(0), ENABLE_SPRITE_LOG);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Same steps as the vertex buffer, for the 4 shorts (8 bytes) of Indices.
     */
    void setupIndexBuffer() {
        // Generate index buffer
        OffersLog.d(LOG_TAG, "Generating index buffer", ENABLE_SPRITE_LOG);

        this._indexBuffer = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, this._indexBuffer);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this._indexBuffer.get(0));
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, SHORT_SIZE_BYTES * Indices.length,
                indices, GLES20.GL_STATIC_DRAW);

        OffersLog.d(LOG_TAG, "Generated index buffer with Id: " + this._indexBuffer.get(0), ENABLE_SPRITE_LOG);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Records the attribute layout and the index buffer binding in a VAO, so the VAO draw path
     * needs a single bind. Does nothing when VAOs are unsupported and then does not allocate
     * _vertexArray.
     */
    void setupVertexArrayObject() {
        // Create our vertex array object
        if (OpenGLExtensions.vertexArrayObjectSupportAvailable()) {
            OffersLog.d(LOG_TAG, "Generating vertex array object", ENABLE_SPRITE_LOG);

            this._vertexArray = IntBuffer.allocate(1);
            GLES30.glGenVertexArrays(1, _vertexArray);

            GLES30.glBindVertexArray(this._vertexArray.get(0));

            // GL_ARRAY_BUFFER is not VAO state itself: each glVertexAttribPointer captures the
            // buffer bound at that moment, so this bind must precede the pointer calls.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this._vertexBuffer.get(0));

            // Specify the layout of the vertex data held in the vertex buffer
            GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal(),
                    VERTEX_COORD_COMPONENT_COUNT,
                    GLES20.GL_FLOAT, false,
                    VERTEX_SIZE_BYTES, VERTEX_COORD_OFFSET * FLOAT_SIZE_BYTES);
            GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal());

            GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal(),
                    VERTEX_COLOUR_COMPONENT_COUNT,
                    GLES20.GL_FLOAT, false,
                    VERTEX_SIZE_BYTES, VERTEX_COLOUR_OFFSET * FLOAT_SIZE_BYTES);
            GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal());

            GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal(),
                    VERTEX_UVCOORD_COMPONENT_COUNT,
                    GLES20.GL_FLOAT, false,
                    VERTEX_SIZE_BYTES, VERTEX_UVCOORD_OFFSET * FLOAT_SIZE_BYTES);
            GLES20.glEnableVertexAttribArray(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal());

            // Bind the index buffer
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this._indexBuffer.get(0));

            // Unbind all the buffers and the vertex array
            GLES30.glBindVertexArray(0);
            // These unbinds follow the VAO unbind. Clearing the element array buffer while the VAO
            // was still bound would remove the index buffer from it.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

            OffersLog.d(LOG_TAG, "Generated vertex array object with Id: " + this._vertexArray.get(0), ENABLE_SPRITE_LOG);
        }
    }

    /**
     * Looks up a program by shaderInfo's "identifier" and builds one only if none is registered.
     * Sprites with equal identifiers therefore share one program, even if their other shaderInfo
     * entries differ. A built program needs both "attributes" (name to index) and "uniforms" (name
     * list), or the loops throw NullPointerException.
     */
    void setupShaderWithData(HashMap<String, Object> shaderInfo) {

        if (null == shaderInfo) {
            // A null map selects the built-in shaders, registered under the key "simple".
            shaderInfo = defaultShaderData();
        }

        String shaderIdentifier = (String) shaderInfo.get("identifier");

        ShaderProgram shader = ShaderProgramManager.getInstance().programForKey(shaderIdentifier);

        if (shader == null) {

            String vertexShaderSourceFileName = (String) shaderInfo.get("vertexShaderFile");

            // With a vertexShaderFile entry, ShaderProgram is given that name together with
            // fragmentShaderFile and fileType. Otherwise the inline shader sources above are used.
            if (vertexShaderSourceFileName != null) {
                String fragmentShaderSourceFileName = (String) shaderInfo.get("fragmentShaderFile");
                String fileType = (String) shaderInfo.get("fileType");
                shader = new ShaderProgram(vertexShaderSourceFileName, fragmentShaderSourceFileName, fileType);
            } else {
                shader = new ShaderProgram(simpleVertexShader, simpleFragmentShader);
            }

            HashMap<String, Integer> attributes = (HashMap<String, Integer>) shaderInfo.get("attributes");

            for (Map.Entry<String, Integer> e : attributes.entrySet()) {
                String key = e.getKey();
                Integer index = e.getValue();
                shader.addAttributeAtIndex(index, key);
            }

            // Attributes are added before link() and uniforms after it. In GL, attribute locations
            // are fixed at link time and uniform locations can only be queried from a linked
            // program.
            shader.link();

            ArrayList<String> uniformNames = (ArrayList<String>) shaderInfo.get("uniforms");

            for (String name : uniformNames) {
                shader.addUniformForKey(name);
            }

            // Registered under the same identifier, so later sprites with that key skip building a
            // program.
            ShaderProgramManager.getInstance().addProgramForKey(shader, shaderIdentifier);
        }

        // Set the shader program
        this.shaderProgram = shader;
    }

    /**
     * Each attribute name matches the inline vertex shader and is paired with the ATTRIBUTES
     * ordinal used by both draw paths, so the default program and the vertex layout agree.
     */
    private HashMap<String, Object> defaultShaderData() {
        HashMap<String, Integer> vertexAttributes = new HashMap<>(3);
        vertexAttributes.put("Position", ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal());
        vertexAttributes.put("SourceColor", ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal());
        vertexAttributes.put("TexCoordIn", ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal());

        ArrayList<String> uniforms = new ArrayList<>(4);
        uniforms.add("Projection");
        uniforms.add("Modelview");
        uniforms.add("Texture");
        uniforms.add("alphaMultiplier");

        HashMap<String, Object> shaderData = new HashMap<>(3);
        shaderData.put("identifier", "simple");
        shaderData.put("attributes", vertexAttributes);
        shaderData.put("uniforms", uniforms);

        return shaderData;
    }

    /**
     * Each buffer is deleted only if present and then set to null, so a second shutdown does not
     * delete the same names again.
     */
    private void deleteBuffers() {
        OffersLog.d(LOG_TAG, "Deleting vertex and index buffers", ENABLE_SPRITE_LOG);

        if (this._vertexBuffer != null) {
            OffersLog.d(LOG_TAG, "Deleting vertex buffer with Id: " + _vertexBuffer.get(0), ENABLE_SPRITE_LOG);
            GLES20.glDeleteBuffers(1, this._vertexBuffer);
            this._vertexBuffer = null;
        }

        if (this._indexBuffer != null) {
            OffersLog.d(LOG_TAG, "Deleting index buffer with Id: " + _indexBuffer.get(0), ENABLE_SPRITE_LOG);
            GLES20.glDeleteBuffers(1, this._indexBuffer);
            this._indexBuffer = null;
        }
    }

    /**
     * Reads the VAO name whenever VAO support is reported, so it relies on setupVertexArrayObject
     * having run under the same support state.
     */
    private void deleteVertexArrayObject() {
        // Delete our vertex array object
        if (OpenGLExtensions.vertexArrayObjectSupportAvailable()) {
            OffersLog.d(LOG_TAG, "Deleting vertex array object with Id: " + _vertexArray.get(0), ENABLE_SPRITE_LOG);

            GLES30.glDeleteVertexArrays(1, _vertexArray);
        }
    }

    /**
     * The texture is looked up by the sprite identifier, not the file name, so a sprite sharing an
     * identifier reuses the stored texture even if it names another file. If loading fails, the
     * error is logged and texture becomes null, and draws then bind texture 0.
     */
    private void setupTextureWithId(String identifier, String imageFile) {
        Texture sharedTexture = TextureManager.getInstance().textureForKey(identifier);
        if (sharedTexture == null) {
            InputStream inputStream;
            Bitmap bitmap = null;

            try {
                // A NullPointerException raised here or while decoding is caught below and logged
                // in the same way as an IOException.
                inputStream = ThemeManager.getInstance().activeTheme().openAsset(imageFile, context, "images");

                try {
                    // create a bitmap from the stream.
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } finally {
                    try {
                        // Closed in finally, so the stream is released even when decoding throws.
                        inputStream.close();
                    } catch (IOException e) {
                        // we can ignore this exception
                    }
                }
            } catch (NullPointerException e) {
                // failed to load the image, log and continue.
                OffersLog.e(LOG_TAG, "Failed to create sprite " + imageFile);
                OffersLog.e(LOG_TAG, "Error: " + e.getLocalizedMessage());
            } catch (IOException e) {
                // failed to load the image, log and continue.
                OffersLog.e(LOG_TAG, "Failed to create sprite " + imageFile);
                OffersLog.e(LOG_TAG, "Error: " + e.getLocalizedMessage());
            }

            if (bitmap != null) {
                sharedTexture = new Texture(bitmap, true /* allow bitmap to be recycled after transfer to GL */);

                // Store this shared texture
                TextureManager.getInstance().addTextureForKey(sharedTexture, identifier);
            }
        }

        // Use our assigned texture (or null)
        this.texture = sharedTexture;
    }

    /**
     * Bitmap variant: when a texture already exists under this identifier, imageData and
     * recycleBitmap are ignored and the stored texture is used.
     */
    private void setupTextureWithId(String identifier, Bitmap imageData, boolean recycleBitmap) {
        Texture sharedTexture = TextureManager.getInstance().textureForKey(identifier);
        if (sharedTexture == null) {
            sharedTexture = new Texture(imageData, recycleBitmap);

            // Store this shared texture
            TextureManager.getInstance().addTextureForKey(sharedTexture, identifier);
        }

        // Use our assigned texture (or null)
        this.texture = sharedTexture;
    }


}
