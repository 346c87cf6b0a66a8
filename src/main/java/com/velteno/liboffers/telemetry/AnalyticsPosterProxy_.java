package com.velteno.liboffers.telemetry;

import android.content.Context;

/**
 * Each getInstance_ call returns a new proxy, starting with an empty poster list.
 */
public final class AnalyticsPosterProxy_ extends AnalyticsPosterProxy {

    private Context context_;

    private AnalyticsPosterProxy_(Context context) {
        context_ = context;
        init_();
    }

    public static AnalyticsPosterProxy_ getInstance_(Context context) {
        return new AnalyticsPosterProxy_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
