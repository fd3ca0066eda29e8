/*
 * Stand-in for Google Analytics (play-services-analytics), which is not served here. It keeps
 * the hits that the app's trackers send in this process; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    /** Hits sent and not yet dispatched. */
    public final List<Map<String, String>> pendingHits = new ArrayList<>();
    /** Hits handed on by dispatchLocalHits. */
    public final List<Map<String, String>> dispatchedHits = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public synchronized void dispatchLocalHits() {
        dispatchedHits.addAll(pendingHits);
        pendingHits.clear();
    }
}
