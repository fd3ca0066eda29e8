/*
 * Handles the broadcast sent when a notification is tapped. It first deletes the session user's
 * stored exam rows and the ImageResult image folder, then picks the next screen. A notice record
 * matching the tapped ID opens the error notice screen; otherwise the stored user list decides
 * between login and user selection. The chosen activity is started in a new task, flagged as
 * launched from a notification.
 */
package com.google.firebase.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.BaseColumns;

import java.io.File;
import java.util.List;

import jp.ne.norvivel.chui.dortalio.camera.A01LoginActivity;
import jp.ne.norvivel.chui.dortalio.camera.A06UserScreenActivity;
import jp.ne.norvivel.chui.dortalio.camera.A07ErrorNoticeActivity;
import app.db.dao.ExamDao;
import app.db.dao.UserDao;
import app.exam.db.model.UserRecord;
import app.camera.util.SessionUtil;
import app.camera.util.FileUtils;
public class NotificationLaunchedReceiver extends BroadcastReceiver {
    @Override
    /**
     * 通知バーを選択時の処理
     */
    public void onReceive(Context context, Intent intent) {

        // A missing extra defaults to true, so only an intent that explicitly sets it to false is
        // ignored.
        if (intent.getBooleanExtra("extra_key_is_notification", true)) {

            // 選択したIDを取得
            long selectedId = intent.getLongExtra(BaseColumns._ID, -1L);

            // ユーザIDを取得
            long userId = SessionUtil.getLongPref("user_Id");

            // DB削除
            ExamDao userStore = new ExamDao(context);
            try {
                userStore.open();
                userStore.deleteByUser(userId);
            } finally {
                // Closing in finally releases the connection even if the delete throws.
                userStore.db.close();
            }

            // 画像格納フォルダを取得
            File resultDir = new File(FileUtils.getExternalRoot(context), "ImageResult");
            // 保存されているすべてのファイルを削除する
            FileUtils.deleteRecursive(resultDir);

            // NoticeListを検索して、その結果で画面遷移を行う
            Intent nextIntent = null;
            UserDao noticeStore = new UserDao(context);
            try {
                noticeStore.open();
                // 選択されたIDに対して紐づくnoticeListのレコードを検索する
                UserRecord noticeRecord = noticeStore.findById(selectedId);

                // NoticeListにレコードが存在すれば、エラー通知画面(A07)へ遷移
                if (noticeRecord != null){

                    nextIntent = new Intent(context, A07ErrorNoticeActivity.class);
                    nextIntent.putExtra(BaseColumns._ID, selectedId);
                    nextIntent.putExtra("member_code", noticeRecord.memberCode);

                    // Error code "95" sets notice type 1. Any other code sets type 0, including a
                    // missing one, since "95".equals(null) is false.
                    String errorCode = intent.getStringExtra("extra_key_content_error_code");

                    // エラーコードが95の場合、エラー画面でメッセージを変える
                    if ("95".equals(errorCode)) {
                        // 通知種別を注意喚起に設定
                        nextIntent.putExtra("extra_key_notice_type", 1);
                    } else {
                        // 通知種別を異常通知に設定
                        nextIntent.putExtra("extra_key_notice_type", 0);
                    }

                    // UserSessionに通知情報を格納
                    SessionUtil.saveMember(noticeRecord, context);

                // NoticeListにレコードが存在しない場合
                } else {
                    // UserListにデータが存在しなければ、ログイン画面(A01)へ遷移
                    List<?> userRecords = noticeStore.findAll();

                    // If no users are stored, the user is sent to login. One or more stored users
                    // lead to user selection.
                    if (userRecords.isEmpty()) {
                        nextIntent = new Intent(context, A01LoginActivity.class);

                    // UserListにデータが存在すれば、ユーザ選択画面(A06)へ遷移
                    } else {
                        nextIntent = new Intent(context, A06UserScreenActivity.class);
                    }
                }

            } finally {
                // The connection is closed here even when a lookup throws, after the next screen
                // has been chosen.
                noticeStore.db.close();
            }

            //通知バーから起動するフラグ
            nextIntent.putExtra("extra_key_is_notification", true);
            // Every lookup branch assigns nextIntent, so it is non-null here. NEW_TASK is required
            // because a receiver's context is not an activity. CLEAR_TOP finishes any activities
            // above an existing instance of the target.
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(nextIntent);
        }
    }
}
