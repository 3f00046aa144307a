/*
 * Each test builds a plain Activity with Robolectric, calls the helpers on it, and reads the
 * result back from Robolectric's toast and dialog records, so each assertion checks what the user
 * would see.
 */
package com.bralerix.pat.engine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** What every screen's request path rests on: the error message, the progress dialog, day keys. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void errorShowsTheServerMessageElseTheFallbackEvenWhileFinishing() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ErrorUtils.handleError(a, 409, "Wrong OTP", "Verification failed");
        assertEquals("Wrong OTP", ShadowToast.getTextOfLatestToast());
        // Text that reads like a Volley exception name is replaced by the fallback, while the
        // plain server text above is shown unchanged.
        ErrorUtils.handleError(a, -1, "com.android.volley.NoConnectionError: refused", "Network error");
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        // A toast is still expected after finish(), and it carries the fallback.
        a.finish();
        ErrorUtils.handleError(a, 500, "com.android.volley.ServerError", "Login failed");
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneProgressDialogAtATimeAndDismissIsAlwaysSafe() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        Utils.showProgressDialog(c.get(), "Loading", "Please wait..");
        Dialog first = ShadowDialog.getLatestDialog();
        // The second call must close the first dialog rather than open another on top of it.
        Utils.showProgressDialog(c.get(), "Loading", "Please wait..");
        assertFalse(first.isShowing());
        // Dismissing after the activity is destroyed, and twice in a row, must not throw.
        c.pause().stop().destroy();
        Utils.dismissProgressDialog();
        Utils.dismissProgressDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void beginOfDayGivesOneKeyPerDayWithoutTouchingTheInput() {
        // The deprecated Date constructor counts years from 1900 and months from zero, so both
        // values fall on the same day, hours apart.
        Date morning = new Date(124, 2, 5, 8, 30);
        Date evening = new Date(124, 2, 5, 21, 5, 9);
        assertEquals(Utils.beginOfDay(morning), Utils.beginOfDay(evening));
        assertEquals(new Date(124, 2, 5), Utils.beginOfDay(evening));
        // The result must be a new object, and the input must keep its time.
        assertNotSame(morning, Utils.beginOfDay(morning));
        assertEquals(new Date(124, 2, 5, 8, 30), morning);
    }
}
