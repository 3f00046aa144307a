/*
 * Lets the patient choose a hospital and slot with a doctor, across a window of up to seven days.
 * getFromAndToDates builds the window around the focus day mCurrentDate, and loadAppointments
 * fetches that range from the server. getOpenAppointmnts keeps only entries with an open slot and
 * fills mAppointmentDateList with their distinct days, and createTab then builds one pager page
 * per such day. The adapter, the tab titles and the month label all read the shared fields
 * mCurrentFromDate, mAppointmentDateList and mDoctorAppointment, so those must be set before the
 * pager is built or notified. Continue checks the chosen slot, builds a BookSlotRequest and opens
 * the confirmation screen, whose OK result also closes this one.
 */
package com.bralerix.pat;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bralerix.pat.engine.AppointmentManager;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.DoctorAppointment;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.json.BookSlotRequest;
import com.bralerix.pat.engine.json.DoctorAppointmentResponse;
import com.bralerix.pat.engine.net.NetworkManager;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.LogUtils;
import com.bralerix.pat.engine.util.Utils;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Registered as its own page-change listener in createTab, so the month label follows the page the
 * user swipes to.
 */
public class BookMainActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = "BookMainActivity";

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;

    private ViewPagerAdapter mAdapter;
    private String mDocName, mDocId, mSpecial;
    private List<DoctorAppointment> mDoctorAppointment;
    /**
     * mCurrentDate is the focus day at midnight; mCurrentFromDate and mCurrentToDate are the
     * bounds of the range sent to the server.
     */
    private Calendar mCurrentDate, mCurrentFromDate, mCurrentToDate;
    // page currently visible
    private int mSelectedPage = -1;
    private TextView txtMonth;

    // stores visiting dates returned by the server
    private Date[] mAppointmentDateList;
    /**
     * Holds the fragment most recently built by getItem.
     */
    private AppointmentSlotsFragment mFragment;
    /**
     * Indexed by Date.getMonth(), which runs from 0 for January to 11.
     */
    String months[] = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

    /**
     * Request code used to recognise the confirmation screen's result in onActivityResult.
     */
    private static final int BOOK_MAIN = 10;
    /**
     * Reused on every Continue tap and overwritten from the selected appointment's start time and
     * cutoff.
     */
    private  Date bookingClosingTime = new Date();

    /**
     * Length of the date window in days; the integer half, 3, is the most days the window may
     * start before the focus day.
     */
    private static final int MAX_DAYS_TO_BOOK = 7;
    private float mBookFees = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The focus day is truncated to midnight so the difference from today in getFromAndToDates
        // divides into whole days.
        mCurrentDate = Calendar.getInstance();
        mCurrentDate.set(Calendar.HOUR_OF_DAY, 0);
        mCurrentDate.set(Calendar.MINUTE, 0);
        mCurrentDate.set(Calendar.SECOND, 0);
        mCurrentDate.set(Calendar.MILLISECOND, 0);
        mCurrentFromDate = Calendar.getInstance();
        mCurrentFromDate.setTime(mCurrentDate.getTime());
        mCurrentToDate = Calendar.getInstance();
        mCurrentToDate.setTime(mCurrentDate.getTime());
        setContentView(R.layout.activity_book_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        mDocName = intent.getStringExtra("drname");
        TextView txtName = (TextView) findViewById(R.id.name);
        txtName.setText(mDocName);
        mSpecial = intent.getStringExtra("drspl");
        TextView txtSpl = (TextView) findViewById(R.id.special);
        txtSpl.setText(mSpecial);
        mDocId = intent.getStringExtra("drid");
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        txtMonth = (TextView) findViewById(R.id.txtMonth);
        // The request is asynchronous, so the pager and tabs are only built later, in the response
        // callback.
        refreshAppointments();

        Button btnContinue = (Button) findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mAdapter is only created after a successful response, so a tap before that
                // reloads instead of booking.
                if (mAdapter == null || viewPager == null) {
                    refreshAppointments();
                    Toast.makeText(BookMainActivity.this, "Reloading the appointments. pl wait..", Toast.LENGTH_LONG).show();
                    return;
                }

                // Once the adapter exists, getOpenAppointmnts has already run, so the date list is
                // not null here.
                if (mAppointmentDateList.length == 0) {
                    Toast.makeText(BookMainActivity.this, "No Online Booking token available for this Doctor now. Try later", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(BookMainActivity.this, BookSlotConfirmationActivity.class);

                BookSlotRequest bookSlotRequest = new BookSlotRequest();
                bookSlotRequest.setDocId(mDocId);
                bookSlotRequest.setDocName(mDocName);
                bookSlotRequest.setDocSpeciality(mSpecial);
                Patient patient = LocalStorage.getInstance().getPatient();
                bookSlotRequest.setPatId(patient.getId());
                bookSlotRequest.setPatName(patient.getName());
                bookSlotRequest.setPatPhone(patient.getPhone());
                bookSlotRequest.setPatAddress(patient.getAddress());
                bookSlotRequest.setPatGender(patient.getGender());
                bookSlotRequest.setPatDOB(patient.getDob());

                // Fetches the fragment of the visible page to read the hospital and slot the user
                // picked in its list.
                AppointmentSlotsFragment rf = (AppointmentSlotsFragment) mAdapter.instantiateItem(null, viewPager.getCurrentItem());
                if (rf != null) {
                    AppointmentSlotListAdapter adapter = rf.getAdapter();
                    DoctorAppointment d = adapter.getSelectedHospital();
                    if (d != null) {
                        bookSlotRequest.setHospId(d.getHospId());
                        bookSlotRequest.setHospName(d.getHospName());
                        bookSlotRequest.setHospPlace(d.getHospPlace());
                        bookSlotRequest.setTimeRangeId(d.getTimeRangeId());
                        DoctorAppointment.Slot s = adapter.getSelectedSlot();
                        bookSlotRequest.setSlotId(s.getId());
                        bookSlotRequest.setDayTime(s.getScheduledTime());
                        SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss", Locale.US);
                        // The cutoff is given in minutes. For example, a cutoff of 30 with a
                        // session start of 10:00 closes booking at 09:30, and any tap at or after
                        // 09:30 is refused. A cutoff of 0 skips the check.
                        long cutoffMilli = d.getCutoffMin()*60000L;
                        bookingClosingTime.setTime(d.getTimeFrom().getTime() - cutoffMilli);
                        if(cutoffMilli != 0) {
                            Date currentTime = new Date();
                            if (currentTime.compareTo(bookingClosingTime) >= 0) {
                                Toast.makeText(BookMainActivity.this, "Online Booking is closed by " + sdf.format(bookingClosingTime), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Date dt = new Date();
                        // For appointment type "N" the slot must be more than 10 minutes away. At
                        // 09:52, now plus 10 minutes is 10:02, which is at or after a 10:00 slot,
                        // so the booking is refused.
                        long n = 1000*60*10; //10mins
                        dt.setTime(dt.getTime()+n);
                        if(d.getAppoType().equals("N") && (dt.compareTo(s.getScheduledTime()) >= 0)) {
                            Toast.makeText(BookMainActivity.this, "Booking to be done atleast 10mts before. Select new slot", Toast.LENGTH_LONG).show();
                            return;
                        }
                        bookSlotRequest.setSlotNum(s.getSlotNum());
                        bookSlotRequest.setConsFees(d.getConsFees());
                        bookSlotRequest.setBookFees(d.getBookFees());
                        intent.putExtra("data", bookSlotRequest);
                        intent.putExtra("appoType", d.getAppoType());
                        // The result comes back to onActivityResult under BOOK_MAIN.
                        startActivityForResult(intent, BOOK_MAIN);
                    } else
                        Toast.makeText(BookMainActivity.this, "Please select a slot", Toast.LENGTH_LONG).show();
                } else
                    LogUtils.e("devlog", "Error receiving selected fragment");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any loading dialog still open, so it is not left behind when a request is in
        // flight as the activity goes away.
        Utils.dismissProgressDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bookmain, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Refresh reloads the current window; calendar lets the user pick a new focus day and then
        // reloads.
        switch (id) {
            case R.id.refresh: {
                refreshAppointments();
                return true;
            }
            case R.id.calendar: {
                showCalendar();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clamps a past focus day to today, then takes c as the whole days from today to the focus
     * day. The window starts min(c, 3) days before the focus day, so it never begins before today,
     * and it ends six days later at 23:59:59. For example, a focus 2 days ahead gives today to
     * today+6, and a focus 10 days ahead gives focus−3 to focus+3.
     */
    void getFromAndToDates() {
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);
        long n = 1000 * 60 * 60 * 24;
        long l = mCurrentDate.getTimeInMillis() - currentDate.getTimeInMillis();
        if (l < 0) {
            mCurrentDate.setTime(currentDate.getTime());
            l = 0;
        }
        long c = l / n;
        LogUtils.d(TAG, "getFromAndToDates() days diff " + c);
        mCurrentFromDate.setTime(mCurrentDate.getTime());
        if (c <= MAX_DAYS_TO_BOOK/2)
            mCurrentFromDate.add(Calendar.DAY_OF_MONTH, (int)-c);
        else
            mCurrentFromDate.add(Calendar.DAY_OF_MONTH, -1 * MAX_DAYS_TO_BOOK/2);
        // Forces the start of the window to midnight, whatever time fields the focus calendar
        // holds.
        mCurrentFromDate.set(Calendar.HOUR_OF_DAY, 0);
        mCurrentFromDate.set(Calendar.MINUTE, 0);
        mCurrentFromDate.set(Calendar.SECOND, 0);
        mCurrentFromDate.set(Calendar.MILLISECOND, 0);


        mCurrentToDate.setTime(mCurrentFromDate.getTime());
        mCurrentToDate.add(Calendar.DAY_OF_MONTH, MAX_DAYS_TO_BOOK - 1);
        // The end keeps the zero milliseconds copied from the start, so the range covers the whole
        // last day.
        mCurrentToDate.set(Calendar.HOUR_OF_DAY, 23);
        mCurrentToDate.set(Calendar.MINUTE, 59);
        mCurrentToDate.set(Calendar.SECOND, 59);
    }

    /**
     * getFocusDatePosition() method will return fragment position of
     * dates displayed so that the next booking available date is focussed.
     */
    int getFocusDatePosition() {
        if (mAppointmentDateList == null || mAppointmentDateList.length == 0)
            return 0;
        int position = 0;
        Date date = mCurrentDate.getTime();
        for (int i = 0; i < mAppointmentDateList.length; i++) {
            if (mAppointmentDateList[i].compareTo(date) <= 0)
                position = i;
            else
                break;
        }
        LogUtils.d("devlog3", "position " + position);
        return position;
    }


    /**
     * Recomputes the window from mCurrentDate on every call, then requests it using copies of the
     * bounds.
     */
    void refreshAppointments() {
        getFromAndToDates();

        Calendar fromCalendar = Calendar.getInstance();
        fromCalendar.setTime(mCurrentFromDate.getTime());
        Calendar toCalendar = Calendar.getInstance();
        toCalendar.setTime(mCurrentToDate.getTime());
        loadAppointments(fromCalendar.getTime(), toCalendar.getTime());
    }

    /**
     * The picker always opens on today. Only the year, month and day of the focus are replaced, so
     * it stays at midnight, and a past pick is later clamped to today by getFromAndToDates.
     */
    private void showCalendar() {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                mCurrentDate.set(Calendar.YEAR, year);
                mCurrentDate.set(Calendar.MONTH, month);
                mCurrentDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                //force refresh page and current Page position
                mSelectedPage = -1;
                refreshAppointments();
            }
        };
        //create the dialog now
        DatePickerDialog dpg = new DatePickerDialog(this, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dpg.show();
    }

    /**
     * Only an OK from the confirmation screen is passed on to this screen's caller, and this
     * screen then closes; any other result leaves the user here to choose again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        LogUtils.d("devlog", "BookMainActivity: onActivityResult");
        if (requestCode == BOOK_MAIN) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Builds a fresh adapter on every load, so the page count and fragments match the newly
     * received date list.
     */
    private void setupViewPager(ViewPager viewPager) {
        if ((mAdapter = new ViewPagerAdapter(this.getSupportFragmentManager())) != null)
            viewPager.setAdapter(mAdapter);
    }

    /**
     * Names the month of the page at pos. It uses that page's appointment date when one exists,
     * otherwise the window start plus pos days.
     */
    private void setMonth(int pos) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mCurrentFromDate.getTime());
        calendar.add(Calendar.DATE, pos);
        Date date = calendar.getTime();
        if (mAppointmentDateList != null && pos < mAppointmentDateList.length)
            date = mAppointmentDateList[pos];
        txtMonth.setText(months[date.getMonth()]);
    }

    /**
     * {@link ViewPagerAdapter} class would hold all the tabs with fragment. It is like Bridge
     * which connects fragments to the view pager.
     */

    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        final String days[] = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called for each live fragment on notifyDataSetChanged. It pushes the new date and
         * appointment list into the existing fragment, and the inherited result keeps the fragment
         * in place instead of recreating it.
         */
        @Override
        public int getItemPosition(Object object) {
            AppointmentSlotsFragment fragment = (AppointmentSlotsFragment) object;
            if (mDoctorAppointment != null) {
                int position = fragment.getPos();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mCurrentFromDate.getTime());
                calendar.add(Calendar.DATE, position);
                Date date = calendar.getTime();
                if (mAppointmentDateList != null && position < mAppointmentDateList.length)
                    date = mAppointmentDateList[position];
                fragment.setDate(date);
                fragment.refreshData(mDoctorAppointment);
            }
            return super.getItemPosition(object);
        }

        // Gives which fragment at the corresponding tab
        @Override
        public Fragment getItem(int position) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mCurrentFromDate.getTime());
            calendar.add(Calendar.DATE, position);
            Date date = calendar.getTime();

            if (mAppointmentDateList != null && position < mAppointmentDateList.length) {
                mFragment = AppointmentSlotsFragment.newInstance(position, mAppointmentDateList[position].getTime(),
                        mDocId, mDoctorAppointment);
            } else
                mFragment = AppointmentSlotsFragment.newInstance(position, date.getTime(),
                        mDocId, mDoctorAppointment);
            return mFragment;
        }

        @Override
        public int getCount() {
            // Shows all seven days before any data exists, and at most seven pages otherwise; an
            // empty list never reaches the pager because the response callback finishes the
            // activity first.
            if (mAppointmentDateList == null || mAppointmentDateList.length > MAX_DAYS_TO_BOOK)
                return MAX_DAYS_TO_BOOK;
            return mAppointmentDateList.length;
        }

        /**
         * This method returns the title of the tab according to the position.
         */

        @Override
        public CharSequence getPageTitle(int position) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mCurrentFromDate.getTime());
            calendar.add(Calendar.DATE, position);
            Date date = calendar.getTime();
            if (mAppointmentDateList != null && position < mAppointmentDateList.length)
                date = mAppointmentDateList[position];
            // Produces titles such as "Tue\n14"; Date.getDay() returns 0 for Sunday, which matches
            // the order of days.
            return days[date.getDay()] + "\n" + date.getDate();
        }
    }

    /**
     * Without a network it only shows a toast and makes no request. The loading dialog is shown
     * after the request is issued, and both callbacks dismiss it; dismissing first keeps at most
     * one dialog open.
     */
    void loadAppointments(Date fromDate, Date toDate) {
        AppointmentManager manager = AppointmentManager.getInstance();
        NetworkManager nwManager = NetworkManager.getInstance();
        LocalStorage storage = LocalStorage.getInstance();
        if (!nwManager.isNetworkConnected()) {
            Toast.makeText(this, "Network is not available", Toast.LENGTH_LONG).show();
            return;
        }
        manager.getDoctorAppointmentServer(storage.getUserId(), mDocId, fromDate, toDate, new IAsyncResponse() {
            @Override
            public void onResponse(Object message) {
                Utils.dismissProgressDialog();
                DoctorAppointmentResponse resp = (DoctorAppointmentResponse) message;
                // Besides filtering, this call fills mAppointmentDateList, which the check below
                // and the pager both depend on.
                mDoctorAppointment = getOpenAppointmnts(resp.getData());
                // When no day in the window has an open slot, the screen closes instead of showing
                // empty pages.
                if (mAppointmentDateList.length == 0) {
                    Toast.makeText(BookMainActivity.this, "No Online Booking token available for this Doctor now. Try later", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                mBookFees = resp.getBookFees();
                createTab();
                // Jumps to the day nearest the focus, then notifies the adapter so existing
                // fragments take the new data through getItemPosition.
                viewPager.setCurrentItem(getFocusDatePosition());

                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                refreshTabTitles();
            }

            @Override
            public void onError(int errorCode, String message) {
                LogUtils.d("devlog", "Error: " + message);
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(BookMainActivity.this, errorCode, message,  "Error getting doctor appointment details from server");
            }
        });
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(this, "Loading...", "Loading appointments...");
    }

    /**
     * Rewrites every tab's text from getPageTitle, so titles follow the new dates after a data
     * change.
     */
    private void refreshTabTitles() {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null)
                tab.setText(mAdapter.getPageTitle(i));
        }
    }



    /**
     * Overriden method of {@link androidx.viewpager.widget.ViewPager.OnPageChangeListener} to notify
     * when user switches from one page to another page.
     */

    @Override
    public void onPageScrolled(int position, float v, int i1) {
    }

    /**
     * Keeps the month label in step with the page now shown.
     */
    @Override
    public void onPageSelected(int position) {
        setMonth(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // Sets up the view pager and its tabs.
    void createTab() {
        setMonth(0);
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);
    }


    /**
     * Keeps the entries that have at least one available slot, in their original order. Their
     * days, taken as start of day, go through a HashMap, so entries at Mon 09:00, Mon 17:00 and
     * Tue give two dates, which are then sorted. A null or empty input yields an empty list and an
     * empty date array.
     */
    List<DoctorAppointment> getOpenAppointmnts(List<DoctorAppointment>  list) {
        LogUtils.d("devlogxx", " getOpenAppointmnts");
        List<DoctorAppointment>  l = new ArrayList<DoctorAppointment>();
        HashMap<Date, Date> hm = new HashMap<Date, Date>();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (checkValidSlots(list.get(i))) {
                    l.add(list.get(i));
                    LogUtils.d("devlogxx", " appmt Date " + list.get(i).getAppoDate());
                    Date d = Utils.beginOfDay(list.get(i).getAppoDate());
                    Date d1 = hm.get(d);
                    if (d1 == null)
                        hm.put(d, d);
                }
                else
                    LogUtils.d("devlogxx", " no slots " + list.get(i).getAppoDate());
            }
        }
        mAppointmentDateList = hm.keySet().toArray(new Date[hm.size()]);
        Arrays.sort(mAppointmentDateList);
        return l;
    }

    /**
     * Returns true at the first slot whose status is "available"; a null or empty slot list, or no
     * available slot, returns false.
     */
    public boolean checkValidSlots (DoctorAppointment s) {
        List<DoctorAppointment.Slot> slots = s.getSlots();
        if (slots == null)
            return false;
        for(DoctorAppointment.Slot slot : slots){
            if (slot.getStatus().equals("available")) {
                return true;
            }
        }
        return false;
    }

}
