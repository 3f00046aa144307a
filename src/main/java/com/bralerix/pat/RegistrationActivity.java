/*
 * Runs phone-based login and sign-up on one screen by showing one of four containers at a time.
 * The shown container is recorded in mState, which onBackPressed reads to decide where back goes.
 * Login sends the phone and password through UserProfileManager. Sign-up sends an OTP SMS, checks
 * the typed code with the stored SMS token, and learns whether the patient already exists. It then
 * shows a profile form whose fields, together with the age fields and date picker, fill regReq
 * before a register call. When a reply carries patients, PatientUpdateTask stores them through
 * PatientDb off the main thread and then clears the stored SMS token and phone.
 */
package com.bralerix.pat;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.UserProfileManager;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.data.PatientAppointment;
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

public class RegistrationActivity extends AppCompatActivity {

    private static final String TAG = "RegistrationActivity";
    /**
     * State codes kept in mState. Each show*View method sets its own code, and onBackPressed
     * branches on it. Login is 0, the field's initial value, so a new activity starts in the login
     * state before onCreate picks a view.
     */
    static final  int STATE_LOGIN         = 0;
    static final  int STATE_PHONE_VERIFY  = 1;
    static final  int STATE_PROFILE       = 2;
    private static final  int STATE_SIGNUP        = 3;

    private EditText phoneNum;
    private EditText phoneSignup;
    private EditText verifyCode;
    private EditText loginPassword;
    private EditText password;
    private EditText confrimPassword;
    private Button btnforgot;
    private Button btnSignup;
    private Button btnLogin;
    private Button btnVerifyPhone;
    private Button btnVerifyCode;
    private Button btnRegister;
    private Button btnRetry;

    /**
     * Formats the birth date shown on btnDob as day/month/year. Locale.US keeps the digits and
     * layout fixed whatever the device locale is.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    private Button btnDob;
    /**
     * Birth date the date picker opens on. It starts at the current time, and each age watcher and
     * each picked date overwrite it so the dialog and btnDob stay in step with regReq.
     */
    Calendar mDob ;
    // The last ages typed in years and in months; each age watcher applies both.
    int mAgeYears;
    int mAgeMonths;
    private View profileDetailContainer;
    View verificationContainer;
    View profileContainer;
    View loginContainer;
    private View signupContainer;
    /**
     * Counts failed login callbacks for the life of the activity. It is never reset, so the limit
     * in handleLogin applies across all attempts.
     */
    int mLoginRetry = 0;
    /**
     * Counts failed code checks. sendSms resets it to 0 when a new SMS is sent, so a fresh code
     * gets a fresh allowance.
     */
    int mVerifyCodeRetry = 0;
    private int mState = STATE_LOGIN;
    /**
     * True unless the code-check reply reports an existing patient. It decides whether
     * showProfileView shows the detail form, whether savePatient validates those details, and
     * which register call is made.
     */
    private boolean isNewPatient = true;
    private List<PatientAppointment> patientAppointments;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
         phoneNum = (EditText)findViewById(R.id.phoneNumber);
        phoneSignup = (EditText)findViewById(R.id.phoneSignup);
        verifyCode = (EditText)findViewById(R.id.phoneCode);

        loginPassword = (EditText)findViewById(R.id.loginPassword);
        password = (EditText)findViewById(R.id.password);
        confrimPassword = (EditText)findViewById(R.id.cpassword);

        loginContainer = findViewById(R.id.loginContainer);
        signupContainer = findViewById(R.id.signupContainer);
        verificationContainer = findViewById(R.id.verifyContainer);
        profileContainer = findViewById(R.id.profileContainer);
        profileDetailContainer = findViewById(R.id.profileDetailContainer);

        btnSignup = (Button) findViewById(R.id.btnSignup);
        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSignUp();
            }
        });
        // Goes through the same handleSignUp as the sign-up button, so it opens the same sign-up
        // form with isNewPatient set to true.
        btnforgot = (Button)findViewById(R.id.btnforgotPasswd);
        btnforgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSignUp();
            }
        });
        btnLogin = (Button)findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLogin();
            }
        });
        btnVerifyPhone = (Button)findViewById(R.id.btnVerifyPhone);
        btnVerifyPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleVerifyPhone();
            }
        });
         btnVerifyCode = (Button)findViewById(R.id.btnVerifyCode);
         btnRetry = (Button)findViewById(R.id.btnRetry);
        btnVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleVerifyCode();
            }
        });
        btnRegister = (Button)findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               handleRegister();
            }
        });
        // Returns to the sign-up form without touching isNewPatient or the retry counters, so the
        // phone can be edited and another SMS requested.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            showSignupView();
            }
        });

        // Spinner element
        Spinner spinner = (Spinner) findViewById(R.id.spnCity);

        // Application of the Array to the Spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.cityList, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        btnDob = (Button)findViewById(R.id.dob);
        // Starts at the current time, so the picker opens on today until an age or a date is
        // entered.
        mDob = Calendar.getInstance();

        EditText ageET = ((EditText) findViewById(R.id.age));
        EditText ageMonthET = ((EditText) findViewById(R.id.ageMonths));
        ageET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int age = 0;
                try {
                    age = Integer.parseInt(editable.toString());
                } catch (NumberFormatException ne) {

                }
                // Stored so the month watcher can reapply the years. Each watcher rebuilds the
                // date from the current time rather than shifting the previous result, so retyping
                // a field never compounds earlier edits.
                mAgeYears = age;
                Date dt  = new Date();

                // The age fields fill in the birth date when none was picked. Both watchers edit
                // the same Date in place, each setting the year and then the month from now.
                if (regReq.getDob() ==null) {
                    regReq.setDob(dt);
                }
                // Date.getYear() counts years since 1900, so with getYear() at 124 and age 30 the
                // birth year becomes 94. Empty or non-numeric text leaves age at 0, so only the
                // months typed move the date back.
                int theirYear = dt.getYear() - age;
                regReq.getDob().setYear(theirYear);
                regReq.getDob().setMonth(dt.getMonth() - mAgeMonths);
                // Copies the derived date into mDob so the date picker opens on it, then shows it
                // on btnDob.
                mDob.setTime(regReq.getDob());
                btnDob.setText(sdf.format(mDob.getTime()));
                LogUtils.d("DobDebug"," in Age year text changer:"+editable.toString());
            }
        });
        ageMonthET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int ageMonths = 0;
                try {
                    ageMonths = Integer.parseInt(editable.toString());
                } catch (NumberFormatException ne) {

                }
                // Stored so the year watcher can reapply the months when the years change later.
                mAgeMonths = ageMonths;
                Date dt  = new Date();

                if (regReq.getDob() ==null) {
                    regReq.setDob(dt);
                }
                // Date.setMonth is lenient, and setYear runs first on the next line. With now in
                // February (getMonth 1) and 3 months typed, theirMonth is -2, and Date rolls that
                // back to November of the year before the one just set. The day of the month stays
                // today's.
                int theirMonth = dt.getMonth() - ageMonths;
                regReq.getDob().setYear(dt.getYear() - mAgeYears);
                regReq.getDob().setMonth(theirMonth);
                mDob.setTime(regReq.getDob());
                btnDob.setText(sdf.format(mDob.getTime()));
                LogUtils.d("DobDebug"," in month text changer:"+editable.toString());
            }
        });

        btnDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on mDob's year, month and day. A chosen date replaces regReq's
                // date and hides the age-entry row, so the date comes from the picker from then
                // on.
                DatePickerDialog dpd =
                        new DatePickerDialog(RegistrationActivity.this, new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                                // The picker's month is 0-based like Calendar.MONTH, so it is
                                // stored unchanged. January arrives as 0.
                                mDob.set(Calendar.YEAR, i);
                                mDob.set(Calendar.MONTH, i1);
                                mDob.set((Calendar.DAY_OF_MONTH), i2);
                                btnDob.setText(Utils.sdfformat(sdf,mDob.getTime()));
                                // Calendar.getTime returns a new Date, so regReq now holds a date
                                // separate from any earlier one the age watchers edited.
                                regReq.setDob((mDob.getTime()));
                                findViewById(R.id.ageInTextLL).setVisibility(View.GONE);
                            }
                        }, mDob.get(mDob.YEAR), mDob.get(mDob.MONTH), mDob.get(mDob.DAY_OF_MONTH)

                        );
                dpd.show();
            }
        });



        // A saved SMS token means an OTP was already sent, so the activity reopens on code entry
        // with the saved phone filled in. With no token, or an empty one, it starts at login.
        // Successful completions clear both values.
        String SMSToken = LocalStorage.getInstance().getSMSToken();
        if ( SMSToken == null || SMSToken.isEmpty()) {
            showLoginView();
        } else {
            String phone = LocalStorage.getInstance().getSmsPhone();
            phoneSignup.setText(phone);
            showVerificationView();
        }
        // Opens the customer-care screen, passing "customerCare" as the purpose extra.
        findViewById(R.id.btn_customerCare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                {
                    Intent appIntent = new Intent(RegistrationActivity.this, CustomerCareActivity.class);
                    appIntent.putExtra("purpose", "customerCare");
                    startActivity(appIntent);
                }
            }
        });

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
    }


    /**
     * Sets isNewPatient back to true before each sign-up. Only the code-check reply in
     * handleVerifyCode changes it afterwards.
     */
    void handleSignUp() {
        isNewPatient = true;
        showSignupView();
    }



    /**
     * Requires exactly 10 characters. The characters themselves are not checked here. On failure a
     * toast is shown and no SMS is sent.
     */
    void handleVerifyPhone() {
        String phone = phoneSignup.getText().toString();
        if(phone.isEmpty() || phone.length() != 10){
            Toast.makeText(RegistrationActivity.this, "Please enter valid mobile number", Toast.LENGTH_LONG).show();
            return;
        }

        sendSms(phone);
    }

    /**
     * Each show*View method makes one of the four containers visible and hides the other three.
     * profileDetailContainer is handled only by showProfileView.
     */
    void  showSignupView(){
        mState = STATE_SIGNUP;
        signupContainer.setVisibility(View.VISIBLE);
        verificationContainer.setVisibility(View.GONE);
        loginContainer .setVisibility(View.GONE);
        profileContainer .setVisibility(View.GONE);

    }

    /**
     * Any new intent delivered to the running activity returns it to the login view, whatever step
     * was showing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        showLoginView();
        super.onNewIntent(intent);
    }

    void  showVerificationView(){
        mState = STATE_PHONE_VERIFY;
        verificationContainer.setVisibility(View.VISIBLE);
        signupContainer.setVisibility(View.GONE);
        loginContainer .setVisibility(View.GONE);
        profileContainer .setVisibility(View.GONE);
    }
    /**
     * Also clears the login password, so coming back to login never shows the password typed
     * before.
     */
    void  showLoginView(){
        mState = STATE_LOGIN;
        signupContainer.setVisibility(View.GONE);
        verificationContainer.setVisibility(View.GONE);
        loginContainer .setVisibility(View.VISIBLE);
        profileContainer .setVisibility(View.GONE);
        loginPassword.setText("");

    }
    /**
     * The header repeats the phone from the sign-up field. Only new patients get the detail form;
     * existing patients see just the password fields.
     */
    void  showProfileView(){
        mState = STATE_PROFILE;
        signupContainer.setVisibility(View.GONE);
        verificationContainer.setVisibility(View.GONE);
        loginContainer .setVisibility(View.GONE);
        profileContainer .setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.txtPhone)).setText("Phone "+phoneSignup.getText().toString()+" verified! \nFill other details below...");
        if(isNewPatient)profileDetailContainer.setVisibility(View.VISIBLE);
        else profileDetailContainer.setVisibility(View.GONE);
    }

    /**
     * Checks run in order (10-character phone, non-empty password, network), and each failure
     * toasts and returns before any request. The progress dialog is shown after the request
     * starts, and every callback path dismisses it, directly or in PatientUpdateTask.
     */
    void handleLogin() {

        String phone = phoneNum.getText().toString();
        String password = loginPassword.getText().toString();
        if(phone.isEmpty() || phone.length() != 10){
            Toast.makeText(RegistrationActivity.this, "Mobile number not valid", Toast.LENGTH_LONG).show();
            return;
        }
        if(password.isEmpty() ){
            Toast.makeText(RegistrationActivity.this, "Password can not be empty!", Toast.LENGTH_LONG).show();
            return;
        }
        if (!NetworkManager.getInstance().isNetworkConnected()) {
            Toast.makeText(RegistrationActivity.this, "Network is not available", Toast.LENGTH_LONG).show();
            return;
        }
        UserProfileManager.getInstance().loginPatient(phone,password, new IAsyncResponse(){

            @Override
            public void onResponse(Object o) {
                // A non-empty patient list is stored in the background, and the task then opens
                // the dashboard. A null or empty list skips storage: the token and phone are
                // cleared here and the dashboard opens at once.
                PatientResponse resp = (PatientResponse) o;

                final List<Patient> patients = resp.getData();
                if (patients != null && patients.size() > 0 ){
                    new PatientUpdateTask(patients,true).execute();
                } else {
                    LocalStorage.getInstance().setSMSToken("");
                    LocalStorage.getInstance().setSmsPhone("");
                    Utils.dismissProgressDialog();
                    finish();
                    startActivity(new Intent(RegistrationActivity.this, DashboardActivity.class));
                }
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(RegistrationActivity.this, errorCode, errMsg,"Login failed");
                String emsg = " Error:"+errMsg + "\n" +
                    "1) If you have not registered before, please use 'SIGN UP' Option to regsiter first. \n" +
                    "2)Else  Please ensure the password is correct. \n" +
                    "3) If you have forgotten password, use 'FORGOT PASSWORD' option";

                AlertSimpleDialog.show(RegistrationActivity.this, "Login Failure",emsg);

                // The count rises by one per failed login. On the sixth failure it reaches 6,
                // exceeds 5, and the activity finishes after the toast.
                mLoginRetry ++;
                if (mLoginRetry > 5) {
                    Toast.makeText(RegistrationActivity.this, "Login failed more than 5 times", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
        Utils.showProgressDialog(RegistrationActivity.this,"Login...", "Logging in. Please wait...");
    }

    /**
     * From code entry or the profile form, back asks for confirmation first. From sign-up it goes
     * straight to login. Only from the login view does back close the activity.
     */
    @Override
    public void onBackPressed(){
        if(mState == STATE_PHONE_VERIFY){
            ConfirmDialog.show(RegistrationActivity.this, "Cancel?", "Do you want to cancel verification?", false,new ConfirmDialog.OnConfirmationListener() {
                @Override
                public void onConfirmed() {
                    showSignupView();
                }

                @Override
                public void onConfirmedAll() {

                }
            });
        } else if(mState == STATE_SIGNUP){
            showLoginView();
        } else if(mState == STATE_PROFILE){
            ConfirmDialog.show(RegistrationActivity.this, "Cancel?", "Do you want to cancel registration?", false,new ConfirmDialog.OnConfirmationListener() {
                @Override
                public void onConfirmed() {
                    showLoginView();
                }

                @Override
                public void onConfirmedAll() {

                }
            });
        } else {
            finish();
            super.onBackPressed();
        }
    }
    void handleVerifyCode() {
        String code = verifyCode.getText().toString();
        if(code.isEmpty()){
            Toast.makeText(RegistrationActivity.this, "Please enter verification code received via SMS", Toast.LENGTH_LONG).show();
            return;
        }
        // Checked before sending, against the number of earlier failed checks. After six failures
        // the count is 6, so the seventh tap finishes the activity without a request.
        if (mVerifyCodeRetry > 5) {
            Toast.makeText(RegistrationActivity.this, "Incorrect verification code entered more than 5 times!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (!NetworkManager.getInstance().isNetworkConnected()) {
            Toast.makeText(RegistrationActivity.this, "Network is not available", Toast.LENGTH_LONG).show();
            return;
        }
        // The stored SMS token is sent with the phone and the typed code so they can be checked
        // together.
        String SMSToken = LocalStorage.getInstance().getSMSToken();
        UserProfileManager.getInstance().isPatientExist(phoneSignup.getText().toString(), code,SMSToken, new IAsyncResponse(){
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                // The reply is a Boolean that is true when the patient already exists. It is
                // inverted into isNewPatient before showProfileView reads it.
                isNewPatient = !(Boolean)response;
                showProfileView();
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                Utils.dismissProgressDialog();
                mVerifyCodeRetry ++;
                ErrorUtils.handleError(RegistrationActivity.this, errorCode, errMsg,"Mobile number verification failed");
            }
        });
        Utils.showProgressDialog(RegistrationActivity.this,"Verifying...","Verifying mobile number with code...");
    }
    void handleRegister() {
        savePatient();
    }

    /**
     * Shows a toast and returns without a request when offline. On success it resets the
     * code-retry count and saves the phone, which onCreate reads back when the activity reopens
     * with a token present.
     */
    void sendSms(final String phone){
        if (!NetworkManager.getInstance().isNetworkConnected()) {
            Toast.makeText(RegistrationActivity.this, "Network is not available", Toast.LENGTH_LONG).show();
            return;
        }
        UserProfileManager.getInstance().sendOtpSms(phone, new IAsyncResponse(){

            @Override
            public void onResponse(Object o) {
                Utils.dismissProgressDialog();
                mVerifyCodeRetry = 0;
                LocalStorage.getInstance().setSmsPhone(phone);
                showVerificationView();
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(RegistrationActivity.this, errorCode, errMsg,"Failed to send SMS; Please try again later");
            }
        });
        Utils.showProgressDialog(RegistrationActivity.this,"Sending...", "Sending SMS to your mobile number with verification code...");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return true;
    }

    /**
     * Returns a new US-locale Calendar set to the same instant as d.
     */
    public static Calendar getCalendar(Date d) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(d);
        return cal;
    }
    /**
     * A single request object for the activity's life. The age watchers, the date picker and
     * savePatient all fill it, so values from an earlier attempt stay until overwritten.
     */
    PatientRegister regReq = new PatientRegister();
    /**
     * Every patient needs the network and a password of at least 4 characters that matches the
     * confirmation. Name, place, gender and birth date are required only for new patients. Each
     * failed check toasts and returns before any request is sent.
     */
    void savePatient() {
        if (!NetworkManager.getInstance().isNetworkConnected()) {
            Toast.makeText(RegistrationActivity.this, "Network is not available", Toast.LENGTH_LONG).show();
            return;
        }
        String password = RegistrationActivity.this.password.getText().toString();
        String confirmPasswd = confrimPassword.getText().toString();
        if(password.isEmpty() || password.length() < 4 ){
            Toast.makeText(RegistrationActivity.this, "Password must be atleast 4 letters long!", Toast.LENGTH_LONG).show();
            return;
        }
        if(!password.equals(confirmPasswd)){
            Toast.makeText(RegistrationActivity.this, "Passwords do not match!", Toast.LENGTH_LONG).show();
            return;
        }
        regReq.setPassword(password);
         regReq.setPhone(phoneSignup.getText().toString());

        if (isNewPatient) {
            Spinner spinner = (Spinner) findViewById(R.id.spnCity);
            regReq.setLocation(spinner.getSelectedItem().toString());
            Spinner spinnerState = (Spinner) findViewById(R.id.spnState);
            regReq.setState(spinnerState.getSelectedItem().toString());

            EditText name = (EditText) findViewById(R.id.reg_name);
            if (name.getText().toString().trim().isEmpty()) {
                Toast.makeText(RegistrationActivity.this, "Name can not be empty!", Toast.LENGTH_LONG).show();
                return;
            }
            regReq.setName(name.getText().toString());

            EditText place = (EditText) findViewById(R.id.place);
            if (place.getText().toString().trim().isEmpty()) {
                Toast.makeText(RegistrationActivity.this, "Place can not be empty!", Toast.LENGTH_LONG).show();
                return;
            }
            regReq.setPlace(place.getText().toString());

            EditText email = (EditText) findViewById(R.id.email);
            regReq.setAccountId(email.getText().toString());

            EditText pincode = (EditText) findViewById(R.id.pincode);
            regReq.setPincode(pincode.getText().toString());

            RadioButton male = ((RadioButton) findViewById(R.id.male));
            RadioButton female = ((RadioButton) findViewById(R.id.female));

            if (male.isChecked()) {
                regReq.setGender("M");
            } else if (female.isChecked()) {
                regReq.setGender("F");
            } else {
                Toast.makeText(RegistrationActivity.this, "Select Male or Female", Toast.LENGTH_LONG).show();
                return;
            }

            // The birth date is set only by the age watchers or the date picker, so this catches a
            // form where neither was used.
            if (regReq.getDob() == null) {
                Toast.makeText(RegistrationActivity.this, "Enter Age or Date of Birth", Toast.LENGTH_LONG).show();
                return;
            }


            EditText address = (EditText) findViewById(R.id.address);
            regReq.setAddress(address.getText().toString());
        }
        // The code and token that passed verification are sent again with the registration
        // request.
        String code = verifyCode.getText().toString();
        String SMSToken = LocalStorage.getInstance().getSMSToken();
        if (isNewPatient) {
            // Both register calls share saveResponse, so the reply is handled the same way for new
            // and existing patients.
            UserProfileManager.getInstance().registerNewUser(regReq, code, SMSToken, saveResponse);
        } else {
            UserProfileManager.getInstance().registerExistingUser(regReq, code, SMSToken, saveResponse);
        }
        Utils.showProgressDialog(RegistrationActivity.this, "Saving...","Saving patient details...");
    }

    /**
     * Handles both register replies. A non-empty patient list is stored through PatientUpdateTask,
     * which then returns to login. Otherwise this callback clears the token and phone itself, sets
     * RESULT_OK, and shows the login view.
     */
    IAsyncResponse saveResponse = new IAsyncResponse(){

        @Override
        public void onResponse(Object o) {

            PatientResponse resp = (PatientResponse) o;

            final List<Patient> patients = resp.getData();
            if (patients != null && patients.size() > 0 ){
                new PatientUpdateTask(patients,false).execute();
            } else {
                LocalStorage.getInstance().setSMSToken("");
                LocalStorage.getInstance().setSmsPhone("");
                Utils.dismissProgressDialog();
                setResult(RESULT_OK);
                Toast.makeText(RegistrationActivity.this, "Your registration is complete. Please login now" , Toast.LENGTH_LONG).show();
                showLoginView();
            }
        }

        @Override
        public void onError(int errorCode, String errMsg) {
            Utils.dismissProgressDialog();
            ErrorUtils.handleError(RegistrationActivity.this, errorCode, errMsg,"Error registering user user details. Please try again later");
        }
    };
    /**
     * Writes every patient on a background thread. Then, on the main thread, it dismisses the
     * progress dialog, clears the SMS token and phone, and either opens the dashboard after a
     * login or returns to the login view after a registration.
     */
    class PatientUpdateTask extends AsyncTask<Void, Void, Void> {
        private final List<Patient> patients;
        private final boolean isLoggedIn;

        public PatientUpdateTask(List<Patient> patients, boolean isLoggedin) {
            super();
            this.patients = patients;
            this.isLoggedIn = isLoggedin;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            LogUtils.d(TAG,"Before inserting pats to Database");
            PatientDb patDb = PatientDb.getInstance();

            for (Patient pat: patients ) {
                patDb.updatePatient(pat, 1);
            }

           LogUtils.d(TAG,"After inserting pats to Database");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The progress dialog shown by handleLogin or savePatient stays up through the
            // database writes and is dismissed only once they finish.
            Utils.dismissProgressDialog();

            // will clear token since it has been used
            LocalStorage.getInstance().setSMSToken("");
            LocalStorage.getInstance().setSmsPhone("");
            if (isLoggedIn) {
                // Finishes before starting the dashboard, so back from the dashboard does not
                // return to this screen.
                finish();
                startActivity(new Intent(RegistrationActivity.this, DashboardActivity.class));
            } else {
                Toast.makeText(RegistrationActivity.this, "Your registration is complete. Please login now", Toast.LENGTH_LONG).show();
                showLoginView();

            }
            super.onPostExecute(aVoid);
        }
    }

}
