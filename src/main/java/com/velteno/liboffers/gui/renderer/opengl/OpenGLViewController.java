package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.misc.UpdateProxy;
import com.velteno.liboffers.gui.misc.UpdateProxyDelegate;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * This is the base class to provide all the basic functionality of an OpenGL scene render
 * (render tick, update loop) using the Android OpenGL classes
 * Subclasses override update and onSetupView to provide their own logic
 */
public class OpenGLViewController extends FrameLayout implements UpdateProxyDelegate, OpenGLViewDelegate, ViewController {

    private static final String LOG_TAG = "OffersOpenGLViewController";
    private static final boolean LOG_UPDATE_PHASE = false;
    private static final boolean LOG_RENDER_PHASE = false;

    private static final double SIXTY_FPS = 60.0;
    private static final double FPS_TOLERANCE_MULTIPLIER = 10.0;

    /**
     * addView keeps the child alive as one of this layout's children, so this reference only finds
     * the view and never owns it. It stays empty until onOpenGLViewAdded runs, which is why the
     * callers below check it for null.
     */
    private WeakReference<OpenGLView> oglView = new WeakReference<OpenGLView>(null);
    private OfferSession.OffersUpdateMethod offersUpdateMethod;
    private OfferSession.OffersFrameInterval frameInterval;
    private boolean pause;
    private double timeStep;
    private UpdateProxy proxy;
    private Date previousUpdateStartTimestamp;
    private Date currentUpdateStartTimestamp;

    public OpenGLViewController(Context context) {
        super(context);
        initialise();
    }

    public OpenGLViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    protected void initialise() {
        OffersLog.d(LOG_TAG, "initialise");

        // The proxy does not exist yet, so these setters only store fields and timestamps, and
        // their stop/start calls do nothing. The interval is set while the update method is still
        // null, so the LOW clamp does not apply here.
        setFrameInterval(OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        setUpdateMethod(OfferSession.OffersUpdateMethod.TIMER);
        pause = false;
        // The proxy is built from the values the two setters just stored.
        proxy = new UpdateProxy(this, offersUpdateMethod, frameInterval);

        setClickable(true);

        // This is the third timestamp update, after one from each setter. Both timestamps are
        // therefore non-null before the first doUIUpdate reads them.
        updateTimestamps();
    }

    /**
     * viewClass must be an OpenGLView subclass with a public constructor taking a Context. Any
     * failure inside the try, including a wrong type at the cast, becomes IllegalStateException.
     * The null check sits outside the try, so it stays IllegalArgumentException.
     */
    protected void addOpenGLViewFromClass(Class<?> viewClass) {
        OffersLog.d(LOG_TAG, "addOpenGLViewFromClass: " + viewClass);

        // check that they haven't passed us a nul class
        if (viewClass == null) {
            throw new IllegalArgumentException("Invalid view class specified for OpenGLViewController");
        }

        try {
            // instantiate the view
            Constructor<?> ctor = viewClass.getConstructor(Context.class);

            OpenGLView view = (OpenGLView) ctor.newInstance(this.getContext());

            // add it as a child view
            addView(view);

            // tell ourselves we created the view
            onOpenGLViewAdded(view);
        } catch (Throwable e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to create OpenGL view");
        }
    }

    protected void onOpenGLViewAdded(OpenGLView view) {
        // do further initialisation on the view
        OffersLog.d(LOG_TAG, "onOpenGLViewAdded: " + view);

        // The delegate is set first, then the reference is stored, and the render mode is set
        // last, because updateRenderMode reads the stored reference.
        view.setDelegate(this);
        setOpenGLView(view);
        updateRenderMode();
    }

    protected void doCleanup() {
        shutdown();
    }

    /**
     * Afterwards proxy is null. The setters still run because every later use of proxy is
     * null-checked.
     */
    private void shutdown() {
        // make sure we've got no delegate bawling us up...
        OpenGLView oglView = getOpenGLView();
        if (oglView != null) {
            oglView.setDelegate(null);
        }

        // dispose of the proxy
        proxy.shutdown();
        proxy = null;
    }

    /* Property accessors */

    protected OpenGLView getOpenGLView() {
        return oglView.get();
    }

    private void setOpenGLView(OpenGLView view) {
        oglView = new WeakReference<OpenGLView>(view);
    }

    public void setPaused(boolean pauseState) {
        pause = pauseState;
    }

    public boolean isPaused() {
        return pause;
    }

    /**
     * Update/Render local methods
     */

    public void doUpdate() {
        // this method is called by the UpdateProxy when it
        // is time to render a scene

        OpenGLView oglView = getOpenGLView();
        if (oglView != null) { // ignore if we have no view
            oglView.requestRender();
        }
    }

    /**
     * The timestamps and the slowness check run even while paused; only update() is skipped.
     */
    public void doUIUpdate() {
        // this method is triggered once every scene update phase

        // update our timestamps (used to verify that nothing
        // is running excessively slowly (eg debugger breakpoints etc)

        updateTimestamps();

        // verify that the time since our last update is within
        // our tolerance and log it as a warning if we're running too slowly

        checkTimeSinceLastUpdateIsWithinTolerance();

        // do the update step of our subclass
        if (pause == false) {

            OffersLog.d(LOG_TAG, "Update start", LOG_UPDATE_PHASE);
            update();
            OffersLog.d(LOG_TAG, "Update end", LOG_UPDATE_PHASE);
        }
    }

    public void doUIDraw() {
        // this method is triggered once by the OpenGL layer to tell it that
        // it is time to render the scene

        OffersLog.d(LOG_TAG, "Render start", LOG_RENDER_PHASE);
        // do the render step of our subclass
        render();

        OffersLog.d(LOG_TAG, "Render end", LOG_RENDER_PHASE);
    }

    protected void update() {
        // override this for your update logic
        // This default implementation does nothing
    }

    private void render() {
        // Let the opengl view do it's rendering
        OpenGLView oglView = getOpenGLView();
        if (oglView != null) { // ignore if we have no view
            oglView.display();
        }
    }

    public void openGLViewDrawInRect(OpenGLView view, Rect frame) {
        // we don't need to do anything here because we've implemented doUIDraw
    }

    /**
     * Property getters/setters
     */

    public OfferSession.OffersFrameInterval frameInterval() {
        return frameInterval;
    }

    public void setFrameInterval(OfferSession.OffersFrameInterval newVal) {
        // While updates follow the draw phase, any requested interval is forced to LOW. Switching
        // the method later does not re-apply this clamp to an interval already stored.
        if (offersUpdateMethod == OfferSession.OffersUpdateMethod.LINKED_TO_DRAW) {
            // currently linked to draw phase - override to small frame interval
            newVal = OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;

            OffersLog.d(LOG_TAG, "Limiting the frame interval to LOW because the update method is currently set to be linked to the draw phase");
        }

        // The proxy restarts only on a real change. Example: an interval whose getValue() is 2
        // gives 60 / 2 = 30 updates a second, so timeStep = 1/30, about 0.033 s.
        if (newVal != frameInterval) {
            frameInterval = newVal;
            timeStep = 1.0 / (SIXTY_FPS / frameInterval.getValue());

            stopUpdateAndRender();
            startUpdateAndRender();
        }
    }

    public OfferSession.OffersUpdateMethod updateMethod() {
        return offersUpdateMethod;
    }

    public void setUpdateMethod(OfferSession.OffersUpdateMethod newVal) {
        if (offersUpdateMethod != newVal) {
            // The proxy is stopped, switched and restarted before the field changes, so
            // startUpdateAndRender still sees the old method stored. The render mode below is
            // reapplied even when the method is unchanged.
            stopUpdateAndRender();
            if (proxy != null) {
                proxy.setUpdateMethod(newVal);
            }
            startUpdateAndRender();

            offersUpdateMethod = newVal;
        }

        updateRenderMode();
    }

    private void updateRenderMode() {
        if (offersUpdateMethod == OfferSession.OffersUpdateMethod.TIMER) {
            // if we're running off a timer, we render on demand
            // using the call to requestRender coming from the timer
            OpenGLView oglView = getOpenGLView();
            if (oglView != null) {
                oglView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
        } else {
            // if we're linked to the draw phase, we need to render continuously
            OpenGLView oglView = getOpenGLView();
            if (oglView != null) {
                oglView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            }
        }
    }

    private void startUpdateAndRender() {
        updateTimestamps();
        if (proxy != null) {
            proxy.startUpdating(frameInterval);
        }
    }

    private void stopUpdateAndRender() {
        if (proxy != null) {
            proxy.stopUpdating();
        }
    }

    private void updateTimestamps() {
        // The previous start time is kept, so the measured gap runs from start to start. The first
        // call leaves previousUpdateStartTimestamp null. Restarts through
        // startUpdateAndRender also move both timestamps.
        previousUpdateStartTimestamp = currentUpdateStartTimestamp;
        currentUpdateStartTimestamp = new Date();
    }

    private void checkTimeSinceLastUpdateIsWithinTolerance() {
        // This is the gap in seconds between the last two timestamp updates. Example: getValue()
        // of 1 expects 1/60, about 0.0167 s, and warns at ten times that, about 0.167 s.
        double timeDifference = ((double) (currentUpdateStartTimestamp.getTime() - previousUpdateStartTimestamp.getTime())) / 1000.0;
        double nominalFPS = SIXTY_FPS / (double) frameInterval.getValue();
        double expectedTimeDifference = 1.0 / nominalFPS;
        double expectedTimeDifferenceToleranceExcessive = expectedTimeDifference * FPS_TOLERANCE_MULTIPLIER;

        if (timeDifference >= expectedTimeDifferenceToleranceExcessive) {
            // warn the developer - it's taking too long to update
            OffersLog.publicAPI("Offers", "WARNING: Update excessively longer than expected. [Timestep = " + timeDifference +
                    ", Expected = " + expectedTimeDifference +
                    ", Threshold = " + expectedTimeDifferenceToleranceExcessive +
                    ", FrameInterval = " + frameInterval + "]");
        }
    }

    /**
     * For subclasses
     */
    protected double timeSinceLastUpdate() {
        // This is the nominal step derived from the frame interval, not the measured time between
        // updates.
        return timeStep;
    }


    /**
     * Touch events pass-through helpers
     */

    @Override
    public boolean onInterceptTouchEvent (MotionEvent event) {
        // Touch handling is forwarded entirely to the child view, so a view must have been added
        // before touch events arrive.
        boolean result = getOpenGLView().onInterceptTouchEvent(event);
        OffersLog.d(LOG_TAG, "onInterceptTouchEvent returning " + result, false);
        return result;
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        boolean result = getOpenGLView().onTouchEvent(event);
        OffersLog.d(LOG_TAG, "onTouchEvent returning " + result, false);
        return result;
    }

    /**
     * Events from the OpenGL view
     */
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        OffersLog.d(LOG_TAG, "onSurfaceCreated");
    }

    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        // Order matters here. Both caches are emptied first, then the scenegraph rebuilds assets
        // for its existing nodes, and onSetupView runs last, after that rebuild.
        OffersLog.d(LOG_TAG, "onSurfaceChanged - " + width + ", " + height);

        // remove all textures from the texture manager
        TextureManager.getInstance().removeAllTextures();

        // remove all shader programs from the shader program manager
        ShaderProgramManager.getInstance().removeAllPrograms();

        // re-build all the OpenGL resources for nodes already in the scenegraph
        Scenegraph.getInstance().recreateAssetsForAllNodes();

        // call the setup view function
        onSetupView();
    }

    public void onSetupView() {
        // override this if you need to set up resources
        // or perform other impure functions inside your view
    }

    public void onPause() {
        OffersLog.d(LOG_TAG, "onPause");
        // As with the touch handlers, a view must have been added before this is called.
        getOpenGLView().onPause();
    }

    public void onResume() {
        OffersLog.d(LOG_TAG, "onResume");
        getOpenGLView().onResume();
    }
}
