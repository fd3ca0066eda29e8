/*
 * Screen base that, on each resume with nothing missing, registers a receiver for update notices
 * and starts CheckVersionService at most once per ten-minute window measured from
 * SessionUtil.startTime. When a notice arrives with a case other than annouce, it shows an alert
 * whose OK button logs the user out and opens the app's store page.
 */
package app.dortalio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.Date;

import app.camera.util.DialogUtils;
import app.camera.util.SessionUtil;
import jp.ne.norvivel.chui.dortalio.camera.CheckVersionService;
import jp.ne.norvivel.chui.dortalio.camera.R;

/**
 * ユーザー共通画面。
 */
public class VersionCheckActivity extends BaseActivity {

	public String screenName = "A06UserScreenBase";

	@Override
	public void onPermissionsResumed() {

		IntentFilter updateFilter = new IntentFilter("jp.ne.norvivel.chui");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(updateReceiver, updateFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Earlier, only senders holding the app's signature permission reach it.
			this.registerReceiver(updateReceiver, updateFilter, getPackageName() + ".permission.APP_BROADCAST", null);
		}

		Intent serviceIntent;
		// No start time means the check always runs; otherwise it runs only when at least 600000
		// ms have passed, so 9 minutes after the start time it is skipped and 10 minutes after it
		// runs. startTime is not set here; UpdateProgressListener.onFinish sets it.
		if (SessionUtil.startTime == null) {
			serviceIntent = new Intent(this, CheckVersionService.class);
		} else {
			Date startTime = SessionUtil.startTime;
			Date now = new Date();
			if (now.getTime() - SessionUtil.startTime.getTime() < 10 * 60 * 1000) {
				return;
			}
			serviceIntent = new Intent(this, CheckVersionService.class);
		}
		this.startService(serviceIntent);
	}

	public BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without extras or without a case are ignored, as are annouce notices; the
			// alert shows msg, which may be null.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String type = bundle.getString("case");
				String msg = bundle.getString("msg");
				if (type != null && !type.equals("annouce")) {
					DialogUtils.showAlert(VersionCheckActivity.this, null, msg, getString(R.string.ok), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							SessionUtil.logout(VersionCheckActivity.this);
							Uri uri = Uri.parse("market://details?id=" + getPackageName());
							Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(goToMarket);
						}
					});
				}
			}
		}
	};
}
