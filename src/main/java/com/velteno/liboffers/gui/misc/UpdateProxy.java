package com.velteno.liboffers.gui.misc;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Calls the delegate's update periodically, using the chosen update method
 */
public class UpdateProxy {

    private static final String LOG_TAG = "UpdateProxy";
    private static final boolean ENABLE_PROXY_LOGGING = false;

    /**
     * Held weakly so the proxy doesn't keep the delegate alive. Once it is collected, ticks do
     * nothing, but the timer keeps running until stopUpdating.
     */
    private final WeakReference<UpdateProxyDelegate> delegate;
    private OfferSession.OffersUpdateMethod offersUpdateMethod;
    private Timer timer = null;
    private Thread thread = null;
    private double updateInterval;

    public UpdateProxy(UpdateProxyDelegate delegate, OfferSession.OffersUpdateMethod updateMethod, OfferSession.OffersFrameInterval interval) {

        this.delegate = new WeakReference<>(delegate);
        offersUpdateMethod = updateMethod;

        // Updates begin as soon as the proxy is constructed.
        this.startUpdating(interval);
    }

    public void shutdown() {
        stopUpdating();
    }

    private void createStandardTimer(OfferSession.OffersFrameInterval interval) {
        OffersLog.d( LOG_TAG, "createStandardTimer: "+interval, UpdateProxy.ENABLE_PROXY_LOGGING);

        // one frame at 60 fps, in seconds
        double timeInterval = 0.016666666666666666 * interval.getValue();
        // Example: a value of 2 gives 0.0333 s and a period of 33 ms. A value of 1 gives 16 ms
        // after truncation, about 62.5 updates per second.
        updateInterval = timeInterval;

        // Timer runs tasks on its own background thread, so doUpdate is called off the UI thread.
        timer = new Timer("offersgui");

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                UpdateProxy.this.update();
            }
        };

        // The first run is immediate, with fixed delay between runs. The period must be at least 1
        // ms, or schedule throws IllegalArgumentException.
        timer.schedule(task, 0, (long) (timeInterval * 1000));
    }

    private void destroyStandardTimer() {
        OffersLog.d( LOG_TAG, "destroyStandardTimer", UpdateProxy.ENABLE_PROXY_LOGGING);

        // cancel() lets a running task finish but starts no more; a cancelled Timer can't be
        // reused. A second stop, or one with no timer created, has nothing to cancel.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void createThread(OfferSession.OffersFrameInterval interval) {
    }

    public void destroyThread() {
    }

    public void startUpdating(OfferSession.OffersFrameInterval interval) {
        OffersLog.d(LOG_TAG, "startUpdating: "+interval, UpdateProxy.ENABLE_PROXY_LOGGING);

        // Stops first so at most one timer is ever running.
        if (this.timer != null || this.thread != null) {
            this.stopUpdating();
        }
        switch (offersUpdateMethod) {
            case TIMER: {
                this.createStandardTimer(interval);
                break;
            }
            default: {
                break;
            }
        }
    }

    public void stopUpdating() {
        OffersLog.d(LOG_TAG, "stopUpdating", UpdateProxy.ENABLE_PROXY_LOGGING);

        // Whatever the update method now, a running timer is stopped, including one left from an
        // earlier update method.
        this.destroyStandardTimer();
    }

    private void update() {
        UpdateProxyDelegate delegate = this.delegate.get();
        if (delegate != null) {
            delegate.doUpdate();
        }
    }

    public void threadUpdate() {
    }

    public OfferSession.OffersUpdateMethod updateMethod() {
        return offersUpdateMethod;
    }

    /**
     * Takes effect at the next startUpdating or stopUpdating; a running timer is left untouched.
     */
    public void setUpdateMethod(OfferSession.OffersUpdateMethod method) {
        offersUpdateMethod = method;
    }

}
