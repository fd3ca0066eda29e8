package app.exam.ui.dialog;

import android.app.Dialog;

import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;

/**
 * The camera screen's help page. The processors close it when shooting starts.
 */
public class PageHelper extends Dialog {

    public PageHelper(A02CameraActivity activity) {
        super(activity);
    }
}
