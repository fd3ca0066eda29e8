/*
 * Handles a dialog button by running a new KiyakuTask on the terms activity with no arguments and
 * dismissing the dialog.
 */
package app.dortalio.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.dortalio.camera.A013KiyakuActivity;

public class KiyakuAgreeOtherListener implements DialogInterface.OnClickListener {
    public final A013KiyakuActivity activity;

    public KiyakuAgreeOtherListener(A013KiyakuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The task is created here rather than stored, since each AsyncTask instance can run only
        // once.
        activity.new KiyakuTask().execute(new String[0]);
        dialog.dismiss();
    }
}
