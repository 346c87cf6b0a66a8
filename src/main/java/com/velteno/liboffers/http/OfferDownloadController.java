/*
 * Contract for downloading offers for a server URL and store, and for reading the current offer
 * config. The listener hears of the chosen offer list provider, each offer, each image as bytes
 * keyed by internal offer id and name, config updates, and failure with a reason.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.session.offerlistprovider.OfferListProvider;

public interface OfferDownloadController {
    public void startDownload(
                              String baseUrl,
                              OfferSession.StoreType storeType,
                              OfferDownloadControllerListener listener);

	OfferConfig getCurrentOfferConfig();

	public interface OfferDownloadControllerListener {
		void offerListProviderDetermined(OfferListProvider offerListProvider);

		void offerDownloaded(Offer offer);

		void offerImageDownloaded(Long offerInternalId, byte[] bytes, String imageName);

		void offerDownloadControllerFailed(String reason);

        void offerDataUpdatedWithConfig(OfferConfig offerConfig);
	}
}
