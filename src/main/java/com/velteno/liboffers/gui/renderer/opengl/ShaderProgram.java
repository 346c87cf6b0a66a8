/*
 * Wraps one GLES20 program object: it compiles a vertex and a fragment shader from source,
 * attaches both to a newly created program and keeps their ids so they can be detached and deleted
 * later. The expected order is construct, bind attribute locations, link, register uniforms by
 * name, then use and set values. The int and float setters cache the last value sent per uniform
 * and skip GL calls that would not change it. shutdown deletes shaders and program, while cleanUp
 * removes only the shaders and leaves the program usable. Every method issues GL calls, so it
 * needs a thread with a current GL context.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

import java.nio.IntBuffer;
import java.util.HashMap;

/**
 * An OpenGL shader program
 */
public class ShaderProgram {
    /**
     * OpenGL ES Uniforms
     */
    public static enum UNIFORMS {
        UNIFORM_MODELVIEWPROJECTION_MATRIX,
        UNIFORM_MODELVIEW_MATRIX,
        UNIFORM_TEXTURE,
        UNIFORM_ALPHA_MULT,
        /**
         * The ordinal of this last entry, 4, equals the number of uniforms listed above it.
         */
        NUM_UNIFORMS
    }

    /**
     * OpenGL ES Attributes
     */
    public static enum ATTRIBUTES {
        ATTRIB_POSITION,
        ATTRIB_COLOR,
        ATTRIB_TEXCOORD,
        /**
         * The ordinal of this last entry, 3, equals the number of attributes listed above it.
         */
        NUM_ATTRIBUTES
    }

    private static final String LOG_TAG = "OffersShaderProgram";
    private static final boolean ENABLE_SHADER_LOG = false;

    /**
     * Maps a uniform name to a small map holding "index", its location, and, once a setter has
     * sent one, "value", the last value sent.
     */
    private HashMap<String, HashMap> uniforms;
    /**
     * One-element buffer holding the compiled shader id; null when compilation failed or after
     * deleteShaders.
     */
    private IntBuffer _vertShader;
    private IntBuffer _fragShader;
    private int program;
    /**
     * Scratch buffer reused by use() so querying the current program allocates nothing per call.
     */
    private final IntBuffer _currentProgram = IntBuffer.allocate(1);

    public ShaderProgram(String vertexShaderSource, String fragmentShaderSource) {
        initialise(vertexShaderSource, fragmentShaderSource);
    }

    /**
     * Each of the three names must be non-null and non-empty, or IllegalArgumentException is
     * thrown.
     */
    public ShaderProgram(String vsname, String fsname, String shadertype) throws IllegalArgumentException {
        // check the parameters are valid
        if (vsname == null || vsname.length() == 0) {
            throw new IllegalArgumentException("Trying to create shader program with invalid vertex shader name");
        }
        if (fsname == null || fsname.length() == 0) {
            throw new IllegalArgumentException("Trying to create shader program with invalid fragment shader name");
        }
        if (shadertype == null || shadertype.length() == 0) {
            throw new IllegalArgumentException("Trying to create shader program with invalid shader type");
        }

        String sourceVertexShader = null;
        String sourceFragmentShader = null;

        initialise(sourceVertexShader, sourceFragmentShader);
    }

    /**
     * Empty or null source throws before any GL object exists. A compile failure in either stage
     * is caught and logged, deletes the program and leaves program at 0, so the return value and
     * later link() calls report failure.
     */
    private boolean initialise(String vertexShaderSource, String fragmentShaderSource) throws IllegalArgumentException {
        // make sure the vertex and fragment shader source is not empty
        if (vertexShaderSource == null || vertexShaderSource.length() == 0) {
            throw new IllegalArgumentException("Trying to create shader program with invalid vertex shader data");
        }
        if (fragmentShaderSource == null || fragmentShaderSource.length() == 0) {
            throw new IllegalArgumentException("Trying to create shader program with invalid fragment shader data");
        }

        // create the shader program
        program = GLES20.glCreateProgram();
        OffersLog.d(LOG_TAG, "Created shader program with Id: " + program, ENABLE_SHADER_LOG);

        // create and compile the vertex shader
        try {
            _vertShader = compileShaderWithSource(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
            if (_vertShader == null) {
                throw new IllegalStateException("Failed to compile vertex shader");
            }

            // attach vertex shader to program
            GLES20.glAttachShader(program, _vertShader.get(0));
        } catch (Throwable e) {
            OffersLog.e(LOG_TAG, "Failed to compile vertex shader");
            deleteProgram();
        }


        // create and compile fragment shader
        try {
            _fragShader = compileShaderWithSource(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
            if (_fragShader == null) {
                throw new IllegalStateException("Failed to compile fragment shader");
            }

            // attach fragment shader to program
            GLES20.glAttachShader(program, _fragShader.get(0));
        } catch (Throwable e) {
            OffersLog.e(LOG_TAG, "Failed to compile fragment shader");
            deleteProgram();
        }

        // setup uniforms dictionary
        uniforms = new HashMap<String, HashMap>(4);

        // glCreateProgram returns 0 on failure, and deleteProgram also resets it to 0, so true
        // means a live program id remains.
        return (program != 0);
    }

    public void shutdown() {
        OffersLog.d(LOG_TAG, "shutdown", ENABLE_SHADER_LOG);
        // kill the shaders and program
        deleteShaders();
        deleteProgram();
    }

    /**
     * Returns false without touching GL when the program is already gone. A link status of 0 also
     * yields false, with the shaders and program left in place.
     */
    public boolean link() {
        boolean result = false;
        if (program != 0) {
            // link program
            try {
                result = linkProgram(program);
            } catch (IllegalArgumentException e) {
                OffersLog.e(LOG_TAG, "Failed to link program: %d" + program);
                e.printStackTrace();

                deleteShaders();
                deleteProgram();
            }
        }

        return result;
    }

    /**
     * Reads GL_CURRENT_PROGRAM first, so repeated use() calls on the active program cost one query
     * instead of a state change.
     */
    public void use() {
        // if this program is currently active no need to call setter
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, _currentProgram);
        if (_currentProgram.get(0) != program) {
            GLES20.glUseProgram(program);
        }
    }

    /**
     * Detaches and deletes both shaders but keeps the program. A linked program keeps its
     * executable, so it can still be used; a later shutdown then deletes only the program, because
     * the shader fields are null.
     */
    public void cleanUp() {
        OffersLog.d(LOG_TAG, "cleanUp", ENABLE_SHADER_LOG);

        // detach the vertex and fragment shaders from the program
        if (_vertShader != null) {
            GLES20.glDetachShader(program, _vertShader.get(0));
        }

        if (_fragShader != null) {
            GLES20.glDetachShader(program, _fragShader.get(0));
        }

        // delete them
        deleteShaders();
    }

    /**
     * glBindAttribLocation takes effect at the next link, so this must be called before link(). It
     * does nothing once the program has been deleted.
     */
    public void addAttributeAtIndex(int index, String attribute) {
        if (program != 0) {
            // bind an attribute location
            // this shouldn't be done after linking
            GLES20.glBindAttribLocation(program, index, attribute);
        }
    }

    /**
     * Locations are assigned at link time, so this must be called after link(). A name that is not
     * an active uniform gets -1, which GL ignores in uniform calls. Adding an existing name again
     * replaces its entry and drops its cached value.
     */
    public void addUniformForKey(String uniform) {
        // get the uniform location
        int index = GLES20.glGetUniformLocation(program, uniform);

        HashMap<String, Object> uniformObj = new HashMap<String, Object>(1);
        uniformObj.put("index", index);

        uniforms.put(uniform, uniformObj);
    }

    /**
     * Matrices are not cached and are uploaded on every call. value must hold at least 16 floats
     * from offset 0, and an unknown key is only logged.
     */
    public void setUniformMatrix4Value(float[] value, String key) {
        // get uniform from dictionary
        HashMap<String, Object> uniformObj = uniforms.get(key);
        if (uniformObj == null) {
            OffersLog.d(LOG_TAG, "Failed to get shader uniform (4fv) " + key);
            return;
        }

        // get index
        Integer index = (Integer) uniformObj.get("index");

        GLES20.glUniformMatrix4fv(index, 1, false, value, 0);
    }

    public void setUniformIntValue (int value, String key) {
        // get uniform from dictionary
        HashMap<String, Object> uniformObj = uniforms.get(key);
        if (uniformObj == null) {
            OffersLog.d(LOG_TAG, "Failed to get shader uniform (int) " + key);
            return;
        }

        // if the new integer is different to the current cached value
        int currentValue = 0;
        Integer valueNumber = (Integer) uniformObj.get("value");
        if (valueNumber != null) {
            currentValue = valueNumber;
        }

        if (value != currentValue) {
            // get index
            Integer index = (Integer) uniformObj.get("index");

            GLES20.glUniform1i(index, value);

            // update the unfirom cached value
            uniformObj.put("value", value);
        }
    }

    public void setUniformFloatValue (float value, String key) {
        // get uniform from dictionary
        HashMap<String, Object> uniformObj = uniforms.get(key);
        if (uniformObj == null) {
            OffersLog.d(LOG_TAG, "Failed to get shader uniform (float) " + key);
            return;
        }

        // if the new floating point number is different to the cached value
        float currentValue = Float.MAX_VALUE;
        Float valueNumber = (Float) uniformObj.get("value");
        if (valueNumber != null) {
            currentValue = valueNumber;
        }

        // Changes of 0.001 or less are dropped. With 0.5 cached, 0.5008 is skipped and the uniform
        // stays 0.5, while 0.502 is sent.
        if (Math.abs(value - currentValue) > 0.001f) {
            // get index
            Integer index = (Integer) uniformObj.get("index");

            GLES20.glUniform1f(index, value);

            // update the cached value
            uniformObj.put("value", value);
        }
    }

    /**
     * Nulling each field after deletion makes repeat calls no-ops, so cleanUp followed by shutdown
     * never deletes the same id twice.
     */
    private void deleteShaders() {
        OffersLog.d(LOG_TAG, "deleteShaders", ENABLE_SHADER_LOG);

        // delete vertex shader
        if (_vertShader != null) {
            OffersLog.d(LOG_TAG, "Deleting vertex shader with with Id: " + _vertShader.get(0), ENABLE_SHADER_LOG);
            GLES20.glDeleteShader(_vertShader.get(0));
            _vertShader = null;
        }

        // delete fragment shader
        if (_fragShader != null) {
            OffersLog.d(LOG_TAG, "Deleting fragment shader with with Id: " + _fragShader.get(0), ENABLE_SHADER_LOG);
            GLES20.glDeleteShader(_fragShader.get(0));
            _fragShader = null;
        }
    }

    private void deleteProgram() {
        OffersLog.d(LOG_TAG, "deleteProgram", ENABLE_SHADER_LOG);

        // Resetting program to 0 afterwards turns link, addAttributeAtIndex and later deletes into
        // no-ops.
        if (program != 0) {
            OffersLog.d(LOG_TAG, "Deleting program with with Id: " + program, ENABLE_SHADER_LOG);
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    private IntBuffer compileShader(int type, String file) {
        // no source is loaded here, so this always fails
        String source = null;

        if (source == null) {
            OffersLog.e(LOG_TAG, "Failed to load vertex shader");
            return null;
        }

        return compileShaderWithSource(type, source);
    }

    /**
     * Returns null after deleting the shader when GL_COMPILE_STATUS is 0. Otherwise it returns the
     * id wrapped in a one-element buffer.
     */
    private IntBuffer compileShaderWithSource(int type, String shaderSource) {
        // create OpenGL shader
        int identifier = GLES20.glCreateShader(type);
        OffersLog.d(LOG_TAG, "Created shader with Id: " + identifier, ENABLE_SHADER_LOG);

        // set shader source
        GLES20.glShaderSource(identifier, shaderSource);

        // compile the shader
        GLES20.glCompileShader(identifier);

        // check the compile status
        IntBuffer status = IntBuffer.allocate(1);
        GLES20.glGetShaderiv(identifier, GLES20.GL_COMPILE_STATUS, status);
        if (status.get(0) == 0) {
            GLES20.glDeleteShader(identifier);
            return null;
        }

        // return the shader identifier
        IntBuffer shader = IntBuffer.allocate(1);
        // put advances the buffer position to 1, but callers read with the absolute get(0), so the
        // id is still found.
        shader.put(identifier);
        return shader;
    }

    /**
     * Reports only GL_LINK_STATUS; the info log is not read.
     */
    private boolean linkProgram(int prog) {
        GLES20.glLinkProgram(prog);

        IntBuffer status = IntBuffer.allocate(1);
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, status);
        if (status.get(0) == 0) {
            return false;
        }

        return true;
    }

    /**
     * Checks GL_VALIDATE_STATUS, which GL judges against the current GL state at the time of the
     * call.
     */
    private boolean validateProgram(int prog) {
        GLES20.glValidateProgram(prog);

        IntBuffer status = IntBuffer.allocate(1);
        GLES20.glGetProgramiv(prog, GLES20.GL_VALIDATE_STATUS, status);
        if (status.get(0) == 0) {
            return false;
        }

        return true;
    }
}
