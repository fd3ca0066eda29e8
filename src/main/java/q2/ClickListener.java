package q2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.A07ErrorNoticeActivity;

/**
 * The buttons of A015LeadReturnedReviewActivity: 0 (submit) opens the camera, 1 (review) opens
 * the notices of the answers that came back. Either way the screen is left for good.
 */
public class ClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int button;

    public ClickListener(Activity activity, int button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        Class<?> screen = button == 0 ? A02CameraActivity.class : A07ErrorNoticeActivity.class;
        activity.startActivity(new Intent(activity, screen));
        activity.finish();
    }
}
