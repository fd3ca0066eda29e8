/*
 * Runnable that, when run, either passes the owner screen's activity to m0.d0 when l0.p() holds,
 * or shows an alert with the ERR0038 message whose OK button starts an automatic re-login.
 */
package app.answer.submit;

import android.content.DialogInterface;

import app.camera.util.DialogUtils;
import app.camera.util.SessionUtil;
import app.analytics.event.ErrorEvent;
import app.exam.error.ErrorReporter;

import app.support.l0;
import app.media.util.m0;

import jp.ne.norvivel.chui.dortalio.camera.R;

public class ErrorRetryRunnable implements Runnable {

    /**
     * Screen whose outer activity and device config both branches of run read; set once in the
     * constructor.
     */
    public final MainController.MainScreen owner;

    @Override
    public void run() {
        if (l0.p()) {
            m0.d0(owner.outer.activity);
        } else {
            ErrorEvent errorEvent = new ErrorEvent();
            errorEvent.errorCode = "ERR0038";
            errorEvent.screenClass = owner.outer.activity.getClass();

            String msg = ErrorReporter.getResourceString("ERR0038");
            // The null title leaves only the message and a single OK button, and only tapping OK
            // triggers SessionUtil.loginAgain with the same activity and device config.
            DialogUtils.showAlert(owner.outer.activity, null, msg, owner.outer.activity.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //auto relogin:
                            SessionUtil.loginAgain(owner.outer.activity, owner.outer.deviceConfig);
                        }
                    });
        }
    }

    public ErrorRetryRunnable(MainController.MainScreen owner) {
        this.owner = owner;
    }
}
