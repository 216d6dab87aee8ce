/*
 * Shows the unknown-error message in a dialog without title or buttons, built from the given
 * context.
 */
package com.garnolix.littlebirdclient.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.garnolix.littlebirdclient.R;

public class DialogUtils {
    public static void showUnknownErrorDialog(Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(R.string.error_message_unknown_error).create();
        alertDialog.show();
    }
}
