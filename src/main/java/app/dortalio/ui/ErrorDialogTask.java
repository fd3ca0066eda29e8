/*
 * Shows an alert whose text comes from ErrorReporter.getResourceString(message). Its OK button
 * sends the user back to the calling screen and closes this one.
 */
package app.dortalio.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.camera.util.DialogUtils;
import app.exam.error.ErrorReporter;
import jp.ne.norvivel.chui.dortalio.camera.A010WebViewActivity;
import jp.ne.norvivel.chui.dortalio.camera.R;

/**
 * Runnable that displays an error dialog.
 */
public class ErrorDialogTask implements Runnable {
    /**
     * Owner whose context, caller and lifecycle the dialog uses.
     */
    public final A010WebViewActivity activity;

    public final String message;

    public ErrorDialogTask(A010WebViewActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // message passes through ErrorReporter.getResourceString before it is shown.
        DialogUtils.showAlert(activity, null, ErrorReporter.getResourceString(message), activity.appContext.getString
                (R.string.ok), new DialogInterface.OnClickListener() {
            /*
             * (非 Javadoc)
             * 
             * @see android.content.DialogInterface.OnClickListener#onClick(android.
             * content.DialogInterface, int)
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The intent names the component from getCallingActivity explicitly. That is the
                // screen that started this one for a result.
                Intent i = new Intent();
                i.setComponent(activity.getCallingActivity());
                activity.startActivity(i);
                // Finishing after the launch removes the web view screen from the back stack, so
                // Back does not return to the failed page.
                activity.finish();
            }
        });
    }
}
