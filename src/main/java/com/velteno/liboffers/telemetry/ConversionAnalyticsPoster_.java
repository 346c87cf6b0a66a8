/*
 * Each posting override wraps the inherited method in a BackgroundExecutor task and returns at
 * once, so the caller on the main thread never waits on the network. The fields the inherited
 * posting code reads on the worker thread are set in the constructor, before any post can be
 * queued.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.user.UuidManager_;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Wires the injected fields and moves the posting methods onto a background executor. Each
 * getInstance_ call returns a new instance.
 */
public final class ConversionAnalyticsPoster_ extends ConversionAnalyticsPoster {

    private Context context_;

    private ConversionAnalyticsPoster_(Context context) {
        context_ = context;
        init_();
    }

    public static ConversionAnalyticsPoster_ getInstance_(Context context) {
        return new ConversionAnalyticsPoster_(context);
    }

    /**
     * The UUID manager and the context are both read by the inherited posting code, so they must
     * be set before the first post.
     */
    private void init_() {
        uuidManager = UuidManager_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    void postStartEvent() {
        // The task has an empty id, zero delay and an empty serial; the inherited body, with its
        // HTTP post, then runs on the executor's thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    ConversionAnalyticsPoster_.super.postStartEvent();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void postStoreEvent(final String targetBundleId, final String imageName, final String splitGroup, final String affiliateUrl) {
        // The arguments are final so that the anonymous task can capture them and forward them
        // unchanged.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    ConversionAnalyticsPoster_.super.postStoreEvent(targetBundleId, imageName, splitGroup, affiliateUrl);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
