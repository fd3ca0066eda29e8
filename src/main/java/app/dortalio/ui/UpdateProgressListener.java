/*
 * Shows a progress dialog while an update reported through FaqUpdateListener runs, and when it
 * finishes dismisses the dialog, restarts the version-check clock and lets the home activity route
 * by its state.
 */
package app.dortalio.ui;

import android.app.ProgressDialog;

import java.util.Date;

import app.camera.util.SessionUtil;
import app.answer.submit.FaqUpdater;
import jp.ne.norvivel.chui.dortalio.camera.HomeActivity;

/**
 * アップデート進捗コントロール
 */
public class UpdateProgressListener implements FaqUpdater.FaqUpdateListener {
    public final HomeActivity.VersionCheckTask homeRef;

    /**
     * Created in onStart; onFinish dismisses it, so onStart must run first.
     */
    public ProgressDialog progressDialog;

    public UpdateProgressListener(HomeActivity.VersionCheckTask homeRef) {
        this.homeRef = homeRef;
    }

    @Override
    public void onStart() {
        progressDialog = ProgressDialog.show(homeRef.activity, "", "更新中...");
        progressDialog.show();
    }

    @Override
    public void onFinish() {
        progressDialog.dismiss();
        // Resetting SessionUtil.startTime makes VersionCheckActivity skip its version check for
        // the next ten minutes.
        SessionUtil.startTime = new Date();
        homeRef.activity.routeByState(null);
    }
}
