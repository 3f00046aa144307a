/*
 * Keeps a local SQLite store of patients, their lab reports, their appointments and a searchable
 * doctor directory, reached through one shared instance that init creates and getInstance returns.
 * Every method opens the database through the nested SQLiteOpenHelper. That helper builds five
 * tables on first use, and when upgrading from a version below 7 it drops and rebuilds them and
 * clears LocalStorage. Objects are flattened into columns on write and rebuilt on read, with
 * favorite doctors and appointment bodies kept as Gson JSON text and dates kept as formatted
 * strings. Updates are a delete followed by an insert, so a lab report gets a fresh local id each
 * time it is updated.
 */
package com.bralerix.pat.engine.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.Doctor;
import com.bralerix.pat.engine.data.Hospital;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.data.PatientAppointment;
import com.bralerix.pat.engine.data.PatientLabTestRef;
import com.bralerix.pat.engine.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PatientDb {
    /**
     * Log tag passed to LogUtils for schema upgrades and date parse failures.
     */
    private static final String TAG = "PatientDb";

    /**
     * Column names of the Patient table; p_id carries a UNIQUE constraint in CREATE_TABLE_PATIENT,
     * so inserting a second patient with the same id fails.
     */
    public static final String KEY_PAT_NAME = "p_name";
    public static final String KEY_PAT_PHONE = "p_phone";
    public static final String KEY_PAT_ID = "p_id";
    public static final String KEY_PAT_STATE = "p_state";
    public static final String KEY_PAT_PLACE = "p_place";
    public static final String KEY_PAT_ACCOUNT = "p_account";
    public static final String KEY_PAT_PINCODE = "p_pin";
    public static final String KEY_PAT_GENDER = "p_gender";
    public static final String KEY_PAT_ADDRESS = "p_address";
    public static final String KEY_PAT_LOCATION = "p_location";
    /**
     * Date of birth is written as text in yyyy-MM-dd HH:mm:ss form by addPatient and parsed back
     * with the same pattern in getPatients.
     */
    public static final String KEY_PAT_DOB = "p_dob";
    public static final String KEY_PAT_PHR_SYNC_TIME = "p_phr_sync_time";
    public static final String KEY_PAT_DOCS = "p_docs";
    public static final String KEY_PAT_SYNCED = "p_sync";

    /**
     * Columns of the PatientAppo table. The patient id and sync flag reuse the strings p_id and
     * p_sync of the Patient columns, but they name columns of a different table and no query here
     * joins the two.
     */
    public static final String KEY_PAT_APPO_ID = "p_id";
    public static final String KEY_PAT_APPO_DOC_ID = "p_doc_id";
    /**
     * Appointment day, stored as yyyy-MM-dd text so that equality in the WHERE clauses matches by
     * calendar day alone.
     */
    public static final String KEY_PAT_APPO_DATE = "p_appo_date";
    /**
     * Whole appointment as JSON text, turned back into a PatientAppointment with Gson in
     * getPatAppo.
     */
    public static final String KEY_PAT_APPO_APPO = "p_appo";
    public static final String KEY_PAT_APPO_PENDING = "p_appo_pending";
    public static final String KEY_PAT_APPO_CONSULTED = "p_consulted"; //0 or 1
    public static final String KEY_PAT_APPO_SYNCED = "p_sync"; //0 or 1

    /**
     * Columns of the PatLabTest table, one row per measured parameter; pl_ref_id holds the plr_id
     * of the owning PatLabTestRef row and is the join key in getPatLabTests.
     */
    public static final String KEY_PAT_LAB_TEST_ID = "pl_id";
    public static final String KEY_PAT_LAB_TEST_REF_ID = "pl_ref_id";
    public static final String KEY_PAT_LAB_TEST_PARAM = "pl_param";
    public static final String KEY_PAT_LAB_TEST_VALUE = "pl_value";
    public static final String KEY_PAT_LAB_TEST_UNIT = "pl_unit";
    public static final String KEY_PAT_LAB_TEST_REMARKS = "pl_remarks";
    public static final String KEY_PAT_LAB_TEST_DOC_REMARKS = "pl_pat_doc_rem";
    public static final String KEY_PAT_LAB_TEST_MIN = "pl_min";
    public static final String KEY_PAT_LAB_TEST_MAX = "pl_max";
    public static final String KEY_PAT_LAB_TEST_SYNCED = "pl_sync";

    /**
     * Columns of the PatLabTestRef table, one row per lab report. plr_id is the local row id,
     * plr_sid is filled from the object's id, and plr_uid from its unique id, which
     * updatePatLabTestRef uses to find an existing row.
     */
    public static final String KEY_PAT_LAB_TEST_REF_REF_ID = "plr_id";
    public static final String KEY_PAT_LAB_TEST_REF_SERV_ID = "plr_sid";
    public static final String KEY_PAT_LAB_TEST_REF_UNIQ_ID = "plr_uid";
    public static final String KEY_PAT_LAB_TEST_REF_PAT_ID = "plr_pat_id";
    public static final String KEY_PAT_LAB_TEST_REF_TEST_NAME = "plr_test_name";
    public static final String KEY_PAT_LAB_TEST_REF_CREATED = "plr_created";
    public static final String KEY_PAT_LAB_TEST_REF_LAB_ID = "plr_pat_lab_id";
    public static final String KEY_PAT_LAB_TEST_REF_LAB_ADMIN_ID = "plr_pat_lab_adm";
    public static final String KEY_PAT_LAB_TEST_REF_DOC_REMARKS = "plr_pat_doc_rem";
    public static final String KEY_PAT_LAB_TEST_REF_LAB_REMARKS = "plr_pat_lab_rem";
    public static final String KEY_PAT_LAB_TEST_REF_DOC_ID = "plr_pat_doc_id";
    public static final String KEY_PAT_LAB_TEST_REF_HOSP_ID = "plr_pat_hosp_id";
    public static final String KEY_PAT_LAB_TEST_REF_COST = "plr_cost";
    public static final String KEY_PAT_LAB_TEST_REF_SYNCED = "plr_sync";
    /**
     * Columns of the AllDoctors table, which holds one row per doctor and hospital pair rather
     * than one per doctor.
     */
    public static final String KEY_DOC_NAME = "doctor_name";
    public static final String KEY_DOC_SPECIALITY = "doctor_spec";
    public static final String KEY_DOC_ID = "doctor_id";
    public static final String KEY_DOC_ACADEMIC = "doctor_accademic";
    public static final String KEY_DOC_FEES = "doctor_fees";
    public static final String KEY_DOC_DESCRIPTION = "doctor_description";
    public static final String KEY_DOC_HOSPITAL = "doctor_hosp";
    public static final String KEY_DOC_LOCATION = "doctor_loc";
    public static final String KEY_DOC_AVAIALBILITY = "doctor_availability";
    public static final String KEY_DOC_RATING = "doctor_rating";
    /**
     * Table names; onUpgrade drops these tables by literal names, so renaming a constant here also
     * needs the matching literal there.
     */
    private static final String TABLE_PATIENT = "Patient";
    private static final String TABLE_PAT_LAB_TEST_REF = "PatLabTestRef";
    private static final String TABLE_PAT_LAB_TEST = "PatLabTest";
    private static final String TABLE_PAT_APPO = "PatientAppo";
    private static final String TABLE_ALL_DOCTORS = "AllDoctors";

    /**
     * Shared instance set once by init; it stays null until init runs.
     */
    private static PatientDb mInstance = null;

    private final PatientOpenHelper mDatabaseOpenHelper;
    static final private String DATABASE_NAME = "PatientDb";
    /**
     * onUpgrade acts only when the old version is below 7, so moving from 7 to a higher number
     * leaves existing tables and their columns unchanged.
     */
    static final private int DATABASE_VERSION = 7;

    /**
     * Patient schema; p_docs holds the favorite doctors as a JSON array and the DATETIME columns
     * receive the formatted date strings.
     */
    private static final String CREATE_TABLE_PATIENT =
            "CREATE TABLE " + TABLE_PATIENT + "(" +
            KEY_PAT_ID + " TEXT UNIQUE,"+
            KEY_PAT_NAME + " TEXT," +
            KEY_PAT_ACCOUNT + " TEXT," +
            KEY_PAT_PLACE + " TEXT," +
            KEY_PAT_LOCATION + " TEXT," +
            KEY_PAT_PHONE + " TEXT," +
            KEY_PAT_GENDER + " TEXT," +
            KEY_PAT_ADDRESS + " TEXT," +
            KEY_PAT_DOCS + " TEXT," +
            KEY_PAT_PINCODE + " TEXT," +
            KEY_PAT_STATE + " TEXT," +
            KEY_PAT_DOB + " DATETIME,"+
            KEY_PAT_PHR_SYNC_TIME + " DATETIME,"+
            KEY_PAT_SYNCED + " INTEGER)";

    /**
     * Lab report header schema. Because plr_id is INTEGER PRIMARY KEY it is the SQLite rowid, so
     * db.insert returns exactly this id, which addPatLabTestRef then writes into each child row.
     */
    private static final String CREATE_TABLE_PAT_LAB_TEST_REF =
            "CREATE TABLE " + TABLE_PAT_LAB_TEST_REF + "(" +
            KEY_PAT_LAB_TEST_REF_REF_ID + " INTEGER PRIMARY KEY,"+
            KEY_PAT_LAB_TEST_REF_SERV_ID+ " TEXT," +
            KEY_PAT_LAB_TEST_REF_UNIQ_ID+ " TEXT," +
            KEY_PAT_LAB_TEST_REF_PAT_ID + " TEXT," +
            KEY_PAT_LAB_TEST_REF_LAB_ID + " TEXT," +
            KEY_PAT_LAB_TEST_REF_LAB_ADMIN_ID + " TEXT," +
            KEY_PAT_LAB_TEST_REF_DOC_ID + " TEXT," +
            KEY_PAT_LAB_TEST_REF_HOSP_ID + " TEXT," +
            KEY_PAT_LAB_TEST_REF_LAB_REMARKS+ " TEXT," +
            KEY_PAT_LAB_TEST_REF_DOC_REMARKS+ " TEXT," +
            KEY_PAT_LAB_TEST_REF_TEST_NAME+ " TEXT," +
            KEY_PAT_LAB_TEST_REF_COST+ " REAL," +
            KEY_PAT_LAB_TEST_REF_CREATED+ " DATETIME,"+
            KEY_PAT_LAB_TEST_REF_SYNCED+ " INTEGER)";

    /**
     * Per-parameter lab result schema; values and range bounds are kept as TEXT exactly as the
     * model supplies them.
     */
    private static final String CREATE_TABLE_PAT_LAB_TEST_DETAILS =
            "CREATE TABLE " + TABLE_PAT_LAB_TEST + "(" +
            KEY_PAT_LAB_TEST_ID + " INTEGER,"+
            KEY_PAT_LAB_TEST_REF_ID + " INTEGER,"+
            KEY_PAT_LAB_TEST_PARAM + " TEXT," +
            KEY_PAT_LAB_TEST_VALUE + " TEXT," +
            KEY_PAT_LAB_TEST_REMARKS+ " TEXT," +
            KEY_PAT_LAB_TEST_DOC_REMARKS+ " TEXT," +
            KEY_PAT_LAB_TEST_UNIT + " TEXT," +
            KEY_PAT_LAB_TEST_MIN + " TEXT," +
            KEY_PAT_LAB_TEST_MAX + " TEXT," +
            KEY_PAT_LAB_TEST_SYNCED + " INTEGER)";

    /**
     * Appointment schema with no key or uniqueness rule: several rows may share a patient, doctor
     * and day, and only the booking check and the delete in updatePatAppo keep them apart.
     */
    private static final String CREATE_TABLE_PAT_APPO =
            "CREATE TABLE " + TABLE_PAT_APPO + "(" +
             KEY_PAT_APPO_ID+ " TEXT,"+
             KEY_PAT_APPO_DOC_ID+ " TEXT,"+
             KEY_PAT_APPO_DATE+ " TEXT,"+
             KEY_PAT_APPO_APPO+ " TEXT, "+
                    KEY_PAT_APPO_PENDING+ " TEXT, "+
                    KEY_PAT_APPO_CONSULTED+ " INTEGER, "+
                    KEY_PAT_APPO_SYNCED+ " INTEGER)";

    /**
     * Doctor directory schema; fees are REAL and rating is TEXT, so the rating sort in
     * getCompleteDoctorsList compares the stored rating strings.
     */
    private static final String CREATE_TABLE_DOCTORS =
            "CREATE TABLE " + TABLE_ALL_DOCTORS + "(" +
                    KEY_DOC_NAME+ " TEXT,"+
                    KEY_DOC_SPECIALITY+ " TEXT,"+
                    KEY_DOC_ID+ " TEXT,"+
                    KEY_DOC_ACADEMIC+ " TEXT,"+
                    KEY_DOC_FEES+ " REAL,"+
                    KEY_DOC_DESCRIPTION+ " TEXT,"+
                    KEY_DOC_AVAIALBILITY+ " TEXT,"+
                    KEY_DOC_HOSPITAL+ " TEXT,"+
                    KEY_DOC_RATING+ " TEXT,"+
                    KEY_DOC_LOCATION+ " TEXT)";

    /**
     * Creates the shared instance on the first call only; synchronized so two threads calling at
     * once cannot build two instances. Later calls, even with another Context, keep the first
     * instance.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new PatientDb(context);
        }
    }

    /**
     * Returns the instance made by init, or null if init has not run yet, so init must be called
     * before any other use.
     */
    public static PatientDb getInstance() {
        if (mInstance != null) {
            return mInstance;
        } else {
            return null;
        }
    }

    /**
     * Only builds the helper; no database file is opened until a method first asks for a readable
     * or writable database.
     */
    public PatientDb(Context context) {
        mDatabaseOpenHelper = new PatientOpenHelper(context);
    }

    /**
     * Owns the database file: SQLiteOpenHelper calls onCreate when the file does not exist and
     * onUpgrade when the stored version is lower than DATABASE_VERSION, both during the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private static class PatientOpenHelper extends SQLiteOpenHelper {

        private final Context mHelperContext;
        private SQLiteDatabase mDatabase;

        PatientOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mHelperContext = context;
        }

        /**
         * Creates all five tables on a fresh database; also reached from onUpgrade after the old
         * tables are dropped.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            mDatabase = db;
            mDatabase.execSQL(CREATE_TABLE_PATIENT);
            mDatabase.execSQL(CREATE_TABLE_PAT_LAB_TEST_REF);
            mDatabase.execSQL(CREATE_TABLE_PAT_LAB_TEST_DETAILS);
            mDatabase.execSQL(CREATE_TABLE_PAT_APPO);
            mDatabase.execSQL(CREATE_TABLE_DOCTORS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

            /* Older schemas are dropped and recreated */
            if (oldVersion < 7) {
                // Each literal matches a TABLE_ constant; IF EXISTS lets the drop run even when an
                // older schema lacked one of the tables.
                db.execSQL("DROP TABLE IF EXISTS Patient");
                db.execSQL("DROP TABLE IF EXISTS PatLabTestRef");
                db.execSQL("DROP TABLE IF EXISTS PatLabTest");
                db.execSQL("DROP TABLE IF EXISTS PatientAppo");
                db.execSQL("DROP TABLE IF EXISTS AllDoctors");

                // LocalStorage is cleared together with the tables so both stores start empty, and
                // onCreate then builds the current schema within the same upgrade.
                LocalStorage.getInstance().clearAll();
                onCreate(db);
            }
        }
    }

    /**
     * Inserts one patient row and returns the new row id, or -1 when the insert fails, for example
     * when p_id already exists and the UNIQUE constraint rejects it. Favorite doctors are stored
     * as a JSON array, "[]" when the list is null. getDob must be non-null, since
     * SimpleDateFormat.format throws on null.
     */
    public long addPatient(Patient patient, int synced) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
		values.put(KEY_PAT_ID, patient.getId());
        values.put(KEY_PAT_NAME, patient.getName());
        values.put(KEY_PAT_PHONE, patient.getPhone());
        values.put(KEY_PAT_ADDRESS, patient.getAddress());
        values.put(KEY_PAT_PLACE, patient.getPlace());
        values.put(KEY_PAT_PINCODE, patient.getPincode());
        values.put(KEY_PAT_STATE, patient.getState());
        values.put(KEY_PAT_ACCOUNT, patient.getAccountId());
        values.put(KEY_PAT_GENDER, patient.getGender());
        values.put(KEY_PAT_LOCATION, patient.getLocation());
        Gson gson = new Gson();
        String docString = "[]";
        if(patient.getFavoriteDoctors() != null) {
            docString = gson.toJson(patient.getFavoriteDoctors());
        }
        values.put(KEY_PAT_DOCS, docString);
        // Locale.US keeps the formatted digits in plain ASCII whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String dateStringDob = sdf.format(patient.getDob());
        values.put(KEY_PAT_DOB, dateStringDob);
        long res = db.insert(TABLE_PATIENT, null, values);
        return res;
    }


    /**
     * Removes every row for this doctor id, which covers every hospital the doctor was stored
     * with.
     */
    public void deleteDoctor(String doctorId)
    {
        SQLiteDatabase sqliteDB = mDatabaseOpenHelper.getReadableDatabase();
        String selectQuery = "DELETE FROM "+ TABLE_ALL_DOCTORS + " WHERE "+KEY_DOC_ID+" = ?";
        sqliteDB.execSQL(selectQuery, new Object[]{String.valueOf(doctorId)});
    }

    /**
     * COUNT(*) always yields exactly one row, so reading column 0 after moveToFirst works even
     * when no doctor matches; any count above zero means present.
     */
    public boolean isDoctorPresent(String doctorId)
    {
        SQLiteDatabase sqliteDB = mDatabaseOpenHelper.getReadableDatabase();

        String selectQuery = "SELECT  COUNT(*) FROM " + TABLE_ALL_DOCTORS +" WHERE "+KEY_DOC_ID+" = ?";
        Cursor cursor = sqliteDB.rawQuery(selectQuery, new String[]{String.valueOf(doctorId)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();

        if(count > 0) {
            return  true;
        }
        else {
            return  false;
        }
    }

    /**
     * Replaces a doctor: rows with the same id are removed first, then one row is inserted per
     * hospital with that hospital's name, place and availability. For a doctor with three
     * hospitals this writes three rows that repeat name, fees and rating. Returns the id of the
     * last row inserted, or -1 when the hospital list is empty. A null rating is stored as "0".
     */
    public long addDoctor(Doctor doctor) {

        if(isDoctorPresent(doctor.getId())){
            deleteDoctor(doctor.getId());
        }

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        long res  = -1;

        // getHospitals must not return null, because the loop calls size on it.
        for ( int i=0; i < doctor.getHospitals().size(); i++){
            ContentValues values = new ContentValues();

            LogUtils.d("DocDebug2", "Doctor rating:"+doctor.getRating());

            values.put(KEY_DOC_NAME, doctor.getName());
            values.put(KEY_DOC_SPECIALITY, doctor.getSpeciality());
            values.put(KEY_DOC_ID, doctor.getId());
            values.put(KEY_DOC_ACADEMIC, doctor.getAcademic());
            values.put(KEY_DOC_FEES, doctor.getFees());
            values.put(KEY_DOC_DESCRIPTION, doctor.getDescription());
            if(doctor.getRating() != null) {
                values.put(KEY_DOC_RATING, doctor.getRating());
            }else{
                values.put(KEY_DOC_RATING, "0");
            }
            values.put(KEY_DOC_HOSPITAL, doctor.getHospitals().get(i).getName());
            values.put(KEY_DOC_LOCATION,doctor.getHospitals().get(i).getPlace());
            values.put(KEY_DOC_AVAIALBILITY,doctor.getHospitals().get(i).getAvailability());
            res = db.insert(TABLE_ALL_DOCTORS, null, values);


        }
        return res;
    }

    /**
     * Empties the doctor directory; clearAll calls this as its last step.
     */
    public void clearAllDoctors() {
        SQLiteDatabase sqliteDB = mDatabaseOpenHelper.getReadableDatabase();
        String selectQuery = "DELETE FROM "+ TABLE_ALL_DOCTORS;
        sqliteDB.execSQL(selectQuery);
    }

    /**
     * Searches name, speciality, id, academic, hospital and location for the filter anywhere in
     * the text; SQLite LIKE ignores ASCII case by default. An empty filter gives the pattern "%%",
     * which matches every non-null value. Results are ordered by rating descending, then by name
     * ignoring case, and capped at 200 rows.
     */
    public List<Doctor> getCompleteDoctorsList(String filter) {

        String selectQuery = "SELECT  * FROM "+ TABLE_ALL_DOCTORS +
                " WHERE " +KEY_DOC_NAME+ " LIKE ?  OR " +KEY_DOC_SPECIALITY + " LIKE ? "
                + " OR " +KEY_DOC_ID + " LIKE ?"
                + " OR " +KEY_DOC_ACADEMIC + " LIKE ?"
                + " OR " +KEY_DOC_HOSPITAL + " LIKE ?"
                + " OR " +KEY_DOC_LOCATION + " LIKE ?  " +
                "ORDER BY " +KEY_DOC_RATING + " DESC , " + KEY_DOC_NAME + " COLLATE NOCASE" + " LIMIT 200" ;
        // The same pattern is bound to all six placeholders; a filter "card" becomes "%card%".
        String like = "%" + filter + "%";

        List<Doctor> doctors = new ArrayList<>();
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{like, like, like, like, like, like});
        if (cursor.moveToFirst()) {
            do {
                // Each row becomes its own Doctor with a one-element hospital list, so a doctor
                // stored for two hospitals comes back as two Doctor objects with the same id.
                Doctor doctor = new Doctor();
                doctor.setName(cursor.getString(cursor.getColumnIndex(KEY_DOC_NAME)));
                doctor.setSpeciality(cursor.getString(cursor.getColumnIndex(KEY_DOC_SPECIALITY)));
                doctor.setId(cursor.getString(cursor.getColumnIndex(KEY_DOC_ID)));
                doctor.setAcademic(cursor.getString(cursor.getColumnIndex(KEY_DOC_ACADEMIC)));
                doctor.setFees(cursor.getDouble(cursor.getColumnIndex(KEY_DOC_FEES)));
                doctor.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DOC_DESCRIPTION)));
                List<Hospital> hospitals = new ArrayList<>();
                hospitals.add(new Hospital());
                hospitals.get(0).setName(cursor.getString(cursor.getColumnIndex(KEY_DOC_HOSPITAL)));
                hospitals.get(0).setPlace(cursor.getString(cursor.getColumnIndex(KEY_DOC_LOCATION)));
                hospitals.get(0).setAvailability(cursor.getString(cursor.getColumnIndex(KEY_DOC_AVAIALBILITY)));
                // The hospital gets the doctor's fee, because each row keeps one fee and there is
                // no separate hospital fee column.
                hospitals.get(0).setFees(doctor.getFees());
                doctor.setHospitals(hospitals);
                doctors.add(doctor);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return doctors;
    }

    /**
     * True when the directory has no rows; a count is never negative, so <= 0 behaves as == 0.
     */
    public  boolean isDoctorsEmpty (){

        SQLiteDatabase sqliteDB = mDatabaseOpenHelper.getReadableDatabase();
        String selectQuery = "SELECT  COUNT(*) FROM " + TABLE_ALL_DOCTORS;
        Cursor cursor = sqliteDB.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        if(count <= 0){
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Same COUNT(*) check as isDoctorsEmpty, applied to the Patient table.
     */
    public  boolean isPatientsEmpty (){

        SQLiteDatabase sqliteDB = mDatabaseOpenHelper.getReadableDatabase();
        String selectQuery = "SELECT  COUNT(*) FROM " + TABLE_PATIENT;
        Cursor cursor = sqliteDB.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        if(count <= 0){
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Deletes every patient row; appointments and lab reports in the other tables are left in
     * place.
     */
    public void clearAllPaitents() {
        SQLiteDatabase sqliteDB = mDatabaseOpenHelper.getReadableDatabase();
        String selectQuery = "DELETE FROM "+ TABLE_PATIENT;
        sqliteDB.execSQL(selectQuery);
    }

    /**
     * Deletes the patient with this id, and does nothing when no row has it. A null id becomes the
     * text "null" through String.valueOf.
     */
    public void deletePaitent(String pId) {
        SQLiteDatabase sqliteDB = mDatabaseOpenHelper.getReadableDatabase();
        String selectQuery = "DELETE FROM "+ TABLE_PATIENT +" WHERE "+KEY_PAT_ID+" = ?";
        sqliteDB.execSQL(selectQuery, new Object[]{String.valueOf(pId)});
    }

    /**
     * Replaces a patient by deleting the row with its id and inserting it again, which avoids the
     * UNIQUE failure a plain insert would hit; returns the new row id or -1 from addPatient.
     */
    public long updatePatient(Patient patient, int synced) {
        deletePaitent(patient.getId());
        return addPatient(patient, synced);
    }

    /**
     * Returns up to 200 patients ordered by name ignoring case. The name must start with the
     * filter, while phone, id and address may contain it anywhere: with filter "ra" the name
     * pattern is "ra%" and the other three are "%ra%".
     */
    public List<Patient> getPatients(String filter) {

        String selectQuery = "SELECT  * FROM "+ TABLE_PATIENT +
                " WHERE " +KEY_PAT_NAME+ " LIKE ?  OR " +KEY_PAT_PHONE + " LIKE ? "
                + " OR " +KEY_PAT_ID + " LIKE ?"
                + " OR " +KEY_PAT_ADDRESS + " LIKE ?   " +
                "ORDER BY " + KEY_PAT_NAME + " COLLATE NOCASE" + " LIMIT 200" ;
        String like = "%" + filter + "%";

        List<Patient> patients = new ArrayList<>();
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();

        // Bind order follows the WHERE clause: the prefix pattern for the name first, then the
        // contains pattern for phone, id and address.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{filter + "%", like, like, like});
        if (cursor.moveToFirst()) {
            do {
                Patient patient = new Patient();
                patient.setAccountId(cursor.getString(cursor.getColumnIndex(KEY_PAT_ACCOUNT)));
                patient.setName(cursor.getString(cursor.getColumnIndex(KEY_PAT_NAME)));
                patient.setAddress(cursor.getString(cursor.getColumnIndex(KEY_PAT_ADDRESS)));
                patient.setPhone(cursor.getString(cursor.getColumnIndex(KEY_PAT_PHONE)));
                patient.setId(cursor.getString(cursor.getColumnIndex(KEY_PAT_ID)));
                patient.setPlace(cursor.getString(cursor.getColumnIndex(KEY_PAT_PLACE)));
                patient.setPincode(cursor.getString(cursor.getColumnIndex(KEY_PAT_PINCODE)));
                patient.setState(cursor.getString(cursor.getColumnIndex(KEY_PAT_STATE)));
                patient.setGender(cursor.getString(cursor.getColumnIndex(KEY_PAT_GENDER)));
                patient.setLocation(cursor.getString(cursor.getColumnIndex(KEY_PAT_LOCATION)));
                // A dob that fails to parse is logged and left unset on the patient; the patient
                // is still added to the result.
                String dateStringDob = cursor.getString(cursor.getColumnIndex(KEY_PAT_DOB));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try{
                    patient.setDob(sdf.parse(dateStringDob));
                }catch(ParseException e){
                    LogUtils.e(TAG, "Parsing ISO8601 datetime failed "+e);
                }

                // The JSON array written by addPatient is turned back into Doctor objects through
                // a TypeToken, because List<Doctor> loses its element type at runtime.
                String docs = cursor.getString(cursor.getColumnIndex(KEY_PAT_DOCS));
                Gson gson = new Gson();
                List<Doctor> fDoctors =  gson.fromJson(docs, new TypeToken<List<Doctor>>() {}.getType());
                patient.setFavoriteDoctors(fDoctors);
                patients.add(patient);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return patients;
    }

    /**
     * Inserts one parameter row linked to its report by refOid, the plr_id returned when the
     * report header was inserted; returns the new row id or -1.
     */
    private long addPatlabTest(long refOid, PatientLabTestRef.PatientLabTest lt, int synced) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PAT_LAB_TEST_REF_ID, refOid);
        values.put(KEY_PAT_LAB_TEST_PARAM, lt.getParam());
        values.put(KEY_PAT_LAB_TEST_UNIT, lt.getUnit());
        values.put(KEY_PAT_LAB_TEST_VALUE, lt.getValue());
        values.put(KEY_PAT_LAB_TEST_REMARKS, lt.getLabRemarks());
        values.put(KEY_PAT_LAB_TEST_DOC_REMARKS, lt.getDocRemarks());
        values.put(KEY_PAT_LAB_TEST_MIN, lt.getRangeMin());
        values.put(KEY_PAT_LAB_TEST_MAX, lt.getRangeMax());
        values.put(KEY_PAT_LAB_TEST_SYNCED, synced);
        long res = db.insert(TABLE_PAT_LAB_TEST, null, values);
        return res;
    }

    /**
     * Inserts a report header and then each of its tests, all with the same synced flag. If the
     * header insert fails it returns -1 before any test row is written; the results of the test
     * inserts are not passed back. On success the return value is the new plr_id. getCreated must
     * be non-null for the date format.
     */
    public long addPatLabTestRef(PatientLabTestRef pl, int synced) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_PAT_LAB_TEST_REF_PAT_ID, pl.getPatId());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
        String dateString = sdf.format(pl.getCreated());
        values.put(KEY_PAT_LAB_TEST_REF_CREATED, dateString);
        values.put(KEY_PAT_LAB_TEST_REF_TEST_NAME, pl.getTestName());
        values.put(KEY_PAT_LAB_TEST_REF_SERV_ID, pl.getId());
        values.put(KEY_PAT_LAB_TEST_REF_UNIQ_ID, pl.getUniqueId());
        values.put(KEY_PAT_LAB_TEST_REF_LAB_ID, pl.getLabId());
        values.put(KEY_PAT_LAB_TEST_REF_LAB_ADMIN_ID, pl.getLabAdminId());
        values.put(KEY_PAT_LAB_TEST_REF_LAB_REMARKS, pl.getLabRemarks());
        values.put(KEY_PAT_LAB_TEST_REF_DOC_ID, pl.getDocId());
        values.put(KEY_PAT_LAB_TEST_REF_HOSP_ID, pl.getHospId());
        values.put(KEY_PAT_LAB_TEST_REF_DOC_REMARKS, pl.getDocRemarks());
        values.put(KEY_PAT_LAB_TEST_REF_COST, pl.getCost());
        values.put(KEY_PAT_LAB_TEST_REF_SYNCED, synced);

        long res = db.insert(TABLE_PAT_LAB_TEST_REF, null, values);
        if (res == -1) {return res;}
        // getTests must not return null, since the loop iterates it directly.
        for(PatientLabTestRef.PatientLabTest lt: pl.getTests()) {
            addPatlabTest(res, lt, synced);
        }
        return res;
    }

    /**
     * Replaces a report identified by its unique id: if a header with that plr_uid exists, its
     * test rows and then the header are deleted, and the report is inserted again through
     * addPatLabTestRef. The returned plr_id need not equal the old one; SQLite usually assigns one
     * above the largest id in use, so replacing id 4 while 7 exists gives 8. Only the first header
     * found is removed when several share the unique id.
     */
    public long updatePatLabTestRef(PatientLabTestRef pl, int synced) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        long res;
        String selectQuery = "SELECT  " + KEY_PAT_LAB_TEST_REF_REF_ID+ " FROM "+ TABLE_PAT_LAB_TEST_REF +
                " WHERE " +KEY_PAT_LAB_TEST_REF_UNIQ_ID+ " = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(pl.getUniqueId())});
        if (cursor.moveToFirst()) {
            res = cursor.getLong(0);
            cursor.close();
            // res is read from the database as a long, so it is placed straight into the SQL text;
            // test rows go first so that none are left pointing at a removed header.
            db.execSQL("DELETE FROM " + TABLE_PAT_LAB_TEST + " WHERE " +KEY_PAT_LAB_TEST_REF_ID + " = " + res);
            db.execSQL("DELETE FROM " + TABLE_PAT_LAB_TEST_REF + " WHERE " +KEY_PAT_LAB_TEST_REF_REF_ID + " = " + res);
        } else {
            cursor.close();
        }
        res = addPatLabTestRef(pl, synced);
        return res;
    }

    /**
     * Returns the patient's reports newest first, each with its tests, built from an inner join of
     * headers and test rows. A header with no test rows yields no join rows and so is not
     * returned.
     */
    public List<PatientLabTestRef> getPatLabTests(String patientId) {

        String selectQuery = "SELECT  * FROM "+ TABLE_PAT_LAB_TEST_REF +" ltr, "+ TABLE_PAT_LAB_TEST + " lt"+
                " WHERE ltr." +KEY_PAT_LAB_TEST_REF_PAT_ID + " = ?" +
                " AND ltr." +KEY_PAT_LAB_TEST_REF_REF_ID + " = lt." +KEY_PAT_LAB_TEST_REF_ID+
                " ORDER BY " +KEY_PAT_LAB_TEST_REF_CREATED + " DESC, " +KEY_PAT_LAB_TEST_REF_REF_ID ;

        List<PatientLabTestRef> labRefs = new ArrayList<>();
        List<PatientLabTestRef.PatientLabTest> ltests = new ArrayList<>();
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(patientId)});
        if (cursor.moveToFirst()) {
            // lastId starts at -1, which auto-assigned rowids never take, so the first row always
            // opens a report; grouping holds because the ORDER BY sorts by plr_id within each
            // created value.
            long lastId = -1;
            do {
                // Rows are grouped by ref id; a new ref id starts a new lab test reference
                if (lastId != cursor.getLong(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_REF_ID))) {
                    PatientLabTestRef pl = new PatientLabTestRef();
                    labRefs.add(pl);
                    lastId = cursor.getLong(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_REF_ID));
                    // refId keeps the local plr_id as text; deletePatLabTestRef matches on it to
                    // find the rows to remove.
                    pl.setRefId("" + cursor.getLong(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_REF_ID)));
                    pl.setId(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_SERV_ID)));
                    pl.setUniqueId(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_UNIQ_ID)));
                    pl.setPatId(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_PAT_ID)));
                    pl.setTestName(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_TEST_NAME)));
                    pl.setLabId(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_LAB_ID)));
                    pl.setLabAdminId(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_LAB_ADMIN_ID)));
                    pl.setLabRemarks(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_LAB_REMARKS)));
                    pl.setDocId(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_DOC_ID)));
                    pl.setCost(cursor.getDouble(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_COST)));
                    pl.setHospId(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_HOSP_ID)));
                    pl.setDocRemarks(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_DOC_REMARKS)));
                    // The created date is parsed with the pattern used in addPatLabTestRef; on
                    // failure it is logged and created stays unset.
                    String dateString = cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REF_CREATED));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try{
                        pl.setCreated(sdf.parse(dateString));
                    }catch(ParseException e){
                        LogUtils.e(TAG, "Parsing ISO8601 datetime failed "+e);
                    }
                    // A fresh list for each report; the test rows that follow are appended to the
                    // list of the report opened last.
                    ltests = new ArrayList<>();
                    pl.setTests(ltests);
                }

                PatientLabTestRef.PatientLabTest lt = new PatientLabTestRef.PatientLabTest();
                lt.setParam(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_PARAM)));
                lt.setValue(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_VALUE)));
                lt.setUnit(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_UNIT)));
                lt.setLabRemarks(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_REMARKS)));
                lt.setDocRemarks(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_DOC_REMARKS)));
                lt.setRangeMin(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_MIN)));
                lt.setRangeMax(cursor.getString(cursor.getColumnIndex(KEY_PAT_LAB_TEST_MAX)));
                ltests.add(lt);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return labRefs;
    }

    /**
     * Deletes a report and its test rows by the local refId, test rows first, so refId must be the
     * plr_id as set by getPatLabTests.
     */
    public void deletePatLabTestRef(PatientLabTestRef pl, int synced) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_PAT_LAB_TEST + " WHERE " +KEY_PAT_LAB_TEST_REF_ID + " = ?",
                new Object[]{String.valueOf(pl.getRefId())});
        db.execSQL("DELETE FROM " + TABLE_PAT_LAB_TEST_REF + " WHERE " +KEY_PAT_LAB_TEST_REF_REF_ID + " = ?",
                new Object[]{String.valueOf(pl.getRefId())});
    }

    /**
     * Empties both lab tables, test rows before headers.
     */
    public void clearPatLabTestRef() {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_PAT_LAB_TEST);
        db.execSQL("DELETE FROM " + TABLE_PAT_LAB_TEST_REF);
    }

    /**
     * Looks only at the header table, so test rows alone do not make it non-empty.
     */
    public  boolean isPatLabTestEmpty (){
        SQLiteDatabase sqliteDB = mDatabaseOpenHelper.getReadableDatabase();
        String selectQuery = "SELECT  COUNT(*) FROM " + TABLE_PAT_LAB_TEST_REF;

        Cursor cursor = sqliteDB.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int ref = cursor.getInt(0);
        cursor.close();

        if(ref <= 0){
            return  true;
        }
        else {
            return  false;
        }
    }

    /**
     * True when the patient already has an appointment with this doctor on this calendar day that
     * is not yet consulted (p_consulted 0). today.getTime() passes milliseconds, which
     * SimpleDateFormat.format accepts as a Number, and only the day part reaches the query.
     */
    public boolean isConsultaionExist(String patientId, String docId, Date today){
        String selectQuery = "SELECT  COUNT(*) AS CNT FROM " + TABLE_PAT_APPO +
                " WHERE " +KEY_PAT_APPO_ID + " = ?"+
                " AND " +KEY_PAT_APPO_DATE + " = ?"+
                " AND " +KEY_PAT_APPO_DOC_ID + " = ?"+
                " AND " +KEY_PAT_APPO_CONSULTED + " = 0";
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(patientId),
                new SimpleDateFormat("yyyy-MM-dd").format(today.getTime()), String.valueOf(docId)});
        if(cursor.moveToFirst()) {
            int cnt = cursor.getInt(cursor.getColumnIndex("CNT"));
            if(cnt > 0) {
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }

    /**
     * Books an appointment unless an unconsulted one already exists for the same patient, doctor
     * and day, in which case it returns -1 without writing; the check matches isConsultaionExist.
     * New bookings get p_consulted 0, synced 1 and an empty pending text. A failed insert also
     * returns -1, so the value alone does not tell a duplicate from a failure.
     */
    public long addPatAppoBooking(String patientId, String docId, String appo, Date today) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String selectQuery = "SELECT  COUNT(*) AS CNT FROM " + TABLE_PAT_APPO +
                " WHERE " +KEY_PAT_APPO_ID + " = ?"+
                " AND " +KEY_PAT_APPO_DATE + " = ?"+
                " AND " +KEY_PAT_APPO_DOC_ID + " = ?"+
                " AND " +KEY_PAT_APPO_CONSULTED + " = 0";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(patientId),
                format.format(today.getTime()), String.valueOf(docId)});
        if(cursor.moveToFirst()) {
            int cnt = cursor.getInt(cursor.getColumnIndex("CNT"));
            if(cnt > 0) {
                cursor.close();
                return -1;
            }
        }
        cursor.close();
        ContentValues values = new ContentValues();
        values.put(KEY_PAT_APPO_ID, patientId);
        values.put(KEY_PAT_APPO_APPO, appo);
        values.put(KEY_PAT_APPO_PENDING, "");
        values.put(KEY_PAT_APPO_SYNCED, 1);
        values.put(KEY_PAT_APPO_CONSULTED, 0);
        values.put(KEY_PAT_APPO_DOC_ID, docId);
        values.put(KEY_PAT_APPO_DATE, format.format(today.getTime()));
        long res = db.insert(TABLE_PAT_APPO, null, values);
        return res;
    }

    /**
     * Inserts an appointment already marked consulted. A non-null pending text marks the row
     * unsynced (0); null stores an empty pending text and synced 1. Only updatePatAppo calls it.
     */
    private long addPatAppo(String patientId, String docId, String appo, Date today, String pending) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PAT_APPO_ID, patientId);
        values.put(KEY_PAT_APPO_APPO, appo);
        if (pending != null) {
            values.put(KEY_PAT_APPO_PENDING, pending);
            values.put(KEY_PAT_APPO_SYNCED, 0);
        } else {
            values.put(KEY_PAT_APPO_PENDING, "");
            values.put(KEY_PAT_APPO_SYNCED, 1);
        }
        values.put(KEY_PAT_APPO_DOC_ID, docId);
        values.put(KEY_PAT_APPO_CONSULTED, 1);
        values.put(KEY_PAT_APPO_DATE, new SimpleDateFormat("yyyy-MM-dd").format(today.getTime()));
        long res = db.insert(TABLE_PAT_APPO, null, values);
        return res;
    }

    /**
     * Returns every stored appointment of the patient, newest day first, each parsed from its JSON
     * with Gson. The Gson date pattern reads dates inside the JSON that carry milliseconds and a
     * literal trailing Z.
     */
    public List<PatientAppointment> getPatAppo(String patientId) {

        // yyyy-MM-dd text sorts in the same order as the days it names, so DESC on the string puts
        // the newest day first.
        String selectQuery = "SELECT  " + KEY_PAT_APPO_APPO+" FROM "+ TABLE_PAT_APPO +
                " WHERE " +KEY_PAT_APPO_ID + " = ?" +
                " ORDER BY " +KEY_PAT_APPO_DATE + " DESC" ;

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(patientId)});
        List<PatientAppointment> appoList = new ArrayList<>();

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        if (cursor.moveToFirst()) {
            do {
                String appoStr = cursor.getString(cursor.getColumnIndex(KEY_PAT_APPO_APPO));
                PatientAppointment appo = gson.fromJson(appoStr, new TypeToken<PatientAppointment>() {}.getType());
                appoList.add(appo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return appoList;
    }

    /**
     * Returns the appointment for this patient, doctor and day, or null when none matches; if
     * several rows match, the first row the query returns is used. Unlike the booking check,
     * consulted rows are included.
     */
    public PatientAppointment getPatAppo(String patientId, String docId, Date today) {

        String selectQuery = "SELECT  " + KEY_PAT_APPO_APPO+" FROM "+ TABLE_PAT_APPO +
                " WHERE " +KEY_PAT_APPO_ID + " = ?" +
                " AND " +KEY_PAT_APPO_DATE  + " = ?"+
                " AND " +KEY_PAT_APPO_DOC_ID + " = ?" ;

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(patientId),
                new SimpleDateFormat("yyyy-MM-dd").format(today), String.valueOf(docId)});
        PatientAppointment appo = null;
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();
        if (cursor.moveToFirst()) {
            String appoStr = cursor.getString(cursor.getColumnIndex(KEY_PAT_APPO_APPO));
            appo = gson.fromJson(appoStr, new TypeToken<PatientAppointment>() {}.getType());
        }
        cursor.close();
        return appo;
    }

    /**
     * Removes every row for this patient, doctor and day, whether consulted or not.
     */
    public void deletePatAppo(String patient_id, String docId, Date date) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_PAT_APPO + " WHERE " +KEY_PAT_APPO_ID + " = ?"+
                " AND "+KEY_PAT_APPO_DOC_ID + " = ?"+
                " AND "+KEY_PAT_APPO_DATE + " = ?",
                new Object[]{String.valueOf(patient_id), String.valueOf(docId),
                        new SimpleDateFormat("yyyy-MM-dd").format(date)});
    }

    /**
     * Empties the appointment table.
     */
    public void clearPatAppo() {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_PAT_APPO);
    }

    /**
     * Synchronized on this instance, so two calls cannot interleave their delete and insert;
     * afterwards the patient, doctor and day have exactly the one row just written, unless the
     * insert fails.
     */
    synchronized
    public long updatePatAppo(String patientId, String docId, String appo, Date day, String pending) {
        deletePatAppo(patientId, docId, day);
        long res = addPatAppo(patientId, docId, appo, day, pending);
        return res;
    }

    /**
     * Lists patient ids in no set order, since the query has no ORDER BY; an empty table gives an
     * empty list.
     */
    public List<String> getPatIds() {
        List<String> ids = new ArrayList<>();
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        String sql = "SELECT  DISTINCT " + KEY_PAT_ID+" FROM "+ TABLE_PATIENT;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                ids.add(cursor.getString(cursor.getColumnIndex(KEY_PAT_ID)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ids;
    }

    /**
     * Empties every table in the order appointments, lab data, patients, doctors; the schema and
     * LocalStorage are left as they are.
     */
    public void clearAll() {
        clearPatAppo();
        clearPatLabTestRef();
        clearAllPaitents();
        clearAllDoctors();
    }
}
