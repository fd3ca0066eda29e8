package app.dortalio.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.dortalio.camera.A04SubmissionActivity;

/**
 * Confirm Dialog Button onClick policy  - Dismiss And refresh list
 */
public class AdapterRefreshListener implements DialogInterface.OnClickListener {
    public final A04SubmissionActivity.ExamUploadTask owner;

    /**
     * @param owner
     *            owner
     */
    public AdapterRefreshListener(A04SubmissionActivity.ExamUploadTask owner) {
        this.owner = owner;
    }

    /**
     * {@inheritDoc}
     *
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content .DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is closed first. Then the owning activity's list adapter redraws.
        dialog.dismiss();
        // 累積結果解答一覧の画面更新
        owner.activity.listAdapter.notifyDataSetChanged();
        return;
    }

}
