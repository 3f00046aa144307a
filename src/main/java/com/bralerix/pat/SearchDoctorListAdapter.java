/*
 * Shows doctors in an expandable list grouped by hospital. setData stores the doctor list and
 * calls creatHospitalMap, which assigns each distinct first-hospital name a group index and
 * collects that hospital's doctors under the index; it then notifies the list. Each group row
 * shows the first hospital of the group's first doctor. Each child row shows one doctor's details
 * and the fees and availability of that doctor's first hospital, hiding the views whose data is
 * missing. Until setData runs, the maps are empty and the list shows no groups.
 */
package com.bralerix.pat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bralerix.pat.engine.data.Doctor;
import com.bralerix.pat.engine.data.Hospital;
import com.bralerix.pat.engine.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchDoctorListAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater = null;
    private Activity activity;
    private List<Doctor> mDoctors;
    private ExpandableListView hospDocList;
    /**
     * Maps a hospital name to its group index; only creatHospitalMap reads and writes it.
     */
    HashMap<String,Integer> mHospitalDoctorMap = new HashMap<>();
    /**
     * Maps a group index to its doctors. creatHospitalMap hands out keys 0, 1, 2 and so on in
     * order, so a group position can be used directly as the key.
     */
    HashMap<Integer,ArrayList<Doctor>> ExpansibleDocList = new HashMap<>();

    public SearchDoctorListAdapter(Activity activity,ExpandableListView exp) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.hospDocList = exp;
    }


    @Override
    public int getGroupCount() {
        int size = 0;
        if(ExpansibleDocList != null){
            size = ExpansibleDocList.size();
        }
        LogUtils.d("Tester1","getGroupCount: "+size);
        return size;
    }

    @Override
    public int getChildrenCount(int i) {
        int size = 0;
        // A position with no entry in the map counts as a group with zero children.
        if(ExpansibleDocList.get(i)!= null) {
            size = ExpansibleDocList.get(i).size();
        }
        return size;
    }

    @Override
    public Object getGroup(int i) {
        if(ExpansibleDocList != null) {
            return ExpansibleDocList.get(i);
        }
        return null;
    }

    @Override
    public Object getChild(int i, int i1) {
        ArrayList<Doctor> docList = ExpansibleDocList.get(i);
        if(docList != null) {
            return docList.get(i1);
        }
        return null;
    }

    @Override
    public long getGroupId(int i) {
        // The id is the position itself, so child ids repeat from one group to the next.
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        // A recycled view is reused, and a layout is inflated only when none is passed in.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_hosp_exp, null);
        }
        ArrayList<Doctor> docList = (ArrayList<Doctor>) getGroup(i);

        // The view bound to txtHospital gets the hospital name and the view bound to txtPlace gets
        // the place.
        TextView hospName = (TextView) view.findViewById(R.id.txtHospital);
        TextView hospPlace = (TextView) view.findViewById(R.id.txtPlace);

        // Groups are keyed by the first doctor's first hospital name, so that same hospital serves
        // as the group's title.
        if(docList!=null && docList.get(0)!= null && docList.get(0).getHospitals()!= null) {
            hospName.setText(docList.get(0).getHospitals().get(0).getName());
            hospPlace.setText(docList.get(0).getHospitals().get(0).getPlace());
        }
        return view;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {

        if (view == null)
            view = inflater.inflate(R.layout.list_row_search_doctor, null);

        Doctor doc = (Doctor) getChild(i,i1);

        TextView doctorT = (TextView) view.findViewById(R.id.doctor);
        TextView special = (TextView) view.findViewById(R.id.special);
        TextView docid   = (TextView) view.findViewById(R.id.docId);
        TextView docDes = (TextView) view.findViewById(R.id.docDesc);
        View sepHosp = view.findViewById(R.id.sepHosp);
        View sepDoc = view.findViewById(R.id.sepDoc);


        TextView hospName = (TextView) view.findViewById(R.id.hospName);
        TextView hospPlace = (TextView) view.findViewById(R.id.hospPlace);
        TextView hospAvail = (TextView) view.findViewById(R.id.hospAvail);
        TextView hospFees = (TextView) view.findViewById(R.id.hospFees);

        // A recycled row may still have views hidden from an earlier doctor, so every optional
        // view is made visible again before the checks below.
        docDes.setVisibility(View.VISIBLE);
        sepHosp.setVisibility(View.VISIBLE);
        sepDoc.setVisibility(View.VISIBLE);
        hospAvail.setVisibility(View.VISIBLE);
        hospFees.setVisibility(View.VISIBLE);

        // For example, name "A" with academic "MBBS" is shown as "A. MBBS".
        doctorT.setText(doc.getName() + ". " + doc.getAcademic());
        special.setText(doc.getSpeciality());
        docid.setText(doc.getId());


        // When there is no description, both separators are hidden along with it.
        if(doc.getDescription() != null && !doc.getDescription().isEmpty()){
            docDes.setText(doc.getDescription());
        }else{
            docDes.setVisibility(View.GONE);
            sepHosp.setVisibility(View.GONE);
            sepDoc.setVisibility(View.GONE);
        }


        // The hospital name and place are always hidden in child rows, even though they are filled
        // in below; the group header already shows them.
        hospName.setVisibility(View.GONE);
        hospPlace.setVisibility(View.GONE);

        List<Hospital> hosps = doc.getHospitals();
        if(hosps != null && hosps.size()>0){
            hospName.setText(hosps.get(0).getName());
            hospPlace.setText(hosps.get(0).getPlace());
            // A positive fee is shown with a prefix, so 500 becomes "Rs. 500". A fee of zero or
            // below hides the fee view.
            if(hosps.get(0).getFees()> 0)
                hospFees.setText("Rs. "+hosps.get(0).getFees());
            else
                hospFees.setVisibility(View.GONE);

            hospAvail.setText(hosps.get(0).getAvailability());
        }else{
            // When the doctor has no hospitals, availability and fees are hidden.
            hospAvail.setVisibility(View.GONE);
            hospFees.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    void setData(List<Doctor> doctors)
    {
        mDoctors = doctors;
        // The groups must be rebuilt before notifyDataSetChanged so that the list queries the new
        // map.
        creatHospitalMap();

        notifyDataSetChanged();
        LogUtils.d("Tester1","setdata called: size: "+ mDoctors.size());
    }

    // Groups doctors by the name of their first hospital; each hospital gets the next group index.
    void creatHospitalMap(){
        int index = 0;
        // Both maps are cleared so that groups from an earlier call do not remain.
        mHospitalDoctorMap.clear();
        ExpansibleDocList.clear();
        for(Doctor doc: mDoctors){
            String hospName = doc.getHospitals().get(0).getName();
            // The first time a name is seen, it gets the next index. For hospitals A, B, A this
            // gives A=0 and B=1, and group 0 ends up with two doctors.
            if(mHospitalDoctorMap.get(hospName) ==  null){
                mHospitalDoctorMap.put(hospName,index);
                index = index+1;
            }
            ArrayList<Doctor> docs = ExpansibleDocList.get(mHospitalDoctorMap.get(hospName));
            if(docs == null){
                docs = new ArrayList<>();
                ExpansibleDocList.put(mHospitalDoctorMap.get(hospName),docs);
            }
            docs.add(doc);
        }
    }
}
