/*
 * Fans each AnalyticsPoster event out to the list of posters set through setPosterImplementations,
 * writing a debug log line first. It also implements OfferGuiTelemetryHandler by routing the
 * displayed, released, activated and closed callbacks to the matching log methods. Each event
 * method returns early when the list is null, and otherwise calls the same method on every poster
 * in list order. An exception from one poster stops delivery to the posters after it.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.EBean;

/**
 * The controller holds this instance and replaces its poster list whenever the active telemetry
 * streams change.
 */
@EBean
public class AnalyticsPosterProxy implements AnalyticsPoster, OfferGuiTelemetryHandler {

    /**
     * Replaced by reference rather than copied, so the loops iterate the caller's own list.
     */
    List<AnalyticsPoster> allTelemetryStreams;
    /**
     * Becomes true when a session start arrives while the list is null. The event's data is not
     * kept.
     */
    private boolean pendingSessionStartEvent = false;

    /**
     * Starts empty, so events sent before setPosterImplementations reach no poster. The 3 is only
     * the initial ArrayList capacity.
     */
    public AnalyticsPosterProxy() {
        allTelemetryStreams = new ArrayList<AnalyticsPoster>(3);
    }

    /**
     * Accepts null, which makes every event method return right after its log line.
     */
    public void setPosterImplementations(List<AnalyticsPoster> implList) {
        allTelemetryStreams = implList;
    }

    @Override
    public boolean isActivatedByOfferConfig(OfferConfig offerConfig) {
        // Throws on every call. Activation is decided by each concrete poster, and the controller
        // asks only its candidates.
        throw new IllegalStateException("Shouldn't be asking the controller, this is for the concrete implementations");
    }


    // ===========================================================================
    // Analytics Events
    // ===========================================================================

    public void logDisplayEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        // offer.getName() is evaluated for the log line before the null check, so a null offer
        // throws NullPointerException even when there are no posters. The same holds for every
        // offer event below.
        OffersLog.d("Offers", "PostController - logDisplayEventForOffer [offer " + offer.getName() + "]");

        if (allTelemetryStreams == null) {
            return;
        }

        // With the controller's candidates, the Google Analytics poster receives each event before
        // the conversion poster when both are active.
        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logDisplayEventForOffer(offer, additionalVars);
        }
    }

    public void logReleaseEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        OffersLog.d("Offers", "PostController - logReleaseEventForOffer [offer " + offer.getName() + "]");

        if (allTelemetryStreams == null) {
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logReleaseEventForOffer(offer, additionalVars);
        }
    }

    public void logCloseEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        OffersLog.d("Offers", "PostController - logCloseEventForOffer [offer " + offer.getName() + "]");

        if (allTelemetryStreams == null) {
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logCloseEventForOffer(offer, additionalVars);
        }
    }

    public void logActivateEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        OffersLog.d("Offers", "PostController - logActivateEventForOffer [offer " + offer.getName() + "]");

        if (allTelemetryStreams == null) {
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logActivateEventForOffer(offer, additionalVars);
        }
    }

    public void logAppstoreOpenEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        OffersLog.d("Offers", "PostController - logAppstoreOpenEventForOffer [offer " + offer.getName() + "]");

        if (allTelemetryStreams == null) {
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logAppstoreOpenEventForOffer(offer, additionalVars);
        }
    }

    public void logWebpageOpenEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        OffersLog.d("Offers", "PostController - logWebpageOpenEventForOffer [offer " + offer.getName() + "]");

        if (allTelemetryStreams == null) {
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logWebpageOpenEventForOffer(offer, additionalVars);
        }
    }

    public void logInterstitialOpenEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        OffersLog.d("Offers", "PostController - logInterstitialOpenEventForOffer [offer " + offer.getName() + "]");

        if (allTelemetryStreams == null) {
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logInterstitialOpenEventForOffer(offer, additionalVars);
        }
    }

    public void logInterstitialCloseEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        OffersLog.d("Offers", "PostController - logInterstitialCloseEventForOffer [offer " + offer.getName() + "]");

        if (allTelemetryStreams == null) {
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logInterstitialCloseEventForOffer(offer, additionalVars);
        }
    }

    public void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        OffersLog.d("Offers", "PostController - logInterstitialClickThruEventForOffer [offer " + offer.getName() + "]");

        if (allTelemetryStreams == null) {
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logInterstitialClickThruEventForOffer(offer, additionalVars);
        }
    }

    /**
     * A null url is logged as "null" and passed on to the posters unchanged.
     */
    public void logEmbedOpenForUrl(String url) {
        OffersLog.d("Offers", "PostController - logEmbedOpenForUrl [url " + url + "]");

        if (allTelemetryStreams == null) {
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logEmbedOpenForUrl(url);
        }
    }

    public void logEmbedCloseForUrl(String url) {
        OffersLog.d("Offers", "PostController - logEmbedCloseForUrl [url " + url + "]");

        if (allTelemetryStreams == null) {
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logEmbedCloseForUrl(url);
        }
    }


    public void logEmbedActivateForGameId(String gameId) {
        OffersLog.d("Offers", "PostController - logEmbedActivateForGameId [gameId " + gameId + "]");

        if (allTelemetryStreams == null) {
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logEmbedActivateForGameId(gameId);
        }
    }

    public void logEmbedActivateForUrl(String url) {
        OffersLog.d("Offers", "PostController - logEmbedActivateForUrl [url " + url + "]");

        if (allTelemetryStreams == null) {
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logEmbedActivateForUrl(url);
        }
    }

    public void logEmbedActivateForFacebook() {
        OffersLog.d("Offers", "PostController - logEmbedActivateForFacebook");

        if (allTelemetryStreams == null) {
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logEmbedActivateForFacebook();
        }
    }

    public void logEmbedActivateForTwitter() {
        OffersLog.d("Offers", "PostController - logEmbedActivateForTwitter");

        if (allTelemetryStreams == null) {
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logEmbedActivateForTwitter();
        }
    }

    public void logSessionStartEventWithData(HashMap<String, String> data) {
        OffersLog.d("Offers", "PostController - logSessionStartEvent");

        // Unlike every other event, a null list here sets a flag recording that a session start
        // was missed, instead of dropping it silently.
        if (allTelemetryStreams == null) {
            pendingSessionStartEvent = true;
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logSessionStartEventWithData(data);
        }

    }

    public void logPurchaseConversionEventWithData(HashMap<String, Object> data) {
        OffersLog.d("Offers", "PostController - logPurchaseConversionEventWithData");

        // A purchase conversion sent while the list is null reaches no poster and is not retried.
        if (allTelemetryStreams == null) {
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.logPurchaseConversionEventWithData(data);
        }
    }

    public void flushEvents() {
        // No log line is written before the null check, unlike the other event methods.
        if (allTelemetryStreams == null) {
            return;
        }

        for (AnalyticsPoster poster : allTelemetryStreams) {
            poster.flushEvents();
        }
    }

    // ===========================================================================
    // Offer GUI Telemetry Handler
    // ===========================================================================

    @Override
    public void offerWasDisplayedWithData(Offer offer, HashMap<String, Object> additionalData) {
        // Each GUI callback delegates to its log method, so it gets the same log line, null check
        // and fan-out.
        logDisplayEventForOffer(offer, additionalData);
    }

    @Override
    public void offerWasReleasedWithData(Offer offer, HashMap<String, Object> additionalData) {
        logReleaseEventForOffer(offer, additionalData);
    }

    @Override
    public void offerWasActivatedWithData(Offer offer, HashMap<String, Object> additionalData) {
        logActivateEventForOffer(offer, additionalData);
    }

    @Override
    public void offerWasClosedWithData(Offer offer, HashMap<String, Object> additionalData) {
        logCloseEventForOffer(offer, additionalData);
    }
}
