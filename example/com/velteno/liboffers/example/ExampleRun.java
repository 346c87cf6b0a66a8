/*
 * Runs the example game activity under Robolectric against a local stub server. For six seconds it
 * runs main-thread tasks, looks for the OpenGLView in the window, and once found drives its update
 * and draw by hand, recording the peak BubbleNode count. It then walks the activity through its
 * lifecycle, prints what the server received, and always stops the server.
 */
package com.velteno.liboffers.example;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs ExampleGameActivity under Robolectric against the stub server for a few seconds, standing
 * in for the render thread, and prints what happened. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start();
        try {
            Intent intent = new Intent().putExtra("offersServer", server.baseUrl());
            ActivityController<ExampleGameActivity> game =
                    Robolectric.buildActivity(ExampleGameActivity.class, intent).setup();
            // Stays null until the view shows up in the window; until then no frames are driven.
            OpenGLView view = null;
            int mostBubbles = 0;
            // A six-second deadline with a 16 ms sleep per pass gives roughly 60 passes a second,
            // about 375 in all.
            long end = System.currentTimeMillis() + 6000;
            while (System.currentTimeMillis() < end) {
                // Runs every task queued on the main looper, so callbacks posted there take effect
                // between frames.
                shadowOf(Looper.getMainLooper()).idle();
                if (view == null) {
                    view = findView(game.get().getWindow().getDecorView());
                } else {
                    // Update always comes before draw in a pass, standing in for the render
                    // thread.
                    view.doUIUpdate();
                    view.doUIDraw();
                    mostBubbles = Math.max(mostBubbles, countBubbles());
                }
                Thread.sleep(16);
            }
            System.out.println("example: bubble view over the game: " + (view != null));
            System.out.println("example: most bubbles on screen at once: " + mostBubbles);
            // Exercises each forwarded callback except the configuration change; destroy closes
            // the session.
            game.pause().resume().saveInstanceState(new Bundle()).pause().stop().destroy();
            // Lets tasks posted during teardown run before the requests are printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("example: the stub server was asked:");
            for (String request : server.requests()) {
                System.out.println("  " + request);
            }
        } finally {
            // Reached even when the run throws, so the server never outlives the test.
            server.stop();
        }
    }

    /**
     * Counts the BubbleNode instances in the shared scenegraph; with none it returns 0.
     */
    private static int countBubbles() {
        int bubbles = 0;
        for (SceneNode node : Scenegraph.getInstance().nodes()) {
            if (node instanceof BubbleNode) {
                bubbles++;
            }
        }
        return bubbles;
    }

    /**
     * Searches depth-first in child order and returns the first OpenGLView found, or null if there
     * is none.
     */
    private static OpenGLView findView(View view) {
        if (view instanceof OpenGLView) {
            return (OpenGLView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                OpenGLView found = findView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
