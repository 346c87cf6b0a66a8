/*
 * Builds an AnalyticsPostController for a given context. Every call to getInstance_ makes a new
 * object, fills each injected field from the matching getInstance_ factory, sets rootContext and
 * then runs both post-injection hooks.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.http.ConversionControllerImpl_;
import com.velteno.liboffers.user.UuidManager_;

public final class AnalyticsPostController_ extends AnalyticsPostController {

    private Context context_;

    private AnalyticsPostController_(Context context) {
        context_ = context;
        init_();
    }

    public static AnalyticsPostController_ getInstance_(Context context) {
        return new AnalyticsPostController_(context);
    }

    private void init_() {
        uuidManager = UuidManager_.getInstance_(context_);
        googleAnalyticsPoster = GoogleAnalyticsPoster_.getInstance_(context_);
        conversionAnalyticsPoster = ConversionAnalyticsPoster_.getInstance_(context_);
        conversionController = ConversionControllerImpl_.getInstance_(context_);
        posterProxy = AnalyticsPosterProxy_.getInstance_(context_);
        rootContext = context_;
        // afterInject runs first and resets the proxy to an empty list. The availability check
        // then throws VeltenoDependencyException out of construction if Google Analytics is
        // absent.
        afterInject();
        checkGoogleAnalyticsAvailability();
    }

    /**
     * Repeats the whole initialisation with the new context. It replaces every injected field and
     * resets the candidate list and the proxy's posters.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
