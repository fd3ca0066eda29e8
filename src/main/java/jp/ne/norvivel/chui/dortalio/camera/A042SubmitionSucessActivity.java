/*
 * Shows the screen that confirms an answer submission, and cleans up once permissions are ready.
 * It picks a layout, header colour, texts and buttons from the app_Cd and speaking_flg
 * preferences. It then deletes this user's exam rows, and every speaking row when speaking_flg is
 * "1", empties the result and log folders, and reports an event. For app_Cd "2" it shows a date
 * three days ahead and wires three link buttons. When isGooglePlayChannel is false, it updates
 * RateManager's counters in the "android_rate_pref_file" preferences and may show a rating dialog.
 * Clicks go through onClick, and window focus changes reach the QuickMenuHeader that setup
 * creates.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.dortalio.ui.SessionCheckActivity;
import app.db.dao.ExamDao;
import app.db.dao.SpeakingInfoDao;
import app.answer.submit.QuickMenuHeader;
import app.errorreport.ErrorReporter;
import app.camera.util.DeviceConfig;
import app.camera.util.FileUtils;
import app.camera.util.SessionUtil;
import app.support.EnumSupport;
import app.media.util.AppUtils;

import java.io.File;
import app.rating.RateDialogConfig;
import app.rating.RateDialogListener;
import app.rating.RateLaterListener;
import app.rating.RateManager;
import app.rating.RateNowListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

/**
 * A04-2. Camera Application.
 */
public class A042SubmitionSucessActivity extends SessionCheckActivity implements View.OnClickListener
{
	/** Object Database. */
	public ExamDao dbHelper = null;

	/** Object Database. For Speaking*/
	public SpeakingInfoDao speakingDbHelper = null;

	/** Separated folder for exam results.*/
	public File examResultDir;

	public File audioExamResultDir;
	
	/** Separated folder for log data. */
	public File errorLogDir;

	//the QuickMenuHeader to detect changes in Device focus.
	public QuickMenuHeader focusWatcher;

	@Override
	public void onPermissionsReady(Bundle savedInstanceState)
	{
		// Without a stored mem_Code nothing below runs: no layout, no cleanup, no event report,
		// and focusWatcher stays null, which onWindowFocusChanged checks before using it.
		if (null == SessionUtil.getStringPref("mem_Code")) return;


		// Only app_Cd "2" gets this layout, and the block further down that also requires "2"
		// looks up txtRtnDateMonth, txtRtnDateDay and three image buttons from it.
		if("2".equals(SessionUtil.getStringPref("app_Cd"))){
			this.setContentView(R.layout.a042_submition_sucess_shozemi);
		}else {
			this.setContentView(R.layout.a042_submition_sucess);
		}

		SessionUtil.saveScreenId(this, "A04-2");

		View textViewHeader = this.findViewById(R.id.tvTitle);

		// Any app_Cd other than "0", "3" or "1" keeps the header background that the layout
		// defines.
		if("0".equals(SessionUtil.getStringPref("app_Cd"))){//chuzemi
			textViewHeader.setBackgroundResource(R.color.headerBarTxtBackChuzemi);
		}else if("3".equals(SessionUtil.getStringPref("app_Cd"))){//chumoshi
			textViewHeader.setBackgroundResource(R.color.headerBarTxtBackChumoshi);
		}else if("1".equals(SessionUtil.getStringPref("app_Cd"))){//kozemi
			textViewHeader.setBackgroundResource(R.color.headerBarTxtBackKozemi);
		}
		try
		{
			//set button close.
			((Button) this.findViewById(R.id.btnClose)).setOnClickListener(this);
			// For app_Cd "3" the high-school button is shown only when speaking_flg is not "1",
			// and hidden otherwise. For any other app_Cd, only the top text changes, and only when
			// speaking_flg is "1".
			if("3".equals(SessionUtil.getStringPref("app_Cd"))) {
				if(! "1".equals(SessionUtil.getStringPref("speaking_flg"))) {
					//set button regist high school.
					Button btnRegistHighSchool = (Button) this.findViewById(R.id.btnRegistHighSchool);
					btnRegistHighSchool.setOnClickListener(this);
					btnRegistHighSchool.setVisibility(View.VISIBLE);
					//Set Textview title content.
					((TextView) this.findViewById(R.id.tvTitle)).setText(R.string.d04_a04_02_title_chu_moshi);
					//Set Textview content top.
					((TextView) this.findViewById(R.id.tvContentTop)).setText(R.string.d04_a04_02_content_top_chu_moshi);
				}else {
					Button btnRegistHighSchool = (Button) findViewById(R.id.btnRegistHighSchool);
					btnRegistHighSchool.setOnClickListener(this);
					btnRegistHighSchool.setVisibility(View.GONE);
					((TextView) findViewById(R.id.tvTitle)).setText(R.string.d04_a04_02_title);
					((TextView) findViewById(R.id.tvContentTop)).setText(R.string.d04_a04_02_content_top_speaking);
				}
			} else if("1".equals(SessionUtil.getStringPref("speaking_flg"))) {
				//Set Textview content top.
				((TextView) this.findViewById(R.id.tvContentTop)).setText(R.string.d04_a04_02_content_top_speaking);
			}

			// The static DeviceConfig.mode is reset to 0 every time this screen passes the
			// mem_Code check and reaches this point.
			DeviceConfig.mode = 0;

			//initiate object database, and open it.
			dbHelper = new ExamDao(this);
			// Each database is opened, cleared and closed through its helper field, in that order.
			// The speaking table is emptied completely, but the exam table loses only the rows for
			// the stored user_Id.
			dbHelper.open();

			if( "1".equals(SessionUtil.getStringPref("speaking_flg"))) {
				speakingDbHelper = new SpeakingInfoDao(this);
				speakingDbHelper.open();
				//delete all data from table.
				speakingDbHelper.deleteAll();
				speakingDbHelper.helper.close();
			}
			//Delete this user's data from table.
			dbHelper.deleteByUser(SessionUtil.getLongPref("user_Id"));
			dbHelper.helper.close();

			//create separated folder.
			examResultDir = new File(FileUtils.getExternalRoot(this), "ExamResult");
			// Only File paths are built here, all under the same external root. clearDirExceptLog
			// then works on each of the three folders.
			errorLogDir = new File(FileUtils.getExternalRoot(this), "ErrorLog");

			//Speaking json
			audioExamResultDir = new File(FileUtils.getExternalRoot(this), "AudioExamResult");

			//clear the separated folders.
			FileUtils.clearDirExceptLog(examResultDir);
			FileUtils.clearDirExceptLog(errorLogDir);
			FileUtils.clearDirExceptLog(audioExamResultDir);

			//create the QuickMenuHeader used to watch focus changes.
			this.focusWatcher = new QuickMenuHeader(this, SessionUtil.getStringPref("app_Cd"));

			SessionUtil.showHeader(this);

		} catch (Exception ex) {
			// Any setup failure is printed and swallowed, so the A0421 report and the rest of
			// onPermissionsReady still run.
			ex.printStackTrace();
		}

		ErrorReporter.report(this, ErrorReporter.EventCode.A0421.ordinal(), 0, 0);


		if("2".equals(SessionUtil.getStringPref("app_Cd"))){
			TextView txtRtnDateMonth = ((TextView) findViewById(R.id.txtRtnDateMonth));
			TextView txtRtnDateDay = ((TextView) findViewById(R.id.txtRtnDateDay));

			Date currentDate = new Date(System.currentTimeMillis());

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(currentDate);

			// Calendar.MONTH is zero-based, hence the +1. Adding 3 days rolls over month ends:
			// three days after the 30th of a 31-day month gives month+1 and day 2, shown as "02".
			calendar.add(Calendar.DATE, 3);

			txtRtnDateMonth.setText(String.format("%02d", (calendar.get(Calendar.MONTH)+1)) );
			txtRtnDateDay.setText(String.format("%02d", (calendar.get(Calendar.DAY_OF_MONTH))) );

			((ImageButton) this.findViewById(R.id.imgbtnReturnMail)).setOnClickListener(this);
			((ImageButton) this.findViewById(R.id.imgbtnChallengeWeb)).setOnClickListener(this);
			((ImageButton) this.findViewById(R.id.imgbtnChallengeTouch)).setOnClickListener(this);
		}


		//アプリレートダイアログ表示
		if(!EnumSupport.isGooglePlayChannel()) {

			// The default preferences hold app_rate_launch_times, this screen's own launch
			// threshold. It is 1 when unset, and the dialog buttons below set it to 5 or back to
			// 1.
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(A042SubmitionSucessActivity.this);

			// app: show rate dialog if meets conditions
			RateManager rateManager = RateManager.getInstance(this);
			// The thresholds are set on the RateManager singleton before the check below reads
			// them back through RateManager.instance.
			rateManager.daysThreshold = 0;

			int eventEditText = sharedPref.getInt("app_rate_launch_times", 1);
			rateManager.launchThreshold = eventEditText;
			rateManager.eventThreshold = 1;

			RateDialogConfig rateConfig = rateManager.config;
			rateConfig.titleId = R.string.a042_rate_dialog_title;
			rateConfig.messageId = R.string.a042_rate_dialog_message;
			rateConfig.cancelButtonId = R.string.a042_rate_dialog_later_button;
			rateConfig.noButtonId = R.string.a042_rate_dialog_never_button;
			rateConfig.okButtonId = R.string.a042_rate_dialog_ok_button;


			// On the positive button the listener marks the rating as agreed, removes the install
			// date and launch count so that counting restarts, and raises the launch threshold to
			// 5. The neutral button resets the threshold to 1, and the negative button marks the
			// rating as not agreed.
			RateDialogListener listener = new RateDialogListener() {

				/**
				 * button click listener
				 * @param whichButton which button is choosed
				 */
				@Override
				public void onClickButton(int whichButton) {
					if (whichButton == DialogInterface.BUTTON_POSITIVE) {
						RateManager clickedRate = RateManager.getInstance(A042SubmitionSucessActivity.this);
						AppUtils.setRateDialogAgreed(clickedRate.context, true);
						SharedPreferences.Editor rateEditor = clickedRate.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
						rateEditor.remove("android_rate_install_date");
						rateEditor.remove("android_rate_launch_times");
						rateEditor.apply();
						sharedPref.edit().putInt("app_rate_launch_times", 5).apply();
					} else if (whichButton == DialogInterface.BUTTON_NEUTRAL) {
						sharedPref.edit().putInt("app_rate_launch_times", 1).apply();
					} else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
						AppUtils.setRateDialogAgreed(RateManager.getInstance(A042SubmitionSucessActivity.this).context, false);
					}
				}
			};

			// The listener is kept only as a weak reference, which is read back when the dialog is
			// built.
			rateConfig.callbackRef = new WeakReference<RateDialogListener>(listener);

			// record the install date and count this launch
			Context rateContext = rateManager.context;
			// The install date is written only when it is absent or 0, so later visits keep the
			// first recorded time.
			if (rateContext.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L) {
				SharedPreferences.Editor installEditor = rateContext.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
				installEditor.putLong("android_rate_install_date", new Date().getTime());
				installEditor.apply();
			}
			// Each pass through this screen adds one to the launch counter. For example, an unset
			// counter becomes 1, which already meets the default threshold of 1.
			int launchTimes = rateContext.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0) + 1;
			SharedPreferences.Editor launchEditor = rateContext.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
			launchEditor.putInt("android_rate_launch_times", launchTimes);
			launchEditor.apply();

			// show the dialog when every condition is met
			RateManager rateInstance = RateManager.instance;
			// The thresholds and preferences are read from RateManager.instance rather than from
			// the local rateManager.
			SharedPreferences ratePref = rateInstance.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
			// The dialog shows only if all four hold: the agree flag (true when unset), a launch
			// count at least the threshold, and both isOlderThanDays checks on the install date and the
			// remind interval.
			if (ratePref.getBoolean("android_rate_is_agree_show_dialog", true)
					&& ratePref.getInt("android_rate_launch_times", 0) >= rateInstance.launchThreshold
					&& RateManager.isOlderThanDays(ratePref.getLong("android_rate_install_date", 0L), rateInstance.daysThreshold)
					&& RateManager.isOlderThanDays(ratePref.getLong("android_rate_remind_interval", 0L), rateInstance.eventThreshold)) {
				// The dialog is not built when the activity is already finishing.
				if (!isFinishing()) {
					RateDialogConfig dialogConfig = rateInstance.config;
					AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
					builder.setMessage(getString(dialogConfig.messageId));
					builder.setTitle(getString(dialogConfig.titleId));
					// The dialog cannot be cancelled, so the user has to pick one of its three
					// buttons to close it.
					builder.setCancelable(false);
					Reference<RateDialogListener> callbackRef = dialogConfig.callbackRef;
					RateDialogListener callback;
					// The callback is null if no reference was set or if the referenced listener
					// has been cleared; the button listeners then receive null.
					if (callbackRef != null) {
						callback = callbackRef.get();
					} else {
						callback = null;
					}
					builder.setPositiveButton(getString(dialogConfig.okButtonId), new RateNowListener(dialogConfig, this, callback));
					// The neutral and negative buttons both use RateLaterListener.
					builder.setNeutralButton(getString(dialogConfig.cancelButtonId), new RateLaterListener(this, callback));
					builder.setNegativeButton(getString(dialogConfig.noButtonId), new RateLaterListener(this, callback));
					builder.create().show();
				}
			}
		}

	}

	@Override
	public void onPermissionsPaused(){
		// A0424 is reported only when the app has gone to the background, but the session receiver
		// is unregistered on every pause.
		if(SessionUtil.isAppInBackground(this)){
			ErrorReporter.report(this, ErrorReporter.EventCode.A0424.ordinal(), 0, 0);
		}
		//unregister receiver.
		unregisterReceiver(this.sessionReceiver);
	}


	/**
	 * super is not called, so the back key only reports A0423 and the screen stays open.
	 */
	@Override
	//on back key pressed.
	public void onBackPressed() {
		//Output log.
		ErrorReporter.report(this, ErrorReporter.EventCode.A0423.ordinal(), 0, 0);
	}

	//on click event for all views in this screen.
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// The screen finishes itself and then opens the camera screen. An exception from
			// either step is printed and the switch continues.
			case R.id.btnClose:
				try
				{
					//output log.
					ErrorReporter.report(this, ErrorReporter.EventCode.A0422.ordinal(), 0, 0);

					//go to Return to camera screen.
					this.finish();
					Intent intent  = new Intent(this, A02CameraActivity.class);

					this.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// On the channel where isGooglePlayChannel is true, a kill-app broadcast is sent with
			// HOME_APP as its destination. Otherwise a fixed web page opens in a viewer.
			case R.id.btnRegistHighSchool:
				if (EnumSupport.isGooglePlayChannel()) {
					Intent intentKill = new Intent("chuzemi_device.KILL_APP_ACTION");
					intentKill.putExtra("outerAppDestination", "HOME_APP");
					sendBroadcast(intentKill);
				}else {
					Uri uri = Uri.parse("https://portal.example/kw/member/shiboukoureg/top.do");
					Intent _intent = new Intent(Intent.ACTION_VIEW, uri);
					this.startActivity(_intent);
				}
				break;

			// Each image button opens the address held in its string resource through ACTION_VIEW.
			case R.id.imgbtnReturnMail:
				Uri uri1 = Uri.parse(getString(R.string.d04_a04_02_url_mail_magagine));
				Intent _intent1 = new Intent(Intent.ACTION_VIEW, uri1);
				this.startActivity(_intent1);
				break;

			case R.id.imgbtnChallengeWeb:
				Uri uri2 = Uri.parse(getString(R.string.d04_a04_02_url_challenge_web));
				Intent _intent2 = new Intent(Intent.ACTION_VIEW, uri2);
				this.startActivity(_intent2);
				break;

			case R.id.imgbtnChallengeTouch:
				Uri uri3 = Uri.parse(getString(R.string.d04_a04_02_url_challenge_touch));
				Intent _intent3 = new Intent(Intent.ACTION_VIEW, uri3);
				this.startActivity(_intent3);
				break;
		}

	}

	@Override
	//On key pressed event.
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The HOME key is consumed after reporting A0424, so super never sees it.
		if(keyCode == KeyEvent.KEYCODE_HOME)
		{
			ErrorReporter.report(this, ErrorReporter.EventCode.A0424.ordinal(), 0, 0);
			return true;
		}
		// super runs first so that its handling still happens; a long press of the menu key is
		// then reported as consumed whatever super returned.
		boolean isConsume =  super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			// Prevent showing up of popup menu, when click is hold
			return true;
		} else {
			return isConsume;
		}
	}



	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The header is updated only when no permission is missing and mem_Code exists. Status 1
		// means the window has focus and status 2 means it lost focus.
		if(this.getMissingPermissions().isEmpty()){
			if(SessionUtil.getStringPref("mem_Code")!=null && this.focusWatcher!=null){
				int status = 1;
				if(!hasFocus){
					status = 2;
				}
				this.focusWatcher.updateBackgrounds(status, SessionUtil.getStringPref("app_Cd"));
			}
		}
	}

}
