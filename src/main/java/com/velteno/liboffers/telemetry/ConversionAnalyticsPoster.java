package com.velteno.liboffers.telemetry;

import android.content.Context;
import android.os.Handler;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Posts to the conversion tracker: the start event on a session start and the store event when an
 * app store is opened for an offer. The user's UUID is the tracking id and this app's package the
 * source bundle. A conversion the start event's response tells of is reported back through the
 * proxy's purchase conversion event. All other events are ignored.
 */
@EBean
public class ConversionAnalyticsPoster implements AnalyticsPoster {

    private static final String LOG_TAG = "Offers";

    // Keys of the purchase conversion event's data
    public static final String KEY_SOURCE_BUNDLE_ID = "sourceBundleId";
    public static final String KEY_TARGET_BUNDLE_ID = "targetBundleId";
    public static final String KEY_IMAGE_NAME = "imageName";
    public static final String KEY_SPLIT_GROUP = "splitGroup";

    @RootContext
    Context context;

    @Bean
    UuidManager uuidManager;

    private ConversionController conversionController;
    private AnalyticsPosterProxy posterProxy;

    /**
     * Taken from the config that activates this poster; handed to the controller before each post.
     */
    private volatile String conversionServerUrl;

    /**
     * The controller asks this, with the new config, just before it calls init, so the config's
     * conversion server url is kept here.
     */
    @Override
    public boolean isActivatedByOfferConfig(OfferConfig offerConfig) {
        boolean activated = offerConfig.telemetryStreamsConversionEnabled();
        if (activated) {
            conversionServerUrl = offerConfig.getConversionServerUrl();
        }
        return activated;
    }

    public void init(ConversionController conversionController, AnalyticsPosterProxy posterProxy) {
        this.conversionController = conversionController;
        this.posterProxy = posterProxy;
    }

    private void updateConversionServerUrl() {
        if (conversionServerUrl != null) {
            conversionController.updateConversionServerUrl(conversionServerUrl);
        }
    }

    // ===========================================================================
    // Posting (off the main thread)
    // ===========================================================================

    /**
     * Posts the start event; a conversion in the response is reported on the main thread.
     */
    @Background
    void postStartEvent() {
        try {
            updateConversionServerUrl();
            CallbackContainer<ConversionResponse> container = new CallbackContainer<ConversionResponse>();
            conversionController.postStartEvent(container, uuidManager.getUuid(), context.getPackageName());

            if (!container.isSuccess()) {
                OffersLog.e(LOG_TAG, "ConversionAnalyticsPoster - start event failed [reason " + container.getReason() + "]");
                return;
            }

            final ConversionResponse response = container.getResult();
            if (response != null && Boolean.TRUE.equals(response.getConversion())) {
                OffersLog.d(LOG_TAG, "ConversionAnalyticsPoster - conversion [" + response.getTargetBundleId() + "]");
                final HashMap<String, Object> data = new HashMap<String, Object>();
                data.put(KEY_SOURCE_BUNDLE_ID, response.getSourceBundleId());
                data.put(KEY_TARGET_BUNDLE_ID, response.getTargetBundleId());
                data.put(KEY_IMAGE_NAME, response.getImageName());
                data.put(KEY_SPLIT_GROUP, response.getSplitGroup());

                final AnalyticsPosterProxy proxy = posterProxy;
                Handler mainHandler = new Handler(context.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        proxy.logPurchaseConversionEventWithData(data);
                    }
                });
            }
        } catch (Throwable t) {
            OffersLog.e(LOG_TAG, "ConversionAnalyticsPoster - failed to post start event: " + t);
        }
    }

    @Background
    void postStoreEvent(String targetBundleId, String imageName, String splitGroup, String affiliateUrl) {
        try {
            updateConversionServerUrl();
            CallbackContainer<String> container = new CallbackContainer<String>();
            conversionController.postStoreEvent(container, uuidManager.getUuid(), context.getPackageName(),
                    targetBundleId, imageName, splitGroup, affiliateUrl);

            if (!container.isSuccess()) {
                OffersLog.e(LOG_TAG, "ConversionAnalyticsPoster - store event failed [reason " + container.getReason() + "]");
            }
        } catch (Throwable t) {
            OffersLog.e(LOG_TAG, "ConversionAnalyticsPoster - failed to post store event: " + t);
        }
    }


    // ===========================================================================
    // Analytics Events
    // ===========================================================================

    @Override
    public void logSessionStartEventWithData(HashMap<String, String> data) {
        postStartEvent();
    }

    /**
     * The image name is the one the GUI's event data carries: the image the bubble showed.
     */
    @Override
    public void logAppstoreOpenEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
        postStoreEvent(offer.getTargetBundleId(), (String) additionalVars.get(KEY_IMAGE_NAME), offer.getSplitGroup(), offer.getAffiliateRedirectUrl());
    }

    @Override
    public void logDisplayEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
    }

    @Override
    public void logReleaseEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
    }

    @Override
    public void logCloseEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
    }

    @Override
    public void logActivateEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
    }

    @Override
    public void logWebpageOpenEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
    }

    @Override
    public void logInterstitialOpenEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
    }

    @Override
    public void logInterstitialCloseEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
    }

    @Override
    public void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String, Object> additionalVars) {
    }

    @Override
    public void logEmbedOpenForUrl(String url) {
    }

    @Override
    public void logEmbedCloseForUrl(String url) {
    }

    @Override
    public void logEmbedActivateForGameId(String gameId) {
    }

    @Override
    public void logEmbedActivateForUrl(String url) {
    }

    @Override
    public void logEmbedActivateForFacebook() {
    }

    @Override
    public void logEmbedActivateForTwitter() {
    }

    /**
     * The conversion tracker already knows of the conversions it reports.
     */
    @Override
    public void logPurchaseConversionEventWithData(HashMap<String, Object> data) {
    }

    /**
     * Events are posted as they happen; nothing is held back.
     */
    @Override
    public void flushEvents() {
    }
}
