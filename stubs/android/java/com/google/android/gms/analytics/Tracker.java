// Stand-in for Google Analytics' Tracker (play-services-analytics is not served): a hit is kept in
// the log with the tracker's id and current screen name; nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Analytics", mTrackingId + " screen=" + mScreenName + " " + hit);
    }
}
