/*
 * Runnable that, while the camera activity's helpScheduled flag is set, replaces the activity's
 * current toast with a long, centered toast showing the tap-focus suggestion string.
 */
package app.dortalio.ui;

import android.view.Gravity;
import android.widget.Toast;

import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.R;

public class FocusHintRunnable implements Runnable {

    public final A02CameraActivity activity;

    public FocusHintRunnable (A02CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.helpScheduled) {
            // Cancelling the previous toast first keeps repeated runs from stacking hints on
            // screen.
            if (activity.toast != null) {
                activity.toast.cancel();
            }
            activity.toast = Toast.makeText(activity, activity.getString(R.string.a02_suggest_tap_focus), Toast.LENGTH_LONG);
            activity.toast.setGravity(Gravity.CENTER, 0, 0);
            activity.toast.show();
        }
    }
}
