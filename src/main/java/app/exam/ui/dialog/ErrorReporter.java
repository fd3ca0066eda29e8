/*
 * Looks up the message for an error code. When an activity is given, it shows the message through
 * ShowErrorRunnable on the UI thread, with code choosing what the OK button does, and logs an
 * ErrorEvent with the code, screen class and description. With a null activity, only the message
 * lookup happens.
 */
package app.exam.ui.dialog;

import android.app.Activity;

import app.analytics.event.ErrorEvent;
import app.analytics.event.AnalyticsReporter;
/**
 * エラーレポータークラス<br>
 * 	エラーコードからエラーメッセージを取得し、ダイアログで表示する。
 * 	エラーコードと、発生画面の情報を、送信する。
 */
public class ErrorReporter {

    public String message = null;

    public Activity activity;

    public ErrorReporter(String errorCode, Activity activity, final int code, String description) {
        this.activity = activity;
        try {
            this.message = app.exam.error.ErrorReporter.getResourceString(errorCode);
            if (this.activity != null) {
                // runOnUiThread runs the dialog at once when already on the UI thread and
                // otherwise posts it there.
                activity.runOnUiThread(new ShowErrorRunnable(this, code));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The event's common parameters are read from the screen, so without one nothing is logged.
        if (activity == null) {
            return;
        }
        ErrorEvent evt = new ErrorEvent();
        evt.errorCode = errorCode;
        evt.screenClass = activity.getClass();
        evt.description = description;
        AnalyticsReporter.logEvent(activity, evt);
    }
}
