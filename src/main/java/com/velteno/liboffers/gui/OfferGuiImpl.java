/*
 * Runs a floating-bubble offers overlay on top of an Activity. It gets its offers from an
 * OfferGuiSession and hands each offer to a BubbleViewController for display. initialise stores
 * the config, a weak reference to the session and the telemetry handler, and builds the per-bubble
 * initialisation data from defaults or the theme's XML. startDrawingOverActivity then registers a
 * local broadcast receiver, finds or creates the controller, attaches it to the window and
 * schedules a first display check. Broadcast events for show-next, activate, close and badge lead
 * into determineIfAnyOffersShouldBeDisplayed and the release helpers. These check the config
 * limits and the session, pass each offer with a copy of the initialisation data to the
 * controller, and record it in offersReleaseList, whose timestamps and delays space out later
 * releases. Deactivation unregisters the receiver, removes or hides the controller view and
 * notifies the listener.
 */
package com.velteno.liboffers.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.velteno.liboffers.OfferSession.OffersCorner;
import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewOpenGLImpl;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.theme.Theme;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Also acts as the controller's delegate: startDrawingOverActivity registers this object with the
 * controller so the controller can call back into it.
 */
public class OfferGuiImpl implements OfferGui, ViewControllerDelegate {

    private static final String LOG_TAG = "OffersGUI";

    /**
     * The three timing constants are in seconds. Later releases are spaced by these amounts after
     * the previous release's own delay, as computed in calculateDelayTimeForRelease.
     */
    private static final double BUBBLE_RELEASE_TIME = 5.0;
    private static final double BUBBLE_AUTORELEASE_FIRSTBUBBLE_MINIMUM_DELAYTIME = 0.5;
    private static final double BUBBLE_AUTORELEASE_TIME = 1.1;

    /**
     * These defaults apply only while offerConfig is null; once a config is set, its values are
     * used instead, with the corner-tap count still raised to at least 1.
     */
    private static final Integer DEFAULT_MAXIMUM_NUMBER_OF_BUBBLES_TO_DISPLAY = 3;          // Default to displaying no more than 3 Offers at once
    private static final Integer DEFAULT_MAXIMUM_NUMBER_OF_BUBBLES_TAP_TO_RELEASE = 1;      // Default to showing the next Offer after 1 are tapped
    private static final Integer DEFAULT_NUMBER_OF_BUBBLES_TO_AUTO_RELEASE = 0;             // Default to no auto release Offers

    private final Context context;

    /**
     * Starts with an empty referent, so get() returns null before initialise, and every session
     * bridge method below treats null as "no session".
     */
    private WeakReference<OfferGuiSession> offerGuiSession = new WeakReference<OfferGuiSession>(null);

    /**
     * May be null when initialise was given no config; the configuration helpers then fall back to
     * the defaults above.
     */
    private OfferConfig offerConfig;

    private OfferGuiTelemetryHandler offerGuiTelemetryHandler;

    /**
     * A non-null referent means a deactivation is in progress and blocks a second one. It is reset
     * to an empty reference when cleanup completes.
     */
    private WeakReference<OfferGuiDeactivateListener> deactivationListener = new WeakReference<OfferGuiDeactivateListener>(null);

    private OffersCorner cornerToDisplayFrom;
    private OffersFrameInterval frameInterval;
    private OffersUpdateMethod updateMethod;

    /**
     * The object is also used as a View and as a ViewController through casts. The field is null
     * before startDrawingOverActivity and after the view has been removed from its parent.
     */
    private BubbleViewController offerGUIViewController;

    /**
     * Each entry holds "offer" (Offer), "timestamp" (Date) and "delay" (Double seconds). Entries
     * are only ever added in this class, so the list size is the total number of bubbles released,
     * and the last entry sets the spacing for the next release.
     */
    private final List<HashMap<String, Object>> offersReleaseList = new ArrayList<HashMap<String, Object>>();
    /**
     * A template map copied for every released bubble. It holds either the defaults or the map
     * loaded from the theme.
     */
    private HashMap<String, Object> offerInitialisationData;

    private OfferGuiBroadcastReceiver receiver;

    /**
     * Set when a corner-tap bubble is released. It stops a second corner-tap release until
     * showNextOffer, cleanup completion or initialise clears it.
     */
    private boolean cornerBubbleVisible;

    /**
     * Holds its owner only weakly, so the broadcast registration does not keep the GUI object
     * reachable. Events that arrive after the owner has been collected are dropped.
     */
    private class OfferGuiBroadcastReceiver extends BroadcastReceiver {

        private static final String EVENT_SHOW_NEXT_OFFER = "shownextoffer";
        private static final String EVENT_ACTIVATE_OFFER = "activateoffer";
        private static final String EVENT_CLOSE_OFFER = "closeoffer";
        private static final String EVENT_SHOW_BADGE_NOTIFICATION = "showbadgenotification";

        private final WeakReference<OfferGuiImpl> owner;
        private final Context context;

        public OfferGuiBroadcastReceiver(final OfferGuiImpl owner, final Context context) {
            this.owner = new WeakReference<OfferGuiImpl>(owner);
            this.context = context;

            // The same receiver is registered once per action, and each registration has its own
            // filter. The single unregisterReceiver call in shutdown removes all four.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(EVENT_SHOW_NEXT_OFFER));
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(EVENT_ACTIVATE_OFFER));
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(EVENT_CLOSE_OFFER));
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(EVENT_SHOW_BADGE_NOTIFICATION));
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            final OfferGuiImpl gui = owner.get();
            if (gui == null) {
                return;
            }

            // Actions are compared against the four registered names; any other action is ignored.
            if (action.equals(EVENT_SHOW_NEXT_OFFER)) {
                gui.showNextOffer(intent);
            } else if (action.equals(EVENT_ACTIVATE_OFFER)) {
                gui.offerActivated(intent);
            } else if (action.equals(EVENT_CLOSE_OFFER)) {
                gui.offerClosed(intent);
            } else if (action.equals(EVENT_SHOW_BADGE_NOTIFICATION)) {
                gui.showBadgeNotification(intent);
            }
        }

        public void shutdown() {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }

    /**
     * The context is kept for loading theme XML and for the tablet check that picks the layout
     * subdirectory.
     */
    public OfferGuiImpl(final Context context) {
        this.context = context;
    }

    //------------------------------------------------------------------------------------

    //
    // Initialise
    //

    public void initialise(final OfferConfig offerConfig, final String theme, final OfferGuiSession offerGUISession, OfferGuiTelemetryHandler telemetryHandler) {
        OffersLog.d(LOG_TAG, "initialise");

        // The session and telemetry handler are required. The config may be null, in which case
        // the configuration helpers use the defaults.
        if (offerGUISession == null) {
            throw new IllegalArgumentException("No GUI session");
        }

        if (telemetryHandler == null) {
            throw new IllegalArgumentException("No telemetry handler");
        }

        // The theme must be set before setupOfferInitialisationData, because loading reads the XML
        // from the active theme.
        ThemeManager.getInstance().setTheme(theme);

        this.offerConfig = offerConfig;

        this.offerGuiSession = new WeakReference<OfferGuiSession>(offerGUISession);

        offerGuiTelemetryHandler = telemetryHandler;

        // Resets the display state to its defaults. startDrawingOverActivity later replaces the
        // corner and frame interval with the caller's values.
        cornerBubbleVisible = false;

        cornerToDisplayFrom = OffersCorner.OFFERS_CORNER_BOTTOM_LEFT;
        frameInterval = OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
        updateMethod = OffersUpdateMethod.TIMER;

        setupOfferInitialisationData();
    }

    //------------------------------------------------------------------------------------

    //
    // Offer data updated
    //

    public void offerDataUpdatedWithConfig(final OfferConfig offerConfig) {
        OffersLog.d(LOG_TAG, "offerConfigUpdated");

        // With a null config the previous config is kept, but the display check below still runs.
        if (offerConfig != null) {
            this.offerConfig = offerConfig;

            // When no controller exists yet, startDrawingOverActivity applies the same properties
            // after it creates one.
            if (offerGUIViewController != null) {
                // Grey background properties
                final HashMap<String, Object> properties = new HashMap<String, Object>(2);

                Boolean greyBackground = this.offerConfig.getGreyBackground();
                // Keys are added only for non-null config values, so a missing setting leaves the
                // controller's current value unchanged.
                if (greyBackground != null) properties.put("backgroundLayerEnabled", greyBackground);

                Boolean enableGreyBackgroundAfterAutoRelease = this.offerConfig.getEnableGreyBackgroundAfterAutoRelease();
                if (enableGreyBackgroundAfterAutoRelease != null) properties.put("enableGreyBackgroundAfterAutoRelease", enableGreyBackgroundAfterAutoRelease);

                offerGUIViewController.parseProperties(properties);
            }
        }

        determineIfAnyOffersShouldBeDisplayed();
    }

    /**
     * New image data may make an offer ready, so the same release check runs again.
     */
    public void offerImageDataUpdated() {
        determineIfAnyOffersShouldBeDisplayed();
    }

    //------------------------------------------------------------------------------------

    //
    // Frame interval
    //

    public OffersFrameInterval frameInterval() {
        return frameInterval;
    }

    /**
     * Only stored here. It reaches the controller on the next startDrawingOverActivity call.
     */
    public void setFrameInterval(final OffersFrameInterval frameInterval) {
        this.frameInterval = frameInterval;
    }

    //------------------------------------------------------------------------------------

    //
    // Update method
    //

    public OffersUpdateMethod updateMethod() {
        return updateMethod;
    }

    /**
     * Stored and saved with the instance state; nothing else in this class reads it.
     */
    public void setUpdateMethod(final OffersUpdateMethod updateMethod) {
        this.updateMethod = updateMethod;
    }

    //------------------------------------------------------------------------------------

    //
    // Pause/resume
    //

    public void startDrawingOverActivity(final android.app.Activity activity, final OffersCorner corner, final OffersFrameInterval frameInterval) {
        OffersLog.d(LOG_TAG, "startDrawingOverActivity");

        // Broadcasts are handled from this point until deactivateUiWithListener shuts the receiver
        // down.
        receiver = new OfferGuiBroadcastReceiver(this, activity.getApplication());

        cornerToDisplayFrom = corner;
        this.frameInterval = frameInterval;

        // Clear the screen dimension cache values so we
        // calculate a new size for the device
        DeviceUtils.clearScreenBoundsCache();

        // True only for a newly created controller. A controller found in the activity's layout is
        // already part of the view hierarchy and must not be added a second time.
        final boolean addViewsToViewHierarchy;

        // First attempt to find an existing controller
        offerGUIViewController = findOfferGUIViewController(activity);

        if (offerGUIViewController == null) {
            offerGUIViewController = createOfferGUIViewControllerInstance(activity);
            addViewsToViewHierarchy = true;
        } else {
            addViewsToViewHierarchy = false;
        }

        // Update all bubble view controller properties
        offerGUIViewController.setTelemetryHandler(offerGuiTelemetryHandler);
        // Lets the controller call back into this object, for example when its cleanup finishes.
        offerGUIViewController.setViewControllerDelegate(this);

        // First attempt to find an existing view
        final BubbleView bubbleView = findOfferGUIView(activity);

        // A BubbleView declared in the layout is reused; otherwise the controller creates an
        // OpenGL bubble view itself.
        if (bubbleView != null) {
            offerGUIViewController.onBubbleViewAdded(bubbleView);
        } else {
            offerGUIViewController.addBubbleViewFromClass(BubbleViewOpenGLImpl.class);
        }

        // Set frame interval of the controller before
        ((ViewController) offerGUIViewController).setFrameInterval(this.frameInterval);

        if (addViewsToViewHierarchy) {
            addOfferGUIViewToActivity(activity);
        }

        offerGUIViewController.setVisibility(View.VISIBLE);

         // Grey background properties
        final HashMap<String, Object> properties = new HashMap<String, Object>(2);
        if (offerConfig != null) {
            Boolean greyBackground = offerConfig.getGreyBackground();
            if (greyBackground != null) properties.put("backgroundLayerEnabled", greyBackground);

            Boolean enableGreyBackgroundAfterAutoRelease = offerConfig.getEnableGreyBackgroundAfterAutoRelease();
            if (enableGreyBackgroundAfterAutoRelease != null) properties.put("enableGreyBackgroundAfterAutoRelease", enableGreyBackgroundAfterAutoRelease);
        }

        offerGUIViewController.parseProperties(properties);

        // Runs only when the session already has data; otherwise a later data or image update
        // triggers the check. The 100 ms delay runs it on a later message-loop turn, once the
        // views are set up.
        if (offerGUISessionOfferDataAvailable()) {
            // Release an bubbles if there are any
            // Send delay here to we allow the OfferGUI to set up its views
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    determineIfAnyOffersShouldBeDisplayed();
                }
            }, 100);
        }

        OffersLog.d(LOG_TAG, "Finished startDrawingOverActivity");

    }

    public void pauseDrawing() {
        OffersLog.d(LOG_TAG, "pauseDrawing");

        // Pausing and resuming are no-ops while no controller exists.
        if (offerGUIViewController != null) {
            ((ViewController) offerGUIViewController).setPaused(true);
        }
    }

    public void resumeDrawing() {
        OffersLog.d(LOG_TAG, "resumeDrawing");

        if (offerGUIViewController != null) {
            ((ViewController) offerGUIViewController).setPaused(false);
        }

    }

    //------------------------------------------------------------------------------------

    //
    // Cleanup
    //

    public void deactivateUiWithListener(final OfferGuiDeactivateListener listener, final boolean immediately) {
        // The guard depends on the listener's referent. If a null listener is passed, the referent
        // stays null, so a repeated call runs the whole sequence again.
        if (deactivationListener.get() == null) {
            OffersLog.d(LOG_TAG, "deactivateUiWithListener");

            deactivationListener = new WeakReference<OfferGuiDeactivateListener>(listener);

            if (receiver != null) {
                receiver.shutdown();
                receiver = null;
            }

            // When immediately is true, the controller's cleanup is skipped and the view is
            // removed at once. Otherwise the removal waits until onViewControllerCleanupComplete
            // is called after cleanup().
            if (immediately) {
                onViewControllerCleanupComplete();

            } else {
                if (offerGUIViewController != null) {
                    offerGUIViewController.cleanup();
                }
            }
        } else {
            OffersLog.d(LOG_TAG, "Offers GUI is already in the process of being deactivated");
        }
    }

    public void removeView() {
    }

    public void onViewControllerCleanupComplete() {
        OffersLog.d(LOG_TAG, "onViewControllerCleanupComplete");

        // A controller with a ViewGroup parent is detached and dropped. Without such a parent it
        // is only hidden and the reference is kept, so isUIActive reports false in both cases.
        if (offerGUIViewController != null ){
            final ViewParent parent = ((View) offerGUIViewController).getParent();
            if ((parent instanceof ViewGroup)) {
                final ViewGroup parentViewGroup = (ViewGroup) parent;
                parentViewGroup.removeView((View) offerGUIViewController);

                offerGUIViewController = null;
            } else {
                offerGUIViewController.setVisibility(View.GONE);
            }
        }

        cornerBubbleVisible = false;

        if (deactivationListener != null) {
            final OfferGuiDeactivateListener listener = deactivationListener.get();
            if (listener != null) {
                listener.deactivateUIComplete();
            }

            // Resetting to an empty reference lets deactivateUiWithListener run again for the next
            // session.
            deactivationListener = new WeakReference<OfferGuiDeactivateListener>(null);
        }
    }

    /**
     * The UI counts as active only while a controller exists and its visibility is VISIBLE, so
     * GONE, INVISIBLE or no controller all give false.
     */
    public boolean isUIActive() {
        boolean uiActive = false;

        if (offerGUIViewController != null) {
            uiActive = offerGUIViewController.getVisibility() == View.VISIBLE;
        }

        return uiActive;
    }

    //------------------------------------------------------------------------------------

    //
    // Instance state
    //

    public void onSaveInstanceState(final android.app.Activity activity, final android.os.Bundle outState) {
        // Requires the corner, interval and method to be set, as initialise does, because
        // ordinal() is called on each. The stored ordinals are valid only while the enum
        // declaration order stays the same.
        outState.putInt("offerUICorner", cornerToDisplayFrom.ordinal());
        outState.putInt("offerUIFrameInterval", frameInterval.ordinal());
        outState.putInt("offerUIUpdateMethod", updateMethod.ordinal());
    }

    public void onRestoreInstanceState(android.app.Activity activity, android.os.Bundle savedInstanceState) {
        // getInt returns 0 for a missing key, so a bundle without these entries restores the first
        // constant of each enum.
        final int corner = savedInstanceState.getInt("offerUICorner");
        final int frameInterval = savedInstanceState.getInt("offerUIFrameInterval");
        final int method = savedInstanceState.getInt("offerUIUpdateMethod");

        cornerToDisplayFrom = OffersCorner.values()[corner];
        this.frameInterval = OffersFrameInterval.values()[frameInterval];
        updateMethod = OffersUpdateMethod.values()[method];
    }

    public void onConfigurationChanged(final Activity activity, final Configuration newConfig) {
        // Do nothing
    }

    //------------------------------------------------------------------------------------

    //
    // Activity lifecycle
    //

    public void onPause() {
        if (offerGUIViewController != null) {
            ((ViewController)offerGUIViewController).onPause();
        }
    }

    public void onResume() {
        if (offerGUIViewController != null) {
            ((ViewController) offerGUIViewController).onResume();
        }
    }

    //------------------------------------------------------------------------------------

    //
    // Find offer GUI
    //

    private BubbleViewController findOfferGUIViewController(final android.app.Activity activity) {
        BubbleViewController vc = null;

        try {
            // The id is looked up by resource name in the app's package. If the layout has a view
            // with that id but of another type, the cast fails and the exception is caught, so
            // null is returned.
            final int id = activity.getResources().getIdentifier("VeltenoBubbleViewController",  "id", activity.getApplicationContext().getPackageName());
            vc = (BubbleViewController) activity.findViewById(id);
        } catch (final Throwable tr) {
            OffersLog.w(LOG_TAG, "Exception occurred whilst checking for ViewController in layout: " + tr);
        }

        return vc;
    }

    private BubbleViewController createOfferGUIViewControllerInstance(final android.app.Activity activity) {
        // TODO: Check graphics system (OpenGL support) here

        return new BubbleViewControllerOpenGLImpl(activity.getApplication());
    }

    private BubbleView findOfferGUIView(final android.app.Activity activity) {
        BubbleView view = null;

        try {
            // Same lookup as for the controller, but failures are logged as errors; null means the
            // controller will create its own view.
            final int id = activity.getResources().getIdentifier("VeltenoBubbleView",  "id", activity.getApplicationContext().getPackageName());
            view = (BubbleView) activity.findViewById(id);
        } catch (final Throwable tr) {
            OffersLog.e(LOG_TAG, "Exception occurred whilst checking for View in layout: " + tr);
        }

        return view;
    }

    //
    // Add offer GUI
    //

    private void addOfferGUIViewToActivity(final android.app.Activity activity) {
        OffersLog.d(LOG_TAG, "addOfferGUIViewToActivity: " + activity.toString(), true, true);
        // addContentView places the controller view over the activity's existing content, filling
        // the whole window.
        activity.getWindow().addContentView((View) offerGUIViewController, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }


    //------------------------------------------------------------------------------------

    //
    // Configuration helpers
    //

    private int maximumNumberOfOffersToDisplay() {
        if (offerConfig != null) {
            // The config value is used as given, with no lower bound; a value of 0 stops every
            // release.
            return offerConfig.getNumberOfOffers();
        } else {
            return DEFAULT_MAXIMUM_NUMBER_OF_BUBBLES_TO_DISPLAY;
        }
    }

    private int numberOfOffersToReleaseFromTheCorner() {
        int numberOfOffersToRelease = DEFAULT_MAXIMUM_NUMBER_OF_BUBBLES_TAP_TO_RELEASE;

        if (offerConfig != null) {
            numberOfOffersToRelease = offerConfig.getNumberOfOffersCornerTap();
        }

        // At least one bubble is released per corner tap; for example, a configured 0 becomes 1.
        numberOfOffersToRelease = Math.max(numberOfOffersToRelease, 1);

        return numberOfOffersToRelease;
    }

    private int numberOfOffersToAutoRelease() {
        if (offerConfig != null) {
            return offerConfig.getNumberOfOffersAutoReleased();
        } else {
            return DEFAULT_NUMBER_OF_BUBBLES_TO_AUTO_RELEASE;
        }
    }

    private boolean releaseOffersInOrder() {
        if (offerConfig != null) {
            // When true, releases go ahead only if the session confirms the required number of
            // offers are ready in order.
            return offerConfig.getEnforceOrder();
        }

        return false;
    }

    private int numberOfNewOffersToDisplay() {
        // Number of unseen offers to display
        return offerGUISessionRemainingNewOffersToDisplay();
    }

    private float sizeScaleFactor() {
        if (offerConfig != null) {
            // Unboxes the config's Double, so the config must supply a value whenever a config is
            // present.
            return offerConfig.getBubbleSizeAdjust().floatValue();
        }

        return 1.0f;
    }

    private float cornerOffsetScaleFactor() {
        if (offerConfig != null) {
            return offerConfig.getCornerPositionAdjust().floatValue();
        }

        return 1.0f;
    }

    //------------------------------------------------------------------------------------

    //
    // Offer initialisation data
    //

    private void setupOfferInitialisationData() {
        // A successful load replaces the whole defaults map rather than merging key by key.
        setupOfferInitialisationDataWithDefaults();
        loadOfferInitialisationData();
    }

    private void setupOfferInitialisationDataWithDefaults() {
        // Image entries name theme assets; the other entries tune bubble size, speed, wobble,
        // pulse and pop behaviour.
        final HashMap<String, Object> initialisationData = new HashMap<String, Object>(26);

        initialisationData.put("image", "bubble_bg.png");
        initialisationData.put("reflection", "bubble_fg.png");
        initialisationData.put("popSprayImage", "pop_particle.png");
        initialisationData.put("popSplashImage", "pop_splash.png");
        initialisationData.put("cornerHighlightImage", "bubble_highlight.png");

        // Default settings for the bubble behaviour, used when the theme's layout data cannot be loaded.
        initialisationData.put("reflectionsEnabled", true);
        initialisationData.put("size", 128.0f);
        initialisationData.put("speed", 30.0f);
        initialisationData.put("rotationRateZ", 4.0f);
        initialisationData.put("releaseSpeed", 1000.0f);
        initialisationData.put("releaseAngle", 45.0f);

        initialisationData.put("iconScale", 0.65f);

        initialisationData.put("cornerPulseIconEnabled", true);
        initialisationData.put("cornerPulseIconTimer", 5.0f);
        initialisationData.put("cornerPulseIconCount", 2);

        initialisationData.put("floatingPopMethod", 1);

        initialisationData.put("floatingWobbleXAmplitude", 10.25f);
        initialisationData.put("floatingWobbleXFrequency", 2.25f);

        initialisationData.put("floatingWobbleYAmplitude", 8.75f);
        initialisationData.put("floatingWobbleYFrequency", 4.75f);

        initialisationData.put("collisionToNodeAmplitude", 5.0f);
        initialisationData.put("collisionToNodeFrequency", 50.0f);

        initialisationData.put("floatingSpeedDampen", 0.9f);

        initialisationData.put("floatingAngleChangeEnabled", true);
        initialisationData.put("floatingAngleChange", 35.0f);
        initialisationData.put("floatingAngleChangeTime", 1.0f);

        offerInitialisationData = initialisationData;
    }

    private void loadOfferInitialisationData() {
        try {
            String subdirectory = "data/layout";

            // Tablets read the layout data from a separate subdirectory, so the bubble sizes can
            // differ by device class.
            if (DeviceUtils.isRunningOnTabletDevice(context)) {
                subdirectory = "data/layout-large";
            }

            // If any step throws, the assignment never happens and the defaults set just before
            // stay in place.
            offerInitialisationData = offerInitialisationDataFromFile("bubble.xml", subdirectory);
        } catch (final Exception e) {
            OffersLog.e("Offers", "Failed to load initialisation data from theme with error: " + e);
        }
    }

    private HashMap<String, Object> offerInitialisationDataFromFile(final String asset, final String subdirectory) {
        final Theme theme = ThemeManager.getInstance().activeTheme();
        // A missing active theme throws here; loadOfferInitialisationData catches the exception
        // and keeps the defaults.
        if (theme == null) {
            throw new IllegalStateException("Failed to get active bundle when trying to load offer initialisation data");
        }

        return theme.hashMapWithContentsOfXMLFile(asset, context, subdirectory);
    }

    //------------------------------------------------------------------------------------

    //
    // Broadcast message handlers
    //

    private void offerActivated(final Intent intent) {
        // Handler() binds to the calling thread's looper. The check runs 2000 ms after an
        // activation, while a close in offerClosed waits only 500 ms.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                determineIfAnyOffersShouldBeDisplayed();
            }
        }, 2000);
    }

    private void offerClosed(final Intent intent) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                determineIfAnyOffersShouldBeDisplayed();
            }
        }, 500);
    }

    /**
     * Example: a corner-tap count of 3 with no earlier releases schedules auto-release bubbles at
     * 0.5 s and 1.6 s, then the corner-tap bubble at 2.7 s, the delay returned by
     * attemptReleaseOfAutoReleaseOffers. With a count of 1 the corner-tap bubble is released with
     * no delay.
     */
    private void showNextOffer(final Intent intent) {
        OffersLog.d(LOG_TAG, "showNextOffer");

        removeBadgeNotification();

        // Number of bubbles to release on tap
        final int numberOfBubblesToRelease = numberOfOffersToReleaseFromTheCorner();

        boolean attemptReleaseOfOffers = true;

        // In ordered mode, nothing is released unless the full requested count is ready.
        if (releaseOffersInOrder()) {
            attemptReleaseOfOffers = offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(numberOfBubblesToRelease);
        }

        if (attemptReleaseOfOffers) {
            // Cleared first, so the corner-tap release below passes canReleaseOfferAsCornerTap.
            cornerBubbleVisible = false;

            // Release any auto release bubbles
            double delayTime = 0.0;

            final int numberOfBubblesLeftToRelease = numberOfBubblesToRelease - 1;
            if (numberOfBubblesLeftToRelease > 0) {
                delayTime = attemptReleaseOfAutoReleaseOffers(numberOfBubblesLeftToRelease);
            }

            attemptReleaseOfCornerTapOfferAfterDelay(delayTime);
        }
    }

    private void showBadgeNotification(final Intent intent) {
        // The offer id comes from the "offerid" extra and may be null if the extra is missing.
        final String offerId = intent.getStringExtra("offerid");
        updateBadgeNotificationForOffer(offerId);
    }

    /**
     * Returns how long to wait so the next release starts defaultReleaseTime after the previous
     * release's own delay. Example: last delay 0.5 s with default 1.1 s gives a 1.6 s window; 0.4
     * s elapsed gives 1.2 s, and 2 s elapsed gives 0. An empty list also gives 0.
     */
    private double calculateDelayTimeForRelease(final double defaultReleaseTime) {
        double delayTime = 0.0;

        if (offersReleaseList.size() > 0) {
            final HashMap<String, Object> lastReleaseData = offersReleaseList.get(offersReleaseList.size()-1);

            if (lastReleaseData != null) {
                final Date releaseTimestamp = (Date) lastReleaseData.get("timestamp");
                final double delayTimeinSeconds = (Double) lastReleaseData.get("delay");

                final Date currentTimeStamp = new Date();
                final double timeSinceLastReleaseMillisecs = currentTimeStamp.getTime() - releaseTimestamp.getTime();
                final double timeSinceLastReleaseSecs = timeSinceLastReleaseMillisecs / 1000.0;

                OffersLog.d(LOG_TAG, "Time since last release: " + timeSinceLastReleaseSecs);

                if (timeSinceLastReleaseSecs > (delayTimeinSeconds + defaultReleaseTime)) {
                    delayTime = 0;
                } else {
                    delayTime = (delayTimeinSeconds + defaultReleaseTime) - timeSinceLastReleaseSecs;
                }
            }
        }

        return delayTime;
    }

    private void determineIfAnyOffersShouldBeDisplayed() {
        OffersLog.d(LOG_TAG, "determineIfAnyOffersShouldBeDisplayed");

        // Checks run through Handlers can arrive after cleanup has dropped the controller, so the
        // method returns early in that case.
        if (offerGUIViewController == null) {
            OffersLog.d(LOG_TAG, "No view controller setup when trying to determine if any bubbles should be displayed");
            return;
        }

        try {
            final int numberOfBubblesActive = offerGUIViewController.numberOfBubblesActive();

            // Example: a maximum of 3 with 3 bubbles active releases nothing until a bubble closes
            // and offerClosed triggers this check again.
            if (numberOfBubblesActive < maximumNumberOfOffersToDisplay()) {
                // Number of bubbles already released
                final int numberOfBubblesReleased = offersReleaseList.size();

                // Number of bubbles left to show automatically
                final int numberOfBubblesLeftToAutorelease = numberOfOffersToAutoRelease() - numberOfBubblesReleased;

                if (numberOfBubblesLeftToAutorelease > 0) {

                    boolean attemptReleaseOfOffers = true;

                    if (releaseOffersInOrder()) {
                        attemptReleaseOfOffers = offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(numberOfBubblesLeftToAutorelease);
                    }

                    if (attemptReleaseOfOffers) {
                        attemptReleaseOfAutoReleaseOffers(numberOfBubblesLeftToAutorelease);
                        final Handler handler = new Handler();
                        // Runs this check again on a later message-loop turn, after the releases
                        // above have been recorded, so remaining budget or the corner-tap step is
                        // reconsidered. Only when this pass released something: otherwise the
                        // same check would repost itself on every turn.
                        if (offersReleaseList.size() > numberOfBubblesReleased) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    determineIfAnyOffersShouldBeDisplayed();
                                }
                            });
                        }
                    }
                } else {
                    // Once the auto-release budget is used up, at most one corner-tap bubble is
                    // offered. It is spaced BUBBLE_RELEASE_TIME seconds after the previous
                    // release.
                    boolean attemptReleaseOfOffers = true;

                    if (releaseOffersInOrder()) {
                        attemptReleaseOfOffers = offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(1);
                    }

                    if (attemptReleaseOfOffers) {
                        final double delayTime = calculateDelayTimeForRelease(BUBBLE_RELEASE_TIME);
                        attemptReleaseOfCornerTapOfferAfterDelay(delayTime);
                    }
                }
            } else {
                OffersLog.d(LOG_TAG, "Max number of offers to display reached");
            }
        } catch (final Throwable t) {
            OffersLog.e(LOG_TAG, "Exception occurred when trying to determine the next offers to show: " + t);
        }
    }

    /**
     * Each auto-release is spaced BUBBLE_AUTORELEASE_TIME after the one before. The first also
     * waits the minimum first-bubble delay after the spacing from the last release. The delay
     * keeps advancing even when a release is refused, and the value returned is the slot after the
     * last one.
     */
    private double attemptReleaseOfAutoReleaseOffers(final Integer numberOfOffersToRelease) {
        final double initialDelayTime = calculateDelayTimeForRelease(BUBBLE_AUTORELEASE_TIME);

        double delayTime = initialDelayTime + BUBBLE_AUTORELEASE_FIRSTBUBBLE_MINIMUM_DELAYTIME;

        for (int i = 0; i < numberOfOffersToRelease; i++) {
            attemptReleaseOfAutoReleasedOfferAfterDelay(delayTime);
            delayTime += BUBBLE_AUTORELEASE_TIME;
        }

        return delayTime;
    }

    private void attemptReleaseOfAutoReleasedOfferAfterDelay(final double delayTime) {
        OffersLog.d(LOG_TAG, "Attempting to release auto-release offer with " + delayTime + " seconds delay");

        // Auto-release bubbles ignore cornerBubbleVisible; only corner-tap releases are limited to
        // one visible at a time.
        if (canReleaseOfferAsCornerTap(false)) {
            releaseNextOfferAsCornerTap(false, delayTime);
        } else {
            OffersLog.d(LOG_TAG, "Unable to release auto-release offer yet");
        }
    }

    private void attemptReleaseOfCornerTapOfferAfterDelay(final double delayTime) {
        OffersLog.d(LOG_TAG, "Attempting to release corner tap offer with " + delayTime + " seconds delay");

        if (canReleaseOfferAsCornerTap(true)) {
            releaseNextOfferAsCornerTap(true, delayTime);
        } else {
            OffersLog.d(LOG_TAG, "Unable to release corner tap offer yet");
        }
    }

    /**
     * Release needs a free slot under the display maximum and available session data. A corner tap
     * also needs no corner-tap bubble already visible.
     */
    private boolean canReleaseOfferAsCornerTap(final boolean cornerTap) {
        boolean canReleaseOffer = false;

        final int numberOfBubblesActive = offerGUIViewController.numberOfBubblesActive();

        if (numberOfBubblesActive < maximumNumberOfOffersToDisplay()) {
            if (offerGUISessionOfferDataAvailable()) {
                if (!cornerTap) {
                    canReleaseOffer = true;
                } else {
                    if (!cornerBubbleVisible) {
                        canReleaseOffer = true;
                    } else {
                        OffersLog.d(LOG_TAG, "Corner offer already visible when trying to release another corner tap offer");
                    }
                }
            } else {
                OffersLog.d(LOG_TAG, "No more offers to display when trying to release");
            }
        } else {
            OffersLog.d(LOG_TAG, "Max number of offers to display reached when trying to release");
        }

        return canReleaseOffer;
    }

    private void releaseNextOfferAsCornerTap(final boolean cornerTap, final double delayTime) {
        OffersLog.d(LOG_TAG, "Releasing offer: [" + cornerTap + "][" + delayTime + "]" );

        // Build list of offer identifiers of offers displayed to filter against
        final ArrayList<String> offersReleased = buildOffersReleasedFilterArray();

        final Offer serverOfferData = offerGUISessionNextOfferDataFromListUsingFilter(offersReleased);
        if (serverOfferData != null) {
            // The controller is given the offer before the entry is recorded, so the timestamp
            // marks the moment of hand-off, not the end of the intro delay.
            releaseOffer(serverOfferData, delayTime, cornerTap);

            final Date timestamp = new Date();

            final HashMap<String, Object> offerReleaseData = new HashMap<String, Object>(3);
            offerReleaseData.put("offer", serverOfferData);
            offerReleaseData.put("timestamp", timestamp);
            offerReleaseData.put("delay", delayTime);
            offersReleaseList.add(offerReleaseData);

            // Only corner-tap releases set this flag; auto-release bubbles leave it unchanged.
            if (cornerTap) {
                cornerBubbleVisible = true;
            }
        } else {
            OffersLog.d(LOG_TAG, "Offer data available but no offer ready for release");
        }
    }

    /**
     * Collects the released offers' ids as strings; entries without an "offer" value are skipped.
     */
    private ArrayList<String> buildOffersReleasedFilterArray() {
        final ArrayList<String> offersReleased = new ArrayList<String>(offersReleaseList.size());

        for (final HashMap<String, Object> dict : offersReleaseList) {
            final Offer offer = (Offer) dict.get("offer");

            if (offer != null) {
                offersReleased.add(offer.getId().toString());
            }
        }

        return offersReleased;
    }

    private void releaseOffer(final Offer serverOfferData, final double delayTime, final boolean cornerTap) {
        try {
            OffersLog.d(LOG_TAG, "releaseOffer");

            // Copies the template so the per-offer keys below never alter the shared map. Copying
            // throws if initialise never built the map, and the catch below logs that.
            final HashMap<String, Object> initialisationData = new HashMap<String, Object>(offerInitialisationData);

            // The "tapToRelease" key is added only for corner-tap bubbles; auto-release bubbles
            // have no such key.
            if (cornerTap) {
                initialisationData.put("tapToRelease", cornerTap);
            }

            initialisationData.put("introDelayTime", delayTime);
            initialisationData.put("corner", cornerToDisplayFrom);

            initialisationData.put("sizeScaleFactor", sizeScaleFactor());
            initialisationData.put("cornerOffsetScaleFactor", cornerOffsetScaleFactor());

            // The session may already have been collected, in which case null is passed.
            initialisationData.put("guiSession", offerGuiSession.get());
            initialisationData.put("telemetryHandler", offerGuiTelemetryHandler);

            offerGUIViewController.updateBubbleViewForOffer(serverOfferData, initialisationData);

        } catch (final Throwable e) {
            OffersLog.d(LOG_TAG, "Error when trying to release the next offer: " + e);
        }
    }

    //------------------------------------------------------------------------------------

    //
    // Badge notification
    //

    private void removeBadgeNotification() {
        // Delegates straight to the controller, which must exist when a show-next broadcast
        // arrives.
        offerGUIViewController.removeBadgeNotification();
    }

    /**
     * Example: a maximum of 3 with 2 bubbles active gives (3 − 2) + 1 = 2 slots; with 5 new offers
     * the badge reads "2". With no new offers the badge is not shown.
     */
    private void updateBadgeNotificationForOffer(final String offerId) {
        // Need to calculate the number based on empty bubble slots as well
        final int numberOfBubblesActive = offerGUIViewController.numberOfBubblesActive();

        // + 1 here to include the bubble that have just been displayed
        // since this is called once the bubble has been displayed
        final int numberOfBubblesRemainingToDisplay = (maximumNumberOfOffersToDisplay() - numberOfBubblesActive) + 1;

        // Take the smallest of the number of new offers and the free slots and show that (to reflect what bubbles are available
        // to be actually shown)
        final int numberOfOffers = (numberOfNewOffersToDisplay() < numberOfBubblesRemainingToDisplay) ? numberOfNewOffersToDisplay() : numberOfBubblesRemainingToDisplay;

        if (numberOfOffers > 0) {
            // The badge is shown only when the triggering offer has not been displayed before.
            final boolean offerHasBeenSeen = offerGUISessionHasOfferBeenDisplayed(offerId);

            if (!offerHasBeenSeen) {
                final HashMap<String, Object> badgeData = new HashMap<String, Object>(2);
                badgeData.put("identifier", "update");
                badgeData.put("corner", cornerToDisplayFrom);

                final String badgeNumberString = Integer.toString(numberOfOffers);
                badgeData.put("text", badgeNumberString);

                offerGUIViewController.updateBadgeNotification(badgeData);
            }
        }
    }

    //------------------------------------------------------------------------------------

    //
    // GUI session bridge
    //

    private Boolean offerGUISessionHasOfferBeenDisplayed(final String offerId) {
        // Each bridge method returns a neutral value (false, 0 or null) when the session has been
        // collected, so callers simply see no offers.
        final OfferGuiSession guiSession = offerGuiSession.get();
        return (guiSession != null) && guiSession.hasOfferBeenDisplayed(offerId);
    }

    private Integer offerGUISessionRemainingNewOffersToDisplay() {
        final OfferGuiSession guiSession = offerGuiSession.get();
        if (guiSession != null) {
            return guiSession.remainingNewOffersToDisplay();
        } else {
            return 0;
        }
    }

    private Offer offerGUISessionNextOfferDataFromListUsingFilter(final ArrayList<String> offersReleased) {
        final OfferGuiSession guiSession = offerGuiSession.get();
        if (guiSession != null) {
            return guiSession.nextOfferDataFromListUsingFilter(offersReleased);
        } else {
            return null;
        }
    }

    private boolean offerGUISessionOfferDataAvailable() {
        final OfferGuiSession guiSession = offerGuiSession.get();
        return (guiSession != null) && guiSession.offerDataAvailable();
    }

    /**
     * The ids already released are passed so the session tests readiness only among offers not yet
     * shown.
     */
    private boolean offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(final int numberOfOffersToTest) {
        final ArrayList<String> offersReleased = buildOffersReleasedFilterArray();
        final OfferGuiSession guiSession = offerGuiSession.get();
        return (guiSession != null) && guiSession.areOffersWithCountReadyInOrder(numberOfOffersToTest, offersReleased);
    }
}
