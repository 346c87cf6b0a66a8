package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Rect;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Defines an internal delegate interface for methods called by OpenGLRenderer
 */
interface OpenGLRendererDelegate
{
	/**
	 * The last four are invoked by OpenGLRenderer on the GLSurfaceView render thread.
	 */
	void openGLViewDrawInRect( OpenGLView view, Rect bounds );
	void doUIUpdate();
	void doUIDraw();
	void onSurfaceChanged( GL10 glUnused, int width, int height );
	void onSurfaceCreated( GL10 glUnused, EGLConfig config );
}
