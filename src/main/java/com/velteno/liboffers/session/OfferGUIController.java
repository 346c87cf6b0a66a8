/*
 * Sits between a session and one GUI instance. It creates the GUI on activation, forwards
 * lifecycle, frame-interval, update-method and data-update calls to it while it exists, and passes
 * the GUI's data requests back to the session. The session is held only weakly, so each
 * OfferGuiSession method falls back to false, zero or null once it is gone. The GUI reference
 * doubles as the active flag: it is set on activation and cleared when creation fails or
 * deactivation completes.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.OfferGuiImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class OfferGUIController implements OfferGuiSession, OfferGuiDeactivateListener{
    private static final String LOG_TAG = OfferGUIController.class.getSimpleName();
    /**
     * Held weakly, so this controller does not keep the session reachable; each forwarding method
     * below must cope with get() returning null.
     */
    private final WeakReference<OfferGuiSession> sessionHandler;
    /**
     * Non-null exactly while a GUI exists; isUIActive reads it as the active flag.
     */
    private OfferGui offerGUI;
    private OfferSession.OffersFrameInterval frameInterval;
    private OfferSession.OffersUpdateMethod updateMethod;
    /**
     * Starts as an empty reference, so get() returns null before activateUIOverActivity stores a
     * delegate.
     */
    private WeakReference<OfferGUIControllerDelegate> delegate = new WeakReference<OfferGUIControllerDelegate>(null);

    public OfferGUIController (OfferGuiSession sessionHandler){
        this.sessionHandler = new WeakReference<OfferGuiSession>(sessionHandler);
        frameInterval = OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
        updateMethod = OfferSession.OffersUpdateMethod.TIMER;
    }

    public void activateUIOverActivity(Activity activity, OfferConfig offerConfig, String themeName,
                                       OfferSession.OffersCorner startingCorner, OfferGUIControllerDelegate delegate,
                                       OfferGuiTelemetryHandler telemetryHandler)
    {
        // The delegate is replaced on every call, even when a GUI already exists and nothing else
        // happens.
        this.delegate = new WeakReference<OfferGUIControllerDelegate>(delegate);
        // A second activation while a GUI exists is ignored, so the later call's config, theme,
        // corner and telemetry handler are not applied.
        if (offerGUI == null) {
            try {
                Context appContext = activity.getApplicationContext();
                offerGUI = new OfferGuiImpl(appContext);
                // Passes this controller as the session handler, so GUI requests route through the
                // weak-reference forwarding methods below.
                offerGUI.initialise(offerConfig,themeName,this, telemetryHandler);
                // Uses the stored frame interval, so a value set before activation takes effect
                // here.
                offerGUI.startDrawingOverActivity(activity,startingCorner,frameInterval);
            } catch (Throwable throwable) {
                OffersLog.e(LOG_TAG, "Failed to create Offers GUI: " + throwable);
                // Any failure, including one from initialise or startDrawingOverActivity, leaves
                // no GUI, so isUIActive reports false and later forwarded calls are skipped.
                offerGUI = null;
            }
        }
    }

    public void deactivateUI(boolean immediate)
    {
        // Needs a GUI to exist; this controller is passed as the listener, and its
        // deactivateUIComplete is what clears the GUI.
        offerGUI.deactivateUiWithListener(this, immediate);
    }

    @Override
    public void deactivateUIComplete() {
        // Until this runs, isUIActive stays true even though deactivation has begun.
        OffersLog.d(LOG_TAG, "GUI deactivation transition complete");
        // Fully release GUI for GC
        offerGUI = null;
    }

    public boolean isUIActive() {
        return offerGUI != null;
    }

    public OfferSession.OffersFrameInterval frameInterval() {
        return frameInterval;
    }

    public void setFrameInterval(OfferSession.OffersFrameInterval value) {
        if (offerGUI != null) {
            offerGUI.setFrameInterval(value);
        }
        // Stored whether or not a GUI exists, so a later activation starts drawing with this
        // value.
        frameInterval = value;
    }

    public OfferSession.OffersUpdateMethod updateMethod() {
        return updateMethod;
    }

    public void setUpdateMethod(OfferSession.OffersUpdateMethod value) {
        if (offerGUI != null) {
            offerGUI.setUpdateMethod(value);
        }
        // Kept here even with no GUI, so updateMethod() reports the last value set.
        updateMethod = value;
    }

    public void offerDataUpdatedWithConfig(OfferConfig config)
    {
        // Updates arriving with no GUI are dropped, not queued.
        if (offerGUI != null){
            offerGUI.offerDataUpdatedWithConfig(config);
        }
    }

    public void offerImageDataUpdated()
    {
        if (offerGUI != null){
            offerGUI.offerImageDataUpdated();
        }
    }


    public void onConfigurationChanged(Activity activity, Configuration newConfig){
        OffersLog.d("Offers", "onConfigurationChanged");
        if (offerGUI != null) {
            offerGUI.onConfigurationChanged(activity, newConfig);
        }
    }

    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState){
        // We don't handle this
    }

    public void onSaveInstanceState(Activity activity, Bundle outState){
        OffersLog.d("Offers", "onSaveInstanceState");
        // The key is written only when a GUI exists; otherwise it is absent, and Bundle.getBoolean
        // would return its default of false.
        if (isUIActive()) {
            outState.putBoolean("offerUIWasActive", true);
            offerGUI.onSaveInstanceState(activity, outState);
        }
    }

    public void onPause(){
        // Lifecycle calls are forwarded only while a GUI exists.
        if (offerGUI != null) {
            offerGUI.onPause();
        }
    }

    public void onResume(){

        if (offerGUI != null) {
            offerGUI.onResume();
        }
    }

    /**
     * OfferGuiSession methods, forwarded to the session handler
     */
    @Override
    public boolean offerDataAvailable() {
        // The weak reference is read once into a local, so the null check and the call use the
        // same object.
        OfferGuiSession _sessionHandler = sessionHandler.get();
        if (_sessionHandler != null) {
            return _sessionHandler.offerDataAvailable();
        }
        // Once the session is gone, the GUI sees no offer data available.
        return false;
    }

    @Override
    public int remainingNewOffersToDisplay() {
        OfferGuiSession _sessionHandler = sessionHandler.get();
        if (_sessionHandler != null) {
            return _sessionHandler.remainingNewOffersToDisplay();
        }
        return 0;
    }

    @Override
    public boolean hasOfferBeenDisplayed(String offerId) {
        OfferGuiSession _sessionHandler = sessionHandler.get();
        if (_sessionHandler != null) {
            return _sessionHandler.hasOfferBeenDisplayed(offerId);
        }
        return false;
    }

    @Override
    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> offerIdFilter) {
        OfferGuiSession _sessionHandler = sessionHandler.get();
        if (_sessionHandler != null) {
            return _sessionHandler.nextOfferDataFromListUsingFilter(offerIdFilter);
        }
        // Callers get null once the session is gone.
        return null;
    }

    @Override
    public boolean areOffersWithCountReadyInOrder(Integer offersCount, ArrayList<String> offerIdFilter) {
        OfferGuiSession _sessionHandler = sessionHandler.get();
        if (_sessionHandler != null) {
            return _sessionHandler.areOffersWithCountReadyInOrder(offersCount, offerIdFilter);
        }
        return false;
    }

    @Override
    public OfferConfig getOfferConfig() {
        OfferGuiSession _sessionHandler = sessionHandler.get();
        if (_sessionHandler != null) {
            return _sessionHandler.getOfferConfig();
        }
        return null;
    }

    @Override
    public void activateOfferWithData(Offer offerData, HashMap<String, Object> targetedEventData) {
        OfferGuiSession _sessionHandler = sessionHandler.get();
        if (_sessionHandler != null) {
            // With no session, the activation is dropped without any log entry.
            _sessionHandler.activateOfferWithData(offerData, targetedEventData);
        }
    }

    @Override
    public void offerWasReleasedWithData(Offer offerData, HashMap<String, Object> targetedEventData) {
        OfferGuiSession _sessionHandler = sessionHandler.get();
        if (_sessionHandler != null) {
            _sessionHandler.offerWasReleasedWithData(offerData, targetedEventData);
        }
    }
}
