package app.dortalio.ui;

import android.content.Intent;
import android.view.View;

import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;

/**
 * Button onClick policy that starts the camera.
 */
public class StartCameraClickListener implements View.OnClickListener {
    public final NormalPageView owner;

    public StartCameraClickListener(NormalPageView owner) {
        this.owner = owner;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Disabled first so a second tap cannot start the camera twice.
        owner.gotoButton.setEnabled(false);
        // appName is static and must be set before the camera activity starts.
        CameraFinder.appName = "Dortalio";
        // カメラ起動
        Intent i = new Intent(owner.context, A02CameraActivity.class);
        // ヘルプダイアログを表示
        i.putExtra("DIALOG_HELP_SHOW", 1);
        i.putExtra("permission_back", true);
        owner.context.startActivity(i);
        // This screen finishes, so Back from the camera does not return here.
        owner.context.finish();
    }
}
