// Stand-in for the analytics SDK's tracker (the SDK is not served anywhere): keeps the fields set
// on it and writes each hit, merged with them, to the log instead of sending it.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        Log.d("Analytics", hit.toString());
    }
}
