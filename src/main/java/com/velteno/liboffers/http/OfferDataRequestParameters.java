/*
 * Gathers the values sent with an offer data request. These are the base URL, fixed API and SDK
 * version strings, screen bounds, package name and version, device information, user id, country,
 * default-locale language, age flag and a store name. Fields are public and mutable, and the
 * constructor reads every device and app value once from the given context.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.Locale;

public final class OfferDataRequestParameters {

    public String baseUrl;

    public String screenSize;
    public String apiVersion = "2.1";
    public String sdk;
    public String bundleId;
    public String bundleVersion;
    public String uname;
    public String userId;
    public String countryCode;
    public String languageCode;
    public String storeType;
    public String underAge;

    public OfferDataRequestParameters(Context context, String baseUrl, OfferSession.StoreType storeType, String uuid, String countryCode, String underAge) {
        this.baseUrl = baseUrl;
        this.sdk = "3.2";
        this.screenSize = DeviceUtils.screenBoundsString(context);
        this.bundleId = context.getPackageName();
        this.bundleVersion = DeviceUtils.getApplicationVersion(context);
        this.uname = DeviceUtils.deviceInformation();
        this.userId = uuid;
        this.countryCode = countryCode;
        // Taken from the default locale when the parameters are built; later locale changes are
        // not reflected.
        this.languageCode = Locale.getDefault().getLanguage();
        this.underAge = underAge;
        setStoreType(storeType);
    }

    /**
     * Leaves every field null except apiVersion, for code in this package that fills fields
     * directly.
     */
    OfferDataRequestParameters() {
    }

    /**
     * Maps each of the three known store types to its name. Any other value throws
     * IllegalStateException, and a null one throws NullPointerException from the switch.
     */
    void setStoreType(OfferSession.StoreType storeType) {
        switch (storeType) {
            case STORE_TYPE_GOOGLE_PLAY:
                this.storeType = "googleplay";
                break;
            case STORE_TYPE_AMAZON:
                this.storeType = "amazon";
                break;
            case STORE_TYPE_SAMSUNG:
                this.storeType = "samsung";
                break;
            default:
                throw new IllegalStateException("Unrecognised store type");
        }
    }
}
