/*
 * Dialog button handler that only dismisses the dialog and reports event A0513 with the padded
 * code as subject.
 */
package app.dortalio.ui;

import android.content.DialogInterface;

import app.errorreport.ErrorReporter;

import jp.ne.norvivel.chui.dortalio.camera.A05PreviewAndFixCodeActivity;

/**
 * Dismisses the dialog.
 */
public class RetryListener implements DialogInterface.OnClickListener {
    public final A05PreviewAndFixCodeActivity activity;

    /**
     * Ctor
     * 
     * @param activity
     *            owner
     */
    public RetryListener(A05PreviewAndFixCodeActivity activity) {
        this.activity = activity;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content .DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The static subject code is set before the report call, in the same order
        // CameraReturnListener uses for its event.
        ErrorReporter.subjectCode = this.activity.padCode(this.activity.code);
        ErrorReporter.report(this.activity, ErrorReporter.EventCode.A0513.ordinal(), 0, 0);
    }
}
