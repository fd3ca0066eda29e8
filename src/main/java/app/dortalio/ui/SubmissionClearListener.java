/*
 * Dialog button listener that dismisses its dialog, logs the user out through SessionUtil and then
 * reports event A0433 for the submission screen.
 */
package app.dortalio.ui;

import android.content.DialogInterface;

import app.camera.util.SessionUtil;
import app.errorreport.ErrorReporter;
import jp.ne.norvivel.chui.dortalio.camera.A04SubmissionActivity;

/**
 * ダイアログクリックリスナー: ログアウトして A0433 を報告する
 */
public class SubmissionClearListener implements DialogInterface.OnClickListener {
    public final A04SubmissionActivity activity;

    // コンストラクタ
    public SubmissionClearListener(A04SubmissionActivity activity) {
        this.activity = activity;
    }

    // 処理 'OnClickListener.onClick'
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        SessionUtil.logout(activity);
        // The report follows the logout and sends the A0433 ordinal with two zero arguments.
        ErrorReporter.report(activity, ErrorReporter.EventCode.A0433.ordinal(), 0, 0);
    }
}
