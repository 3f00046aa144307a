/*
 * onCreate wires the eight buttons to onClick, which opens PatientsActivity with a "purpose" extra
 * or one of the other screens, and binds the promotions list to an adapter of titles.
 * getPromoEvents fills mPromoEvents and the adapter from one response in the same order. Because
 * of that, a tapped row's position indexes the matching PromotionEvent, which showPromotion turns
 * into an intent.
 */
package com.bralerix.pat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralerix.pat.engine.UserProfileManager;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.PromotionEvent;
import com.bralerix.pat.engine.util.LogUtils;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen after login: opens PatientsActivity for each purpose, the account, rewards and
 * customer care screens, lists the current promotions and logs out. On creation it starts the
 * appointment sync of all patients and fetches the promotions.
 */
public class DashboardActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "DashboardActivity";
    /**
     * Each promotions response replaces this list whole; it starts empty, so before the first
     * response there are no rows to tap.
     */
    private List<PromotionEvent> mPromoEvents = new ArrayList<>();
    private ArrayAdapter<String> mPromoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        int[] buttons = {R.id.btnStatus, R.id.btnBooking, R.id.btnFamily, R.id.btnChat,
                R.id.btnAccount, R.id.btnRewards, R.id.btnCustomerCare, R.id.btnLogout};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        ListView lvPromos = (ListView) findViewById(R.id.lstPromotions);
        // Holds only titles; its row order mirrors mPromoEvents, and the click listener below
        // relies on that.
        mPromoAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lvPromos.setAdapter(mPromoAdapter);
        lvPromos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 2 is the third title added, so it maps to mPromoEvents.get(2).
                showPromotion(mPromoEvents.get(position));
            }
        });

        // Both calls go to the shared UserProfileManager; the promotions come back through the
        // callback in getPromoEvents.
        UserProfileManager.getInstance().syncPatients();
        getPromoEvents();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStatus:
                startActivity(patientsIntent("Status"));
                break;
            case R.id.btnBooking:
                startActivity(patientsIntent("Booking"));
                break;
            case R.id.btnFamily:
                startActivity(patientsIntent("MyFamily"));
                break;
            case R.id.btnChat:
                startActivity(patientsIntent("ChatSession"));
                break;
            case R.id.btnAccount:
                startActivity(new Intent(this, MyAccountActivity.class));
                break;
            case R.id.btnRewards:
                startActivity(new Intent(this, RewardActivity.class));
                break;
            case R.id.btnCustomerCare:
                startActivity(new Intent(this, CustomerCareActivity.class));
                break;
            case R.id.btnLogout:
                PatientsActivity.logout(this);
                break;
        }
    }

    /**
     * Every PatientsActivity screen is opened through this helper, which sets the "purpose" extra
     * that tells it what to do, for example "Booking" from the booking button.
     */
    private Intent patientsIntent(String purpose) {
        Intent i = new Intent(this, PatientsActivity.class);
        i.putExtra("purpose", purpose);
        return i;
    }

    /**
     * A promotion with a doctor books that doctor; any other one registers the chosen patient for
     * it. PatientsActivity parses "promoEvent" with this same date format.
     */
    private void showPromotion(PromotionEvent promoEvent) {
        Intent i;
        // A null or an empty doctor id both count as no doctor and take the event branch.
        if (promoEvent.getDocId() != null && !promoEvent.getDocId().isEmpty()) {
            i = patientsIntent("HANDLE_PROMO_BOOKING");
            i.putExtra("doctorId", promoEvent.getDocId());
        } else {
            i = patientsIntent("HANDLE_PROMO_EVENT");
            // 'Z' is quoted, so Gson writes it as a literal letter after the milliseconds, not as
            // a time-zone offset.
            i.putExtra("promoEvent", new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .create().toJson(promoEvent));
        }
        startActivity(i);
    }

    void getPromoEvents() {
        UserProfileManager.getInstance().getPromoEventList(new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                // The response is cast unchecked to a list of PromotionEvent; the list and the
                // adapter are rebuilt together so that positions keep matching.
                mPromoEvents = (List<PromotionEvent>) response;
                // Clearing first keeps a repeated call from adding the titles twice.
                mPromoAdapter.clear();
                for (PromotionEvent promoEvent : mPromoEvents) {
                    mPromoAdapter.add(promoEvent.getTitle());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failed load is only logged; the list keeps what it showed before, which is
                // empty on the first load.
                LogUtils.d(TAG, "Promotions not loaded: " + message);
            }
        });
    }
}
