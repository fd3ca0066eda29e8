/*
 * Starts a fresh KiyakuTask on the terms activity when a dialog button is pressed, then closes the
 * dialog.
 */
package app.dortalio.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.dortalio.camera.A013KiyakuActivity;

public class KiyakuAgreeListener implements DialogInterface.OnClickListener {
    public final A013KiyakuActivity activity;

    public KiyakuAgreeListener(A013KiyakuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A new inner task is created per click because an AsyncTask instance cannot be executed
        // twice.
        activity.new KiyakuTask().execute(new String[0]);
        dialog.dismiss();
    }
}
