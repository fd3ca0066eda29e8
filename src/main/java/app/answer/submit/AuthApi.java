package app.answer.submit;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import javax.net.ssl.SSLException;

import app.camera.util.SessionUtil;
import app.db.dao.UserDao;
import app.exam.db.model.UserRecord;
import app.exam.error.AppException;
import app.exam.session.impl.ApiClient;

/**
 * The gateway's session calls: whether a session key is still valid, and a new key for a member
 * whose key has expired.
 */
public class AuthApi {

    public static final String CHECK_SESSION_URL = "https://gateway.example/camerabackend/checkSessionService/";
    public static final String UPDATE_SESSION_URL = "https://gateway.example/camerabackend/updateSessionService/";

    /** The new key is stored; the call that failed may be retried. */
    public static final int UPDATED = 0;
    /** The server refused (UPDATE0001): the member must log in again. */
    public static final int RELOGIN = 1;
    /** The server can't renew this session (UPDATE0002 or another refusal). */
    public static final int NOT_UPDATED = 2;
    /** No answer to read; the caller stops without a message. */
    public static final int ABORTED = 101;

    public final Context context;
    public final Activity activity;

    public AuthApi(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Answers checkConnectionAsync on the main thread: the server's "result" ("OK" for a valid
     * key) and "result_code", or the exception that stopped the check.
     */
    public interface ResultCallback {
        void onResult(HashMap<String, String> response, Exception e);
    }

    /**
     * The party that waits for an UpdateCheckTask.
     */
    public interface AuthListener {
    }

    /**
     * The party that waits for a SessionUpdateTask.
     */
    public interface AuthCallback {
    }

    public void checkConnectionAsync(final String sessionKey, final ResultCallback callback) {
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            Exception error;

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                try {
                    JSONObject json = post(CHECK_SESSION_URL, new JSONObject().put("TAG", "CHECK_SESSION"),
                            sessionKey, "Check Session I/F", 1);
                    if (json == null) {
                        throw new AppException("ERR0019");
                    }
                    HashMap<String, String> response = new HashMap<>();
                    response.put("result", json.getString("result"));
                    response.put("result_code", json.getString("result_code"));
                    return response;
                } catch (Exception e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(HashMap<String, String> response) {
                callback.onResult(response, error);
            }
        }.execute();
    }

    /**
     * Asks for a new session key with the member's auth key and app identifier. On success the
     * key goes to the session_Key pref and the member's row. Blocks: call it off the main thread.
     */
    public int updateSession(UserRecord user) throws AppException, SSLException {
        JSONObject json;
        try {
            json = post(UPDATE_SESSION_URL, new JSONObject()
                    .put("TAG", "UPDATE_SESSION")
                    .put("auth_key", user.authKey)
                    .put("identifier_app", user.identifierApp)
                    .put("user_name", user.memberCode), user.sessionKey, "Update Session I/F", 1);
        } catch (JSONException e) {
            return ABORTED;
        }
        if (json == null) {
            return ABORTED;
        }
        String resultCode = json.optString("result_code");
        String sessionKey = json.optString("session_key", null);
        if ("0".equals(resultCode) && "OK".equals(json.optString("result")) && sessionKey != null) {
            UserDao userDao = new UserDao(context);
            try {
                userDao.open();
                userDao.updateSessionKeys(user.userId, sessionKey, user.authKey);
            } finally {
                userDao.close();
            }
            user.sessionKey = sessionKey;
            SessionUtil.putStringPref("session_Key", sessionKey);
            return UPDATED;
        }
        return "UPDATE0001".equals(resultCode) ? RELOGIN : NOT_UPDATED;
    }

    /**
     * Posts as post does, with the member's key. When the call fails on a key the gateway no longer
     * takes (checkSessionService answers NG, as after a 403, 460 or 470), the key is renewed with
     * updateSession and the call made once more. Returns null when the renewal was refused, the
     * login screen then opening (SessionUtil.loginAgain), or had no answer: the caller stops without
     * a message. An answer that is not JSON throws ERR0001, a renewal the server can't make ERR0018.
     * Blocks: call it off the main thread.
     */
    public JSONObject postRenewingSession(String url, JSONObject data, final UserRecord user, String logTitle)
            throws AppException, SSLException, JSONException {
        JSONObject json;
        try {
            json = post(url, data, user.sessionKey, logTitle, 1);
        } catch (AppException refused) {
            JSONObject check = post(CHECK_SESSION_URL, new JSONObject().put("TAG", "CHECK_SESSION"),
                    user.sessionKey, "Check Session I/F", 1);
            if (check == null || !"NG".equals(check.optString("result"))) {
                throw refused;
            }
            int renewal = updateSession(user);
            if (renewal == NOT_UPDATED) {
                throw new AppException("ERR0018");
            } else if (renewal != UPDATED) {
                if (renewal == RELOGIN) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A screen that opens its next one on finish (A014) leaves the login screen showing.
                            activity.getIntent().putExtra("extra_not_goto_next_view_flg", true);
                            SessionUtil.loginAgain(activity, user);
                        }
                    });
                }
                return null;
            }
            json = post(url, data, user.sessionKey, logTitle, 1);
        }
        if (json == null) {
            throw new AppException("ERR0001");
        }
        return json;
    }

    /**
     * Posts data in the gateway's form, with the session key as header; null when the answer is
     * not JSON.
     */
    public JSONObject post(String url, JSONObject data, String sessionKey, String logTitle, int timeoutHandling)
            throws AppException, SSLException {
        HashMap<String, String> params = new HashMap<>();
        params.put("data", data.toString());
        return new ApiClient().postForJson(context, url, params, sessionKey, 1, logTitle, timeoutHandling);
    }
}
