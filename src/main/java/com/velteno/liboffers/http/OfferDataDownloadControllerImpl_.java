/*
 * Subclass that wires the context and a UuidManager_ instance into the fields the base class
 * reads. It moves downloadOfferData onto BackgroundExecutor, so the call returns at once and the
 * work runs on a worker thread.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.user.UuidManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class OfferDataDownloadControllerImpl_ extends OfferDataDownloadControllerImpl {
    private Context context_;

    private OfferDataDownloadControllerImpl_(Context context) {
        this.context_ = context;
        init_();
    }

    public static OfferDataDownloadControllerImpl_ getInstance_(Context context) {
        return new OfferDataDownloadControllerImpl_(context);
    }

    /**
     * rebind runs this again, so it replaces the uuid manager with a fresh getInstance_ result as
     * well as the context.
     */
    private void init_() {
        uuidManager = UuidManager_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public void downloadOfferData(final String baseUrl, final OfferSession.StoreType storeType, final OfferDataDownloadControllerListener listener, final String countryCode, final String underAge) {

        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    OfferDataDownloadControllerImpl_.super.downloadOfferData(baseUrl, storeType, listener, countryCode, underAge);
                } catch (Throwable e) {
                    // Anything escaping the base method goes to the default uncaught-exception
                    // handler instead of being dropped on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
