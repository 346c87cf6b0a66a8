package com.velteno.liboffers.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.Offers;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNodeOpenGLImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.SharedPreferencesUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * Issue 6: popping and dismissing bubbles, as a game shows them. The test stands in for the render
 * thread (doUIUpdate/doUIDraw, one nominal frame of main-looper time each) and touches the bubble
 * view's controller with MotionEvents.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferPopDismissTest {

    private StubServer server;
    private GoogleAnalytics ga;
    private int firstHit;
    private Activity activity;
    private OfferSession session;
    private BubbleViewOpenGLImpl view;

    @Before
    public void setUp() {
        server = StubServer.start();
        ga = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
        firstHit = ga.getHits().size();
    }

    @After
    public void tearDown() {
        if (session != null) {
            session.closeSession();
        }
        server.stop();
    }

    /** The feed's Google Play offer is popped: its market page opens, the activation is logged, and the next offer follows. */
    @Test
    public void poppingAGooglePlayOfferOpensItsMarketPageAndReleasesTheNextOffer() {
        server.setOfferConfigValue("numberOfOffers", 2);
        showOffers();

        tap(floatingBubble("Example Puzzle").position());
        runUntil(() -> hit("activate", "Example Puzzle"));
        SceneNode splash = splash();
        assertNotNull(splash);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.puzzle", intent.getDataString());

        // The splash runs its course and leaves; the free place goes to the next offer of the list.
        runUntil(() -> !Scenegraph.getInstance().nodes().contains(splash) && bubble("Example News") != null);
        assertNull(bubble("Example Puzzle"));
    }

    /** A web link offer asks first; its page opens only once the dialog is confirmed. */
    @Test
    public void poppingAWeblinkOfferAsksAndThenOpensItsUrl() {
        server.setOfferConfigValue("numberOfOffersAutoReleased", 3);
        showOffers();

        tap(floatingBubble("Example News").position());
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/news", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(hit("activate", "Example News"));
    }

    /** Tapping the grey background sends the floating bubbles off to the right, where they close and are logged. */
    @Test
    public void aDismissedBubbleClosesAndIsLogged() {
        server.setOfferConfigValue("enableGreyBackgroundAfterAutoRelease", true);
        showOffers();
        SceneNode puzzle = floatingBubble("Example Puzzle");
        float x = puzzle.position().x;
        assertTrue(view.isBackgroundLayerActive());

        tap(emptySpot());
        runUntil(() -> hit("close", "Example Puzzle"));
        assertTrue(puzzle.position().x > x);
        runUntil(() -> !Scenegraph.getInstance().nodes().contains(puzzle));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---------------------------------------------------------------------------

    /** A game's activity starts a session against the stub server and shows the offers once they are available. */
    private void showOffers() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferencesUtils.setString(activity, "offers", "offersServer", server.baseUrl());

        final boolean[] available = new boolean[1];
        session = Offers.initialiseSession(new OfferSessionListener() {
            public void offersAvailable() {
                available[0] = true;
            }

            public void offersFailedWithReason(String reason) {
                fail("offers failed: " + reason);
            }
        }, "default", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, activity);
        runUntil(() -> available[0]);

        session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        view = find(activity.getWindow().getDecorView());
        assertNotNull(view);
    }

    private static BubbleViewOpenGLImpl find(View root) {
        if (root instanceof BubbleViewOpenGLImpl) {
            return (BubbleViewOpenGLImpl) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                BubbleViewOpenGLImpl found = find(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Frames run (background work going on meanwhile) until the condition holds; at most 30 s of frames. */
    private void runUntil(BooleanSupplier condition) {
        for (int frame = 0; frame < 1800; frame++) {
            if (view != null) {
                view.doUIUpdate();
                view.doUIDraw();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The bubble of the named offer once it floats (floating bubbles collide). */
    private SceneNode floatingBubble(String offerName) {
        runUntil(() -> bubble(offerName) != null && bubble(offerName).collisionEnabled());
        return bubble(offerName);
    }

    private static SceneNode bubble(String offerName) {
        for (SceneNode node : Scenegraph.getInstance().nodes()) {
            if (node instanceof BubbleNodeOpenGLImpl && offerName.equals(offerOf(node).getName())) {
                return node;
            }
        }
        return null;
    }

    private static SceneNode splash() {
        for (SceneNode node : Scenegraph.getInstance().nodes()) {
            if (node instanceof EmitterNodeOpenGLImpl) {
                return node;
            }
        }
        return null;
    }

    private static Offer offerOf(SceneNode node) {
        try {
            Field field = BubbleNodeOpenGLImpl.class.getDeclaredField("offer");
            field.setAccessible(true);
            return (Offer) field.get(node);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A point of the scene (pixels, y up) that no node covers. */
    private static PointF emptySpot() {
        for (float y = 20; ; y += 20) {
            for (float x = 20; x < 300; x += 20) {
                PointF touch = new PointF(x, y);
                if (Scenegraph.getInstance().pointCollision(touch) == null) {
                    return new PointF(x, DeviceUtils.screenbounds(RuntimeEnvironment.getApplication()).height() - y);
                }
            }
        }
    }

    /** Touches down and up at a scene point, through the controller the bubble view sits in. */
    private void tap(PointF scenePoint) {
        float x = scenePoint.x;
        float y = DeviceUtils.screenbounds(activity).height() - scenePoint.y;
        ViewGroup controller = (ViewGroup) view.getParent();
        long time = SystemClock.uptimeMillis();
        controller.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        controller.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private boolean hit(String action, String label) {
        List<Map<String, String>> hits = ga.getHits();
        for (int i = firstHit; i < hits.size(); i++) {
            Map<String, String> hit = hits.get(i);
            if ("event".equals(hit.get("&t")) && action.equals(hit.get("&ea")) && label.equals(hit.get("&el"))) {
                return true;
            }
        }
        return false;
    }
}
