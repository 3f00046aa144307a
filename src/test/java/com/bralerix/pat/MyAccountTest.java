/*
 * Tests the account screen for one member after a stub reset and login. It covers the points
 * balance and its refresh, a gateway recharge that ends unpaid, a password change, the points log,
 * fund transfers with their checks, moving the account to a new number, and opening rewards from
 * the dashboard. Dialog confirmations go through ok or migrate, which press the positive button
 * and idle the main looper so the posted work runs. Screens started for a result get their outcome
 * handed back with receiveResult, because nothing delivers it on its own.
 */
package com.bralerix.pat;

import static com.bralerix.pat.BookingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bralerix.pat.ccaven.WebViewActivity;
import com.bralerix.pat.engine.LocalStorage;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
    private MyAccountActivity account;

    @Before
    public void setUp() throws Exception {
        Stub.reset();
        // Logging in stores the balance the account screen shows on create.
        MainActivityTest.loginAs("9000000001", "secret1", "P1001");
        account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
    }

    static void ok(android.app.AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the button may only post work. Idling the main looper runs it before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void balanceShownAndRefreshedFromServer() throws Exception {
        assertEquals("9000000001", text(account, R.id.phone));
        assertEquals("500.0 pts", text(account, R.id.credit));
        LocalStorage.getInstance().setPatientCredit(0);
        account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        // With the stored credit zeroed, a rebuilt screen shows 0, so the balance comes from local
        // storage on create rather than from the server.
        assertEquals("0.0 pts", text(account, R.id.credit));
        shadowOf(account).clickMenuItem(R.id.refresh);
        Stub.idle();
        // Refreshing fetches the balance from the stub, which still holds 500.
        assertEquals("500.0 pts", text(account, R.id.credit));
    }

    @Test
    public void rechargeThroughTheGatewayEndsUnpaid() throws Exception {
        account.findViewById(R.id.Recharge50).performClick();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        IntentForResult pay = shadowOf(account).getNextStartedActivityForResult();
        // The amount is passed as a serializable Double extra, so it is compared as a double.
        assertEquals(51.0, pay.intent.getSerializableExtra("amount"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, pay.intent).setup().get();
        Stub.idle();
        // the browser's part: the gateway page, then its form back to the merchant's redirect page
        WebView view = web.findViewById(R.id.webview);
        // Opens the URL the WebView was told to load and reads the whole stream as one token,
        // using the start-of-input delimiter.
        String page = new Scanner(new URL(shadowOf(view).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        // DOTALL lets the match span lines. The groups capture the form action, the order id and
        // the order status, which must appear in that order in the page.
        Matcher form = Pattern.compile("action=\"([^\"]*)\".*name=\"order_id\" value=\"([^\"]*)\".*name=\"order_status\" value=\"([^\"]*)\"",
                Pattern.DOTALL).matcher(page);
        assertTrue(form.find());
        // Reports the page the form would reach, with the order fields as a query, as if the
        // browser had submitted it. The screen must finish on that URL.
        shadowOf(view).getWebViewClient().onPageFinished(view,
                form.group(1) + "?order_id=" + form.group(2) + "&order_status=" + form.group(3));
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        assertEquals("Payment not completed: Aborted", ShadowToast.getTextOfLatestToast());
        // The cancelled result is handed back by hand. The balance must stay at 500.
        shadowOf(account).receiveResult(pay.intent, Activity.RESULT_CANCELED, null);
        assertEquals("500.0 pts", text(account, R.id.credit));
    }

    @Test
    public void changePasswordThenLoginBack() throws Exception {
        shadowOf(account).clickMenuItem(R.id.changePass);
        // peek leaves the intent queued for BookingTest.next, while the test keeps it to return
        // the result later.
        IntentForResult change = shadowOf(account).peekNextStartedActivityForResult();
        ChangePasswordActivity screen = BookingTest.next(account, ChangePasswordActivity.class);
        ((EditText) screen.findViewById(R.id.currentPassword)).setText("wrong");
        ((EditText) screen.findViewById(R.id.password)).setText("newpass1");
        ((EditText) screen.findViewById(R.id.cpassword)).setText("newpass2");
        shadowOf(screen).clickMenuItem(R.id.save);
        // A mismatched confirmation is refused on the device, before any server call.
        assertEquals("Empty data or Passwords do not match!", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.cpassword)).setText("newpass1");
        shadowOf(screen).clickMenuItem(R.id.save);
        Stub.idle();
        // Matching passwords reach the server, which refuses the wrong current password.
        assertEquals("Current password is wrong", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.currentPassword)).setText("secret1");
        shadowOf(screen).clickMenuItem(R.id.save);
        Stub.idle();
        assertEquals("Password changed. Login back", ShadowToast.getTextOfLatestToast());
        // The account screen receives the change screen's own result code and answers by starting
        // the login screen.
        shadowOf(account).receiveResult(change.intent, shadowOf(screen).getResultCode(), null);
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        // Logging in again with the new password ends the flow as a user would.
        MainActivityTest.loginAs("9000000001", "newpass1", "P1001");
    }

    @Test
    public void pointsLogListsTheAccountsMovements() throws Exception {
        shadowOf(account).clickMenuItem(R.id.pointTxn);
        PointsLogActivity log = BookingTest.next(account, PointsLogActivity.class);
        ListView rows = log.findViewById(R.id.lstPatients);
        // The log has two entries. Row 0 is a credit of 600.
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("600.0 pts", ((TextView) row.findViewById(R.id.points)).getText().toString());
        assertEquals("CREDIT", ((TextView) row.findViewById(R.id.pointsType)).getText().toString());
    }

    @Test
    public void fundTransferWithItsChecks() throws Exception {
        shadowOf(account).clickMenuItem(R.id.fundTransfer);
        FundTransferActivity transfer = BookingTest.next(account, FundTransferActivity.class);
        EditText beneficiary = transfer.findViewById(R.id.beneficiary);
        beneficiary.setText("90000");
        transfer.findViewById(R.id.Transfer50).performClick();
        // Five digits fail the length check before any confirmation dialog opens.
        assertEquals("Enter 10 digit Valid Mobile number ", ShadowToast.getTextOfLatestToast());

        beneficiary.setText("9000000002");
        transfer.findViewById(R.id.Transfer50).performClick();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        Stub.idle();
        assertEquals("Fund Transfer Succeeded", ShadowToast.getTextOfLatestToast());
        // Transferring 50 leaves 450 of the 500 in local storage.
        assertEquals(450f, LocalStorage.getInstance().getPatientCredit(), 0);

        // beyond the balance: the server refuses
        FundTransferActivity again = Robolectric.buildActivity(FundTransferActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.beneficiary)).setText("9000000002");
        again.findViewById(R.id.TransferCustom).performClick();
        AlertDialog custom = (AlertDialog) ShadowDialog.getLatestDialog();
        // The amount field is the first touchable view under the dialog's custom area.
        EditText amount = (EditText) custom.findViewById(R.id.custom).getTouchables().get(0);
        amount.setText("1000");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // this case shows no progress dialog: wait for the screen to close
        Stub.idleUntil(again::isFinishing);
        // An amount above the balance is refused by the server, not on the device.
        assertEquals("Fund Transfer Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moveTheAccountToANewNumber() throws Exception {
        migrate("12345");
        // A short number is refused on the device.
        assertEquals("Enter 10 digit phone number", ShadowToast.getTextOfLatestToast());
        migrate("9000000009");
        Stub.idle();
        // A successful migration clears the token and returns to the login screen.
        assertEquals("", LocalStorage.getInstance().getToken());
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    /** Types the new number into the migration dialog and presses Migrate. */
    private void migrate(String phone) {
        account.findViewById(R.id.migrateAccount).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.custom).getTouchables().get(0)).setText(phone);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rewardsOpenFromTheDashboard() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Idling lets the dashboard's startup work finish before the click.
        Stub.idle();
        dashboard.findViewById(R.id.btnRewards).performClick();
        RewardActivity rewards = BookingTest.next(dashboard, RewardActivity.class);
        assertEquals(View.VISIBLE, rewards.findViewById(R.id.toolbar).getVisibility());
    }
}
