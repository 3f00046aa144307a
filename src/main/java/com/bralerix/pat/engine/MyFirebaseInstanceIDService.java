package com.bralerix.pat.engine;

import android.util.Log;

import com.bralerix.pat.engine.data.IAsyncResponse;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Sends every new FCM token to the server for the signed-in user.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called when the InstanceID token is updated, including when it is
     * initially generated.
     */
    @Override
    public void onTokenRefresh()
    {
        // Get updated InstanceID token.
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Sends the token to the server for the signed-in user and stores it locally on success.
     *
     * @param refreshedToken The new token.
     */
    private void sendRegistrationToServer(final String refreshedToken)
    {
        final String phone = LocalStorage.getInstance().getUserId();
        if( phone != null && phone.length() > 0 ) { // user is already signed in

            UserProfileManager.getInstance().setFcmToken(phone, refreshedToken, new IAsyncResponse() {
                @Override
                public void onResponse(Object o) {
                    // The token is stored locally only after the server accepts it; on failure
                    // nothing is stored, so the stored token stays the last one the server
                    // confirmed.
                    LocalStorage.getInstance().setFcmToken(refreshedToken);
                    Log.d(TAG, "FCM  Token set in server");
                }

                @Override
                public void onError(int err, String msg) {
                    Log.e(TAG, "FCM  Token setting failed " + msg);
                }
            });
        }else{
            // With no signed-in user the stored token is cleared, so nothing refers to a token the
            // server never received.
            LocalStorage.getInstance().setFcmToken("");
            Log.e(TAG, "Phone not found");
        }
    }

}
