/*
 * Handles a dialog button by rebuilding a SubmitDialog from the fields the activity kept for the
 * speaking upload. It stores the new dialog as the activity's sendDialog and shows it, then closes
 * the dialog whose button was pressed.
 */
package app.dortalio.ui;

import android.content.DialogInterface;
import android.view.Window;

import app.answer.submit.SubmitDialog;
import jp.ne.norvivel.chui.dortalio.camera.A04SubmissionActivity;

/**
 * Sends the speaking submission again, with what the activity holds from the first try.
 */
public class ProgressShowListener implements DialogInterface.OnClickListener {
    public final A04SubmissionActivity.SpeakingUploadTask owner;

    public ProgressShowListener(A04SubmissionActivity.SpeakingUploadTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        A04SubmissionActivity activity = owner.activity;
        // The arguments fill the constructor's slots by position: recordCode becomes the session
        // key, subjectCode the user name, and answerTypes the page numbers.
        activity.sendDialog = new SubmitDialog(activity.getApplicationContext(), activity.audioResultZipPath,
                activity.examResultZipPath, activity.recordCode, activity.speakingRequestJson, activity.subjectCode,
                activity.noteText, activity.examType, activity.answerFileNames, activity.paperIds,
                activity.kadaiNumbers, activity.answerFlags, activity.answerTypes, activity);
        activity.sendDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.sendDialog.setCancelable(false);
        activity.sendDialog.show();
        dialog.dismiss();
    }
}
