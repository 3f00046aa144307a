/*
 * Shows one doctor's appointment queue for the day to a patient who holds an appointment with that
 * doctor. onCreate fills the header from the PatientAppointment passed in the launching intent and
 * attaches a DoctorAppointmentListAdapter built with it. getAppos then asks the server for the
 * doctor's current slot status. The callback updates the last-updated and notice lines and hands
 * the result to the adapter, and the refresh menu item repeats the same request.
 */
package com.bralerix.pat;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralerix.pat.engine.AppointmentManager;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.DoctorAppointment;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.PatientAppointment;
import com.bralerix.pat.engine.json.AppointsStatusRequest;
import com.bralerix.pat.engine.net.NetworkManager;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.Utils;

import java.util.Calendar;

public class DoctorAppointmentsActivity extends AppCompatActivity {

    private DoctorAppointment mDocAppo;
    private DoctorAppointmentListAdapter mAdapter;
    private PatientAppointment mPatAppo;
    private TextView txtLastUpdated;
    private TextView txtannoucement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_appointments);

        // Get callback params
        mPatAppo = getIntent().getParcelableExtra("patAppo");

        // Set the screen
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView doctorName = findViewById(R.id.docName);
        doctorName.setText(mPatAppo.getDocName());
        TextView speciality = findViewById(R.id.docSpeciality);
        speciality.setText(mPatAppo.getDocSpeciality());
        TextView hospName = findViewById(R.id.hospName);
        hospName.setText(mPatAppo.getHospName());
        TextView city = findViewById(R.id.hospPlace);
        city.setText(mPatAppo.getHospPlace());

        txtLastUpdated = findViewById(R.id.lastUpdated);
        txtannoucement= findViewById(R.id.annoucement);

        // The adapter gets the same patient appointment so it can pick out this patient's slot in
        // the list.
        mAdapter = new DoctorAppointmentListAdapter(DoctorAppointmentsActivity.this, mPatAppo);
        ListView mListView = findViewById(R.id.list);
        mListView.setAdapter(mAdapter);

        getAppos();
    }


    /**
     * Builds a status request for today from the patient's appointment and fetches it
     * asynchronously; nothing is sent when there is no network.
     */
    void getAppos() {
        if (!NetworkManager.getInstance().isNetworkConnected()) {
            Toast.makeText(DoctorAppointmentsActivity.this, "Network is not available", Toast.LENGTH_LONG).show();
            return;
        }
        String userId = LocalStorage.getInstance().getUserId();

        AppointsStatusRequest astatus = new AppointsStatusRequest();
        astatus.setPhone(userId);
        // Hour, minute and second are cleared so the request carries the start of the current
        // local day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        astatus.setDayTime(cal.getTime());
        astatus.setDocId(mPatAppo.getDocId());
        astatus.setHospId(mPatAppo.getHospId());
        astatus.setPatId(mPatAppo.getPatId());
        astatus.setSlotId(mPatAppo.getAppointmentId());
        astatus.setTimeRangeId(mPatAppo.getTimeRangeId());

        // The stored user id goes both as the first argument and as the phone field of the
        // request.
        AppointmentManager.getInstance().getDoctorAppointmentsStatus(userId, astatus, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                mDocAppo = (DoctorAppointment) response;
                // On a null result the labels show placeholders but setData is not called, so rows
                // from an earlier load stay on screen.
                if (mDocAppo != null) {
                    String timeStamp = Utils.getLocalFormattedTime(mDocAppo.getLastUpdated());
                    txtLastUpdated.setText("Last Updated: " + timeStamp);
                    txtannoucement.setText("Notice: " + mDocAppo.getMessage());
                    mAdapter.setData(mDocAppo);
                }
                else
                {
                    txtLastUpdated.setText("Last Updated: Unknown");
                    txtannoucement.setText("");
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Utils.dismissProgressDialog();
                // ErrorUtils receives the server code and message along with a fallback text for
                // this screen.
                ErrorUtils.handleError(DoctorAppointmentsActivity.this, errorCode, message, "Error getting doctor appointments from server");
            }
        });
        // Shown after the request is started; both callbacks dismiss it.
        Utils.showProgressDialog(DoctorAppointmentsActivity.this, "Loading...", "Loading doctor appointments...");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_appos, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.refresh) {
            // Reruns the same fetch, replacing the list when a result arrives.
            getAppos();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
