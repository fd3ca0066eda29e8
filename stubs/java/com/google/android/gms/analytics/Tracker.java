/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics is not served here): each hit
 * is stamped with the current screen name and queued on its GoogleAnalytics.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private String screenName;
    private boolean advertisingIdCollection;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> stamped = new HashMap<>(hit);
        if (screenName != null) {
            stamped.put("&cd", screenName);
        }
        synchronized (analytics) {
            analytics.pendingHits.add(stamped);
        }
    }
}
