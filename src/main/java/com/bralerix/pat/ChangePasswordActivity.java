/*
 * Lets the signed-in user set a new password. The stored user id is shown, and the save action in
 * the toolbar menu reads the current, new and confirmation fields and sends them to the profile
 * manager. Input is checked locally first. On success the screen returns RESULT_OK and closes with
 * a prompt to log in again; failures go to the shared error handler with a fallback message.
 */
package com.bralerix.pat;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.UserProfileManager;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.Utils;

public class ChangePasswordActivity extends AppCompatActivity {

    private View loginContainer;
    private View registerContainer;

    private boolean mIsTwoPane;
    private Menu mMenu;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_change_password );

        Toolbar toolbar = findViewById(R.id.toolbar );
        setSupportActionBar( toolbar );

        TextView txtPhone = findViewById( R.id.phone );
        // The user id from local storage is shown in the phone field, and that same id is what
        // changePassword sends.
        txtPhone.setText( LocalStorage.getInstance().getUserId() );
        EditText txtCurrentPassword = findViewById( R.id.currentPassword );
        txtCurrentPassword.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.menu_change_pwd, menu );
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        int id = item.getItemId();
        switch (id) {
        // Only the save item is handled here; any other item falls through to the default
        // handling.
        case R.id.save:
            changePassword();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    private void changePassword() {
        String oldPwd = ((EditText)findViewById( R.id.currentPassword )).getText().toString();
        String newPwd = ((EditText)findViewById( R.id.password )).getText().toString();
        String newPwdConfirm = ((EditText)findViewById( R.id.cpassword )).getText().toString();
        String userId = LocalStorage.getInstance().getUserId();

        // The local checks are: a stored user id, a non-empty new password, and an exact match
        // with the confirmation. The current password may be empty, which leaves it to the server
        // to reject. Example: "abc" against "abc " fails, because equals compares every character.
        if (!userId.isEmpty() && !newPwd.isEmpty() && newPwd.equals( newPwdConfirm ) ) {
            UserProfileManager.getInstance().changePassword(userId, oldPwd, newPwd, new IAsyncResponse() {
                public void onResponse ( Object obj ) {
                    Utils.dismissProgressDialog();
                    Toast.makeText( ChangePasswordActivity.this, "Password changed. Login back", Toast.LENGTH_LONG ).show();
                    setResult( RESULT_OK );
                    finish();
                }

                public void onError ( int errorCode, String errorMsg ) {
                    Utils.dismissProgressDialog();
                    ErrorUtils.handleError( ChangePasswordActivity.this, errorCode, errorMsg, "Changing password failed. Check current email/password" );
                }
            } );

            // The progress dialog is shown after the request is issued; both callbacks dismiss it.
            Utils.showProgressDialog( this, "Changing...", "Changing password for " + userId );
        } else {
            Toast.makeText( ChangePasswordActivity.this, "Empty data or Passwords do not match!", Toast.LENGTH_LONG ).show();
        }
    }
}
