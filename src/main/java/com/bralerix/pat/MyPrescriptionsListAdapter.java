/*
 * Shows past consultations, newest first, each with its prescribed drugs in a nested list. setData
 * keeps only appointments whose status is "consulted" and that have a consulted time, then sorts
 * them with ConsultationComparator. getView binds the doctor, visit time, hospital and notes, and
 * gives each row a fresh PrescListAdapter. That inner adapter lays out up to three schedule
 * entries per drug, flags longer schedules with a "more" label, and inflates through the outer
 * adapter's inflater.
 */
package com.bralerix.pat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bralerix.pat.engine.data.DrugDetails;
import com.bralerix.pat.engine.data.PatientAppointment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MyPrescriptionsListAdapter extends BaseAdapter {

	/**
	 * The nested PrescListAdapter also inflates with it.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Holds the list as passed in; counts and rows come from the filtered mAppointments.
	 */
	private  List<PatientAppointment> mData;
	private Activity activity;
	private List<PatientAppointment> mAppointments;

	public MyPrescriptionsListAdapter(Activity activity) {
		this.activity = activity;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mAppointments != null? mAppointments.size():0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		if (convertView == null) {
			vi = inflater.inflate(R.layout.list_item_patient_consult, null);
		}

		ListView prescListView = (ListView)vi.findViewById(R.id.presc_list);
		// A new inner adapter on each bind means a recycled row never keeps the previous
		// consultation's drugs.
		PrescListAdapter prescadapter = new PrescListAdapter(activity);
		prescListView.setAdapter(prescadapter);
		// A hidden consultation still shows its doctor and notes, but an empty drug list.
		if (!mAppointments.get(position).isHidden()) {
			prescadapter.setData(mAppointments.get(position).getDrugPrescriptions());
		}
		else {
			prescadapter.setData(null);
		}

		
		TextView doctor = (TextView) vi.findViewById(R.id.doctor);
	
		TextView lastVisit = (TextView) vi.findViewById(R.id.lastVisit);
		TextView special = (TextView) vi.findViewById(R.id.speciality);
		TextView hospital = (TextView) vi.findViewById(R.id.txtHospital);
		TextView patNotes = (TextView) vi.findViewById(R.id.patient_notes);
		//doctor name
		doctor.setText(mAppointments.get(position).getDocName());
		//consult
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm a",Locale.US);
		// The setData filter guarantees a non-null consulted time. The pattern is 12-hour with
		// AM/PM, in Locale.US.
		lastVisit.setText(sdf.format(mAppointments.get(position).getConsultedTime()));

		special.setText(mAppointments.get(position).getDocSpeciality());
		hospital.setText(mAppointments.get(position).getHospName()+", "+mAppointments.get(position).getHospPlace());
		patNotes.setText(mAppointments.get(position).getDocNotes());
		return vi;
	}
	
	
	
	/**
	 * Builds a new filtered list, so the caller's list is never reordered. Every status must be
	 * non-null, and null input clears the rows.
	 */
	public void setData(List<PatientAppointment> data) {
		mData = data;
		if(mData!=null) {
			mAppointments = new ArrayList<PatientAppointment>();
			for (PatientAppointment appointment : mData) {
				if (appointment.getStatus().equals("consulted") && appointment.getConsultedTime() != null) {
					mAppointments.add(appointment);
				}
			}
			Collections.sort(mAppointments, new ConsultationComparator());
		}
		else {
			mAppointments = null;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the filtered and sorted list, not the list passed to setData.
	 */
	public List<PatientAppointment> getData() {
		return mAppointments;
	}

	public class ConsultationComparator implements Comparator<PatientAppointment> {

		@Override
		public int compare(PatientAppointment appo1, PatientAppointment appo2) {
			// Rows that pass setData's filter always have consulted times, so this fallback to
			// appointment time, or to equality, applies only to other callers.
			if (appo1.getConsultedTime() == null || appo2.getConsultedTime() == null) {
				if (appo1.getAppointmentTime() != null && appo2.getAppointmentTime() != null) {
					return appo2.getAppointmentTime().compareTo(appo1.getAppointmentTime());
				} else {
					return 0;
				}
			}

			// Reversed arguments put the latest consultation first.
			return appo2.getConsultedTime().compareTo(appo1.getConsultedTime());
		}
	}

	class PrescListAdapter extends BaseAdapter {

		private Activity activity;
		private List<DrugDetails> mData;

		public PrescListAdapter(Activity activity) {
			this.activity=activity;
		}

		@Override
		public int getCount() {
			return mData != null?mData.size():0;
		}

		@Override
		public Object getItem(int position) {
			// Neither the item nor the id is used, so these return placeholders.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View vi = view;
			if (vi == null)
				vi = inflater.inflate(R.layout.list_item_presc, null);

			TextView drugName = (TextView) vi.findViewById(R.id.drugName);
			TextView schedule0 =(TextView) vi.findViewById(R.id.schedule0);
			TextView schedule1 =(TextView) vi.findViewById(R.id.schedule1);
			TextView schedule2 =(TextView) vi.findViewById(R.id.schedule2);
			TextView drugNoDays0 =(TextView) vi.findViewById(R.id.drugNoDays0);
			TextView drugNoDays1 =(TextView) vi.findViewById(R.id.drugNoDays1);
			TextView drugNoDays2 =(TextView) vi.findViewById(R.id.drugNoDays2);
			TextView more =(TextView) vi.findViewById(R.id.more);
			drugName.setText(mData.get(position).getName());
			// A recycled row may still show another drug's schedule, so a drug without one clears it.
			if(mData.get(position).getSchedule()==null || mData.get(position).getSchedule().isEmpty()) {
				schedule0.setText("");
				drugNoDays0.setText("");
				schedule1.setVisibility(View.GONE);
				drugNoDays1.setVisibility(View.GONE);
				schedule2.setVisibility(View.GONE);
				drugNoDays2.setVisibility(View.GONE);
				more.setVisibility(View.GONE);
			}

			// For example, two entries fill rows 0 and 1 and hide row 2 and "more"; five entries
			// fill all three rows and show "more".
			if(mData.get(position).getSchedule()!=null) {
				if(mData.get(position).getSchedule().size()>0) {
					schedule0.setText(mData.get(position).getSchedule().get(0).getFrequency());
					drugNoDays0.setText(mData.get(position).getSchedule().get(0).getDuration());
					if(mData.get(position).getSchedule().size()>1) {
						schedule1.setText(mData.get(position).getSchedule().get(1).getFrequency());
						schedule1.setVisibility(View.VISIBLE);
						drugNoDays1.setText(mData.get(position).getSchedule().get(1).getDuration());
						drugNoDays1.setVisibility(View.VISIBLE);
					}
					if(mData.get(position).getSchedule().size()>2) {
						schedule2.setText(mData.get(position).getSchedule().get(2).getFrequency());
						schedule2.setVisibility(View.VISIBLE);
						drugNoDays2.setText(mData.get(position).getSchedule().get(2).getDuration());
						drugNoDays2.setVisibility(View.VISIBLE);
					}

					if(mData.get(position).getSchedule().size()>3)
					{
						more.setVisibility(View.VISIBLE);
					}
					// Hides the rows beyond the schedule's size, since a recycled view may still
					// show them from a longer schedule.
					if(mData.get(position).getSchedule().size()<=3)
					{
						more.setVisibility(View.GONE);

						if(mData.get(position).getSchedule().size()==1)
						{
							schedule1.setVisibility(View.GONE);
							drugNoDays1.setVisibility(View.GONE);
							schedule2.setVisibility(View.GONE);
							drugNoDays2.setVisibility(View.GONE);
						}
						else if(mData.get(position).getSchedule().size()==2)
						{
							schedule2.setVisibility(View.GONE);
							drugNoDays2.setVisibility(View.GONE);
						}
					}
				}
			}

			return vi;
		}

		/**
		 * Stored by reference; null gives an empty nested list.
		 */
		public void setData(List<DrugDetails> data) {
			mData = data;
			notifyDataSetChanged();
		}
	}

}
