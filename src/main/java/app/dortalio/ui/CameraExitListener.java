/*
 * Dialog button handler that dismisses the dialog and then finishes the camera activity it was
 * built with, closing that screen.
 */
package app.dortalio.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;

public class CameraExitListener implements DialogInterface.OnClickListener {

    public final A02CameraActivity activity;

    public CameraExitListener(A02CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        activity.finish();
    }

}
