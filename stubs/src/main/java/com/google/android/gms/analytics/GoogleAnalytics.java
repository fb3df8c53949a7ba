// Stand-in for Google Analytics v4's GoogleAnalytics (the served play-services-analytics 8.4.0 fails at run time
// against the newer play-services-basement): hands out trackers that send nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
