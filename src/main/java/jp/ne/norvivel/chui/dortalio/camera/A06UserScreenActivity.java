/*
 * Shows the device's registered users in a list and moves on to the next screen for the one
 * picked. Setup loads every user and the currently stored user from UserDao and binds them to the
 * list. Tapping a row first clears stored exam data, speaking info and result folders on external
 * storage, as chosen by the "mem_Code" and "speaking_flg" preferences. It then saves the tapped
 * user and checks that user's session key through AuthApi before opening the next screen, so the
 * tap handler sets userRecord before either check method reads it. The add button opens login
 * unless the list holds exactly 10 users.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import app.dortalio.ui.DismissOnlyListener;
import app.dortalio.ui.VersionCheckActivity;
import app.answer.submit.AuthApi;
import app.answer.submit.QuickMenuHeader;
import app.answer.submit.UpdateCheckTask;
import app.exam.items.UserListAdapter;
import app.db.dao.ExamDao;
import app.db.dao.SpeakingInfoDao;
import app.db.dao.UserDao;
import app.exam.db.model.UserRecord;
import app.exam.error.AppException;
import app.exam.error.ErrorReporter;
import app.camera.util.DialogUtils;
import app.camera.util.FileUtils;
import app.camera.util.SessionUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLException;

import jp.ne.norvivel.chui.dortalio.camera.business.UserSettingActivity;

/**
 * ユーザ名をリストで表示し
 * 一覧からユーザ個人が選択できるようにするActivityである。
 */
public class A06UserScreenActivity extends VersionCheckActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Set in onPermissionsReady and used by the settings button's click handler to build its
     * intent.
     */
    public Context appContext;
    public Intent nextIntent;

    public ImageButton settingsButton;

    // ユーザ一覧を表示するためのリスト
    public ListView userListView;

    // ユーザ一覧を表示するためのListAdapter
    public UserListAdapter userAdapter;
    /**
     * Loaded once from findAll and given to the adapter as is, so list positions here match row
     * positions in onItemClick; its size also drives the 10-user check in onClick.
     */
    public List<UserRecord> userList;

    // ユーザ追加ボタン
    public Button addUserButton;
    // ユーザ情報を取得するためのDAO
    public UserDao userDao;

    public QuickMenuHeader screenTimer;

    /**
     * First set to the record matching the stored "user_Id", then replaced in onItemClick by the
     * tapped row; both session-check methods save it as the member and send its sessionKey.
     */
    public UserRecord userRecord;

    public ExamDao userDatabase;
    public SpeakingInfoDao syncHelper;

    /**
     * Starts at 1 and is not changed in this class; it picks the event ids sent in
     * onPermissionsPaused (110 or 115) and onBackPressed (114 or 109).
     */
    public int viewMode = 1;

    /**
     * handleError fills lastMessage, which each error dialog below then shows, so the two calls
     * must stay in that order.
     */
    public ErrorReporter errorReporter = new ErrorReporter();

    /**
     * Sets up the layout, header, user list and buttons, and records "A06" as the last screen id.
     */
    @Override
    public void onPermissionsReady(Bundle savedInstanceState) {
        appContext = getApplicationContext();
        setContentView(R.layout.a06_user_screen);
        // Set the screen ID of the last screen.
        SessionUtil.saveScreenId(this, "A06");
        screenTimer = new QuickMenuHeader(this, SessionUtil.getStringPref("app_Cd"));
        screenTimer.disableButtonsPartial();

        settingsButton = (ImageButton) findViewById(R.id.settingMenu);

        // Any exception while loading or binding is only printed, which can leave the list or add
        // button unbound; the settings listener is attached after this block, so it is still set.
        try {
            // ユーザ一覧と選択中ユーザを取得
            userDao = new UserDao(this);
            userDao.open();
            userList = userDao.findAll();

            userRecord = userDao.findById(SessionUtil.getLongPref("user_Id"));
            // The helper is closed here on success and again in finally, so it is also closed when
            // a later step throws.
            userDao.dbHelper.close();

            // ユーザ一覧を取得し、リストに表示するアダプタを送る
            userAdapter = new UserListAdapter(this, R.layout.a06_list_item, userList);
            // ListViewにアダプタを送り、OnItemClickListenerを登録する
            userListView = (ListView) findViewById(R.id.lvUser);
            userListView.setAdapter(userAdapter);
            userListView.setOnItemClickListener(this);

            // ユーザ追加ボタンのセット
            addUserButton = (Button) findViewById(R.id.btnAddUsr);
            addUserButton.setOnClickListener(this);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // userDao stays null only if its constructor threw, so the guard keeps finally from
            // throwing over the original failure.
            if (userDao != null) {
                userDao.dbHelper.close();
            }
        }

        app.errorreport.ErrorReporter.report(this, app.errorreport.ErrorReporter.EventCode.A061.ordinal(), 0, 0);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, UserSettingActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The pause event is reported only when the app has gone to the background; updateReceiver is
     * not declared in this class, so it comes from the superclass.
     */
    @Override
    public void onPermissionsPaused() {
        if (SessionUtil.isAppInBackground(this)) {
            int eventId;
            if (viewMode == 1) {
                eventId = 110;
            } else {
                eventId = 115;
            }
            app.errorreport.ErrorReporter.report(this, eventId, 0, 0);
        }

        this.unregisterReceiver(updateReceiver);
    }

    @Override
    public void onClick(View v) {
        try {
            // Only the add button is handled; it is disabled while the branch runs and re-enabled
            // in finally whether or not an exception occurred.
            if (v == addUserButton) {
                addUserButton.setEnabled(false);
                app.errorreport.ErrorReporter.report(this, app.errorreport.ErrorReporter.EventCode.A064.ordinal(), 0, 0);
                // 登録ユーザが10ユーザでないことをチェック
                if (userList.size() != 10) {
                    // 「ログイン画面」に遷移
                    openScreen(A01LoginActivity.class);
                } else {
                    // Reached only when the list holds exactly 10 users: with 9 users the login
                    // screen opens, with 10 this warning dialog is shown instead.
                    DialogUtils.showAlert(
                            this,
                            null,
                            getString(R.string.d06_a06_01_warning_over_10_user),
                            getString(R.string.d06_a06_01_btn_left),
                            new DismissOnlyListener(this));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            addUserButton.setEnabled(true);
        }
    }

    /**
    * 端末ユーザ一覧表示。ユーザを選択したときに呼び出される
    */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The tap event is reported before any cleanup, so it is sent even if the cleanup later
        // throws.
        app.errorreport.ErrorReporter.report(this, app.errorreport.ErrorReporter.EventCode.A062.ordinal(), 0, 0);
        try {
            userRecord = userList.get(position);

            // With no "mem_Code", cleanup is not limited to one user: every row of the exams
            // table, all speaking info and the whole ImageResult folder are removed.
            if (SessionUtil.getStringPref("mem_Code") == null) {
                userDatabase = new ExamDao(this);
                userDatabase.open();
                userDatabase.db.delete("exams", null, null);
                userDatabase.helper.close();

                syncHelper = new SpeakingInfoDao(this);
                syncHelper.open();
                syncHelper.deleteAll();
                syncHelper.db.close();

                File resultRootDir = new File(FileUtils.getExternalRoot(this), "ImageResult");
                FileUtils.deleteRecursive(resultRootDir);
            } else {
                // "1".equals is null-safe, so a missing "speaking_flg" takes the else branch. Both
                // branches read "user_Id" from preferences before saveMember runs in the session
                // check, so they act on the previously stored user, not the tapped one.
                if ("1".equals(SessionUtil.getStringPref("speaking_flg"))) {
                    clearUserRecords(SessionUtil.getLongPref("user_Id"));
                } else {
                    long userId = SessionUtil.getLongPref("user_Id");
                    userDatabase = new ExamDao(this);
                    userDatabase.open();
                    userDatabase.deleteByUser(userId);
                    userDatabase.helper.close();
                }

                // 画像ファイル削除処理
                File resultRootDir = new File(FileUtils.getExternalRoot(this), "ImageResult");
                FileUtils.deleteRecursive(resultRootDir);

                // Clears the stored "audio_max" value only in the "mem_Code" branch.
                SessionUtil.putStringPref("audio_max", null);
            }

            // 音声ファイル削除処理
            File audioRootDir = new File(FileUtils.getExternalRoot(this), "AudioResult");
            FileUtils.deleteRecursive(audioRootDir);

            // v is the clicked row view; a row whose id is goto_settings opens A08 through the
            // lenient check, any other row opens the start screen SessionUtil picks for the tapped
            // user.
            if (v.getId() == R.id.goto_settings) {
                verifySessionAndOpen(A08UserSettingsActivity.class);
            } else {
                openAfterSessionCheck(SessionUtil.getStartActivity(this, userRecord));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 認証チェック後、選択画面へ移動
    public void openAfterSessionCheck(final Class<?> activity) {
        // The member is saved before the network check, so it is stored even when the check fails
        // or no network is available.
        AuthApi authApi = new AuthApi(A06UserScreenActivity.this, this);

        SessionUtil.saveMember(userRecord, A06UserScreenActivity.this);
        if (SessionUtil.isNetworkAvailable(this)) {
            authApi.checkConnectionAsync(userRecord.sessionKey, new AuthApi.ResultCallback() {
                @Override
                public void onResult(HashMap<String, String> record, Exception e) {
                    if (e != null) {
                        try {
                            if (e instanceof SSLException) {
                                try {
                                    // If handleError itself throws, the error is printed and the
                                    // dialog is still built from whatever lastMessage holds.
                                    errorReporter.handleError("ERR0043", null, A06UserScreenActivity.this, "A06-1", "");
                                } catch (Throwable err) {
                                    err.printStackTrace();
                                }
                                new app.exam.ui.dialog.ErrorReporter(errorReporter.lastMessage, A06UserScreenActivity.this, 1, null);
                            } else {
                                // ネットワークエラー

                                errorReporter.handleError("ERR0019", null, A06UserScreenActivity.this, "A06-1", "");
                                new app.exam.ui.dialog.ErrorReporter(errorReporter.lastMessage, A06UserScreenActivity.this, 1, null);
                            }
                        } catch (AppException err) {
                            err.printStackTrace();
                        }
                    } else {
                        String result = record.get("result");
                        // Any result other than "OK" takes the renewal path below rather than
                        // showing an error.
                        if (result.equals("OK")) {
                            // OKの場合は、画面遷移
                            SessionUtil.putStringPref("session_Key", userRecord.sessionKey);
                            SessionUtil.endTime = new Date();
                            openScreen(activity);
                        } else {
                            //NGの場合は、最新のセッションIDを取得
                            new UpdateCheckTask(authApi, userRecord, new AuthRequest(activity)).execute(new String[0]);
                        }
                    }
                }
            });
        } else {
            try {
                errorReporter.handleError("ERR0002", null, A06UserScreenActivity.this, "A06-1", "");
                new app.exam.ui.dialog.ErrorReporter(errorReporter.lastMessage, A06UserScreenActivity.this, 1, null);
            } catch (AppException err) {
                err.printStackTrace();
            }
        }
    }


    /**
     * Deletes only this user's exam rows, but all speaking info and the whole AudioResult folder.
     */
    public void clearUserRecords(long userId) {
        userDatabase = new ExamDao(this);
        userDatabase.open();
        userDatabase.deleteByUser(userId);
        userDatabase.helper.close();

        syncHelper = new SpeakingInfoDao(this);
        syncHelper.open();
        syncHelper.deleteAll();
        syncHelper.db.close();

        File audioRootDir = new File(FileUtils.getExternalRoot(this), "AudioResult");
        FileUtils.deleteRecursive(audioRootDir);
    }

    /**
     * Differs from openAfterSessionCheck in two ways: every exception is reported as ERR0019 with
     * no SSL case, and a non-OK result still opens the screen instead of renewing the session.
     */
    public void verifySessionAndOpen(final Class<?> activity) {
        AuthApi authApi = new AuthApi(A06UserScreenActivity.this, this);

        SessionUtil.saveMember(userRecord, A06UserScreenActivity.this);
        if (SessionUtil.isNetworkAvailable(this)) {
            authApi.checkConnectionAsync(userRecord.sessionKey, new AuthApi.ResultCallback() {
                @Override
                public void onResult(HashMap<String, String> record, Exception e) {
                    if (e != null) {
                        try {
                            errorReporter.handleError("ERR0019", null, A06UserScreenActivity.this, "A06-1", "");
                            new app.exam.ui.dialog.ErrorReporter(errorReporter.lastMessage, A06UserScreenActivity.this, 1, null);
                        } catch (AppException err) {
                            err.printStackTrace();
                        }
                    } else {
                        String result = record.get("result");
                        if (result.equals("OK")) {
                            // OKの場合は、画面遷移
                            SessionUtil.putStringPref("session_Key", userRecord.sessionKey);
                            SessionUtil.endTime = new Date();
                            openScreen(activity);
                        } else {
                            // On a non-OK result only endTime is stamped; the stored "session_Key"
                            // is left unchanged.
                            SessionUtil.endTime = new Date();
                            openScreen(activity);
                        }
                    }
                }
            });
        } else {
            try {
                errorReporter.handleError("ERR0002", null, A06UserScreenActivity.this, "A06-1", "");
                new app.exam.ui.dialog.ErrorReporter(errorReporter.lastMessage, A06UserScreenActivity.this, 1, null);
            } catch (AppException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * super is not called, so the default back handling does not run and this screen stays open;
     * only the event is reported.
     */
    @Override
    public void onBackPressed() {
        int eventId;
        if (viewMode == 1) {
            eventId = 114;
        } else {
            eventId = 109;
        }
        app.errorreport.ErrorReporter.report(this, eventId, 0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The home key is reported as A066 and consumed, so super is not called for it.
        switch (keyCode) {
            // ホームキー押下時処理
            case KeyEvent.KEYCODE_HOME:
                app.errorreport.ErrorReporter.report(this, app.errorreport.ErrorReporter.EventCode.A066.ordinal(), 0, 0);
                return true;
        }

        // For every other key super runs first; a long press of the menu key is then reported as
        // handled whatever super returned.
        boolean keyDown = super.onKeyDown(keyCode, event);
        // メニューキーが長押しされた
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            // 処理をスキップ
            return true;
        }
        return keyDown;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // While any permission is missing the header is left untouched.
        if (!getMissingPermissions().isEmpty()) {
            return;
        }
        if (screenTimer != null) {
            // The header gets 1 when the window gains focus and 2 when it loses it.
            screenTimer.updateFinishButton(hasFocus ? 1 : 2);
        }
    }

    /**
     * 次の画面を開く
     */
    public void openScreen(Class<?> activity) {
        // finish() removes this screen, so going back from the opened one does not return here.
        nextIntent = new Intent(this, activity);
        startActivity(nextIntent);
        finish();
    }

    /**
     * Hands this screen and the screen to open after a renewed session to UpdateCheckTask.
     */
    public class AuthRequest implements AuthApi.AuthListener {
        /**
         * Holds the outer activity instance, so the renewal side can reach this screen.
         */
        public final A06UserScreenActivity activity = A06UserScreenActivity.this;
        /**
         * The same screen class that was passed to openAfterSessionCheck.
         */
        public final Class<?> target;

        public AuthRequest(Class<?> target) {
            this.target = target;
        }
    }
}
