// Stand-in for Google Analytics for mobile (play-services-analytics), whose implementation is not
// served: only the members the app calls. Trackers log their hits; nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** Hits are logged as they are sent, so none wait here. */
    public void dispatchLocalHits() {
    }
}
