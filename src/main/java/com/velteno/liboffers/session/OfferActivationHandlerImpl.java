package com.velteno.liboffers.session;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPoster;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class OfferActivationHandlerImpl implements OfferActivationHandler {

    private static final String LOG_TAG = OfferActivationHandlerImpl.class.getSimpleName();

    private static final String URL_CRYSTAL_PREFIX = "crystal-http";
    private static final String URL_OFFERS_PREFIX = "offers-http";
    private static final String URL_HTTP_PREFIX = "http";

    /**
     * Injected by AndroidAnnotations. It need not be an Activity, which is why openUrlIntent adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    @RootContext
    Context context;
    // May be null if no analytics required
    private AnalyticsPoster analyticsPoster;

    /**
     * Open Google Play store for a specified bundle Id
     * @param offer offer to open, its targetBundleId will define which app to open
     * @param targetedEventData data posted with the analytics event
     */
    private void openGooglePlayStoreForOffer(Offer offer, HashMap<String, Object> targetedEventData) {

        String marketUrl = String.format("market://details?id=%s",offer.getTargetBundleId());
        // If no app handles market: links, startActivity throws ActivityNotFoundException and the
        // web store page is opened instead. A failure there propagates to activateOffer.
        try {
            openUrlIntent(marketUrl);
        } catch (ActivityNotFoundException e) {
            openUrlIntent("http://play.google.com/store/apps/details?id=" + offer.getTargetBundleId());
        }
        // post analytics event
        if (analyticsPoster != null) {
            // Reached only if one of the two intents started. The event is the same for both.
            analyticsPoster.logAppstoreOpenEventForOffer(offer, targetedEventData);
        }
    }

    /**
     * Open Amazon store for a specified bundle Id
     * @param offer offer to open, its targetBundleId will define which app to open
     * @param targetedEventData data posted with the analytics event
     */
    private void openAmazonStoreForOffer(Offer offer, HashMap<String, Object> targetedEventData) {
        String marketUrl = String.format("amzn://apps/android?p=%s",offer.getTargetBundleId());
        try {
            openUrlIntent(marketUrl);
        } catch (ActivityNotFoundException e) {
            openUrlIntent("http://www.amazon.com/gp/mas/dl/android?p=" + offer.getTargetBundleId());
        }
        // post analytics event
        if (analyticsPoster != null) {
            analyticsPoster.logAppstoreOpenEventForOffer(offer, targetedEventData);
        }
    }

    private void openUrlIntent(String urlString) {
        OffersLog.d("Offers", "Opening external URL: " + urlString);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse(urlString));
        // Required when starting an activity from a non-Activity context, where startActivity
        // throws without it.
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(viewIntent);
    }


    private void openUrlOffer(Offer offer, HashMap<String, Object> targetedEventData) {
        String strippedUrlString = offer.getHref();

        if (strippedUrlString == null || strippedUrlString.isEmpty()) {
            throw new IllegalArgumentException("Invalid url specified for openURL");
        }
        strippedUrlString = strippedUrlString.replaceFirst("^" + URL_CRYSTAL_PREFIX, URL_HTTP_PREFIX);
        strippedUrlString = strippedUrlString.replaceFirst("^" + URL_OFFERS_PREFIX, URL_HTTP_PREFIX);
        openUrlIntent(strippedUrlString);

        // post analytics event
        if (analyticsPoster != null) {
            // Defaults to index 0 when the caller gave none. Only the index is sent for web opens,
            // and other keys in targetedEventData are dropped.
            Integer offerIndexInDisplayList = 0;
            if (targetedEventData.containsKey("index")) {
                offerIndexInDisplayList = (Integer) targetedEventData.get("index");
            }
            HashMap<String, Object> eventData = new HashMap<String, Object>();
            eventData.put("index", offerIndexInDisplayList);
            analyticsPoster.logWebpageOpenEventForOffer(offer, eventData);
        }
    }

    @Override
    public void activateOffer(Offer offer, HashMap<String, Object> targetedEventData) {
        // Any Throwable, such as an empty href or no browser, is only logged, so activation never
        // throws to the caller. Unknown offer types do nothing.
        try {
            switch (offer.getOfferType()) {
                case OFFER_TYPE_GOOGLEPLAY:
                    openGooglePlayStoreForOffer(offer, targetedEventData);
                    break;
                case OFFER_TYPE_AMAZON:
                    openAmazonStoreForOffer(offer, targetedEventData);
                    break;
                case OFFER_TYPE_HREF:
                    openUrlOffer(offer, targetedEventData);
                    break;
                default:
                    // do nothing
            }
        } catch (Throwable e) {
            OffersLog.e(LOG_TAG, "Failed to activate offer - " + offer + " with error: " + e);
        }
    }

    @Override
    public OfferActivationHandler.DialogType isDialogRequiredForOffer(Offer offer) {
        // if its not a url offer, we don't care if it has any fancy links in it
        if (offer.getOfferType() != Offer.OfferType.OFFER_TYPE_HREF) {
            return DialogType.DIALOG_TYPE_NOT_REQUIRED;
        }
        // "http" also matches "https", so any web link needs the open-URL dialog. Links with other
        // schemes, or none, open without one.
        if (offer.getHref() != null && (offer.getHref().startsWith(URL_CRYSTAL_PREFIX) || offer.getHref().startsWith(URL_OFFERS_PREFIX) || offer.getHref().startsWith(URL_HTTP_PREFIX))) {
            return DialogType.DIALOG_TYPE_OPEN_URL;
        }
        return DialogType.DIALOG_TYPE_NOT_REQUIRED;
    }

    @Override
    public void setAnalyticsPoster(AnalyticsPoster analyticsPoster) {
        this.analyticsPoster = analyticsPoster;
    }
}
