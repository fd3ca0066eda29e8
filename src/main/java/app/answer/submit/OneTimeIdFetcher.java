package app.answer.submit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONObject;

import javax.net.ssl.SSLException;

import app.db.dao.UserDao;
import app.exam.db.model.UserRecord;
import app.exam.error.AppException;
import app.exam.ui.dialog.ErrorReporter;

/**
 * Opens the Dortalio room for a member by single sign-on: the gateway issues a one-time id and the
 * room's address that carries it, and the browser opens that address. An expired session key is
 * renewed once.
 */
public class OneTimeIdFetcher {

    public static final String ONE_TIME_ID_URL = "https://gateway.example/camerabackend/oneTimeIdService/";

    public final Activity activity;
    public final long userId;
    public final String screenId;

    public OneTimeIdFetcher(Activity activity, long userId, String screenId) {
        this.activity = activity;
        this.userId = userId;
        this.screenId = screenId;
    }

    /**
     * Told once the attempt is over, whether or not the room opened.
     */
    public interface SsoCallback {
        void openAppWindow();
    }

    /**
     * callback may be null.
     */
    public void fetchOneTimeId(final SsoCallback callback) {
        new AsyncTask<Void, Void, String>() {
            String errorCode;

            @Override
            protected String doInBackground(Void... params) {
                UserDao userDao = new UserDao(activity);
                UserRecord user;
                try {
                    userDao.open();
                    user = userDao.findById(userId);
                } finally {
                    userDao.close();
                }
                try {
                    JSONObject json = new AuthApi(activity, activity).postRenewingSession(ONE_TIME_ID_URL, new JSONObject()
                            .put("TAG", "ONE_TIME_ID")
                            .put("user_name", user.memberCode)
                            .put("screen_id", screenId), user, "One Time ID I/F");
                    if (json == null) {
                        // The login screen opens, or the renewal had no answer.
                        return null;
                    }
                    if ("0".equals(json.optString("result_code")) && "OK".equals(json.optString("result"))) {
                        return json.getString("room_url");
                    }
                    errorCode = "ERR0001";
                } catch (SSLException e) {
                    errorCode = "ERR0043";
                } catch (AppException e) {
                    errorCode = e.errorMessage;
                } catch (Exception e) {
                    errorCode = "ERR0001";
                }
                return null;
            }

            @Override
            protected void onPostExecute(String roomUrl) {
                if (roomUrl != null) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(roomUrl)));
                } else if (errorCode != null) {
                    new ErrorReporter(errorCode, activity, 1, null);
                }
                if (callback != null) {
                    callback.openAppWindow();
                }
            }
        }.execute();
    }
}
