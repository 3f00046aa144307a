/*
 * Holds the fixed table of server endpoints, in which each int id maps to a UrlParams with the
 * full URL, a tag and the Volley HTTP method. The table is filled once, in a static block that
 * runs when the class loads, and every URL is BASE_URL with a path appended. The three UrlParams
 * fields line up with the url, method and tag parameters of NetworkManager.request.
 * CustomJsonRequest reads the login entry to decide which request goes without session headers.
 */
package com.bralerix.pat.engine.net;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

public class NetworkConstants {

    /**
     * The value comes from the pat.base_url system property, with a built-in default. It must end
     * in a slash because paths are appended directly: a base ending in v2/ plus login/ gives
     * v2/login/. Static initializers run in source order, so this field must stay above the static
     * block. If it came after, every URL would begin with the text null.
     */
    public static final String BASE_URL = System.getProperty("pat.base_url", "https://203.0.113.5/api/v2.0/");

    /**
     * The ids are arbitrary, non-contiguous keys into urlMap, and each one is also the number in
     * its PNET tag. They must stay distinct, because a repeated id would make the later put
     * replace the earlier entry.
     */
    public static final int LOGIN_DOCTOR_URL = 12;
    public static final int GET_PATIENT_URL = 28;
    public static final int GET_PATIENT_LIST_URL = 4;
    public static final int GET_PATIENT_SEARCH_LIST_URL = 24;
    public static final int GET_DOCTOR_LIST_URL = 3;
    public static final int GET_DOCTOR_APPOINTMENTS_URL = 2;
    public static final int GET_MY_APPOINTMENTS_URL = 1;
    public static final int GET_MY_APPOINTMENTS_MULTI_URL = 29;
    public static final int REGISTER_NEW_PATIENT_URL = 5;
    public static final int ADD_NEW_PATIENT_URL = 26;
    public static final int REGISTER_EXISTING_PATIENT_URL = 27;
    public static final int BOOK_SLOT_URL = 6;
    public static final int SAVE_PATIENT_URL = 10;
    public static final int CHANGE_PASSWORD_URL = 17;
    public static final int GET_PAT_LAB_TESTS_URL = 23;
    public static final int GET_PATIENT_LIST_BY_PHONE_URL = 25;
    public static final int GET_PATIENT_EXISTS_SELF = 30;
    public static final int SEND_OTP_SMS_URL = 31;
    public static final int GET_DOCTOR_APPOINTMENTS_STATUS_URL = 32;
    public static final int GET_POINTS_TXNS_URL = 33;
    public static final int GET_RSA_KEY_URL = 34;
    public static final int GET_PATIENT_CREDIT_URL = 35;
    // Cancel patient appointment
    public static final int CANCEL_PATIENT_APPOINTMENT_URL = 36;
    public static final int TRANSFER_CREDIT_URL = 37;
    public static final int SET_FCM_URL = 38;
    public static final int GET_CHAT_LIST_URL = 39;
    public static final int GET_CHAT_URL = 40;
    public static final int CREATE_CHAT_SESSION = 41;
    public static final int UNLINK_PATIENT_URL = 42;
    public static final int MIGRATE_ACCOUNT_URL = 43;
    public static final int DELETE_CHAT_URL = 44;
    public static final int GET_PROMO_EVENTLIST_URL = 45;
    public static final int REGISTER_PROMO_EVENT_URL = 46;
    public static final int GETS3ACCESS = 47;

    /**
     * Read from the pat.chat_url system property with a built-in default, in the same way as
     * BASE_URL.
     */
    public static final String CHAT_URL = System.getProperty("pat.chat_url", "http://203.0.113.5:6666/");

    /**
     * A public, unsynchronized HashMap that this class writes only in the static block below.
     * Looking up an id with no entry returns null, and reading .url from that result throws a
     * NullPointerException.
     */
    public static Map<Integer, UrlParams> urlMap = new HashMap<>();
    static {
        // Each entry pairs a path with a Volley Request.Method constant. Most entries use getTag,
        // so LOGIN_DOCTOR_URL, with id 12, gets the tag PNET12.
        urlMap.put(LOGIN_DOCTOR_URL, new UrlParams(BASE_URL + "login/", getTag(LOGIN_DOCTOR_URL),  Request.Method.POST));
        urlMap.put(GET_PATIENT_URL, new UrlParams(BASE_URL + "patient/", getTag(GET_PATIENT_URL),  Request.Method.GET));
        urlMap.put(GET_PATIENT_LIST_URL, new UrlParams(BASE_URL + "patientSelf/", getTag(GET_PATIENT_LIST_URL),  Request.Method.GET));
        urlMap.put(GET_PATIENT_SEARCH_LIST_URL, new UrlParams(BASE_URL + "patientExists/", getTag(GET_PATIENT_SEARCH_LIST_URL),  Request.Method.GET));
        urlMap.put(GET_DOCTOR_LIST_URL, new UrlParams(BASE_URL + "patientSelfSearchDoctor/", getTag(GET_DOCTOR_LIST_URL),  Request.Method.GET));
        urlMap.put(GET_DOCTOR_APPOINTMENTS_URL, new UrlParams(BASE_URL + "doctorFreeAppointment/", getTag(GET_DOCTOR_APPOINTMENTS_URL),  Request.Method.GET));
        urlMap.put(GET_MY_APPOINTMENTS_URL, new UrlParams(BASE_URL + "patientAppointmentForPatApp/", getTag(GET_MY_APPOINTMENTS_URL),  Request.Method.GET));
        urlMap.put(GET_MY_APPOINTMENTS_MULTI_URL, new UrlParams(BASE_URL + "patientAppointmentMulti/", getTag(GET_MY_APPOINTMENTS_MULTI_URL),  Request.Method.POST));
        urlMap.put(REGISTER_NEW_PATIENT_URL, new UrlParams(BASE_URL + "patientSelfRegister/", getTag(REGISTER_NEW_PATIENT_URL),  Request.Method.POST));
        //Add a new Patient
        urlMap.put(ADD_NEW_PATIENT_URL, new UrlParams(BASE_URL + "patientSelfAddNew/", getTag(ADD_NEW_PATIENT_URL),  Request.Method.POST));
        urlMap.put(REGISTER_EXISTING_PATIENT_URL, new UrlParams(BASE_URL + "patientSelfExistingRegister/", getTag(REGISTER_EXISTING_PATIENT_URL),  Request.Method.POST));
        urlMap.put(BOOK_SLOT_URL, new UrlParams(BASE_URL + "patientSelfRegisterSlot/", getTag(BOOK_SLOT_URL),  Request.Method.POST));
        urlMap.put(SAVE_PATIENT_URL, new UrlParams(BASE_URL + "patientSave/", getTag(SAVE_PATIENT_URL),  Request.Method.POST));
        urlMap.put(CHANGE_PASSWORD_URL, new UrlParams(BASE_URL + "changePassword/", getTag(CHANGE_PASSWORD_URL),  Request.Method.POST));
        urlMap.put(GET_PAT_LAB_TESTS_URL, new UrlParams(BASE_URL + "patientLabTestForPatApp/", getTag(GET_PAT_LAB_TESTS_URL),  Request.Method.GET));
        urlMap.put(GET_PATIENT_LIST_BY_PHONE_URL, new UrlParams(BASE_URL + "patientByPhone/", getTag(GET_PATIENT_LIST_BY_PHONE_URL),  Request.Method.GET));
        urlMap.put(GET_PATIENT_EXISTS_SELF, new UrlParams(BASE_URL + "patientSelfExists/", getTag(GET_PATIENT_EXISTS_SELF),  Request.Method.GET));
        urlMap.put(SEND_OTP_SMS_URL, new UrlParams(BASE_URL + "sendOtpSms/", getTag(SEND_OTP_SMS_URL),  Request.Method.GET));
        urlMap.put(GET_DOCTOR_APPOINTMENTS_STATUS_URL, new UrlParams(BASE_URL + "patientSelfAppointmentsStatus/", getTag(GET_DOCTOR_APPOINTMENTS_URL),  Request.Method.POST));
        // These three entries use the constant's name as their tag instead of the PNET form. Their
        // queue tag and analytics label therefore read GET_POINTS_TXNS_URL and so on, rather than
        // PNET33.
        urlMap.put(GET_POINTS_TXNS_URL, new UrlParams(BASE_URL + "pointsTransaction/", "GET_POINTS_TXNS_URL",  Request.Method.GET));
        urlMap.put(GET_RSA_KEY_URL, new UrlParams(BASE_URL + "getRSAKey/", "GET_RSA_KEY_URL",  Request.Method.POST));
        urlMap.put(CANCEL_PATIENT_APPOINTMENT_URL, new UrlParams(BASE_URL + "patientSelfCancelSlot/", "CANCEL_PATIENT_APPOINTMENT_URL",  Request.Method.POST));
        urlMap.put(GET_PATIENT_CREDIT_URL, new UrlParams(BASE_URL + "patientSelfCredit/", getTag(GET_PATIENT_CREDIT_URL),  Request.Method.GET));
        urlMap.put(TRANSFER_CREDIT_URL, new UrlParams(BASE_URL + "patientSelfTransferCredit/", getTag(TRANSFER_CREDIT_URL),  Request.Method.POST));
        urlMap.put(SET_FCM_URL, new UrlParams(BASE_URL + "setFcmId/", getTag(SET_FCM_URL),  Request.Method.POST));
        urlMap.put(GET_CHAT_LIST_URL, new UrlParams(BASE_URL + "chatPatMessageList/", getTag(GET_CHAT_LIST_URL),  Request.Method.GET));
        urlMap.put(GET_CHAT_URL, new UrlParams(BASE_URL + "chatMessage/", getTag(GET_CHAT_URL),  Request.Method.GET));
        urlMap.put(CREATE_CHAT_SESSION, new UrlParams(BASE_URL + "chatCreateSession/", getTag(CREATE_CHAT_SESSION),  Request.Method.POST));
        urlMap.put(UNLINK_PATIENT_URL, new UrlParams(BASE_URL + "patientUnLink/", getTag(UNLINK_PATIENT_URL),  Request.Method.POST));
        urlMap.put(MIGRATE_ACCOUNT_URL, new UrlParams(BASE_URL + "patientAccountMigrate/", getTag(MIGRATE_ACCOUNT_URL),  Request.Method.POST));
        urlMap.put(DELETE_CHAT_URL, new UrlParams(BASE_URL + "deleteMessage/", getTag(DELETE_CHAT_URL),  Request.Method.GET));
        urlMap.put(REGISTER_PROMO_EVENT_URL, new UrlParams(BASE_URL + "promoRegisterEvent/", getTag(REGISTER_PROMO_EVENT_URL),  Request.Method.POST));
        urlMap.put(GET_PROMO_EVENTLIST_URL, new UrlParams(BASE_URL + "promoGetList/", getTag(GET_PROMO_EVENTLIST_URL),  Request.Method.GET));
        urlMap.put(GETS3ACCESS, new UrlParams(BASE_URL + "s3access/", getTag(GETS3ACCESS),  Request.Method.GET));
    }

    /**
     * Prefixes the id with PNET, so 28 gives PNET28. PNET is the same text NetworkRequest uses as
     * its analytics category.
     */
    static String getTag(int request) {
        return "PNET" + request;
    }

    /**
     * A plain holder for one endpoint. The constructor is package-private, so only code in this
     * package creates entries, while any caller can read and reassign the public fields.
     */
    public static class UrlParams {
        public String url;
        public String tag;
        public int method;

        UrlParams(String url, String tag, int method){
            this.url = url;
            this.tag = tag;
            this.method = method;
        }
    }
}
