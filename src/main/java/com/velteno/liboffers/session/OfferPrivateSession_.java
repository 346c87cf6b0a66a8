package com.velteno.liboffers.session;

import android.content.Context;

import com.velteno.liboffers.http.OfferDownloadControllerImpl_;
import com.velteno.liboffers.telemetry.AnalyticsPostController_;

/**
 * Found by name by OfferSessionImpl. Each getInstance_ call returns a new session with its own
 * beans.
 */
public final class OfferPrivateSession_
        extends OfferPrivateSession
{

    private Context context_;

    private OfferPrivateSession_(Context context) {
        context_ = context;
        init_();
    }

    public static OfferPrivateSession_ getInstance_(Context context) {
        return new OfferPrivateSession_(context);
    }

    /**
     * Fields must be assigned before afterInject, which reads the activation handler and the
     * analytics controller.
     */
    private void init_() {
        offerDownloadController = OfferDownloadControllerImpl_.getInstance_(context_);
        analyticsPostController = AnalyticsPostController_.getInstance_(context_);
        offerActivationHandler = OfferActivationHandlerImpl_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
