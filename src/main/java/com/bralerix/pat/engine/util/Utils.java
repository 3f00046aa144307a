package com.bralerix.pat.engine.util;

import android.app.ProgressDialog;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Screen helpers: the one progress dialog that blocks a screen while a request runs, and date
 * formatting.
 */
public class Utils {

    /**
     * The single open progress dialog; screens show it after issuing a request and every callback
     * dismisses it without a reference of its own.
     */
    private static ProgressDialog mProgressDialog;

    /**
     * Replaces any open progress dialog with a new, non-cancelable one on the given screen.
     */
    public static void showProgressDialog(Context ctx, String title, String message) {
        dismissProgressDialog();
        mProgressDialog = new ProgressDialog(ctx);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Safe to call with no dialog open, twice in a row, or after the dialog's screen is gone.
     */
    public static void dismissProgressDialog() {
        if (mProgressDialog != null) {
            try {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // The dialog's window was already detached with its activity.
            }
            mProgressDialog = null;
        }
    }

    /**
     * A new Date at 00:00:00.000 local time of the given day, so equal days give equal keys.
     */
    public static Date beginOfDay(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Dates from the server are already local wall-clock values (the 'Z' of the wire format is a
     * literal), so they are formatted as they are. Null gives "".
     */
    public static String getLocalFormattedTime(Date d) {
        if (d == null) {
            return "";
        }
        return new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US).format(d);
    }

    public static String sdfformat(SimpleDateFormat sdf, Date d) {
        return sdf.format(d);
    }
}
