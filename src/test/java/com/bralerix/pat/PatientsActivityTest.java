/*
 * Drives PatientsActivity through Stub, with each test starting from Stub.reset. A test signs in
 * with login, which keeps the account's members in PatientDb, then opens the screen with a purpose
 * extra and reads rows through list and row. The purpose decides which patients are listed and
 * what a tap does: Status opens MainActivity, Booking may pick a lone member at once and go to
 * DoctorActivity, ChatSession adds unread marks and opens ChatListActivity, and a dashboard
 * promotion intent registers or books. The helpers wait on Stub after every step that fetches.
 */
package com.bralerix.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bralerix.pat.chat.ChatListActivity;
import com.bralerix.pat.engine.ChatManager;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.UserProfileManager;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.json.PatientResponse;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PatientsActivityTest {

    @Before
    public void setUp() throws Exception {
        Stub.reset();
    }

    /** Logs in as the login screen does: token and user id stored, the account's members kept in PatientDb. */
    public static List<Patient> login(String phone, String password) throws Exception {
        // A one-element array lets the anonymous callback hand its result back, because a local it
        // captures must be effectively final; onResponse stores the reply and onError stores the
        // message text.
        final Object[] result = new Object[1];
        UserProfileManager.getInstance().loginPatient(phone, password, new IAsyncResponse() {
            public void onResponse(Object data) {
                result[0] = data;
            }

            public void onError(int code, String message) {
                result[0] = message;
            }
        });
        // After an error the slot holds a String, so the cast below throws ClassCastException and
        // the test stops there.
        Stub.idleUntil(() -> result[0] != null);
        List<Patient> patients = ((PatientResponse) result[0]).getData();
        for (Patient p : patients) {
            // Without these writes PatientDb would not hold the account's members for the screens
            // opened next.
            PatientDb.getInstance().updatePatient(p, 1);
        }
        return patients;
    }

    /** Starts PatientsActivity with the purpose (and extras), and waits for its patient fetch to end. */
    static Activity patients(Intent extras) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PatientsActivity.class);
        i.putExtras(extras);
        // setup() runs create, start, resume and makes the screen visible, so the patient fetch it
        // starts is under way before Stub.idle lets it finish.
        Activity a = Robolectric.buildActivity(PatientsActivity.class, i).setup().get();
        Stub.idle();
        return a;
    }

    static Activity patients(String purpose) throws Exception {
        return patients(new Intent().putExtra("purpose", purpose));
    }

    static ListView list(Activity a) {
        ListView lv = a.findViewById(R.id.lstPatients);
        // A ListView that has not been measured and laid out has no size; laying it out at 1000 by
        // 4000 pixels gives room for every row before items are clicked or read.
        lv.measure(0, 0);
        lv.layout(0, 0, 1000, 4000);
        return lv;
    }

    static String row(ListView lv, int i) {
        // Builds a fresh row view from the adapter rather than reading a child of the list, so it
        // works for any position, on screen or not, and returns the text of its patId field.
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.patId)).getText().toString();
    }

    @Test
    public void statusListsOwnMembersAndOpensMainActivityForTheTappedOne() throws Exception {
        login("9000000001", "secret1");
        Activity a = patients("Status");
        ListView lv = list(a);
        // The account behind 9000000001 has three members here, and Status lists all of them.
        assertEquals(3, lv.getAdapter().getCount());
        // performItemClick with a null view still reaches the screen's item listener with position
        // and id 2; the tapped row's patient becomes the one in LocalStorage.
        lv.performItemClick(null, 2, 2);
        assertEquals(row(lv, 2), LocalStorage.getInstance().getPatient().getId());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Status", next.getStringExtra("purpose"));
    }

    @Test
    public void aSingleMemberIsChosenAtOnceAndBookingListsEveryStoredPatient() throws Exception {
        login("9000000002", "secret2");
        Activity a = patients("Booking");
        // With one member the screen picks it without a tap, stores it, hands over to
        // DoctorActivity and finishes itself.
        assertEquals("P2001", LocalStorage.getInstance().getPatient().getId());
        assertEquals(DoctorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // a member registered under another phone is listed for a booking only
        Patient other = LocalStorage.getInstance().getPatient();
        other.setId("P2999");
        other.setPhone("9111111111");
        PatientDb.getInstance().updatePatient(other, 1);
        // Booking counts both stored patients, while MyFamily counts only the one on the login
        // phone, so for MyFamily allowedPatList leaves out the patient under the other phone.
        assertEquals(2, ((PatientsActivity) a).allowedPatList("").size());
        assertEquals(1, ((PatientsActivity) patients("MyFamily")).allowedPatList("").size());

        // a promotion event registers the single member on this screen, which stays to show the answer
        Activity promo = patients(promotion("Free Health"));
        // The confirmation comes in a dialog after the request returns, hence the wait on the
        // latest dialog rather than a single idle.
        Stub.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Registration Confirmation", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(promo.isFinishing());
    }

    @Test
    public void refreshReloadsTheListFromTheServer() throws Exception {
        login("9000000001", "secret1");
        Activity a = patients("MyFamily");
        Patient first = LocalStorage.getInstance().getPatient();
        // Leaving only the first member in the store shows that refresh() lists from PatientDb
        // alone: one row, although the account has three.
        PatientDb.getInstance().clearAllPaitents();
        PatientDb.getInstance().updatePatient(first, 1);
        ((PatientsActivity) a).refresh();
        assertEquals(1, list(a).getAdapter().getCount());
        // The refresh menu item fetches again, unlike refresh(); once Stub.idle lets that finish,
        // all three members are back.
        shadowOf(a).clickMenuItem(R.id.refresh);
        Stub.idle();
        assertEquals(3, list(a).getAdapter().getCount());
    }

    @Test
    public void addMemberChecksTheFormThenListsTheNewMember() throws Exception {
        login("9000000001", "secret1");
        Activity a = patients("MyFamily");
        // AddFamily starts FamilyRegistrationActivity for a result; the intent is kept so the
        // result can be delivered back against that same request.
        shadowOf(a).clickMenuItem(R.id.AddFamily);
        Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
        Activity f = Robolectric.buildActivity(FamilyRegistrationActivity.class, add).setup().get();
        // Each press with a field still missing stops at the first failing check, in the order
        // name, place, gender, date of birth, and shows that check's toast.
        shadowOf(f).clickMenuItem(R.id.register);
        assertEquals("Name can not be empty!", ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.reg_name)).setText("Kavya Kumar");
        shadowOf(f).clickMenuItem(R.id.register);
        assertEquals("Place can not be empty!", ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.address)).setText("12 Lake View Road");
        shadowOf(f).clickMenuItem(R.id.register);
        assertEquals("Select Male or Female", ShadowToast.getTextOfLatestToast());
        ((RadioButton) f.findViewById(R.id.female)).setChecked(true);
        shadowOf(f).clickMenuItem(R.id.register);
        assertEquals("Enter Date of Birth", ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.age)).setText("30");
        ((EditText) f.findViewById(R.id.ageMonths)).setText(RegistrationTest.MONTHS);
        ((EditText) f.findViewById(R.id.ageMonths)).setText(RegistrationTest.MONTHS);
        // Entering the months a second time and then the years again must give the same date, so a
        // repeated entry does not move it; see RegistrationTest.bornThirtyYearsAndMonthsAgo for
        // how the date is worked out.
        assertEquals(RegistrationTest.bornThirtyYearsAndMonthsAgo(), ((TextView) f.findViewById(R.id.dob)).getText().toString());
        ((EditText) f.findViewById(R.id.age)).setText("30");
        assertEquals(RegistrationTest.bornThirtyYearsAndMonthsAgo(), ((TextView) f.findViewById(R.id.dob)).getText().toString());
        shadowOf(f).clickMenuItem(R.id.register);
        // The test waits for the form to finish, which follows the add request, and only then
        // reads the toast.
        Stub.idleUntil(f::isFinishing);
        assertEquals("New member added.", ShadowToast.getTextOfLatestToast());
        // Robolectric does not pass a finished activity's result back by itself, so the form's
        // result code is handed to the list screen by hand, which then shows the new member as a
        // fourth row.
        shadowOf(a).receiveResult(add, shadowOf(f).getResultCode(), null);
        ListView lv = list(a);
        assertEquals(4, lv.getAdapter().getCount());
    }

    @Test
    public void unlinkRemovesAMemberButNeverTheLastOne() throws Exception {
        login("9000000001", "secret1");
        Activity a = patients("MyFamily");
        // Each pass deletes whatever row is first at that moment, checks its confirmation message
        // against the next string and confirms; two passes turn three members into one.
        for (String message : new String[]{" ARJUN KUMAR", "All consultaion data on this patient will be lost. Are you sure to Delete the patient?"}) {
            ListView lv = list(a);
            View row = lv.getAdapter().getView(0, null, lv);
            row.findViewById(R.id.delete).performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(message, shadowOf(confirm).getMessage().toString());
            // The positive button sends the unlink, and Stub.idle lets it finish before the list
            // is read again.
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Stub.idle();
        }
        ListView lv = list(a);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("P1002", row(lv, 0));
        // The last remaining member has no delete button, so the account is never left without a
        // member; tapping that row still selects it.
        assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.delete).getVisibility());
        lv.performItemClick(null, 0, 0);
        assertEquals("P1002", LocalStorage.getInstance().getPatient().getId());
    }

    @Test
    public void chatSessionMarksMembersWithUnreadChatsFirst() throws Exception {
        login("9000000001", "secret1");
        Activity a = patients("ChatSession");
        ListView lv = list(a);
        // The unread marks arrive after a later load, not with the first list, so the test waits
        // for the first row's mark to show.
        Stub.idleUntil(() -> lv.getAdapter().getView(0, null, lv).findViewById(R.id.newMessage).getVisibility() == View.VISIBLE);
        // P1001 has unread chat and sorts to the top, while the second row carries no mark.
        assertEquals("P1001", row(lv, 0));
        assertEquals(View.GONE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.newMessage).getVisibility());
        lv.performItemClick(null, 0, 0);
        assertEquals("P1001", LocalStorage.getInstance().getPatient().getId());
        Intent chats = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatListActivity.class.getName(), chats.getComponent().getClassName());
        // ChatListActivity receives the chats as a parcelable list in the chatList extra, two of
        // them in this case.
        assertEquals(2, chats.getParcelableArrayListExtra("chatList").size());

        // once its chat has been read, a refresh drops the member's mark
        final boolean[] read = {false};
        // The last check expects that reading chat C5002 for the account's phone, followed by a
        // refresh, clears the mark; onError fails the test at once.
        ChatManager.getInstance().getChat("9000000001", "C5002", new IAsyncResponse() {
            public void onResponse(Object data) {
                read[0] = true;
            }

            public void onError(int code, String message) {
                throw new AssertionError(message);
            }
        });
        Stub.idleUntil(() -> read[0]);
        shadowOf(a).clickMenuItem(R.id.refresh);
        Stub.idle();
        assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.newMessage).getVisibility());
    }

    @Test
    public void anEmptyStoreClosesTheScreenAndLeavesNoDialogOnIt() throws Exception {
        // SplashTest.login is used here instead of login, and the test relies on PatientDb holding
        // no patient when the screen is created.
        SplashTest.login("9000000001", "secret1");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PatientsActivity.class).putExtra("purpose", "ChatSession");
        // Only create() runs, so the screen finishes from onCreate before any start or resume.
        Activity a = Robolectric.buildActivity(PatientsActivity.class, i).create().get();
        assertTrue(a.isFinishing());
        assertEquals("No patient data found!", ShadowToast.getTextOfLatestToast());
        // The most recent dialog is not showing, so finishing the screen did not leave one open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // the fetch still fills the store for the next visit, and starts no chat loading on the closed screen
        Stub.idleUntil(() -> list(a).getAdapter().getCount() == 3);
        // Exactly one dialog was ever shown, the one already checked, so nothing opened a second
        // dialog after the list filled.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** Opens the dashboard and taps the promotion with this title. */
    static Intent promotion(String title) throws Exception {
        // The dashboard lists two promotions once its own fetch ends; the loop bound matches that
        // count, and the item whose text starts with the title is tapped.
        Activity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ListView promos = d.findViewById(R.id.lstPromotions);
        Stub.idleUntil(() -> promos.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            if (promos.getAdapter().getItem(i).toString().startsWith(title)) {
                promos.performItemClick(null, i, i);
            }
        }
        // The tap starts PatientsActivity, and the extras of that intent are what patients(Intent)
        // copies into its own.
        return shadowOf(d).getNextStartedActivity();
    }

    @Test
    public void registerForAPromotionShowsItsConfirmation() throws Exception {
        login("9000000001", "secret1");
        Activity a = patients(promotion("Free Health"));
        // Tapping the first member registers that member for the promotion, and the camp details
        // come back in the dialog message.
        list(a).performItemClick(null, 0, 0);
        Stub.idle();
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Registration Confirmation", shadowOf(done).getTitle().toString());
        assertEquals("You are registered for the Free Health Check-up Camp. Please come at 9 AM with this phone.",
                shadowOf(done).getMessage().toString());
    }

    @Test
    public void aPromotedDoctorOpensBookMainActivity() throws Exception {
        login("9000000001", "secret1");
        Activity a = patients(promotion("Skin Care"));
        // For a doctor promotion the tap starts BookMainActivity with the promoted doctor's id in
        // drid.
        list(a).performItemClick(null, 0, 0);
        Intent book = shadowOf(a).getNextStartedActivity();
        assertEquals("D103", book.getStringExtra("drid"));
        Activity b = Robolectric.buildActivity(BookMainActivity.class, book).setup().get();
        TabLayout tabs = b.findViewById(R.id.tabs);
        // The test passes once the booking screen shows at least one tab.
        Stub.idleUntil(() -> tabs.getTabCount() > 0);
    }
}
