package com.velteno.liboffers.http.utils;

import java.util.concurrent.TimeUnit;

/**
 * HTTP utilities
 */
public class HTTPUtils {
    public static final int DEFAULT_NUMBER_OF_RETRIES = 3;
    public static final String CACHE_CONTROL_HEADER = "Cache-Control";
    private static final String CACHE_CONTROL_SEPARATOR = ",";
    private static final String CACHE_CONTROL_MAX_AGE_SEPARATOR = "=";
    public static final String CACHE_CONTROL_MAX_AGE_PREFIX="max-age=";

    //hiding constructor
    private HTTPUtils() { }

    /**
     * Extracts the cache expiry time from the cache control header.
     * This will ultimately be used to set the cache expiry time for caching the response data.
     *
     * @param cacheControlHeader the httpcache control header
     * @return the max age value in milliseconds
     * @throws NullPointerException if the cache-control header string does not contain max-age property
     */
    public static Long extractCacheExpiryTimeFromCacheControlHeader(String cacheControlHeader) {
        // Directives are split on commas only. Matching below is case-sensitive, so "Max-Age=" is
        // not found.
        String[] parts = cacheControlHeader.split(CACHE_CONTROL_SEPARATOR);

        Long cacheExpiryTime = null;

        // If max-age occurs more than once, the last one wins.
        for(String part: parts) {
            String trimmedPart = part.trim(); //directives may be separated by ", "
            if(trimmedPart.startsWith(CACHE_CONTROL_MAX_AGE_PREFIX)) {
                // The first '=' is the one in the prefix, so "max-age=300" yields "300". A
                // non-numeric value makes Long.valueOf throw NumberFormatException.
                String cacheExpiryInSecondsAsString = trimmedPart.substring(trimmedPart.indexOf(CACHE_CONTROL_MAX_AGE_SEPARATOR) + 1); //remove max-age=
                Long cacheExpiryInSeconds = Long.valueOf(cacheExpiryInSecondsAsString);
                // Seconds become milliseconds, so 300 becomes 300000.
                cacheExpiryTime = cacheExpiryInSeconds * TimeUnit.SECONDS.toMillis(1);
            }
        }

        if(cacheExpiryTime == null) {
            throw new NullPointerException("Failed to find the max-age value from the cache-control header property");
        }

        return cacheExpiryTime;
    }

}
