/*
 * Once permissions are ready, this screen loads the current user, either from notification extras
 * or from saved preferences. It may refresh that user's session and auth keys through a bound auth
 * service, then runs ErrorInfoTask to fetch the error list and choose which notice tab to open.
 * The tab buttons swap ErrorNoticeFragment or ReturnNoticeFragment into a07_contents, using flags
 * the task sets first. isRoomConnecting, set by setRoomEnabled around the one-time-id fetch,
 * blocks clicks and back presses until the callback clears it. When launched from a notification
 * (mPush), leaving runs clearUserData instead of a plain finish.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import app.support.EnumSupport;
import app.media.util.AppUtils;

import app.dortalio.ui.ErrorNoticeDialogListener;
import app.dortalio.ui.ErrorNoticeFragment;
import app.dortalio.ui.ReturnNoticeFragment;
import app.dortalio.ui.SessionCheckActivity;
import app.db.dao.ErrorExamDao;
import app.db.dao.UserDao;
import app.exam.db.ExamDbHelper;
import app.exam.db.model.UserRecord;
import app.answer.submit.ErrorListFetcher;
import app.answer.submit.OneTimeIdFetcher;
import app.answer.submit.QuickMenuHeader;
import app.exam.error.ErrorReporter;
import app.camera.util.AuthServiceClient;
import app.camera.util.DeviceConfig;
import app.camera.util.DialogUtils;
import app.camera.util.FileUtils;
import app.camera.util.SessionUtil;
import app.analytics.event.AnalyticsReporter;
import app.analytics.event.ErrorEvent;

import java.io.File;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

public class A07ErrorNoticeActivity extends SessionCheckActivity implements View.OnClickListener {
    public static final String TAG = A07ErrorNoticeActivity.class.getSimpleName();
    /**
     * Null until onPermissionsReady wires it; onClick tells buttons apart by identity against this
     * reference.
     */
    public Button a07Camera = null;
    public Intent nextIntent = null;
    public Intent mIntent;
    /**
     * Set only on the notification launch path; it switches the camera button, back key and
     * finishWithResult to clearUserData.
     */
    public boolean mPush;
    public long user_Id;
    public String user_Code;
    public String mem_Code = "";
    public UserDao mDao;
    public UserRecord mUserRecord;
    public QuickMenuHeader mHeaderHelper = null;
    /**
     * True when the notification carried a nonzero extra_key_notice_type; under app_Cd "2" it lets
     * the returns tab open even when other errors exist.
     */
    public boolean isNoticeTypeSet = false;
    /**
     * Set by ErrorInfoTask before it clicks a tab, so the errors fragment receives it in its
     * arguments.
     */
    public boolean isAllowedDialogShown = false;
    /**
     * True once the tab strip is made visible; passed to the errors fragment.
     */
    public boolean isNoticeTabDisplayed = false;
    public boolean isRoomConnecting = false;
    /**
     * When true, the next onPermissionsResumed re-enables the room-blocked controls and resets
     * this flag.
     */
    public boolean roomPaused = false;
    /**
     * Created lazily on the first SSL failure and reused afterwards.
     */
    public ErrorReporter mErrorReport;


    @Override
    public void onClick(View v) {
        // DortalioRoom接続中は、本画面操作不可
        if (isRoomConnecting) {
            return;
        }
        try {
            // Tab views are fetched again with findViewById on each click, so the comparison
            // matches the views inflated from a07_notices_tab.
            if (v == a07Camera) {
                // カメラ機能へ
                // 通知から起動された場合はユーザ情報をクリア(A09の起動を阻止)
                if (mPush) {
                    clearUserData();
                } else {
                    finish();
                }
                // Reported after finish or clearUserData, because finishing does not stop this
                // method from continuing.
                app.errorreport.ErrorReporter.report(this, app.errorreport.ErrorReporter.EventCode.A072.ordinal(), 0, 0);
            } else if (v == findViewById(R.id.a07_btn_tab_errors)) {
                View tabError = findViewById(R.id.a07_btn_tab_errors);
                // Disabling the pressed tab and enabling the other makes the pair behave like
                // radio buttons, so the shown tab cannot be reloaded by pressing it again.
                tabError.setEnabled(false);
                View tabReturn = findViewById(R.id.a07_btn_tab_returns);
                tabReturn.setEnabled(true);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                args.putLong("bundle_key_user_id", user_Id);
                args.putString("bundle_key_kadai_code", SessionUtil.getStringPref("app_Cd"));
                // Both flags are read at click time, which is why ErrorInfoTask updates them
                // before it triggers this branch.
                args.putBoolean("bundle_key_is_allowed_dialog", isAllowedDialogShown);
                args.putBoolean("bundle_key_is_displayed_tab", isNoticeTabDisplayed);
                Fragment errorNoticeFragment = new ErrorNoticeFragment();
                errorNoticeFragment.setArguments(args);
                // replace discards whichever notice fragment currently occupies a07_contents.
                ft.replace(R.id.a07_contents, errorNoticeFragment);
                ft.commit();
            } else if (v == findViewById(R.id.a07_btn_tab_returns)) {
                View tabError = findViewById(R.id.a07_btn_tab_errors);
                tabError.setEnabled(true);
                View tabReturn = findViewById(R.id.a07_btn_tab_returns);
                tabReturn.setEnabled(false);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                args.putLong("bundle_key_user_id", user_Id);
                args.putString("bundle_key_kadai_code", SessionUtil.getStringPref("app_Cd"));
                // The returns fragment receives only the user id and app_Cd, not the dialog or tab
                // flags.
                Fragment returnNoticeFragment = new ReturnNoticeFragment();
                returnNoticeFragment.setArguments(args);
                ft.replace(R.id.a07_contents, returnNoticeFragment);
                ft.commit();
            } else if (v == findViewById(R.id.a07_btn_sho_dortalio_room_link)) {
                // Locks the header, camera button and room link and sets isRoomConnecting before
                // the fetch, so repeated taps are ignored until openAppWindow runs.
                setRoomEnabled(true);

                // アカぺんAppとの連動機能によるAppSSOを呼び出す
                new OneTimeIdFetcher(this, user_Id, "A07").fetchOneTimeId(new OneTimeIdFetcher.SsoCallback() {
                    @Override
                    public void openAppWindow() {
                        // The callback releases the lock so the screen can be used again after the
                        // app window opens.
                        isRoomConnecting = false;
                        setRoomEnabled(false);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionsReady(Bundle savedInstanceState) {
        // Without a saved mem_Code the method returns before any layout is set, so no views or
        // listeners exist.
        if (SessionUtil.getStringPref("mem_Code") == null) {
            return;
        }

        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.a07_notices_tab);
        SessionUtil.saveScreenId(this, "A07");


        // クイックメニューの初期化
        mHeaderHelper = new QuickMenuHeader(this, SessionUtil.getStringPref("app_Cd"));
        mHeaderHelper.setEnabledState(true);

        // The tab strip stays hidden unless ErrorInfoTask finds E95 dates while app_Cd is "2".
        findViewById(R.id.a07_notices_tab).setVisibility(View.GONE);
        findViewById(R.id.a07_btn_tab_errors).setOnClickListener(this);
        findViewById(R.id.a07_btn_tab_returns).setOnClickListener(this);

        mIntent = getIntent();
        // PUSHから呼ばれたかどうかの判定
        if (mIntent.getBooleanExtra("extra_key_is_notification", false)) {
            // 通知からの起動
            // メンバー情報(extra!=memberCode)を取得
            mem_Code = mIntent.getStringExtra("member_code");
            // ユーザ情報(extra!=user_Id)を取得
            user_Id = mIntent.getLongExtra("_id", 0L);
            // PUSHから呼ばれたことを保持（戻るボタン押下制御）
            mPush = true;
            // 通知の表示状態を設定
            if (mIntent.hasExtra("extra_key_notice_type")) {
                int noticeType = mIntent.getIntExtra("extra_key_notice_type", 0);
                // For example, a notice type of 3 sets the flag true, while 0 leaves it false, the
                // same as when the extra is absent.
                if (noticeType == 0) {
                    isNoticeTypeSet = false;
                } else {
                    isNoticeTypeSet = true;
                }
            }
        } else {
            // メンバー情報(sharedP)を取得
            mem_Code = SessionUtil.getStringPref("mem_Code");
            // ユーザ情報(sharedP)を取得
            user_Id = SessionUtil.getLongPref("user_Id");
        }

        mDao = new UserDao(this);
        mDao.open();
        // The record is dereferenced directly; its sessionKey becomes user_Code for the error-list
        // request.
        mUserRecord = mDao.findById(user_Id);
        user_Code = mUserRecord.sessionKey;
        mDao.db.close();
        // Stores the loaded record as the current member before the header is drawn.
        SessionUtil.saveMember(mUserRecord, this);
        SessionUtil.showHeader(this);

        // Google Play 認証サービスに接続
        AuthServiceClient.AuthServiceListener serviceListener = new AuthServiceClient.AuthServiceListener() {
            @Override
            public void onConnected() {
                // セッション・認証キーあるかチェック
                if (EnumSupport.isGooglePlayChannel()) {
                    UserDao userDao = null;
                    try {
                        String sessionKey = authConnection.getSessionKey();
                        String authKey = authConnection.getAuthKey();
                        // An empty session key, or any exception, shows the session-key error and
                        // returns without fetching errors, so no tab is chosen.
                        if (!TextUtils.isEmpty(sessionKey)) {
                            userDao = new UserDao(A07ErrorNoticeActivity.this);
                            userDao.open();
                            // New keys are written to the user's row and the record is re-read, so
                            // ErrorInfoTask's later lookup sees the updated session key.
                            userDao.updateSessionAndAuthKey(sessionKey, authKey, mUserRecord.userId); // ユーザー情報 id
                            // userRecordの情報を更新
                            mUserRecord = userDao.findById(mUserRecord.userId);
                        } else {
                            AppUtils.showSessionKeyError(A07ErrorNoticeActivity.this);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showSessionKeyError(A07ErrorNoticeActivity.this);
                        return;
                    } finally {
                        if (userDao != null) {
                            // Runs on the early returns too, so the database is closed on every
                            // outcome once it has been opened.
                            userDao.db.close();
                        }
                    }
                }
                // ネットワーク状態を確認
                if (SessionUtil.isNetworkAvailable(A07ErrorNoticeActivity.this)) {
                    // エラー情報の取得
                    new ErrorInfoTask().execute("");
                } else {
                    // 結果エラー時の処理
                    ErrorEvent errorEvent = new ErrorEvent();
                    // The offline path logs ERR0002, shows an alert and reports A077; no tab is
                    // selected, so the content area stays empty.
                    errorEvent.errorCode = "ERR0002";
                    errorEvent.screenClass = A07ErrorNoticeActivity.class;
                    AnalyticsReporter.logEvent(A07ErrorNoticeActivity.this, errorEvent);
                    // ダイアログを出力
                    DialogUtils.showAlert(
                            A07ErrorNoticeActivity.this,
                            null,
                            ErrorReporter.getResourceString("ERR0002"),
                            getString(R.string.ok),
                            (dialog, which) -> {
                                dialog.dismiss();
                            }
                    );
                    app.errorreport.ErrorReporter.report(A07ErrorNoticeActivity.this, app.errorreport.ErrorReporter.EventCode.A077.ordinal(), 0, 0);
                }
            }

            @Override
            public void onDisconnected() {
            }
        };
        // Only the isGooglePlayChannel case binds; otherwise onConnected runs synchronously at
        // this point.
        if (EnumSupport.isGooglePlayChannel()) {
            // Google Playのサービスに接続
            bindAuthService(serviceListener);
        } else {
            // Google Play以外の場合、onConnectedのみ実行
            serviceListener.onConnected();
        }

        a07Camera = (Button) findViewById(R.id.btnCamera);
        a07Camera.setOnClickListener(this);

        // A071 is reported each time the screen becomes ready, after the auth flow has been
        // started.
        app.errorreport.ErrorReporter.report(this, app.errorreport.ErrorReporter.EventCode.A071.ordinal(), 0, 0);
    }

    @Override
    public void onPermissionsPaused() {
        // バックグラウンドへ移行した場合はイベントを記録
        if (SessionUtil.isAppInBackground(this)) {
            // Pauses caused by moving to the background are reported with A074, the same code the
            // Home key uses.
            app.errorreport.ErrorReporter.report(this, app.errorreport.ErrorReporter.EventCode.A074.ordinal(), 0, 0);
        }
        unregisterReceiver(sessionReceiver);
    }

    /**
     * ユーザ削除処理
     */
    public final void clearUserData() {
        // ユーザ情報を取得
        mDao = new UserDao(this);
        // Re-reads the record for the current user_Id so that saveMember below stores its latest
        // state.
        mDao.open();
        mUserRecord = mDao.findById(user_Id);
        user_Code = mUserRecord.sessionKey;
        mDao.db.close();
        if (SessionUtil.getStringPref("mem_Code") != null) {
            // The exam rows deleted here belong to user_Id from preferences, which can differ from
            // the field set from notification extras.
            long userId = SessionUtil.getLongPref("user_Id");
            SQLiteOpenHelper dbHelper = new ExamDbHelper(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Removes only that user's rows from exams.
            db.delete("exams", "user_id = '" + userId + "'", null);
            dbHelper.close();

            // 音声試験情報削除
            if ("1".equals(SessionUtil.getStringPref("speaking_flg"))) {
                dbHelper = new ExamDbHelper(this);
                db = dbHelper.getWritableDatabase();
                // speaking_info is emptied entirely, with no filter, but only when speaking_flg is
                // "1".
                db.delete("speaking_info", null, null);
                dbHelper.close();
            }
        }

        // 外部ストレージに保存されている画像ファイルを削除
        File rootDir = new File(FileUtils.getExternalRoot(this), "ImageResult");
        // Deletes the ImageResult tree under the external root, for every user.
        FileUtils.deleteRecursive(rootDir);

        SessionUtil.saveMember(mUserRecord, this);
        // openActivity starts A06UserScreenActivity and finishes this screen, so the user returns
        // to user selection.
        openActivity(A06UserScreenActivity.class);
    }

    @Override
    public void onBackPressed() {

        // アカペンルームへ接続禁止中の場合は操作しない
        if (isRoomConnecting) {
            return;
        }

        // A073 is reported before branching, so it covers both the notification and the normal
        // exit.
        app.errorreport.ErrorReporter.report(this, app.errorreport.ErrorReporter.EventCode.A073.ordinal(), 0, 0);
        // 通知からの起動の場合
        if (mPush) {
            // ユーザ情報をクリア(A09の起動を阻止)
            clearUserData();
        } else {
            // In the non-notification case this sets RESULT_OK and finishes.
            finishWithResult(Activity.RESULT_OK);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home is consumed and only reported; no default handling runs for it.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            app.errorreport.ErrorReporter.report(this, app.errorreport.ErrorReporter.EventCode.A074.ordinal(), 0, 0);
            return true;
        }
        // Other keys get default handling first; a long-pressed Menu is then reported as consumed
        // whatever super returned.
        boolean result = super.onKeyDown(keyCode, event);
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
            return true;
        }
        return result;
    }

    @Override
    public void onPermissionsResumed() {
        super.onPermissionsResumed();
        if (roomPaused) {
            setRoomEnabled(false);
            roomPaused = false;
        }
    }

    @Override
    public void openActivity(Class<?> nextActivity) {
        // The intent is kept in nextIntent after it is started.
        nextIntent = new Intent(this, nextActivity);
        startActivity(nextIntent);
        finish();
    }

    /**
     * Shows a non-cancelable spinner in onPreExecute, fetches in the background, then in
     * onPostExecute dismisses it and either picks a tab or shows an error dialog.
     */
    public class ErrorInfoTask extends AsyncTask<String, Void, Boolean> {
        public final A07ErrorNoticeActivity outer = A07ErrorNoticeActivity.this;
        public ProgressDialog mProgress;
        /**
         * Stays null if a non-SSL exception occurs, becomes "OK" when the fetch returns, and
         * becomes "SSL_ERROR" on SSLException.
         */
        public String result_code = null;

        @Override
        public Boolean doInBackground(String... str) {
            boolean result = false;

            try {
                // ユーザ情報を取得
                mDao = new UserDao(A07ErrorNoticeActivity.this);
                mDao.open();
                mUserRecord = mDao.findById(user_Id);
                user_Code = mUserRecord.sessionKey;
                mDao.db.close();

                // エラー一覧取得 WEB API 実行
                ErrorListFetcher errorListFetcher = new ErrorListFetcher(mem_Code, user_Id, user_Code, A07ErrorNoticeActivity.this);
                // The fetch result becomes the task result; result_code is "OK" even when it is
                // false, and then only the tab selection runs.
                result = errorListFetcher.fetchErrorList(true);

                result_code = "OK";

            } catch (SSLException ssle) {
                ssle.printStackTrace();
                result_code = "SSL_ERROR";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (mProgress.isShowing()) {
                mProgress.dismiss();
            }

            if (result_code != null) {
                if (result_code.equals("OK")) {
                    boolean isE57 = false;
                    boolean isE95 = false;
                    // The local error tables are queried only when the fetch reported success.
                    if (result) {
                        ErrorExamDao edao = new ErrorExamDao(A07ErrorNoticeActivity.this);
                        try {
                            // リソースを開く
                            edao.open();

                            // Any row from listOtherErrorDates sets isE57, and any row from
                            // listE95ErrorDates sets isE95.
                            ArrayList<?> dateList = (ArrayList<?>) edao.listOtherErrorDates(user_Id);
                            if (!dateList.isEmpty()) {
                                isE57 = true;
                            }
                            dateList = (ArrayList<?>) edao.listE95ErrorDates(user_Id);
                            if (!dateList.isEmpty()) {
                                isE95 = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Closes the DAO's database even if a query threw, leaving both flags
                            // at their last values.
                            edao.db.close();
                        }

                        // debugMode alone is enough to allow the dialog; otherwise at least one
                        // list must be non-empty.
                        if (DeviceConfig.debugMode || isE57 || isE95) {
                            // ダイアログ表示を許可
                            isAllowedDialogShown = true;
                        } else {
                            // エラーなしのダイアログを表示
                            DialogUtils.showAlert(
                                    A07ErrorNoticeActivity.this,
                                    null,
                                    // 通知メッセージ
                                    getString(R.string.a07_dialog_no_error_message),
                                    // ボタンテキスト
                                    getString(R.string.a07_dialog_no_error_btn),
                                    // 挙動
                                    new ErrorNoticeDialogListener(this)
                            );
                        }
                    }

                    // タブ選択の挙動
                    if (!"2".equals(SessionUtil.getStringPref("app_Cd"))) {
                        onClick(findViewById(R.id.a07_btn_tab_errors));
                    } else {
                        // 返却が1件以上ある場合はタブを表示
                        if (isE95) {
                            findViewById(R.id.a07_notices_tab).setVisibility(View.VISIBLE);
                            isNoticeTabDisplayed = true;
                        }
                        // Under "2": E95 true, E57 true and notice type unset opens errors; E95
                        // true with notice type set opens returns; E95 false opens errors with the
                        // strip hidden.
                        if (!isE95 || (isE57 && !isNoticeTypeSet)) {
                            onClick(findViewById(R.id.a07_btn_tab_errors));
                        } else {
                            // 返却のタブを開く
                            onClick(findViewById(R.id.a07_btn_tab_returns));
                        }
                    }
                } else if ("SSL_ERROR".equals(result_code)) {
                    try {
                        if (mErrorReport == null) {
                            mErrorReport = new ErrorReporter();
                        }
                        // Failures inside handleError are printed and swallowed so the ERR0043
                        // dialog below still appears.
                        mErrorReport.handleError("ERR0043", null, A07ErrorNoticeActivity.this, "A07", "");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    new app.exam.ui.dialog.ErrorReporter("ERR0043", A07ErrorNoticeActivity.this, 1, null);
                } else {
                    new app.exam.ui.dialog.ErrorReporter("ERR0001", A07ErrorNoticeActivity.this, 1, "result is unexpected");
                }
            } else {
                // A null result_code means doInBackground hit a non-SSL exception.
                new app.exam.ui.dialog.ErrorReporter("ERR0001", A07ErrorNoticeActivity.this, 1, "result code is null");
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // ダイアログ表示
            mProgress = new ProgressDialog(A07ErrorNoticeActivity.this);
            mProgress.setTitle("エラー情報の確認");
            mProgress.setMessage("しばらくお待ちください。");
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Non-cancelable, so the user waits until onPostExecute dismisses it.
            mProgress.setCancelable(false);
            mProgress.show();
        }
    }

    /**
     * アカペンルーム接続中の操作可否を切り替える
     */
    public final void setRoomEnabled(boolean isEnabled) {
        // ボタン等操作無効化処理
        mHeaderHelper.setEnabledState(!isEnabled);
        a07Camera.setEnabled(!isEnabled);
        View toRoomView = findViewById(R.id.a07_btn_sho_dortalio_room_link);
        // The room link is looked up with a null check, so this works when the layout has no such
        // view.
        if (toRoomView != null) {
            toRoomView.setEnabled(!isEnabled);
        }
        // アカペンルーム関係の処理以外を行わせないように
        if (isEnabled) {
            isRoomConnecting = true;
        } else {
            isRoomConnecting = false;
        }
    }

    public final void finishWithResult(int result) {
        // With mPush, RESULT_OK clears user data, 2 falls through to setResult and finish, and any
        // other code returns leaving the screen open; for example, RESULT_CANCELED changes
        // nothing.
        if (mPush) {
            switch (result) {
                case RESULT_OK:
                    clearUserData();
                    return;
                case 2:
                    break;
                default:
                    return;
            }
        }

        // Without mPush, every result code is set and the activity finishes.
        setResult(result);
        finish();
    }

}
