/*
 * Wraps the app's patient-side server calls behind one shared instance. These cover login,
 * registration and account moves, patient lists and credit, credit transfer, OTP SMS, password and
 * push-token updates, point transactions and promotion events. Most methods look up a UrlParams
 * entry in NetworkConstants.urlMap, build a query string or JSON body, and hand them to
 * NetworkManager.request with an IResponseCallback. That callback reads the integer "status" field
 * of the body, treats 200 as success and passes a parsed payload to the caller's IAsyncResponse;
 * otherwise it forwards an error code and message. Several successes also write session values
 * into LocalStorage, which later calls read back, and init must run before getInstance returns
 * anything but null.
 */
package com.bralerix.pat.engine;

import android.content.Context;
import android.content.Intent;

import com.bralerix.pat.engine.data.Doctor;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.data.PatientAppointment;
import com.bralerix.pat.engine.data.PatientRegister;
import com.bralerix.pat.engine.data.PointTransaction;
import com.bralerix.pat.engine.data.Profile;
import com.bralerix.pat.engine.data.PromotionEvent;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.json.PatientResponse;
import com.bralerix.pat.engine.json.TransferCreditRequest;
import com.bralerix.pat.engine.net.IResponseCallback;
import com.bralerix.pat.engine.net.NetworkConstants;
import com.bralerix.pat.engine.net.NetworkManager;
import com.bralerix.pat.engine.sync.PatientSyncService;
import com.bralerix.pat.engine.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the Context given to init; in this class that Context is used only to
 * start the patient sync service.
 */
public class UserProfileManager {
    private final Context mContext;
    private List<Doctor> mDoctors;
    private List<PatientAppointment> mPatientAppointments;
    private boolean mIsDoctorSynced;
    private boolean mIsAppointmentSynced;
    /**
     * Starts null and is replaced by the data of each successful getPatientsAll response; it is
     * package-private rather than private.
     */
    List<Patient> mPatients;

    /**
     * Written only by init here; getInstance reads it without locking, so it stays null until init
     * has run once.
     */
    static UserProfileManager mInstance;
    private Profile mProfile;


    /**
     * Synchronized so two threads calling init at the same moment still create a single instance;
     * any later call, even with a different Context, is ignored and the first Context is kept.
     */
    synchronized public static void init(Context context) {
        if (mInstance == null) {
            mInstance = new UserProfileManager(context);
        }
    }

    /**
     * Returns null if init has not been called, so a caller only finds out through a
     * NullPointerException on first use.
     */
    public static UserProfileManager getInstance() {
        return mInstance;
    }

    private UserProfileManager(Context context) {
        mContext = context;
    }

    /**
     * Hands out the stored reference itself rather than a copy, so callers see and can change the
     * same list object.
     */
    public List<PatientAppointment> getPatientAppointments() {
        return mPatientAppointments;
    }

    /**
     * Sends user, password and the fixed app value "patient" as the JSON body to the endpoint
     * registered under LOGIN_DOCTOR_URL. Returns false only if putting a field into that body
     * throws JSONException. True means the request was handed to NetworkManager, not that login
     * worked; the login outcome arrives later through callback.
     */
    public boolean loginPatient(final String user, String password, final IAsyncResponse callback) {
        NetworkManager nwm = NetworkManager.getInstance();
        NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.LOGIN_DOCTOR_URL);
        // Dates are read and written as year-month-day, a literal T, hours:minutes:seconds.millis
        // and a literal Z; because Z is quoted it is matched as plain text, not read as a zone
        // offset.
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        try {
            JSONObject json = new JSONObject();
            json.put("user", user);
            json.put("password", password);
            json.put("app", "patient");
            nwm.request(up.url, up.method, null, json, up.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject json) {
                    // The response carries the session token and encryption password, so it is not logged.
                    LogUtils.d("pmgr", "Login response received");

                    PatientResponse response;
                    try {
                        // The success test uses the status field inside the body, not the HTTP
                        // code; a body without that field throws JSONException and ends in the 500
                        // error below.
                        int status = json.getInt("status");
                        if (status == 200) {
                            String token = json.getString("token");
                            // The data field is taken as text and parsed separately by Gson into a
                            // PatientResponse.
                            response = gson.fromJson(json.getString("data"), PatientResponse.class);
                            String lId = LocalStorage.getInstance().getUserId();
                            // When no user id is stored yet, or a different user logs in, the
                            // patient database and LocalStorage are wiped before the new session
                            // is written. The wipe must come first, because clearing after the
                            // writes below would also erase the new token and user id.
                            if (lId == null || lId.isEmpty() || !lId.equals(user)) {
                                PatientDb.getInstance().clearAll();
                                LocalStorage.getInstance().clearAll();
                            }
                            // Both fields are read after the wipe above; if either is missing,
                            // JSONException skips every write that follows and the caller gets the
                            // 500 error, with local data already cleared.
                            String encPassword = json.getString("encpassword");
                            String patAppURL = json.getString("patAppURL");
                            // An empty patAppURL leaves the previously stored URL unchanged.
                            if (patAppURL != null && !patAppURL.isEmpty()) {
                                LocalStorage.getInstance().setSWURL(patAppURL);
                            }
                            // setUserId runs after the wipe check, so the next login by the same
                            // user keeps the local data instead of clearing it.
                            LocalStorage.getInstance().setEncryptionPasswd(encPassword);
                            LocalStorage.getInstance().setToken(token);
                            LocalStorage.getInstance().setUserId(user);
                            // The credit is cast to float for storage, while the callback receives
                            // the full PatientResponse as parsed.
                            LocalStorage.getInstance().setPatientCredit((float) response.getCredit());
                            callback.onResponse(response);
                        } else {
                            // A non-200 status becomes the error code together with the server's
                            // message; if message is absent, getString throws and the caller gets
                            // the 500 error instead.
                            callback.onError(status, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        // Reached for any missing or mistyped field in the response, not only for
                        // the token.
                        callback.onError(500, "Error getting token");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // Errors that NetworkManager reports itself are forwarded unchanged.
                    callback.onError(errorCode, message);
                }
            });
        } catch (JSONException e) {
            // Only reached when the request body cannot be built, before any request is sent.
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Registers a new patient. The PatientRegister is serialised into the request body, and the
     * phone, OTP code and token go in the query string. On success, the returned syncTime and
     * credit are stored and the PatientResponse is passed on. If the body cannot be built, the
     * exception is printed and callback receives nothing, since this method returns no value.
     */
    public void registerNewUser(PatientRegister patientData, String otp, String token,  final IAsyncResponse callback) {
        NetworkManager nwm = NetworkManager.getInstance();
        NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.REGISTER_NEW_PATIENT_URL);
        // For phone 123, otp 9876 and token t1 the suffix is ?phone=123&code=9876&token=t1,
        // appended to up.url.
        String query_param = "?phone=" + patientData.getPhone() + "&code=" + otp+ "&token=" + token;
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        try {
            // The Gson output is parsed back into a JSONObject because request takes a JSONObject
            // body; a JSONException from this step is caught below.
            JSONObject json = new JSONObject(gson.toJson(patientData));
            nwm.request(up.url + query_param, up.method, null, json, up.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject json) {
                    Gson safeGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    LogUtils.d("pmgr", "JSON :" + json.toString());

                    PatientResponse response;
                    try {
                        int status = json.getInt("status");
                        if (status == 200) {
                            response = safeGson.fromJson(json.getString("data"), PatientResponse.class);
                            String syncTime = json.getString("syncTime");
                            // syncTime is stored before the credit; if it is missing, the credit
                            // update is skipped and the caller gets 500 even though the server
                            // returned status 200.
                            LocalStorage.getInstance().setPatientsSyncTime(syncTime);
                            LocalStorage.getInstance().setPatientCredit((float) response.getCredit());
                            callback.onResponse(response);
                        } else {
                            callback.onError(status, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        callback.onError(500, "Invalid data from server");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    callback.onError(errorCode, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same response handling as registerNewUser, but nothing is added to the URL; only the
     * serialised PatientRegister is sent, to ADD_NEW_PATIENT_URL.
     */
    public void addNewUser(PatientRegister patientData,  final IAsyncResponse callback) {
        NetworkManager nwm = NetworkManager.getInstance();
        NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.ADD_NEW_PATIENT_URL);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        try {
            // Serialised with the same date format that the callback uses to read the reply.
            JSONObject json = new JSONObject(gson.toJson(patientData));
            nwm.request(up.url, up.method, null, json, up.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject json) {
                    Gson safeGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    LogUtils.d("pmgr", "JSON :" + json.toString());

                    PatientResponse response;
                    try {
                        int status = json.getInt("status");
                        if (status == 200) {
                            response = safeGson.fromJson(json.getString("data"), PatientResponse.class);
                            String syncTime = json.getString("syncTime");
                            LocalStorage.getInstance().setPatientsSyncTime(syncTime);
                            LocalStorage.getInstance().setPatientCredit((float) response.getCredit());
                            callback.onResponse(response);
                        } else {
                            callback.onError(status, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        callback.onError(500, "Invalid data from server");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    callback.onError(errorCode, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches registerNewUser apart from the endpoint, REGISTER_EXISTING_PATIENT_URL: the query
     * string, stored syncTime and credit, and error codes are handled the same way.
     */
    public void registerExistingUser(PatientRegister patientData, String otp, String token,  final IAsyncResponse callback) {
        NetworkManager nwm = NetworkManager.getInstance();
        NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.REGISTER_EXISTING_PATIENT_URL);
        String query_param = "?phone=" + patientData.getPhone() + "&code=" + otp+ "&token=" + token;
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        try {
            JSONObject json = new JSONObject(gson.toJson(patientData));
            nwm.request(up.url + query_param, up.method, null, json, up.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject json) {
                    Gson safeGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    LogUtils.d("pmgr", "JSON :" + json.toString());

                    PatientResponse response;
                    try {
                        int status = json.getInt("status");
                        if (status == 200) {
                            response = safeGson.fromJson(json.getString("data"), PatientResponse.class);
                            String syncTime = json.getString("syncTime");
                            LocalStorage.getInstance().setPatientsSyncTime(syncTime);
                            LocalStorage.getInstance().setPatientCredit((float) response.getCredit());
                            callback.onResponse(response);
                        } else {
                            callback.onError(status, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        callback.onError(500, "Invalid data from server");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    callback.onError(errorCode, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes no callback; it only starts PatientSyncService with the action GET_PATIENTS, using the
     * Context given to init, and returns at once.
     */
    public void syncPatients() {
        Intent intent = new Intent(mContext, PatientSyncService.class);
        intent.putExtra("action", "GET_PATIENTS");
        mContext.startService(intent);
    }

    /**
     * Sends the whole Patient as JSON and hands the server's saved copy, parsed from data, to the
     * callback. The same Gson writes the request and reads the reply, so dates use one format both
     * ways. Neither mPatients nor LocalStorage is touched.
     */
    public void saveUser(Patient user, final IAsyncResponse callback) {
        NetworkManager nwm = NetworkManager.getInstance();
        final NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.SAVE_PATIENT_URL);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        try {
            JSONObject json = new JSONObject(gson.toJson(user));
            nwm.request(up.url, up.method, null, json, up.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        int status = json.getInt("status");
                        if (status == 200) {

                            Patient savedPatient = gson.fromJson(json.getString("data"), Patient.class);
                            callback.onResponse(savedPatient);
                        } else {
                            callback.onError(status, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        callback.onError(500, "Invalid data from server");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    callback.onError(errorCode, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the patients linked to phone, sending only the phone in the query. On success it
     * stores the new sync time, replaces mPatients with the returned data and updates the stored
     * credit, in that order, then passes the whole PatientResponse on.
     */
    public void getPatientsAll(String phone, final IAsyncResponse callback) {
        NetworkManager nwm = NetworkManager.getInstance();
        String syncTime = LocalStorage.getInstance().getPatientsSyncTime();
        String query_param = "?phone=" + phone ;
        final NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.GET_PATIENT_LIST_URL);
        nwm.request(up.url + query_param, up.method, null, null, up.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject json) {
                Gson safeGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                LogUtils.d("pmgr", "JSON :" + json.toString());

                PatientResponse response;
                try {
                    int status = json.getInt("status");
                    if (status == 200) {
                        response = safeGson.fromJson(json.getString("data"), PatientResponse.class);
                        // Declared inside the callback, this syncTime hides the outer local of the
                        // same name; only the value from the response is stored.
                        String syncTime = json.getString("syncTime");

                        LocalStorage.getInstance().setPatientsSyncTime(syncTime);
                        // If syncTime is missing, the exception is thrown before this assignment,
                        // so mPatients keeps its previous list.
                        mPatients = response.getData();

                        LocalStorage.getInstance().setPatientCredit((float) response.getCredit());
                        callback.onResponse(response);
                    } else {
                        callback.onError(status, json.getString("message"));
                    }
                } catch (JSONException e) {
                    callback.onError(500, "Invalid data from server");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * Sends the Patient to UNLINK_PATIENT_URL and passes back the PatientResponse parsed from
     * data; it changes neither mPatients nor any LocalStorage value.
     */
    public void unlinkPatient(Patient patient, final IAsyncResponse callback) {
        NetworkManager nwm = NetworkManager.getInstance();
        final NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.UNLINK_PATIENT_URL);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        try {
            JSONObject json = new JSONObject(gson.toJson(patient));
            nwm.request(up.url, up.method, null, json, up.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        int status = json.getInt("status");
                        if (status == 200) {
                            PatientResponse response = gson.fromJson(json.getString("data"), PatientResponse.class);

                            callback.onResponse(response);
                        } else {
                            callback.onError(status, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        callback.onError(500, "Invalid data from server");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    callback.onError(errorCode, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void migrateAccount(String phone, String toUserId, final IAsyncResponse callback) {
        NetworkManager nwm = NetworkManager.getInstance();
        // phone is sent twice, as phone and as oldAccount, with toUserId as newAccount; phone 123
        // and toUserId 456 give ?phone=123&oldAccount=123&newAccount=456.
        String query_param = "?phone=" + phone + "&oldAccount=" + phone + "&newAccount=" + toUserId;
        final NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.MIGRATE_ACCOUNT_URL);
        nwm.request(up.url + query_param, up.method, null, null, up.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject json) {

                LogUtils.d("pmgr35", "JSON :" + json.toString());

                try {
                    int status = json.getInt("status");
                    if (status == 200) {
                        // Success carries only the fixed string Success, not any data from the
                        // response.
                        callback.onResponse("Success");
                    } else {
                        callback.onError(status, json.getString("message"));
                    }
                } catch (JSONException e) {
                    callback.onError(500, "Invalid data from server");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * Reads credit as a double from the top level of the response, not from a data object. It
     * stores the value as a float and hands the double itself to the callback.
     */
    public void getPatientsCredit(String phone, final IAsyncResponse callback) {
        NetworkManager nwm = NetworkManager.getInstance();
        String query_param = "?phone=" + phone ;
        final NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.GET_PATIENT_CREDIT_URL);
        nwm.request(up.url + query_param, up.method, null, null, up.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject json) {
                Gson safeGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                LogUtils.d("pmgr", "JSON :" + json.toString());

                try {
                    int status = json.getInt("status");
                    if (status == 200) {
                        double cred = json.getDouble("credit");

                        LocalStorage.getInstance().setPatientCredit((float) cred);

                        callback.onResponse(cred);
                    } else {
                        callback.onError(status, json.getString("message"));
                    }
                } catch (JSONException e) {
                    callback.onError(500, "Invalid data from server");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * Posts the serialised TransferCreditRequest and reports the credit value from the response as
     * a double; that value is not written to LocalStorage here.
     */
    public void transferCredit(TransferCreditRequest creditRequest, final IAsyncResponse callback) {
        NetworkManager nwm = NetworkManager.getInstance();
        final NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.TRANSFER_CREDIT_URL);
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        try {
            JSONObject json = new JSONObject(gson.toJson(creditRequest));
            nwm.request(up.url, up.method, null, json, up.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject json) {
                    Gson safeGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    LogUtils.d("pmgr", "JSON :" + json.toString());

                    try {
                        int status = json.getInt("status");
                        if (status == 200) {
                            double credit = json.getDouble("credit");
                            callback.onResponse(credit);
                        } else {
                            callback.onError(status, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        callback.onError(500, "Invalid data from server");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    callback.onError(errorCode, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a boolean; a malformed response is reported as an error, not as "no such patient".
     */
    public void isPatientExist(String phone, String pwd, String sToken, final IAsyncResponse callback) {
        NetworkManager nwm = NetworkManager.getInstance();
        // pwd travels as the code parameter, the same query slot the register methods use for the
        // OTP.
        String query_param = "?phone=" + phone + "&code=" + pwd + "&token=" + sToken;
        final NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.GET_PATIENT_EXISTS_SELF);
        nwm.request(up.url + query_param, up.method, null, null, up.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject json) {
                Gson safeGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                LogUtils.d("pmgr", "JSON :" + json.toString());

                try {
                    int status = json.getInt("status");
                    if (status == 200) {
                        // getBoolean accepts a JSON boolean or a string that org.json can coerce
                        // to one; any other value throws and becomes the parse error below.
                        boolean patientExist = json.getBoolean("patientExist");
                        callback.onResponse(patientExist);
                    } else {
                        callback.onError(status, json.getString("message"));
                    }
                } catch (JSONException e) {
                    // This catch runs on bad JSON of any status.
                    e.printStackTrace();
                    // -1 marks a local parse failure, while some other methods in this class use
                    // 500 for the same case.
                    callback.onError(-1, "Parse error");
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * Asks the server to send an OTP SMS to phone, then keeps the returned token in LocalStorage
     * and hands it to the callback.
     */
    public void sendOtpSms(String phone, final IAsyncResponse callback) {
        NetworkManager nwm = NetworkManager.getInstance();
        String query_param = "?phone=" + phone ;
        final NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.SEND_OTP_SMS_URL);
        nwm.request(up.url + query_param, up.method, null, null, up.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject json) {
                Gson safeGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                // The response carries the SMS verification token, so it is not logged.
                LogUtils.d("pmgr", "OTP response received");

                try {
                    int status = json.getInt("status");
                    if (status == 200) {
                        String token = json.getString("token");
                        // The token is stored before the callback runs, so a listener can already
                        // read it back from LocalStorage.
                        LocalStorage.getInstance().setSMSToken(token);
                        callback.onResponse(token);
                    } else {
                        callback.onError(status, json.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(-1, "Parse error");
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * The old password goes under password and the new one under newPassword. Success is the
     * string success, and a body that cannot be built is only printed, with no callback.
     */
    public void changePassword(String user, String oldPWd, String newPwd, final IAsyncResponse callback) {
        NetworkManager nwm = NetworkManager.getInstance();
        NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.CHANGE_PASSWORD_URL);
        try {
            JSONObject params = new JSONObject();
            params.put("user", user);
            params.put("password", oldPWd);
            params.put("newPassword", newPwd);
            nwm.request(up.url, up.method, null, params, up.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject json) {
                    LogUtils.d("pmgr", "JSON :" + json.toString());

                    try {
                        int status = json.getInt("status");
                        if (status == 200) {
                            callback.onResponse("success");
                        } else {
                            callback.onError(status, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        callback.onError(-1, "Parse error");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    callback.onError(errorCode, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getUserTransactions(String phone, final IAsyncResponse callback) {
        NetworkManager nwm = NetworkManager.getInstance();
        NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.GET_POINTS_TXNS_URL);
        // phone fills both the phone and userId parameters.
        String query_param = "?phone=" + phone + "&userId=" + phone;
        nwm.request(up.url + query_param, up.method, null, null, up.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject json) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                LogUtils.d("pmgr", "JSON :" + json.toString());
                List<PointTransaction> ptr;
                try {
                    int status = json.getInt("status");
                    if (status == 200) {
                        // The anonymous TypeToken keeps the generic element type, so Gson builds a
                        // list of PointTransaction objects rather than generic maps.
                        ptr = gson.fromJson(json.getString("data"), new TypeToken<List<PointTransaction>>(){}.getType());
                        callback.onResponse(ptr);
                        // Returning here skips the shared error call below. Any other path reaches
                        // that error call, which gives -1 with a fixed message, so a non-200
                        // status and its server message never reach the caller.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onError(-1, "Error receiving transactions");
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * Registers the push token for the user, sending phone under user and fcmToken under fcmId;
     * success is the string success.
     */
    public void setFcmToken(String phone, String fcmToken, final IAsyncResponse callback) {
        NetworkManager nwm = NetworkManager.getInstance();
        NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.SET_FCM_URL);
        try {
            JSONObject params = new JSONObject();
            params.put("user", phone);
            params.put("fcmId", fcmToken);
            nwm.request(up.url, up.method, null, params, up.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject json) {
                    LogUtils.d("pmgr", "JSON :" + json.toString());

                    try {
                        int status = json.getInt("status");
                        if (status == 200) {
                            callback.onResponse("success");
                        } else {
                            callback.onError(status, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        callback.onError(-1, "Parse error");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    callback.onError(errorCode, message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getPromoEventList(final IAsyncResponse callback) {
        NetworkManager networkManager = NetworkManager.getInstance();
        NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.GET_PROMO_EVENTLIST_URL);
        // The phone comes from the user id stored by loginPatient; if none is stored and getUserId
        // returns null, the concatenation sends the text null.
        String phone = LocalStorage.getInstance().getUserId();
        String promoEventSyncTime = LocalStorage.getInstance().getPromoEventSyncTime();

        // Fetch all data from server.
        String query_param = "?phone=" + phone;

        // Only the phone is sent in the query, so the stored promo sync time plays no part in this
        // request.
        networkManager.request(up.url + query_param, up.method, null, null, up.tag, new IResponseCallback() {

            @Override
            public void onSuccess(JSONObject json) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                LogUtils.d("pmgr", "JSON :" + json.toString());
                List<PromotionEvent> pevent;
                try {
                    int status = json.getInt("status");
                    if (status == 200) {
                        pevent = gson.fromJson(json.getString("data"), new TypeToken<List<PromotionEvent>>() {
                        }.getType());
                        String syncTime = json.getString("syncTime");
                        // The new sync time is stored only after the list parses. If syncTime is
                        // missing, the parsed list is dropped and the fixed -1 error is reported
                        // instead.
                        LocalStorage.getInstance().setPromoEventSyncTime(syncTime);
                        callback.onResponse(pevent);

                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached for any non-200 status or malformed body; the server's own status and
                // message are not passed on.
                callback.onError(-1, "Error receiving Promo events");
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * Registers one patient for a promotion. The body holds promoId under _id, the patient id and
     * name under patId and patName, and the account phone under phone. Success is the string
     * success; failures pass the server's status and message, or -1 when the response cannot be
     * parsed.
     */
    public void registerForPromoEvent(String promoId, String pId, String pName, String phone, final IAsyncResponse callback) {
        NetworkManager nwm = NetworkManager.getInstance();
        NetworkConstants.UrlParams up = NetworkConstants.urlMap.get(NetworkConstants.REGISTER_PROMO_EVENT_URL);
        try {
            JSONObject params = new JSONObject();
            params.put("_id", promoId);
            params.put("patId", pId);
            params.put("patName", pName);
            params.put("phone", phone);

            nwm.request(up.url, up.method, null, params, up.tag, new IResponseCallback() {

                @Override
                public void onSuccess(JSONObject json) {
                    LogUtils.d("pmgr", "JSON :" + json.toString());

                    try {
                        int status = json.getInt("status");
                        if (status == 200) {
                            callback.onResponse("success");
                        } else {
                            callback.onError(status, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        callback.onError(-1, "Parse error");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    callback.onError(errorCode, message);
                }
            });
        } catch (JSONException e) {
            // Reached only if building the body fails, in which case nothing is sent and callback
            // is never called.
            e.printStackTrace();
        }
    }
}
