/*
 * Fetches a patient's lab-test references from the server, stores them in the local patient
 * database, and announces the outcome with a local broadcast carrying a status code and message.
 * The IntentService worker thread starts the request and then blocks on a shared lock. It stays
 * blocked until the response callback, the database thread or the error callback sets the done
 * flag, or until 30 seconds pass.
 */
package com.bralerix.pat.engine.sync;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralerix.pat.engine.LabManager;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.PatientLabTestRef;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.util.LogUtils;

import java.util.List;

public class PatientLabTestSyncService extends IntentService {
    static final String TAG = "PatLabTestSyncService";
    public static final String LAB_TEST_SYNC_FINISHED_EVENT = "PAT_LAB_TEST_SYNC_FINISHED_EVENT";

    public static final String GET_LAB_TESTS = "GET_LAB_TESTS";
    public static final String LAB_TEST_DETAILS = "LAB_TEST_DETAILS";
    public static final String ADD_LAB_TEST = "ADD_LAB_TEST";
    public static final String DELETE_LAB_TEST = "DELETE_LAB_TEST";

    /**
     * The worker thread, the callbacks and the database thread share this lock and flag. done is
     * reset at the start of each request, and IntentService handles intents one at a time.
     */
    private Object object = new Object();
    private boolean done;

    public PatientLabTestSyncService() {
        super("PatLabTestSyncService");
    }

    public PatientLabTestSyncService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only GET_LAB_TESTS is handled, and it expects "patId" and "phone" extras; any other
        // action is only logged.
        String action = intent.getStringExtra("action");

        if (action.equals(GET_LAB_TESTS)) {
            String patId = intent.getStringExtra("patId");
            String phone = intent.getStringExtra("phone");
            getAllLabTests(patId, phone);
        } else {
            LogUtils.e(TAG, "Unknown action " + action);
        }

    }

    void getAllLabTests(String patId, String phone) {
        LogUtils.d(TAG, "Getting lab test list from server");
        done = false;
        // The phone is passed before the patient id here, the reverse of this method's parameter
        // order.
        LabManager.getInstance().getPatLabTests(phone, patId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                LogUtils.d(TAG, "Received lab test list from server");
                final List<PatientLabTestRef> patLabTestRefs = (List<PatientLabTestRef>) response;
                if (patLabTestRefs != null) {
                    LogUtils.d(TAG, "Received lab test list from server, total: " + patLabTestRefs.size());
                    // Database writes run on a new thread, so the callback returns at once. The
                    // success broadcast is sent only after every reference has been written.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d(TAG, "Before inserting data to Database");

                            PatientDb patientDb = PatientDb.getInstance();

                            for (PatientLabTestRef test : patLabTestRefs) {
                                patientDb.updatePatLabTestRef(test, 1);
                            }

                            LogUtils.d(TAG, "After inserting data to Database");

                            sendResultBroadcast(200, "");

                            synchronized (object) {
                                done = true;
                                object.notifyAll();
                            }
                        }
                    }).start();
                } else {
                    // A null list still reports status 200 with an empty message, so listeners see
                    // the same event as after a stored result.
                    sendResultBroadcast(200, "");

                    synchronized (object) {
                        done = true;
                        object.notifyAll();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                LogUtils.e(TAG, "Error: " + message);
                // The server's error code and message are passed through as the broadcast's status
                // and message.
                sendResultBroadcast(errorCode, message);

                synchronized (object) {
                    done = true;
                    object.notifyAll();
                }
            }
        });

        // onHandleIntent must not return before the async result arrives, or the service can stop
        // early. Waiting at most 30 seconds bounds a hung request. If the result came before this
        // point, done is already set and there is no wait.
        synchronized (object) {
            try {
                if (!done) object.wait(30000);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "Interrupted Exception while getting lock" + e.getMessage());
            }
        }
    }

    /**
     * Sent only inside the app through LocalBroadcastManager, with an int extra "status" and a
     * string extra "message".
     */
    void sendResultBroadcast(int status, String message) {
        Intent intent = new Intent(LAB_TEST_SYNC_FINISHED_EVENT);
        intent.putExtra("status", status);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
