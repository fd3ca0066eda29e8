/*
 * Shows the reporter's message with an OK button and sets DeviceConfig.debugMode to true while the
 * alert is up. code decides what OK does: 1 clears the flag and dismisses, 3 only clears the flag,
 * and any other value clears the flag and logs the user out through SessionUtil.
 */
package app.exam.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import app.camera.util.DeviceConfig;
import app.camera.util.DialogUtils;
import app.camera.util.SessionUtil;

import jp.ne.norvivel.chui.dortalio.camera.R;

public class ShowErrorRunnable implements Runnable {


    public final ErrorReporter reporter;

    public final int code;

    @Override
    public void run() {
        Activity activity;
        String message;
        String caption;
        DialogInterface.OnClickListener listener;
        // debugMode is set to true on every branch and is cleared only by the button listener.
        if (code==1) {
            DeviceConfig.debugMode = true;
            activity = reporter.activity;
            message = reporter.message;
            // reporter.activity is non-null here, because ErrorReporter posts this runnable only
            // when it has an activity.
            caption = activity.getString(R.string.ok);
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DeviceConfig.debugMode = false;
                    dialog.dismiss();
                }
            };
        } else {
            DeviceConfig.debugMode = true;
            if (code==3) {
                activity = reporter.activity;
                message = reporter.message;
                caption = activity.getString(R.string.ok);
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceConfig.debugMode = false;
                    }
                };
            } else {
                activity = reporter.activity;
                message = reporter.message;
                caption = activity.getString(R.string.ok);
                // Every code other than 1 and 3 ends the session when OK is pressed.
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceConfig.debugMode = false;
                        SessionUtil.logout(reporter.activity);
                    }
                };
            }
        }
        DialogUtils.showAlert(activity, null, message, caption, listener);
    }

    public ShowErrorRunnable(final ErrorReporter reporter, final int code) {
        this.reporter = reporter;
        this.code = code;
    }

}
