/*
 * Persists session and app settings in the app's default SharedPreferences: user id, auth token,
 * credit, sync times, SMS and FCM tokens, terms text and flag, a store URL and encryption key
 * values. One instance is made by init; getInstance returns null before that. Each setter writes a
 * single key and commits at once. Token, user id and credit also have in-memory copies, and
 * clearAll wipes every key along with them. The patient is kept as Gson JSON, with a database
 * fallback when none is stored.
 */
package com.bralerix.pat.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class LocalStorage
{
    private static final String TAG = "LocalStorage";
    private static final String USER_ID = "userId";
    private static final String USER_TOKEN = "token";
    private static final String PAT_APPO_SYNC_TIME = "patAppoSyncTime";
    private static final String CREDIT = "credit";

    static  LocalStorage mInstance;
    /**
     * Set once in the constructor; every getter and setter reads or writes through it.
     */
    SharedPreferences mPrefernce;

    /**
     * Filled lazily by getToken and by setToken; null or empty counts as unset, so the getter
     * rereads storage.
     */
    private String token;
    private String userId;
    /**
     * Written by setPatientCredit, but getPatientCredit overwrites it from storage on every call.
     */
    private float credit;

    private String smsPhone;
    private String SMSToken;

    /**
     * Synchronized so concurrent first calls build one instance; the first context wins.
     */
    public static synchronized void init( Context cx )
    {
        if( mInstance == null )
        {
            mInstance = new LocalStorage( cx );
        }

    }

    public static LocalStorage getInstance()
    {
        return mInstance;
    }

    Context mContext;

    private LocalStorage( Context cx )
    {
        mContext = cx;
        // All keys of this class share this one file, which is why clearAll can empty it in a
        // single step.
        mPrefernce = PreferenceManager.getDefaultSharedPreferences( cx );

    }

    public void setPatientsSyncTime(String tm){
        SharedPreferences.Editor edit = mPrefernce.edit();
        edit.putString( "PATS_SYNC", tm);
        // commit writes before returning; its success flag is not checked.
        edit.commit();
    }

    public String getPatientsSyncTime()
    {
        // Null when no sync time has been stored yet.
        String r = mPrefernce.getString("PATS_SYNC", null);
        return r;
    }
    
    public void setPatientCredit( float c) {
        SharedPreferences.Editor edit = mPrefernce.edit();
        edit.putFloat( CREDIT, c);
        credit = c;
        edit.commit();
    }


    public float getPatientCredit()
    {
        // Gives 0 when no credit has been stored.
        credit = mPrefernce.getFloat(CREDIT, 0);
        return credit;
    }

    public String getToken()
    {
        // After clearAll the cache holds "", so this rereads storage, finds the key gone and
        // returns null.
        if( token == null || token.isEmpty() ) {
            token = mPrefernce.getString( USER_TOKEN, null);
        }
        return token;
    }

    public void setToken( String token )
    {
        // The cache is updated before storage, so getToken sees the new value even before the
        // commit finishes.
        this.token = token;
        SharedPreferences.Editor edit = mPrefernce.edit();

        edit.putString( USER_TOKEN , token);
        edit.commit();
        
    }

    public String getUserId()
    {
        // Same lazy rule as getToken: after clearAll this rereads storage and returns null.
        if( userId == null || userId.isEmpty() ) {
            userId = mPrefernce.getString( USER_ID, null);
        }
        return userId;
    }

    public void setUserId( String userId )
    {
        this.userId = userId;
        SharedPreferences.Editor edit = mPrefernce.edit();

        edit.putString(USER_ID, userId);
        edit.commit();
    }
    
    /**
     * Uses the same date pattern as getPatient; changing one without the other breaks the round
     * trip of date fields.
     */
    public void setPatient(Patient patient) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Gson gson = gsonBuilder.create();
        String patientStr = gson.toJson(patient);

        SharedPreferences.Editor edit = mPrefernce.edit();
        edit.putString("patient", patientStr);
        edit.commit();
    }

    public Patient getPatient() {
        Patient patient = null;
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Gson gson = gsonBuilder.create();
        // "" is the default, so a missing key and a stored empty string both take the fallback
        // branch.
        String patientStr = mPrefernce.getString("patient", "");
        if (patientStr.isEmpty()){
            // Fallback is the first entry of PatientDb.getPatients(""); a null or empty list
            // leaves the result null, and the found patient is not written back here.
            List<Patient> patients = PatientDb.getInstance().getPatients("");
            if (patients != null && patients.size() > 0) {
                patient = patients.get(0);
            }

        } else {
            patient = gson.fromJson(patientStr, Patient.class);
        }
        return patient;
    }


    /**
     * Removes every key, so afterwards isNewTermsAndCondtion gives true again and getSWURL and
     * getTermsAndCondtion return their defaults.
     */
    public void clearAll() {
    SharedPreferences.Editor edit = mPrefernce.edit();
    edit.clear();
    edit.commit();

    // Resetting the caches to "" makes getToken and getUserId go back to storage instead of
    // returning stale values.
    credit = 0;
    token = "";
    userId ="";

        LogUtils.d(TAG, "Clearing all preference values");
}

public String getPatientAppoSyncTime() {
        // A missing key and a stored empty string both come back as null.
        String time = mPrefernce.getString(PAT_APPO_SYNC_TIME, "");
        if( time.isEmpty())
            time = null;
        return time;
        }

public void setPatientAppoSyncTime(String time) {
        SharedPreferences.Editor edit = mPrefernce.edit();

        edit.putString(PAT_APPO_SYNC_TIME, time);
        edit.commit();
        }

        // for checking the appointment sync for each patient
public String getPatientAppoSyncTime( String patientId) {
        // The key is the patient id with "APPO" appended, so id "p1" uses "p1APPO", apart from the
        // global appointment sync key.
        String time = mPrefernce.getString(patientId + "APPO", "");
        if( time.isEmpty())
            time = null;
        return time;
        }

public void setPatientAppoSyncTime( String patientId, String time) {
        SharedPreferences.Editor edit = mPrefernce.edit();
        edit.putString(patientId + "APPO", time);
        edit.commit();
        }


public String getSMSToken(){
        // Holds the SMS token despite its name; empty or missing gives null.
        String time = mPrefernce.getString("SMS_TOKEN", "");
        if( time.isEmpty())
            time = null;
        return time;
        }

public void setSMSToken( String token) {
        SharedPreferences.Editor edit = mPrefernce.edit();
        edit.putString("SMS_TOKEN", token);
        edit.commit();
        }

        // The phone number this token is for
public String getSmsPhone(){
        String phone = mPrefernce.getString("SMS_PHONE", "");
        if( phone.isEmpty())
            phone = null;
        return phone;
    }

    public void setSmsPhone( String phone) {
        SharedPreferences.Editor edit = mPrefernce.edit();
        edit.putString("SMS_PHONE", phone);
        edit.commit();
    }

    public void setDocsSyncTime(String tm){
        SharedPreferences.Editor edit = mPrefernce.edit();
        edit.putString( "DOC_SYNC", tm);
        edit.commit();
    }

    public String getDocsSyncTime()
    {
        SharedPreferences.Editor edit = mPrefernce.edit();
        // Read as in getPatientsSyncTime; null when never set.
        String r = mPrefernce.getString("DOC_SYNC", null);
        return r;
    }

    public void setFcmToken(String token){
        SharedPreferences.Editor edit = mPrefernce.edit();
        edit.putString( "FCM_TOK", token);
        edit.commit();
    }

    public String getFcmToken()
    {
        SharedPreferences.Editor edit = mPrefernce.edit();
        // Unlike the other getters this gives "" rather than null when nothing is stored.
        String r = mPrefernce.getString("FCM_TOK", "");
        return r;
    }

    public void setPromoEventSyncTime(String tm){
        SharedPreferences.Editor edit = mPrefernce.edit();
        edit.putString( "PROMO_EVENTS_SYN", tm);
        edit.commit();
    }

    public String getPromoEventSyncTime()
    {
        String r = mPrefernce.getString("PROMO_EVENTS_SYN", null);
        return r;
    }

    public String getTermsAndCondtion()
    {
        // When no terms text has been stored, a built-in default text is returned.
        String r = mPrefernce.getString("TERMS_CONDITION", "Medora Labs, provider of this app, will do the best possible efforts to protect Data privacy of its customers. We recommend you to go through the detail privacy policy available in the website( www.medora.example ). By using this app,  is assumed that user has read the terms & conditions and Privacy policies and agreed the same.");
        return r;
    }

    public void setTermsAndCondtion(String content){
        SharedPreferences.Editor edit = mPrefernce.edit();
        edit.putString("TERMS_CONDITION", content);
        edit.commit();
    }

    public boolean isNewTermsAndCondtion(){
        // Defaults to true, so terms count as new until false is stored; clearAll brings back the
        // default.
        boolean status = mPrefernce.getBoolean("TERMS_CONDITION_STATUS", true);
        return status;
    }

    public void setStatusTermsAndCondtion(boolean status){
        SharedPreferences.Editor edit = mPrefernce.edit();
        edit.putBoolean("TERMS_CONDITION_STATUS", status);
        edit.commit();
    }

    public String getSWURL() {
        // A built-in store URL is returned until setSWURL stores another one.
        String url = mPrefernce.getString("SW_URL", "market://details?id=com.bralerix.pat");
        return url;
    }

    public void setSWURL(String url) {
        SharedPreferences.Editor edit = mPrefernce.edit();
        edit.putString("SW_URL", url);
        edit.commit();
    }

    public String getS3EncKey() {
        // Null until setS3EncKey has stored a value.
        String key = mPrefernce.getString("S3ENCKEY", null);
        return key;
    }

    public void setS3EncKey(String key) {
        SharedPreferences.Editor edit = mPrefernce.edit();
        edit.putString("S3ENCKEY", key);
        edit.commit();
    }

    public String getS3EncSecret() {
        // Null until setS3EncSecret has stored a value.
        String key = mPrefernce.getString("S3ENCSECRET", null);
        return key;
    }

    public void setS3EncSecret(String key) {
        SharedPreferences.Editor edit = mPrefernce.edit();
        edit.putString("S3ENCSECRET", key);
        edit.commit();
    }

    public String getEncryptionPasswd() {
        // Null until setEncryptionPasswd has stored a value.
        return mPrefernce.getString("S3ENCPASSWD", null);
    }

    public void setEncryptionPasswd(String key) {
        SharedPreferences.Editor edit = mPrefernce.edit();
        edit.putString("S3ENCPASSWD", key);
        edit.commit();
    }
}
