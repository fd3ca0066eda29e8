/*
 * Handles the retry button of the photo result dialog by launching the camera again through the
 * handler's owning activity.
 */
package app.dortalio.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.dortalio.camera.A022ExternalCameraActivity;

public class PhotoRetryListener implements DialogInterface.OnClickListener {

    public final A022ExternalCameraActivity.PhotoTask.ResultHandler host;

    public PhotoRetryListener(A022ExternalCameraActivity.PhotoTask.ResultHandler host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        A022ExternalCameraActivity activity =
            (A022ExternalCameraActivity) host.activityRef.get();

        A022ExternalCameraActivity outerActivity = host.outer.activity;
        // The activity from activityRef is passed as both arguments, while the call itself goes to
        // outer.activity.
        outerActivity.launchCamera(activity, activity);
    }
}
