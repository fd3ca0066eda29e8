/*
 * Stand-in for Firebase Analytics (firebase-analytics is not served here). It keeps the logged
 * events of this process in memory and drops user properties; nothing leaves the device.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /** Each event as its name and its parameters. */
    public final List<Map.Entry<String, Bundle>> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(new HashMap.SimpleEntry<>(name, params));
    }
}
