/*
 * Checks a stored session in the background and broadcasts the outcome to the app. onStartCommand
 * takes the session ID from the "session" extra, starts an asynchronous connection check with
 * AuthApi, and asks the service to stop right away. The callback broadcasts "OK" after saving the
 * session, and otherwise starts a SessionUpdateTask for the stored user, or broadcasts "ORTHER"
 * when that user is not found. Errors that are AppException instances are broadcast separately on
 * "create_dialog_reauth" with their message.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.dortalio.ui.AuthServiceCallback;
import app.answer.submit.AuthApi;
import app.answer.submit.SessionUpdateTask;
import app.db.dao.UserDao;
import app.exam.db.model.UserRecord;
import app.exam.error.AppException;
import app.support.EnumSupport;
import app.camera.util.SessionUtil;

import java.util.HashMap;

/**
 * 認証チェックを行うServiceクラス.
 *
 */
public class AuthenticationService extends Service {

    /** ユーザー情報. */
    public UserRecord userInfo;

    /** セッションID. */
    public String sessionId;

    public static final int DEFAULT_CODE = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent.getExtras();

		// With this flag set and no extras, no check is made and the service only stops itself.
		if (EnumSupport.isGooglePlayChannel() && bundle == null) {
			this.stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}

        // Kept in a field because the callback later saves it as "session_Key" and passes it to
        // the session update.
        sessionId = (String) bundle.get("session");
        AuthApi authApi = new AuthApi(getApplicationContext(), null);
        AuthApi.ResultCallback resultCallback = new AuthApi.ResultCallback() {
            @Override
            public void onResult(HashMap<String, String> response, Exception e) {
                // エラー
                if (e != null) {
                    try {
                        // An error that is not an AppException fails this cast and is only
                        // printed, so no error broadcast is sent for it.
                        AppException appE = (AppException) e;
                        AuthenticationService.this.sendAuthResultError(appE.errorMessage);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                String authResult = null;
                // On "OK" the checked session becomes the saved "session_Key" and "OK" is
                // broadcast as the result.
                if(response.get("result").equals("OK")) {
                    SessionUtil.putStringPref("session_Key", sessionId);
                    authResult = response.get("result");
                } else {
                    // DBからユーザー情報を検索する
                    UserDao userDao = new UserDao(AuthenticationService.this);
                    try {
                        userDao.open();
                        userInfo = userDao.findById(SessionUtil.getLongPref("user_Id"));
                    } finally {
                        // Closing in finally releases the database even when findById throws.
                        userDao.db.close();
                    }
                    // セッション更新
                    if (userInfo != null) {
                        AuthApi authApi = new AuthApi(getApplicationContext(), null);
                        String sessionId = AuthenticationService.this.sessionId;
                        String authId = userInfo.authKey;
                        String appId = userInfo.identifierApp;
                        AuthServiceCallback updateCallback = new AuthServiceCallback(AuthenticationService.this);
                        SessionUpdateTask sessionUpdateTask = new SessionUpdateTask(authApi, sessionId, authId, appId, updateCallback);
                        sessionUpdateTask.execute();
                        // Returning skips sendAuthResult; the outcome of the refresh is left to
                        // AuthServiceCallback.
                        return;
                    }
                    authResult = "ORTHER";
                }
                sendAuthResult(authResult);
            }
        };

		authApi.checkConnectionAsync(sessionId, resultCallback);
        // The stop request is made while the asynchronous check is still pending, before the
        // callback has run.
        this.stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 認証チェック実行結果を送信
     * @param status
     */
    public final void sendAuthResult(String status) {
		// Uses the same action as CheckVersionService.broadcastResult; receivers tell them apart
		// by the "authResult" extra.
		Intent intent = new Intent("jp.ne.norvivel.chui");
        intent.putExtra("authResult", status);
        sendBroadcast(intent);
    }

    private void sendAuthResultError(String errorMessage) {
		Intent intent = new Intent("create_dialog_reauth");
		intent.putExtra("DATA_ERROR", errorMessage);
		sendBroadcast(intent);
    }
}
