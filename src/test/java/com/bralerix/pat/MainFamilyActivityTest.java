/*
 * Follows one family member from the family list into the profile screen, checks the fields it
 * shows, then edits and saves. Two invalid inputs must each be refused with a toast before the
 * valid save goes through. The saved place is then checked on screen, in the local patient
 * database, and again after a fresh list load from the stub server. The stub is reset before the
 * test so the saved place does not carry into other tests.
 */
package com.bralerix.pat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bralerix.pat.engine.db.PatientDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainFamilyActivityTest {

    @Before
    public void setUp() throws Exception {
        Stub.reset();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void viewEditAndSaveAProfile() throws Exception {
        PatientsActivityTest.login("9000000001", "secret1");
        Activity list = PatientsActivityTest.patients("MyFamily");
        // Opens the member at list position 1.
        PatientsActivityTest.list(list).performItemClick(null, 1, 1);
        Intent family = shadowOf(list).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(MainFamilyActivity.class, family).setup().get();
        assertEquals("RAVI KUMAR", text(a, R.id.txtpatName));
        assertEquals("Phone : 9000000001", text(a, R.id.txtPhone));
        assertEquals("MALE", text(a, R.id.txtGender));
        assertEquals("ravi@example.com", text(a, R.id.txtAccount));
        assertEquals("Indiranagar", text(a, R.id.txtPlace));

        a.findViewById(R.id.btnEdit).performClick();
        ((EditText) a.findViewById(R.id.email)).setText("ravi@example");
        a.findViewById(R.id.btnSave).performClick();
        assertEquals("InValid Email Format", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.email)).setText("ravi.k@example.com");
        ((EditText) a.findViewById(R.id.place)).setText(" ");
        a.findViewById(R.id.btnSave).performClick();
        assertEquals("Place can not be empty!", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.place)).setText("Koramangala");
        a.findViewById(R.id.btnSave).performClick();
        // The save goes through the stub server, so the test waits until the screen shows the new
        // place.
        Stub.idleUntil(() -> text(a, R.id.txtPlace).equals("Koramangala"));
        assertEquals("ravi.k@example.com", text(a, R.id.txtAccount));
        assertEquals("Koramangala", PatientDb.getInstance().getPatients("Ravi").get(0).getPlace());
        a.onBackPressed();
        // Going back after a save reports RESULT_OK to the list screen.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // the server keeps it: a fresh list shows the saved place
        PatientsActivityTest.patients("MyFamily");
        assertEquals("Koramangala", PatientDb.getInstance().getPatients("Ravi").get(0).getPlace());
    }
}
