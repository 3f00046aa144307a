/*
 * Shows the patient's favourite doctors, taken from local storage, and opens the booking screen
 * for the doctor the user taps. onCreateView attaches a MyDoctorListAdapter and calls refreshData,
 * which reads the favourites from LocalStorage and pushes them into the adapter. refreshData is
 * also the Refreshable hook for reloading later. Click handling indexes mDoctors by position, so
 * that field and the adapter's data must stay the same list.
 */
package com.bralerix.pat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.Doctor;
import com.bralerix.pat.engine.util.LogUtils;

import java.util.List;

/**
 * Lists the patient's favourite doctors; tapping one opens booking for that doctor.
 * Use the {@link MyDoctorFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyDoctorFragment extends Fragment  implements Refreshable  {
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	MyDoctorListAdapter adapter;
	private List<Doctor> mDoctors;
	private RefreshListener mRefreshListener;
	private String mParam1;
	private String mParam2;


	// newInstance constructor for creating fragment with arguments
	public static MyDoctorFragment newInstance(String param1, String param2) {
		MyDoctorFragment fragment = new MyDoctorFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.fragment_my_doctor, container, false);

		ListView mDocList = (ListView)view.findViewById(R.id.list);
		// The adapter's constructor casts the activity to RefreshListener, so the host must
		// implement it.
		adapter =   new MyDoctorListAdapter(getActivity());
		mDocList.setAdapter(adapter);
		// Called after the adapter exists so the data reaches it. getFavoriteDoctors must return a
		// non-null list here, since its size is read next.
		refreshData();
		int dsize=mDoctors.size();

		mDocList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				LogUtils.d("patapp", "List item clicked: " + position);

				Intent bookAppo = new Intent(MyDoctorFragment.this.getActivity(),
						BookMainActivity.class);

				TextView name=(TextView)view.findViewById(R.id.doctor);

				TextView special=(TextView)view.findViewById(R.id.special);

				// The position indexes mDoctors, the same list last given to the adapter, so the
				// extras match the tapped row.
				bookAppo.putExtra("drname", mDoctors.get(position).getName());
				bookAppo.putExtra("drspl", mDoctors.get(position).getSpeciality());
				bookAppo.putExtra("drid", mDoctors.get(position).getId());

				// Started from the activity, not the fragment, so the result arrives in the
				// activity's onActivityResult with request code FAV_BOOK_DOCTOR.
				getActivity().startActivityForResult(bookAppo, MainActivity.FAV_BOOK_DOCTOR);
			}
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the host activity implements RefreshListener.
		mRefreshListener = (RefreshListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void refreshData() {
		// The null check covers calls made before onCreateView has created the adapter; the
		// fetched list is still kept for click handling.
		mDoctors = LocalStorage.getInstance().getPatient().getFavoriteDoctors();
		if (adapter != null) {
			adapter.setData(mDoctors);
		}

	}

	public void onButtonPressed(Uri uri) {

	}
}
