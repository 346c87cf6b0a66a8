/*
 * Supplies a persistent random user id and the device advertising id. getUuid resolves the id in
 * order from the in-memory field, then the injected Cache under "UserId", then a new random UUID
 * saved back with a 730-day expiry. Once set, the field answers every later call.
 * advertisingIdentifier re-queries Google Play services each time.
 */
package com.velteno.liboffers.user;

import android.content.Context;
import android.util.Log;

import com.velteno.liboffers.http.Cache;
import com.velteno.liboffers.utils.OffersLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * A singleton that manages storing and accessing the user's UUID
 */
@EBean(scope = EBean.Scope.Singleton)
public class UuidManager {

    private static final String LOG_TAG = "Offers";

    @RootContext
    Context context;

    @Bean
    Cache cache;

    // constants for cache
    private static final Long DEFAULT_UUID_CACHE_EXPIRATION_TIME_MILLIS = TimeUnit.DAYS.toMillis(730);
    private static final String CACHE_KEY_USERID = "UserId";

    // cached UUID
    private String uuid;
    private String idfa;

    public String advertisingIdentifier() {
        // Each call repeats the Play services lookup instead of reusing idfa.
        cacheAdvertisingIdentifier();
        return idfa;
    }

    /**
     * Returns a UUID for the device. It will be retrieved via a hierarchy of storage options:
     * 1. Use a cached version (in memory)
     * 2. Fetched from the cache
     * 3. Generated locally and stored in the cache
     */
    public String getUuid() {

        if (this.uuid != null) {
            return this.uuid;
        }

        // Null covers both a missing entry and a cache error; either one falls through to
        // generating a new id.
        this.uuid = retrieveUuidFromCache();
        if (this.uuid != null) {
            OffersLog.d(LOG_TAG, "Using UUID from cache: " + this.uuid);
            return this.uuid;
        }

        this.uuid = generateUuid();
        if (this.uuid == null) {
            throw new IllegalStateException("Failed to obtain UUID");
        }

        // A failed store is only logged; the new id still serves this instance from the field.
        storeUuidInCache(this.uuid);

        OffersLog.d(LOG_TAG, "Using new UUID: " + this.uuid);

        return this.uuid;

    }

    private String retrieveUuidFromCache() {
        try {
            Object uuidFromCache = cache.getCacheItemForId(CACHE_KEY_USERID);
            if (uuidFromCache == null) {
                // Throwing routes a missing entry into the shared catch. A non-String item fails
                // the cast and also yields null.
                throw new IllegalArgumentException("No user id item in cache");
            }
            return (String) uuidFromCache;
        } catch (Throwable t) {
            OffersLog.e(LOG_TAG, "Exception thrown when trying to retrieve the UUID from the cache: " + t);
            return null;
        }
    }

    private void storeUuidInCache(String uuid) {
        try {
            cache.replaceCacheItemForId(CACHE_KEY_USERID, uuid, defaultUUIDExpiryDate());
        } catch (Throwable t) {
            OffersLog.e(LOG_TAG, "Failed to store the UUID in the cache: " + t);
        }
    }

    private String generateUuid() {
        return UUID.randomUUID().toString();
    }

    private Date defaultUUIDExpiryDate() {
        Date d = new Date();
        // 730 days adds 63,072,000,000 ms to the current time.
        d.setTime(d.getTime() + DEFAULT_UUID_CACHE_EXPIRATION_TIME_MILLIS);
        return d;
    }

    private void cacheAdvertisingIdentifier() {

        // Cleared first so that a failed or limited lookup yields null, not the previous id.
        idfa = null;

        AdvertisingIdClient.Info adInfo = null;
        try {
            // This call blocks, and throws when run on the main thread; any Throwable leaves
            // adInfo null.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Failed to obtain advertiser id from Google Play Services: " + t);
        }

        if (adInfo != null) {
            if (!adInfo.isLimitAdTrackingEnabled()) {
                idfa = adInfo.getId();
                Log.d(LOG_TAG, "Advertising id: " + idfa);
            }
            else {
                Log.d(LOG_TAG, "Advertising id disabled");
            }
        }

    }

}
