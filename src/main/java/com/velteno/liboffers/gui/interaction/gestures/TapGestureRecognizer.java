/*
 * Records a single MotionEvent as a tap gesture, kept as the only entry of the inherited events
 * list.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

import java.util.ArrayList;

public class TapGestureRecognizer extends GestureRecognizer {

    public TapGestureRecognizer(MotionEvent event) {
        events = new ArrayList<>(1);
        events.add(event);
    }
}
