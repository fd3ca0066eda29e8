/*
 * Dialog button listener that only dismisses its dialog; the activity passed to the constructor is
 * not stored.
 */
package app.dortalio.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.dortalio.camera.A04SubmissionActivity;

public class DismissListener implements DialogInterface.OnClickListener {
    public DismissListener(A04SubmissionActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
