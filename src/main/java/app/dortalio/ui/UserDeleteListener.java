/*
 * Handles the delete confirmation button. It starts deleting the given user in the background,
 * closes the dialog and reports event A0612.
 */
package app.dortalio.ui;

import android.content.DialogInterface;

import app.errorreport.ErrorReporter;
import jp.ne.norvivel.chui.dortalio.camera.A08UserSettingsActivity;

public class UserDeleteListener implements DialogInterface.OnClickListener {
    public final A08UserSettingsActivity activity;
    public final long userId;

    public UserDeleteListener(A08UserSettingsActivity activity, long userId) {
        this.activity = activity;
        this.userId = userId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A new DeleteUserTask is created per click, with the stored user id as its only
        // parameter.
        this.activity.new DeleteUserTask().execute(userId);
        dialog.dismiss();
        // The report is sent right after the task starts, not when the deletion finishes.
        ErrorReporter.report(activity, ErrorReporter.EventCode.A0612.ordinal(), 0, 0);
    }

}
