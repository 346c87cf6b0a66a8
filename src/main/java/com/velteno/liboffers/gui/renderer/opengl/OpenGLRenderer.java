/*
 * Forwards GLSurfaceView render-thread callbacks to a delegate held only weakly, so the renderer
 * never keeps the delegate alive. The reference is resolved again on each callback. If the
 * delegate has been collected or cleared with setDelegate(null), the call is logged and skipped
 * rather than failing.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLSurfaceView;

import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView.Renderer implementation. Allows an OpenGLView to act as an OpenGL renderer.
 * <p/>
 * This class maintains a weak reference to an OpenGLRendererDelegate, resolves this reference every frame and, if found,
 * calls the delegate's doUIUpdate and doUIDraw implementations.
 */
class OpenGLRenderer implements GLSurfaceView.Renderer
{
	private static final String LOG_TAG = "OffersOpenGLRenderer";
	
	private WeakReference<OpenGLRendererDelegate> delegate = new WeakReference<OpenGLRendererDelegate>( null );
	
	public OpenGLRenderer( OpenGLRendererDelegate delegate )
	{
		this.delegate = new WeakReference<OpenGLRendererDelegate>( delegate );
	}
	
	@Override
	public void onDrawFrame( GL10 glUnused )
	{
		OpenGLRendererDelegate delegate = this.delegate.get();
		if( delegate != null )
		{
			// Update runs before draw in every frame, so drawing sees the state produced in this
			// frame.
			delegate.doUIUpdate();
			delegate.doUIDraw();
		}
		else
		{
			OffersLog.d( LOG_TAG, "No delegate for onDrawFrame" );
		}
	}
	
	@Override
	public void onSurfaceChanged( GL10 glUnused, int width, int height )
	{
		OpenGLRendererDelegate delegate = this.delegate.get();
		if( delegate != null )
		{
			delegate.onSurfaceChanged( glUnused, width, height );
		}
		else
		{
			OffersLog.d( LOG_TAG, "No delegate for onSurfaceChanged" );
		}
		
		// Runs whether or not a delegate exists, and after it, so cached screen bounds are dropped
		// whenever the surface size changes.
		DeviceUtils.clearScreenBoundsCache();
	}
	
	@Override
	public void onSurfaceCreated( GL10 glUnused, EGLConfig config )
	{
		OpenGLRendererDelegate delegate = this.delegate.get();
		if( delegate != null )
		{
			delegate.onSurfaceCreated( glUnused, config );
		}
		else
		{
			OffersLog.d( LOG_TAG, "No delegate for onSurfaceCreated" );
		}
	}
	
	public void setDelegate( OpenGLRendererDelegate delegate )
	{
		OffersLog.d( LOG_TAG, "Updating delegate" );
		// A fresh weak reference replaces the old one, and passing null detaches the delegate from
		// later callbacks.
		this.delegate = new WeakReference<OpenGLRendererDelegate>( delegate );
	}
}
