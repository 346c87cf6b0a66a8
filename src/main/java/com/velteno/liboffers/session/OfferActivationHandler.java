package com.velteno.liboffers.session;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPoster;

import java.util.HashMap;

/**
 * Opens what an offer points to (a store page or a web link) and says whether the user should
 * confirm that first.
 */
public interface OfferActivationHandler {

    public enum DialogType {
        DIALOG_TYPE_NOT_REQUIRED,
        DIALOG_TYPE_OPEN_URL
    }

    public void activateOffer(Offer offer, HashMap<String, Object> targetedEventData);

    public DialogType isDialogRequiredForOffer(Offer offer);

    public void setAnalyticsPoster(AnalyticsPoster analyticsPoster);
}
