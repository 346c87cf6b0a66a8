// Stand-in for com.google.android.gms.analytics.GoogleAnalytics from Google Play services (not
// served by any registry). Only what liboffers calls: getInstance, newTracker, dispatchLocalHits.
// It keeps every hit its trackers are sent, for tests to read.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private int dispatchedCount;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** Marks every hit sent so far as dispatched. */
    public synchronized void dispatchLocalHits() {
        dispatchedCount = hits.size();
    }

    synchronized void addHit(Map<String, String> hit) {
        hits.add(hit);
    }

    /** Every hit sent through this instance's trackers, oldest first ("&tid" names the tracker). */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(hits);
    }

    /** The first getDispatchedCount() hits have been dispatched. */
    public synchronized int getDispatchedCount() {
        return dispatchedCount;
    }
}
