/*
 * Wraps the appointment endpoints of the backend. Each public method looks up a request descriptor
 * in NetworkConstants.urlMap, builds query parameters or a Gson-serialized JSON body, and hands
 * both to NetworkManager.request with a callback. The callbacks treat a "status" field of 200 in
 * the response body as success, convert the payload with Gson using the same millisecond date
 * pattern, and report through IAsyncResponse. Any other status forwards the body's "message", and
 * a JSONException becomes an error with status -1. Booking also writes the returned appointment,
 * patient and credit into PatientDb and LocalStorage, and the appointment-list calls keep
 * last-sync times in LocalStorage for incremental fetches.
 */
package com.bralerix.pat.engine;

import android.content.Context;

import com.bralerix.pat.engine.data.DoctorAppointment;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.data.PatientAppointment;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.json.AppointsStatusRequest;
import com.bralerix.pat.engine.json.BookSlotRequest;
import com.bralerix.pat.engine.json.DoctorAppointmentResponse;
import com.bralerix.pat.engine.json.PatientAppointmentCancelRequest;
import com.bralerix.pat.engine.json.PatientAppointmentMultiRequest;
import com.bralerix.pat.engine.net.IResponseCallback;
import com.bralerix.pat.engine.net.NetworkConstants;
import com.bralerix.pat.engine.net.NetworkManager;
import com.bralerix.pat.engine.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding only a Context. Every call returns before the server answers, so results
 * arrive only through the listener.
 */
public class AppointmentManager {

    /**
     * Set once by init and never cleared, so getInstance returns null until init has run.
     */
    static AppointmentManager mInstance;
    private final Context mContext;

    /**
     * Synchronized so that concurrent first calls create only one instance. Later calls are
     * ignored, so the Context from the first call is kept even if a different one is passed.
     */
    public synchronized static void init(Context context) {
        if(mInstance == null) {
            mInstance = new AppointmentManager(context);
        }
    }

    /**
     * Not synchronized and does not create anything; init must have run first or this returns
     * null.
     */
    public static AppointmentManager getInstance() {
        return mInstance;
    }

    private AppointmentManager(Context context) {
        mContext = context;
    }

    /**
     * Fetches a doctor's appointments, with slots, between two dates and delivers a
     * DoctorAppointmentResponse to the listener.
     */
    public void getDoctorAppointmentServer(String pid, String did, Date fromDate, Date toDate, final IAsyncResponse listener) {

        NetworkManager nm = NetworkManager.getInstance();

        // The urlMap entry supplies the URL, HTTP method and request tag.
        NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(NetworkConstants.GET_DOCTOR_APPOINTMENTS_URL);

        // The quoted 'T' and 'Z' are written as literal letters, so the Z is not a zone offset. No
        // time zone is set on this formatter, so dates are rendered in the JVM's default zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        // pid goes out as the phone parameter and did as id, and includeSlots=1 is always sent.
        String url_params = "?phone=" + pid +
                            "&id=" + did +
                            "&fromDate=" + simpleDateFormat.format(fromDate) +
                            "&toDate=" + simpleDateFormat.format(toDate) +
                            "&includeSlots=1";

        // No JSON body is passed here, so all inputs travel in the query string.
        nm.request(
                urlParam.url + url_params,
                urlParam.method,
                null,
                null,
                urlParam.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        final Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                        LogUtils.d("applog", "JSON :" + response.toString());
                        try {
                            // getInt throws JSONException when "status" is absent, which lands in
                            // the catch below and is reported as -1.
                            int status = response.getInt("status");
                            if (status == 200) {
                                // The whole body is handed to Gson here, not a nested "data"
                                // object as in the other methods of this class.
                                DoctorAppointmentResponse doctorAppointmentResponse = gson.fromJson(response.toString(), DoctorAppointmentResponse.class);
                                listener.onResponse(doctorAppointmentResponse);
                            } else {
                                // A non-200 body without "message" throws here as well, so the
                                // caller then sees -1 "Parse error" instead of the server status.
                                listener.onError(status, response.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(-1, "Parse error");
                        }
                    }

                    // Failures reported by NetworkManager itself pass through with their status
                    // and message unchanged.
                    @Override
                    public void onError(int status, String message) {
                        listener.onError(status, message);
                    }
                }
        );
    }

    /**
     * Sends an AppointsStatusRequest as a JSON body and returns the single DoctorAppointment found
     * under the response's "data" object.
     */
    public void getDoctorAppointmentsStatus(String pid, AppointsStatusRequest appreq, final IAsyncResponse listener) {

        NetworkManager nm = NetworkManager.getInstance();

        NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(NetworkConstants.GET_DOCTOR_APPOINTMENTS_STATUS_URL);

        final Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

        String url_params = "?phone=" + pid;

        try {
            // The request is serialized to Gson text and re-parsed because NetworkManager takes an
            // org.json JSONObject. The Gson date format here decides how any Date fields in appreq
            // are written.
            JSONObject jsonRequest = new JSONObject(gson.toJson(appreq));
            nm.request(
                    urlParam.url + url_params,
                    urlParam.method,
                    null,
                    jsonRequest,
                    urlParam.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            final Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                            LogUtils.d("applog", "JSON :" + response.toString());
                            try {
                                int status = response.getInt("status");
                                if (status == 200) {
                                    // getJSONObject throws if "data" is missing or is not an
                                    // object, and that is reported as -1 "Parse error".
                                    JSONObject data_j = response.getJSONObject("data");
                                    DoctorAppointment dap = gson.fromJson(data_j.toString(), DoctorAppointment.class);
                                    listener.onResponse(dap);
                                } else {
                                    listener.onError(status, response.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onError(-1, "Parse error");
                            }
                        }

                        @Override
                        public void onError(int status, String message) {
                            listener.onError(status, message);
                        }
                    }
            );
        } catch (JSONException e) {
            // If the body cannot be built, only the stack trace is printed and the listener is
            // never called, so a caller waiting on it gets no reply.
            e.printStackTrace();
        }
    }


    /**
     * Books a slot. On success it stores the returned appointment, patient and credit locally,
     * then notifies the listener with the PatientAppointment.
     */
    public void bookSlot(BookSlotRequest request, final IAsyncResponse listener) {
        NetworkManager nm = NetworkManager.getInstance();

        // Mutates the caller's request: the account id comes from LocalStorage and overwrites any
        // value already set on it.
        request.setUserAccountId(LocalStorage.getInstance().getUserId());

        NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(NetworkConstants.BOOK_SLOT_URL);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        try {
            JSONObject jsonRequest = new JSONObject(gson.toJson(request));

            nm.request(
                    urlParam.url,
                    urlParam.method,
                    null,
                    jsonRequest,
                    urlParam.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            LogUtils.d("applog", "JSON :" + response.toString());
                            try {
                                int status = response.getInt("status");
                                if (status == 200) {
                                    // All three fields are read before anything is stored. A
                                    // response missing "appo", "pat" or "credit" therefore fails
                                    // into the catch with no local state changed.
                                    JSONObject appointJ = response.getJSONObject("appo");
                                    JSONObject patientJ = response.getJSONObject("pat");
                                    double credit = response.getDouble("credit");
                                    final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                                    LogUtils.d("applog", "JSON :" + appointJ.toString());
                                    PatientAppointment pp = gson.fromJson(appointJ.toString(), PatientAppointment.class);
                                    Patient pat = gson.fromJson(patientJ.toString(), Patient.class);

                                    // Saves the raw appointment JSON keyed by the patient and
                                    // doctor ids taken from the parsed appointment, together with
                                    // its consultation day; the last argument is an empty string.
                                    PatientDb.getInstance().updatePatAppo(pp.getPatId(),
                                            pp.getDocId(), appointJ.toString(), pp.getConsultDay(), "");
                                    // Persists the patient with the flag 1, then mirrors it into
                                    // LocalStorage so later reads see the post-booking patient.
                                    PatientDb.getInstance().updatePatient(pat, 1);
                                    LocalStorage.getInstance().setPatient(pat);
                                    // Credit arrives as a double and is narrowed to float for
                                    // storage.
                                    LocalStorage.getInstance().setPatientCredit((float)credit);
                                    // The listener runs only after the database and LocalStorage
                                    // writes, so its code can read the updated values.
                                    listener.onResponse(pp);
                                } else {
                                    listener.onError(status, response.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Any JSON failure here, including a missing "status", is reported
                                // with status -1 and this booking-specific message.
                                listener.onError(-1, "Error: registering slot");
                            }
                        }

                        @Override
                        public void onError(int status, String message) {
                            listener.onError(status, message);
                        }

                    });
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one patient's appointments as a List<PatientAppointment>. The boolean result is
     * always true and says nothing about the request's outcome.
     */
    public boolean getPatientAppointments(String phone, final String patId, final IAsyncResponse listener) {

        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(NetworkConstants.GET_MY_APPOINTMENTS_URL);
        String syncTime = null;
        String url_params = "?phone=" + phone +
                            "&patId=" + patId;
        // The sync time is stored per patient id. When none is stored, or it is empty,
        // lastSyncTime is left out, as on the first fetch for a patient.
        if((syncTime = LocalStorage.getInstance().getPatientAppoSyncTime(patId)) != null && !syncTime.isEmpty()) {
            url_params += "&lastSyncTime=" + syncTime;
        }
        nm.request(
                urlParam.url + url_params,
                urlParam.method,
                null,
                null,
                urlParam.tag,
                new IResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        LogUtils.d("applog", "JSON :" + response.toString());
                        try {
                            int status = response.getInt("status");
                            if (status == 200) {
                                JSONArray data = response.getJSONArray("data");
                                // The server's syncTime is saved before the list is parsed and
                                // delivered, so the next call for this patId sends it as
                                // lastSyncTime.
                                String syncTime = response.getString("syncTime");
                                LocalStorage.getInstance().setPatientAppoSyncTime(patId, syncTime);
                                final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                                // TypeToken keeps the generic element type, which a plain
                                // List.class would lose, so Gson builds PatientAppointment objects
                                // rather than maps.
                                List<PatientAppointment> patientAppointments = gson.fromJson(data.toString(), new TypeToken<List<PatientAppointment>>() {
                                }.getType());
                                listener.onResponse(patientAppointments);
                            } else {
                                listener.onError(status, response.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A missing "status", "data" or "syncTime" ends here as -1 "failure".
                            // Because "data" and "syncTime" are read before the store, the saved
                            // sync time then stays as it was.
                            listener.onError(-1, "failure");
                        }
                    }

                    @Override
                    public void onError(int status, String message) {
                        listener.onError(status, message);
                    }
                }
        );

        return true;
    }

    /**
     * Fetches appointments for several patients in one JSON body. Unlike getPatientAppointments,
     * it uses a single sync time shared by all patients rather than one per id.
     */
    public boolean getMultiPatientAppointments(String phone, List<String> patIds, final IAsyncResponse listener) {

        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(NetworkConstants.GET_MY_APPOINTMENTS_MULTI_URL);
        // The no-argument getter reads the shared sync time, which is separate from the
        // per-patient values used by getPatientAppointments.
        String syncTime = LocalStorage.getInstance().getPatientAppoSyncTime();

        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

        PatientAppointmentMultiRequest patientAppointmentMultiRequest = new PatientAppointmentMultiRequest();
        patientAppointmentMultiRequest.setPhone(phone);
        // Gson skips null fields by default, so when no sync time is stored the body carries no
        // lastSyncTime at all.
        patientAppointmentMultiRequest.setLastSyncTime(syncTime);
        patientAppointmentMultiRequest.setPatIds(patIds);

        try {
            JSONObject jsonRequest = new JSONObject(gson.toJson(patientAppointmentMultiRequest));
            nm.request(
                    urlParam.url,
                    urlParam.method,
                    null,
                    jsonRequest,
                    urlParam.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            LogUtils.d("applog", "JSON :" + response.toString());
                            try {
                                int status = response.getInt("status");
                                if (status == 200) {
                                    JSONArray data = response.getJSONArray("data");
                                    String syncTime = response.getString("syncTime");
                                    // Only the shared sync time is updated here; the per-patient
                                    // sync times are left untouched.
                                    LocalStorage.getInstance().setPatientAppoSyncTime(syncTime);
                                    final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                                    List<PatientAppointment> patientAppointments = gson.fromJson(data.toString(), new TypeToken<List<PatientAppointment>>() {
                                    }.getType());
                                    listener.onResponse(patientAppointments);
                                } else {
                                    listener.onError(status, response.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onError(-1, "failure");
                            }
                        }

                        @Override
                        public void onError(int status, String message) {
                            listener.onError(status, message);
                        }
                    }
            );
        } catch(JSONException e) {
            // A failure to build the body only prints the stack trace. The method still returns
            // true and the listener is not called.
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Cancels an appointment and refreshes the stored credit. Returns true once the request is
     * handed to NetworkManager, and false only if the JSON body cannot be built.
     */
    public boolean cancelPatientAppointment(PatientAppointmentCancelRequest request, final IAsyncResponse listener) {
        NetworkManager nm = NetworkManager.getInstance();
        NetworkConstants.UrlParams urlParam = NetworkConstants.urlMap.get(NetworkConstants.CANCEL_PATIENT_APPOINTMENT_URL);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

        String jsonStr = gson.toJson(request);
        try {
            JSONObject jsonRequest = new JSONObject(jsonStr);
            nm.request(
                    urlParam.url,
                    urlParam.method,
                    null,
                    jsonRequest,
                    urlParam.tag,
                    new IResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            LogUtils.d("applog", "JSON :" + response.toString());
                            try {
                                int status = response.getInt("status");
                                if (status == 200) {
                                    // A status-200 reply without "credit" throws here and is
                                    // reported as -1 "failure" even though the status was 200.
                                    double credit = response.getDouble("credit");
                                    // Negative credit values are not stored. For example, -1
                                    // leaves the previously saved credit unchanged while the
                                    // listener still gets "success".
                                    if(credit >= 0) {
                                        LocalStorage.getInstance().setPatientCredit((float) credit);
                                    }
                                    // The listener receives the literal string "success", not a
                                    // parsed object.
                                    listener.onResponse("success");
                                } else {
                                    listener.onError(status, response.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onError(-1, "failure");
                            }
                        }

                        @Override
                        public void onError(int status, String message) {
                            listener.onError(status, message);
                        }
                    }
            );
            return true;
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


}
