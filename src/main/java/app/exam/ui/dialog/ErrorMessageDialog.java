/*
 * Shows the message text looked up for an error code. For ERR0002 the dialog offers two buttons:
 * one only dismisses, and the other dismisses and starts AuthenticationService with the stored
 * session key. Every other code gets a single dismiss button.
 */
package app.exam.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import app.exam.error.ErrorReporter;
import app.camera.util.SessionUtil;

import jp.ne.norvivel.chui.dortalio.camera.AuthenticationService;
import jp.ne.norvivel.chui.dortalio.camera.R;

/**
 * エラーメッセージを表示するダイアログ.
 */
public class ErrorMessageDialog extends AlertDialog {

    public String message = null;

    /**
     * エラーメッセージ表示ダイアログ
     * @param activity Activity インスタンス
     * @param errorCode エラーコード
     */
    public ErrorMessageDialog(Activity activity, String errorCode) {
        super(activity);
        setTitle( null );
        message = ErrorReporter.getResourceString(errorCode);
        this.setMessage(message);
        // ERR0002 の時は再送信ボタンを表示する
        if (errorCode.equals("ERR0002")){
            // -2 and -1 are AlertDialog's negative and positive button slots.
            this.setButton(-2, activity.getString(R.string.dialog_resend_message_right_button), new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
            this.setButton(-1, activity.getString(R.string.dialog_resend_message_left_button), new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dismiss();
                    // The service is started only when a session key is stored, and that key is
                    // passed as the session extra.
                    if (SessionUtil.getStringPref("session_Key") != null) {
                        Intent service = new Intent(activity, AuthenticationService.class);
                        service.putExtra("session", SessionUtil.getStringPref("session_Key"));
                        activity.startService(service);
                    }
                }
            });

        }else {
            this.setButton(-2, activity.getString(R.string.dialog_question_left_button), new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
        }
    }
}
