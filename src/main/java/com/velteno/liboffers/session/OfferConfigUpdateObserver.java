package com.velteno.liboffers.session;

import com.velteno.liboffers.model.OfferConfig;

/**
 * Told of each offer config that the session receives.
 */
public interface OfferConfigUpdateObserver {
    void offerConfigUpdated(OfferConfig offerConfig);
}
