/*
 * Drives the customer-care screen under Robolectric the way a user reaches it: through the login
 * screen's care button, with one stored patient whose name and id feed the outgoing messages. Each
 * test clicks one contact option and inspects what the shadows record. The email option should
 * produce a mailto view intent. The messaging option should produce a share intent, or a toast and
 * a store page when the app is absent. Starting the screen should insert a contact row. Local
 * storage and the patient database are cleared first so rows from earlier tests cannot change the
 * greeting.
 */
package com.bralerix.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Contacts;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.db.PatientDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** CustomerCareActivity, opened from the login screen: e-mail, WhatsApp, the support contact. */
@RunWith(RobolectricTestRunner.class)
public class CustomerCareTest {
    private CustomerCareActivity care;

    @Before
    public void openFromLogin() {
        LocalStorage.getInstance().clearAll();
        // The patient is saved before the registration screen starts, because two tests check the
        // greeting built from its name and id.
        PatientDb.getInstance().clearAllPaitents();
        Patient p = new Patient();
        p.setId("P1001");
        p.setName("Ravi Kumar");
        p.setDob(new Date(0));
        PatientDb.getInstance().updatePatient(p, 1);
        RegistrationActivity reg = Robolectric.setupActivity(RegistrationActivity.class);
        reg.findViewById(R.id.btn_customerCare).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue. Passing that same intent
        // to buildActivity keeps any extras the care screen reads on create.
        Intent open = shadowOf(reg).getNextStartedActivity();
        assertEquals(CustomerCareActivity.class.getName(), open.getComponent().getClassName());
        care = Robolectric.buildActivity(CustomerCareActivity.class, open).setup().get();
    }

    @Test
    public void emailHelpDeskWithGreeting() {
        care.findViewById(R.id.email).performClick();
        Intent mail = shadowOf(care).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The greeting travels as a subject query with two trailing newlines. Comparing the whole
        // scheme-specific part checks the address, the subject and the separator together.
        assertEquals("helpdesk@support.example?subject=Message From: Ravi Kumar ( P1001 )\n\n",
                mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void whatsAppOrItsStorePage() {
        care.findViewById(R.id.whatsapp).performClick();
        // The first click happens before any matching package exists in the shadow package
        // manager, so the screen takes its not-installed branch: a toast, then the store details
        // link.
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.whatsapp", shadowOf(care).getNextStartedActivity().getDataString());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Registering a package info under that name in the shadow package manager is enough for
        // the second click to take the installed branch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
        care.findViewById(R.id.whatsapp).performClick();
        Intent send = shadowOf(care).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("910000000000@s.whatsapp.net", send.getStringExtra("jid"));
        assertEquals("Message From: Ravi Kumar ( P1001 )\n\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void supportNumberAddedToContacts() {
        // No click is needed here, because the insert is recorded while the screen is set up. The
        // first insert statement the shadow resolver logged is therefore the support contact.
        ContentValues person = shadowOf(care.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("SUPPORT HELP DESK", person.getAsString(Contacts.People.NAME));
        assertEquals("+910000000000", person.getAsString(Contacts.People.NUMBER));
        // startsWith accepts any URI under the People content URI, not only that exact URI.
        assertTrue(shadowOf(care.getContentResolver()).getInsertStatements().get(0).getUri()
                .toString().startsWith(Contacts.People.CONTENT_URI.toString()));
    }
}
