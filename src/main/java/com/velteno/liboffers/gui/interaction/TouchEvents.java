/*
 * Declares four callbacks that pass on a view's MotionEvents, one per touch phase, each with the
 * view that received the event.
 */
package com.velteno.liboffers.gui.interaction;

import android.view.MotionEvent;
import android.view.View;

/**
 * Receives the touches of a view.
 */
public interface TouchEvents {
    void touchesBegan(MotionEvent event, View view);
    void touchesMoved(MotionEvent event, View view);
    void touchesCancelled(MotionEvent event, View view);
    void touchesEnded(MotionEvent event, View view);
}
