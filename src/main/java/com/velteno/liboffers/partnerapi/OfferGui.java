package com.velteno.liboffers.partnerapi;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.OfferConfig;

/**
 * The OfferGui is a mildly bespoke interface designed to be implemented by the private offer GUI implementation.
 * It is then wrapped by the OfferGUIController.
 */
public interface OfferGui {

    /**
     *
     * @param offerConfig the parsed offer config
     * @param themeDescriptor the name of the theme requested
     * @param sessionHandler the object which will respond to requests from the GUI regarding offer data, etc.
     * @param telemetryHandler the object which will post telemetry events for the offers displayed by the GUI
     */
    public void initialise(OfferConfig offerConfig,
            String themeDescriptor,
            OfferGuiSession sessionHandler,
            OfferGuiTelemetryHandler telemetryHandler);

    /**
     * Called only while a GUI exists, whenever new offer config arrives.
     */
    public void offerDataUpdatedWithConfig(OfferConfig config);
    public void offerImageDataUpdated();

    /**
     * The controller calls this right after initialise, passing the frame interval it has stored,
     * which may have been set before the GUI existed.
     */
    public void startDrawingOverActivity(Activity activity,
                                         OfferSession.OffersCorner startingCorner,
                                         OfferSession.OffersFrameInterval frameInterval);
    public void pauseDrawing();
    public void resumeDrawing();

    /**
     * The controller keeps its reference until the listener's deactivateUIComplete is called, so
     * an implementation must call it once the transition ends.
     */
    public void deactivateUiWithListener(OfferGuiDeactivateListener deactivateListener, boolean immediate);
    public void removeView();

    public OfferSession.OffersFrameInterval frameInterval();
    public void setFrameInterval(OfferSession.OffersFrameInterval frameInterval);

    public OfferSession.OffersUpdateMethod updateMethod();
    public void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod);

    public boolean isUIActive();

    /**
     * Called only while the UI is active, after the controller has written offerUIWasActive into
     * the same bundle.
     */
    public void onSaveInstanceState(Activity activity, Bundle outState);
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);
    public void onConfigurationChanged(Activity activity, Configuration newConfig);

    public void onPause();
    public void onResume();

}
