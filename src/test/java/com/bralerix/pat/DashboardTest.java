/*
 * Walks the dashboard end to end after a login through the stub server. Starting the screen must
 * queue the patient sync service. Each hub button must start its screen with the expected purpose
 * extra, and the two promotion items must route to an event screen and a booking screen. Logout
 * must clear the stored token. The click helper asserts on and consumes the next started activity,
 * so every start has to be checked in the order it happens. Promotions load asynchronously, so the
 * test waits for the list adapter to fill.
 */
package com.bralerix.pat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.sync.PatientSyncService;
import com.bralerix.pat.engine.data.PromotionEvent;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** DashboardActivity routes to every screen, lists the promotions, starts the patients' sync and logs out. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private DashboardActivity dash;

    /**
     * Returns the started intent so callers can read its extras. Because the intent is removed
     * from the shadow's queue, an extra, unexpected start would make the following click's check
     * fail.
     */
    private Intent click(int id, String screen) {
        dash.findViewById(id).performClick();
        Intent next = shadowOf(dash).getNextStartedActivity();
        assertEquals(screen, next.getComponent().getClassName());
        return next;
    }

    @Test
    public void routesFromTheHub() throws Exception {
        // The stub reset and the login must come before setupActivity, because creating the
        // dashboard starts the sync service and loads promotions.
        Stub.reset();
        SplashTest.login("9000000001", "secret1");
        dash = Robolectric.setupActivity(DashboardActivity.class);

        // Services are recorded on the application's shadow, not the activity's.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PatientSyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals("GET_PATIENTS", sync.getStringExtra("action"));

        String patients = PatientsActivity.class.getName();
        assertEquals("Status", click(R.id.btnStatus, patients).getStringExtra("purpose"));
        assertEquals("Booking", click(R.id.btnBooking, patients).getStringExtra("purpose"));
        assertEquals("MyFamily", click(R.id.btnFamily, patients).getStringExtra("purpose"));
        assertEquals("ChatSession", click(R.id.btnChat, patients).getStringExtra("purpose"));
        click(R.id.btnAccount, MyAccountActivity.class.getName());
        click(R.id.btnRewards, RewardActivity.class.getName());
        click(R.id.btnCustomerCare, CustomerCareActivity.class.getName());

        ListView promos = dash.findViewById(R.id.lstPromotions);
        // A count of 2 means both promotions have arrived. Item 0 is an event and item 1 a
        // booking, so the order the list shows them in matters.
        Stub.idleUntil(() -> promos.getCount() == 2);
        shadowOf(promos).performItemClick(0);
        Intent event = shadowOf(dash).getNextStartedActivity();
        assertEquals("HANDLE_PROMO_EVENT", event.getStringExtra("purpose"));
        // The promotion is passed as JSON in an extra. It is parsed back with the same ISO-style
        // date pattern so its id can be read.
        PromotionEvent pe = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()
                .fromJson(event.getStringExtra("promoEvent"), PromotionEvent.class);
        assertEquals("PR7001", pe.get_id());
        shadowOf(promos).performItemClick(1);
        Intent booking = shadowOf(dash).getNextStartedActivity();
        assertEquals("HANDLE_PROMO_BOOKING", booking.getStringExtra("purpose"));
        assertEquals("D103", booking.getStringExtra("doctorId"));

        dash.findViewById(R.id.btnLogout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming may only post the logout work to the main looper. Idling runs it before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(dash).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), login.getComponent().getClassName());
        // The flags are compared exactly, so any added flag would fail the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, login.getFlags());
        // Logout leaves an empty string as the token rather than null.
        assertEquals("", LocalStorage.getInstance().getToken());
    }
}
