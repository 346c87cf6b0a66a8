package com.velteno.liboffers.telemetry;

import android.content.Context;

/**
 * Each getInstance_ call returns a new instance. The poster has no injected fields; it gets its
 * context and GoogleAnalytics through init.
 */
public final class GoogleAnalyticsPoster_ extends GoogleAnalyticsPoster {

    private Context context_;

    private GoogleAnalyticsPoster_(Context context) {
        context_ = context;
        init_();
    }

    public static GoogleAnalyticsPoster_ getInstance_(Context context) {
        return new GoogleAnalyticsPoster_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
