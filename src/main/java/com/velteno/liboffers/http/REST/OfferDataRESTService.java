package com.velteno.liboffers.http.REST;

/**
 * The REST service instance used to stream list of
 * offers to the user device. The list of offers are wrapped
 * in an {@link com.velteno.liboffers.model.OfferDataContainer} object.
 */
public  interface OfferDataRESTService {

	/**
	 * Causes a network request to be made to the host informed during object initialisation.
	 * Blocks until the request has completed.
	 * @return Result of retrieving the offer data
	 */
	public OfferDataDownloadResult downloadOfferData();
	
}
