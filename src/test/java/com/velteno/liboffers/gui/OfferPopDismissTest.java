package com.velteno.liboffers.gui;

import static com.velteno.liboffers.OffersTestSupport.bubbleView;
import static com.velteno.liboffers.OffersTestSupport.node;
import static com.velteno.liboffers.OffersTestSupport.nodes;
import static com.velteno.liboffers.OffersTestSupport.runUntil;
import static com.velteno.liboffers.OffersTestSupport.startServer;
import static com.velteno.liboffers.OffersTestSupport.startSession;
import static com.velteno.liboffers.OffersTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OffersTestSupport;
import com.velteno.liboffers.OffersTestSupport.AnalyticsHits;
import com.velteno.liboffers.OffersTestSupport.Listener;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNodeOpenGLImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.DeviceUtils;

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
 * Popping and dismissing bubbles, as a game shows them. The test stands in for the render
 * thread (doUIUpdate/doUIDraw, one nominal frame of main-looper time each) and touches the bubble
 * view's controller with MotionEvents.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferPopDismissTest {

    private StubServer server;
    private AnalyticsHits analytics;
    private Activity activity;
    private OfferSession session;
    private BubbleViewOpenGLImpl view;

    @Before
    public void setUp() {
        server = startServer(RuntimeEnvironment.getApplication());
        analytics = new AnalyticsHits();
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

        tap(view, floatingBubble("Example Puzzle").position());
        runUntil(view, () -> hit("activate", "Example Puzzle"));
        SceneNode splash = node(EmitterNodeOpenGLImpl.class);
        assertNotNull(splash);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.puzzle", intent.getDataString());

        // The splash runs its course and leaves; the free place goes to the next offer of the list.
        runUntil(view, () -> !Scenegraph.getInstance().nodes().contains(splash) && bubble("Example News") != null);
        assertNull(bubble("Example Puzzle"));
    }

    /** A web link offer asks first; its page opens only once the dialog is confirmed. */
    @Test
    public void poppingAWeblinkOfferAsksAndThenOpensItsUrl() {
        server.setOfferConfigValue("numberOfOffersAutoReleased", 3);
        showOffers();

        tap(view, floatingBubble("Example News").position());
        runUntil(view, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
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

        tap(view, emptySpot());
        runUntil(view, () -> hit("close", "Example Puzzle"));
        assertTrue(puzzle.position().x > x);
        runUntil(view, () -> !Scenegraph.getInstance().nodes().contains(puzzle));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---------------------------------------------------------------------------

    /** A game's activity starts a session against the stub server and shows the offers once they are available. */
    private void showOffers() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Listener listener = new Listener(true);
        session = startSession(listener, activity);
        runUntil(null, listener::available);

        session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        view = bubbleView(activity);
    }

    /** The bubble of the named offer once it floats (floating bubbles collide). */
    private SceneNode floatingBubble(String offerName) {
        runUntil(view, () -> bubble(offerName) != null && bubble(offerName).collisionEnabled());
        return bubble(offerName);
    }

    private static SceneNode bubble(String offerName) {
        for (BubbleNodeOpenGLImpl node : nodes(BubbleNodeOpenGLImpl.class)) {
            if (offerName.equals(OffersTestSupport.<Offer>field(node, BubbleNodeOpenGLImpl.class, "offer").getName())) {
                return node;
            }
        }
        return null;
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

    private boolean hit(String action, String label) {
        return analytics.event(action, label) != null;
    }
}
