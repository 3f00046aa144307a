package com.bralerix.pat;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows a title and a message with a single OK button that only dismisses the dialog.
 */
public class AlertSimpleDialog {

    public static void show(Activity activity, String title, String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton("OK", null);
        b.show();
    }
}
