/*
 * Shows the prescriptions tab: onCreateView inflates the list, attaches a
 * MyPrescriptionsListAdapter and loads it once. refreshData reloads the same appointment list of
 * the stored patient from PatientDb whenever the tabs are refreshed.
 */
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
 * Drugs tab of MainActivity: the prescriptions of the stored patient's consulted appointments,
 * read from PatientDb and reloaded whenever MainActivity refreshes its tabs.
 */
public class MyPrescritionsFragment extends Fragment implements Refreshable {
    private MyPrescriptionsListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_prescriptions, container, false);
        ListView list = (ListView) view.findViewById(R.id.lstPrescriptions);
        mAdapter = new MyPrescriptionsListAdapter(getActivity());
        list.setAdapter(mAdapter);
        refreshData();
        return view;
    }

    @Override
    public void refreshData() {
        // refreshData can be called before onCreateView has built the adapter; it then does
        // nothing, and onCreateView loads the data itself.
        if (mAdapter != null) {
            mAdapter.setData(PatientDb.getInstance().getPatAppo(LocalStorage.getInstance().getPatient().getId()));
        }
    }
}
