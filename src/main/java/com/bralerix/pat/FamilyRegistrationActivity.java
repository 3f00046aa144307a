/*
 * Registers another family member under the signed-in account. onCreate wires the form: two text
 * watchers turn an age in years or months into a date of birth, and a date picker sets it
 * directly, all writing into the shared regReq and mDob. The register menu item runs
 * addNewFamilyMember, which validates the form field by field, copies it into regReq and sends it
 * through UserProfileManager. Patients returned by the server are saved to PatientDb by
 * PatientUpdateTask on a background thread before the screen closes.
 */
package com.bralerix.pat;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.UserProfileManager;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.data.PatientRegister;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.json.PatientResponse;
import com.bralerix.pat.engine.net.NetworkManager;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.LogUtils;
import com.bralerix.pat.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FamilyRegistrationActivity extends AppCompatActivity {
    private static final String TAG = "FamRegistrationAct";
    private EditText mPhoneET;
    private EditText FamilyMemberName;
    private RadioButton male;
    private RadioButton female;
    private Button btnDob;
    private EditText address;
    private EditText majorPlace;
    private EditText email;
    private EditText pincode;
    private Spinner spnCity;
    private Spinner spnState;
    /**
     * Calendar mirror of the date of birth; it seeds the date picker and supplies the button
     * label.
     */
    Calendar mDob;
    /**
     * The last ages typed in years and in months; each watcher applies both, so neither loses or
     * repeats the other's part.
     */
    int mAgeYears;
    int mAgeMonths;
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    /**
     * One request object serves the whole screen: watchers, picker and submit all write into it,
     * and values from a rejected submit stay until they are overwritten.
     */
    PatientRegister regReq = new PatientRegister();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_registration);
        mPhoneET = (EditText) findViewById(R.id.phone);
        // The phone field starts with the stored user id but can be edited before submitting.
        mPhoneET.setText(LocalStorage.getInstance().getUserId());
        FamilyMemberName = (EditText) findViewById(R.id.reg_name);
        address = (EditText) findViewById(R.id.address);
        majorPlace = (EditText) findViewById(R.id.place);
        email = (EditText) findViewById(R.id.email);
        pincode = (EditText) findViewById(R.id.pincode);

        spnCity = findViewById(R.id.spnCity);
        spnState = findViewById(R.id.spnState);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.cityList, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCity.setAdapter(adapter);

        male = (RadioButton) findViewById(R.id.male);
        female = (RadioButton) findViewById(R.id.female);
        btnDob = (Button) findViewById(R.id.dob);
        mDob = Calendar.getInstance();
        EditText age = (EditText) findViewById(R.id.age);
        EditText ageInMonth = (EditText) findViewById(R.id.ageMonths);
        // Derive the date of birth from the entered age in years
        age.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or non-numeric text leaves a at 0, so only the months typed move the
                // birth date back.
                int a = 0;
                try {
                    a = Integer.parseInt(s.toString());
                } catch (NumberFormatException n) {
                }
                mAgeYears = a;
                Date now = new Date();
                // The first age edit seeds the date of birth with the current moment, so the day
                // and month start as today's.
                if (regReq.getDob() == null) {
                    regReq.setDob(now);
                }
                // Date years count from 1900, so subtracting a from now's year gives a birth date
                // a years back; typing 30, for example, moves the year back thirty. The months
                // typed are then applied again. The Date in regReq is changed in place and then
                // copied into mDob.
                regReq.getDob().setYear(now.getYear() - a);
                regReq.getDob().setMonth(now.getMonth() - mAgeMonths);
                mDob.setTime(regReq.getDob());

                btnDob.setText(sdf.format(mDob.getTime()));

                LogUtils.d("DebugTag7", " in Age year text changer:" + s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Derive the date of birth from the entered age in months
        ageInMonth.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                int a = 0;
                try {
                    a = Integer.parseInt(s.toString());
                } catch (NumberFormatException n) {
                }
                mAgeMonths = a;

                Date now = new Date();
                if (regReq.getDob() == null) {
                    regReq.setDob(now);
                }
                // The year is set from the age in years, then the month relative to the current
                // month, and Date rolls over negative values. In March, entering 5 gives month
                // index -3, which rolls back to October of the year before.
                regReq.getDob().setYear(now.getYear() - mAgeYears);
                regReq.getDob().setMonth(now.getMonth() - a);
                mDob.setTime(regReq.getDob());

                btnDob.setText(sdf.format(mDob.getTime()));

                LogUtils.d("DebugTag7", " in month text changer:" + s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        btnDob.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new DatePickerDialog(FamilyRegistrationActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // The picker's month is zero-based, matching Calendar.MONTH, so it
                                // is stored unchanged.
                                mDob.set(Calendar.YEAR, year);
                                mDob.set(Calendar.MONTH, monthOfYear);
                                mDob.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                btnDob.setText(Utils.sdfformat(sdf, mDob.getTime()));
                                // Stores the picked date as the request's date of birth, replacing
                                // any age-derived one.
                                regReq.setDob(mDob.getTime());
                                // Hiding the age inputs keeps typed ages from overriding a picked
                                // date.
                                findViewById(R.id.ageInTextLL).setVisibility(View.GONE);
                            }

                        }, mDob.get(Calendar.YEAR),
                        mDob.get(Calendar.MONTH), mDob.get(Calendar.DAY_OF_MONTH))
                        .show();
            }

        });
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: network, phone,
     * name, address, gender, then date of birth. Fields set before a failing check remain on
     * regReq.
     */
    void addNewFamilyMember() {
        if (!NetworkManager.getInstance().isNetworkConnected()) {
            Toast.makeText(FamilyRegistrationActivity.this, "Network is not available", Toast.LENGTH_LONG).show();
            return;
        }
        Spinner spn = (Spinner) findViewById(R.id.spnCity);
        // The city is read before any validation, so it is recorded even when a later check
        // rejects the form.
        regReq.setLocation(spn.getSelectedItem().toString());
        if (mPhoneET.getText().toString().trim().isEmpty()) {
            Toast.makeText(FamilyRegistrationActivity.this, "Phone Number can not be empty!", Toast.LENGTH_LONG).show();
            return;
        }
        if (FamilyMemberName.getText().toString().trim().isEmpty()) {
            Toast.makeText(FamilyRegistrationActivity.this, "Name can not be empty!", Toast.LENGTH_LONG).show();
            return;
        } else {
            regReq.setName(FamilyMemberName.getText().toString());
        }
        regReq.setPhone(mPhoneET.getText().toString().trim());
        // The member is tied to the stored user id regardless of the phone entered above.
        regReq.setUserAccountId(LocalStorage.getInstance().getUserId());
        if (address.getText().toString().trim().isEmpty()) {
            Toast.makeText(FamilyRegistrationActivity.this, "Place can not be empty!", Toast.LENGTH_LONG).show();
            return;
        }
        regReq.setAddress(address.getText().toString());
        regReq.setPlace(majorPlace.getText().toString());
        // The email text is stored as the account id and, like place and pincode, may be empty.
        regReq.setAccountId(email.getText().toString());
        regReq.setPincode(pincode.getText().toString());
        regReq.setState((spnState.getSelectedItem().toString()));

        if (male.isChecked()) {
            regReq.setGender("M");
        } else if (female.isChecked()) {
            regReq.setGender("F");
        } else {
            Toast.makeText(FamilyRegistrationActivity.this, "Select Male or Female", Toast.LENGTH_LONG).show();
            return;
        }
        // The date of birth is set only by an age watcher or the picker, so an untouched form
        // stops here.
        if (regReq.getDob() == null) {
            Toast.makeText(FamilyRegistrationActivity.this, "Enter Date of Birth", Toast.LENGTH_LONG).show();
            return;
        }
        UserProfileManager.getInstance().addNewUser(regReq, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                PatientResponse resp = (PatientResponse) response;
                List<Patient> mPatients = resp.getData();
                // A non-empty member list is saved locally before closing; otherwise the screen
                // closes at once without setting a result.
                if (mPatients != null && mPatients.size() > 0) {
                    new PatientUpdateTask(mPatients).execute();

                } else {
                    Utils.dismissProgressDialog();
                    Toast.makeText(FamilyRegistrationActivity.this, "New member added.", Toast.LENGTH_LONG).show();
                    finish();
                }

            }

            @Override
            public void onError(int errorCode, String message) {
                // The form stays open with its values for another try.
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(FamilyRegistrationActivity.this, errorCode, message, "Error adding new member. Please try again later ");
            }
        });

        // Shown after the request is issued and dismissed by whichever path ends it.
        Utils.showProgressDialog(FamilyRegistrationActivity.this, "Adding...", "New member is getting added...");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.register) {
            addNewFamilyMember();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the server's patient list off the main thread, then closes the screen from
     * onPostExecute, which runs back on the main thread.
     */
    class PatientUpdateTask extends AsyncTask<Void, Void, Void> {
        private final List<Patient> patients;

        public PatientUpdateTask(List<Patient> resp) {
            patients = resp;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            LogUtils.d(TAG, "Before inserting pats to Database");
            PatientDb db = PatientDb.getInstance();
            for (Patient p : patients) {
                // Each patient is written through PatientDb.updatePatient one at a time.
                db.updatePatient(p, 1);
            }
            LogUtils.d(TAG, "After inserting pats to Database");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Utils.dismissProgressDialog();
            // RESULT_OK is set only on this path, after the local save has finished.
            setResult(RESULT_OK);
            finish();
            Toast.makeText(FamilyRegistrationActivity.this, "New member added.", Toast.LENGTH_LONG).show();
            super.onPostExecute(aVoid);
        }
    }

}
