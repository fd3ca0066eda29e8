/*
 * Registers or unregisters this device's push token with the backend. It posts a form carrying the
 * session key and a JSON payload, then maps the outcome to a status string or an AppException. The
 * constructor fixes the payload object, token, user name and mode; sendDeviceRequest fills the
 * payload for that mode, posts it and lets an ApiResponseHandler parse the body. Only
 * unregistration retries after a session refresh through AuthApi, and the retry passes false, so
 * it happens at most once.
 */
package app.answer.submit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.db.dao.UserDao;
import app.exam.db.model.UserRecord;
import app.exam.error.AppException;
import app.exam.session.impl.ApiResponseHandler;
import app.camera.util.MultipartWriter;
import app.camera.util.SessionUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class DeviceRegistrar {

	/**
	 * Parsed result of the last exchange; a null result from the parser is turned into "NG" rather
	 * than returned.
	 */
	public String lastResult;
	public String deviceToken = null;
	public Context context;
	public InputStream responseStream = null;
	/**
	 * Passed to the parser on every call; nothing in this class changes it from empty.
	 */
	public String responseLogMessage = "";
	public ApiResponseHandler sessionClient = null;
	public String userName;
	public Activity activity;
	public JSONObject requestBody = null;

	public String url = null;
	/**
	 * Chooses the payload, endpoint, parser flag and timeout error code. A value other than the
	 * two constants below still sends the unregister request, but a timeout then ends in "NG"
	 * instead of an exception.
	 */
	public int mode = TYPE_REGISTER;
	public static final int TYPE_REGISTER = 1;
	public static final int TYPE_UNREGISTER = 2;

	public DeviceRegistrar(JSONObject jsonBody, Context context, String deviceToken, String name, String deviceModel, int mode) {
		requestBody = jsonBody;
		this.context = context;
		// activity stays null when the context is not an Activity, and that null is handed to
		// ApiResponseHandler.
		if (context instanceof Activity) {
			activity = (Activity) context;
		}
		this.deviceToken = deviceToken;
		this.userName = name;
		this.mode = mode;

	}

	/**
	 * Returns "OK" with no network call when there is no token. Returns "NG" for a rejected
	 * request or a null parse result, a session-update code, or otherwise the parser's string;
	 * transport failures become AppException. The context parameter drives the network check,
	 * preferences and session refresh, while the handler uses the constructor's context.
	 */
	public String sendDeviceRequest(Context context, UserRecord userRecord, boolean showPopup, boolean canTryUpdateSession) throws SSLException, AppException {
		if (deviceToken == null || deviceToken.isEmpty()) {
			return "OK";
		}

		HttpURLConnection conn = null;
		try {
			// check internet connection
			if (!SessionUtil.isNetworkAvailable(context)) {
				// Thrown only to reach the catch below, which turns it into ERR0002.
				throw new java.net.ConnectException();
			}

			sessionClient = new ApiResponseHandler(this.context, activity);
			sessionClient.showDialogs = showPopup;

			String operationName;
			if (mode == TYPE_REGISTER) {
				try {
					// put replaces existing keys, so reusing the same JSONObject on the retry
					// overwrites these fields rather than duplicating them; a failing put is only
					// logged.
					requestBody.put("TAG", "REGISTER_DEVICE");
					requestBody.put("token_id", deviceToken);
					requestBody.put("os_cd", "3");
					requestBody.put("user_name", userName);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				url = "https://gateway.example/camerabackend/registDeviceService/";
				operationName = "Register Device ID I/F";
			} else {
				String osCode = "3";
				String pushToken = deviceToken;
				SharedPreferences preferenceGCM = context.getSharedPreferences("prefMyGCM", Context.MODE_PRIVATE);
				String currentRegistrationId = preferenceGCM.getString("currentRegistrationId", "");
				// A GCM registration that was not deleted is unregistered with its own ID
				if (!"gcm_was_deleted".equals(currentRegistrationId)){
					osCode = "2";
				}
				if (osCode.equals("2")){
					pushToken = currentRegistrationId;
				}
				try {
					requestBody.put("TAG", "UNREGISTER_DEVICE");
					requestBody.put("token_id", pushToken);
					requestBody.put("os_cd", osCode);
					requestBody.put("user_name", userName);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				url = "https://gateway.example/camerabackend/deleteDeviceService/";
				operationName = "Unregister Device ID I/F";
			}

			conn = (HttpURLConnection) new URL(url).openConnection();
			
			conn.setDefaultUseCaches(false);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setReadTimeout(50000);
			conn.setConnectTimeout(30000);
			conn.setRequestMethod("POST");
			// The session key is sent both in this header and in the "session" form field.
			conn.setRequestProperty("X-LOCAL-APP-HTTPS-KEY", SessionUtil.getStringPref("session_Key"));
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			HashMap<String, String> param = new HashMap<>();
			param.put("session", SessionUtil.getStringPref("session_Key"));
			param.put("data", requestBody.toString());
			MultipartWriter.writeFormBody(conn, param);
			
			// getResponseCode sends the written body and waits for the status, bounded by the 30 s
			// connect and 50 s read timeouts.
			int responseCode = conn.getResponseCode();
			
			if (responseCode != HttpURLConnection.HTTP_OK && mode == TYPE_UNREGISTER) {
				// Only 403, 460 or 470 in unregister mode lead to a session refresh, and only when
				// canTryUpdateSession is true. For example, a 500, or a 403 during the retry,
				// returns "NG".
				boolean isTryToUpdateSession = (HttpURLConnection.HTTP_FORBIDDEN == responseCode)
						|| (460 == responseCode)
						|| (470 == responseCode);
				if (!isTryToUpdateSession || !canTryUpdateSession) {
					return "NG";
				}

				// ログインセッションの有効期限が切れた場合（HTTPステータスコード：403, 460，470）
				// セッションの更新処理を行い、API を再実行する。
				// ただし、再実行時にはセッションの更新を行わない

				Activity activity = null;
				if (context instanceof Activity)
				{
					activity = (Activity)context;
				}
				AuthApi api = new AuthApi(context, activity);
				int sessionUpdateResult = api.updateSession(userRecord);
				if (sessionUpdateResult == 0) {

					// Reload the user record after the session update
					UserDao userDao = new UserDao(context);
					userDao.open();
					// The user record is reloaded so the retry uses the refreshed data; the false
					// argument prevents a second refresh.
					userRecord = userDao.findById(userRecord.userId);
					userDao.dbHelper.close();

					return sendDeviceRequest(context, userRecord, showPopup, false);
				}
				else if (sessionUpdateResult == 1){
					return "SESSION_UPDATE_FAIDED";
				}
				else if (sessionUpdateResult == 2) {
					return "SESSION_UPDATE_ERROR";
				}
		
			} else if (HttpURLConnection.HTTP_OK != responseCode && mode == TYPE_REGISTER) {
				return "NG";
			}

			responseStream = conn.getInputStream();
			if (mode == TYPE_REGISTER) {
				// The last argument is 1 for registration and 2 for unregistration.
				lastResult = sessionClient.parseResponse(responseStream, responseLogMessage, null, operationName, 1);
			} else {
				lastResult = sessionClient.parseResponse(responseStream, responseLogMessage, null, operationName, 2);
			}

			conn.disconnect();
			
			if (lastResult == null) {
				return "NG";
			}

			if (lastResult.equals("OK")) {
				return "OK";
			}

			return lastResult;

		} catch (Exception e) {
			e.printStackTrace();
			// AppException and SSLException propagate unchanged. Timeouts become ERR0012 when
			// registering and ERR0014 when unregistering. Every other exception, including the
			// missing-network case, becomes ERR0002.
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			if (e instanceof SSLException) {
				throw (SSLException) e;
			} else if (e instanceof java.util.concurrent.TimeoutException
					|| e instanceof ConnectTimeoutException
					|| e instanceof java.net.SocketTimeoutException) {
				if (mode == TYPE_REGISTER) {
					throw new AppException(e.getMessage(), "ERR0012");
				} else if (mode == TYPE_UNREGISTER) {
					throw new AppException(e.getMessage(), "ERR0014");
				}
			} else if (e instanceof java.net.ConnectException) {
				throw new AppException(e.getMessage(), "ERR0002");
			} else {
				throw new AppException(e.getMessage(), "ERR0002");
			}
			
		} finally {
			// Also runs after the explicit disconnect and on the early returns, so once a
			// connection is opened it is closed on every path.
			if (conn != null) {
				conn.disconnect();
			}
		}

		return "NG";
	}
}
