/*
 * A minimal host activity for the offers library. It stores the server address from its intent,
 * then starts a session that uses the activity as both listener and context. When offers are
 * available it shows the bubble UI over itself. Pause, resume, save-state, configuration-change
 * and destroy are all forwarded to the session.
 */
package com.velteno.liboffers.example;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.Offers;
import com.velteno.liboffers.utils.SharedPreferencesUtils;

/**
 * A game's part: it starts an offers session, lays the offers over itself once they are
 * available, and forwards its lifecycle. The offers server address comes in the intent extra
 * "offersServer".
 */
public class ExampleGameActivity extends Activity implements OfferSessionListener {

    /**
     * Set in onCreate, so each later callback depends on onCreate having run first.
     */
    private OfferSession offerSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this)); // the game's own screen

        // The address is written to the "offers" preferences before initialiseSession is called. A
        // missing intent extra stores null.
        SharedPreferencesUtils.setString(this, "offers", "offersServer", getIntent().getStringExtra("offersServer"));
        offerSession = Offers.initialiseSession(this, "default", OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY, this);
    }

    @Override
    public void offersAvailable() {
        System.out.println("game: offers available, showing them");
        // The LOW interval has value 1, so the bubbles update on every 60Hz frame.
        offerSession.activateUIOverActivity(this, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT,
                OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
    }

    @Override
    public void offersFailedWithReason(String reason) {
        System.out.println("game: no offers: " + reason);
    }

    @Override
    protected void onPause() {
        super.onPause();
        offerSession.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        offerSession.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        offerSession.onSaveInstanceState(this, outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        offerSession.onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onDestroy() {
        // The session is closed before the activity's own teardown runs.
        offerSession.closeSession();
        super.onDestroy();
    }
}
