/*
 * Queries the current GL context for its version and extension list and keeps the results in
 * static flags that other renderer code can read. Both cache methods need a current GL context on
 * the calling thread. Each one retries on later calls until its query succeeds.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles checking OpenGL versions and available extensions.
 */
class OpenGLExtensions
{
	private static int _glVersionMajor = 2;
	private static int _glVersionMinor = 0;
	
	private static boolean _glExtDebugMarkerAvailable = false;
	private static boolean _glVertexArrayObjectsAvailable = false;
	private static boolean _extensionsCached = false;
	private static boolean _versionCached = false;
	
	public static void cacheOpenGLESExtensions()
	{
		if( !_extensionsCached )
		{
			String extensions = GLES20.glGetString( GLES20.GL_EXTENSIONS );
			if( extensions != null )
			{
				String[] extensionNames = extensions.split( " " );
				OffersLog.d( "Offers", "Caching OpenGL extensions", false );
				for( String extension : extensionNames )
				{
					OffersLog.d( "Offers", "OpenGL extension: " + extension, false );
					if( extension.equals( "GL_EXT_debug_marker" ) )
					{
						_glExtDebugMarkerAvailable = true;
					}
				}
				
				// Set only when a string came back, so a null result lets a later call try again.
				_extensionsCached = true;
			}
		}
	}
	
	public static void cacheOpenGLVersion()
	{
		if( !_versionCached )
		{
			String version = GLES20.glGetString( GLES20.GL_VERSION );
			
			// Matches one digit, a dot and one digit. For a version string containing 3.0, the
			// major becomes 3 and the minor 0.
			Pattern pattern = Pattern.compile( "\\d\\.\\d" );
			Matcher matcher = pattern.matcher( version );
			if( matcher.find() )
			{
				String versionNumberAsString = matcher.group();
				
				String[] versionComponents = versionNumberAsString.split( "\\." );
				if( versionComponents.length == 2 )
				{
					_glVersionMajor = Integer.parseInt( versionComponents[ 0 ] );
					_glVersionMinor = Integer.parseInt( versionComponents[ 1 ] );
					_versionCached = true;
				}
			}
			
			// Recomputed on every uncached call. With no match it uses the default major of 2 and
			// stays false.
			_glVertexArrayObjectsAvailable = _glVersionMajor > 2;
		}
	}
	
	public static void pushGroupMarker( String marker )
	{
	}
	
	public static void popGroupMarker()
	{
	}
	
	public static boolean vertexArrayObjectSupportAvailable()
	{
		return _glVertexArrayObjectsAvailable;
	}
}
