package com.velteno.liboffers.gui.bubblegui.ui;

/**
 * The view the bubbles are drawn in. It takes the user's touches and passes them on to the scene
 * node being hit (see BubbleViewOpenGLImpl). A BubbleView declared in the app's layout is handed
 * to the BubbleViewController by OfferGuiImpl; otherwise the controller builds its own.
 */
public interface BubbleView {
}
