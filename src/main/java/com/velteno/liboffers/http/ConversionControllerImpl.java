/*
 * Sends start and store conversion events to a tracking server through a REST service. It writes
 * success, result and reason into the caller's container instead of returning a value or throwing.
 * Each post builds a fresh service controller from the current server URL, so a URL change reaches
 * the next post even before any controller exists. Argument checks throw IllegalArgumentException,
 * but every error from the service is caught.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.http.REST.Restlet.ConversionRestletServiceController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;

import java.net.HttpURLConnection;

import org.androidannotations.annotations.EBean;
import org.restlet.resource.ResourceException;

@EBean
public class ConversionControllerImpl implements ConversionController {

    /**
     * Used until updateConversionServerUrl replaces it.
     */
    private String conversionServerUrl = "http://tracker.example/ConversionTracker/";
    /**
     * Null until the first post; createRESTServiceController replaces it on every post.
     */
    private ConversionRESTService conversionRESTServiceController;

    private void createRESTServiceController() {
        conversionRESTServiceController = new ConversionRestletServiceController();
        conversionRESTServiceController.initialiseWithURL(conversionServerUrl);
    }

    public void updateConversionServerUrl(String url){
        // A null url throws NullPointerException here. An identical url returns early without
        // touching the controller.
        if (url.compareTo(conversionServerUrl) == 0) {
            return; //no change
        }

        // Re-points the current controller now; the next post replaces it anyway with one built
        // from the stored url.
        if (conversionRESTServiceController != null) {
            conversionRESTServiceController.initialiseWithURL(url);
        }

        conversionServerUrl = url;
    }

    public void postStartEvent(CallbackContainer<ConversionResponse> container, String trackingId, String bundleId) {
        if (container == null) {
            throw new IllegalArgumentException("No callbackContainer");
        }
        if (trackingId == null || trackingId.isEmpty()) {
            throw new IllegalArgumentException("No trackingId");
        }
        if (bundleId == null || bundleId.isEmpty()) {
            throw new IllegalArgumentException("No target bundle ID");
        }

        createRESTServiceController();

        ConversionResponse response = null;
        // Stays 0 unless the service threw a ResourceException, so only that exception type can
        // reach the not-found branch.
        int status = 0;
        try {
            response = conversionRESTServiceController.startEvent(trackingId, bundleId);
        } catch (Throwable t) {
            if ((t instanceof ResourceException)) {
                status = ((ResourceException) t).getStatus().getCode();
            }

            // The reason is set even for a 404; the branch below clears it again.
            container.setReason(t.getLocalizedMessage());
        }

        // Not found counts as success with no result and no reason, unlike any other failure.
        if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            container.setSuccess(true);
            container.setReason(null);
            container.setResult(null);
            return;
        }

        // A null response with no exception marks failure but leaves whatever reason the container
        // already held.
        if (response == null) {
            container.setSuccess(false);
            container.setResult(null);
        } else {
            container.setSuccess(true);
            container.setResult(response);
            container.setReason(null);
        }
    }

    /**
     * imageName, splitGroup and affiliateUrl are passed on unchecked and may be null. Unlike
     * postStartEvent, every thrown error, including not found, counts as failure.
     */
    public void postStoreEvent(CallbackContainer<String> container, String trackingId, String lastLaunchedBundleId, String targetAppId, String imageName, String splitGroup, String affiliateUrl) {
        if (container == null) {
            throw new IllegalArgumentException("No callbackContainer");
        }
        if (trackingId == null || trackingId.isEmpty()) {
            throw new IllegalArgumentException("No trackingId");
        }
        if (targetAppId == null || targetAppId.isEmpty()) {
            throw new IllegalArgumentException("No target bundle ID");
        }
        if (lastLaunchedBundleId == null || lastLaunchedBundleId.isEmpty()) {
            throw new IllegalArgumentException("No source bundle ID");
        }
        createRESTServiceController();

        String response = null;
        try {
            response = conversionRESTServiceController.storeEvent(trackingId, lastLaunchedBundleId, targetAppId, imageName, splitGroup, affiliateUrl);
        } catch (Throwable t){
            container.setReason(t.getLocalizedMessage());
        }

        if (response == null) {
            container.setSuccess(false);
            container.setResult(null);
        } else {
            container.setSuccess(true);
            container.setResult(response);
            container.setReason(null);
        }
    }


}
