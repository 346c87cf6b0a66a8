package com.velteno.liboffers.gui;

import static com.velteno.liboffers.OffersTestSupport.bubbleView;
import static com.velteno.liboffers.OffersTestSupport.frames;
import static com.velteno.liboffers.OffersTestSupport.node;
import static com.velteno.liboffers.OffersTestSupport.nodes;
import static com.velteno.liboffers.OffersTestSupport.privateSession;
import static com.velteno.liboffers.OffersTestSupport.startServer;
import static com.velteno.liboffers.OffersTestSupport.startSession;
import static com.velteno.liboffers.OffersTestSupport.tap;
import static com.velteno.liboffers.OffersTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OffersTestSupport.Listener;
import com.velteno.liboffers.gui.bubblegui.badgenode.opengl.BadgeNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewOpenGLImpl;
import com.velteno.liboffers.gui.misc.UpdateProxy;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.session.OfferPrivateSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.StubServer;

/**
 * The bubble UI over a game's activity, with the render thread stood in for by doUIUpdate and
 * doUIDraw at 60 frames a second. The stub feed auto-releases 2 bubbles, shows at most 3 and
 * turns the grey background on for corner taps only; its offers are 101 to 104 in order.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferBubbleUiTest {

    private StubServer server;
    private Activity activity;
    private OfferSession session;
    private OfferPrivateSession privateSession;
    private BubbleViewControllerOpenGLImpl controller;
    private BubbleViewOpenGLImpl view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = startServer(activity);
    }

    @After
    public void tearDown() {
        if (session != null) {
            session.closeSession();
        }
        Scenegraph.getInstance().removeAllNodes();
        server.stop();
    }

    /**
     * Auto-released bubbles go out 0.5 s and 1.6 s after activation and float off their corner;
     * the corner bubble follows 5 s after the last one, waits at its corner and brings the badge.
     * Automatic releases leave the grey background off.
     */
    @Test
    public void activationReleasesBubblesAfterTheirDelaysAndTheCornerBubbleShowsTheBadge() {
        activate();
        assertEquals(3, bubbles().size());

        frames(view, 28);
        assertFalse(released("101"));
        frames(view, 4);
        assertTrue(released("101"));
        assertFalse(released("102"));
        frames(view, 66);
        assertTrue(released("102"));
        assertFalse(view.isBackgroundLayerActive());

        BubbleNodeOpenGLImpl floating = bubbles().get(0);
        PointF offCorner = new PointF(floating.position().x - floating.radius(), floating.position().y - floating.radius());
        assertTrue(offCorner.length() > floating.radius());

        // The corner bubble (103) appears 1.6 + 5.0 s after activation.
        frames(view, 290);
        assertNull(badge());
        frames(view, 20);
        assertFalse(released("103"));
        BubbleNodeOpenGLImpl corner = bubbles().get(2);
        assertEquals(corner.radius(), corner.position().x, 0.01f);
        assertEquals(corner.radius(), corner.position().y, 0.01f);
        assertNotNull(badge());
        assertEquals(3, bubbles().size());
    }

    /**
     * An auto-release budget beyond the four offers there are (order not enforced, room for five)
     * releases all four; the release check then settles instead of reposting itself every turn.
     */
    @Test
    public void anAutoReleaseBudgetBeyondTheOffersReleasesThemAllAndTheCheckSettles() {
        server.setOfferConfigValue("enforceOrder", false);
        server.setOfferConfigValue("numberOfOffersAutoReleased", 5);
        server.setOfferConfigValue("numberOfOffers", 5);
        activateWithoutIdling(OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);

        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int task = 0; task < 100 && !looper.isIdle(); task++) {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
        assertEquals(4, controller.numberOfBubblesActive());
    }

    /**
     * A corner tap with numberOfOffersCornerTap 3 sends the corner bubble floating, turns on the
     * grey background and releases the next offers, spaced 1.1 s apart after the corner bubble;
     * the third would be a fourth bubble on screen and is refused.
     */
    @Test
    public void cornerTapSendsTheBubbleFloatingAndReleasesTheNextUpToTheMaximum() {
        server.setOfferConfigValue("numberOfOffersAutoReleased", 0);
        server.setOfferConfigValue("numberOfOffersCornerTap", 3);
        activate();
        frames(view, 2);
        BubbleNodeOpenGLImpl corner = bubbles().get(0);
        assertNotNull(badge());
        assertFalse(released("101"));

        assertTrue(tap(view, corner.position()));
        frames(view, 2);
        assertTrue(released("101"));
        assertTrue(view.isBackgroundLayerActive());
        assertTrue(corner.speed() > corner.targetSpeed());

        // The first waits 1.1 s past the corner bubble's own delay (0), plus 0.5 s. By then the
        // grey has faded all the way in and stopped changing.
        frames(view, 30);
        assertFalse(view.hasBackgroundColourChanged());
        assertNull(badge());
        assertFalse(released("102"));
        frames(view, 70);
        assertTrue(released("102"));
        assertFalse(released("103"));
        frames(view, 70);
        assertTrue(released("103"));

        frames(view, 120);
        assertEquals(3, controller.numberOfBubblesActive());
        assertEquals(3, bubbles().size());
        assertFalse(released("104"));
        assertTrue(corner.speed() < corner.targetSpeed() + 1.0f);
    }

    /**
     * Deactivating fades every bubble off; once none is left the view leaves the activity and the
     * UI reports inactive.
     */
    @Test
    public void deactivatingFadesTheBubblesOffAndCompletes() {
        activate();
        frames(view, 40);
        assertEquals(3, bubbles().size());

        session.deactivateUI();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(privateSession.isUIActive());

        frames(view, 20);
        assertTrue(bubbles().isEmpty());
        assertTrue(Scenegraph.getInstance().nodes().isEmpty());
        assertFalse(privateSession.isUIActive());
        assertNull(controller.getParent());
    }

    /**
     * A game keeping its session across activities: deactivated and paused, its activity destroyed
     * before another frame, the UI completes its deactivation and bubbles are released over the next.
     */
    @Test
    public void deactivatingThenDestroyingTheActivityCompletesAndTheNextActivityShowsBubbles() {
        ActivityController<Activity> menu = Robolectric.buildActivity(Activity.class).setup();
        activity = menu.get();
        activate();
        frames(view, 40);

        session.deactivateUI();
        session.onPause();
        menu.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(privateSession.isUIActive());

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        view = bubbleView(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        frames(view, 40);
        assertEquals(3, bubbles().size());
        BubbleNodeOpenGLImpl floating = bubbles().get(0);
        assertTrue(floating.position().x > floating.radius());
    }

    /** The update proxy's timer stops once; stopping it again, as a second shutdown does, is harmless. */
    @Test
    public void theUpdateProxyCanBeStoppedTwice() {
        UpdateProxy proxy = new UpdateProxy(() -> { }, OfferSession.OffersUpdateMethod.TIMER, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        proxy.stopUpdating();
        proxy.shutdown();
    }

    /**
     * Lifecycle: the saved state says the UI was active, with the corner and frame interval it
     * was activated with and its update method; pause and resume reach the GL view.
     */
    @Test
    @Config(shadows = PauseRecordingGLSurfaceView.class)
    public void lifecycleSavesTheUiStateAndPausesAndResumesTheGlView() {
        activate(OfferSession.OffersCorner.OFFERS_CORNER_TOP_RIGHT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_MEDIUM);
        Bundle state = new Bundle();
        session.onSaveInstanceState(activity, state);
        assertTrue(state.getBoolean("offerUIWasActive"));
        assertEquals(OfferSession.OffersCorner.OFFERS_CORNER_TOP_RIGHT.ordinal(), state.getInt("offerUICorner", -1));
        assertEquals(OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_MEDIUM.ordinal(), state.getInt("offerUIFrameInterval", -1));
        assertEquals(OfferSession.OffersUpdateMethod.TIMER.ordinal(), state.getInt("offerUIUpdateMethod", -1));

        PauseRecordingGLSurfaceView glView = Shadow.extract(view);
        session.onPause();
        assertTrue(glView.paused);
        session.onResume();
        assertFalse(glView.paused);
    }

    /** Robolectric's GLSurfaceView ignores onPause and onResume; this one keeps the state they set. */
    @Implements(GLSurfaceView.class)
    public static class PauseRecordingGLSurfaceView extends ShadowGLSurfaceView {
        boolean paused;

        @Implementation
        @Override
        protected void onPause() {
            paused = true;
        }

        @Implementation
        @Override
        protected void onResume() {
            paused = false;
        }
    }

    // ---------------------------------------------------------------------------

    private void activate() {
        activate(OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
    }

    /**
     * Starts the session, waits for every offer's images, lays the UI over the activity and lets
     * its first release check run.
     */
    private void activate(OfferSession.OffersCorner corner, OfferSession.OffersFrameInterval frameInterval) {
        activateWithoutIdling(corner, frameInterval);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        frames(view, 1);
    }

    private void activateWithoutIdling(OfferSession.OffersCorner corner, OfferSession.OffersFrameInterval frameInterval) {
        final Listener listener = new Listener(true);
        session = startSession(listener, activity);
        privateSession = privateSession(session);
        waitFor(() -> listener.available() && privateSession.areOffersWithCountReadyInOrder(4, new ArrayList<String>()));

        session.activateUIOverActivity(activity, corner, frameInterval);
        view = bubbleView(activity);
        controller = (BubbleViewControllerOpenGLImpl) view.getParent();
    }

    private boolean released(String offerId) {
        return privateSession.hasOfferBeenDisplayed(offerId);
    }

    private static List<BubbleNodeOpenGLImpl> bubbles() {
        return nodes(BubbleNodeOpenGLImpl.class);
    }

    private static SceneNode badge() {
        return node(BadgeNodeOpenGLImpl.class);
    }
}
