/*
 * Hosts the patient's main screen: three tabs for bookings, drugs and lab tests in a ViewPager,
 * titled with the stored patient's name. On creation and on the refresh menu item, it fetches
 * appointments from the server and starts PatientLabTestSyncService for lab tests. Fetched
 * appointments are written to PatientDb on a background task. After that, every Refreshable tab is
 * told to reload and the pager jumps to the selected tab. Results from booking screens and
 * refreshData calls from tabs follow the same refreshFragments path, and mSelectedTab decides
 * which tab ends up showing.
 */
package com.bralerix.pat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bralerix.pat.engine.AppointmentManager;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.data.PatientAppointment;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.net.NetworkManager;
import com.bralerix.pat.engine.sync.PatientLabTestSyncService;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.LogUtils;
import com.bralerix.pat.engine.util.Utils;
import com.bralerix.pat.lab.patient.PatientLabTestFragment;
import com.bralerix.pat.s3.S3Activity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements RefreshListener {
    /**
     * Request codes for booking screens: SEARCH_BOOK_DOCTOR is the one FragmentSearchDoctor starts
     * BookMainActivity with, and onActivityResult handles both codes the same way.
     */
    public static final int SEARCH_BOOK_DOCTOR = 7;
    public static final int FAV_BOOK_DOCTOR = 8;

    /**
     * Tab indices match the order of addFragment calls in setupViewPager: 0 is Bookings, 1 is
     * Drugs.
     */
    public static int TAB_PRESCRIPTIONS = 1;
    public static int TAB_APPOINTMENTS = 0;
    private static final String TAG = "MainActivity";


    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Icons are in the same order as the tabs, and setupTabIcons reads indices 0 to 2.
     */
    private int[] tabIcons = {
            R.drawable.ic_event_white,
            R.drawable.ic_drug_white,
            R.drawable.ic_lab_white
    };
    private ViewPagerAdapter adapter;
    private String purpose;
    private Patient mPatient;
    /**
     * Tab that refreshFragments moves the pager to after each reload.
     */
    private int mSelectedTab = TAB_APPOINTMENTS;
    private boolean mNeedPatientsRefreh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // The adapter must be set before setupWithViewPager, which builds the tabs from its page
        // titles; setupTabIcons then relies on exactly three tabs existing.
        setupViewPager(viewPager);

        // Get the purpose of the booking
        Intent intent = getIntent();
        purpose = intent.getStringExtra("purpose");

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();

        // Set patient name to display in title bar
        mPatient = LocalStorage.getInstance().getPatient();
        // Needs a stored patient; getSupportActionBar is non-null here because the toolbar was
        // installed as the action bar above.
        getSupportActionBar().setTitle(mPatient.getName());
        getAppointments();
        getLabTestsServer();
    }

    @Override
    public void onBackPressed() {
        if (mNeedPatientsRefreh)
            setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    /**
     * Starts the lab-test sync service with the "GET_LAB_TESTS" action, the current patient id and
     * the user's phone as extras.
     */
    void getLabTestsServer() {
        Intent i = new Intent(this, PatientLabTestSyncService.class);
        String userPh = LocalStorage.getInstance().getUserId();
        i.putExtra("action", "GET_LAB_TESTS");
        i.putExtra("patId", mPatient.getId());
        i.putExtra("phone", userPh);
        startService (i);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            // The refresh menu item reloads both lab tests and appointments.
            case R.id.refresh:
                getLabTestsServer();
                getAppointments();
                return true;
            case R.id.s3:
                S3Activity();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Opens S3Activity for the stored patient, passing docId "ANY" and bucket prefix "BYPATIENTS"
     * as they stand.
     */
    void S3Activity(){
        Intent s3Intent = new Intent(MainActivity.this, S3Activity.class);
        s3Intent.putExtra("patId", LocalStorage.getInstance().getPatient().getId());
        s3Intent.putExtra("patName", LocalStorage.getInstance().getPatient().getName());
        s3Intent.putExtra("docId", "ANY");
        s3Intent.putExtra("bucketPrefix", "BYPATIENTS");
        startActivity(s3Intent);
    }

    /**
     * Fetches the appointments again and ends on selectedTab. If no appointments come back, the
     * tabs are not refreshed.
     */
    public void refresh(int selectedTab) {
        mSelectedTab = selectedTab;
        getAppointments();
    }

    public void getAppointments() {
        // Check the network is available
        final NetworkManager networkManager = NetworkManager.getInstance();
        // When offline, it returns before any request is made or any progress dialog is shown.
        if (!networkManager.isNetworkConnected()) {
            Toast.makeText(this, "Network is not available", Toast.LENGTH_LONG).show();
            return;
        }

        String phone = LocalStorage.getInstance().getUserId();
        String patId = LocalStorage.getInstance().getPatient().getId();
        AppointmentManager appointmentManager = AppointmentManager.getInstance();
        appointmentManager.getPatientAppointments(phone, patId,
                new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        Utils.dismissProgressDialog();
                        // The response must be a List of PatientAppointment for this unchecked
                        // cast to hold.
                        List<PatientAppointment> pas = (List<PatientAppointment>) response;
                        // A null or empty result leaves the database and the tabs as they are.
                        if ((pas == null) || (pas.size() <= 0)) {
                            Utils.dismissProgressDialog();
                            return;
                        }

                        // store the appointments in the database
                        new PatientAppointmentsUpdateTask(pas).execute();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Utils.dismissProgressDialog();
                        LogUtils.d("jdoe", "Error: " + message);
                        ErrorUtils.handleError(MainActivity.this, errorCode,
                                message, "Failed to get appointments from server");
                    }
                });

        // Shown after the request is issued; every callback path, including the background task's
        // onPostExecute, dismisses it.
        Utils.showProgressDialog(this, "Loading...",
                "Loading patient appointments...");
    }

    /**
     * Stores fetched appointments off the UI thread, then refreshes the tabs on it.
     */
    class PatientAppointmentsUpdateTask extends AsyncTask<Void, Void, Void> {
        private List<PatientAppointment> patientAppointments;

        public PatientAppointmentsUpdateTask(List<PatientAppointment> pas) {
            this.patientAppointments = pas;
        }

        @Override
        protected Void doInBackground(Void... v) {
            // insert into db
            LogUtils.d(TAG, "Before inserting data to Database");
            PatientDb patientDb = PatientDb.getInstance();
            // Dates are serialized with this pattern, with a literal Z, in the JSON stored for
            // each appointment.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
            for (PatientAppointment pa : patientAppointments) {
                // One database update per appointment, keyed by patient id, doctor id and consult
                // day, with the whole appointment as JSON.
                patientDb.updatePatAppo(pa.getPatId(), pa.getDocId(), gson.toJson(pa), pa.getConsultDay(), "");
            }
            LogUtils.d(TAG, "After inserting data to Database");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after all database writes finish, so the refreshed tabs read
            // the new rows.
            Utils.dismissProgressDialog();
            refreshFragments();
            super.onPostExecute(result);
        }
    }

    /**
     * Reloads every Refreshable tab first, then switches to mSelectedTab.
     */
    private void refreshFragments() {
        adapter.refreshFragments();
        viewPager.setCurrentItem(mSelectedTab);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // For either booking request code, a RESULT_OK reloads the tabs and shows Bookings; other
        // result codes change nothing.
        if (reqCode == SEARCH_BOOK_DOCTOR) {
            // On success of a book appointment, refresh the appointments view
            if (resultCode == RESULT_OK) {
                // Set the tab selection to Appointments tab, so that it displays when refreshed
                mSelectedTab = TAB_APPOINTMENTS;
                // Refresh all fragments of the adapter
                refreshFragments();
            }
        } else if (reqCode == FAV_BOOK_DOCTOR) {
            // On success of a book appointment, refresh the appointments view
            if (resultCode == RESULT_OK) {
                // Set the tab selection to Appointments tab, so that it displays when refreshed
                mSelectedTab = TAB_APPOINTMENTS;
                refreshFragments();
            }
        }
    }

    /**
     * getTabAt returns null when a tab index does not exist, so the pager must hold at least three
     * pages.
     */
    private void setupTabIcons() {
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        tabLayout.getTabAt(2).setIcon(tabIcons[2]);
    }

    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new MyAppointmentFragment(), "Bookings");
        adapter.addFragment(new MyPrescritionsFragment(), "Drugs");
        adapter.addFragment(PatientLabTestFragment.newInstance(), "LAB");
        viewPager.setAdapter(adapter);
    }

    /**
     * Called by tabs through RefreshListener; rereading the patient means the next lab-test sync
     * uses the current patient id.
     */
    @Override
    public void refreshData(int selectedTab) {
        mSelectedTab = selectedTab;
        mPatient = LocalStorage.getInstance().getPatient();
        refreshFragments();
    }

    /**
     * Keeps fragments and titles in two parallel lists, where index i in both lists is page i.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Skips fragments that do not implement Refreshable, so those fragments keep their current
         * contents.
         */
        public void refreshFragments() {
            for (Fragment fragment : mFragmentList) {
                // only fragments implementing Refreshable are refreshed
                if (fragment instanceof Refreshable)
                    ((Refreshable)fragment).refreshData();
            }
        }
        @Override
        public Fragment getItem(int position) {
            // Returns the same instances created in setupViewPager instead of building new ones.
            return mFragmentList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After the activity is recreated the pager shows the fragment the FragmentManager
            // restored, not the one getItem holds, so the list takes the shown instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragmentList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Adds to both lists together so that the fragment and title indices stay aligned.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
