/*
 * Builds and shows a two-button alert with the given title, message and button texts. The positive
 * button calls onConfirmed, and the negative button cancels the dialog and then calls onCancell.
 */
package com.bralerix.pat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class TermsAndConditionDialog {

    /**
     * Receives the user's choice; exactly one method runs for each button click.
     */
    public interface OnConfirmationListener {
        public void onConfirmed();
        public void onCancell();
    }

    /**
     * The listener is called with no null check, so callers must pass a non-null listener.
     */
    public static void show(Context context, String title, String okText, String cancelTxt, String msg,
                            boolean cancellable, final OnConfirmationListener listener) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(title);
        b.setMessage(msg);
        b.setCancelable(cancellable);

        b.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirmed();
            }
        });

        b.setNegativeButton(cancelTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is cancelled before the listener runs, so it is already dismissed
                // when onCancell executes.
                dialog.cancel();
                listener.onCancell();
            }
        });

        b.show();
    }
}
