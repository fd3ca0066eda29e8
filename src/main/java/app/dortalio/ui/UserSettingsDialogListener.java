/*
 * Handles a user settings dialog button by closing the dialog and reporting event A0613 for the
 * settings activity.
 */
package app.dortalio.ui;

import android.content.DialogInterface;

import app.errorreport.ErrorReporter;
import jp.ne.norvivel.chui.dortalio.camera.A08UserSettingsActivity;

public class UserSettingsDialogListener implements DialogInterface.OnClickListener {

    public final A08UserSettingsActivity activity;

    public UserSettingsDialogListener(A08UserSettingsActivity a08UserSettingsActivity) {
        activity = a08UserSettingsActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The event's ordinal is sent as the code, with both extra values set to zero.
        ErrorReporter.report(activity, ErrorReporter.EventCode.A0613.ordinal(), 0, 0);
    }
}
