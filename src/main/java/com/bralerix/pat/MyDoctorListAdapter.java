/*
 * Fills the favourite-doctor rows, preferring the speciality and description from the PatientDb
 * record with the same doctor id over the values in the favourite entry. setData stores the list
 * by reference and redraws.
 */
package com.bralerix.pat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralerix.pat.engine.data.Doctor;
import com.bralerix.pat.engine.db.PatientDb;

import java.util.List;

public class MyDoctorListAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater inflater=null;
	private List<Doctor> mDoctors;
	RefreshListener listner;
	private final RefreshListener mRefreshListener;

	public MyDoctorListAdapter(Activity a) {
		activity = a;
		// Both fields hold the same cast activity; the constructor throws unless it implements
		// RefreshListener.
		listner = (RefreshListener) a;
		mRefreshListener = (RefreshListener) a;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mDoctors!=null?mDoctors.size():0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Doctor.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setData(List<Doctor> Doctors) {
		mDoctors = Doctors;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_row_my_doctor, null);

		TextView title = (TextView)convertView.findViewById(R.id.doctor);
		TextView special = (TextView)convertView.findViewById(R.id.special);
		TextView desc = (TextView)convertView.findViewById(R.id.docDesc);

		title.setText(mDoctors.get(position).getName());
		// A database lookup runs on every bind, and only the first match is used.
		List<Doctor> ulist = PatientDb.getInstance().getCompleteDoctorsList(mDoctors.get(position).getId());
		// Falls back to the favourite entry's own speciality when there is no match or the match
		// has none.
		if(ulist!=null && ulist.size()>0 && ulist.get(0)!=null && ulist.get(0).getSpeciality()!=null) {
			special.setText(ulist.get(0).getSpeciality());
		}else {
			special.setText(mDoctors.get(position).getSpeciality());
		}
		// A missing or whitespace-only description hides the view; a present one sets it visible
		// again, because a recycled row may have been hidden.
		if(ulist!=null && ulist.size()>0 && ulist.get(0)!=null && ulist.get(0).getDescription() !=null && !ulist.get(0).getDescription().trim().isEmpty()) {
			desc.setText(ulist.get(0).getDescription());
			desc.setVisibility(View.VISIBLE);
		}
		else
			desc.setVisibility(View.GONE);
		return convertView;

	}
}
