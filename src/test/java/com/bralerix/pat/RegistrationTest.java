/*
 * Walks RegistrationActivity through its login, sign-up, SMS verification and profile views by
 * typing into fields and clicking buttons on the fresh activity that loginScreen builds. Clicks
 * idle the main looper so posted work runs. Requests are awaited through Stub, for a toast, a view
 * becoming visible or the screen finishing, and Stub.sms supplies the code sent to a phone.
 * Sign-up and forgot password share the verification and profile views, and the profile asks for
 * the full details only on sign-up.
 */
package com.bralerix.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.db.PatientDb;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** RegistrationActivity against the stub: login, sign-up, forgot password, retry, resume, Back. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Replaced by a second instance in pendingVerificationResumedAfterRestart, so the helpers
     * always act on the current screen.
     */
    private RegistrationActivity reg;

    @Before
    public void loginScreen() throws Exception {
        Stub.reset();
        reg = Robolectric.setupActivity(RegistrationActivity.class);
    }

    private void type(int id, String text) {
        ((TextView) reg.findViewById(id)).setText(text);
    }

    private void click(int id) {
        reg.findViewById(id).performClick();
        // Idling the main looper runs what the click posted, such as dialogs and view switches,
        // before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shown(int id) {
        return reg.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks and waits for the toast that ends the request. */
    private String clickForToast(int id) throws Exception {
        // Clearing the toast record first makes the wait below end on this click's toast, not on
        // one left from an earlier step.
        ShadowToast.reset();
        click(id);
        Stub.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Sign-up view: sends the phone, waits for the verification view, returns the SMS code. */
    private String sendSms(String phone) throws Exception {
        type(R.id.phoneSignup, phone);
        click(R.id.btnVerifyPhone);
        // The wait is on the verification view, and the code is read only after that view shows.
        Stub.idleUntil(() -> shown(R.id.verifyContainer));
        return Stub.sms(phone);
    }

    private void verify(String code) throws Exception {
        type(R.id.phoneCode, code);
        click(R.id.btnVerifyCode);
        // Passing verification shows the profile view, so a wrong code would leave this wait
        // unmet.
        Stub.idleUntil(() -> shown(R.id.profileContainer));
    }

    /** More months than this year has had so far, so the birth month falls in a year before. */
    static final String MONTHS = String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);

    /** The date of birth label for an age of 30 years and MONTHS months. */
    static String bornThirtyYearsAndMonthsAgo() {
        // In March Calendar.MONTH is 2, so MONTHS is 3; going back three months lands in December
        // of the year before, and thirty more years back gives the expected day, printed as
        // dd/MM/yyyy in the US locale so the digits do not depend on the device language.
        Calendar dob = Calendar.getInstance();
        dob.add(Calendar.MONTH, -Integer.parseInt(MONTHS));
        dob.add(Calendar.YEAR, -30);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(dob.getTime());
    }

    private void confirmDialog() {
        // Presses the positive button of the newest dialog, then idles so the view switch its
        // handler makes has happened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginOpensDashboardWithPatientsStored() throws Exception {
        type(R.id.phoneNumber, "9000000001");
        type(R.id.loginPassword, "secret1");
        click(R.id.btnLogin);
        // The login is done once an activity start is queued; peek leaves that start in place for
        // the check below.
        Stub.idleUntil(() -> shadowOf(reg).peekNextStartedActivity() != null);
        assertEquals(DashboardActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reg.isFinishing());
        // Three stored members and a credit of 500 come from the account behind 9000000001 in
        // Stub.
        assertEquals(3, PatientDb.getInstance().getPatients("").size());
        assertEquals(500f, LocalStorage.getInstance().getPatientCredit(), 0);
        assertFalse(LocalStorage.getInstance().getToken().isEmpty());
    }

    @Test
    public void loginChecksAndCloseAfterSixFailures() throws Exception {
        // A nine-digit number fails the number check.
        type(R.id.phoneNumber, "900000000");
        assertEquals("Mobile number not valid", clickForToast(R.id.btnLogin));
        type(R.id.phoneNumber, "9000000001");
        assertEquals("Password can not be empty!", clickForToast(R.id.btnLogin));
        type(R.id.phoneNumber, "9000000009");
        type(R.id.loginPassword, "secret1");
        assertEquals("This phone is not registered", clickForToast(R.id.btnLogin));
        assertEquals("Login Failure", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        type(R.id.phoneNumber, "9000000001");
        // The unregistered phone counted as failure 1, so tries 2 to 5 fail and leave the screen
        // open.
        for (int i = 2; i <= 5; i++) {
            type(R.id.loginPassword, "wrong");
            assertEquals("Wrong password", clickForToast(R.id.btnLogin));
            assertFalse(reg.isFinishing());
        }
        // The sixth failure closes the screen; since the toast record is not reset here, the wait
        // is on finishing and the toast is read after it.
        type(R.id.loginPassword, "wrong");
        click(R.id.btnLogin);
        Stub.idleUntil(() -> reg.isFinishing());
        assertEquals("Login failed more than 5 times", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signUpNewPatientThenLogin() throws Exception {
        click(R.id.btnSignup);
        // sendSms fills the sign-up phone and returns its code, which verify then enters.
        verify(sendSms("9000000009"));
        assertEquals("Phone 9000000009 verified! \nFill other details below...",
                ((TextView) reg.findViewById(R.id.txtPhone)).getText().toString());
        assertTrue(shown(R.id.profileDetailContainer));
        type(R.id.password, "pass9");
        type(R.id.cpassword, "pass9");
        type(R.id.reg_name, "Kavya Shah");
        type(R.id.place, "Whitefield");
        type(R.id.age, "30");
        // Entering the months twice and the years again must each leave the same date of birth.
        type(R.id.ageMonths, MONTHS);
        type(R.id.ageMonths, MONTHS);
        assertEquals(bornThirtyYearsAndMonthsAgo(), ((TextView) reg.findViewById(R.id.dob)).getText().toString());
        type(R.id.age, "30");
        assertEquals(bornThirtyYearsAndMonthsAgo(), ((TextView) reg.findViewById(R.id.dob)).getText().toString());
        click(R.id.female);
        assertEquals("Your registration is complete. Please login now", clickForToast(R.id.btnRegister));
        assertTrue(shown(R.id.loginContainer));
        assertEquals("Kavya Shah", PatientDb.getInstance().getPatients("").get(0).getName());
        // Logging in with the new password through SplashTest.login confirms that the account now
        // exists.
        SplashTest.login("9000000009", "pass9");
    }

    @Test
    public void signUpChecks() throws Exception {
        // The checks run in order: phone, missing code, wrong code, then on the profile password
        // length of at least 4, matching confirmation, name, place, gender, and age or date of
        // birth; each press fails on the first unmet check.
        click(R.id.btnSignup);
        type(R.id.phoneSignup, "12345");
        assertEquals("Please enter valid mobile number", clickForToast(R.id.btnVerifyPhone));
        sendSms("9000000009");
        assertEquals("Please enter verification code received via SMS", clickForToast(R.id.btnVerifyCode));
        type(R.id.phoneCode, "x");
        assertEquals("Wrong verification code", clickForToast(R.id.btnVerifyCode));
        verify(Stub.sms("9000000009"));
        type(R.id.password, "abc");
        assertEquals("Password must be atleast 4 letters long!", clickForToast(R.id.btnRegister));
        type(R.id.password, "abcd");
        assertEquals("Passwords do not match!", clickForToast(R.id.btnRegister));
        type(R.id.cpassword, "abcd");
        assertEquals("Name can not be empty!", clickForToast(R.id.btnRegister));
        type(R.id.reg_name, "Kavya Shah");
        assertEquals("Place can not be empty!", clickForToast(R.id.btnRegister));
        type(R.id.place, "Whitefield");
        assertEquals("Select Male or Female", clickForToast(R.id.btnRegister));
        click(R.id.male);
        assertEquals("Enter Age or Date of Birth", clickForToast(R.id.btnRegister));
    }

    @Test
    public void wrongCodeSixTimesClosesTheScreen() throws Exception {
        click(R.id.btnSignup);
        sendSms("9000000009");
        type(R.id.phoneCode, "x");
        // Each of six wrong codes ends with a toast; the seventh press gets the closing toast and
        // finishes the screen.
        for (int i = 0; i < 6; i++) {
            clickForToast(R.id.btnVerifyCode);
        }
        assertEquals("Incorrect verification code entered more than 5 times!", clickForToast(R.id.btnVerifyCode));
        assertTrue(reg.isFinishing());
    }

    @Test
    public void forgotPasswordSetsNewPassword() throws Exception {
        click(R.id.btnforgotPasswd);
        verify(sendSms("9000000002"));
        // For forgot password the profile shows only the password fields, so the same completion
        // message follows from two matching passwords alone.
        assertFalse(shown(R.id.profileDetailContainer));
        type(R.id.password, "newpass");
        type(R.id.cpassword, "newpass");
        assertEquals("Your registration is complete. Please login now", clickForToast(R.id.btnRegister));
        assertTrue(shown(R.id.loginContainer));
        SplashTest.login("9000000002", "newpass");
    }

    @Test
    public void retrySendsNewCode() throws Exception {
        click(R.id.btnSignup);
        String first = sendSms("9000000009");
        click(R.id.btnRetry);
        assertTrue(shown(R.id.signupContainer));
        String second = sendSms("9000000009");
        type(R.id.phoneCode, first);
        // Two sends can give the same code, so the old code is tried only when it differs; after a
        // retry it must be refused.
        if (!first.equals(second)) {
            assertEquals("Wrong verification code", clickForToast(R.id.btnVerifyCode));
        }
        verify(second);
    }

    @Test
    public void pendingVerificationResumedAfterRestart() throws Exception {
        click(R.id.btnSignup);
        String code = sendSms("9000000009");
        // A new instance, given no saved state, still opens on the verification view with the
        // phone filled in, so the pending step is kept outside the activity.
        reg = Robolectric.setupActivity(RegistrationActivity.class);
        assertTrue(shown(R.id.verifyContainer));
        assertEquals("9000000009", ((TextView) reg.findViewById(R.id.phoneSignup)).getText().toString());
        verify(code);
    }

    @Test
    public void backOnEachStep() throws Exception {
        click(R.id.btnSignup);
        // Back from sign-up returns to login with no dialog.
        reg.onBackPressed();
        assertTrue(shown(R.id.loginContainer));
        click(R.id.btnSignup);
        sendSms("9000000009");
        reg.onBackPressed();
        assertEquals("Do you want to cancel verification?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirmDialog();
        assertTrue(shown(R.id.signupContainer));
        verify(sendSms("9000000009"));
        reg.onBackPressed();
        assertEquals("Do you want to cancel registration?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirmDialog();
        assertTrue(shown(R.id.loginContainer));
        // From the login view Back finishes the screen.
        reg.onBackPressed();
        assertTrue(reg.isFinishing());
    }
}
