/*
 * Confirm button handler that replaces the confirm dialog with a non-cancelable, untitled
 * SubmitDialog2. The new dialog is built from the upload task's activity data and stored back on
 * that activity.
 */
package app.dortalio.ui;

import android.content.DialogInterface;
import android.view.Window;

import app.answer.submit.SubmitDialog2;

import jp.ne.norvivel.chui.dortalio.camera.A04SubmissionActivity;

/**
 * Submission progress dialog onClick - show progress dialog
 */
public class ShowProgressDialogListener implements DialogInterface.OnClickListener {
    public final A04SubmissionActivity.ExamUploadTask owner;

    /**
     * @param owner
     *            owner
     */
    public ShowProgressDialogListener(A04SubmissionActivity.ExamUploadTask owner) {
        this.owner = owner;
    }

    /**
     * {@inheritDoc}
     *
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content .DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The new dialog is built from the activity's result zip path, record code and submit
        // JSON. It is kept in activity.uploadDialog so the activity can reach it later.
        this.owner.activity.uploadDialog = new SubmitDialog2(this.owner.activity.examResultZipPath, this.owner
                .activity.recordCode, this.owner.activity.submitJson, this.owner.activity);
        // タイトルバー非表示
        this.owner.activity.uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With this set, Back and outside touches cannot close the dialog.
        this.owner.activity.uploadDialog.setCancelable(false);
        this.owner.activity.uploadDialog.show();
        dialog.dismiss();
    }
}
