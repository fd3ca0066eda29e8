/*
 * Dialog button listener that dismisses the dialog and then finishes the home activity reached
 * through the VersionCheckTask it was built with.
 */
package app.dortalio.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.dortalio.camera.HomeActivity;

public class HomeExitListener implements DialogInterface.OnClickListener {
    public final HomeActivity.VersionCheckTask homeRef;

    public HomeExitListener(HomeActivity.VersionCheckTask homeRef) {
        this.homeRef = homeRef;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        homeRef.activity.finish();
    }
}
