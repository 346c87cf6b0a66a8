/*
 * Builds the offer download controller for one context. init_ gives it a new cache and new data
 * and image download controllers, and sets the context the parent uses. The two load methods hand
 * the parent's work to a background task and return at once.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.OfferSession;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Subclass that wires the injected fields and moves loadOfferData and loadImages onto a
 * background executor, under BACKGROUND_TASK_ID. Each getInstance_ call returns a new instance
 * with its own download controllers.
 */
public final class OfferDownloadControllerImpl_ extends OfferDownloadControllerImpl {
    private Context context_;

    private OfferDownloadControllerImpl_(Context context) {
        this.context_ = context;
        init_();
    }

    public static OfferDownloadControllerImpl_ getInstance_(Context context) {
        return new OfferDownloadControllerImpl_(context);
    }

    private void init_() {
        // The parent's load methods read the cache and both controllers, so these must be set
        // before either runs; rebind replaces all three with new instances.
        cache = Cache_.getInstance_(context_);
        offerDataDownloadController = OfferDataDownloadControllerImpl_.getInstance_(context_);
        offerImageDownloadController = OfferImageDownloadControllerImpl_.getInstance_(context_);
        // The parent's postToMainThread also uses this context to find the main looper.
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    void loadOfferData(final String baseUrl, final OfferSession.StoreType storeType) {

        // The task runs under the cancellable id with no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task(BACKGROUND_TASK_ID, 0, "") {
            public void execute() {
                try {
                    OfferDownloadControllerImpl_.super.loadOfferData(baseUrl, storeType);
                } catch (Throwable e) {
                    // Errors the parent does not catch go to the thread's default uncaught
                    // exception handler instead of being lost on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void loadImages(final List<ImageDownloadResourceDetails> imageResources) {

        BackgroundExecutor.execute(new BackgroundExecutor.Task(BACKGROUND_TASK_ID, 0, "") {
            public void execute() {
                try {
                    // The list is passed by reference, so changes the caller makes before the task
                    // runs are seen here.
                    OfferDownloadControllerImpl_.super.loadImages(imageResources);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
