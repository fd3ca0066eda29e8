package com.google.firebase.fcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import b.d.a.h_2;
import b.d.a.l;

import c.b.a.b.l.d_2;
import c.b.a.b.l.i_2;
import c.b.a.b.l.j_2;
import app.media.util.n;
import app.media.util.v0;

import app.camera.util.DeviceConfig;
import app.db.dao.UserDao;
import app.exam.db.DbVersionChecker;
import app.exam.db.model.UserRecord;
import app.push.GcmHelper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.ne.norvivel.chui.dortalio.camera.HomeActivity;

import me.pqpo.smartcropperlib.R;

/**
 * Receives FCM messages and tokens and shows notifications.
 */
public class FCMMessagingManager extends FirebaseMessagingService {
    public static final String TAG = FCMMessagingManager.class.getSimpleName();

    /**
     * 通知を生成
     *
     * @param context
     *            Context
     * @param message
     *            プッシュ・メッセージ定型文
     * @param memberCode
     *            会員コード
     * @param uId
     *            uId
     * @param errorCode
     *            errorCode
     * @return Notification
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public static Notification buildNotification(Context context, String message, String memberCode, long uId, String errorCode) {
        // Incremented before use, so every notification gets its own request code. With
        // FLAG_UPDATE_CURRENT, a reused code would overwrite the extras of an earlier pending
        // notification.
        notificationCount++;
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("extra_key_is_notification", true);
        intent.putExtra("extra_key_content_error_code", errorCode);
        intent.putExtra("member_code", memberCode);
        intent.putExtra("_id", uId);
        // Side effect: sets the static member code as soon as the notification is built, before
        // the user taps it.
        DeviceConfig.lastCode = memberCode;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationCount, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String contentTitle = context.getString(R.string.app_name);
        Notification notification;
        long when = System.currentTimeMillis();


        // From API 26 a notification needs a channel id. Below that, the builder gets null. Both
        // branches otherwise set the same fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            h_2 notificationBuilder = new h_2(context, "channel_id");
            notificationBuilder.f = pendingIntent;
            notificationBuilder.e(contentTitle);
            notificationBuilder.d(message);
            notificationBuilder.r.tickerText = h_2.b(message);
            notificationBuilder.r.icon = jp.ne.norvivel.chui.dortalio.camera.R.drawable.alert;
            notificationBuilder.r.when = when;
            notification = notificationBuilder.a();
        } else {
            h_2 notificationBuilder = new h_2(context, null);
            //noinspection deprecation
            notificationBuilder.f = pendingIntent;
            notificationBuilder.e(contentTitle);
            notificationBuilder.d(message);
            notificationBuilder.r.tickerText = h_2.b(message);
            notificationBuilder.r.icon = jp.ne.norvivel.chui.dortalio.camera.R.drawable.alert;
            notificationBuilder.r.when = when;
            notification = notificationBuilder.a();
        }
        // Auto-cancel removes the notification when it is tapped. Sound and vibration are ORed in,
        // so defaults the builder already set are kept.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
        notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
        return notification;
    }

    /**
     * リフレッシュ・トークン
     *
     * @param context
     *            Context
     */
    @Deprecated
    public static void refreshToken(Context context) {
        // Does nothing unless a legacy registration id is still stored.
        if (!GcmHelper.hasRegistrationId(context)) {
            return;
        }
        v0 store = FirebaseMessaging.b_4;
        FirebaseMessaging firebaseMessaging;
        synchronized (FirebaseMessaging.class) {
            firebaseMessaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
        }
        c.b.b.s.a.a_2 instanceIdInternal = firebaseMessaging.f;
        i_2<String> tokenTask;
        // When f is set, the token comes from it. Otherwise the task is completed by a job run on
        // executor l.
        if (instanceIdInternal != null) {
            tokenTask = instanceIdInternal.b();
        } else {
            j_2 taskSource = new j_2<>();
            firebaseMessaging.l.execute(new n(firebaseMessaging, taskSource));
            tokenTask = taskSource.a;
        }
        tokenTask.b(new d_2<String>() {
            @Override
            public void a(i_2<String> task) {
                // A null token is dropped. Saving runs on its own thread so the task listener is
                // not held by the synchronized saveToken.
                if (task.h() != null) {
                    final String token = task.h();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FCMMessagingManager.saveToken(context, token);
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * GCMトークンを保存
     *
     * @param context
     *            Context
     * @param token
     *            FCMトークン
     */
    public static synchronized void saveToken(Context context, String token) {
        // Null or empty tokens are ignored and nothing is written.
        if (token == null || token.isEmpty()) {
            return;
        }
        String oldToken = GcmHelper.getFcmToken(context);
        // Proceeds when the token changed or a legacy registration id remains. The same token with
        // no legacy id is a no-op.
        if (!token.equals(oldToken) || GcmHelper.hasRegistrationId(context)) {
            // 初回トークンはそのまま保存、それ以外は更新結果に従う
            boolean tokenAccepted = true;
            // The first token, with no old token and no legacy id, is stored directly. Otherwise
            // GcmHelper.sendTokenToServer decides. On false, nothing is written and the old token stays.
            if ((oldToken != null && !oldToken.isEmpty()) || GcmHelper.hasRegistrationId(context)) {
                tokenAccepted = GcmHelper.sendTokenToServer(context, token, oldToken);
            }
            if (!tokenAccepted) {
                return;
            }
            // commit() writes the registration id marker synchronously. The token itself is then
            // written with apply(), asynchronously.
            SharedPreferences.Editor editor = context.getSharedPreferences("prefMyGCM", 0).edit();
            editor.putString("currentRegistrationId", "gcm_was_deleted");
            editor.commit();
            SharedPreferences.Editor editor2 = context.getSharedPreferences("prefMyGCM", 0).edit();
            editor2.putString("fcm_token_key", token);
            editor2.apply();
        }
    }

    @Override
    public void f(RemoteMessage remoteMessage) {
        remoteMessage.b_4.getString("from");
        // Messages without a data payload produce no broadcast and no notification.
        if (remoteMessage.b().size() > 0) {
            new StringBuilder("onMessageReceived: Message data payload").append(remoteMessage.b()).toString();
            // Missing keys come back as null and are passed on unchanged.
            String memberCode = remoteMessage.b().get("user_name");
            String errorCode = remoteMessage.b().get("content_error_code");
            String alert = remoteMessage.b().get("alert");
            Intent intent = new Intent("pushnotifications.DISPLAY_MESSAGE");
            intent.putExtra("user_name", memberCode);
            intent.putExtra("content_error_code", errorCode);
            sendBroadcast(intent);
            // The database version is checked, and reset if below 2.0, before the user lookup.
            DbVersionChecker checker = new DbVersionChecker(this);
            if (checker.isVersionBelow("2.0")) {
                checker.resetForVersion2();
            }
            UserDao userDao = new UserDao(this);
            UserRecord userRecord;
            // Any lookup failure counts as no user. The helper is closed in every case.
            try {
                userDao.open();
                userRecord = userDao.findByMemberCode(memberCode);
            } catch (Exception e) {
                userRecord = null;
            } finally {
                userDao.dbHelper.close();
            }
            long uId;
            if (userRecord != null) {
                uId = userRecord.userId;
            } else {
                // -1 marks "no matching user" in the notification's "_id" extra.
                uId = -1L;
            }

            // buildNotification increments notificationCount, so the id used below equals that
            // notification's request code.
            Notification notification = buildNotification(this, alert, memberCode, uId, errorCode);
            // API 26+ posts directly. Below that, a notification flagged for the side channel is
            // queued there and any system notification with the same id is cancelled. Otherwise it
            // is posted normally.
            if (Build.VERSION.SDK_INT >= 26) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationCount, notification);
            } else {
                l notificationManagerCompat = new l(this);
                int i = notificationCount;
                Bundle bundle = notification.extras;
                boolean useSideChannel = false;
                if (bundle != null && bundle.getBoolean("android.support.useSideChannel")) {
                    useSideChannel = true;
                }
                if (useSideChannel) {
                    l.a_2 task = new l.a_2(getPackageName(), i, null, notification);
                    synchronized (l.d) {
                        if (l.e == null) {
                            l.e = new l.c_2(getApplicationContext());
                        }
                        l.e.c_4.obtainMessage(0, task).sendToTarget();
                    }
                    notificationManagerCompat.g.cancel(null, i);
                } else {
                    notificationManagerCompat.g.notify(null, i, notification);
                }

            }
        }
    }

    @Override
    public void e() {

    }

    @Override
    public void h(String token) {
        Looper.prepare();
        saveToken(this, token);
    }

    //通知数量を保存
    public static int notificationCount = 0;
}
