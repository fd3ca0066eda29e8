/*
 * Shows modal alert and confirmation dialogs that cannot be cancelled with the back key or an
 * outside touch, so the user must press one of the buttons, whose listeners the caller supplies.
 */
package app.camera.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

public class DialogUtils {

    public static void showAlert(
            Context context,
            String title,
            String message,
            String okBtn,
            OnClickListener okListener
    ) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okBtn, okListener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Like showAlert, but adds a negative button with its own listener.
     */
    public static void showConfirm(Context context, String title, String message, String okBtn, OnClickListener okListener, String cancelBtn, OnClickListener cancelListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okBtn, okListener)
                .setNegativeButton(cancelBtn, cancelListener)
                .setCancelable(false)
                .create()
                .show();
    }
}
