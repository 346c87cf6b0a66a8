package com.velteno.liboffers.http.REST;

import com.velteno.liboffers.model.OfferDataContainer;

/** The result of a connection to download offer data. */
public final class OfferDataDownloadResult {
	/** The downloaded offer data. */
	private final OfferDataContainer offerDataContainer;
	/** The cache expiry time in milliseconds. */
	private final Long cacheExpiryTime;

	/**
	 * Both values are stored exactly as given, with no checks. Either one may be null.
	 */
	public OfferDataDownloadResult(OfferDataContainer offerDataContainer, Long cacheExpiryTime) {
		this.offerDataContainer = offerDataContainer;
		this.cacheExpiryTime = cacheExpiryTime;
	}

	/** @see #offerDataContainer */
	public OfferDataContainer getOfferDataContainer() {
		return offerDataContainer;
	}

	/** @see #cacheExpiryTime */
	public Long getCacheExpiryTime() {
		return cacheExpiryTime;
	}
}
