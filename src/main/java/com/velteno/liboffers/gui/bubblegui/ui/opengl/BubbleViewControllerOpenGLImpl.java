package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.velteno.liboffers.gui.bubblegui.badgenode.opengl.BadgeNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLViewController;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of BubbleViewController in OpenGL
 *
 * Laid over the activity, it owns the scenegraph's bubbles and badge, updates and draws the scene
 * (orthographic projection in pixels, y up) and runs the grey background. Calls arrive on the main
 * thread; whatever builds or changes scene nodes is queued and run at the start of the next
 * update, on the render thread.
 */
public class BubbleViewControllerOpenGLImpl extends OpenGLViewController implements BubbleViewController {

    private static final String LOG_TAG = "OffersBubbleViewController";

    private static final double NOMINAL_TIMESTEP = 1.0 / 60.0;

    /**
     * The grey laid over the game while released bubbles hold the background.
     */
    private static final int BACKGROUND_COLOUR_ACTIVE = Color.argb(128, 0, 0, 0);
    private static final int BACKGROUND_COLOUR_INACTIVE = Color.argb(0, 0, 0, 0);

    private WeakReference<ViewControllerDelegate> delegate = new WeakReference<ViewControllerDelegate>(null);
    private OfferGuiTelemetryHandler telemetryHandler;

    // Bubbles in the scene, and the ones queued to join it
    private final List<SceneNode> bubbles = new CopyOnWriteArrayList<SceneNode>();
    private final AtomicInteger bubblesWaitingToJoin = new AtomicInteger(0);
    private int bubbleIndex;

    // Touched only in update
    private SceneNode badge;

    private final Queue<Runnable> updateActions = new ConcurrentLinkedQueue<Runnable>();

    // Grey background
    private boolean backgroundLayerEnabled;
    private boolean enableGreyBackgroundAfterAutoRelease;
    private final Set<Integer> bubblesHoldingBackground = new HashSet<Integer>();

    // Cleanup
    private volatile boolean cleaningUp;
    private boolean cleanupFinishing;
    private boolean released;

    private final float[] projectionMatrix = new float[16];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BubbleViewControllerBroadcastReceiver receiver;

    /**
     * Bubble events and the dismiss request of the bubble view.
     */
    private static class BubbleViewControllerBroadcastReceiver extends BroadcastReceiver {

        private static final String EVENT_OFFER_RELEASED = "offerreleased";
        private static final String EVENT_CLOSE_OFFER = "closeoffer";
        private static final String EVENT_ACTIVATE_OFFER = "activateoffer";
        private static final String EVENT_DISMISS_OFFERS = "dismissoffers";

        private final WeakReference<BubbleViewControllerOpenGLImpl> owner;
        private final Context context;

        BubbleViewControllerBroadcastReceiver(final BubbleViewControllerOpenGLImpl owner, final Context context) {
            this.owner = new WeakReference<BubbleViewControllerOpenGLImpl>(owner);
            this.context = context;

            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(EVENT_OFFER_RELEASED));
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(EVENT_CLOSE_OFFER));
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(EVENT_ACTIVATE_OFFER));
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(EVENT_DISMISS_OFFERS));
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final BubbleViewControllerOpenGLImpl controller = owner.get();
            if (controller == null) {
                return;
            }

            final String action = intent.getAction();
            if (action.equals(EVENT_OFFER_RELEASED)) {
                controller.offerReleased(intent);
            } else if (action.equals(EVENT_CLOSE_OFFER) || action.equals(EVENT_ACTIVATE_OFFER)) {
                controller.bubbleLeft(intent);
            } else if (action.equals(EVENT_DISMISS_OFFERS)) {
                controller.dismissOffers();
            }
        }

        void shutdown() {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }

    public BubbleViewControllerOpenGLImpl(Context context) {
        super(context);
        receiver = new BubbleViewControllerBroadcastReceiver(this, context);
    }

    public BubbleViewControllerOpenGLImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        receiver = new BubbleViewControllerBroadcastReceiver(this, context);
    }

    //------------------------------------------------------------------------------------

    //
    // BubbleViewController
    //

    public void setTelemetryHandler(OfferGuiTelemetryHandler telemetryHandler) {
        this.telemetryHandler = telemetryHandler;
    }

    public void setViewControllerDelegate(ViewControllerDelegate delegate) {
        this.delegate = new WeakReference<ViewControllerDelegate>(delegate);
    }

    public void onBubbleViewAdded(BubbleView bubbleView) {
        onOpenGLViewAdded((OpenGLView) bubbleView);
    }

    public void addBubbleViewFromClass(Class<?> bubbleViewClass) {
        addOpenGLViewFromClass(bubbleViewClass);
    }

    public void parseProperties(HashMap<String, Object> properties) {
        OffersLog.d(LOG_TAG, "parseProperties: " + properties);

        if (properties.containsKey("backgroundLayerEnabled")) {
            backgroundLayerEnabled = (Boolean) properties.get("backgroundLayerEnabled");

            OpenGLView view = getOpenGLView();
            if (view != null) {
                view.setBackgroundLayerEnabled(backgroundLayerEnabled);
            }
        }

        if (properties.containsKey("enableGreyBackgroundAfterAutoRelease")) {
            enableGreyBackgroundAfterAutoRelease = (Boolean) properties.get("enableGreyBackgroundAfterAutoRelease");
        }
    }

    /**
     * The bubble joins the scene at the next update. Its data gets "offer" and "index", the
     * bubble's place in the order of release.
     */
    public void updateBubbleViewForOffer(Offer offer, HashMap<String, Object> initialisationData) {
        OffersLog.d(LOG_TAG, "updateBubbleViewForOffer: " + offer.getId());

        final HashMap<String, Object> data = new HashMap<String, Object>(initialisationData);
        data.put("offer", offer);
        data.put("index", bubbleIndex);
        bubbleIndex++;

        // Counted from now on, so releases made before the next update see it.
        bubblesWaitingToJoin.incrementAndGet();
        updateActions.add(new Runnable() {
            public void run() {
                if (!cleaningUp) {
                    SceneNode node = Scenegraph.getInstance().createNode(BubbleNodeOpenGLImpl.class.getName(), true, data, getContext());
                    if (node != null) {
                        bubbles.add(node);
                    }
                }
                bubblesWaitingToJoin.decrementAndGet();
            }
        });
    }

    public int numberOfBubblesActive() {
        return bubbles.size() + bubblesWaitingToJoin.get();
    }

    public void updateBadgeNotification(HashMap<String, Object> badgeData) {
        final HashMap<String, Object> data = new HashMap<String, Object>(badgeData);
        updateActions.add(new Runnable() {
            public void run() {
                if (badge == null) {
                    badge = Scenegraph.getInstance().createNode(BadgeNodeOpenGLImpl.class.getName(), true, data, getContext());
                } else {
                    badge.processMessage(data);
                }
            }
        });
    }

    /**
     * The badge fades out and leaves the scene.
     */
    public void removeBadgeNotification() {
        updateActions.add(new Runnable() {
            public void run() {
                if (badge != null) {
                    HashMap<String, Object> message = new HashMap<String, Object>(1);
                    message.put("identifier", "shutdown");
                    badge.processMessage(message);
                    badge = null;
                }
            }
        });
    }

    /**
     * Every bubble fades off and closes; the delegate is told at the first update with none left,
     * or at once when the controller is off its window, where no update comes.
     */
    public void cleanup() {
        OffersLog.d(LOG_TAG, "cleanup");

        cleaningUp = true;

        Intent intent = new Intent("removenode");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        removeBadgeNotification();

        if (!isAttachedToWindow()) {
            endCleanup();
        }
    }

    //------------------------------------------------------------------------------------

    //
    // Update and draw
    //

    @Override
    protected void update() {
        double timestep = timeSinceLastUpdate();
        double timestepFactor = timestep / NOMINAL_TIMESTEP;

        Runnable action;
        while ((action = updateActions.poll()) != null) {
            action.run();
        }

        // Background colour
        OpenGLView view = getOpenGLView();
        if (view != null) {
            view.updateWithTimestep(timestep, timestepFactor);
        }

        Scenegraph.getInstance().update(timestep, timestepFactor);

        if (cleaningUp && numberOfBubblesActive() == 0) {
            endCleanup();
        }
    }

    @Override
    public void openGLViewDrawInRect(OpenGLView view, Rect frame) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Pixels with y up. The depth leaves room for icons turning about their y axis.
        RectF bounds = DeviceUtils.screenbounds(getContext());
        float depth = Math.max(bounds.width(), bounds.height());
        Matrix.orthoM(projectionMatrix, 0, 0.0f, bounds.width(), 0.0f, bounds.height(), -depth, depth);

        Scenegraph.getInstance().draw(projectionMatrix);
    }

    //------------------------------------------------------------------------------------

    //
    // Events
    //

    /**
     * A release removes the badge. A corner-tap release, or an automatic one when
     * enableGreyBackgroundAfterAutoRelease is set, turns the grey background on while the bubble
     * stays.
     */
    private void offerReleased(final Intent intent) {
        updateActions.add(new Runnable() {
            public void run() {
                if (badge != null) {
                    ((BadgeNodeOpenGLImpl) badge).offerReleased(intent);
                    badge = null;
                }
            }
        });

        final boolean autoRelease = BubbleNodeOpenGLImpl.RELEASE_TYPE_AUTO_RELEASE.equals(intent.getStringExtra("releaseType"));
        if (backgroundLayerEnabled && (!autoRelease || enableGreyBackgroundAfterAutoRelease)) {
            bubblesHoldingBackground.add(intent.getIntExtra("ownerhashcode", 0));
            setBackgroundActive(true);
        }
    }

    /**
     * A bubble closed or was activated: it no longer counts, and the background goes once no
     * bubble holds it.
     */
    private void bubbleLeft(final Intent intent) {
        final int ownerHashCode = intent.getIntExtra("ownerhashcode", 0);

        for (SceneNode node : bubbles) {
            if (node.hashCode() == ownerHashCode) {
                bubbles.remove(node);
            }
        }

        if (bubblesHoldingBackground.remove(ownerHashCode) && bubblesHoldingBackground.isEmpty()) {
            setBackgroundActive(false);
        }
    }

    /**
     * The grey background was tapped: floating bubbles swipe off to the right.
     */
    private void dismissOffers() {
        HashMap<String, Object> message = new HashMap<String, Object>(1);
        message.put("identifier", "dismiss");

        for (SceneNode node : bubbles) {
            node.processMessage(message);
        }
    }

    private void setBackgroundActive(boolean active) {
        OpenGLView view = getOpenGLView();
        if (view != null) {
            view.setBackgroundLayerActive(active);
            view.setTargetBackgroundColour(active ? BACKGROUND_COLOUR_ACTIVE : BACKGROUND_COLOUR_INACTIVE);
        }
    }

    //------------------------------------------------------------------------------------

    //
    // Teardown
    //

    private void endCleanup() {
        if (cleanupFinishing) {
            return;
        }
        cleanupFinishing = true;

        // What is left (splashes, the fading badge) goes with the bubbles.
        Scenegraph.getInstance().removeAllNodes();
        badge = null;

        handler.post(new Runnable() {
            public void run() {
                finishCleanup();
            }
        });
    }

    private void finishCleanup() {
        OffersLog.d(LOG_TAG, "Cleanup complete");

        releaseResources();

        ViewControllerDelegate delegate = this.delegate.get();
        if (delegate != null) {
            delegate.onViewControllerCleanupComplete();
        }
    }

    /**
     * Removed during a cleanup (its activity gone): the cleanup ends here. Removed without one
     * (deactivated at once): the scene is emptied here.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (cleaningUp) {
            endCleanup();
        } else if (!released) {
            Scenegraph.getInstance().removeAllNodes();
            releaseResources();
        }
    }

    private void releaseResources() {
        if (released) {
            return;
        }
        released = true;

        receiver.shutdown();

        OpenGLView view = getOpenGLView();
        doCleanup();
        if (view != null) {
            view.cleanup();
        }
    }
}
