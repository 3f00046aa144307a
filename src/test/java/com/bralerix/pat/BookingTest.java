/*
 * Robolectric tests that drive the booking flow through real activities: searching for and
 * choosing a doctor, picking a slot, and confirming and paying from credit. They also cover the
 * checks for no slot picked, a slot already taken and too little balance. Each test starts from
 * Stub.reset and a signed-in user set up by MainActivityTest.loginAs, and calls Stub.idle before
 * asserting on anything that follows a request. The helpers next, doctors, pickSlot and confirm
 * chain screens the way the app starts them, building each next activity from the Intent the
 * previous one started.
 */
package com.bralerix.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.bralerix.pat.engine.LocalStorage;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the tests on Robolectric's simulated Android, so activities, dialogs and toasts work inside
 * the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    @Before
    public void setUp() throws Exception {
        // The reset runs before loginAs, so the sign-in happens against fresh stub state and
        // nothing carries over from an earlier test.
        Stub.reset();
        MainActivityTest.loginAs("9000000001", "secret1", "P1001");
    }

    /**
     * Asserts that the next started activity has the expected type, then builds that type from the
     * very same Intent, so its extras arrive as the app set them. getNextStartedActivity removes
     * the Intent from the queue, so each call sees the following start.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, i).setup().get();
        Stub.idle();
        return a;
    }

    /** Opens the doctor screen as PatientsActivity does for "Booking", its doctor fetch done. */
    static DoctorActivity doctors() throws Exception {
        DoctorActivity a = Robolectric.buildActivity(DoctorActivity.class,
                new Intent().putExtra("purpose", "Booking")).setup().get();
        Stub.idle();
        return a;
    }

    /** Shows the last day tab (its slots are all open) and taps its first hospital's first slot. */
    static void pickSlot(BookMainActivity book) {
        ViewPager pager = book.findViewById(R.id.viewpager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // Idling the main looper lets the pager create the page for the new position before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AppointmentSlotsFragment day = (AppointmentSlotsFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        ListView hospitals = day.getView().findViewById(R.id.slot_list);
        GridView grid = hospitals.getChildAt(0).findViewById(R.id.slot_grid);
        // performItemClick runs the grid's item click listener just as a tap would, which marks
        // the slot as chosen.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
    }

    /** Confirms the slot picked on the booking screen. */
    static BookSlotConfirmationActivity confirm(BookMainActivity book) throws Exception {
        pickSlot(book);
        book.findViewById(R.id.btnContinue).performClick();
        BookSlotConfirmationActivity confirm = next(book, BookSlotConfirmationActivity.class);
        confirm.findViewById(R.id.btnConmfirm).performClick();
        // Lets the booking request's reply arrive before the caller checks the toast and credit.
        Stub.idle();
        return confirm;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void searchByPlaceBookPayFromCreditAndSeeItInBookings() throws Exception {
        DoctorActivity doctors = doctors();
        ((EditText) doctors.findViewById(R.id.drSearch)).setText("Koramangala");
        ExpandableListView list = doctors.findViewById(R.id.hospital_wise_doctor_list);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(0);
        View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("Rs. 300.0", ((TextView) child.findViewById(R.id.hospFees)).getText().toString());
        // Flat position 1 is the first child of group 0, because the expanded group row itself
        // takes position 0.
        list.performItemClick(child, 1, 0);
        // peek leaves the Intent in the queue so that next can still consume it. The Intent is
        // kept to be handed back as the request when the result returns.
        Intent toBook = shadowOf(doctors).peekNextStartedActivity();
        BookMainActivity book = next(doctors, BookMainActivity.class);
        assertEquals("Dr. Anil Mehta", text(book, R.id.name));

        BookSlotConfirmationActivity confirm = confirm(book);
        assertEquals("Consult Fees : Rs. 300.0", text(confirm, R.id.txtConsFees));
        // The total is the 300 fee plus 10, giving 310. With 190 left afterwards, the account held
        // 500 before the booking.
        assertEquals("Total Payable : Rs. 310.0", text(confirm, R.id.txtTotalPayable));
        assertEquals("Booking success", ShadowToast.getTextOfLatestToast());
        assertEquals(190f, LocalStorage.getInstance().getPatientCredit(), 0);

        // the result goes back through the booking screen to the doctor screen and on to PatientsActivity
        shadowOf(book).receiveResult(confirm.getIntent(), shadowOf(confirm).getResultCode(), null);
        // Receiving the confirmation's result makes the booking screen finish.
        assertTrue(book.isFinishing());
        // Passes the booking screen's result code up, and the doctor screen answers its own caller
        // with RESULT_OK.
        shadowOf(doctors).receiveResult(toBook, shadowOf(book).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(doctors).getResultCode());

        // The "Status" purpose opens the bookings list, whose first row must be the booking just
        // made.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("purpose", "Status")).setup().get();
        Stub.idle();
        ListView bookings = main.findViewById(R.id.lstAppointments);
        View row = bookings.getAdapter().getView(0, null, bookings);
        assertEquals("Dr. Anil Mehta", ((TextView) row.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void offlineSearchTabStillShowsItsList() throws Exception {
        // A null active network makes the screen see no connectivity, so it shows a toast but
        // still builds its list view.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DoctorActivity doctors = doctors();
        assertEquals("Network is not available", ShadowToast.getTextOfLatestToast());
        assertNotNull(doctors.findViewById(R.id.hospital_wise_doctor_list));
    }

    @Test
    public void favouriteDoctorOpensItsSlotsThroughTheHost() throws Exception {
        DoctorActivity doctors = doctors();
        ListView favourites = doctors.findViewById(R.id.list);
        favourites.performItemClick(favourites.getAdapter().getView(0, null, favourites), 0, 0);
        IntentForResult started = shadowOf(doctors).getNextStartedActivityForResult();
        // The doctor screen starts booking for a result using the host's request code, so the host
        // activity receives the reply.
        assertEquals(MainActivity.FAV_BOOK_DOCTOR, started.requestCode);
        assertEquals("D101", started.intent.getStringExtra("drid"));
        BookMainActivity book = Robolectric.buildActivity(BookMainActivity.class, started.intent).setup().get();
        Stub.idle();
        assertEquals("Dr. Anil Mehta", text(book, R.id.name));
        // a tab a day with an open slot: today's last one (18:40, closed 60 minutes before) counts until 17:40
        Calendar now = Calendar.getInstance();
        // Compares minutes since midnight against 17*60+40 = 1060. At 17:39 (1059) today's last
        // slot is still open and there are seven tabs; from 17:40 on it is closed and there are
        // six.
        int days = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) < 17 * 60 + 40 ? 7 : 6;
        assertEquals(days, ((TabLayout) book.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void calendarMovesTheBookingWindow() throws Exception {
        BookMainActivity book = Robolectric.buildActivity(BookMainActivity.class,
                new Intent().putExtra("drid", "D102").putExtra("drname", "Dr. Priya Nair")).setup().get();
        Stub.idle();
        shadowOf(book).clickMenuItem(R.id.calendar);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar focus = Calendar.getInstance();
        focus.add(Calendar.DATE, 10);
        picker.updateDate(focus.get(Calendar.YEAR), focus.get(Calendar.MONTH), focus.get(Calendar.DAY_OF_MONTH));
        // The positive button applies the date ten days ahead, and Stub.idle lets the slots for
        // the new window arrive.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stub.idle();
        // the window now runs from three days before the chosen day
        focus.add(Calendar.DATE, -3);
        TabLayout tabs = book.findViewById(R.id.tabs);
        // Tab titles end with a newline and the day of the month. For example, if today is the
        // 1st, the chosen day is the 11th and the first tab ends in "\n8".
        assertTrue(tabs.getTabAt(0).getText().toString().endsWith("\n" + focus.get(Calendar.DAY_OF_MONTH)));
        book.findViewById(R.id.btnContinue).performClick();
        // The window moved but no slot is picked on it, so Continue still refuses.
        assertEquals("Please select a slot", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookingChecks() throws Exception {
        BookMainActivity book = Robolectric.buildActivity(BookMainActivity.class,
                new Intent().putExtra("drid", "D103").putExtra("drname", "Dr. Suresh Iyer")).setup().get();
        Stub.idle();
        // Continue with no slot picked only shows a toast and starts nothing.
        book.findViewById(R.id.btnContinue).performClick();
        assertEquals("Please select a slot", ShadowToast.getTextOfLatestToast());

        // two screens confirm the same slot: the second is refused by the server, its button comes back
        pickSlot(book);
        book.findViewById(R.id.btnContinue).performClick();
        // Both confirmation screens are built from this one Intent, so they try to book the same
        // slot.
        Intent slot = shadowOf(book).getNextStartedActivity();
        BookSlotConfirmationActivity first = Robolectric.buildActivity(BookSlotConfirmationActivity.class, slot).setup().get();
        BookSlotConfirmationActivity again = Robolectric.buildActivity(BookSlotConfirmationActivity.class, slot).setup().get();
        first.findViewById(R.id.btnConmfirm).performClick();
        Stub.idle();
        again.findViewById(R.id.btnConmfirm).performClick();
        Stub.idle();
        // The second confirmation is refused, and the refusal message appears in a dialog rather
        // than as a toast.
        assertEquals("This slot is already taken Normally booking will be blocked 30mintes before",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The confirm button shows again after the refusal, so the user can act once more.
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnConmfirm).getVisibility());

        // 140 left, 360 due: the user is offered a recharge on the account screen
        again = Robolectric.buildActivity(BookSlotConfirmationActivity.class, slot).setup().get();
        assertEquals("Available Balance : Rs. 140.0", text(again, R.id.txtAvlBalance));
        again.findViewById(R.id.btnConmfirm).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // With too little balance, confirming asks first instead of sending the booking.
        assertEquals("Insufficient Balance", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog button's handler run before the started Intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyAccountActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
