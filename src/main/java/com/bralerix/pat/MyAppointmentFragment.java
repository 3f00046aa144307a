package com.bralerix.pat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.db.PatientDb;

/**
 * Bookings tab of MainActivity: the stored patient's appointments as MainActivity saved them in
 * PatientDb, reloaded whenever MainActivity refreshes its tabs.
 */
public class MyAppointmentFragment extends Fragment implements Refreshable {
    private MyAppointmentListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_appointment, container, false);
        ListView list = (ListView) view.findViewById(R.id.lstAppointments);
        // The adapter's activity must be MainActivity: a cancel refreshes it through a cast.
        mAdapter = new MyAppointmentListAdapter(getActivity());
        list.setAdapter(mAdapter);
        refreshData();
        return view;
    }

    @Override
    public void refreshData() {
        if (mAdapter != null) {
            mAdapter.setData(PatientDb.getInstance().getPatAppo(LocalStorage.getInstance().getPatient().getId()));
        }
    }
}
