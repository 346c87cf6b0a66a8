package com.velteno.liboffers.http;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Subclass that wires the injected context and moves downloadImageDataForOffer onto a background
 * executor. Each getInstance_ call returns a new instance.
 */
public final class OfferImageDownloadControllerImpl_ extends OfferImageDownloadControllerImpl {
    private Context context_;

    private OfferImageDownloadControllerImpl_(Context context) {
        this.context_ = context;
        init_();
    }

    public static OfferImageDownloadControllerImpl_ getInstance_(Context context) {
        return new OfferImageDownloadControllerImpl_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Returns at once; the download runs on the executor.
     */
    @Override
    public void downloadImageDataForOffer(final ImageDownloadResourceDetails imageDownloadResourceDetails) {

        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    OfferImageDownloadControllerImpl_.super.downloadImageDataForOffer(imageDownloadResourceDetails);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
