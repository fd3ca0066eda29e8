/*
 * Asks the user whether to receive push notifications and saves the answer. "No" saves the choice
 * straight away. "Yes" saves it only when notifications are already enabled at the system level;
 * otherwise it opens the app's system settings and checks again when the user returns. Saving
 * loads the current user record, passes the choice to SessionHelper.requestSession, and on success
 * stores the notify flag and a guidance-shown flag and then finishes on the main thread. Finishing
 * opens the tutorial screen unless the launching intent says not to.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.dortalio.ui.SessionCheckActivity;
import app.db.dao.UserDao;
import app.exam.db.model.UserRecord;
import app.exam.error.AppException;
import app.errorreport.ErrorReporter;
import app.answer.submit.QuickMenuHeader;
import app.camera.util.SessionUtil;
import app.common.session.SessionHelper;
import app.support.EnumSupport;
import app.media.util.AppUtils;

public class A014NotifyGuidanceActivity extends SessionCheckActivity {

    public static final String TAG = A014NotifyGuidanceActivity.class
            .getSimpleName();

    public QuickMenuHeader quickMenuHeader = null;

    @SuppressWarnings("rawtypes")
    @Override
    public void onPermissionsReady(Bundle savedInstanceState) {

        setContentView(R.layout.a01_4_push_guidance);

        // The same app code picks the header colour below and is passed to the quick menu header.
        String appMode = SessionUtil.getStringPref("app_Cd");

        quickMenuHeader = new QuickMenuHeader(this, appMode);
        quickMenuHeader.disableButtons();
        SessionUtil.showHeader(this);

        // アプリ種別ごとにヘッダーの背景色を切り替える
        switch (appMode) {
        // Codes "0" to "3" each choose a header colour; any other code keeps the layout's default
        // background.
        case "0":
            findViewById(R.id.a014_header).setBackgroundResource(
                    R.color.headerBarTxtBackChuzemi);
            break;
        case "1":
            findViewById(R.id.a014_header).setBackgroundResource(
                    R.color.headerBarTxtBackKozemi);
            break;
        case "2":
            findViewById(R.id.a014_header).setBackgroundResource(
                    R.color.headerBarTxtBackShozemi);
            break;
        case "3":
            findViewById(R.id.a014_header).setBackgroundResource(
                    R.color.headerBarTxtBackChumoshi);
            break;
        }

        // getColor returns an ARGB int, so an opaque 0xFFCC0000 becomes "ffcc0000", and dropping
        // the first two characters leaves "cc0000" for an HTML colour.
        String redcolorHex = Integer.toHexString(getResources().getColor(
                R.color.txtRedColor));
        // 先頭のアルファ値を除く
        redcolorHex = redcolorHex.substring(2, redcolorHex.length());

        TextView txtView = (TextView) findViewById(R.id.a014_txt_1_view);
        // The string resource is formatted with the same hex value for both arguments, then parsed
        // as HTML so the marked text shows in red.
        txtView.setText(Html.fromHtml(getString(R.string.a01_4_txt_1,
                redcolorHex, redcolorHex)));

        findViewById(R.id.push_yes).setOnClickListener(onYesClick);

        findViewById(R.id.push_no).setOnClickListener(onNoClick);

    }

    public final View.OnClickListener onYesClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The system notification check decides whether the choice can be saved now or the
            // user must first enable notifications in settings.
            if (AppUtils.areNotificationsEnabled(v.getContext())) {
                applyNotifyChoice(v.getContext(), true);
            } else {
                Intent pushSettingIntent = new Intent();
                pushSettingIntent
                        .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package",
                        v.getContext().getPackageName(), null);
                pushSettingIntent.setData(uri);
                pushSettingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                pushSettingIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                // Request code 1 is the only one onActivityResult acts on.
                startActivityForResult(pushSettingIntent, 1);
            }
        }
    };

    public final View.OnClickListener onNoClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            applyNotifyChoice(v.getContext(), false);
        }
    };

    /**
     * Reads the user id from preferences, looks the user up, and hands the choice to the session
     * request. Any result is handled in the listener's callbacks.
     */
    public final void applyNotifyChoice(final Context context, final boolean btnYes) {
        UserRecord userRecord = null;
        UserDao dao = new UserDao(context);
        try {
            dao.open();
            // An exception here is swallowed, so userRecord stays null and the method returns
            // without feedback.
            userRecord = dao.findById(SessionUtil.getLongPref("user_Id"));
        } catch (Exception e) {

        } finally {
            // Closes the database whether or not the lookup succeeded.
            dao.db.close();
        }

        if (userRecord == null)
            return;

        SessionHelper.requestSession(context, userRecord, btnYes, new SessionHelper.SessionListener() {

            @Override
            public void onSuccess(Context context, UserRecord userRecord, boolean btnYes) {
                UserDao dao = new UserDao(context);
                try {
                    dao.open();
                    // Both flags are written while one connection is open. If either write throws,
                    // the method returns before finishing, so the screen stays up.
                    dao.setReturnNotifyFlg(userRecord.userId, btnYes);
                    dao.setGuidanceShownFlg(userRecord.userId, true);
                } catch (Exception e) {
                    // TODO: ログ挿入
                    return;
                } finally {
                    dao.db.close();
                }

                // UIスレッドに切り替える
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    // setResult and finish touch the activity, so they are posted to the main
                    // looper in case the callback runs on another thread.
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

            @Override
            public void onError(Context context, String errorCode, UserRecord userRecord, String errorMsg, boolean btnYes) {
                try {

                    int errorNo = EnumSupport.errorCodeOf(errorCode);

                    ErrorReporter.screenId = "A01_4";
                    // An error number of 0 is treated as an unknown code: nothing is reported, no
                    // dialog is shown, and the screen stays open.
                    if (errorNo != 0) {
                        String errorCodeStg = ErrorReporter.errorCode = EnumSupport.contentErrorName(errorNo);
                        // A single empty argument fills the placeholder in the error log message.
                        Object[] options = new Object[] { "" };
                        ErrorReporter.eventMessage = context.getString(
                                EnumSupport.errorLogResId(errorNo), options);

                        ErrorReporter.report(context, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);

                        new app.exam.ui.dialog.ErrorReporter(errorCodeStg,
                                A014NotifyGuidanceActivity.this, 1, null);
                        return;
                    }

                } catch (Exception ae) {
                    ae.printStackTrace();
                    return;
                }
                // 不明なエラーコード
                return;
            }
        });
    }

    @Override
    public void onDestroy() {

        // Removes the click listeners before the activity is destroyed, since the listeners are
        // inner objects that reference it.
        View buttonYes = findViewById(R.id.push_yes);
        if (buttonYes != null) {
            buttonYes.setOnClickListener(null);
        }

        View buttonNo = findViewById(R.id.push_no);
        if (buttonNo != null) {
            buttonNo.setOnClickListener(null);
        }

        super.onDestroy();
    }

    /*
     * 端末設定のアプリケーション詳細設定で、プッシュ通知の設定変更したときここにくる
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores results from any request other than the notification settings screen.
        if (requestCode != 1)
            return;

        // If notifications are still off, nothing is saved and the user can choose again.
        if (AppUtils.areNotificationsEnabled(this)) {
            applyNotifyChoice(this, true);
        }
    }

    /*
     * notes: the back key is ignored on this screen.
     * @see android.app.Activity#onBackPressed()
     */
    public void onBackPressed() {

    }

    /**
     * 前の画面に戻る時,チュートリアル表示に遷移する
     */
    @Override
    public void finish() {
        // Runs on every finish, including the one after a successful save, so the tutorial opens
        // next unless the extra is true.
        if (!getIntent().getBooleanExtra(
                "extra_not_goto_next_view_flg", false))
            startActivity(new Intent(this, A012TutorialActivity.class));

        super.finish();

    }
}
