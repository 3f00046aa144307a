/*
 * Application subclass that starts each app-wide manager once at process start and offers
 * analytics helpers. onCreate saves itself in a static field so other code can reach it via
 * getInstance, then initialises storage, profile, doctor, appointment, network, lab, database,
 * payment and chat managers with this context, and finally the analytics trackers. The track
 * methods all fetch the APP tracker from GATrackers and send screen views, non-fatal exceptions or
 * events.
 */
package com.bralerix.pat;

import androidx.multidex.MultiDexApplication;

import com.bralerix.pat.engine.AppointmentManager;
import com.bralerix.pat.engine.CCAvenueManager;
import com.bralerix.pat.engine.ChatManager;
import com.bralerix.pat.engine.DoctorsManager;
import com.bralerix.pat.engine.GATrackers;
import com.bralerix.pat.engine.LabManager;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.UserProfileManager;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.net.NetworkManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

public class MyApplication extends MultiDexApplication {

    private static MyApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the managers start, so getInstance already returns this object during their
        // init calls; before onCreate it returns null.
        mInstance = this;

        LocalStorage.init(this);
        UserProfileManager.init(this);
        DoctorsManager.init(this);
        AppointmentManager.init(this);
        NetworkManager.init(this);
        LabManager.init(this);
        PatientDb.init(this);
        CCAvenueManager.init(this);
        ChatManager.init(this);
        GATrackers.initialize(this);
        // Requests the APP tracker once at start-up so it exists before the first track call; the
        // return value is not kept.
        GATrackers.getInstance().get(GATrackers.Target.APP);
    }

    /**
     * Synchronized so that concurrent callers go through GATrackers one at a time.
     */
    synchronized public Tracker getGoogleAnalyticsTracker() {
        GATrackers analyticsTrackers = GATrackers.getInstance();
        return analyticsTrackers.get(GATrackers.Target.APP);
    }

    /**
     * Tracking screen view
     *
     * @param screenName screen name to be displayed on GA dashboard
     */
    public void trackScreenView(String screenName) {
        Tracker tracker = getGoogleAnalyticsTracker();

        // Set screen name.
        tracker.setScreenName(screenName);

        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Pushes queued hits right away instead of waiting for the library's periodic dispatch, so
        // each screen view is sent promptly.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    /**
     * Tracking exception
     *
     * @param e exception to be tracked
     */
    public void trackException(Exception e) {
        // A null exception is silently ignored. Others are reported as non-fatal, described with
        // the current thread's name by StandardExceptionParser.
        if (e != null) {
            Tracker tracker = getGoogleAnalyticsTracker();

            tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(
                                    new StandardExceptionParser(this, null)
                                            .getDescription(Thread.currentThread().getName(), e))
                            .setFatal(false)
                            .build()
            );
        }
    }

    /**
     * Tracking event
     *
     * @param category event category
     * @param action   action of the event
     * @param label    label
     */
    public void trackEvent(String category, String action, String label) {
        Tracker tracker = getGoogleAnalyticsTracker();

        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * Returns the instance stored in onCreate; callers such as MyAccountActivity rely on it having
     * run first.
     */
    public static synchronized MyApplication getInstance() {
        return mInstance;
    }
}
