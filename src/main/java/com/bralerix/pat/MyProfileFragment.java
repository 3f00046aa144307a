package com.bralerix.pat;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.UserProfileManager;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.LogUtils;
import com.bralerix.pat.engine.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyProfileFragment extends Fragment implements Refreshable {
    private ProfileUpdateListener mCallback;
    private View view;
    private Patient mPatient;
    private String mParam1;
    private String mParam2;
    private View readContainer;
    private View writeContainer;
    private Patient regReq = new Patient();
    private EditText newPhonenumber;
    private ImageButton btnEdit;
    private ImageButton btnSave;
    private ImageButton btnCancel;
    private Button btnDob;
     private Calendar mDob;
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    public MyProfileFragment() {
        // Required empty public constructor
    }

    public static MyProfileFragment newInstance() {
        MyProfileFragment fragment = new MyProfileFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPatient = LocalStorage.getInstance().getPatient();

        view = inflater.inflate(R.layout.fragment_my_profile, container, false);
        readContainer = view.findViewById(R.id.patientContainerRead);
        writeContainer = view.findViewById(R.id.patientContainerWrite);
        btnEdit= view.findViewById(R.id.btnEdit);
        btnSave= view.findViewById(R.id.btnSave);
        btnCancel= view.findViewById(R.id.btnCancel);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWritableViews();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A birth date picked before cancel is dropped.
                regReq.setDob(mPatient.getDob());
                btnDob.setText(mPatient.getDob() != null ? sdf.format(mPatient.getDob()) : "CLICK TO SET DOB");
                showReadOnlyViews();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePatient();
            }
        });
        btnDob= view.findViewById(R.id.dob);

        mDob= Calendar.getInstance();

        if( mPatient.getDob() != null){
            this.regReq.setDob( mPatient.getDob());

            this.mDob.setTime(this.regReq.getDob());
            btnDob.setText(this.sdf.format(this.mDob.getTime()));
        }
        else{
            btnDob.setText("CLICK TO SET DOB");
        }
        btnDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {

                        mDob.set(Calendar.YEAR, year);
                        mDob.set(Calendar.MONTH, monthOfYear);
                        mDob.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        btnDob.setText(sdf.format(mDob.getTime()));
                        regReq.setDob(mDob.getTime());
                    }
                }, mDob.get(Calendar.YEAR), mDob.get(Calendar.MONTH),
                        mDob.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        showReadOnlyViews();
        return view;
    }

    void showReadOnlyViews(){
        readContainer.setVisibility(View.VISIBLE);
        writeContainer.setVisibility(View.GONE);
        btnEdit.setVisibility(View.VISIBLE);
        btnSave.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
        TextView txtPatientName= (TextView) view.findViewById(R.id.txtpatName);
        txtPatientName.setText(mPatient.getName().toUpperCase());
        TextView txtPatientId= (TextView) view.findViewById(R.id.txtPatId);
        txtPatientId.setText(mPatient.getId());
        TextView txtPhone= (TextView) view.findViewById(R.id.txtPhone);
        txtPhone.setText("Phone : " + mPatient.getPhone());
        TextView txtGender= (TextView) view.findViewById(R.id.txtGender);
        LogUtils.d("DevLog77","Gender:"+mPatient.getGender());
        txtGender.setText((mPatient.getGender().equals("M") ? "MALE":"FEMALE"));
        TextView txtAccountID= (TextView) view.findViewById(R.id.txtAccount);
        txtAccountID.setText((mPatient.getAccountId()));
        TextView txtPlace= (TextView) view.findViewById(R.id.txtPlace);
        txtPlace.setText((mPatient.getPlace()));
        TextView txtDob= (TextView) view.findViewById(R.id.txtDob);
        SimpleDateFormat curFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        if(mPatient.getDob() != null) {
            txtDob.setText(curFormatter.format(mPatient.getDob()));
        }
        TextView txtAddress= (TextView) view.findViewById(R.id.txtAddress);
        txtAddress.setText(mPatient.getAddress());
        TextView txtState= (TextView) view.findViewById(R.id.txtState);
        txtState.setText(mPatient.getState());
        TextView txtPincode= (TextView) view.findViewById(R.id.txtPincode);
        txtPincode.setText(mPatient.getPincode());
    }

    void showWritableViews(){
        readContainer.setVisibility(View.GONE);
        writeContainer.setVisibility(View.VISIBLE);
        btnEdit.setVisibility(View.GONE);
        btnSave.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);

        newPhonenumber =(EditText) view.findViewById(R.id.newPhonenumber);
        newPhonenumber.setText(mPatient.getPhone());
        EditText newEmail =(EditText) view.findViewById(R.id.email);
        newEmail.setText(mPatient.getAccountId());
        EditText place =(EditText) view.findViewById(R.id.place);
        place.setText(mPatient.getPlace());
        EditText address =(EditText) getActivity().findViewById(R.id.address);
        address.setText(mPatient.getAddress());
        EditText pincode =(EditText) getActivity().findViewById(R.id.pincode);
        pincode.setText(mPatient.getPincode());

        Spinner lblSpinnerState= (Spinner) getActivity().findViewById(R.id.spnState);

        ArrayAdapter<CharSequence> adapterState = ArrayAdapter.createFromResource(getActivity(), R.array.stateList, android.R.layout.simple_spinner_item);

        adapterState.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        lblSpinnerState.setAdapter(adapterState);
        String state= mPatient.getState();
        if(state != null && !state.isEmpty()){
            int spinnerPosition = adapterState.getPosition(mPatient.getState());
            if(spinnerPosition >=0 )
                lblSpinnerState.setSelection(spinnerPosition);
        }

    }

    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mCallback= (ProfileUpdateListener)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface ProfileUpdateListener {
        void onProfileUpdated();
    }
    public static Calendar getCalendar(final Date date) {
        final Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTime(date);
        return calendar;
    }

    //Make sure birthday is less than today in all checks
    public static int getDiffYears(final Date birthDate, final Date otherDate) {
        final Calendar birth = getCalendar(birthDate);
        final Calendar other = getCalendar(otherDate);
        int diff = other.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (birth.get(Calendar.MONTH) > other.get(Calendar.MONTH)
                || (birth.get(Calendar.MONTH) == other.get(Calendar.MONTH)
                && birth.get(Calendar.DAY_OF_MONTH) > other.get(Calendar.DAY_OF_MONTH))) {
            --diff;
        }
        return diff;
    }

    boolean IsEmailValid(String email){
        Pattern pattern = null;
        Matcher matcher;
        Boolean isValid= false;

        if( email != null) {
            pattern = Pattern.compile("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+[.]?[a-z]+");
            matcher = pattern.matcher(email);
            isValid= matcher.matches();
        }

        return isValid;
    }
    void savePatient(){
        regReq.setId(mPatient.getId());
        regReq.setGender(mPatient.getGender());
        regReq.setName(mPatient.getName());
        regReq.setUserAccountId(LocalStorage.getInstance().getUserId());
        String newPhone="";
        Activity a= getActivity();

        newPhone=  newPhonenumber.getText().toString().trim();
        if(newPhone.isEmpty()){
            Toast.makeText(getActivity() ,"Enter Phone number",Toast.LENGTH_LONG).show();
            return;
        }
        regReq.setPhone(newPhone);
        regReq.setLocation(mPatient.getLocation());
        EditText email =(EditText) a.findViewById(R.id.email);
        String email_txt=email.getText().toString();
        if(!email_txt.isEmpty()) {
            if (!IsEmailValid(email_txt)) {
                Toast.makeText(getActivity(), "InValid Email Format", Toast.LENGTH_LONG).show();
                return;
            }
            regReq.setAccountId(email.getText().toString());
        }
        else{
            regReq.setAccountId("");
        }
        EditText place =(EditText) a.findViewById(R.id.place);
        if(place.getText().toString().trim().isEmpty()) {

            Toast.makeText(getActivity(), "Place can not be empty!", Toast.LENGTH_LONG).show();
            return;
        }
        regReq.setPlace(place.getText().toString());
        if(regReq.getDob()== null) {
            Toast.makeText(getActivity(), "Enter Date of Birth", Toast.LENGTH_LONG).show();
            return;
        }
        EditText address =(EditText) a.findViewById(R.id.address);
        regReq.setAddress(address.getText().toString());

        EditText pincode =(EditText) a.findViewById(R.id.pincode);
        regReq.setPincode(pincode.getText().toString());

        Spinner state =(Spinner) getActivity().findViewById(R.id.spnState);

        regReq.setState(state.getSelectedItem().toString());
        UserProfileManager.getInstance().saveUser(regReq, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                Patient patientResponse =  (Patient)  response;
                PatientDb.getInstance().updatePatient(patientResponse, 1);
                LocalStorage.getInstance().setPatient(patientResponse);
                mPatient= patientResponse;
                showReadOnlyViews();

                mCallback.onProfileUpdated();
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(getActivity(), errorCode, errorDesc, "Error saving profile details");
            }
        });
        Utils.showProgressDialog(getActivity(), "Saving...", "Saving profile details...");

    }
    @Override
    public void refreshData() {

    }
}
