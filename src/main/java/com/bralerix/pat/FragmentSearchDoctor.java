/*
 * Shows a searchable, expandable list of doctors grouped under hospitals, and starts booking for
 * the doctor the user taps. onCreateView builds the adapter and click listeners. Only when the
 * network is connected does it also wire the search box, so that every keystroke reruns
 * refreshDocList. refreshDocList queries PatientDb with the current search text and pushes the
 * result into the adapter. Group clicks keep at most one group expanded, a child click starts
 * BookMainActivity for a result, and the host can rerun the same query through refreshData.
 */
package com.bralerix.pat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bralerix.pat.engine.data.Doctor;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.net.NetworkManager;

import java.util.List;

/**
 * This class represents logic to display list of doctors.
 * It uses ExpandableListView to display the hospital-->doctor hierarchy
 *
 */
public class FragmentSearchDoctor extends Fragment implements Refreshable {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Group and child position of the last tapped doctor. Both are -1 until a child has been
     * clicked and are written only by the child click listener.
     */
    private int mActiveGroupPos = -1;
    private int mActiveChildPos = -1;
    private SearchDoctorListAdapter mAdapter;
    private List<Doctor> mDoctorList;
    private ExpandableListView list;
    private EditText drSearch;

    /**
     * Puts both strings into the argument bundle so they survive re-creation of the fragment;
     * onCreate reads them back under the same keys.
     */
    public static FragmentSearchDoctor newInstance(String param1, String param2) {
        FragmentSearchDoctor fragment = new FragmentSearchDoctor();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public FragmentSearchDoctor() {
        // Required empty public constructor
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
        super.onCreate(savedInstanceState);
        // Inflated with attachToRoot false, so the container does not receive the view twice; the
        // cast means the layout's root must be a LinearLayout.
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_search_doctor, container, false);
        list = (ExpandableListView) v.findViewById(R.id.hospital_wise_doctor_list);

        mAdapter = new SearchDoctorListAdapter(getActivity(), list);
        list.setAdapter(mAdapter);
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true at the end consumes the click, so the list's default toggle does
                // not run as well and undo this manual expand or collapse.
                if (parent.isGroupExpanded(groupPosition)) {
                    list.collapseGroup(groupPosition);
                } else {
                    collapsedAllGroups();
                    // Only the last group turns on always-scroll transcript mode, so its newly
                    // shown children are scrolled into view at the bottom; every other group turns
                    // it off so the list does not jump to the end. With 4 groups, clicking group 3
                    // enables it and clicking groups 0 to 2 disables it.
                    if (groupPosition != (mAdapter.getGroupCount() - 1))
                        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    else
                        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    list.expandGroup(groupPosition);
                }
                return true;
            }
        });
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                v.setSelected(true);
                mActiveGroupPos = groupPosition;
                mActiveChildPos = childPosition;
                // The adapter's children must be Doctor objects for this cast to succeed.
                Doctor doc = (Doctor) mAdapter.getChild(groupPosition, childPosition);
                Intent intent = new Intent(getActivity(), BookMainActivity.class);
                intent.putExtra("drid", doc.getId());
                intent.putExtra("drname", doc.getName());
                intent.putExtra("drspl", doc.getSpeciality());
                // The booking screen must read the same "drid", "drname" and "drspl" extra keys;
                // the result comes back under the SEARCH_BOOK_DOCTOR request code.
                startActivityForResult(intent, MainActivity.SEARCH_BOOK_DOCTOR);
                // Returning false leaves the click unconsumed, so the list's own child click
                // handling still runs.
                return false;
            }
        });

        // Check the network is available
        final NetworkManager networkManager = NetworkManager.getInstance();
        // When offline, a toast is shown and the view is returned without the search box wired;
        // drSearch then stays null, which makes refreshDocList and refreshData do nothing.
        if (!networkManager.isNetworkConnected()) {
            Toast.makeText(getActivity(), "Network is not available", Toast.LENGTH_LONG).show();
            return v;
        }

        // Setup the Edittext tool to refresh on key press
        drSearch = (EditText) v.findViewById(R.id.drSearch);
        drSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Each change reruns the whole database query with the full current text, not just
                // the edited part.
                refreshDocList();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Fills the list once before any typing, using whatever text the box holds at this point.
        refreshDocList();
        return v;
    }

    /**
     * Collapses all the groups in the ListView
     */
    private void collapsedAllGroups() {
        // Collapses every group by index, so only the group expanded next stays open.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            list.collapseGroup(i);
        }
    }

    /**
     * Refresh the doctor list when data is changed in database
     */
    void refreshDocList() {
        // drSearch is assigned only after the network check passes in onCreateView, and mAdapter
        // is created before that, so this guard also keeps mAdapter from being used while null.
        if (drSearch != null) {
            PatientDb db = PatientDb.getInstance();
            // The search text is passed to the query unchanged; the result is kept in mDoctorList
            // and handed to the adapter, and notifyDataSetChanged then redraws the groups and
            // children.
            mDoctorList = db.getCompleteDoctorsList(drSearch.getText().toString());
            mAdapter.setData(mDoctorList);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshData() {
        // Called through Refreshable when MainActivity's pager adapter refreshes all its tabs.
        refreshDocList();
    }
}
