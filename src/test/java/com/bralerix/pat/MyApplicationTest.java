/*
 * Boots the application under Robolectric and checks what startup leaves in place. Each listed
 * engine singleton must be reachable through its getInstance. MyApplication.getInstance must
 * return the very application object Robolectric created. The tracker that GATrackers holds for
 * the APP target must be the one the application hands out. The test ends by sending one event
 * through trackEvent, and it passes as long as that call does not throw.
 */
package com.bralerix.pat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void bootStartsEveryManager() {
        // Robolectric creates the application named in the manifest before the test runs, so this
        // cast holds only while that application is MyApplication.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MyApplication.getInstance());
        assertNotNull(LocalStorage.getInstance());
        assertNotNull(UserProfileManager.getInstance());
        assertNotNull(DoctorsManager.getInstance());
        assertNotNull(AppointmentManager.getInstance());
        assertNotNull(NetworkManager.getInstance());
        assertNotNull(LabManager.getInstance());
        assertNotNull(PatientDb.getInstance());
        assertNotNull(CCAvenueManager.getInstance());
        assertNotNull(ChatManager.getInstance());
        assertSame(GATrackers.getInstance().get(GATrackers.Target.APP), app.getGoogleAnalyticsTracker());
        // Every network reply reports through this path.
        app.trackEvent("PNET", "PNET12", "0");
    }
}
