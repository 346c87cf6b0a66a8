package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;

import java.util.HashMap;

/**
 * This is a simple pass through of the telemetry methods for GUI interactions.
 */
public interface OfferGuiTelemetryHandler {

    void offerWasDisplayedWithData(Offer offer, HashMap<String, Object> data);

    /**
     * Has the same signature as OfferGuiSession.offerWasReleasedWithData, so one class can
     * implement both with a single method.
     */
    void offerWasReleasedWithData(Offer offer, HashMap<String, Object> data);

    void offerWasClosedWithData(Offer offer, HashMap<String, Object> data);

    void offerWasActivatedWithData(Offer offer, HashMap<String, Object> data);
}
