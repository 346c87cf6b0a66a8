/*
 * The session's telemetry controller first asks isActivatedByOfferConfig and then calls init,
 * which creates a tracker and records which of the two streams are on. Every log method goes
 * through sendEvent or sendScreenView. Each of those returns silently until init has run and when
 * its own stream is off, so events logged before a config arrives are dropped rather than queued.
 * flushEvents pushes out the hits the Google Analytics library still holds locally.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.utils.OffersLog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.androidannotations.annotations.EBean;

/**
 * Posts the offer events to Google Analytics, on the tracker of the config's googleAccount. Every
 * event becomes an event hit in the "offers" category, labelled with the offer's name (or the url,
 * game id or bundle it concerns) when the config enables events ("e"); a display also becomes a
 * screen view named after the offer when it enables page views ("v").
 */
@EBean
public class GoogleAnalyticsPoster implements AnalyticsPoster {

    private static final String EVENT_CATEGORY = "offers";

    /**
     * This is kept only so that flushEvents can dispatch the locally stored hits.
     */
    private GoogleAnalytics googleAnalytics;
    /**
     * This stays null until init runs, and both send helpers skip while it is.
     */
    private Tracker tracker;
    private boolean eventsEnabled;
    private boolean pageViewsEnabled;

    @Override
    public boolean isActivatedByOfferConfig(OfferConfig offerConfig) {
        // The poster is active if either stream is on. init keeps the two flags apart, so with
        // events off and page views on, a display sends only the screen view and every other log
        // call sends nothing.
        return offerConfig.telemetryStreamsGoogleEventsEnabled() || offerConfig.telemetryStreamsGooglePageViewsEnabled();
    }

    /**
     * Called each time the telemetry streams change; a new tracker is made for the config's
     * googleAccount.
     */
    public void init(OfferConfig offerConfig, Context context, GoogleAnalytics googleAnalytics) {
        OffersLog.d("Offers", "GoogleAnalyticsPoster - init [account " + offerConfig.getGoogleAccount() + "]");
        this.googleAnalytics = googleAnalytics;
        // Each init replaces the tracker, so hits after a config change go to the new config's
        // account.
        this.tracker = googleAnalytics.newTracker(offerConfig.getGoogleAccount());
        this.eventsEnabled = offerConfig.telemetryStreamsGoogleEventsEnabled();
        this.pageViewsEnabled = offerConfig.telemetryStreamsGooglePageViewsEnabled();
    }

    private void sendEvent(String action, String label) {
        if (tracker == null || !eventsEnabled) {
            return;
        }
        tracker.send(new HitBuilders.EventBuilder(EVENT_CATEGORY, action).setLabel(label).build());
    }

    private void sendScreenView(String screenName) {
        if (tracker == null || !pageViewsEnabled) {
            return;
        }
        // The screen name is set on the tracker itself, so it stays on the tracker's later hits
        // until it is set again.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    // ===========================================================================
    // Analytics Events
    // ===========================================================================

    @Override
    public void logDisplayEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        // The event and the screen view check their own flags independently, so a display can give
        // both hits, one of them or neither.
        sendEvent("display", offer.getName());
        sendScreenView(offer.getName());
    }

    @Override
    public void logReleaseEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        sendEvent("release", offer.getName());
    }

    @Override
    public void logCloseEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        sendEvent("close", offer.getName());
    }

    @Override
    public void logActivateEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        sendEvent("activate", offer.getName());
    }

    @Override
    public void logAppstoreOpenEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        sendEvent("appstoreopen", offer.getName());
    }

    @Override
    public void logWebpageOpenEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        sendEvent("webpageopen", offer.getName());
    }

    @Override
    public void logInterstitialOpenEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        sendEvent("interstitialopen", offer.getName());
    }

    @Override
    public void logInterstitialCloseEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        sendEvent("interstitialclose", offer.getName());
    }

    @Override
    public void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        sendEvent("interstitialclickthru", offer.getName());
    }

    @Override
    public void logEmbedOpenForUrl(String url) {
        sendEvent("embedopen", url);
    }

    @Override
    public void logEmbedCloseForUrl(String url) {
        sendEvent("embedclose", url);
    }

    @Override
    public void logEmbedActivateForGameId(String gameId) {
        sendEvent("embedactivategame", gameId);
    }

    @Override
    public void logEmbedActivateForUrl(String url) {
        sendEvent("embedactivateurl", url);
    }

    @Override
    public void logEmbedActivateForFacebook() {
        // No label is passed, so only the action tells the Facebook and Twitter activations apart.
        sendEvent("embedactivatefacebook", null);
    }

    @Override
    public void logEmbedActivateForTwitter() {
        sendEvent("embedactivatetwitter", null);
    }

    @Override
    public void logSessionStartEventWithData(HashMap<String, String> data) {
        // The session logs this once, after its first config, and that config has already set the
        // flags through init.
        sendEvent("sessionstart", null);
    }

    /**
     * The data is the one ConversionAnalyticsPoster reports: labelled with the converted offer's
     * targetBundleId.
     */
    @Override
    public void logPurchaseConversionEventWithData(HashMap<String, Object> data) {
        // A data map without the target bundle key gives a null label, and the event is still
        // sent.
        sendEvent("purchaseconversion", (String) data.get(ConversionAnalyticsPoster.KEY_TARGET_BUNDLE_ID));
    }

    @Override
    public void flushEvents() {
        // Before the first init there is no GoogleAnalytics instance, so flushing does nothing.
        if (googleAnalytics != null) {
            googleAnalytics.dispatchLocalHits();
        }
    }
}
