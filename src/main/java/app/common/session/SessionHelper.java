package app.common.session;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import javax.net.ssl.SSLException;

import app.answer.submit.AuthApi;
import app.exam.db.model.UserRecord;
import app.exam.error.AppException;

/**
 * Sends a member's choice about return notices to the server, renewing an expired session key
 * once. The listener is called on a background thread, and not at all when the login screen opens.
 */
public class SessionHelper {

    public static final String RETURN_NOTIFY_URL = "https://gateway.example/camerabackend/returnNotifyService/";

    public interface SessionListener {
        void onSuccess(Context context, UserRecord user, boolean notify);

        /**
         * errorCode is one of the app's ERR codes; message is the server's result code, if any.
         */
        void onError(Context context, String errorCode, UserRecord user, String message, boolean notify);
    }

    public static void requestSession(final Context context, final UserRecord user, final boolean notify,
                                      final SessionListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new AuthApi(context, (Activity) context)
                            .postRenewingSession(RETURN_NOTIFY_URL, new JSONObject()
                            .put("TAG", "RETURN_NOTIFY")
                            .put("user_name", user.memberCode)
                            .put("return_notify_flg", notify ? "1" : "0"), user, "Return Notify I/F");
                    if (json == null) {
                        // The login screen opens, or the renewal had no answer.
                        return;
                    }
                    if ("0".equals(json.optString("result_code")) && "OK".equals(json.optString("result"))) {
                        listener.onSuccess(context, user, notify);
                    } else {
                        listener.onError(context, "ERR0001", user, json.optString("result_code"), notify);
                    }
                } catch (SSLException e) {
                    listener.onError(context, "ERR0043", user, e.getMessage(), notify);
                } catch (AppException e) {
                    listener.onError(context, e.errorMessage, user, e.getMessage(), notify);
                } catch (Exception e) {
                    listener.onError(context, "ERR0001", user, e.getMessage(), notify);
                }
            }
        }).start();
    }
}
