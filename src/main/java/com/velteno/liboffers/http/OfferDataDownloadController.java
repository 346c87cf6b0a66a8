/*
 * Contract for fetching offer data for a store, country and age flag. A listener gets either the
 * data with a cache expiry time or a failure reason.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.OfferData;

public interface OfferDataDownloadController {

	void downloadOfferData(
    String baseUrl,
    OfferSession.StoreType storeType,
    OfferDataDownloadControllerListener listener,
    String countryCode,
    String underAge);

	public interface OfferDataDownloadControllerListener {

		void offerDataDownloaded(OfferData offerData, Long cacheExpiryTime);

		void offerDataDownloadFailed(String reason);
	}
}
