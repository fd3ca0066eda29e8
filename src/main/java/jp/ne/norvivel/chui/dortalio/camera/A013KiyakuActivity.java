/*
 * Terms-of-use screen that must be confirmed before the camera flow starts. Setup records screen
 * ID "A01-3", disables the confirm button and starts TermsLoadTask. The task GETs
 * AppConfig.kiyakuPath on a background thread, stores the text in AppConfig.kiyakuText and returns
 * a ConnectResult. onPostExecute then either shows the text and enables confirm, or reports the
 * error and opens a dialog. Confirming stores the agreed terms version per member code in
 * preferences. It then opens the notification guidance screen for app code "2" users who have not
 * finished it, or the tutorial otherwise. Cancel opens the user screen.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dortalio.ui.KiyakuAgreeRetryListener;
import app.dortalio.ui.SessionCheckActivity;
import app.db.dao.UserDao;
import app.exam.db.model.UserRecord;
import app.exam.error.AppException;
import app.camera.util.AppConfig;
import app.camera.util.DialogUtils;
import app.camera.util.SessionUtil;
import app.analytics.event.AnalyticsReporter;
import app.analytics.event.ErrorEvent;
import app.exam.error.ErrorReporter;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the terms text fetched from kiyakuPath. The confirm button stays disabled until the text
 * has loaded and is hidden on an SSL failure.
 */
public class A013KiyakuActivity extends SessionCheckActivity implements View.OnClickListener {
    public static final String TAG = A013KiyakuActivity.class.getSimpleName();

    /**
     * Shared by every error case in onPostExecute; an AppException it throws is caught and ignored
     * there.
     */
    public ErrorReporter errorHandler = new ErrorReporter();

    @Override
    public boolean requiresSessionCheck() {
        // Returning false opts this screen out of the base class's session check; onClick still
        // returns early when no member code is stored.
        return false;
    }

    @Override
    public void onPermissionsReady(Bundle savedInstanceState) {

        // レイアウト表示
        setContentView(R.layout.a01_3_kiyaku);

        // 画面IDセット
        SessionUtil.saveScreenId(A013KiyakuActivity.this, "A01-3");

        // Confirm stays disabled here and is enabled only by the OK case in onPostExecute.
        Button btnOk = (Button) findViewById(R.id.btnConfirm);
        // ボタンを無効に
        btnOk.setEnabled(false);
        btnOk.setOnClickListener(this);

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        // Started with no arguments; doInBackground reads its URL from AppConfig, not from its
        // parameters.
        new TermsLoadTask().execute();
    }


    @Override
    public void onClick(View view) {
        if (R.id.btnConfirm == view.getId()) {
            String memCode = SessionUtil.getStringPref("mem_Code");
            // With no member code, neither the version is saved nor any screen opened.
            if (memCode == null) {
                return;
            }

            // 同意した規約バージョンを格納する
            AppConfig config = AppConfig.getInstance();
            // Throws NullPointerException if getInstance returns null, before preferences are
            // touched.
            Objects.requireNonNull(config);
            // "currentVersions" in "prefKiyaku" holds one JSON object keyed by member code, so
            // other members' entries are kept and a repeat by the same member overwrites its
            // value.
            SharedPreferences pref = getSharedPreferences("prefKiyaku", MODE_PRIVATE);
            JSONObject versionJson;
            try{
                // 既に保存済みのJSONがあれば取得し、同意バージョンを追記する
                versionJson = new JSONObject(pref.getString("currentVersions", new JSONObject().toString()));
            } catch (JSONException e) {
                // パースに失敗した場合は、空のJSONを生成
                versionJson = new JSONObject();
            }
            try {
                // If this put fails, nothing is saved, but navigation still goes ahead.
                versionJson.put(memCode, config.kiyakuVersion);
                // 同意した規約バージョン群のJSONを保存する
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("currentVersions", versionJson.toString());
                // commit writes synchronously, so the stored version is in place before the next
                // screen starts.
                editor.commit();
            } catch (JSONException e){
                // JSONへの追記に失敗しても何もしない
            }

            // 規約同意済みかどうかチェック
            boolean isAgreed = false;

            // A missing user row or any exception while reading counts as not agreed; the helper
            // is closed in finally on every path.
            UserDao userDao = new UserDao(view.getContext());
            try {
                userDao.open();
                UserRecord user = userDao.findByMemberCode(memCode);
                if (user == null) {
                    isAgreed = false;
                } else {
                    isAgreed = user.isNotifyGuidanceDone();
                }

            } catch (Exception e) {
                isAgreed = false;
            } finally {
                userDao.dbHelper.close();
            }
            Intent intent;
            // Only app code "2" with guidance not yet done goes to A014NotifyGuidanceActivity;
            // every other case opens the tutorial.
            if ("2".equals(SessionUtil.getStringPref("app_Cd"))
                    && !isAgreed) {
                // 利用規約通知導線画面へ遷移
                intent = new Intent(A013KiyakuActivity.this, A014NotifyGuidanceActivity.class);
            }  else {
                // カメラ最初の操作画面を起動させる。
                intent = new Intent(A013KiyakuActivity.this, A012TutorialActivity.class);
            }
            startActivity(intent);
            // The terms screen is finished only on confirm.
            finish();
        } else if (R.id.btnCancel == view.getId()) {
            // Cancel does not call finish, so this screen stays beneath A06UserScreenActivity.
            Intent intent = new Intent(this, A06UserScreenActivity.class);
            startActivity(intent);
        }

    }

    /**
     * The outcome that doInBackground hands to onPostExecute; each value selects one case there.
     */
    public enum ConnectResult { OK, DATA_NULL, UNKHOWN_ERR, TIME_OUT, NETWORK_ERR, SSL_ERR }

    /**
     * Webサーバから利用規約が書かれたテキストファイルを非同期で読み込む. 読み込み失敗の場合はエラーダイアログを表示する
     */
    public class TermsLoadTask extends AsyncTask {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object... operator) {
            // Stays OK only if the response is 200 and the whole body is read without an
            // exception.
            ConnectResult result = ConnectResult.OK;

            HttpURLConnection urlConnection = null;
            try {
                AppConfig config = AppConfig.getInstance();
                final String requestUrlStr = config.kiyakuPath;
                // A malformed URL throws here and ends as UNKHOWN_ERR through the catch below.
                URL requestUrl = new URL(requestUrlStr);

                // 設定した値でコネクションを生成.
                urlConnection = (HttpURLConnection) requestUrl.openConnection();

                // コネクションの設定
                urlConnection.setReadTimeout(50000);
                // Connecting may take up to 30 s and each read up to 50 s; a timeout ends as
                // TIME_OUT.
                urlConnection.setConnectTimeout(30000);
                // Caching is turned off on the connection and through the no-cache header, so each
                // attempt asks the server again.
                urlConnection.setDefaultUseCaches(false);
                urlConnection.setUseCaches(false);

                urlConnection.setRequestProperty("Cache-Control", "no-cache");

                urlConnection.setRequestMethod("GET");

                // 接続
                urlConnection.connect();

                // Any status other than 200 gives DATA_NULL, and kiyakuText keeps its earlier
                // value.
                if (HttpURLConnection.HTTP_OK != urlConnection.getResponseCode()) {
                    urlConnection.disconnect();
                    result = ConnectResult.DATA_NULL;
                } else {
                    // 読み込み
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = null;
                    StringBuilder builder = new StringBuilder();
                    try {
                        // コネクションの情報を読み込む
                        reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                        String row;
                        // readLine strips line endings and each line is given "\n", so a body
                        // "a\r\nb" is stored as "a\nb\n".
                        while ((row = reader.readLine()) != null) {
                            builder.append(row).append("\n");
                        }
                    } catch (IOException e) {
                        // A read error is printed and passed on, so the text read so far is not
                        // stored in kiyakuText.
                        e.printStackTrace();
                        throw e;
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Stored in the shared config, where onPostExecute reads it on the UI thread.
                    config.kiyakuText = builder.toString();
                    in.close();
                    urlConnection.disconnect();

                }
            } catch (Exception e) {
                // The connection is disconnected on every exception path before the result is
                // chosen.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // SSLException is tested first. Only the listed types get their own result;
                // anything else, including a malformed or missing kiyakuPath, gives UNKHOWN_ERR.
                if (e instanceof SSLException) {
                    result = ConnectResult.SSL_ERR;
                } else if (e instanceof TimeoutException || e instanceof ConnectTimeoutException
                        || e instanceof SocketTimeoutException) {
                    result = ConnectResult.TIME_OUT;
                } else if (e instanceof ConnectException) {
                    result = ConnectResult.NETWORK_ERR;
                } else {
                    result = ConnectResult.UNKHOWN_ERR;
                }

            }

            return result;
        }

        @Override
        public void onProgressUpdate(Object... values) {
        }

        /**
         * Runs on the UI thread with the ConnectResult returned by doInBackground.
         */
        @Override
        public void onPostExecute(Object aryResult) {
            // DATA_NULL, UNKHOWN_ERR, TIME_OUT and NETWORK_ERR all log an ERR0032 analytics event
            // that differs only in its description, then show the ERR0032 message with a retry
            // button; the progress bar stays visible in these cases.
            switch ((ConnectResult)aryResult) {
                case OK:

                    AppConfig config = AppConfig.getInstance();

                    // プログレスの削除処理
                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                    // The progress bar is made invisible, not GONE, so it keeps its place in the
                    // layout.
                    progressBar.setVisibility(View.INVISIBLE);
                    TextView kiyakuText = (TextView) findViewById(R.id.textViewKiyaku);
                    kiyakuText.setText(config.kiyakuText);

                    // ボタンを有効に
                    Button btnOk = (Button) findViewById(R.id.btnConfirm);
                    btnOk.setEnabled(true);
                    break;
                case DATA_NULL:

                    ErrorEvent analyticsEvent = new ErrorEvent();
                    analyticsEvent.errorCode = "ERR0032";
                    analyticsEvent.description = "data none";
                    AnalyticsReporter.logEvent(A013KiyakuActivity.this, analyticsEvent);

                    try {
                        errorHandler.handleError("ERR0032", null, A013KiyakuActivity.this, "A01-3", "");
                    } catch (AppException eex) {
                    }
                    String errMsg = ErrorReporter.getResourceString("ERR0032");
                    // The retry button's listener gets this activity.
                    DialogUtils.showAlert(A013KiyakuActivity.this, null, errMsg, "リトライ", new KiyakuAgreeRetryListener(A013KiyakuActivity.this));
                    break;
                case UNKHOWN_ERR:

                    ErrorEvent analyticsEvent2 = new ErrorEvent();
                    analyticsEvent2.errorCode = "ERR0032";
                    analyticsEvent2.description = "unexpected error";
                    AnalyticsReporter.logEvent(A013KiyakuActivity.this, analyticsEvent2);

                    try {
                        errorHandler.handleError("ERR0032", null, A013KiyakuActivity.this, "A01-3", "");
                    } catch (AppException eex) {
                    }
                    String errMsg2 = ErrorReporter.getResourceString("ERR0032");
                    DialogUtils.showAlert(A013KiyakuActivity.this, null, errMsg2, "リトライ", new KiyakuAgreeRetryListener(A013KiyakuActivity.this));
                    break;
                // The SSL case reports ERR0043, logs no analytics event and offers no retry; it
                // hides confirm and the progress bar instead.
                case SSL_ERR:
                    try {
                        errorHandler.handleError("ERR0043", null, A013KiyakuActivity.this, "A01-3", "");
                    } catch (AppException eex) {
                    }
                    // ボタンを削除.
                    Button btnOk2 = (Button) findViewById(R.id.btnConfirm);
                    btnOk2.setVisibility(View.GONE);
                    progressBar = (ProgressBar)findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.INVISIBLE);

                    // The dialog ErrorReporter is built with ERR0043, this activity and the value
                    // 1; the instance is not kept.
                    new app.exam.ui.dialog.ErrorReporter("ERR0043", A013KiyakuActivity.this, 1, null);

                    break;
                case TIME_OUT:
                    ErrorEvent analyticsEvent3 = new ErrorEvent();
                    analyticsEvent3.errorCode = "ERR0032";
                    analyticsEvent3.description = "network timeout";
                    AnalyticsReporter.logEvent(A013KiyakuActivity.this, analyticsEvent3);

                    // ネットワークエラー
                    try {
                        errorHandler.handleError("ERR0032", null, A013KiyakuActivity.this, "A01-3", "");
                    } catch (AppException eex) {
                    }
                    String errMsg3 = ErrorReporter.getResourceString("ERR0032");
                    DialogUtils.showAlert(A013KiyakuActivity.this, null, errMsg3, "リトライ", new KiyakuAgreeRetryListener(A013KiyakuActivity.this));

                    break;
                case NETWORK_ERR:
                    ErrorEvent analyticsEvent4 = new ErrorEvent();
                    analyticsEvent4.errorCode = "ERR0032";
                    analyticsEvent4.description = "network error";
                    AnalyticsReporter.logEvent(A013KiyakuActivity.this, analyticsEvent4);

                    // ネットワークエラー
                    try {
                        errorHandler.handleError("ERR0032", null, A013KiyakuActivity.this, "A01-3", "");
                    } catch (AppException eex) {
                    }
                    String errMsg4 = ErrorReporter.getResourceString("ERR0032");
                    DialogUtils.showAlert(A013KiyakuActivity.this, null, errMsg4, "リトライ", new KiyakuAgreeRetryListener(A013KiyakuActivity.this));

                    break;
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // HOME is consumed before the base class sees it; every other key goes to super first.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                return true;
        }

        boolean ret = super.onKeyDown(keyCode, event);

        switch (keyCode) {
            // A long press of MENU is consumed after the base call; other keys return the base
            // result.
            case KeyEvent.KEYCODE_MENU :
                if (event.isLongPress()) {
                    return true;
                }
                break;
        }

        return ret;
    }


    @Override
    public void onBackPressed() {
        // Back only finishes this screen.
        this.finish();
    }

}
