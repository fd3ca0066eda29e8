package app.dortalio.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.camera.util.DialogUtils;
import app.exam.error.ErrorReporter;
import jp.ne.norvivel.chui.dortalio.camera.A010WebViewActivity;
import jp.ne.norvivel.chui.dortalio.camera.R;

/**
 * Runnable to display an error dialog which gives the user an opportunity to resend.
 */
public class ErrorResendTask implements Runnable {
    public final A010WebViewActivity.LoginTask host;

    public ErrorResendTask(A010WebViewActivity.LoginTask loginTask) {
        this.host = loginTask;
    }

    @Override
    public void run() {

        // ERR0002 is resolved through ErrorReporter. The right button returns to the caller; the
        // left button retries the login.
        DialogUtils.showConfirm(host.activity, null, ErrorReporter.getResourceString("ERR0002"),
                host.activity.getString(R.string.dialog_resend_message_right_button),
                new DialogInterface.OnClickListener() {
                    /**
                     * 呼び出し元の画面に戻る。
                     * 
                     * {@inheritDoc}
                     * 
                     * @see android.content.DialogInterface.OnClickListener#onClick (android.content.DialogInterface,
                     *      int)
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the dialog, reopens the calling activity's component, then
                        // finishes this activity.
                        dialog.dismiss();

                        Intent i = new Intent();
                        i.setComponent(host.activity.getCallingActivity());
                        host.activity.startActivity(i);
                        host.activity.finish();
                    }
                }, host.activity.getString(R.string.dialog_resend_message_left_button),
                new DialogInterface.OnClickListener() {
                    /**
                     * LoginTaskを再実行。
                     * 
                     * {@inheritDoc}
                     * 
                     * @see android.content.DialogInterface.OnClickListener#onClick (android.content.DialogInterface,
                     *      int)
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each retry builds a fresh LoginTask rather than reusing host, and passes
                        // a single empty string.
                        host.activity.new LoginTask(null).execute(new String[] { "" });
                    }
                });

    }
}
