/*
 * Sets up the process when the application starts: it reads DeviceId.deviceIdBytes and reports an
 * analytics event if that throws SecurityException, then stores the application context in a
 * static field. When EnumSupport.isGooglePlayChannel() is false it also registers a
 * high-importance notification channel. getTracker lazily builds one analytics Tracker that is
 * shared through a static field.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.support.EnumSupport;
import app.camera.util.AnalyticsReporter;
import app.camera.util.DeviceId;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class CustomApplication extends Application{
	
	/**アプリケーションのコンテキスト*/
	public static Context appContext; 
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// SecurityExceptionが発生するかを確認する。
		try {
			// Only SecurityException is caught, so any other failure while reading the bytes is
			// not handled here.
			byte[] crashTest = DeviceId.deviceIdBytes;
			
		} catch(java.lang.SecurityException e) {
			//脆弱性が見つかった場合にロギングをする。
			new AnalyticsReporter(this.getBaseContext()).sendScreenEvent(
					"unknown", "didNotResolve", "vulnerability of SecureManager", 0L);
			
		}
		// Set after the check, so code that runs during the check cannot read appContext yet.
		CustomApplication.appContext = this.getApplicationContext();
		
		if (!EnumSupport.isGooglePlayChannel()) {
			createNotificationChannel();
		}
	}

	/**
	 * 通知チャネル作成
	 */
	private void createNotificationChannel() {
		// 26未満では何もしない
		if (Build.VERSION_CODES.O > Build.VERSION.SDK_INT) {
			return;
		}

		// ID
		String channelId = "channel_id";
		// 重要度(高)
		int importance = NotificationManager.IMPORTANCE_HIGH;
		// チャネル名
		String channelName = "PUSH通知";

		NotificationManager notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);

		// A channel with this ID that already exists is left as it is, so changes below take
		// effect only when the channel is first created.
		if (notificationManager.getNotificationChannel(channelId) != null) {
			return;
		}

		NotificationChannel notificationChannel =
				new NotificationChannel(channelId, channelName, importance);

		// ロック画面での通知の表示設定
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

		// 通知チャネル登録
		notificationManager.createNotificationChannel(notificationChannel);
	}
	
	 /** The tracker. */
    public static Tracker analyticsTracker;

    /**
     * Synchronized so concurrent first calls build only one Tracker; later calls return the same
     * static instance.
     */
    public synchronized Tracker getTracker() {
        if (analyticsTracker == null) {
            GoogleAnalytics analytics  = GoogleAnalytics.getInstance(this);
            analyticsTracker = analytics.newTracker(R.xml.analytics_tracker);
            analyticsTracker.enableAdvertisingIdCollection(true);
        }
        return analyticsTracker;
    }
}
