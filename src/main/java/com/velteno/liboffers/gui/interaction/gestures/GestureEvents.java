package com.velteno.liboffers.gui.interaction.gestures;

/**
 * Receives the gestures that a view recognised.
 */
public interface GestureEvents {
    void gestureRecognized(GestureRecognizer gesture);
}
