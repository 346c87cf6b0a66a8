/*
 * Pan snapshot from one scroll step: events holds the start then the finish event, and delta keeps
 * the distances exactly as passed in.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;

public class PanGestureRecognizer extends GestureRecognizer {

    private final PointF delta;

    public PanGestureRecognizer(MotionEvent start, MotionEvent finish, float deltaX, float deltaY) {
        events = new ArrayList<>(2);
        events.add(start);
        events.add(finish);

        delta = new PointF(deltaX,deltaY);
    }

    public PointF getDelta() {
        return delta;
    }
}
