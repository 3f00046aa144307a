/*
 * Builds and shows an OK/Cancel dialog in one call; pressing OK calls the listener's onConfirmed,
 * and Cancel only closes the dialog.
 */
package com.bralerix.pat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Asks the user to confirm: the positive button calls onConfirmed, the negative one only dismisses.
 */
public class ConfirmDialog {

    public interface OnConfirmationListener {
        void onConfirmed();
        void onConfirmedAll();
    }

    public static void show(Activity activity, String title, String message, boolean cancellable,
                            final OnConfirmationListener listener) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(title);
        b.setMessage(message);
        // When cancellable is false, the back key does not close the dialog, so the user has to
        // press one of the two buttons.
        b.setCancelable(cancellable);

        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirmed();
            }
        });

        b.setNegativeButton("Cancel", null);

        b.show();
    }
}
