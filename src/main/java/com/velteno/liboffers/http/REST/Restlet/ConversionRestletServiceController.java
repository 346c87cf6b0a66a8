/*
 * Sends conversion tracking events as HTTP GET requests through a Restlet ClientResource.
 * initialiseWithURL must run first to create that resource. Each event call then appends the
 * conversionTracker/api-2_0 path and query parameters to it and converts the response, logging and
 * rethrowing any ResourceException.
 */
package com.velteno.liboffers.http.REST.Restlet;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.utils.OffersLog;

import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

/**
 * Service controller implementation that uses the Restlet framework to send
 * conversion tracking events.
 */

public class ConversionRestletServiceController implements ConversionRESTService {

	private static final String LOG_TAG = "ConversionRestletServiceController";

	/**
	 * Null until initialiseWithURL runs, so an event call made before it throws a
	 * NullPointerException.
	 */
	private ClientResource restletService;

	public ConversionRestletServiceController() {
		// Sets up the shared Restlet engine with its HTTPS connector and Gson converter, which get
		// relies on to build a ConversionResponse.
		RestletConfig.initialiseRestlet();
	}

	@Override
	public void initialiseWithURL(String targetURL) {
		restletService = new ClientResource(targetURL);
	}

	@Override
	public ConversionResponse startEvent(String trackingId, String targetBundleId) {
		try {
			// Appended to the resource made by initialiseWithURL: for a new resource on base B
			// this requests B/conversionTracker/api-2_0/startEvent?trackingId=T&targetBundleId=X.
			restletService.addSegment("conversionTracker");
			restletService.addSegment("api-2_0");
			restletService.addSegment("startEvent");

			restletService.addQueryParameter("trackingId", trackingId);
			restletService.addQueryParameter("targetBundleId", targetBundleId);

			return restletService.get(ConversionResponse.class);
		} catch (ResourceException e) {
			OffersLog.e(LOG_TAG, "Failed to start event [" + trackingId + "][" + targetBundleId + "]");
			throw e;
		}
	}

	@Override
	public String storeEvent(String trackingId, String sourceBundleId,
							 String targetBundleId, String imageName,
							 String splitGroup, String affiliateRedirectUrl) {
		String response;
		try {
			restletService.addSegment("conversionTracker");
			restletService.addSegment("api-2_0");
			restletService.addSegment("storeEvent");

			restletService.addQueryParameter("trackingId", trackingId);
			restletService.addQueryParameter("sourceBundleId", sourceBundleId);
			restletService.addQueryParameter("targetBundleId", targetBundleId);
			// Optional values are left out of the query when null rather than sent empty.
			if (imageName != null) {
				restletService.addQueryParameter("imageName", imageName);
			}

			if (splitGroup != null) {
				restletService.addQueryParameter("splitGroup", splitGroup);
			}
			if (affiliateRedirectUrl != null) {
				restletService.addQueryParameter("redirectURL", affiliateRedirectUrl);
			}

			response = restletService.get(String.class);
		} catch (ResourceException e) {
			OffersLog.e(LOG_TAG, "Failed to store event [" + trackingId
					+ "][" + sourceBundleId + "][" + targetBundleId + "]");
			throw e;
		}

		// Callers get an empty string instead of null when get returns no body.
		if (response == null) {
			response = "";
		}

		return response;
	}
}
