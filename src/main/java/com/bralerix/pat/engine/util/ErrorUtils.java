package com.bralerix.pat.engine.util;

import android.content.Context;
import android.widget.Toast;

import com.bralerix.pat.MyApplication;

/**
 * Tells the user why a request failed: the server's message when it sent one, else the screen's
 * fallback text.
 */
public class ErrorUtils {

    /**
     * A code of -1 (no response or unreadable reply) and Volley's own error texts carry nothing
     * for the user, so the fallback is shown. A toast on the application context is used, so this
     * is safe while or after the screen finishes and adds no second dialog to a screen that shows
     * its own.
     */
    public static void handleError(Context ctx, int errorCode, String errorMsg, String defaultMsg) {
        LogUtils.e("ErrorUtils", errorCode + " " + errorMsg);
        String text = defaultMsg;
        if (errorCode != -1 && errorMsg != null && !errorMsg.trim().isEmpty()
                && !errorMsg.startsWith("com.android.volley")) {
            text = errorMsg;
        }
        Context app = ctx != null ? ctx.getApplicationContext() : MyApplication.getInstance();
        Toast.makeText(app, text, Toast.LENGTH_LONG).show();
    }
}
