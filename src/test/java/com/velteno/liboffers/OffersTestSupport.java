package com.velteno.liboffers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * What the tests share: waiting on the main looper while background work goes on, sessions
 * against the stub server, frames and taps on the bubble view (standing in for the render thread),
 * the scene's nodes, and the hits the Google Analytics stand-in keeps.
 */
public final class OffersTestSupport {

    private OffersTestSupport() {
    }

    /** Runs the main looper until the condition holds, while the background work goes on; at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("timed out");
    }

    /** Runs the main looper for the given wall time, while the background work goes on. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /**
     * Frames of the render thread (when there is a view yet), each followed by one nominal frame
     * of main-looper time, until the condition holds; at most 30 s of frames.
     */
    public static void runUntil(BubbleViewOpenGLImpl view, BooleanSupplier condition) {
        for (int frame = 0; frame < 1800; frame++) {
            if (view != null) {
                view.doUIUpdate();
                view.doUIDraw();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(2);
        }
        fail("timed out");
    }

    /** Frames of the render thread, each followed by the main thread's work. */
    public static void frames(BubbleViewOpenGLImpl view, int count) {
        for (int i = 0; i < count; i++) {
            view.doUIUpdate();
            view.doUIDraw();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------------------

    /** Starts the stub server and points the library's offers server setting at it. */
    public static StubServer startServer(Context context) {
        StubServer server = StubServer.start();
        SharedPreferencesUtils.setString(context, "offers", "offersServer", server.baseUrl());
        return server;
    }

    /** A game's session with the default theme and the Google Play store. */
    public static OfferSession startSession(OfferSessionListener listener, Context context) {
        return Offers.initialiseSession(listener, "default", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, context);
    }

    public static OfferPrivateSession privateSession(OfferSession session) {
        return field(session, OfferSessionImpl.class, "privateSession");
    }

    /** A private field's value. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, Class<?> declaringClass, String name) {
        try {
            Field field = declaringClass.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The stub server's placeholder PNG. */
    public static byte[] png() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("images/farm_cyan.png")) {
            return in.readAllBytes();
        }
    }

    /**
     * Records what the session tells it: "available", or "failed: " and the reason; with
     * failOnFailure a failure fails the test at once.
     */
    public static class Listener implements OfferSessionListener {
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        private final boolean failOnFailure;

        public Listener(boolean failOnFailure) {
            this.failOnFailure = failOnFailure;
        }

        public boolean available() {
            return events.contains("available");
        }

        @Override
        public void offersAvailable() {
            events.add("available");
        }

        @Override
        public void offersFailedWithReason(String reason) {
            if (failOnFailure) {
                fail("offers failed: " + reason);
            }
            events.add("failed: " + reason);
        }
    }

    // ---------------------------------------------------------------------------

    /** The bubble view the UI laid over the activity. */
    public static BubbleViewOpenGLImpl bubbleView(Activity activity) {
        BubbleViewOpenGLImpl view = find(activity.getWindow().getDecorView());
        assertNotNull(view);
        return view;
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

    /**
     * Touches down and up at a scene point (pixels, y up), through the controller the bubble view
     * sits in; returns whether the touch down was handled.
     */
    public static boolean tap(BubbleViewOpenGLImpl view, PointF scenePoint) {
        float x = scenePoint.x;
        float y = DeviceUtils.screenbounds(view.getContext()).height() - scenePoint.y;
        ViewGroup controller = (ViewGroup) view.getParent();
        long time = SystemClock.uptimeMillis();
        boolean handled = controller.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        controller.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        return handled;
    }

    /** The scene's nodes of the type, in scene order. */
    public static <T> List<T> nodes(Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (SceneNode node : Scenegraph.getInstance().nodes()) {
            if (type.isInstance(node)) {
                found.add(type.cast(node));
            }
        }
        return found;
    }

    /** The scene's first node of the type, or null. */
    public static <T> T node(Class<T> type) {
        List<T> found = nodes(type);
        return found.isEmpty() ? null : found.get(0);
    }

    // ---------------------------------------------------------------------------

    /** The hits the Google Analytics stand-in keeps, from those sent after this was made. */
    public static class AnalyticsHits {
        public final GoogleAnalytics ga = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
        private final int first = ga.getHits().size();

        /** The latest event hit with the action (and label, when not null), or null. */
        public Map<String, String> event(String action, String label) {
            List<Map<String, String>> hits = ga.getHits();
            for (int i = hits.size() - 1; i >= first; i--) {
                Map<String, String> hit = hits.get(i);
                if ("event".equals(hit.get("&t")) && action.equals(hit.get("&ea")) && (label == null || label.equals(hit.get("&el")))) {
                    return hit;
                }
            }
            return null;
        }
    }
}
