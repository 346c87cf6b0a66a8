/*
 * Base for gesture snapshots; subclasses fill the package-visible events list, which getEvents
 * returns directly.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

import java.util.ArrayList;

public abstract class GestureRecognizer {

    ArrayList<MotionEvent> events;

    protected ArrayList<MotionEvent> getEvents() {
        return events;
    }
}
