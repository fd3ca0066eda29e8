/*
 * Handles the login dialog button: it closes the dialog, makes the login button usable again and
 * reports event A0112.
 */
package app.dortalio.ui;

import android.content.DialogInterface;

import app.errorreport.ErrorReporter;
import jp.ne.norvivel.chui.dortalio.camera.A01LoginActivity;

public class LoginDialogListener implements DialogInterface.OnClickListener {

    public final A01LoginActivity activity;

    public LoginDialogListener(A01LoginActivity a01LoginActivity) {
        activity = a01LoginActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Re-enables the button so the user can try to log in again after the dialog.
        activity.loginButton.setEnabled(true);
        // The ordinal of the A0112 event is passed as the event code, with both extra values set
        // to zero.
        ErrorReporter.report(activity, ErrorReporter.EventCode.A0112.ordinal(), 0, 0);
    }
}
