/*
 * Logs a member in and stores the account. The button disables itself and starts LoginTask with
 * the trimmed member code and the raw password; doInBackground posts the login, then either renews
 * the keys of the row found by member code or inserts a new user, saves the member to the session
 * and sends the push token. The task's result is null on success or an error code, and
 * onPostExecute either opens the start screen that SessionUtil picks for the user and finishes, or
 * reports the error and shows an alert whose button goes to LoginDialogListener.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

import java.util.HashMap;

import javax.net.ssl.SSLException;

import app.camera.util.DialogUtils;
import app.camera.util.SessionUtil;
import app.camera.util.TimeUtils;
import app.db.dao.UserDao;
import app.dortalio.ui.BaseActivity;
import app.dortalio.ui.LoginDialogListener;
import app.errorreport.ErrorReporter;
import app.push.GcmHelper;
import app.exam.db.model.UserRecord;
import app.exam.error.AppException;
import app.exam.session.impl.ApiClient;

/**
 * Login and add-account screen (A01). A member logs in with member code and password; the account
 * is stored, or its keys renewed when it is stored already, and the member goes on to the start
 * screen. RELOGIN "1" means the stored session could not be renewed.
 */
public class A01LoginActivity extends BaseActivity {

    public static final String LOGIN_URL = "https://gateway.example/camerabackend/loginService/";

    public EditText memberCodeText;
    public EditText passwordText;
    public Button loginButton;

    /**
     * The error handler of app.exam.error, separate from the event log class of app.errorreport
     * that report calls go to; onPostExecute uses it to handle the error code and to look up the
     * message text.
     */
    public app.exam.error.ErrorReporter errorReporter = new app.exam.error.ErrorReporter();

    @Override
    public void onPermissionsReady(Bundle savedInstanceState) {
        setContentView(R.layout.a01_login);
        SessionUtil.saveScreenId(this, "A01");
        memberCodeText = (EditText) findViewById(R.id.a01_member_code);
        passwordText = (EditText) findViewById(R.id.a01_password);
        loginButton = (Button) findViewById(R.id.a01_btn_login);
        // On a relogin the member code is filled in from the mem_Code pref.
        if ("1".equals(getIntent().getStringExtra("RELOGIN"))) {
            memberCodeText.setText(SessionUtil.getStringPref("mem_Code"));
        }
        ErrorReporter.report(this, ErrorReporter.EventCode.A011.ordinal(), 0, 0);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ErrorReporter.report(A01LoginActivity.this, ErrorReporter.EventCode.A012.ordinal(), 0, 0);
                // While disabled, a second tap cannot start another LoginTask.
                loginButton.setEnabled(false);
                // The member code is trimmed and the password is sent as typed.
                new LoginTask(A01LoginActivity.this).execute(memberCodeText.getText().toString().trim(),
                        passwordText.getText().toString());
            }
        });
    }

    @Override
    public void onBackPressed() {
        ErrorReporter.report(this, ErrorReporter.EventCode.A013.ordinal(), 0, 0);
        super.onBackPressed();
    }

    /**
     * Posts the login; on success stores the account and the session. The result is null on
     * success, or the error code to show.
     */
    public static class LoginTask extends AsyncTask<String, Void, String> {

        /**
         * A static task with an explicit activity field.
         */
        public final A01LoginActivity activity;
        public UserRecord user;
        /**
         * Stays empty unless the server refused the login; it then holds the server's result code
         * for handleError.
         */
        public String detail = "";

        public LoginTask(A01LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public String doInBackground(String... params) {
            String memberCode = params[0];
            String password = params[1];
            try {
                HashMap<String, String> form = new HashMap<>();
                // The form has a single field, data, holding the JSON request as a string.
                form.put("data", new JSONObject().put("TAG", "LOGIN").put("user_name", memberCode)
                        .put("password", password).put("os_cd", "3").toString());
                JSONObject json = new ApiClient().postJson(activity, LOGIN_URL, form, "Login I/F");
                // No response at all is reported as ERR0001.
                if (json == null) {
                    return "ERR0001";
                }
                // Any result_code other than "0" is shown as ERR0013.
                if (!"0".equals(json.getString("result_code"))) {
                    // Refused, for example LOGIN0001 for a wrong member code or password.
                    detail = json.getString("result_code");
                    return "ERR0013";
                }
                String sessionKey = json.getString("session_key");
                String authKey = json.getString("auth_key");
                UserDao userDao = new UserDao(activity);
                try {
                    userDao.open();
                    // An account found by member code keeps its row and gets the new session and
                    // auth keys, then is read back; otherwise a row is inserted from the
                    // response's nick_name, identifier_app and app_cd with the current time.
                    UserRecord stored = userDao.findByMemberCode(memberCode);
                    if (stored != null) {
                        userDao.updateSessionKeys(stored.userId, sessionKey, authKey);
                        user = userDao.findById(stored.userId);
                    } else {
                        user = userDao.insertUser(json.getString("nick_name"), password, memberCode, "",
                                sessionKey, authKey, json.getString("identifier_app"), TimeUtils.formatNow(), 0,
                                json.getString("app_cd"), "0", "0", "0");
                    }
                } finally {
                    // Closed even when the update or insert throws.
                    userDao.close();
                }
                // Reached only after the account row is stored; the tests read mem_Code from the
                // prefs afterwards.
                SessionUtil.saveMember(user, activity);
                // The device's push token, if it has one, goes to the server for the new session.
                GcmHelper.sendTokenToServer(activity, GcmHelper.getFcmToken(activity), "");
                return null;
            } catch (SSLException e) {
                return "ERR0043";
            } catch (AppException e) {
                // A missing key in the response throws JSONException, which lands in the last
                // catch as ERR0001.
                return e.errorMessage;
            } catch (Exception e) {
                e.printStackTrace();
                return "ERR0001";
            }
        }

        @Override
        public void onPostExecute(String errorCode) {
            if (errorCode == null) {
                // On a first login the start screen chosen is the tutorial, as the tests expect.
                activity.startActivity(new Intent(activity, SessionUtil.getStartActivity(activity, user)));
                activity.finish();
                return;
            }
            // handleError may throw AppException; it is caught so the alert is still shown.
            try {
                activity.errorReporter.handleError(errorCode, null, activity, "A01-1", detail);
            } catch (AppException e) {
                e.printStackTrace();
            }
            ErrorReporter.report(activity, ErrorReporter.EventCode.A0111.ordinal(), 0, 0);
            // The alert text is the resource string for the error code.
            DialogUtils.showAlert(activity, null, app.exam.error.ErrorReporter.getResourceString(errorCode),
                    activity.getString(R.string.ok), new LoginDialogListener(activity));
        }
    }
}
