/*
 * Lists the user's point transactions, loading them from the server when the screen opens and
 * again from the refresh menu item. The user id is read from LocalStorage once in onCreate and
 * reused for every load. Each response is handed to PointsLogListAdapter, which redraws itself.
 */
package com.bralerix.pat;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.UserProfileManager;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.PointTransaction;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.LogUtils;
import com.bralerix.pat.engine.util.Utils;

import java.util.List;

public class PointsLogActivity extends AppCompatActivity{

    private Toolbar toolbar;
    private List<PointTransaction> mTxns;
    private PointsLogListAdapter mAdapter;
    private String mUserId;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_txns);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ListView lvPatients = (ListView) findViewById(R.id.lstPatients);
        mAdapter = new PointsLogListAdapter(this);
        lvPatients.setAdapter(mAdapter);
        // Kept so that the refresh item queries with the same id as the first load.
        mUserId = LocalStorage.getInstance().getUserId();

        getTxns(mUserId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_txns, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.refresh) {
            getTxns(mUserId);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike the patient screen, this issues the request without checking the network first. The
     * loading dialog is shown after the call, and each callback dismisses it. On error the
     * previously shown transactions stay in the list.
     */
    private void getTxns(String userId) {

        UserProfileManager.getInstance().getUserTransactions(userId, new IAsyncResponse() {
            @Override
            public void onResponse(Object data) {
                // The response object is cast unchecked to a transaction list, and setData then
                // triggers the redraw.
                List<PointTransaction> txns = (List<PointTransaction>) data;
                mAdapter.setData(txns);
                Utils.dismissProgressDialog();
            }
            @Override
            public void onError(int httpStatusCode, String error) {
                Utils.dismissProgressDialog();
                LogUtils.d("appdebug", "Error: " + error );
                ErrorUtils.handleError(PointsLogActivity.this, httpStatusCode, error, "Error receiving transactions!");
            }
        });

        Utils.showProgressDialog(this, "Loading...", "Loading transaction details...");
    }
}
