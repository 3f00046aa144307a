/*
 * Shows a titled, cancelable list dialog that draws its rows from a string adapter and hands the
 * text of the tapped row to a callback.
 */
package com.bralerix.pat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

public class AlertListDialog {
    public interface OnItemSelectListener {
        void onItemSelected(String item);
    }

    public static void show(Activity activity, String title, final ArrayAdapter<String> arrayAdapter, final OnItemSelectListener listener) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(title);

        b.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        b.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's index in the adapter, so the callback receives that
                // row's string; a tap on a list item also closes the dialog.
                String selectedItem = arrayAdapter.getItem(which);
                listener.onItemSelected(selectedItem);
            }

        });

        b.show();
    }
}
