/*
 * Closes the dialog on any button click; the constructor argument is ignored, so the listener
 * keeps no state.
 */
package app.camera.capture2;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImage;

/**
 * Dismisses the dialog when a button is clicked.
 */
public class DismissClickListener implements DialogInterface.OnClickListener {
    public DismissClickListener(final AndroidProcessImage.CaptureTask frag) {
    }

    @Override
    public void onClick(DialogInterface dialog, int pos) {
        dialog.dismiss();
    }
}
