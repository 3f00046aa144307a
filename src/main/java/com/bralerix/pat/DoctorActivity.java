package com.bralerix.pat;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bralerix.pat.engine.DoctorsManager;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.Doctor;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.json.DoctorResponse;
import com.bralerix.pat.engine.net.NetworkManager;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.LogUtils;
import com.bralerix.pat.engine.util.Utils;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

/**
 * Books a doctor for the stored patient: a search tab over the local doctor table and a tab of the
 * patient's favourite doctors. On creation the doctor table is filled from the server and the tabs
 * reload. A booking made from either tab is passed back to PatientsActivity as RESULT_OK.
 */
public class DoctorActivity extends AppCompatActivity implements RefreshListener {
    private static final String TAG = "DoctorActivity";

    private MainActivity.ViewPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(LocalStorage.getInstance().getPatient().getName());

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new MainActivity.ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(FragmentSearchDoctor.newInstance("", ""), "Search");
        adapter.addFragment(MyDoctorFragment.newInstance("", ""), "My Doctors");
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        getDoctorsServer();
    }

    /**
     * Stores the doctors the server sends (only those changed since the last sync) in the local
     * doctor table, then reloads the tabs.
     */
    void getDoctorsServer() {
        if (!NetworkManager.getInstance().isNetworkConnected()) {
            Toast.makeText(this, "Network is not available", Toast.LENGTH_LONG).show();
            return;
        }
        String phone = LocalStorage.getInstance().getUserId();
        String patId = LocalStorage.getInstance().getPatient().getId();
        DoctorsManager.getInstance().getDoctors(phone, patId, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                List<Doctor> doctors = ((DoctorResponse) response).getData();
                if (doctors != null) {
                    for (Doctor doctor : doctors) {
                        PatientDb.getInstance().addDoctor(doctor);
                    }
                }
                LogUtils.d(TAG, "Doctors stored");
                adapter.refreshFragments();
            }

            @Override
            public void onError(int errorCode, String message) {
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(DoctorActivity.this, errorCode, message,
                        "Failed to get doctors from server");
            }
        });
        Utils.showProgressDialog(this, "Loading...", "Loading doctors...");
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Both tabs start only BookMainActivity (the search tab through its fragment, so the
        // request code arrives here with the fragment's index added), which answers RESULT_OK
        // after a confirmed booking.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            adapter.refreshFragments();
        }
    }

    /**
     * Called by the tabs through RefreshListener; count is not needed here.
     */
    @Override
    public void refreshData(int count) {
        adapter.refreshFragments();
    }
}
