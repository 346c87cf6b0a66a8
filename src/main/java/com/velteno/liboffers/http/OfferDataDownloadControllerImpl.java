/*
 * Downloads offer data from a server and reports the outcome to a listener on the main thread. The
 * public entry builds request parameters from the context, the uuid manager's id, the country code
 * and the age flag. The package-private overload then stores the listener weakly, creates a REST
 * controller for those parameters and makes up to a fixed number of attempts. Success passes the
 * data and cache expiry to offerDataDownloaded. Anything else, including exceptions while building
 * parameters, goes to offerDataDownloadFailed. The listener, the REST controller and the failure
 * reason are instance fields replaced on each download.
 */
package com.velteno.liboffers.http;

import android.content.Context;
import android.os.Handler;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.http.REST.OfferDataDownloadResult;
import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.http.REST.Restlet.OfferDataRestletServiceController;
import com.velteno.liboffers.http.utils.HTTPUtils;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Controller which queries the Offers menu server and
 * downloads the data from the Offer menu server. It should
 * then notify the listener provided with the result.
 *
 */
@EBean
public class OfferDataDownloadControllerImpl implements OfferDataDownloadController {

    @RootContext
    Context context;

    @Bean
    UuidManager uuidManager;

    /**
     * Weak, so a pending download does not keep the listener alive. It starts empty, and if the
     * listener is collected before completion the result is only logged.
     */
    private WeakReference<OfferDataDownloadControllerListener> listener = new WeakReference<OfferDataDownloadControllerListener>(null);

    private OfferDataRESTService offerDataRESTServiceController = null;

    /**
     * Message of the most recent failed attempt; null if no attempt of the latest download threw.
     */
    private String downloadFailedReason;

    /**
     * The subclass below overrides this to run it on a background executor.
     */
    @Background
    public void downloadOfferData(
            String baseUrl,
            OfferSession.StoreType storeType,
            OfferDataDownloadControllerListener listener,
            String countryCode,
            String underAge
    ){
        // Catches errors from building parameters and from the overload below. That includes its
        // null-listener check, which throws before setListener, so such a failure goes to the
        // previously stored listener, if any.
        try {
            OffersLog.d("Offers", "Connecting to url " + baseUrl);
            OfferDataRequestParameters requestParameters = new OfferDataRequestParameters(context, baseUrl, storeType, uuidManager.getUuid(), countryCode, underAge);
            downloadOfferData(requestParameters, listener);
        } catch (Throwable t) {
            onOfferDataDownloadFailed("Error downloading Offer data: " + t);
        }
    }

    void downloadOfferData(
    OfferDataRequestParameters requestParameters,
    OfferDataDownloadControllerListener listener
    ) {
        if (listener == null) {
            throw new IllegalArgumentException("Invalid Listener");
        }
        setListener(listener);

        // A new REST controller on every call, so parameters never carry over from an earlier
        // download.
        createRESTServiceController(requestParameters);
        OfferDataDownloadResult result = doDownloadOfferData();
        // Only a result carrying a data container counts as success; the failure branch may
        // receive a null reason.
        if ((result != null) && (result.getOfferDataContainer() != null)) {
            onOfferDataDownloaded(requestParameters.baseUrl, result);
        } else {
            onOfferDataDownloadFailed(downloadFailedReason);
        }
    }

    private void setListener(OfferDataDownloadControllerListener listener) {
        this.listener = new WeakReference<OfferDataDownloadControllerListener>(listener);
    }

    private void createRESTServiceController(OfferDataRequestParameters requestParameters) {
        offerDataRESTServiceController = new OfferDataRestletServiceController(requestParameters);
    }

    /**
     * Makes up to HTTPUtils.DEFAULT_NUMBER_OF_RETRIES attempts and stops at the first result with
     * a data container. A result without one is retried just like a thrown error. For example,
     * with a limit of 3, if attempt 1 throws and attempt 2 succeeds, two calls are made.
     */
    private OfferDataDownloadResult doDownloadOfferData() {
        OfferDataDownloadResult result = null;
        // Cleared first so no reason from an earlier download is reported. Afterwards it holds the
        // message of the last attempt that threw, and stays null if attempts returned empty
        // results without throwing.
        this.downloadFailedReason = null;
        int count = 0;
        do {
            try {
                result = offerDataRESTServiceController.downloadOfferData();
            } catch (Throwable t) {
                OffersLog.e("Offers", "Error downloading offer data (attempt " + (count + 1) + "): " + t);
                this.downloadFailedReason = t.getLocalizedMessage();
            }
        } while (++count < HTTPUtils.DEFAULT_NUMBER_OF_RETRIES && (result == null || result.getOfferDataContainer() == null));
        return result;
    }

    private void onOfferDataDownloaded(String url, final OfferDataDownloadResult result) {
        try {
            OffersLog.d("Offers", "Offer data download complete [URL " + url + "]");
            // The weak reference is read once and the strong value is captured in the runnable,
            // which keeps the listener alive until the posted call runs.
            final OfferDataDownloadControllerListener listener = this.listener.get();
            if (listener != null) {
                OffersLog.d("Offers", "Informing handler of offer data download finished");
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        listener.offerDataDownloaded(result.getOfferDataContainer().getData(), result.getCacheExpiryTime());
                    }
                };
                // Posting to a handler on the main looper makes the listener callback run on the
                // main thread after this method returns.
                Handler mainHandler = new Handler(context.getMainLooper());
                mainHandler.post(runnable);
            } else {
                OffersLog.d("Offers", "Listener not available after offer data download completion");
            }
        } catch (Throwable t) {
            // Errors here, such as while creating the handler, are only logged and the listener is
            // not told.
            OffersLog.e("Offers", "Error occurred whilst calling onOfferDataDownloaded: " + t);
        }
    }

    private void onOfferDataDownloadFailed(final String reason) {
        try {
            OffersLog.d("Offers", "Failed to download offer data [reason " + reason + "]");
            final OfferDataDownloadControllerListener listener = this.listener.get();
            if (listener != null) {
                OffersLog.d("Offers", "Informing listener of offer data download ");
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        listener.offerDataDownloadFailed(reason);
                    }
                };
                Handler mainHandler = new Handler(context.getMainLooper());
                mainHandler.post(runnable);
            } else {
                OffersLog.d("Offers", "Listener not available after offer data download completion");
            }
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error occurred whilst calling onOfferDataDownloadFailed: " + t);
        }
    }
}
