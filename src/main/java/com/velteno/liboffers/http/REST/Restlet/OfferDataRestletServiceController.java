/*
 * Downloads the offers feed with one Restlet GET whose path is built from checked request
 * parameters. The constructor validates the parameters, sets up the Restlet engine and appends
 * every path segment once, so each downloadOfferData call requests the same URL. The response is
 * converted to an OfferDataContainer and paired with a cache expiry read from that response's
 * Cache-Control header. When the header cannot be found or parsed, the expiry falls back to 30
 * minutes.
 */
package com.velteno.liboffers.http.REST.Restlet;

import com.velteno.liboffers.http.OfferDataRequestParameters;
import com.velteno.liboffers.http.REST.OfferDataDownloadResult;
import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.http.utils.HTTPUtils;
import com.velteno.liboffers.model.OfferDataContainer;
import com.velteno.liboffers.utils.OffersLog;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.restlet.data.Header;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;

/** Service controller implementation that uses the Restlet framework to stream List of Offers. */
public class OfferDataRestletServiceController implements OfferDataRESTService {
	private static final String LOG_TAG = "OfferDataRestletServiceController";
	/** How long we cache offers data for, by default */
	public static final Long DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS = TimeUnit.MINUTES.toMillis(30);
	private static final String URL_SEGMENT_OFFERS = "offers";
	private static final String URL_SEGMENT_OFFERS_FEED = "offersfeed";

	/**
	 * Key under which Restlet stores the raw response headers in the response attributes map.
	 */
	static final String RESTLET_ATTRIBUTES_HEADERS = "org.restlet.http.headers";

	private final ClientResource restletService;
	private final OfferDataRequestParameters requestParams;

	public OfferDataRestletServiceController(OfferDataRequestParameters requestParameters) {
		// The public constructor builds the resource from baseUrl, which is not validated; the
		// package constructor takes any prepared resource.
		this(requestParameters, new ClientResource(requestParameters.baseUrl));
	}

	OfferDataRestletServiceController(OfferDataRequestParameters requestParameters, ClientResource restletService) {
		// Each of these ten values becomes a path segment, so null or empty ones are rejected
		// before the URL is built; underAge and baseUrl are not checked.
		if (requestParameters.uname == null || requestParameters.uname.isEmpty()) {
			throw new IllegalArgumentException("Invalid uname");
		}
		if (requestParameters.userId == null || requestParameters.userId.isEmpty()) {
			throw new IllegalArgumentException("Invalid userId");
		}
		if (requestParameters.bundleId == null || requestParameters.bundleId.isEmpty()) {
			throw new IllegalArgumentException("Invalid bundleId");
		}
		if (requestParameters.bundleVersion == null || requestParameters.bundleVersion.isEmpty()) {
			throw new IllegalArgumentException("Invalid bundle version");
		}
		if (requestParameters.screenSize == null || requestParameters.screenSize.isEmpty()) {
			throw new IllegalArgumentException("Invalid screenSize");
		}
		if (requestParameters.sdk == null || requestParameters.sdk.isEmpty()) {
			throw new IllegalArgumentException("invalid sdk");
		}
        if (requestParameters.apiVersion == null || requestParameters.apiVersion.isEmpty()) {
            throw new IllegalArgumentException("Invalid api version");
        }
        if (requestParameters.storeType == null || requestParameters.storeType.isEmpty()) {
            throw new IllegalArgumentException("Invalid store");
        }
        if (requestParameters.countryCode == null || requestParameters.countryCode.isEmpty()) {
            throw new IllegalArgumentException("Invalid country code");
        }
        if (requestParameters.languageCode == null || requestParameters.languageCode.isEmpty()) {
            throw new IllegalArgumentException("Invalid language code");
        }
        // Note underAge is not validated and may be null.

        this.requestParams = requestParameters;
		OffersLog.d(LOG_TAG, "initialising Restlet with URL: " + requestParams.baseUrl);
		// Sets the shared engine to HTTPS with a Gson converter, which restletService.get relies
		// on to build an OfferDataContainer.
		RestletConfig.initialiseRestlet();

		this.restletService = restletService;
        OffersLog.d(LOG_TAG, "Retry attempts:'" + this.restletService.getRetryAttempts());
        OffersLog.d(LOG_TAG, "Retry delay:'" + this.restletService.getRetryDelay());

		// Runs once per controller, so repeated downloads reuse the same path.
		setupSegments();
	}

	@Override
	public OfferDataDownloadResult downloadOfferData() {
		try {
			OffersLog.d(LOG_TAG, "Requesting offer data");

			OfferDataContainer data = restletService.get(OfferDataContainer.class);
			if (data == null) {
				// Not a ResourceException, so it passes the catch below without the URL being
				// logged.
				throw new IllegalStateException("Failed to convert downloaded offer data to JSON representation");
			}
			OffersLog.d(LOG_TAG, "Data: " + data);

			// Must follow get, because the headers are read from the response attributes of the
			// request just made.
			Long cacheExpiryTime = determineCacheExpiry();
			return new OfferDataDownloadResult(data, cacheExpiryTime);
		} catch (ResourceException e) {
			OffersLog.e(LOG_TAG, "Failed to download offers: " + e);
			// The logged reference includes every appended segment, showing which parameter values
			// were sent.
			OffersLog.e(LOG_TAG, "Request url: " + restletService.getRequest().getResourceRef());
			throw e;
		}
	}

	private void setupSegments() {
		// Call order fixes each value's place in the path:
		// base/offers/offersfeed/apiVersion/uname/sdk/bundleId/bundleVersion/screenSize/languageCode/storeType/countryCode/userId/underAge;
		// reordering these calls changes the URL requested.
		restletService.addSegment(URL_SEGMENT_OFFERS);
		restletService.addSegment(URL_SEGMENT_OFFERS_FEED);

		// add segments
		restletService.addSegment(requestParams.apiVersion);
        restletService.addSegment(requestParams.uname);
		restletService.addSegment(requestParams.sdk);
		restletService.addSegment(requestParams.bundleId);
		restletService.addSegment(requestParams.bundleVersion);
		restletService.addSegment(requestParams.screenSize);
		restletService.addSegment(requestParams.languageCode);
		restletService.addSegment(requestParams.storeType);
        restletService.addSegment(requestParams.countryCode);
        restletService.addSegment(requestParams.userId);
        restletService.addSegment(requestParams.underAge);
    }

	/** Extracts the cache-control header and determines the offer expiry time based upon it.
	 * <p/>
	 * Falls back to {@value #DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS} millis on error. */
	Long determineCacheExpiry() {
		try {
			// If the attributes hold no headers entry, iterating null throws and the 30-minute
			// default is returned; a missing Cache-Control header reaches HTTPUtils as null.
			String cacheControlHeader = getCacheControlHeaderFromAttributes(restletService.getResponseAttributes());
			return HTTPUtils.extractCacheExpiryTimeFromCacheControlHeader(cacheControlHeader);
		} catch (Throwable t) {
			OffersLog.w(LOG_TAG, "Failed to obtain cache expiry time from cache-control header: " + t);

			return DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS;
		}
	}

	@SuppressWarnings("unchecked")
	private String getCacheControlHeaderFromAttributes(
			Map<String, Object> attributes) {
		// The cast assumes the headers are stored as a Series of Header under this key; any other
		// type throws, and determineCacheExpiry falls back to the default.
		Series<Header> responseHeaders = (Series<Header>) attributes.get(RESTLET_ATTRIBUTES_HEADERS);
		return findCacheControlHeader(responseHeaders);
	}

	private String findCacheControlHeader(Series<Header> responseHeaders) {
		// Returns the value of the first matching header, or null when no header matches.
		for (Header header : responseHeaders) {
			// Header names match in any case, as HTTP has them.
			if (header.getName().equalsIgnoreCase("Cache-Control")) {
				return header.getValue();
			}
		}

		return null;
	}
}
