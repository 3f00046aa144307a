/*
 * Gives the user ways to reach support: an email composer and a message sent through a separate
 * messaging app, with the SMS button hidden. On start it builds a greeting from the first locally
 * stored patient, and this greeting prefixes every outgoing message. It also makes sure the
 * support number is in the device contacts, adding it through the legacy contacts provider when
 * the lookup reports it missing. If the lookup fails, the user is asked to add the number and the
 * contacts and storage permissions are requested.
 */
package com.bralerix.pat;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.db.PatientDb;

import java.util.List;

public class CustomerCareActivity extends AppCompatActivity {
    private static final String TAG = "CustomerCare";
    /**
     * Held without a "+" so it can be used as-is in the messaging id; addContact receives it with
     * the "+" prepended.
     */
    private String CustomerCareNumber="910000000000";
    /**
     * Stays empty unless a patient is found in onCreate, in which case it carries that patient's
     * name and id.
     */
    private String defaultMsg="";

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_customer_care );

        Toolbar toolbar = findViewById(R.id.toolbar );
        setSupportActionBar( toolbar );

        final ImageButton smsButton = findViewById( R.id.sms );
        final ImageButton emailButton = findViewById( R.id.email );
        final ImageButton whatsappButton = findViewById( R.id.whatsapp );
        smsButton.setVisibility( View.GONE );

        // Only the first returned patient is used; a null or empty list, or a null first entry,
        // leaves the greeting empty.
        List<Patient> patients = PatientDb.getInstance().getPatients("");
        if (patients != null && patients.size() > 0) {
            Patient patient = patients.get(0);
            if (patient != null) {
                defaultMsg = "Message From: " + patient.getName() + " ( " + patient.getId() + " )\n\n";
            }
        }
        // Runs on every launch; contactExists also returns false after a lookup error, so
        // addContact is attempted in that case too.
        if (!contactExists(CustomerCareNumber)) {
            addContact("SUPPORT HELP DESK",  "+" + CustomerCareNumber );
        }
        smsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                launchSMS();
            }
        } );
        emailButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                launchEmail();
            }
        } );
        whatsappButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                sendWhatsAppTo(CustomerCareNumber,defaultMsg );
            }
        } );
    }

    void launchSMS(){

    }
    void launchEmail(){
        Intent email = new Intent(Intent.ACTION_VIEW);
        // The greeting built in onCreate becomes the mail subject.
        email.setData(Uri.parse("mailto:helpdesk@support.example?subject=" + Uri.encode(defaultMsg)));
        startActivity(email);
    }
    private void sendWhatsAppTo( String number, String defaultMessage ) {
        // If the messaging app is present, the text goes to it directly as a plain-text send
        // addressed to the number; otherwise a short notice is shown and the store listing opens.
        if(whatsappInstalledOrNot("com.whatsapp")) {
            Intent sendIntent = new Intent("android.intent.action.MAIN");

            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bralerix");
            sendIntent.putExtra(Intent.EXTRA_TEXT, defaultMessage);
            sendIntent.putExtra("jid", number + "@s.whatsapp.net"); //phone number without "+" prefix
            sendIntent.setPackage("com.whatsapp");
            startActivity(sendIntent);
        }
        else{
            Uri uri = Uri.parse("market://details?id=com.whatsapp");
            Intent goToMarket = new Intent( Intent.ACTION_VIEW, uri);
            Toast.makeText(this, "WhatsApp not Installed",Toast.LENGTH_SHORT).show();
            startActivity(goToMarket);
        }
    }
    /**
     * Presence is tested by asking the package manager for the package info; a
     * NameNotFoundException means the package is not installed.
     */
    private boolean whatsappInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
    /**
     * Writes through the legacy Contacts.People provider in two steps: it inserts the person row,
     * then adds a mobile phone row under the phones directory of the returned URI. Any exception
     * is swallowed, so the contact may not be added and nothing is reported.
     */
    private void addContact( String name, String phone ) {
        try {
            ContentValues values = new ContentValues();
            values.put(Contacts.People.NUMBER, phone);
            values.put(Contacts.People.TYPE, Contacts.People.TYPE_CUSTOM);
            values.put(Contacts.People.LABEL, name);
            values.put(Contacts.People.NAME, name);
            Uri dataUri = getContentResolver().insert(Contacts.People.CONTENT_URI, values);
            Uri updateUri = Uri.withAppendedPath(dataUri, Contacts.People.Phones.CONTENT_DIRECTORY);
            values.clear();
            values.put(Contacts.People.Phones.TYPE, Contacts.People.TYPE_MOBILE);
            values.put(Contacts.People.NUMBER, phone);
            getContentResolver().insert(updateUri, values);
        } catch( Exception e ) {
        }
    }
    public boolean contactExists ( String number ) {
        try {
            // Only whether at least one row matches matters; the projected columns are never read.
            final Uri lookupUri = Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number) );
            final String[] mPhoneNumberProjection = new String[]{ ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
            Cursor cur = getContentResolver().query(  lookupUri, mPhoneNumberProjection, null, null, null );
            try {
                if (cur.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cur != null)
                    cur.close();
            }

        } catch( Exception e ) {
            // Any exception in the lookup ends up here, so the user is asked to add the number
            // manually and the contacts and storage permissions are requested with request code 1.
            Toast.makeText( this, "Pl Add Customer Care number " + number + " to your contact List", Toast.LENGTH_LONG ).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        // Reached both when no row matched and when the lookup threw, so callers cannot tell the
        // two cases apart.
        return false;
    }

}
