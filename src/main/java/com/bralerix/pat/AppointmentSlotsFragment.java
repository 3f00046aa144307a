/*
 * Shows one day's hospitals with bookable slots for a doctor. newInstance stores the position, the
 * day in epoch milliseconds and the doctor id as arguments and passes the appointment list through
 * the constructor. onCreate reads the arguments, and onCreateView builds the slot adapter and
 * loads any list it already holds. refreshData keeps entries that are not deleted, not non-slot,
 * on mDay and holding an available slot. The host reads the user's pick through getAdapter.
 */
package com.bralerix.pat;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bralerix.pat.engine.data.DoctorAppointment;
import com.bralerix.pat.engine.data.DoctorAppointment.Slot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A {@link Fragment} that lists the hospitals with available appointment
 * slots for one day. Use the {@link AppointmentSlotsFragment#newInstance}
 * factory method to create an instance of this fragment.
 */
public class AppointmentSlotsFragment extends Fragment {
	// the fragment initialization parameters
	private static final String ARG_DAY = "DAY";
	private static final String ARG_POS = "POS";
	private static final String ARG_DOC_ID = "DOC_ID";

	private Date mDay;
	private int mPos;
	private String mDocId;
	
	private AppointmentSlotListAdapter mAdapter;
	private List<DoctorAppointment> mDoctorAppointment;

	/**
	 * day is in epoch milliseconds; only the arguments are stored in the Bundle, while the list is
	 * held in a field.
	 */
	public static AppointmentSlotsFragment newInstance(int pos, long day, String docId, List<DoctorAppointment> slots) {
		AppointmentSlotsFragment fragment = new AppointmentSlotsFragment(slots);
		Bundle args = new Bundle();
		args.putInt(ARG_POS, pos);
		args.putLong(ARG_DAY, day);
		args.putString(ARG_DOC_ID, docId);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public AppointmentSlotsFragment() {
		// Required empty public constructor
	}
	
	public AppointmentSlotsFragment(List<DoctorAppointment> arr) {
		mDoctorAppointment = arr;
	}

	public AppointmentSlotListAdapter getAdapter() {
		return mAdapter;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The day arrives as milliseconds and is rebuilt as a Date for the filtering in
			// refreshData.
			mDay = new Date(getArguments().getLong(ARG_DAY));
			mPos = getArguments().getInt(ARG_POS);
			mDocId = getArguments().getString(ARG_DOC_ID);
		}
	}

	public int getPos() {
		return mPos;
	}

	/**
	 * Only changes the day used by later refreshData calls; the shown rows are not reloaded.
	 */
	public void setDate(Date d) {
		mDay = d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		LinearLayout ll = (LinearLayout) inflater.inflate(
				R.layout.fragment_appo_slots, container, false);

		ListView lv = (ListView) ll.findViewById(R.id.slot_list);
		mAdapter = new AppointmentSlotListAdapter(getActivity());
		lv.setAdapter(mAdapter);
		// A list exists here only when the fragment was built with one or refreshData ran earlier.
		if(mDoctorAppointment != null) {
			refreshData(mDoctorAppointment);
		}

		// Click event for single list row
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});

		return ll;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * mDay must be set before this runs. getYear counts from 1900, so 2024 is stored as 124 and
	 * compared as 124 + 1900; getMonth is zero-based, so March is 2 on both sides; getDate is the
	 * day of the month.
	 */
	public void refreshData(List<DoctorAppointment> slots) {
		mDoctorAppointment = slots;
		List<DoctorAppointment> list = new ArrayList<DoctorAppointment>();
		// A null or empty list leaves the adapter as it was, so earlier rows stay on screen.
		if (slots != null && slots.size() > 0) {
			for (int i = 0; i < slots.size(); i++) {
				if (!slots.get(i).isDeleted() && ! slots.get(i).isNonSlot() && slots.get(i).getYear() == mDay.getYear() + 1900
						&& slots.get(i).getMonth() == mDay.getMonth()
						&& slots.get(i).getDay() == mDay.getDate()) {
					
					if(checkValidSlots(slots.get(i)))
						list.add(slots.get(i));
				}
			}

			// The doctor id comes from the first entry of the unfiltered list, even if that entry
			// was filtered out.
			mAdapter.setData(slots.get(0).getDocId(), list);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Uses the same "available" test as the slot grid, so a kept hospital never shows an empty
	 * grid; a null slot list yields false.
	 */
	public boolean checkValidSlots(DoctorAppointment hospital) {
		List<Slot> slots = hospital.getSlots();
		if(slots != null) {
			for (Slot s: slots) {
				if(s.getStatus().equals("available"))
					return true;
			}
		}
		return false;
	}

	public void onButtonPressed(Uri uri) {
	}
}
