package app.dortalio.ui;

import android.content.DialogInterface;

import java.util.Arrays;
import java.util.List;

import jp.ne.norvivel.chui.dortalio.camera.A04SubmissionActivity;

/**
 * Closes the offline notice of the speaking submission; nothing is sent, and the next Send prepares the pages anew.
 */
public class SubmissionDismissListener implements DialogInterface.OnClickListener {
    public final A04SubmissionActivity.SpeakingUploadTask owner;

    public SubmissionDismissListener(A04SubmissionActivity.SpeakingUploadTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        A04SubmissionActivity activity = owner.activity;
        for (List<String> list : Arrays.asList(activity.answerFileNames, activity.paperIds, activity.kadaiNumbers,
                activity.answerFlags, activity.answerTypes)) {
            list.clear();
        }
        dialog.dismiss();
    }
}
