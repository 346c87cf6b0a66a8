/*
 * Swipe snapshot that stores a single event in its events list.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

import java.util.ArrayList;

class SwipeGestureRecognizer extends GestureRecognizer {

    public SwipeGestureRecognizer(MotionEvent event) {
        events = new ArrayList<>(2);
        events.add(event);
    }
}
