package com.velteno.liboffers.partnerapi;

/**
 * Told by the GUI when its deactivation transition has ended.
 */
public interface OfferGuiDeactivateListener {
    void deactivateUIComplete();
}
