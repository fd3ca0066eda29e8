/*
 * Receives Firebase Cloud Messaging data messages and tokens. For each data message,
 * onMessageReceived broadcasts the codes inside this app, looks the member up in the local user
 * database and posts a notification. Tapping it opens HomeActivity with the member code, error
 * code and user id. Tokens arrive through onNewToken or the deprecated refreshToken, and both end
 * in saveToken. saveToken writes the token to the "prefMyGCM" preferences, but except for a first
 * token it writes only after GcmHelper.sendTokenToServer accepts it. The static notificationCount
 * is shared by every notification as both its PendingIntent request code and its notification id.
 */
package com.google.firebase.fcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.camera.util.DeviceConfig;
import app.db.dao.UserDao;
import app.exam.db.DbVersionChecker;
import app.exam.db.model.UserRecord;
import app.push.GcmHelper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.ne.norvivel.chui.dortalio.camera.HomeActivity;

import jp.ne.norvivel.chui.dortalio.camera.R;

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
        // Incrementing first gives each notification a new number. The same value is the
        // PendingIntent request code and the notify id, so a new notification neither replaces an
        // earlier one nor overwrites its extras through FLAG_UPDATE_CURRENT.
        notificationCount++;
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("extra_key_is_notification", true);
        intent.putExtra("extra_key_content_error_code", errorCode);
        intent.putExtra("member_code", memberCode);
        intent.putExtra("_id", uId);
        // Side effect: the shared DeviceConfig.lastCode becomes this message's member code, even
        // before the user taps the notification.
        DeviceConfig.lastCode = memberCode;
        // FLAG_IMMUTABLE stops the receiving side from altering the intent's extras.
        // FLAG_UPDATE_CURRENT refreshes extras only when the request code matches an existing
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationCount, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String contentTitle = context.getString(R.string.app_name);
        Notification notification;
        long when = System.currentTimeMillis();


        // On API 26 and above the builder is given the channel id "channel_id". Older versions
        // pass no channel. Both branches then set the same title, text, ticker, icon and time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "channel_id");
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setContentTitle(contentTitle);
            notificationBuilder.setContentText(message);
            notificationBuilder.setTicker(message);
            notificationBuilder.setSmallIcon(jp.ne.norvivel.chui.dortalio.camera.R.drawable.alert);
            notificationBuilder.setWhen(when);
            notification = notificationBuilder.build();
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, null);
            //noinspection deprecation
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setContentTitle(contentTitle);
            notificationBuilder.setContentText(message);
            notificationBuilder.setTicker(message);
            notificationBuilder.setSmallIcon(jp.ne.norvivel.chui.dortalio.camera.R.drawable.alert);
            notificationBuilder.setWhen(when);
            notification = notificationBuilder.build();
        }
        // Auto-cancel removes the notification once it is tapped. The defaults add the system
        // sound and vibration on top of whatever the builder set.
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
    public static void refreshToken(final Context context) {
        // Does nothing unless GcmHelper reports a stored registration id.
        if (!GcmHelper.hasRegistrationId(context)) {
            return;
        }
        FirebaseMessaging firebaseMessaging;
        // Only the lookup of the FirebaseMessaging instance is done under the class lock.
        synchronized (FirebaseMessaging.class) {
            firebaseMessaging = FirebaseMessaging.getInstance();
        }
        Task<String> tokenTask = firebaseMessaging.getToken();
        tokenTask.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A failed task or a null token is dropped without a retry.
                if (task.isSuccessful() && task.getResult() != null) {
                    final String token = task.getResult();
                    // Runs saveToken on a new thread, so the token save, including any
                    // GcmHelper.sendTokenToServer call, does not run on the thread that delivers
                    // the completion callback.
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
        // Null or empty tokens are ignored. Because the method is static synchronized, calls from
        // onNewToken and the refresh thread run one at a time.
        if (token == null || token.isEmpty()) {
            return;
        }
        String oldToken = GcmHelper.getFcmToken(context);
        // Continues only if the token has changed or a registration id is still reported. For
        // example, with old "A", new "A" and no registration id, nothing happens. With old "A" and
        // new "B", the new token is sent along with "A".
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
            // First overwrites currentRegistrationId with the "gcm_was_deleted" marker using a
            // synchronous commit. The new token is then stored with an asynchronous apply.
            SharedPreferences.Editor editor = context.getSharedPreferences("prefMyGCM", 0).edit();
            editor.putString("currentRegistrationId", "gcm_was_deleted");
            editor.commit();
            SharedPreferences.Editor editor2 = context.getSharedPreferences("prefMyGCM", 0).edit();
            editor2.putString("fcm_token_key", token);
            editor2.apply();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();
        // Only messages with a non-empty data payload are handled. Other messages are ignored.
        if (remoteMessage.getData().size() > 0) {
            new StringBuilder("onMessageReceived: Message data payload").append(remoteMessage.getData()).toString();
            // The member code is read from the "user_name" key. It is used for the broadcast, the
            // database lookup and the notification extras.
            String memberCode = remoteMessage.getData().get("user_name");
            String errorCode = remoteMessage.getData().get("content_error_code");
            String alert = remoteMessage.getData().get("alert");
            Intent intent = new Intent("pushnotifications.DISPLAY_MESSAGE");
            // Setting the package limits the broadcast to receivers inside this app.
            intent.setPackage(getPackageName());
            intent.putExtra("user_name", memberCode);
            intent.putExtra("content_error_code", errorCode);
            sendBroadcast(intent);
            DbVersionChecker checker = new DbVersionChecker(this);
            // The database is reset for version 2.0 before it is read, if it is older.
            if (checker.isVersionBelow("2.0")) {
                checker.resetForVersion2();
            }
            UserDao userDao = new UserDao(this);
            UserRecord userRecord;
            // Any exception from opening the database or from the lookup is treated as "no such
            // member". The finally block closes the helper in both cases.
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
                // -1 is passed as the user id when no local record matches the member code.
                uId = -1L;
            }

            // The "alert" value becomes the notification text and ticker. The title is always the
            // app name.
            Notification notification = buildNotification(this, alert, memberCode, uId, errorCode);
            // API 26+ posts directly. Below that, NotificationManagerCompat posts it, through its
            // side channel when the notification asks for one.
            if (Build.VERSION.SDK_INT >= 26) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationCount, notification);
            } else {
                NotificationManagerCompat.from(this).notify(notificationCount, notification);
            }
        }
    }

    /**
     * Does nothing when the server reports that pending messages were deleted.
     */
    @Override
    public void onDeletedMessages() {

    }

    @Override
    public void onNewToken(String token) {
        // Gives the calling thread a Looper before saveToken runs. The null check matters because
        // Looper.prepare throws if the thread already has one.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        saveToken(this, token);
    }

    //通知数量を保存
    public static int notificationCount = 0;
}
