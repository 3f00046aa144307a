/*
 * Downloads appointments for every patient id held in the local database, stores each one back in
 * that database as JSON, and then reports success or failure with a local broadcast. The worker
 * thread issues a single request for all ids under the stored user id. It then waits on a shared
 * lock until a callback or the database thread sets the done flag, or until 30 seconds pass.
 */
package com.bralerix.pat.engine.sync;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralerix.pat.engine.AppointmentManager;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.PatientAppointment;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class PatientSyncService extends IntentService {
    static final String TAG = "PatientSyncService";
    public static final String SYNC_FINISHED_EVENT = "PATIENTS_SYNCED";

    public static final String GET_PATIENTS = "GET_PATIENTS";

    /**
     * The worker thread, the response callbacks and the database thread share this lock and
     * completion flag; done is reset before each request.
     */
    private Object object = new Object();
    private boolean done;

    public PatientSyncService() {
        super("PatientSyncService");
    }

    public PatientSyncService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getStringExtra("action");

        LogUtils.d(TAG, "Received intent action " + action);
        // GET_PATIENTS is the only action handled, and no other extras are read.
        if (action.equals(GET_PATIENTS)) {
            getAllPatientAppointments();
        } else {
            LogUtils.e(TAG, "Unknown action " + action);
        }
    }

    void getAllPatientAppointments() {
        // Get the list of patient ids first
        List<String> patIds = PatientDb.getInstance().getPatIds();
        String userId = LocalStorage.getInstance().getUserId();
        done = false;

        AppointmentManager.getInstance().getMultiPatientAppointments(userId, patIds, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                final List<PatientAppointment> appointments = (List<PatientAppointment>) response;
                if (appointments != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");

                            PatientDb patientDb = PatientDb.getInstance();

                            // The pattern quotes T and Z, so dates are written as local date and
                            // time with milliseconds followed by a literal Z, with no time-zone
                            // conversion.
                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                                    .create();
                            for (PatientAppointment patAppo : appointments) {
                                // Each appointment is stored under its patient and doctor ids with
                                // its consult day, the full JSON and an empty final argument.
                                patientDb.updatePatAppo(
                                        patAppo.getPatId(),
                                        patAppo.getDocId(),
                                        gson.toJson(patAppo),
                                        patAppo.getConsultDay(),
                                        "");
                            }

                            LogUtils.d(TAG, "After inserting data to Database");

                            sendResultBroadcast(true);

                            synchronized (object) {
                                done = true;
                                object.notifyAll();
                            }
                        }
                    }).start();
                } else {
                    // A null list is still reported as success.
                    sendResultBroadcast(true);
                    synchronized (object) {
                        done = true;
                        object.notifyAll();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Only false is broadcast; the error code and message are not passed on.
                sendResultBroadcast(false);
                synchronized (object) {
                    done = true;
                    object.notifyAll();
                }
            }
        });

        // Blocks the worker thread for up to 30 seconds so the IntentService stays alive until the
        // callback or DB thread signals. A signal sent before the wait begins has set done, and
        // then there is no wait.
        synchronized (object) {
            try {
                if (!done) object.wait(30000);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Sent only inside the app with a boolean "result" extra: true after a stored or null
     * response, false after an error.
     */
    void sendResultBroadcast(boolean result) {
        Intent intent = new Intent(SYNC_FINISHED_EVENT);
        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
