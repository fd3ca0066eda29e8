/*
 * Runs AuthApi.updateSession off the main thread and reports its outcome to the callback's service
 * on the main thread. The member record it passes is assembled from the stored user id and member
 * code plus the three keys given to the constructor. A refusal, a missing answer and a thrown
 * exception all end as a code other than UPDATED.
 */
package app.answer.submit;

import android.os.AsyncTask;

import app.camera.util.SessionUtil;
import app.dortalio.ui.AuthServiceCallback;
import app.exam.db.model.UserRecord;

/**
 * Renews the signed-in member's session in the background for AuthenticationService, which then
 * broadcasts "OK" when a new key was stored and "NG" otherwise.
 */
public class SessionUpdateTask extends AsyncTask<Void, Void, Integer> {

    public final AuthApi authApi;
    public final String sessionId;
    public final String authId;
    public final String appId;
    public final AuthServiceCallback callback;

    public SessionUpdateTask(AuthApi authApi, String sessionId, String authId, String appId, AuthServiceCallback callback) {
        this.authApi = authApi;
        this.sessionId = sessionId;
        this.authId = authId;
        this.appId = appId;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Only the fields updateSession reads or writes are filled in; userId picks the row that
        // receives the new key.
        UserRecord user = new UserRecord();
        user.userId = SessionUtil.getLongPref("user_Id");
        user.memberCode = SessionUtil.getStringPref("mem_Code");
        user.sessionKey = sessionId;
        user.authKey = authId;
        user.identifierApp = appId;
        try {
            // On UPDATED, updateSession has already written the new key to the member's row, the
            // session_Key pref and this record.
            return authApi.updateSession(user);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, AppException and SSLException included, becomes ABORTED, so the
            // service hears NG just as it does for a refusal.
            return AuthApi.ABORTED;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        callback.service.sendAuthResult(result == AuthApi.UPDATED ? "OK" : "NG");
    }
}
