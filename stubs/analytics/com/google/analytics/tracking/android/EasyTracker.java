// Stand-in for the analytics SDK's shared tracker (the SDK is not served anywhere): one Tracker
// for the whole app; only the member the app calls.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {
    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }
}
