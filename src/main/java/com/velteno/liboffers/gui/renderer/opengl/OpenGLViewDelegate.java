package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Rect;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The OpenGL view delegate protocol - this broadcasts messages stimulated by the opengl view
 */
interface OpenGLViewDelegate {

    /**
     * Called when the OpenGL view is responsible for updating its state
     */
    public void doUIUpdate();

    /**
     * Called by the OpenGL view when it is time to render a scene
     */
    public void doUIDraw();

    /**
     * Called by the opengl view at the end of a drawing step - doesn't really need to do
     * anything in terms of opengl, just performs some logic
     * @param view the view
     * @param frame the view frame
     */
    public void openGLViewDrawInRect(OpenGLView view, Rect frame);

    /**
     * Called by Android when the OpenGL view is initialised
     * @param gl the OpenGL internal state
     * @param config the EGL config
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config);

    /**
     * Called by Android when the surface size changes
     * @param gl the OpenGL internal state
     * @param width the new GL surface width
     * @param height the new GL surface height
     */
    public void onSurfaceChanged(GL10 gl, int width, int height);
}
