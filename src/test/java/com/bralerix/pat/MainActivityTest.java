/*
 * Tests the patient record screen and the screens and adapters it leads to, against a Stub server
 * reset before each test. Other test classes call some of the static helpers. loginAs logs in and
 * selects one family member. recordScreen builds the record screen and waits until its appointment
 * list is filled. list lays out a ListView so rows can be built. runService runs the most recently
 * queued intent service in place of the system. Tests cover appointment order and cancellation,
 * prescriptions, lab reports shown in a dialog and printed, today's live queue and the dashboard's
 * appointment sync.
 */
package com.bralerix.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.DrugDetails;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.data.PatientAppointment;
import com.bralerix.pat.engine.data.PatientLabTestRef;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.sync.PatientLabTestSyncService;
import com.bralerix.pat.engine.sync.PatientSyncService;
import com.bralerix.pat.lab.patient.PatientLabTestListAdapter;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Resetting the stub before each test keeps server-side changes, such as a cancelled
        // appointment, from carrying into the next test.
        Stub.reset();
    }

    /** Logs in as the login screen does and chooses this member, as PatientsActivity does. */
    static void loginAs(String phone, String password, String patId) throws Exception {
        // Every member the login returns is checked. If none has patId, this helper stores no
        // patient.
        for (Patient p : PatientsActivityTest.login(phone, password)) {
            if (p.getId().equals(patId)) {
                LocalStorage.getInstance().setPatient(p);
            }
        }
    }

    static MainActivity record() throws Exception {
        return recordScreen().get();
    }

    static ActivityController<MainActivity> recordScreen() throws Exception {
        // This helper always selects the same member of the same account, so every test using it
        // sees that member's three appointments.
        loginAs("9000000001", "secret1", "P1001");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // the fetched appointments are stored on a background task, then the tabs reload
        Stub.idleUntil(() -> ((ListView) screen.get().findViewById(R.id.lstAppointments)).getAdapter().getCount() > 0);
        return screen;
    }

    static ListView list(View root, int id) {
        ListView lv = root.findViewById(id);
        // Gives the list measured size and bounds before rows are requested from its adapter,
        // since the list is not attached to a real window.
        lv.measure(0, 0);
        lv.layout(0, 0, 1000, 4000);
        return lv;
    }

    static View row(ListView lv, int i) {
        // Passing null as the reused view makes the adapter build a fresh row from its current
        // data. Polling loops rely on this to see status changes.
        return lv.getAdapter().getView(i, null, lv);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the service that was started last, as the system would. */
    static void runService(Class<? extends android.app.IntentService> service) {
        // Consumes the next started service from the application shadow and checks its class
        // before running it.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), i.getComponent().getClassName());
        // Delivers the recorded intent as a start command with flags 0 and start id 1.
        Robolectric.buildService(service, i).create().startCommand(0, 1);
    }

    @Test
    public void recordListsAppointmentsNewestFirstAndPrescriptionsAndRefreshes() throws Exception {
        MainActivity a = record();
        assertEquals("Ravi Kumar", a.getSupportActionBar().getTitle());
        ListView appos = list(a.getWindow().getDecorView(), R.id.lstAppointments);
        // Rows come newest first. Row 0 is the future booking, which shows slot 4 and a cancel
        // button. Row 2 is the past consultation, which has no cancel button.
        assertEquals(3, appos.getAdapter().getCount());
        View booked = row(appos, 0);
        assertEquals("BOOKED", text(booked, R.id.inOut));
        assertEquals("Slot: 4", text(booked, R.id.slotNum));
        assertEquals(View.VISIBLE, booked.findViewById(R.id.btnCancel).getVisibility());
        assertEquals(View.GONE, row(appos, 2).findViewById(R.id.btnCancel).getVisibility());
        ListView presc = list(a.getWindow().getDecorView(), R.id.lstPrescriptions);
        assertEquals(1, presc.getAdapter().getCount());
        // The single consultation's nested drug list holds two drugs.
        assertEquals(2, ((ListView) row(presc, 0).findViewById(R.id.presc_list)).getAdapter().getCount());
        // Creating the record screen also queues the lab test sync.
        assertEquals(PatientLabTestSyncService.class.getName(),
                shadowOf(a).getNextStartedService().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.refresh);
        // The refresh item queues a service for the selected member, identified by the patId
        // extra.
        assertEquals("P1001", shadowOf(a).getNextStartedService().getStringExtra("patId"));
        Stub.idle();
    }

    @Test
    public void cancelFreesTheSlotAndShowsBookingsAgain() throws Exception {
        MainActivity a = record();
        ListView appos = list(a.getWindow().getDecorView(), R.id.lstAppointments);
        row(appos, 0).findViewById(R.id.btnCancel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling asks first. Nothing is sent until the positive button is pressed.
        assertEquals("Cancel Appointment?", shadowOf(confirm).getTitle());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The cancellation goes to the server and the list reloads afterward, so row 0 is rebuilt
        // on each poll until its status changes.
        Stub.idleUntil(() -> "CANCELLED".equals(text(row(appos, 0), R.id.inOut)));
        assertEquals("Appointment cancelled!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, row(appos, 0).findViewById(R.id.btnCancel).getVisibility());
        // After cancelling, the pager stays on the appointments tab.
        assertEquals(MainActivity.TAB_APPOINTMENTS, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void cancelOnARecreatedScreenUpdatesTheListItShows() throws Exception {
        ActivityController<MainActivity> screen = recordScreen();
        // recreate destroys and rebuilds the activity. The list read next belongs to the new
        // instance, and the cancel must update that list rather than the old one's.
        screen.recreate();
        Stub.idle();
        ListView appos = list(screen.get().getWindow().getDecorView(), R.id.lstAppointments);
        row(appos, 0).findViewById(R.id.btnCancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stub.idleUntil(() -> "CANCELLED".equals(text(row(appos, 0), R.id.inOut)));
    }

    /** Keeps the WebView a report was loaded into for printing, so the test can finish its page. */
    @Implements(WebView.class)
    public static class PrintedWebView extends ShadowWebView {
        /**
         * Static, so it holds the last WebView that any code loaded data into during the test.
         */
        static WebView last;
        @RealObject
        WebView real;

        /**
         * Replaces the shadow's method, so every loadDataWithBaseURL call passes through here
         * while this shadow is configured.
         */
        @Implementation
        protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
            super.loadDataWithBaseURL(base, data, mime, encoding, history);
            // Set after the super call, so the shadow's record of the load is already in place
            // when the test reads it.
            last = real;
        }
    }

    @Test
    @Config(shadows = PrintedWebView.class)
    public void labTabShowsSyncedTestsAndViewsAndPrintsTheReport() throws Exception {
        MainActivity a = record();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(2).select();
        // Idling lets the change to tab index 2 settle before the lab list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView lab = a.findViewById(R.id.lab_test_list);
        // The lab list stays empty until the sync service runs, because creating the screen only
        // queued it.
        assertEquals(0, lab.getExpandableListAdapter().getGroupCount());
        runService(PatientLabTestSyncService.class);
        Stub.idleUntil(() -> lab.getExpandableListAdapter().getGroupCount() == 1);
        View day = lab.getExpandableListAdapter().getGroupView(0, false, null, lab);
        // Both tests fall on one day, so they share one group.
        assertEquals("2 test(s)", text(day, R.id.txtTestCount));

        day.findViewById(R.id.viewReport).performClick();
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        // The report dialog's view is a WebView. Its HTML is read from the shadow's record of the
        // last loadDataWithBaseURL call.
        String html = shadowOf((WebView) shadowOf(report).getView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<b>Ravi Kumar</b> (P1001)"));
        assertTrue(html.contains("Hemoglobin") && html.contains("Total Cholesterol"));
        assertFalse(html.contains("$"));
        report.dismiss();

        day.findViewById(R.id.imgPrint).performClick();
        // Printing loads the same HTML into a separate WebView, which PrintedWebView captured.
        assertEquals(html, shadowOf(PrintedWebView.last).getLastLoadDataWithBaseURL().data);
        // Firing the page-finished callbacks lets code that waits for the page load carry on.
        shadowOf(PrintedWebView.last).performSuccessfulPageLoadClientCallbacks();

        // a member registered without an address gets the whole report, the address left blank
        Patient p = LocalStorage.getInstance().getPatient();
        p.setAddress(null);
        // The member is written back to storage, and the next view click builds the report again
        // from it.
        LocalStorage.getInstance().setPatient(p);
        day.findViewById(R.id.viewReport).performClick();
        html = shadowOf((WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getLastLoadDataWithBaseURL().data;
        // Passing the page as the failure message shows it if the check fails. endsWith confirms
        // the page was not cut short.
        assertTrue(html, html.contains("Hemoglobin") && html.endsWith("</html>"));
    }

    @Test
    public void labReportWithAPercentValueGoesToTheDialogAsAPageNotADataUrl() throws Exception {
        loginAs("9000000001", "secret1", "P1002");
        // No wait for appointments is needed, because only the lab tab is used.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView lab = a.findViewById(R.id.lab_test_list);
        runService(PatientLabTestSyncService.class);
        Stub.idleUntil(() -> lab.getExpandableListAdapter().getGroupCount() == 1);
        lab.getExpandableListAdapter().getGroupView(0, false, null, lab).findViewById(R.id.viewReport).performClick();
        WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // as a data URL, "%" would start an escape and "#" end the page
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("5.4 %"));
    }

    @Test
    public void labTestWithNoResultsYetShowsNoValuesOfTheRowItReuses() throws Exception {
        PatientLabTestRef.PatientLabTest hb = new PatientLabTestRef.PatientLabTest();
        hb.setParam("Hemoglobin");
        hb.setUnit("g/dL");
        hb.setValue("14.2");
        hb.setRangeMin("13");
        hb.setRangeMax("17");
        PatientLabTestRef cbc = new PatientLabTestRef();
        cbc.setTestName("Complete Blood Count");
        cbc.setCreated(new Date());
        cbc.setTests(Collections.singletonList(hb));
        PatientLabTestRef culture = new PatientLabTestRef();
        culture.setTestName("Urine Culture");
        culture.setCreated(new Date());
        culture.setTests(Collections.emptyList());
        // The adapter is built directly on a plain activity, so no server call or sync is
        // involved.
        PatientLabTestListAdapter adapter = new PatientLabTestListAdapter(Robolectric.buildActivity(Activity.class).setup().get());
        adapter.setData(Arrays.asList(cbc, culture)); // one day: the later one comes first
        // Child 1 is the earlier reference's single result, which fills the value field.
        View row = adapter.getChildView(0, 1, false, null, null);
        assertEquals("14.2", text(row, R.id.txtValue));
        // The same row is passed back as the reused view for the result-less reference. Any field
        // that branch leaves unset would keep 14.2, which is why the loop checks all five fields.
        adapter.getChildView(0, 0, false, row, null);
        assertEquals("Urine Culture", text(row, R.id.labTestRef));
        for (int id : new int[]{R.id.param, R.id.txtValue, R.id.unit, R.id.txtRangeMin, R.id.txtRangeMax}) {
            assertEquals("", text(row, id));
        }
    }

    @Test
    public void todaysBookingOpensTheDoctorsLiveQueue() throws Exception {
        MainActivity a = record();
        ListView appos = list(a.getWindow().getDecorView(), R.id.lstAppointments);
        // booked in 3 days, then booked today, then consulted: only today's booking shows the button
        assertEquals(View.GONE, row(appos, 0).findViewById(R.id.btnLiveStatus).getVisibility());
        assertEquals(View.GONE, row(appos, 2).findViewById(R.id.btnLiveStatus).getVisibility());
        View today = row(appos, 1);
        assertEquals(View.VISIBLE, today.findViewById(R.id.btnLiveStatus).getVisibility());
        today.findViewById(R.id.btnLiveStatus).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        // The appointment travels as a parcelable extra. Its slot number marks it as today's
        // booking.
        assertEquals(2, ((PatientAppointment) started.getParcelableExtra("patAppo")).getAppointmentSlotNum());
        // The queue screen is built from the exact intent the record screen started.
        DoctorAppointmentsActivity q = Robolectric.buildActivity(DoctorAppointmentsActivity.class, started).setup().get();
        Stub.idle();
        View screen = q.getWindow().getDecorView();
        TextView own = row(list(screen, R.id.list), 0).findViewById(R.id.patientSlot);
        assertEquals("Slot: 2", own.getText().toString());
        // The member's own slot stands out in red within the queue list.
        assertEquals(Color.RED, own.getCurrentTextColor());
        assertEquals("Dr. Anil Mehta", text(screen, R.id.docName));
        assertTrue(text(screen, R.id.lastUpdated).startsWith("Last Updated: "));
        assertEquals("Notice: Consultation starts at 10:00", text(screen, R.id.annoucement));
        // clickMenuItem returns true when the screen handled the item.
        assertTrue(shadowOf(q).clickMenuItem(R.id.refresh));
        Stub.idle();
    }

    @Test
    public void dashboardSyncsEveryMembersAppointments() throws Exception {
        loginAs("9000000001", "secret1", "P1001");
        Robolectric.buildActivity(DashboardActivity.class).setup();
        // A one-element array lets the anonymous receiver set a flag the test can read.
        final boolean[] synced = new boolean[1];
        // The receiver is registered after the dashboard queued the service but before it runs, so
        // the finish broadcast cannot be missed.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(new android.content.BroadcastReceiver() {
                    public void onReceive(android.content.Context c, Intent i) {
                        synced[0] = i.getBooleanExtra("result", false);
                    }
                }, new android.content.IntentFilter(PatientSyncService.SYNC_FINISHED_EVENT));
        runService(PatientSyncService.class);
        Stub.idleUntil(() -> synced[0]);
        // Appointments are stored for both members of the account, not only the selected one.
        assertEquals(3, PatientDb.getInstance().getPatAppo("P1001").size());
        assertEquals(1, PatientDb.getInstance().getPatAppo("P1002").size());
    }

    @Test
    public void noBookingsLeftEmptiesTheBookingsList() throws Exception {
        MainActivity a = record();
        ListView appos = list(a.getWindow().getDecorView(), R.id.lstAppointments);
        ((MyAppointmentListAdapter) appos.getAdapter()).setData(new ArrayList<PatientAppointment>());
        assertEquals(0, appos.getAdapter().getCount());
    }

    @Test
    public void drugWithoutScheduleClearsTheRowItReuses() throws Exception {
        MainActivity a = record();
        ListView presc = list(a.getWindow().getDecorView(), R.id.lstPrescriptions);
        MyPrescriptionsListAdapter consults = (MyPrescriptionsListAdapter) presc.getAdapter();
        DrugDetails scheduled = consults.getData().get(0).getDrugPrescriptions().get(0);
        DrugDetails unscheduled = new DrugDetails();
        // PrescListAdapter is an inner class, so creating it needs an instance of the outer
        // adapter.
        MyPrescriptionsListAdapter.PrescListAdapter drugs = consults.new PrescListAdapter(a);
        drugs.setData(Arrays.asList(scheduled, unscheduled));
        View row = drugs.getView(0, null, presc);
        assertEquals("Once daily", text(row, R.id.schedule0));
        // Rebinding the scheduled drug's row to a drug with no schedule must blank the schedule
        // and days fields it had filled.
        drugs.getView(1, row, presc);
        assertEquals("", text(row, R.id.schedule0));
        assertEquals("", text(row, R.id.drugNoDays0));
    }
}
