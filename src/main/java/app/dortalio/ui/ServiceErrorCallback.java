/*
 * Receives the session result for the user settings screen. On success it stores the return
 * notification flag for the user and posts the held callback to the UI thread, if the callback is
 * still alive. On error it maps the code to an error number and reports it. It then shows an error
 * dialog for the activity, and any code that maps to 0 only writes a console line.
 */
package app.dortalio.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.Reference;

import app.common.session.SessionHelper;
import app.db.dao.UserDao;
import app.errorreport.ErrorReporter;
import app.exam.db.model.UserRecord;
import app.exam.error.AppException;
import app.support.EnumSupport;

import jp.ne.norvivel.chui.dortalio.camera.A08UserSettingsActivity;

public class ServiceErrorCallback implements SessionHelper.SessionListener {
    public final A08UserSettingsActivity activity;
    /**
     * The callback is held through a Reference, so it can be cleared before onSuccess runs.
     */
    public final Reference callbackRef;

    public ServiceErrorCallback(
            A08UserSettingsActivity activity, Reference callbackRef) {
        this.activity = activity;
        this.callbackRef = callbackRef;
    }

    @Override
    public void onSuccess(Context context, UserRecord user, boolean hasNew) {
        UserDao dao = new UserDao(context);
        try {
            dao.open();
            // The flag is written before the callback is posted, so the callback runs after the
            // update.
            dao.setReturnNotifyFlg(user.userId, hasNew);
            // UIスレッドにて実行される
            Runnable callback = (Runnable) callbackRef.get();
            // A cleared reference gives null, and then nothing is posted.
            if (callback != null) {
                // A main-looper handler makes the runnable run on the UI thread, whatever thread
                // delivers onSuccess.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the DAO's helper even when opening, the update or posting throws.
            dao.dbHelper.close();
        }
    }

    @Override
    public void onError(Context context, String code, UserRecord user, String message,
            boolean hasNew) {
        try {
            if (false) {
                throw (AppException) null;
            }
            // A result of 0 skips reporting and the dialog, and only the console line below is
            // written.
            int errno = EnumSupport.errorCodeOf(code);
            // The screen id, error code and message are static fields on ErrorReporter, assigned
            // here before report is called.
            ErrorReporter.screenId = "A08";
            if (errno != 0) {
                String errCode = ErrorReporter.errorCode = EnumSupport.contentErrorName(errno);
                // A single empty string fills the format argument of the error log message
                // resource.
                String[] formatArgs = {""};
                ErrorReporter.eventMessage = context.getString(
                    EnumSupport.errorLogResId(errno), formatArgs);
                ErrorReporter.report(context, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);

                // This is the dialog ErrorReporter class, named by its full package to tell it
                // apart from the imported one; it is given the error name and the activity.
                new app.exam.ui.dialog.ErrorReporter(errCode, this.activity, 1, null);
                return;
            }
            System.out.println("Unknown exception occured, lets log it for further debugging.");
        } catch (AppException e) {
            e.printStackTrace();
        }
    }
}
