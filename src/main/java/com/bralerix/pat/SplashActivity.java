/*
 * Launch screen that decides where the user goes next. If new terms are pending, a dialog is
 * shown: agreeing clears the flag and continues, and declining closes the app screen. proceedNext
 * sends a user with no stored token to registration. With a token, it goes to the dashboard, but
 * if the local patient store is empty it first fetches the patients from the server and writes
 * them in a background task. Every navigation waits SPLASH_TIME_OUT milliseconds and then finishes
 * the splash. A local SESSION_EXPIRY broadcast sends the user to registration instead.
 */
package com.bralerix.pat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.UserProfileManager;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.data.PatientAppointment;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.json.PatientResponse;
import com.bralerix.pat.engine.net.NetworkManager;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.LogUtils;

import java.util.List;

//Splash Screen class created
public class SplashActivity extends Activity {

    private static final String TAG = "SplashActivity";
    // Splash screen timer
    private static int SPLASH_TIME_OUT = 1000;
    private List<PatientAppointment> patientAppointments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView txtVer = (TextView) findViewById(R.id.txtVersion);
        txtVer.setText("Version 1.0.02");

        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // the app with this action reach sessionExpiryReceiver.
        IntentFilter iff = new IntentFilter("SESSION_EXPIRY");
        LocalBroadcastManager.getInstance(this).registerReceiver(sessionExpiryReceiver, iff);

        PatientDb.getInstance().isPatientsEmpty();

        if(LocalStorage.getInstance().isNewTermsAndCondtion()){
            TermsAndConditionDialog.show(this, "TERMS AND CONDITION", "I AGREE", "NO",
                    LocalStorage.getInstance().getTermsAndCondtion(), false, new TermsAndConditionDialog.OnConfirmationListener() {

                        @Override
                        public void onConfirmed() {
                            // Clearing the flag stops the terms dialog from being shown again on
                            // the next launch.
                            LocalStorage.getInstance().setStatusTermsAndCondtion(false);
                            proceedNext();
                        }

                        @Override
                        public void onCancell() {
                            finish();
                        }
                    });
        }else {
            proceedNext();
        }
    }

    void proceedNext(){
        String token = LocalStorage.getInstance().getToken();

        // A null or empty token leads to the registration screen.
        if(token != null && !token.isEmpty()) {

            // Patients are fetched only when the local store is empty; otherwise the user goes
            // straight to the dashboard.
            if(PatientDb.getInstance().isPatientsEmpty()){
                getPatients();
            }
            else{
                showMain();
            }
        }else {
            showRegn();
        }

    }

    void getPatients(){
        // Without a network, the screen shows a toast and closes instead of waiting.
        if(!NetworkManager.getInstance().isNetworkConnected()) {
            Toast.makeText(this, "Network is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        String patId = LocalStorage.getInstance().getUserId();
        UserProfileManager.getInstance().getPatientsAll(patId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                PatientResponse resp = (PatientResponse)response;
                final List<Patient> patients = resp.getData();
                // A null or empty patient list from the server also ends with a toast and closes
                // the screen.
                if(patients == null || patients.size() <= 0) {
                    Toast.makeText(getApplicationContext(), "No patient data found in server",
                            Toast.LENGTH_LONG).show();
                   finish();
                }else {
                    // The database writes run off the main thread, and showMain is called from
                    // onPostExecute only after every patient has been written.
                    PatientUpdateTask task = new PatientUpdateTask(patients);
                    task.execute();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                LogUtils.d("testervt", "Error: " + errorMsg);
                ErrorUtils.handleError(SplashActivity.this, errorCode, errorMsg,
                        "Network error; Please check your network connection ");
               finish();
            }
        });

    }

    private void showMain() {
        // After the delay, the dashboard is started and the splash is finished, so pressing back
        // does not return to it.
        new Handler().postDelayed(new Runnable() {

            /*
             * Showing splash screen with a timer.
             */

            @Override
            public void run() {
                Intent i = new Intent(SplashActivity.this, DashboardActivity.class);
                startActivity(i);
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    private void showRegn() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent i = new Intent(SplashActivity.this, RegistrationActivity.class);
                startActivity(i);
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    class PatientUpdateTask extends AsyncTask<Void, Void, Void> {
        private final List<Patient> patients;

        public PatientUpdateTask(List<Patient> patients) {
            this.patients = patients;
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogUtils.d(TAG, "Before inserting pats to Database");
            PatientDb db = PatientDb.getInstance();
            for (Patient p1 : patients){
                // Each patient from the server is passed to updatePatient with the value 1.
                db.updatePatient(p1, 1);
            }
            LogUtils.d(TAG, "After inserting pats to Database");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showMain();
            super.onPostExecute(aVoid);
        }
    }

    /**
     * On session expiry, the splash closes and registration opens. CLEAR_TOP together with
     * SINGLE_TOP reuses a registration screen already in the task and removes the activities above
     * it.
     */
    private BroadcastReceiver sessionExpiryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
            LogUtils.d("Tester987","Broadcast received");
            Intent i = new Intent(SplashActivity.this, RegistrationActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    };
}
