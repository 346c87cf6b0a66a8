package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView implementation.
 * <p/>
 * Extends from GLSurfaceView and implements OpenGLRendererDelegate, forwarding calls to an OpenGLViewDelegate held as a weak reference. Holds a reference to an OpenGLRenderer, allowing the methods to be processed in the render thread.
 */
public class OpenGLView extends GLSurfaceView implements OpenGLRendererDelegate
{
	private static final String LOG_TAG = "OffersOpenGLView";
	/**
	 * Fraction of the remaining colour distance covered per nominal frame, e.g. a channel going
	 * from 0 to 1 reaches 0.2, then 0.36.
	 */
	private static final float BACKGROUND_COLOUR_INTERP_RATE = 0.2f;
	private static final int kEAGLRenderingAPIOpenGLES1 = 1;
	private static final int kEAGLRenderingAPIOpenGLES2 = 2;
	private static final int OPENGL_VERSION = kEAGLRenderingAPIOpenGLES2;
	private static final boolean ENABLE_CONTEXT_BINDING = false;
	private static final boolean ENABLE_TEST_BACKGROUND_COLOUR = false;
	
	private WeakReference<OpenGLViewDelegate> delegate = new WeakReference<OpenGLViewDelegate>( null );
	
	protected boolean backgroundLayerEnabled;
	protected boolean backgroundLayerActive;
	
	private int targetBackgroundColour;
	private int currentBackgroundColour;
	private boolean backgroundColourChanged;
	private boolean recreateBuffers;
	
	private OpenGLContextFactory glFactory;
	private OpenGLRenderer glRenderer;
	private EGLContext renderThreadContext;
	private EGLContext currentContext;
	private EGLContext previousContext;
	
	private Rect bounds;
	private PointF center;
	
	private IntBuffer viewRenderbuffer;
	private IntBuffer viewFramebuffer;
	private IntBuffer backingWidth;
	private IntBuffer backingHeight;
	
	public OpenGLView( Context context )
	{
		super( context );
		
		initialise();
	}
	
	public OpenGLView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		
		initialise();
	}
	
	protected void initialise()
	{
		OffersLog.d( LOG_TAG, "initialise" );
		
		// In the layout editor no GL setup happens, so buffers, factory and renderer stay null.
		if( isInEditMode() )
		{
			return;
		}
		
		this.targetBackgroundColour = 0;
		this.currentBackgroundColour = 0;
		this.backgroundColourChanged = false;
		this.backgroundLayerEnabled = false;
		
		this.viewRenderbuffer = IntBuffer.allocate( 1 );
		this.viewFramebuffer = IntBuffer.allocate( 1 );
		this.backingWidth = IntBuffer.allocate( 1 );
		this.backingHeight = IntBuffer.allocate( 1 );
		
		glFactory = new OpenGLContextFactory();
		// The factory, client version and config chooser must be set before setRenderer;
		// GLSurfaceView rejects them afterwards.
		setEGLContextFactory( glFactory );
		setEGLContextClientVersion( OPENGL_VERSION );
		// RGBA 8888 with a 16-bit depth buffer and no stencil; the alpha channel is needed for the
		// translucent surface.
		setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
		
		// A translucent format with the surface on top lets pixels cleared with low alpha show
		// what lies behind.
		getHolder().setFormat( PixelFormat.TRANSLUCENT );
		setZOrderOnTop( true );
		
		glRenderer = new OpenGLRenderer( this );
		setRenderer( glRenderer );
		
		// Frames are drawn only on requestRender or surface changes, not continuously.
		setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
	}
	
	/**
	 * This should be called from the UI thread when clearing up. After it is called the OpenGLView can be removed from the view hierarchy.
	 */
	public void cleanup()
	{
		OffersLog.d( LOG_TAG, "cleanup" );
		
		// Must be called only once: glRenderer is nulled below and a second call would dereference
		// it.
		this.currentContext = null;
		this.previousContext = null;
		
		// The renderer's delegate is detached first, so render-thread callbacks still in flight
		// only log instead of reaching this view.
		glRenderer.setDelegate( null );
		glRenderer = null;
		glFactory = null;
	}
	
	private boolean recreateFrameBuffer()
	{
		return false;
	}
	
	private boolean createFramebuffer()
	{
		return true;
	}
	
	private boolean checkFrameBufferCreated()
	{
		// Tests whichever framebuffer is bound, so it needs the current GL context on the calling
		// thread.
		return ( GLES20.glCheckFramebufferStatus( GLES20.GL_FRAMEBUFFER ) == GLES20.GL_FRAMEBUFFER_COMPLETE );
	}
	
	private boolean destroyFramebuffer()
	{
		return false;
	}
	
	/**
	 * Sets the target background colour. If the background layer is enabled, the background colour will be interpolated to this target.
	 *
	 * @param targetBackgroundColour the target colour
	 */
	public void setTargetBackgroundColour( int targetBackgroundColour )
	{
		this.targetBackgroundColour = targetBackgroundColour;
		// While the layer is disabled the target is stored without flagging a change; the next
		// updateWithTimestep after enabling picks it up.
		if( this.backgroundLayerEnabled )
		{
			this.backgroundColourChanged = true;
		}
	}
	
	/**
	 * Returns the target background colour.
	 *
	 * @return the target background colour
	 */
	public int targetBackgroundColour()
	{
		return this.targetBackgroundColour;
	}
	
	/**
	 * Sets whether the background layer is enabled
	 *
	 * @param enabled true if enabled, otherwise false
	 */
	public void setBackgroundLayerEnabled( boolean enabled )
	{
		this.backgroundLayerEnabled = enabled;
	}
	
	/**
	 * Returns whether the background layer is enabled
	 *
	 * @return true if enabled, otherwise false
	 */
	public boolean isBackgroundLayerEnabled()
	{
		return this.backgroundLayerEnabled;
	}
	
	public boolean isBackgroundLayerActive()
	{
		return this.backgroundLayerActive;
	}
	
	public void setBackgroundLayerActive( boolean active )
	{
		this.backgroundLayerActive = active;
	}
	
	public boolean hasBackgroundColourChanged()
	{
		return this.backgroundColourChanged;
	}
	
	public void setBackgroundColourChanged( boolean changed )
	{
		this.backgroundColourChanged = changed;
	}
	
	/**
	 * Updates the OpenGL contents with the given timestep
	 *
	 * @param timestep               the timestep to update with
	 * @param nominalTimestepFactor
	 */
	public void updateWithTimestep( double timestep, double nominalTimestepFactor )
	{
		// Update the current background colour if it's not equal to the target
		if( this.backgroundLayerEnabled )
		{
			// Overwrites any flag set by setTargetBackgroundColour with whether this step actually
			// moved the colour.
			this.backgroundColourChanged = updateBackgroundColourWithTimestep( timestep, nominalTimestepFactor );
		}
	}
	
	/**
	 * Updates the view background colour with the given timestep and nominal timestep factor.
	 *
	 * @param timestep               the timestep to update with
	 * @param nominalTimestepFactor
	 * @return true if the background colour changed, otherwise false
	 */
	private boolean updateBackgroundColourWithTimestep( double timestep, double nominalTimestepFactor )
	{
		// Calculate floating-point values for each target colour channel
		float tRed = (float) Color.red( this.targetBackgroundColour ) / 255f;
		float tGreen = (float) Color.green( this.targetBackgroundColour ) / 255f;
		float tBlue = (float) Color.blue( this.targetBackgroundColour ) / 255f;
		float tAlpha = (float) Color.alpha( this.targetBackgroundColour ) / 255f;
		
		// Calculate floating-point values for each current colour channel
		float cRed = (float) Color.red( this.currentBackgroundColour ) / 255f;
		float cGreen = (float) Color.green( this.currentBackgroundColour ) / 255f;
		float cBlue = (float) Color.blue( this.currentBackgroundColour ) / 255f;
		float cAlpha = (float) Color.alpha( this.currentBackgroundColour ) / 255f;
		
		boolean changedBackgroundColour = false;
		float redDiff = tRed - cRed;
		float greenDiff = tGreen - cGreen;
		float blueDiff = tBlue - cBlue;
		float alphaDiff = tAlpha - cAlpha;
		// 0.001 is under one 8-bit step (1/255 ≈ 0.0039), so any channel that differs by a single
		// step still counts as changed.
		if( Math.abs( alphaDiff ) > 0.001f || Math.abs( redDiff ) > 0.001f || Math.abs( greenDiff ) > 0.001f || Math.abs( blueDiff ) > 0.001f )
		{
			// Scales with frame length, e.g. 0.2 × 2.0 = 0.4 for a frame twice the nominal length;
			// a factor of 5 reaches the target in one step.
			float framerateCompensatedInterpRate = BACKGROUND_COLOUR_INTERP_RATE * (float) nominalTimestepFactor;
			
			// Interpolate each colour channel
			float red = cRed + ( redDiff * framerateCompensatedInterpRate );
			float green = cGreen + ( greenDiff * framerateCompensatedInterpRate );
			float blue = cBlue + ( blueDiff * framerateCompensatedInterpRate );
			float alpha = cAlpha + ( alphaDiff * framerateCompensatedInterpRate );
			
			// Update the current background colour field, constructing a new integer colour value.
			// Near the target the truncated step can come to nothing; the target is then taken.
			int colour = Color.argb( (int) ( alpha * 255f ), (int) ( red * 255f ), (int) ( green * 255f ), (int) ( blue * 255f ) );
			this.currentBackgroundColour = ( colour == this.currentBackgroundColour ) ? this.targetBackgroundColour : colour;
			
			// Mark that we changed a colour value, so that this may be checked externally
			changedBackgroundColour = true;
		}
		
		return changedBackgroundColour;
	}
	
	/**
	 * Displays the OpenGL contents in the current context.
	 */
	public void display()
	{
		// The clear colour is reloaded only when a change is flagged. This calls GLES20, so it
		// must run on the render thread.
		if( this.backgroundLayerEnabled && this.backgroundColourChanged )
		{
			setClearColour();
		}
		
		// Perform the rendering using the delegate, if one is set
		OpenGLViewDelegate delegate = this.delegate.get();
		if( delegate != null )
		{
			// bounds stays null until the first onSurfaceChanged.
			delegate.openGLViewDrawInRect( this, this.bounds );
		}
	}
	
	private void setClearColour()
	{
		float cRed = (float) Color.red( this.currentBackgroundColour ) / 255f;
		float cGreen = (float) Color.green( this.currentBackgroundColour ) / 255f;
		float cBlue = (float) Color.blue( this.currentBackgroundColour ) / 255f;
		float cAlpha = (float) Color.alpha( this.currentBackgroundColour ) / 255f;
		
		// Takes effect at the next glClear; this must run on the render thread.
		GLES20.glClearColor( cRed, cGreen, cBlue, cAlpha );
	}
	
	public boolean bindContext()
	{
		return true;
	}
	
	public boolean unbindContext()
	{
		return true;
	}
	
	private boolean setCurrentEGLContext( EGLContext context )
	{
		if( context == null )
		{
			throw new IllegalArgumentException( "Invalid OpenGL context specified" );
		}
		
		EGL10 currentEgl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = currentEgl.eglGetCurrentDisplay();
		EGLSurface drawSurface = currentEgl.eglGetCurrentSurface( EGL10.EGL_DRAW );
		EGLSurface readSurface = currentEgl.eglGetCurrentSurface( EGL10.EGL_READ );
		
		// Swaps only the context and keeps the current display and draw/read surfaces.
		return currentEgl.eglMakeCurrent( display, drawSurface, readSurface, context );
	}
	
	private EGLContext currentEGLContext()
	{
		EGL10 egl = (EGL10) EGLContext.getEGL();
		return egl.eglGetCurrentContext();
	}
	
	private void setupContextForMainThread()
	{
	}
	
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		OffersLog.d( LOG_TAG, "onAttachedToWindow" );
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		OffersLog.d( LOG_TAG, "onDetachedFromWindow" );
	}
	
	@Override
	public void openGLViewDrawInRect( OpenGLView view, Rect bounds )
	{
		// Perform the rendering using the delegate, if one is set
		OpenGLViewDelegate delegate = this.delegate.get();
		if( delegate != null )
		{
			delegate.openGLViewDrawInRect( view, bounds );
		}
	}
	
	@Override
	public void doUIUpdate()
	{
		OpenGLViewDelegate delegate = this.delegate.get();
		if( delegate != null )
		{
			delegate.doUIUpdate();
		}
	}
	
	@Override
	public void doUIDraw()
	{
		OpenGLViewDelegate delegate = this.delegate.get();
		if( delegate != null )
		{
			delegate.doUIDraw();
		}
	}
	
	@Override
	public void onSurfaceChanged( GL10 glUnused, int width, int height )
	{
		OffersLog.d( LOG_TAG, "onSurfaceChanged - " + width + ", " + height );
		
		// The origin is always 0,0, so bounds is just the surface size.
		Rect bounds = new Rect( 0, 0, width, height );
		// Runs before the delegate is notified, so bounds, viewport and cached GL version are
		// ready when the delegate handles the change.
		setupView( bounds );
		
		OpenGLViewDelegate delegate = this.delegate.get();
		if( delegate != null )
		{
			delegate.onSurfaceChanged( glUnused, width, height );
		}
	}
	
	@Override
	public void onSurfaceCreated( GL10 glUnused, EGLConfig config )
	{
		OffersLog.d( LOG_TAG, "onSurfaceCreated" );
		
		OpenGLViewDelegate delegate = this.delegate.get();
		if( delegate != null )
		{
			delegate.onSurfaceCreated( glUnused, config );
		}
	}
	
	/**
	 * Sets the OpenGLViewDelegate object, which receives the forwarded render calls. Only a weak reference is held.
	 *
	 * @param delegate the delegate
	 */
	public void setDelegate( OpenGLViewDelegate delegate )
	{
		OffersLog.d( LOG_TAG, "setting OpenGLView delegate: " + delegate );
		
		this.delegate = new WeakReference<OpenGLViewDelegate>( delegate );
	}
	
	/**
	 * Returns the bounds for this OpenGLView.
	 *
	 * @return this OpenGLView's bounds
	 */
	public Rect getBounds()
	{
		return this.bounds;
	}
	
	/**
	 * Reports that touch events are never intercepted by this view.
	 *
	 * @param ev unused
	 * @return always returns false
	 */
	public boolean onInterceptTouchEvent( MotionEvent ev )
	{
		return false;
	}
	
	private void setupView( Rect bounds )
	{
		OffersLog.d( LOG_TAG, "setupView" );
		
		this.renderThreadContext = currentEGLContext();
		// Only the GL render thread has a current context; called from any other thread this
		// throws.
		if( this.renderThreadContext.equals( EGL10.EGL_NO_CONTEXT ) )
		{
			throw new IllegalStateException( "Render thread OpenGL context is invalid" );
		}
		
		this.bounds = bounds;
		int width = this.bounds.width();
		int height = this.bounds.height();
		// For example, 1080×1920 gives a center of (540, 960).
		this.center = new PointF( width * 0.5f, height * 0.5f );
		
		OffersLog.d( LOG_TAG, "Setting viewport size (0,0," + width + "," + height );
		GLES20.glViewport( 0, 0, width, height );
		GLES20.glEnable( GLES20.GL_BLEND );
		// Applies currentBackgroundColour, which is transparent black until interpolation moves
		// it.
		setClearColour();
		
		// Both calls do nothing after their first success, so later surface changes cost only a
		// flag check.
		OpenGLExtensions.cacheOpenGLVersion();
		OpenGLExtensions.cacheOpenGLESExtensions();
	}
}
