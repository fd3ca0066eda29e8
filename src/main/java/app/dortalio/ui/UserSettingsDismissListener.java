/*
 * Dismisses the dialog on any button press. The activity given to the constructor is not kept.
 */
package app.dortalio.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.dortalio.camera.A08UserSettingsActivity;

public class UserSettingsDismissListener implements DialogInterface.OnClickListener {

    public UserSettingsDismissListener(A08UserSettingsActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
