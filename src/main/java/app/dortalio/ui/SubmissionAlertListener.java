/*
 * Dialog button listener that dismisses its dialog and then reports event A0432 through
 * ErrorReporter for the submission screen.
 */
package app.dortalio.ui;

import android.content.DialogInterface;

import app.errorreport.ErrorReporter;
import jp.ne.norvivel.chui.dortalio.camera.A04SubmissionActivity;

/**
 * ダイアログクリックリスナー: A0432 を報告する
 */
public class SubmissionAlertListener implements DialogInterface.OnClickListener {
    public final A04SubmissionActivity activity;

    // コンストラクタ
    public SubmissionAlertListener(A04SubmissionActivity activity) {
        this.activity = activity;
    }

    // 処理 'OnClickListener.onClick'
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The event's ordinal is sent with two zero arguments.
        ErrorReporter.report(activity, ErrorReporter.EventCode.A0432.ordinal(), 0, 0);
    }
}
