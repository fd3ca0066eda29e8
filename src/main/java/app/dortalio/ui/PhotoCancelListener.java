/*
 * Handles the cancel button of the photo result dialog. The photo is discarded and the camera
 * activity finished through the handler's owning activity.
 */
package app.dortalio.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.dortalio.camera.A022ExternalCameraActivity;

public class PhotoCancelListener implements DialogInterface.OnClickListener {

    public final A022ExternalCameraActivity.PhotoTask.ResultHandler host;

    public PhotoCancelListener(A022ExternalCameraActivity.PhotoTask.ResultHandler host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The handler holds the activity in two places. The one from activityRef is passed as the
        // argument, and the one from outer.activity performs the call.
        A022ExternalCameraActivity activity =
            (A022ExternalCameraActivity) host.activityRef.get();

        A022ExternalCameraActivity outerActivity = host.outer.activity;
        outerActivity.discardPhotoAndFinish(activity);
    }
}
