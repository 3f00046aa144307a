/*
 * Shows one patient's lab tests as an expandable list grouped by day, reading them from PatientDb
 * for the patient held in LocalStorage. onCreate picks the patient, onCreateView loads the tests
 * into a PatientLabTestListAdapter, and refresh reloads them whenever PatientLabTestSyncService
 * broadcasts the end of a sync. The broadcast receiver is registered from onAttach to onDetach,
 * and group clicks are handled so that at most one day is expanded at a time.
 */
package com.bralerix.pat.lab.patient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralerix.pat.R;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.data.PatientLabTestRef;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.sync.PatientLabTestSyncService;
import com.bralerix.pat.engine.util.LogUtils;

import java.util.List;

public class PatientLabTestFragment extends Fragment {

    private static final String TAG = "PatientLabTestFrag";

    private static final String ARG_PAT = "PAT";

    private ExpandableListView mLabTestList;
    private PatientLabTestListAdapter mAdapter;
    private List<PatientLabTestRef> mLabTests;

    private Patient mPatient;

    /** Shows what PatientLabTestSyncService has stored once it announces the end of a sync. */
    private final BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public PatientLabTestFragment() {
    }

    /**
     * Rereads the tests from the database, rebuilds the adapter's day groups and then collapses
     * every group, since a group position may now point at a different day. The adapter check
     * skips the reload when a sync broadcast arrives before onCreateView has built the list.
     */
    public void refresh() {
        if (mAdapter != null) {
            mLabTests = PatientDb.getInstance().getPatLabTests(mPatient.getId());
            mAdapter.setData(mLabTests);
            mAdapter.notifyDataSetChanged();
            collapsedAllGroups();
        }
    }

    private void collapsedAllGroups() {
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mLabTestList.collapseGroup(i);
        }
    }

    public static PatientLabTestFragment newInstance() {
        PatientLabTestFragment fragment = new PatientLabTestFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The patient is read here because onCreateView and refresh both call mPatient.getId() and
        // both run after onCreate.
        mPatient = LocalStorage.getInstance().getPatient();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_pat_lab_test, container, false);

        mLabTestList = layout.findViewById(R.id.lab_test_list);
        mLabTests = PatientDb.getInstance().getPatLabTests(mPatient.getId());

        mAdapter = new PatientLabTestListAdapter(getActivity());
        mAdapter.setData(mLabTests);
        mLabTestList.setAdapter(mAdapter);

        // Returning true consumes the click, so the list's own toggle doesn't also run. Expanding
        // a group first collapses all the others, so at most one day is open.
        mLabTestList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                if (expandableListView.isGroupExpanded(i)) {
                    mLabTestList.collapseGroup(i);
                } else {
                    LogUtils.d(TAG, "Group List clicked " + i);
                    collapsedAllGroups();
                    mLabTestList.expandGroup(i);
                }
                return true;
            }
        });

        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The receiver is registered with the host activity's local broadcast manager and removed
        // in onDetach, so the fragment only hears sync-finished events while attached.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mSyncReceiver,
                new IntentFilter(PatientLabTestSyncService.LAB_TEST_SYNC_FINISHED_EVENT));
    }

    @Override
    public void onDetach() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSyncReceiver);
        super.onDetach();
    }
}
