/*
 * Shows the logged-in user's number and point balance, and lets the user buy points, change the
 * password, see point logs, transfer funds or move the account to a new number. Each recharge
 * button opens a confirmation; on confirm it logs an analytics screen view and opens
 * WebViewActivity with the amount plus a 2% fee, awaiting REQ_PAYMENT. A successful payment, or
 * the refresh menu item, fetches credit from the server through UserProfileManager, then redraws
 * the label from LocalStorage. A successful password change or account migration closes this
 * screen and reopens RegistrationActivity.
 */
package com.bralerix.pat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralerix.pat.ccaven.WebViewActivity;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.UserProfileManager;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.LogUtils;
import com.bralerix.pat.engine.util.Utils;

import java.util.List;

public class MyAccountActivity extends AppCompatActivity implements View.OnClickListener{

    Toolbar toolbar;
    private static final String TAG = "PatientsActivity";

    /**
     * Prefix for the analytics screen name sent on each recharge; the rupee amount is appended to
     * it.
     */
    private static final String GA_RECHARGE_TAG="RCH";
    private List<Patient> mPatients;
    private PatientListAdapter mAdapter;

    /**
     * Request codes for startActivityForResult; onActivityResult only acts on CHANGE_PASS and
     * REQ_PAYMENT.
     */
    private static final int CHANGE_PASS = 17;
    private static final int ADD_PATIENT = 15;
    private static final int ASSOCIATE_PATIENT = 16;
    private static final int MAX_PATIENTS_PER_ACCOUNT = 10;
    private static final int PATIENT_MAIN = 14;
    private static final int BOOK_DOCTOR = 13;
    private static final int REQ_PAYMENT=34;
    TextView patPhone,patCredit;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaccount);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        patPhone= (TextView) findViewById(R.id.phone);
        patCredit= (TextView) findViewById(R.id.credit);
        // The number shown is the stored user id, which is also what migrateAccount sends as the
        // old number.
        patPhone.setText(LocalStorage.getInstance().getUserId());
        Button btn= (Button) findViewById(R.id.migrateAccount);
        btn.setOnClickListener(this);

        // The balance is read from the local cache, not the server. A float joined to a string
        // keeps its decimal, so 50 becomes "50.0 pts".
        float credit= LocalStorage.getInstance().getPatientCredit();
        String creditValue = credit + " pts";

        patCredit.setText(creditValue);
        // Zero or negative balances are drawn in orange, positive ones in green; updateCredit
        // applies the same rule.
        if (credit <=0){
            patCredit.setTextColor(Color.rgb(255,140,0));
        }
        else{
            patCredit.setTextColor(Color.rgb(0,136,68));

        }


        Button btn50= (Button) findViewById(R.id.Recharge50);
        Button btn100= (Button) findViewById(R.id.Recharge100);
        Button btn200= (Button) findViewById(R.id.Recharge200);
        Button btn500= (Button) findViewById(R.id.Recharge500);

        btn50.setOnClickListener(this);
        btn100.setOnClickListener(this);
        btn200.setOnClickListener(this);
        btn500.setOnClickListener(this);

        // Redraws the label at once from the cache; the server is only asked on a payment result
        // or on refresh.
        updateCredit();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a password change the screen finishes and RegistrationActivity is brought forward,
        // clearing the activities above it so the user must sign in again. Any other result code
        // is ignored.
        if (resultCode == RESULT_OK && requestCode == CHANGE_PASS) {
            finish();
            Intent i = new Intent(getApplicationContext(), RegistrationActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }else if(resultCode== RESULT_OK && requestCode==REQ_PAYMENT){
            // A completed payment changes the balance, so the server copy is fetched instead of
            // trusting the cache.
            getCreditServer();

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_myaccount, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.changePass:
                // The result comes back as CHANGE_PASS and is handled in onActivityResult.
                Intent intent = new Intent(this, ChangePasswordActivity.class);
                startActivityForResult(intent, CHANGE_PASS);
                return true;
            case R.id.refresh:
                getCreditServer();
                return true;

            case R.id.pointTxn:
                startActivity(new Intent(this,PointsLogActivity.class));
                return true;

            case R.id.fundTransfer:
                startActivity(new Intent(this,FundTransferActivity.class));
              return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the credit label and its colour from the cached balance. For example, 0.0 gives
     * "0.0 pts" in orange, and 102.0 gives "102.0 pts" in green.
     */
    void updateCredit(){
        float credit= LocalStorage.getInstance().getPatientCredit();
        String creditValue = credit + " pts";
        patCredit.setText(creditValue);

        if (credit <=0){
            patCredit.setTextColor(Color.rgb(255,140,0));
        }
        else{
            patCredit.setTextColor(Color.rgb(0,136,68));

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on every return to the screen, so a balance changed elsewhere in the cache shows
        // up without a server call.
        updateCredit();
    }
    /**
     * Asks the server for the user's credit and blocks the screen with a progress dialog until a
     * callback arrives. Both callbacks dismiss the dialog. On success the response object is not
     * read; the label is rebuilt from LocalStorage. On failure the error goes to ErrorUtils with
     * "Server error" as the fallback text.
     */
    void getCreditServer(){
        String patientId = LocalStorage.getInstance().getUserId();

        UserProfileManager.getInstance().getPatientsCredit(patientId, new IAsyncResponse() {
            @Override
            public void onResponse(final Object response) {
                Utils.dismissProgressDialog();
                updateCredit();

            }

            @Override
            public void onError(final int errorCode, final String message) {
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(MyAccountActivity.this, errorCode, message, "Server error");
            }
        });
        // The dialog is shown right after the request is issued, so the callbacks that dismiss it
        // are already registered.
        Utils.showProgressDialog(this, "Please wait...", "Contacting server...");
    }

    @Override
    public void onClick(View v) {
        // Each recharge case shows a non-cancellable-style confirmation (the false flag) and, on
        // confirm, tracks the screen and opens payment. onConfirmedAll does nothing here.
        switch (v.getId()){
            case R.id.Recharge50:
                ConfirmDialog.show(this, "Recharge", "Rs. 50 "+
                        "+ 2% transaction fee will be charged" +
                        " which can be used for future doctor appointment booking and is non refundable. You will be directed to payment gateway. Continue?", false, new ConfirmDialog.OnConfirmationListener() {
                    @Override
                    public void onConfirmed() {
                        MyApplication.getInstance().trackScreenView(GA_RECHARGE_TAG+"50");


                        // The amount sent includes the 2% fee shown in the message: 50 × 1.02 =
                        // 51.0.
                        showPaymentScreen(51.0);
                    }

                    @Override
                    public void onConfirmedAll() {

                    }
                });
                break;
            case R.id.Recharge100:
                ConfirmDialog.show(this, "Recharge", "Rs. 100 "+
                        "+ 2% transaction fee will be charged" +
                        " which can be used for future doctor appointment booking and is non refundable. You will be directed to payment gateway. Continue?", false, new ConfirmDialog.OnConfirmationListener() {
                    @Override
                    public void onConfirmed() {
                        MyApplication.getInstance().trackScreenView(GA_RECHARGE_TAG+"100");

                        // 100 plus 2% gives 102.0.
                        showPaymentScreen(102.0);
                    }

                    @Override
                    public void onConfirmedAll() {

                    }
                });
                break;
            case R.id.Recharge200:
                ConfirmDialog.show(this, "Recharge", "Rs. 200 "+
                        "+ 2% transaction fee will be charged" +
                        " which can be used for future doctor appointment booking and is non refundable. You will be directed to payment gateway. Continue?", false, new ConfirmDialog.OnConfirmationListener() {
                    @Override
                    public void onConfirmed() {
                        MyApplication.getInstance().trackScreenView(GA_RECHARGE_TAG+"200");

                        // 200 plus 2% gives 204.0.
                        showPaymentScreen(204.0);
                    }

                    @Override
                    public void onConfirmedAll() {

                    }
                });
                break;
            case R.id.Recharge500:
                ConfirmDialog.show(this, "Recharge", "Rs. 500 "+
                        "+ 2% transaction fee will be charged" +
                        " which can be used for future doctor appointment booking and is non refundable. You will be directed to payment gateway. Continue?", false, new ConfirmDialog.OnConfirmationListener() {
                    @Override
                    public void onConfirmed() {
                        MyApplication.getInstance().trackScreenView(GA_RECHARGE_TAG+"500");

                        // 500 plus 2% gives 510.0.
                        showPaymentScreen(510.0);
                    }

                    @Override
                    public void onConfirmedAll() {

                    }
                });
                break;

            case R.id.migrateAccount:
                migrationAlert();
                break;
        }
    }

    /**
     * Passes the amount as a Double extra named "amount" and waits for REQ_PAYMENT, whose
     * RESULT_OK triggers a server credit refresh.
     */
    void showPaymentScreen(Double amount){
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("amount",amount);
        startActivityForResult(intent, REQ_PAYMENT);
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK to the activity that opened this one, whatever happened
        // here.
        setResult(RESULT_OK);

        super.onBackPressed();
    }

    /**
     * Sends the old and new numbers to the server under a progress dialog. On success it clears
     * the stored token, finishes this screen and reopens RegistrationActivity with CLEAR_TOP and
     * SINGLE_TOP, so the user has to log in again. On error the dialog is dismissed and ErrorUtils
     * shows the message, with a generic migration fallback.
     */
    public void migrateAccount(String oldNumber, String newNumber){


        UserProfileManager.getInstance().migrateAccount(oldNumber, newNumber, new IAsyncResponse() {
            @Override
            public void onResponse(final Object response) {
                Utils.dismissProgressDialog();
                LocalStorage.getInstance().setToken("");
                finish();
                Intent i = new Intent(getApplicationContext(), RegistrationActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }

            @Override
            public void onError(final int errorCode, final String message) {
                LogUtils.d("Tester35","Error: "+ message);
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(MyAccountActivity.this, errorCode, message, "Error in migration. Please try again later ");
            }
        });
        Utils.showProgressDialog(this, "Migrating...",  "Migrating Account . Log out once completed....");

    }

    /**
     * Asks for the new number in an inline EditText. The old number is read from LocalStorage only
     * when Migrate is pressed.
     */
    public void migrationAlert(){

        final EditText newAccount = new EditText(this);

        newAccount.setTextColor(Color.RED);
        newAccount.setTextSize(20);

        new AlertDialog.Builder(this)
                .setTitle("ENTER NEW NUMBER BELOW")
                .setMessage(Html.fromHtml("<font color='#FF7F27'>Please note: Old Number will not be active after migration. You have to use FORGOT PASSWORD OPTION to get the new password. Are you sure to proceed?"))
                .setView(newAccount)
                .setPositiveButton("Migrate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String oldAccount = LocalStorage.getInstance().getUserId();
                        String newPhone=newAccount.getText().toString().trim();
                        // Only ten digits pass, after trimming; anything else shows a toast and
                        // returns without migrating. The dialog still closes, so the user must
                        // reopen it.
                        if (!newPhone.matches("[0-9]{10}")){
                            Toast.makeText(MyAccountActivity.this,"Enter 10 digit phone number",Toast.LENGTH_LONG).show();
                            return;
                        }
                        migrateAccount(oldAccount, newPhone);

                    }
                })
                .setNegativeButton("Cancel",null)
                .create()
                .show();
    }

}
