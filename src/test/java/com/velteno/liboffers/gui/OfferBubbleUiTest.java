package com.velteno.liboffers.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionImpl;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.Offers;
import com.velteno.liboffers.gui.bubblegui.badgenode.opengl.BadgeNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.SharedPreferencesUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        server = StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferencesUtils.setString(activity, "offers", "offersServer", server.baseUrl());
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
    public void activationReleasesBubblesAfterTheirDelaysAndTheCornerBubbleShowsTheBadge() throws Exception {
        activate();
        assertEquals(3, bubbles().size());

        frames(28);
        assertFalse(released("101"));
        frames(4);
        assertTrue(released("101"));
        assertFalse(released("102"));
        frames(66);
        assertTrue(released("102"));
        assertFalse(view.isBackgroundLayerActive());

        BubbleNodeOpenGLImpl floating = bubbles().get(0);
        PointF offCorner = new PointF(floating.position().x - floating.radius(), floating.position().y - floating.radius());
        assertTrue(offCorner.length() > floating.radius());

        // The corner bubble (103) appears 1.6 + 5.0 s after activation.
        frames(290);
        assertNull(badge());
        frames(20);
        assertFalse(released("103"));
        BubbleNodeOpenGLImpl corner = bubbles().get(2);
        assertEquals(corner.radius(), corner.position().x, 0.01f);
        assertEquals(corner.radius(), corner.position().y, 0.01f);
        assertNotNull(badge());
        assertEquals(3, bubbles().size());
    }

    /**
     * A corner tap with numberOfOffersCornerTap 3 sends the corner bubble floating, turns on the
     * grey background and releases the next offers, spaced 1.1 s apart after the corner bubble;
     * the third would be a fourth bubble on screen and is refused.
     */
    @Test
    public void cornerTapSendsTheBubbleFloatingAndReleasesTheNextUpToTheMaximum() throws Exception {
        server.setOfferConfigValue("numberOfOffersAutoReleased", 0);
        server.setOfferConfigValue("numberOfOffersCornerTap", 3);
        activate();
        frames(2);
        BubbleNodeOpenGLImpl corner = bubbles().get(0);
        assertNotNull(badge());
        assertFalse(released("101"));

        tap(corner);
        frames(2);
        assertTrue(released("101"));
        assertTrue(view.isBackgroundLayerActive());
        assertTrue(corner.speed() > corner.targetSpeed());

        // The first waits 1.1 s past the corner bubble's own delay (0), plus 0.5 s.
        frames(30);
        assertNull(badge());
        assertFalse(released("102"));
        frames(70);
        assertTrue(released("102"));
        assertFalse(released("103"));
        frames(70);
        assertTrue(released("103"));

        frames(120);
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
    public void deactivatingFadesTheBubblesOffAndCompletes() throws Exception {
        activate();
        frames(40);
        assertEquals(3, bubbles().size());

        session.deactivateUI();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(privateSession.isUIActive());

        frames(20);
        assertTrue(bubbles().isEmpty());
        assertTrue(Scenegraph.getInstance().nodes().isEmpty());
        assertFalse(privateSession.isUIActive());
        assertNull(controller.getParent());
    }

    // ---------------------------------------------------------------------------

    /**
     * Starts the session, waits for every offer's images, lays the UI over the activity and lets
     * its first release check run.
     */
    private void activate() throws Exception {
        final Listener listener = new Listener();
        session = Offers.initialiseSession(listener, "default", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, activity);
        Field field = OfferSessionImpl.class.getDeclaredField("privateSession");
        field.setAccessible(true);
        privateSession = (OfferPrivateSession) field.get(session);
        waitFor(() -> listener.available && privateSession.areOffersWithCountReadyInOrder(4, new ArrayList<String>()));

        session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT, OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        ViewGroup content = activity.findViewById(android.R.id.content);
        controller = (BubbleViewControllerOpenGLImpl) content.getChildAt(content.getChildCount() - 1);
        view = (BubbleViewOpenGLImpl) controller.getChildAt(0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        frames(1);
    }

    /** Frames of the render thread, each followed by the main thread's work. */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            view.doUIUpdate();
            view.doUIDraw();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A tap on the bubble, through the view laid over the activity. */
    private void tap(SceneNode node) {
        float x = node.position().x;
        float y = DeviceUtils.screenbounds(activity).height() - node.position().y;
        long time = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
        assertTrue(controller.dispatchTouchEvent(down));
        controller.dispatchTouchEvent(up);
    }

    private boolean released(String offerId) {
        return privateSession.hasOfferBeenDisplayed(offerId);
    }

    private static List<BubbleNodeOpenGLImpl> bubbles() {
        List<BubbleNodeOpenGLImpl> bubbles = new ArrayList<BubbleNodeOpenGLImpl>();
        for (SceneNode node : Scenegraph.getInstance().nodes()) {
            if (node instanceof BubbleNodeOpenGLImpl) {
                bubbles.add((BubbleNodeOpenGLImpl) node);
            }
        }
        return bubbles;
    }

    private static SceneNode badge() {
        for (SceneNode node : Scenegraph.getInstance().nodes()) {
            if (node instanceof BadgeNodeOpenGLImpl) {
                return node;
            }
        }
        return null;
    }

    private static class Listener implements OfferSessionListener {
        volatile boolean available;

        @Override
        public void offersAvailable() {
            available = true;
        }

        @Override
        public void offersFailedWithReason(String reason) {
            fail("offers failed: " + reason);
        }
    }

    /** Runs the main looper until the condition holds, while the downloads go on. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
