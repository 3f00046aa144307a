/*
 * Shows the details of a pending slot booking passed in by the launching screen, works out the
 * amount payable from its fees, and submits the booking once the stored patient credit covers it.
 * The request object arrives as the "data" parcelable extra. It is changed here (the pay-consult
 * flag and the patient notes) before it is handed to the appointment manager. When credit is
 * short, the user is sent to the account screen to recharge. On return the balance is re-read from
 * local storage, so the next confirm press compares against the new value. A successful booking
 * returns RESULT_OK to the caller and closes the screen.
 */
package com.bralerix.pat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralerix.pat.engine.AppointmentManager;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.Doctor;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.json.BookSlotRequest;
import com.bralerix.pat.engine.net.NetworkManager;
import com.bralerix.pat.engine.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class BookSlotConfirmationActivity extends AppCompatActivity {
    /**
     * Booking parameters received from the intent; every displayed value and the final submission
     * come from this one object.
     */
    private BookSlotRequest request;
    TextView mTxttotalPayable;
    /**
     * Balance and amount due as last computed; the confirm handler compares these two, so both
     * must be refreshed whenever the credit or the pay-consult choice changes.
     */
    float mAvailBal = 0;
    float mTotalPayable = 0;
    private String appoType;
    private List<Doctor> mDoctorList;
    private SearchDoctorListAdapter mAdapter;
    /**
     * Request code that ties the recharge launch to the check in onActivityResult.
     */
    private static final int ACCOUNT_RECHARGE = 234;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_book_slot_confirm );

        Toolbar toolbar = findViewById(R.id.toolbar );
        setSupportActionBar( toolbar );

        // There is no null check here, so the screen depends on the caller always supplying a
        // BookSlotRequest under "data".
        request = getIntent().getParcelableExtra( "data" );
        appoType = getIntent().getStringExtra( "appoType" );

        TextView txtDocInfo = findViewById( R.id.txtDocName );
        txtDocInfo.setText( request.getDocName() + ", " + request.getDocSpeciality() );

        TextView txtHospInfo = findViewById( R.id.txtHospName );
        txtHospInfo.setText( request.getHospName() + ", " + request.getHospPlace() );

        TextView txtAppoNumber = findViewById( R.id.txtSlotNumber );
        txtAppoNumber.setText( "" + request.getSlotNum() );

        TextView txtAppoTime = findViewById( R.id.txtSlotTime );
        // Locale.US fixes the month and AM/PM text whatever the device language is, e.g. "Mar, 5 -
        // 4:30 PM".
        DateFormat format = new SimpleDateFormat( "MMM, d - h:mm a", Locale.US );
        txtAppoTime.setText( format.format( request.getDayTime() ) );

        TextView txtConsFees = findViewById( R.id.txtConsFees );
        txtConsFees.setText( "Consult Fees : Rs. " + request.getConsFees() );

        TextView txtBookFees = findViewById( R.id.txtBookFees );
        txtBookFees.setText( "Internet Handling Charges : Rs. " + request.getBookFees() );

        TextView txtAvlBal = findViewById( R.id.txtAvlBalance );
        mAvailBal = LocalStorage.getInstance().getPatientCredit();
        txtAvlBal.setText( "Available Balance : Rs. " + mAvailBal );

        mTxttotalPayable = findViewById( R.id.txtTotalPayable );
        // The default total includes both fees, e.g. consult 300 plus handling 20 gives 320.0,
        // shown with a decimal because it is a float; setPayConsult(true) keeps the request in
        // line with this default.
        mTotalPayable = request.getConsFees() + request.getBookFees();
        mTxttotalPayable.setText( "Total Payable : Rs. " + mTotalPayable );
        request.setPayConsult( true );

        CheckBox chkPayConsult = findViewById( R.id.chkPayConsult );
        // The checkbox is hidden, so the pay-both default set above is what gets submitted unless
        // the box can be toggled.
        chkPayConsult.setVisibility( View.GONE );

        chkPayConsult.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked pays both fees; unchecked drops the consult fee so only the handling
                // charge is due (e.g. 20 instead of 320), and the request flag follows the same
                // choice.
                if (b) {
                    mTotalPayable = request.getConsFees() + request.getBookFees();
                    mTxttotalPayable.setText( "Total Payable : Rs. " + mTotalPayable );
                    request.setPayConsult( true );
                } else {
                    mTotalPayable = request.getBookFees();
                    mTxttotalPayable.setText( "Total Payable : Rs. " + mTotalPayable );
                    request.setPayConsult( false );
                }
            }
        } );

        final Button btnConfirm = findViewById( R.id.btnConmfirm );
        btnConfirm.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View view ) {
                // Hiding the button first stops repeat presses while a booking is in flight; every
                // branch that does not finish the activity makes it visible again.
                btnConfirm.setVisibility( View.GONE );
                // The comparison is strict less-than, so a balance exactly equal to the total is
                // enough to book.
                if (mAvailBal < mTotalPayable) {
                    btnConfirm.setVisibility( View.VISIBLE );
                    ConfirmDialog.OnConfirmationListener listener = new ConfirmDialog.OnConfirmationListener() {
                        // Opens the account screen for a result so onActivityResult can refresh
                        // the balance; the booking itself is not retried, and the user must press
                        // confirm again.
                        public void onConfirmed() {
                            Intent intent = new Intent( BookSlotConfirmationActivity.this, MyAccountActivity.class );
                            startActivityForResult( intent, ACCOUNT_RECHARGE );
                        }

                        public void onConfirmedAll() {
                        }
                    };

                    ConfirmDialog.show( BookSlotConfirmationActivity.this, "Insufficient Balance", "Recharge your account?", false, listener );
                } else if (NetworkManager.getInstance().isNetworkConnected()) {
                    // The notes are read at submit time, so the latest typed text is what gets
                    // sent.
                    EditText editNote = findViewById( R.id.patNotes );
                    request.setPatNotes(editNote.getText().toString());
                    AppointmentManager.getInstance().bookSlot( request, new IAsyncResponse() {
                        public void onResponse ( Object object ) {
                            Utils.dismissProgressDialog();
                            Toast.makeText( BookSlotConfirmationActivity.this, "Booking success", Toast.LENGTH_LONG ).show();
                            setResult( RESULT_OK );
                            finish();
                        }

                        // On failure the button comes back, so the user can retry after dismissing
                        // the non-cancelable dialog.
                        public void onError ( int errorCode, String errorMsg ) {
                            Utils.dismissProgressDialog();
                            btnConfirm.setVisibility( View.VISIBLE );
                            AlertDialog.Builder builder = new AlertDialog.Builder( BookSlotConfirmationActivity.this );
                            builder.setMessage( errorMsg + " Normally booking will be blocked 30mintes before" )
                                   .setCancelable( false )
                                   .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                                        public void onClick ( DialogInterface dialog, int id ) {
                                        }
                                   } );
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } );
                    // The progress dialog is shown after the asynchronous call has been started;
                    // both callbacks dismiss it.
                    Utils.showProgressDialog( BookSlotConfirmationActivity.this, "Booking...", "Booking the slot..." );
                } else {
                    btnConfirm.setVisibility( View.VISIBLE );
                    Toast.makeText( BookSlotConfirmationActivity.this, "Network is not available", Toast.LENGTH_LONG ).show();
                }
            }
        } );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Only a successful return from the recharge request refreshes the balance; a cancelled
        // recharge keeps the old value, so the next press shows the insufficient-balance prompt
        // again.
        if (requestCode == ACCOUNT_RECHARGE && resultCode == RESULT_OK) {
            TextView txtAvlBal = findViewById( R.id.txtAvlBalance );
            mAvailBal = LocalStorage.getInstance().getPatientCredit();
            txtAvlBal.setText( "Available Balance : Rs. " + mAvailBal );
        }
        super.onActivityResult( requestCode, resultCode, data );
    }
}
