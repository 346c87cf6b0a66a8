package com.velteno.liboffers.http.REST;

import com.velteno.liboffers.model.ConversionResponse;

/** The REST service instance used to send and receive conversion tracking data. */
public interface ConversionRESTService {

	/**
	 * Must be called before startEvent or storeEvent. Both of them build on the resource created
	 * here.
	 */
	public void initialiseWithURL(String targetURL);

	public ConversionResponse startEvent(String trackingId, String targetBundleId);

	public String storeEvent(String trackingId, String sourceBundleId,
						   String targetBundleId, String imageName,
						   String splitGroup, String affiliateRedirectUrl);
}
