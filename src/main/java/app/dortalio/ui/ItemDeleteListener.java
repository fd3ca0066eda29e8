/*
 * Confirm-button handler for deleting one page from the submission list held by
 * A04SubmissionActivity. It removes the entry at the stored position from the exam database and
 * the list adapter, dismisses the dialog and reports event A0442. It then either re-evaluates the
 * OK button for the remaining pages or, when none remain, clears stored audio data in speaking
 * mode and returns to the camera screen.
 */
package app.dortalio.ui;

import android.content.DialogInterface;

import app.exam.db.model.Assignment;
import app.errorreport.ErrorReporter;
import app.camera.util.SessionUtil;
import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.A04SubmissionActivity;

/**
 * ダイアログクリックリスナー: アイテム削除確認
 */
public class ItemDeleteListener implements DialogInterface.OnClickListener {
    public final A04SubmissionActivity activity;
    public final int position;

    // コンストラクタ
    public ItemDeleteListener(A04SubmissionActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    // 処理 'OnClickListener.onClick'
    @Override
    public void onClick(DialogInterface dialog, int which) {

        final String filePath = activity.examList.get(0).path;

        // アイテムをリストから削除する。
        try {
            // The database row is removed before the adapter entry, while position still points at
            // the same item; any exception is printed and the dialog is still dismissed.
            Assignment assignment = activity.examList.get(position);
            activity.examDb.removeExamPage(assignment);
            activity.listAdapter.remove(activity.examList.get(position));
            activity.listAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.dismiss();

        ErrorReporter.report(activity, ErrorReporter.EventCode.A0442.ordinal(), 0, 0);

        // リストが空の場合は、保存された画像が1つもない為、カメラ画面へ戻る。
        if (activity.examList.size() != 0) {
            // OK is enabled first, then disabled when any remaining page has errorState 1.
            activity.okButton.setEnabled(true);
            activity.okButton.setAlpha(1f);

            for (Assignment assigment : activity.examList) {
                if (assigment.errorState == 1) {
                    activity.okButton.setEnabled(false);
                    break;
                }
            }
        } else {
            if ("1".equals(SessionUtil.getStringPref("speaking_flg"))) {
                activity.audioExamDb.deleteAll();
                // audio_max の保存値をクリア
                SessionUtil.putStringPref("audio_max", null);
            }

            // カメラ画面へ移動する
            activity.openActivity(A02CameraActivity.class);
        }
    }

}
