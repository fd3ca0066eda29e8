package app.dortalio.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.dortalio.camera.A04SubmissionActivity;

/**
 * Closes the offline notice of the speaking submission; nothing is sent.
 */
public class SubmissionDismissListener implements DialogInterface.OnClickListener {

    public SubmissionDismissListener(A04SubmissionActivity.SpeakingUploadTask owner) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
