/*
 * Lets the signed-in patient send credit to another 10-character mobile number, either in fixed
 * amounts of 50, 100, 200 or 500 or in an amount typed into a dialog. onCreate shows the user's
 * phone and stored credit and routes all five buttons to onClick. onClick checks the beneficiary
 * number, then asks for confirmation or a custom amount before calling transferFunds.
 * transferFunds sends a TransferCreditRequest through UserProfileManager, lowers the stored credit
 * on success, and closes the screen in either outcome. updateCredit redraws the credit from
 * LocalStorage, and getCreditServer refreshes it from the server after a payment result.
 */
package com.bralerix.pat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.UserProfileManager;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.json.TransferCreditRequest;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.Utils;

import java.util.Date;
import java.util.List;

/**
 * This class represents User interface to transfer funds to some other account
 * It displays 50, 100, 200, 500 and custom funds transfers to some other mobile number
 * On entering the number to be transferred and hits corresponding button
 * shows confirmation dialog with all the details of amount and target number.
 */
public class FundTransferActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "FundTransfer";
    /**
     * Request codes checked in onActivityResult: CHANGE_PASS leads back to registration and
     * REQ_PAYMENT triggers a credit refresh from the server.
     */
    private static final int CHANGE_PASS = 17;
    private static final int REQ_PAYMENT = 34;
    private Toolbar toolbar;
    private TextView patPhone;
    private TextView patCredit;
    private EditText beneficiary;
    private String patientPhoneNum;
    private String beneficiaryNum;
    /**
     * Read in onCreate and again by updateCredit; transferFunds subtracts the amount from this copy
     * rather than from a fresh read, so a credit of 300 and a transfer of 100 store 200.
     */
    private float credit;
    // Screen tracking tag prefix
    private static final String GA_RECHARGE_TAG = "RCH";
    private PatientListAdapter mAdapter;
    private List<Patient> mPatients;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        patPhone = (TextView) findViewById(R.id.phone);
        patCredit = (TextView) findViewById(R.id.credit);
        patientPhoneNum = LocalStorage.getInstance().getUserId();
        patPhone.setText(patientPhoneNum);

        credit = LocalStorage.getInstance().getPatientCredit();
        // Credit is shown with a " pts" suffix, orange when it is zero or negative and green
        // otherwise.
        patCredit.setText(credit + " pts");
        if (credit <= 0.0f)
            patCredit.setTextColor(Color.rgb(255, 140, 0));
        else
            patCredit.setTextColor(Color.rgb(0, 136, 68));

        beneficiary = (EditText) findViewById(R.id.beneficiary);
        // Puts the cursor at the start of the beneficiary field.
        beneficiary.setSelection(0);

        ((Button) findViewById(R.id.Transfer50)).setOnClickListener(this);
        ((Button) findViewById(R.id.Transfer100)).setOnClickListener(this);
        ((Button) findViewById(R.id.Transfer200)).setOnClickListener(this);
        ((Button) findViewById(R.id.Transfer500)).setOnClickListener(this);
        ((Button) findViewById(R.id.TransferCustom)).setOnClickListener(this);
        // Rereads the credit from LocalStorage, so the text and colour follow the stored value
        // rather than the field just set.
        updateCredit();
    }

    /**
     * Callback for activity completion.
     *
     * @param reqCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Both branches need RESULT_OK; any other result code, or any other request code, is
        // ignored.
        if (resultCode == RESULT_OK && reqCode == CHANGE_PASS) {
            // Log out and move the user to the registration screen

            // terminate this activity
            finish();

            // CLEAR_TOP with SINGLE_TOP brings an existing registration screen to the front and
            // removes the activities above it, instead of stacking a new copy; this activity has
            // already called finish.
            Intent regIntent = new Intent(getApplicationContext(), RegistrationActivity.class);
            // Clear the activities on top and reuse the existing registration screen
            regIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(regIntent);
        }else if (resultCode == RESULT_OK && reqCode == REQ_PAYMENT) {
            // Update patient's credit from server
            getCreditServer();
        }
    }
    /**
     * Updates the credit when credit is changed
     */
    void updateCredit() {
        // Sets the field, so transferFunds subtracts from the credit shown.
        credit = LocalStorage.getInstance().getPatientCredit();
        patCredit.setText(credit + " pts");
        if (credit <= 0.0f)
            patCredit.setTextColor(Color.rgb(255, 140, 0));
        else
            patCredit.setTextColor(Color.rgb(0, 136, 68));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rereading on every resume shows credit changes made while this screen was paused.
        updateCredit();
    }

    /**
     * To update patient's credit from server
     */
    void getCreditServer() {
        String phone = LocalStorage.getInstance().getUserId();
        UserProfileManager manager = UserProfileManager.getInstance();
        // The response object is not read; updateCredit redraws whatever LocalStorage holds when
        // the callback runs.
        manager.getPatientsCredit(phone, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                updateCredit();
            }

            @Override
            public void onError(int errorCode, String message) {
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(FundTransferActivity.this, errorCode,
                        message, "Server error");
            }
        });

        // The dialog is shown after the request is issued, and both callbacks dismiss it.
        Utils.showProgressDialog(this, "Please wait...", "Contacting server...");
    }
    /**
     * Callback for Buttons: 50, 100, 200, 500, Custom
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        beneficiaryNum = beneficiary.getText().toString();
        // Accepts only text that is exactly ten characters after trimming the ends; "12345" is
        // rejected because it is 5 long.
        if((beneficiaryNum.trim().isEmpty())||(beneficiaryNum.trim().length()!=10)){
            Toast.makeText(this, "Enter 10 digit Valid Mobile number ", Toast.LENGTH_LONG).show();
            // Moves the cursor to the end of the rejected text so the user can keep editing it.
            int idx = beneficiary.getText().length();
            beneficiary.setSelection(idx);
            return;
        }
        // Shared tail of the confirmation text; each case puts its amount in front of it.
        String msg = " will be transfered to " + beneficiaryNum + ". OK to Continue?";
        switch (v.getId()) {
            case R.id.Transfer50:

                // On confirmation, shows a progress dialog, records a screen view tagged with
                // GA_RECHARGE_TAG plus the amount, and transfers to the number validated above;
                // onConfirmedAll does nothing.
                ConfirmDialog.show(this, "Transfer", "Rs. 50 " + msg, false, new ConfirmDialog.OnConfirmationListener() {
                    @Override
                    public void onConfirmed() {
                        Utils.showProgressDialog(FundTransferActivity.this, "Please wait...", "Transfer in progress...");
                        MyApplication.getInstance().trackScreenView(GA_RECHARGE_TAG + "50");
                        transferFunds(50,beneficiaryNum);
                    }

                    @Override
                    public void onConfirmedAll() {

                    }
                });
                break;
            case R.id.Transfer100:
                // Same confirm-then-transfer pattern as the 50 case, with 100 as the amount and
                // tracking suffix.
                ConfirmDialog.show(this, "Transfer", "Rs. 100 " + msg, false , new ConfirmDialog.OnConfirmationListener () {
                    @Override
                    public void onConfirmed() {
                        MyApplication.getInstance().trackScreenView(GA_RECHARGE_TAG + "100");
                        transferFunds(100,beneficiaryNum);
                    }

                    @Override
                    public void onConfirmedAll() {

                    }
                });
                break;

            case R.id.Transfer200:
                // Same confirm-then-transfer pattern, with 200 as the amount and tracking suffix.
                ConfirmDialog.show(this, "Transfer", "Rs. 200 " + msg, false, new ConfirmDialog.OnConfirmationListener () {
                    @Override
                    public void onConfirmed() {
                        MyApplication.getInstance().trackScreenView(GA_RECHARGE_TAG + "200");
                        transferFunds(200,beneficiaryNum);
                    }

                    @Override
                    public void onConfirmedAll() {

                    }
                });
                break;
            case R.id.Transfer500:
                // Same confirm-then-transfer pattern, with 500 as the amount.
                ConfirmDialog.show(this, "Transfer", "Rs. 500 " + msg, false, new ConfirmDialog.OnConfirmationListener() {
                    @Override
                    public void onConfirmed() {
                        MyApplication.getInstance().trackScreenView(GA_RECHARGE_TAG + "500");
                        transferFunds(500,beneficiaryNum);
                    }

                    @Override
                    public void onConfirmedAll() {

                    }
                });
                break;
            case R.id.TransferCustom:
                // The custom path asks for the amount in its own dialog, and its Transfer button
                // takes the place of the confirmation step.
                CustomAmountTransfer();
                break;
        }
    }

    public void CustomAmountTransfer(){
        // Built in code to serve as the dialog's input field, with default input settings.
        final EditText customAmount = new EditText(this);
        AlertDialog customAmntDailog = new AlertDialog.Builder(this)
                .setTitle("Amount to transfer")
                .setMessage("Enter the Amount")
                .setView(customAmount)
                .setPositiveButton("Transfer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int amount;
                        try {
                            // The trimmed text must parse as an int: "75" gives 75, while "7.5" or
                            // an empty box raises NumberFormatException, shows a toast, and sends
                            // nothing.
                            amount = Integer.parseInt(customAmount.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            Toast.makeText(FundTransferActivity.this, "Enter a valid amount", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Uses the beneficiaryNum field that onClick validated before it opened
                        // this dialog.
                        transferFunds(amount,beneficiaryNum);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        customAmntDailog.show();
    }

    /**
     * To send data to server for fund transfers
     * @param amount
     * @param beneficiaryNum
     */

    void transferFunds(final int amount, String beneficiaryNum) {
        TransferCreditRequest request = new TransferCreditRequest();
        request.setPhone(patientPhoneNum);
        request.setToPhone(beneficiaryNum);
        request.setAmount(amount);
        // Remarks combine the amount, both phone numbers and the current Date in its default
        // string form.
        request.setRemarks("Amount " +amount+" From " +patientPhoneNum+ " To " + beneficiaryNum + " on " + new Date());

        UserProfileManager manager = UserProfileManager.getInstance();
        manager.transferCredit(request, new IAsyncResponse() {
            @Override
            public void onResponse(Object response) {
                Utils.dismissProgressDialog();
                // Stores the new credit locally as the field's value minus the amount, for example
                // 300 - 50 = 250, without asking the server.
                LocalStorage.getInstance().setPatientCredit(credit - amount);
                Toast.makeText(FundTransferActivity.this, "Fund Transfer Succeeded", Toast.LENGTH_LONG).show();

                // The screen closes after both success and failure.
                finish();
            }

            @Override
            public void onError(int errorCode, String message) {
                Utils.dismissProgressDialog();
                Toast.makeText(FundTransferActivity.this, "Fund Transfer Failed", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Always reports RESULT_OK to the caller when the user backs out.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
