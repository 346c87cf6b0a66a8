/*
 * Builds EGL contexts for a GLSurfaceView at a requested client version and remembers the first
 * config it is given, so getDefaultConfig can return it later. The interface entry point always
 * asks for version 2.0 with no shared context.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLSurfaceView;

import com.velteno.liboffers.utils.OffersLog;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Defines an OpenGL EGL context factory class, used to create OpenGL ES 2.0 contexts.
 */
class OpenGLContextFactory implements GLSurfaceView.EGLContextFactory 
{
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private EGLConfig defaultConfig;
	
	@Override
	public EGLContext createContext( EGL10 egl, EGLDisplay display, EGLConfig eglConfig )
	{
		return createContext( egl, display, eglConfig, 2.0, EGL10.EGL_NO_CONTEXT );
	}
	
	public EGLContext createContext( EGL10 egl, EGLDisplay display, EGLConfig eglConfig, double version, EGLContext sharedContext )
	{
		if( eglConfig == null )
		{
			throw new IllegalStateException( "Invalid config specified" );
		}
		
		OffersLog.d( "Offers", "creating OpenGL ES " + version + " context" );
		
		// Cache the default configuration
		if( defaultConfig == null && eglConfig != null )
		{
			// Only the first config seen is kept. Later calls with other configs leave it
			// unchanged.
			defaultConfig = eglConfig;
		}
		
		// The double version is truncated to an int, so 2.0 gives client version 2. The attribute
		// list must end with EGL_NONE.
		int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, (int) version, EGL10.EGL_NONE };
		return egl.eglCreateContext( display, eglConfig, sharedContext, attrib_list );
	}
	
	@Override
	public void destroyContext( EGL10 egl, EGLDisplay display, EGLContext context )
	{
		egl.eglDestroyContext( display, context );
	}
	
	public EGLConfig getDefaultConfig()
	{
		return defaultConfig;
	}
}
