/*
 * Contract for sending start and store conversion events to a tracking server whose URL can be
 * changed, each call reporting into the given callback container.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;

public interface ConversionController {

    void updateConversionServerUrl(String url);

    void postStartEvent(CallbackContainer<ConversionResponse> container, String trackingId, String bundleId);

    void postStoreEvent(CallbackContainer<String> container, String trackingId, String lastLaunchedBundleId, String targetAppId, String imageName, String splitGroup, String affiliateUrl);
}
