package com.bralerix.pat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.UserProfileManager;
import com.bralerix.pat.engine.data.DoctorPatientChat;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.json.PatientResponse;
import com.bralerix.pat.engine.net.NetworkManager;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.LogUtils;
import com.bralerix.pat.engine.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PatientListAdapter extends BaseAdapter {

    private Activity activity;
    private List<Patient> mPatients;
    private HashMap<String, String> mMsgStatusHash= new HashMap();
    private ArrayList<DoctorPatientChat> mChatList;
    private String mPurpose;
    private ImageButton mDelete;
    private LayoutInflater inflater = null;

    public PatientListAdapter(Activity a, String purpose) {
        activity = a;
        mPurpose = purpose;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mPatients != null? mPatients.size(): 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public void setData(List<Patient> s){
        mPatients = s;
        notifyDataSetChanged();
    }

    public List<Patient> setChatList(ArrayList<DoctorPatientChat> chatList){
        mChatList=chatList;
        mMsgStatusHash.clear();
        for(DoctorPatientChat chat : mChatList) {
            if (!chat.isReadByPatient()) {
                this.mMsgStatusHash.put(chat.getPatId(), "Unread");
            } else {
                if (this.mMsgStatusHash.get(chat.getPatId()) == null)//if on one message is unread then donot put read
                {
                    this.mMsgStatusHash.put(chat.getPatId(), "Read");
                }
            }
        }
        //sort list based on unread messages
        if(this.mPatients == null || this.mPatients.size() == 0)
            return this.mPatients;

        List<Patient> resultList= new ArrayList();
        for(Patient pat: mPatients ) {

            String msg= this.mMsgStatusHash.get(pat.getId());
            if(msg != null && msg.equals("Unread") ) {
                resultList.add(0, pat);
            }
            else{
                resultList.add(pat);
            }
        }
        mPatients=resultList;
        return mPatients;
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

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.list_row_patient, null);

        TextView patientName = (TextView) vi.findViewById(R.id.patient);
       final TextView patId = (TextView) vi.findViewById(R.id.patId); // patient Id

        TextView place =(TextView) vi.findViewById(R.id.place);

        TextView genderDetails = (TextView) vi.findViewById(R.id.patDetails);

        TextView newMessage= (TextView) vi.findViewById(R.id.newMessage);
         mDelete= (ImageButton) vi.findViewById(R.id.delete);
        LogUtils.d("DevLog2", "Delete button created:" + this.mDelete);

        if( this.mPurpose != null && this.mPurpose.equals("MyFamily") &&   mPatients.size() > 1) {
            mDelete.setVisibility(View.VISIBLE);
            vi.findViewById(R.id.editProfile).setVisibility(View.VISIBLE);
            View thumbnail= vi.findViewById(R.id.thumbnail);
            thumbnail.setVisibility(View.GONE);
        } else {
            mDelete.setVisibility(View.GONE);
            vi.findViewById(R.id.editProfile).setVisibility(View.GONE);
            vi.findViewById(R.id.thumbnail).setVisibility(View.VISIBLE);
        }
        newMessage.setVisibility(View.GONE);

        String msg= mMsgStatusHash.get(mPatients.get(position).getId());
        if(msg != null && msg.equals("Unread") ){
            newMessage.setVisibility(View.VISIBLE);
        }

        patientName.setText(mPatients.get(position).getName());
        patId.setText(mPatients.get(position).getId());

        Date today= new Date();
        int age= getDiffYears(mPatients.get(position).getDob(), today);
        genderDetails.setText(mPatients.get(position).getGender()+", "+age+ " yrs. Ph: "+ mPatients.get(position).getPhone());
        place.setText(mPatients.get(position).getPlace());


        mDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deletePatient(mPatients.get(position));
            }
        });

        return vi;
    }

    private void deletePatient(final Patient pat){
        int numDoctors= pat.getFavoriteDoctors().size();
        String msg;
        if(mPatients.size() <= 1)
        {
            Toast.makeText(this.activity, "Cannot delete last patient", Toast.LENGTH_LONG).show();
            return;
        }
        else if( numDoctors >0)
        {
            msg="All consultaion data on this patient will be lost. Are you sure to Delete the patient?";
        }
        else{
            msg= " "+pat.getName().toUpperCase();
        }

          ConfirmDialog.show(this.activity, "Delete Patient", msg, false, new ConfirmDialog.OnConfirmationListener()  {
            @Override
            public void onConfirmed() {
                unlinkPatient(pat);
            }

            @Override
            public void onConfirmedAll() {

            }
        });
    }

    public void unlinkPatient(Patient patient) {

        if(!NetworkManager.getInstance().isNetworkConnected()){
            Toast.makeText(activity, "Network is not available", Toast.LENGTH_LONG).show();
            return;
        }

        UserProfileManager.getInstance().unlinkPatient(patient, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                PatientResponse patientResponse = (PatientResponse) response;
                List<Patient> patientList = patientResponse.getData();
                if (patientList != null && patientList.size() > 0) {
                    //replace the locally stored patients with the server's list
                    PatientDb.getInstance().clearAllPaitents();
                    for (Patient pat : patientList) {
                        LogUtils.d("DevLog22", "Adding Patient:"+pat.getName());
                        PatientDb.getInstance().updatePatient(pat, 1);
                    }
                }
                Utils.dismissProgressDialog();
                // reloads the screen's list as well, so that a row tap picks the member the row shows
                ((PatientsActivity) activity).refresh();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                LogUtils.d("devlogvt", "Error: " + errorMsg);
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(activity, errorCode, errorMsg, "Error getting patient information from server. Please try again later ");
            }
        });


        Utils.showProgressDialog(activity, "Loading...", "Loading patients...");

    }

    //Returns only patients account created on this mobile number, which is loged in
    List<Patient> allowedPatList(String searchText){
        List<Patient> list;
        List<Patient> resultList= new ArrayList<Patient>();
        list= PatientDb.getInstance().getPatients(searchText);

        String allowedPhone= LocalStorage.getInstance().getUserId();
        for( Patient pat: list) {
                if( allowedPhone.equals(pat.getPhone())){
                    resultList.add(pat);
                }
        }

        return resultList;
    }
}
