/*
 * Holds fixed settings for the offers library and builds version strings from them by joining
 * lowercased names and numbers with hyphens.
 */
package com.velteno.liboffers.config;

/**
 * Configuration data
 */
public class Config {

    //-------------------------------------
	//  Static Constants
	//-------------------------------------
	public static final String DEFAULT_CHARSET = "UTF-8";
	public static final String SDK_VERSION = "3.2";
	public static final String SDK_BUILD_NUMBER = "526";
	public static final String OFFERS_API_VERSION = "2.1";
	
	
	/**
	 * Kept percent-encoded, while the fallback below is a plain URL.
	 */
	public static final String OFFERS_SERVER = "https%3A%2F%2Foffers.example";

	public static final String OFFERS_SERVER_FALLBACK = "https://offers.example";
	public static final String CONVERSION_SERVER = "http://tracker.example/ConversionTracker/";

	private Config() {}
		
	//-------------------------------------
	//  Static Public Methods
	//-------------------------------------
	
	public static String getSDKString() {
		// With the constants above this returns "offers-3.2-526".
		return TARGET_NAME.toLowerCase() + "-" + SDK_VERSION + "-" + SDK_BUILD_NUMBER;
	}

	private static final String TARGET_NAME = "offers";
	private static final String OFFERS_API_NAME = "offersapi";
	private static String getOffersAPIString() {
		return OFFERS_API_NAME.toLowerCase() + "-" + OFFERS_API_VERSION;
	}

	public static String getCombinedSDKAndAPIString() {
		// Joins both strings with a comma, giving "offers-3.2-526,offersapi-2.1"; the extra
		// lowercasing leaves them unchanged.
		return getSDKString().toLowerCase() + "," + getOffersAPIString().toLowerCase();
	}
}
