/*
 * Contract for one telemetry stream. isActivatedByOfferConfig reports whether a config enables the
 * stream, and the remaining methods record offer, embed, session and purchase events, with
 * flushEvents to push out what has been recorded.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.HashMap;

public interface AnalyticsPoster {

    /**
     * The controller asks each candidate poster this to decide which posters it initialises and
     * passes to the proxy. The proxy's own implementation throws.
     */
    public boolean isActivatedByOfferConfig(OfferConfig offerConfig);

    // ==================================================================
    // Analytics Events
    // ==================================================================

    public void logDisplayEventForOffer(Offer offer, HashMap<String, Object> additionalVars);

    /**
     * Offer events take the offer together with a map of extra values that the proxy passes
     * through unchanged.
     */
    public void logReleaseEventForOffer(Offer offer, HashMap<String, Object> additionalVars);

    public void logCloseEventForOffer(Offer offer, HashMap<String, Object> additionalVars);

    public void logActivateEventForOffer(Offer offer, HashMap<String, Object> additionalVars);

    public void logAppstoreOpenEventForOffer(Offer offer, HashMap<String, Object> additionalVars);

    public void logWebpageOpenEventForOffer(Offer offer, HashMap<String, Object> additionalVars);

    public void logInterstitialOpenEventForOffer(Offer offer, HashMap<String, Object> additionalVars);

    public void logInterstitialCloseEventForOffer(Offer offer, HashMap<String, Object> additionalVars);

    public void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String, Object> additionalVars);

    public void logEmbedOpenForUrl(String url);

    public void logEmbedCloseForUrl(String url);

    public void logEmbedActivateForGameId(String gameId);

    public void logEmbedActivateForUrl(String url);

    public void logEmbedActivateForFacebook();

    public void logEmbedActivateForTwitter();

    /**
     * Session start data is a map of strings, unlike the Object-valued maps of the other data
     * events.
     */
    public void logSessionStartEventWithData(HashMap<String, String> data);

    public void logPurchaseConversionEventWithData(HashMap<String, Object> data);

    /**
     * The proxy forwards this call to each active poster, and logs nothing for it.
     */
    public void flushEvents();
}
