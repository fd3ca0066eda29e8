package app.dortalio.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.dortalio.camera.A013KiyakuActivity;

public class KiyakuAgreeRetryListener implements DialogInterface.OnClickListener {
    public final A013KiyakuActivity activity;

    public KiyakuAgreeRetryListener(A013KiyakuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Retry starts a new TermsLoadTask instance with empty arguments, then dismisses the dialog.
        activity.new TermsLoadTask().execute(new String[0]);
        dialog.dismiss();
    }
}
