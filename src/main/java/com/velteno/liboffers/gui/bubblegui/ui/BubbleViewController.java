package com.velteno.liboffers.gui.bubblegui.ui;

import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;

import java.util.HashMap;

/**
 * Lays the bubbles over the activity: it owns the bubble nodes and the badge, updates and draws
 * them, and runs the grey background. Implementations are also Views and ViewControllers.
 */
public interface BubbleViewController {

    void setTelemetryHandler(OfferGuiTelemetryHandler telemetryHandler);

    /**
     * Told once cleanup() has finished.
     */
    void setViewControllerDelegate(ViewControllerDelegate delegate);

    /**
     * Uses a bubble view found in the app's layout.
     */
    void onBubbleViewAdded(BubbleView bubbleView);

    /**
     * Builds a bubble view of the given class (with a public Context constructor) and adds it.
     */
    void addBubbleViewFromClass(Class<?> bubbleViewClass);

    /**
     * Reads "backgroundLayerEnabled" and "enableGreyBackgroundAfterAutoRelease" (Booleans); a
     * missing key keeps the current value.
     */
    void parseProperties(HashMap<String, Object> properties);

    /**
     * Creates a bubble node for the offer from the initialisation data.
     */
    void updateBubbleViewForOffer(Offer offer, HashMap<String, Object> initialisationData);

    /**
     * Bubbles on screen, including the ones still waiting for their intro delay.
     */
    int numberOfBubblesActive();

    /**
     * Shows the badge, or updates it, from "identifier", "corner" and "text".
     */
    void updateBadgeNotification(HashMap<String, Object> badgeData);

    void removeBadgeNotification();

    /**
     * Fades every bubble off; the delegate is told when none is left.
     */
    void cleanup();

    void setVisibility(int visibility);

    int getVisibility();
}
