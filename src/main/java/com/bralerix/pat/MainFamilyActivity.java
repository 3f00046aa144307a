/*
 * Hosts a single tabbed screen for the stored patient, with the patient's name as the toolbar
 * title. onCreate builds a ViewPager whose adapter holds one MyProfileFragment, links a TabLayout
 * to it and sets the tab icon. refreshData, from RefreshListener, reloads the patient from
 * LocalStorage, tells every Refreshable fragment to refresh and returns the pager to the requested
 * tab. onProfileUpdated raises a flag, and Back then returns RESULT_OK so the patient list reloads.
 */
package com.bralerix.pat;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.Patient;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class MainFamilyActivity extends AppCompatActivity implements RefreshListener, MyProfileFragment.ProfileUpdateListener {

    private static final String TAG = "MainFamilyActivity";
    private Patient mPatient;
    /**
     * Index of the profile page; the adapter gets that fragment first, so it sits at position 0.
     */
    public static int TAB_PROFILE = 0;
    private int mSelectedTab = TAB_PROFILE;

    Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private boolean mNeedPatientsRefreh;
    /**
     * Icons are matched to tabs by index, so this array must follow the order in which
     * setupViewPager adds fragments.
     */
    private int[] tabIcons = {
            R.drawable.ic_patient_white
    };
    private ViewPagerAdapter adapter;
    private String purpose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter must be attached before setupWithViewPager below, because the TabLayout
        // builds its tabs from the adapter's pages and titles.
        setupViewPager(viewPager);
        purpose=this.getIntent().getStringExtra("purpose");

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Runs after setupWithViewPager, because getTabAt(0) is only non-null once the tabs exist.
        setupTabIcons();
        // The title comes from the cached patient, so LocalStorage must already hold one here or
        // getName() is called on null.
        mPatient= LocalStorage.getInstance().getPatient();
        getSupportActionBar().setTitle(mPatient.getName());
    }


    private void refreshFragments() {
        adapter.refreshFragments();
        // The tab is reselected after the fragments reload, so the pager shows the page the caller
        // asked for.
        viewPager.setCurrentItem(mSelectedTab);
    }

    @Override
    public void onBackPressed() {
        if (mNeedPatientsRefreh)
            setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onProfileUpdated() {
        mNeedPatientsRefreh = true;
    }

    private void setupTabIcons() {
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
    }

    private void setupViewPager(ViewPager viewPager) {

        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new MyProfileFragment(), "Profile");
        viewPager.setAdapter(adapter);
    }

    @Override
    public void refreshData(int selectedTab) {
        mSelectedTab = selectedTab;
        mPatient = LocalStorage.getInstance().getPatient();
        refreshFragments();

    }


    /**
     * Keeps fragment instances and their titles in two parallel lists that share an index;
     * addFragment appends to both, so position n in one matches position n in the other.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        public void refreshFragments() {
            for (Fragment fragment : mFragmentList) {
                // Fragments that don't implement Refreshable are skipped, not reloaded.
                if (fragment instanceof Refreshable) {
                    ((Refreshable) fragment).refreshData();
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance already in the list rather than a new one, so refreshFragments
            // reaches the same objects the pager shows.
            return mFragmentList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After the activity is recreated the pager shows the fragment the FragmentManager
            // restored, not the one getItem holds, so the list takes the shown instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragmentList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
