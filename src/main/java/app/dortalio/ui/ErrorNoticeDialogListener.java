/*
 * Handles a dialog button by closing the dialog and then ending the error notice activity with an
 * OK result.
 */
package app.dortalio.ui;

import android.app.Activity;
import android.content.DialogInterface;

import jp.ne.norvivel.chui.dortalio.camera.A07ErrorNoticeActivity;

public class ErrorNoticeDialogListener implements DialogInterface.OnClickListener {

    public final A07ErrorNoticeActivity.ErrorInfoTask parent;

    public ErrorNoticeDialogListener(A07ErrorNoticeActivity.ErrorInfoTask errorInfoTask) {
        this.parent = errorInfoTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The activity is reached through the task's outer field, so it is the activity that owns
        // the task that built this listener.
        A07ErrorNoticeActivity activity = parent.outer;
        activity.finishWithResult(Activity.RESULT_OK);
    }
}
