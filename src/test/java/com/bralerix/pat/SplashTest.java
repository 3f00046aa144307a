/*
 * Drives SplashActivity under Robolectric from three starting states: a fresh install, a stored
 * login, and a stored token that the stub rejects. Each test starts from Stub.reset, so the
 * settings, the patient database and the stub's data are empty or reseeded. The login helper fills
 * them through the real UserProfileManager and waits on the main looper for its callback. Routing
 * is read from the next started intent that Robolectric records, since it does not launch that
 * activity.
 */
package com.bralerix.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.UserProfileManager;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.db.PatientDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** SplashActivity's routing (terms declined; reopened while logged in) and the session expiry back to login. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /** Logs in through UserProfileManager, as the login screen does; the terms stay agreed. */
    static void login(String phone, String password) throws Exception {
        // A one-element array lets the anonymous callback set a flag that the enclosing method
        // reads.
        final boolean[] done = {false};
        UserProfileManager.getInstance().loginPatient(phone, password, new IAsyncResponse() {
            public void onResponse(Object response) {
                done[0] = true;
            }

            public void onError(int errorCode, String message) {
                // Throwing here fails the test, because the callback runs on the main looper
                // inside idleUntil.
                throw new AssertionError(message);
            }
        });
        Stub.idleUntil(() -> done[0]);
        // Cleared after the login so that SplashActivity skips the terms dialog and goes straight
        // to routing.
        LocalStorage.getInstance().setStatusTermsAndCondtion(false);
    }

    @Before
    public void firstLaunch() throws Exception {
        Stub.reset();
    }

    @Test
    public void declinedTermsCloseTheApp() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The terms dialog cannot be dismissed by back or by an outside touch, so only its buttons
        // close it.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // Declining leaves the terms marked as new; agreeing, as in StartTest, clears that mark.
        assertTrue(LocalStorage.getInstance().isNewTermsAndCondtion());
    }

    @Test
    public void loggedInWithEmptyStoreFetchesPatientsThenDashboard() throws Exception {
        login("9000000001", "secret1");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // the dashboard follows the fetch after SPLASH_TIME_OUT
        Stub.idleUntil(() -> {
            // Each round moves the paused clock on by 100 ms so the delayed start can fire;
            // idleUntil alone never moves time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // The fetch stored all three of the stub's seed patients for this account.
        assertEquals(3, PatientDb.getInstance().getPatients("").size());
    }

    @Test
    public void expiredSessionGoesBackToLogin() throws Exception {
        LocalStorage.getInstance().setStatusTermsAndCondtion(false);
        // The stub rejects this token, so the splash screen takes its expired-session path.
        LocalStorage.getInstance().setToken("expired");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Stub.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        // An exact match, so any other flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
        // The rejected token is wiped.
        assertEquals("", LocalStorage.getInstance().getToken());
        assertTrue(splash.isFinishing());

        ActivityController<RegistrationActivity> reg = Robolectric.buildActivity(RegistrationActivity.class).setup();
        // The registration screen is switched to its signup form first, so the check below shows
        // that the new intent brings the login form back.
        reg.get().findViewById(R.id.btnSignup).performClick();
        reg.newIntent(next);
        assertEquals(View.VISIBLE, reg.get().findViewById(R.id.loginContainer).getVisibility());
    }
}
