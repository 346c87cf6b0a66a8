package com.velteno.liboffers.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.http.OfferDownloadController;
import com.velteno.liboffers.http.OfferDownloadControllerImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.session.offerlistprovider.OfferListProvider;
import com.velteno.liboffers.telemetry.AnalyticsPostController;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.SharedPreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.api.BackgroundExecutor;

/**
 * The session behind OfferSessionImpl: downloads the offers, answers the GUI about them, owns the
 * GUI controller and activates the offers the user picks. All its callbacks run on the main
 * thread.
 */
@EBean
public class OfferPrivateSession implements OfferGuiSession,
        OfferDownloadController.OfferDownloadControllerListener,
        OfferGUIControllerDelegate {

    private static final String LOG_TAG = "Offers";

    /**
     * Shared preferences file and key of the offers server address.
     */
    private static final String PREFERENCES_FILE = "offers";
    private static final String PREFERENCES_KEY_OFFERS_SERVER = "offersServer";
    /**
     * Prefix of the keys, in the same file, that remember which offers have been displayed.
     */
    private static final String PREFERENCES_KEY_OFFER_DISPLAYED_PREFIX = "offerDisplayed_";

    @RootContext
    Context context;

    @Bean
    OfferDownloadControllerImpl offerDownloadController;

    @Bean
    AnalyticsPostController analyticsPostController;

    @Bean(OfferActivationHandlerImpl.class)
    OfferActivationHandler offerActivationHandler;

    private OfferGUIController offerGUIController;

    private OfferSessionListener sessionListener;
    private String theme;
    private OfferListProvider offerListProvider;

    /**
     * The activity the UI was last activated over; the open-link dialog is shown over it.
     */
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);

    private boolean sessionStartLogged;
    private boolean offersAvailableReported;

    /**
     * Set by annotationsClosedown; callbacks still on their way are then dropped.
     */
    private boolean closedDown;

    @AfterInject
    void afterInject() {
        offerGUIController = new OfferGUIController(this);
        offerActivationHandler.setAnalyticsPoster(analyticsPostController.getAnalyticsPoster());
    }

    // ===========================================================================
    // Session
    // ===========================================================================

    public void init(OfferSessionListener listener, String theme, OfferSession.StoreType store) {
        this.sessionListener = listener;
        this.theme = theme;

        String baseUrl = SharedPreferencesUtils.getString(context, PREFERENCES_FILE, PREFERENCES_KEY_OFFERS_SERVER, Config.OFFERS_SERVER_FALLBACK);
        OffersLog.d(LOG_TAG, "Offers server: " + baseUrl);
        offerDownloadController.startDownload(baseUrl, store, this);
    }

    /**
     * Flushes telemetry and takes the UI down at once.
     */
    public void closeSession() {
        analyticsPostController.getAnalyticsPoster().flushEvents();
        if (isUIActive()) {
            deactivateUI(true);
        }
    }

    /**
     * Cancels the session's background work and drops its beans.
     */
    public void annotationsClosedown() {
        closedDown = true;
        BackgroundExecutor.cancelAll(OfferDownloadControllerImpl.BACKGROUND_TASK_ID, true);
        // Run a second time when closeSession follows a failed init, whose closedown dropped them.
        if (offerDownloadController != null) {
            offerDownloadController.cancelDownload();
        }

        offerDownloadController = null;
        analyticsPostController = null;
        offerActivationHandler = null;
        offerGUIController = null;
        offerListProvider = null;
        sessionListener = null;
    }

    // ===========================================================================
    // UI
    // ===========================================================================

    public boolean isUIActive() {
        return offerGUIController != null && offerGUIController.isUIActive();
    }

    public void activateUIOverActivity(Activity activity, OfferSession.OffersCorner corner, OfferSession.OffersFrameInterval frameInterval) {
        this.activity = new WeakReference<Activity>(activity);
        offerGUIController.setFrameInterval(frameInterval);
        offerGUIController.activateUIOverActivity(activity, getOfferConfig(), theme, corner, this,
                analyticsPostController.getOfferGuiTelemetryHandler());
    }

    public void deactivateUI(boolean immediate) {
        offerGUIController.deactivateUI(immediate);
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        offerGUIController.onSaveInstanceState(activity, outState);
    }

    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        offerGUIController.onRestoreInstanceState(activity, savedInstanceState);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        offerGUIController.onConfigurationChanged(activity, newConfig);
    }

    public void onPause() {
        offerGUIController.onPause();
    }

    public void onResume() {
        offerGUIController.onResume();
    }

    // ===========================================================================
    // OfferGUIControllerDelegate
    // ===========================================================================

    @Override
    public void guiControllerWillTakeOverScreen() {
        OffersLog.d(LOG_TAG, "GUI will take over the screen");
    }

    @Override
    public void guiControllerWillResignScreen() {
        OffersLog.d(LOG_TAG, "GUI will resign the screen");
    }

    // ===========================================================================
    // OfferDownloadControllerListener
    // ===========================================================================

    @Override
    public void offerListProviderDetermined(OfferListProvider offerListProvider) {
        if (closedDown) {
            return;
        }
        this.offerListProvider = offerListProvider;
    }

    @Override
    public void offerDownloaded(Offer offer) {
        OffersLog.d(LOG_TAG, "Offer downloaded: " + offer);
    }

    @Override
    public void offerImageDownloaded(Long offerInternalId, byte[] bytes, String imageName) {
        if (closedDown) {
            return;
        }
        offerGUIController.offerImageDataUpdated();

        // The game hears once, when the first offer is ready to show.
        if (!offersAvailableReported && nextOfferDataFromListUsingFilter(new ArrayList<String>(0)) != null) {
            offersAvailableReported = true;
            sessionListener.offersAvailable();
        }
    }

    @Override
    public void offerDownloadControllerFailed(String reason) {
        if (closedDown) {
            return;
        }
        sessionListener.offersFailedWithReason(reason);
    }

    /**
     * The telemetry streams are set up from the config before the GUI sees it; the session start
     * is posted once, after the first config.
     */
    @Override
    public void offerDataUpdatedWithConfig(OfferConfig offerConfig) {
        if (closedDown) {
            return;
        }
        try {
            analyticsPostController.offerConfigUpdated(offerConfig);
            if (!sessionStartLogged) {
                sessionStartLogged = true;
                analyticsPostController.getAnalyticsPoster().logSessionStartEventWithData(new HashMap<String, String>());
            }
        } catch (Throwable t) {
            OffersLog.e(LOG_TAG, "Failed to update telemetry with offer config: " + t);
        }
        offerGUIController.offerDataUpdatedWithConfig(offerConfig);
    }

    // ===========================================================================
    // OfferGuiSession
    // ===========================================================================

    @Override
    public boolean offerDataAvailable() {
        return !offers().isEmpty();
    }

    /**
     * The offers whose ids have not been recorded as displayed.
     */
    @Override
    public int remainingNewOffersToDisplay() {
        int count = 0;
        for (Offer offer : offers()) {
            if (!hasOfferBeenDisplayed(offer.getId().toString())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean hasOfferBeenDisplayed(String offerId) {
        return SharedPreferencesUtils.getBoolean(context, PREFERENCES_FILE, PREFERENCES_KEY_OFFER_DISPLAYED_PREFIX + offerId, false);
    }

    /**
     * The first offer, in the list provider's order, whose images are loaded and whose id is not
     * in the filter; null if there is none.
     */
    @Override
    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> offerIdFilter) {
        for (Offer offer : offers()) {
            if (offerIdFilter != null && offerIdFilter.contains(offer.getId().toString())) {
                continue;
            }
            if (offer.readyToDisplay()) {
                return offer;
            }
        }
        return null;
    }

    /**
     * Whether the next count offers, in the list provider's order and leaving out those in the
     * filter, all have their images loaded. When fewer are left, those left must be ready; with
     * none left the answer is false.
     */
    @Override
    public boolean areOffersWithCountReadyInOrder(Integer count, ArrayList<String> offerIdFilter) {
        int checked = 0;
        for (Offer offer : offers()) {
            if (checked >= count) {
                break;
            }
            if (offerIdFilter != null && offerIdFilter.contains(offer.getId().toString())) {
                continue;
            }
            if (!offer.readyToDisplay()) {
                return false;
            }
            checked++;
        }
        return checked > 0;
    }

    @Override
    public OfferConfig getOfferConfig() {
        if (offerDownloadController == null) {
            return null;
        }
        return offerDownloadController.getCurrentOfferConfig();
    }

    /**
     * Web links are confirmed with a dialog over the activity the UI was activated over, where
     * the activation handler asks for one.
     */
    @Override
    public void activateOfferWithData(final Offer offer, final HashMap<String, Object> data) {
        final OfferActivationHandler handler = offerActivationHandler;
        if (handler == null) {
            return;
        }
        Activity dialogActivity = activity.get();
        if (handler.isDialogRequiredForOffer(offer) == OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL
                && dialogActivity != null && !dialogActivity.isFinishing()) {
            new AlertDialog.Builder(dialogActivity)
                    .setTitle("Open link")
                    .setMessage("This will open a web page in your browser.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.activateOffer(offer, data);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            handler.activateOffer(offer, data);
        }
    }

    /**
     * Remembers the offer as displayed, across sessions.
     */
    @Override
    public void offerWasReleasedWithData(Offer offer, HashMap<String, Object> data) {
        SharedPreferencesUtils.setBoolean(context, PREFERENCES_FILE, PREFERENCES_KEY_OFFER_DISPLAYED_PREFIX + offer.getId().toString(), true);
    }

    // ===========================================================================
    // Internal Methods
    // ===========================================================================

    private List<Offer> offers() {
        if (offerListProvider == null) {
            return new ArrayList<Offer>(0);
        }
        return offerListProvider.getOffers();
    }
}
