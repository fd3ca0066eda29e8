/*
 * Dialog button handler that opens the camera screen, closes the preview screen and reports event
 * A0512 tagged with the padded code.
 */
package app.dortalio.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.errorreport.ErrorReporter;

import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.A05PreviewAndFixCodeActivity;

/**
 * Returns to camera.
 */
public class CameraReturnListener implements DialogInterface.OnClickListener {
    public final A05PreviewAndFixCodeActivity activity;

    /**
     * Ctor
     * 
     * @param activity
     *            owner
     */
    public CameraReturnListener(A05PreviewAndFixCodeActivity activity) {
        this.activity = activity;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content .DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // カメラに戻る
        Intent intent = new Intent(this.activity, A02CameraActivity.class);
        // The camera activity is launched before this one finishes. The activity field is still
        // used after finish(), which works because only the screen closes and the object remains.
        this.activity.startActivity(intent);
        this.activity.finish();
        dialog.dismiss();
        // Sets the shared static subject code from the padded code before reporting the event by
        // its enum ordinal.
        ErrorReporter.subjectCode = this.activity.padCode(this.activity.code);
        ErrorReporter.report(this.activity, ErrorReporter.EventCode.A0512.ordinal(), 0, 0);
    }
}
