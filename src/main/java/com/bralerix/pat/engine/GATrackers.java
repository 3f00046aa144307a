package com.bralerix.pat.engine;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one analytics Tracker per Target, created on first use and kept for the process.
 */
public class GATrackers {

    public enum Target {
        APP
    }

    /**
     * The app's analytics property is not in the sources; trackers are named after the app.
     */
    private static final String TRACKING_ID = "com.bralerix.pat";

    private static GATrackers sInstance;

    private final Context mContext;
    private final Map<Target, Tracker> mTrackers = new HashMap<>();

    private GATrackers(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new GATrackers(context);
        }
    }

    public static synchronized GATrackers getInstance() {
        return sInstance;
    }

    public synchronized Tracker get(Target target) {
        Tracker tracker = mTrackers.get(target);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(mContext).newTracker(TRACKING_ID);
            mTrackers.put(target, tracker);
        }
        return tracker;
    }
}
