package app.dortalio.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.dortalio.camera.A04SubmissionActivity;

/**
 * Dismiss Button onClick policy  silent dismiss.
 */
public class SilentDismissListener implements DialogInterface.OnClickListener {
    /**
     * @param owner
     *            owner
     */
    public SilentDismissListener(A04SubmissionActivity.ExamUploadTask owner) {
        // no operation
    }

    /**
     * {@inheritDoc}
     *
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content .DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only dismisses. Unlike AdapterRefreshListener, the owner is ignored and no list is
        // refreshed.
        dialog.dismiss();
    }
}
