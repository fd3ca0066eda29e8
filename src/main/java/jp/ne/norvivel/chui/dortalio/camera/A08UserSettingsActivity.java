/*
 * Builds the user settings screen, where the signed-in user edits the nickname, picks one of four
 * app codes through four checkboxes that act as a single choice, turns return notifications on or
 * off, and can start account deletion. Pending edits are kept in a FieldStateHolder. The text
 * watcher and click handlers update it, the save path reads it, and onSaveInstanceState carries it
 * across recreation. Saving writes the nickname and app code to the local user table, then either
 * returns to A06UserScreenActivity, opens notification guidance, or first requests a session
 * carrying the notification choice. DeleteUserTask sends a device request in the background and,
 * on an "OK" reply, removes the user's local rows, agreed-version entry and image files.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.common.session.SessionHelper;
import app.media.util.AppUtils;

import app.dortalio.ui.ServiceErrorCallback;
import app.dortalio.ui.SessionCheckActivity;
import app.dortalio.ui.UserDeleteListener;
import app.dortalio.ui.UserSettingsDialogListener;
import app.dortalio.ui.UserSettingsDismissListener;
import app.db.dao.UserDao;
import app.exam.db.model.UserRecord;
import app.exam.error.AppException;
import app.exam.error.ErrorReporter;
import app.push.GcmHelper;
import app.answer.submit.DeviceRegistrar;
import app.answer.submit.QuickMenuHeader;
import app.camera.util.AppConfig;
import app.camera.util.DialogUtils;
import app.camera.util.FileUtils;
import app.camera.util.SessionUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	ユーザー設定画面
 *	ニックネームの編集、ゼミの選択、ユーザーの削除を行う。
 *
 */
public class A08UserSettingsActivity extends SessionCheckActivity implements View.OnClickListener {
	public static final String TAG = A08UserSettingsActivity.class.getSimpleName();
	public TextView nicknameView;
	public Button saveButton;
	public Button deleteButton;
	public EditText nicknameEditText;
	public CheckBox shozemiCheckBox;
	public CheckBox chuzemiCheckBox;
	public CheckBox chumoshiCheckBox;
	public CheckBox kozemiCheckBox;
	/**
	 * Pending edits; stays null until onPermissionsReady finds the user record, and the click and
	 * result handlers read it from then on.
	 */
	public FieldStateHolder stateHolder = null;

	public View notifyPanel;
	public ToggleButton notifyToggle;
	/**
	 * True when the stored user has finished notification guidance; only then can choosing app
	 * code "2" show notifyPanel.
	 */
	public boolean notifyPanelVisible = false;
	/**
	 * Holds the save-completion Runnable strongly while a session request is in flight (see the
	 * save branch).
	 */
	private Runnable pendingFinishAction;

	@Override
	public boolean isReady()
	{
		return false;
	}

	@Override
	public void onPermissionsReady(Bundle savedInstanceState) {

		// Without a member code in preferences the method returns before setContentView, so no
		// layout, listeners or stateHolder are set up.
		if(SessionUtil.getStringPref("mem_Code") == null)
		{
			return;
		}

		setContentView(R.layout.a08_user_settings);

		QuickMenuHeader quickMenuHeader = new QuickMenuHeader(A08UserSettingsActivity.this, SessionUtil.getStringPref("app_Cd"));
		quickMenuHeader.disableButtonsPartial();
		quickMenuHeader.hideTutorialButtons();

		final ImageView iconView = (ImageView) findViewById(R.id.koza_icon);
		final TextView headerView = (TextView) findViewById( R.id.zemi_backcolor );
		final TextView memberCodeView = (TextView) findViewById( R.id.member_code );
		nicknameView = (TextView) findViewById( R.id.nickname );
		nicknameView.setOnClickListener( this );

		shozemiCheckBox = (CheckBox) findViewById( R.id.check_shozemi );
		shozemiCheckBox.setOnClickListener( this );
		shozemiCheckBox.setChecked( false );

		chuzemiCheckBox = (CheckBox) findViewById( R.id.check_chuzemi );
		chuzemiCheckBox.setOnClickListener( this );
		chuzemiCheckBox.setChecked( false );

		chumoshiCheckBox = (CheckBox) findViewById( R.id.check_chumoshi );
		chumoshiCheckBox.setOnClickListener( this );
		chumoshiCheckBox.setChecked( false );

		kozemiCheckBox = (CheckBox) findViewById( R.id.check_kozemi );
		kozemiCheckBox.setOnClickListener( this );
		kozemiCheckBox.setChecked( false );

		deleteButton = (Button) findViewById( R.id.button_delete );
		deleteButton.setOnClickListener( this );

		saveButton = (Button) findViewById( R.id.button_save );
		saveButton.setOnClickListener( this );

		nicknameEditText = (EditText) findViewById( R.id.txt_nickname );
		nicknameEditText.setOnClickListener( this );
		// Enter on key-down hides the soft keyboard and consumes the event, so the key is not
		// passed on to the field.
		nicknameEditText.setOnKeyListener( new View.OnKeyListener() {
			public boolean onKey( View v, int keyCode, KeyEvent event ) {
				if( event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER ) {
					InputMethodManager imm =(InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow( nicknameEditText.getWindowToken(), 0 );
					return true;
				}
				else {
					return false;
				}
			}
		} );
		// Keeps the save button disabled while the nickname is empty and copies each edit into
		// stateHolder.
		nicknameEditText.addTextChangedListener( new TextWatcher() {
			public void afterTextChanged( Editable s ) {
				saveButton.setEnabled( s.length() > 0 );
				stateHolder.nickname = s.toString();
			}

			public void beforeTextChanged( CharSequence s, int start, int count,
											int after ) {
			}

			public void onTextChanged( CharSequence s, int start, int before,
										int count ) {
			}
		} );

		notifyPanel = findViewById( R.id.return_notify_settings_panel );
		notifyToggle = findViewById( R.id.btn_return_notify_receivable );
		notifyToggle.setOnClickListener( this );

		// Lookup errors are swallowed; a failed or missing lookup leaves user null, and the method
		// stops before stateHolder and the field values are set.
		UserDao userDao = new UserDao( this );
		UserRecord user = null;
		try {
			userDao.open();
			user = userDao.findById( SessionUtil.getLongPref( "user_Id" ) );
		}
		catch( Exception e ) {

		}
		finally {
			userDao.dbHelper.close();
		}

		if( user == null ) {
			return;
		}

		// 設定変更状態の復元
		if( savedInstanceState != null && savedInstanceState.containsKey( INSTANCE_STATE_FIELD_STATE_HOLDER ) ) {
			// After recreation the saved holder is reused; if the bundle held null, the branch
			// below builds a fresh one.
			stateHolder = savedInstanceState.getParcelable( INSTANCE_STATE_FIELD_STATE_HOLDER );
		}

		// 初期化
		if( stateHolder == null ) {
			// The second argument is the stored app code, which seeds both memberCode and appCode;
			// a stored flag of "1" starts notifications as on.
			stateHolder = new FieldStateHolder(
					user.nickName, user.appCd, "1".equals( user.returnNotifyFlg ) );
		}

		notifyPanelVisible = user.isNotifyGuidanceDone();

		// The panel shows only when the pending app code is "2" and guidance is done; for example,
		// a restored appCode "0" hides it even when notifyPanelVisible is true. The colours and
		// checked box below follow the session's app_Cd preference, not stateHolder.appCode, and
		// any code other than "2", "0" or "3" gets the kozemi styling.
		notifyPanel.setVisibility( "2".equals( stateHolder.appCode ) && notifyPanelVisible
				? View.VISIBLE
				: View.GONE );

		// 背景色の設定
		if( "2".equals( SessionUtil.getStringPref( "app_Cd" ) ) ) {
			headerView.setBackgroundResource( R.color.headerBarShozemi );
			iconView.setImageResource( R.drawable.user_element );
			shozemiCheckBox.setButtonDrawable( R.drawable.chk_shozemi );
			chuzemiCheckBox.setButtonDrawable( R.drawable.chk_shozemi );
			chumoshiCheckBox.setButtonDrawable( R.drawable.chk_shozemi );
			kozemiCheckBox.setButtonDrawable( R.drawable.chk_shozemi );
			shozemiCheckBox.setChecked( true );
			saveButton.setBackgroundResource( R.drawable.btn_orange_user_settings );
		}
		else if( "0".equals( SessionUtil.getStringPref( "app_Cd" ) ) ) {
			headerView.setBackgroundResource( R.color.headerBarChuzemi );
			iconView.setImageResource( R.drawable.user_middle );
			shozemiCheckBox.setButtonDrawable( R.drawable.chk_chuzemi );
			chuzemiCheckBox.setButtonDrawable( R.drawable.chk_chuzemi );
			chumoshiCheckBox.setButtonDrawable( R.drawable.chk_chuzemi );
			kozemiCheckBox.setButtonDrawable( R.drawable.chk_chuzemi );
			chuzemiCheckBox.setChecked( true );
			saveButton.setBackgroundResource( R.drawable.btn_green_user_settings );
		}
		else if( "3".equals( SessionUtil.getStringPref( "app_Cd" ) ) ) {
			headerView.setBackgroundResource( R.color.headerBarChumoshi );
			iconView.setImageResource( R.drawable.user_middle );
			shozemiCheckBox.setButtonDrawable( R.drawable.chk_chumoshi );
			chuzemiCheckBox.setButtonDrawable( R.drawable.chk_chumoshi );
			chumoshiCheckBox.setButtonDrawable( R.drawable.chk_chumoshi );
			kozemiCheckBox.setButtonDrawable( R.drawable.chk_chumoshi );
			chumoshiCheckBox.setChecked( true );
			saveButton.setBackgroundResource( R.drawable.btn_purple_user_settings );
		}
		else{
			headerView.setBackgroundResource( R.color.headerBarKozemi );
			iconView.setImageResource( R.drawable.user_hight );
			shozemiCheckBox.setButtonDrawable( R.drawable.chk_kozemi );
			chuzemiCheckBox.setButtonDrawable( R.drawable.chk_kozemi );
			chumoshiCheckBox.setButtonDrawable( R.drawable.chk_kozemi );
			kozemiCheckBox.setButtonDrawable( R.drawable.chk_kozemi );
			kozemiCheckBox.setChecked( true );
			saveButton.setBackgroundResource( R.drawable.btn_blue_user_settings );
		}

		nicknameView.setText( user.nickName );
		// Setting the text fires the watcher, so stateHolder.nickname becomes the stored nickname,
		// also when the holder was restored, and the save button is enabled if it is non-empty.
		nicknameEditText.setText( user.nickName );
		notifyToggle.setChecked( "1".equals( user.returnNotifyFlg ) );
		memberCodeView.setText( user.memberCode );
	}

	/**
	 * The four checkbox cases act as a radio group: each clears the other three and records its
	 * app code ("2", "0", "3" or "1") in stateHolder. Only the "2" box can reveal the notification
	 * panel.
	 */
	public void onClick( View view ) {
		long userId;
		UserDao userDao;
		switch( view.getId() ) {
			case R.id.check_shozemi:
				shozemiCheckBox.setChecked( true );
				chuzemiCheckBox.setChecked( false );
				chumoshiCheckBox.setChecked( false );
				kozemiCheckBox.setChecked( false );
				if( notifyPanelVisible ) {
					notifyPanel.setVisibility( View.VISIBLE );
				}
				stateHolder.appCode = "2";

				break;
			case R.id.check_chuzemi:
				shozemiCheckBox.setChecked( false );
				chuzemiCheckBox.setChecked( true );
				chumoshiCheckBox.setChecked( false );
				kozemiCheckBox.setChecked( false );
				notifyPanel.setVisibility( View.GONE );

				stateHolder.appCode = "0";

				break;
			case R.id.check_chumoshi:
				shozemiCheckBox.setChecked( false );
				chuzemiCheckBox.setChecked( false );
				chumoshiCheckBox.setChecked( true );
				kozemiCheckBox.setChecked( false );
				notifyPanel.setVisibility( View.GONE );

				stateHolder.appCode = "3";

				break;
			case R.id.check_kozemi:
				shozemiCheckBox.setChecked( false );
				chuzemiCheckBox.setChecked( false );
				chumoshiCheckBox.setChecked( false );
				kozemiCheckBox.setChecked( true );
				notifyPanel.setVisibility( View.GONE );

				stateHolder.appCode = "1";

				break;
			case R.id.button_delete:
				// Reports the delete event, then shows a confirm dialog whose left button gets a
				// UserDeleteListener bound to this user id and whose right button gets a
				// UserSettingsDialogListener.
				userId = SessionUtil.getLongPref( "user_Id" );

				//D06-A08 ユーザーの削除
				app.errorreport.ErrorReporter.report(this, app.errorreport.ErrorReporter.EventCode.A0611.ordinal(),  0,  0);

				UserSettingsDialogListener rightButton = new UserSettingsDialogListener(A08UserSettingsActivity.this);
				UserDeleteListener leftButton = new UserDeleteListener( A08UserSettingsActivity.this, userId );

				DialogUtils.showConfirm(A08UserSettingsActivity.this, null, getString(R.string.d06_a08_01_content)
						, getString(R.string.d06_a08_01_btn_right), rightButton
						, getString(R.string.d06_a08_01_btn_left), leftButton);
				break;
			case R.id.button_save:
				if( stateHolder == null ) {
					return;
				}

				// Snapshot of the holder that the whole save path below reads.
				final FieldStateHolder currentState = stateHolder;

				final Runnable finishAction = new Runnable() {
					@Override
					public void run() {
						openActivity( A06UserScreenActivity.class );
					}
				};

				userId = SessionUtil.getLongPref( "user_Id" );

				userDao = new UserDao( this );

				// Database errors during save are swallowed; both the early return and any
				// exception still pass through finally, which closes the helper.
				try {
					userDao.open();
					UserRecord user = userDao.findById( userId );

					if( user == null ) {
						return;
					}

					// A nickname match that belongs to a different user id blocks the save with an
					// alert; no match, or a match on this same user, lets the update go ahead.
					UserRecord names = userDao.findByNickName( currentState.nickname );

					if( names != null && names.userId != SessionUtil.getLongPref( "user_Id" ) ) {
						//もし既にニックネームが存在してアカウントが違う場合
						UserSettingsDismissListener errorListener = new UserSettingsDismissListener(A08UserSettingsActivity.this);
						DialogUtils.showAlert(A08UserSettingsActivity.this, "", getString(R.string.d01_a08_nickname_overlap_message)
								, getString(R.string.d01_a08_nickname_overlap_button), errorListener);
					}
					else {
						// ユーザーとNickName,AppCdの変更確定
						user = userDao.updateNickNameAndAppCd( userId, currentState.nickname,currentState.appCode );

						// After the update, app code "2" needs extra steps. Without finished
						// guidance, the user is saved to the session and
						// A014NotifyGuidanceActivity opens, and onActivityResult handles its
						// return. Otherwise a session request carries the notification choice. Any
						// other code goes straight back to the user screen.
						if( "2".equals( user.appCd ) ) {
							if (!user.isNotifyGuidanceDone()) {
								SessionUtil.saveMember(user, this);
								Intent intent = new Intent(this, A014NotifyGuidanceActivity.class);
								intent.putExtra("extra_not_goto_next_view_flg", true);
								startActivityForResult(intent, REQUEST_CODE_NOTIFY_GUIDANCE);
							}
							else {
								// ServiceErrorCallback receives only a WeakReference, so this
								// field keeps the Runnable reachable; without it the Runnable
								// could be garbage-collected before the callback reads it.
								pendingFinishAction = finishAction;
								WeakReference<Runnable> weakRunnable = new WeakReference<>(finishAction);
								ServiceErrorCallback callback = new ServiceErrorCallback( this, weakRunnable );
								SessionHelper.requestSession( this, user, currentState.notifyReceivable, callback );
							}
						}
						else {
							finishAction.run();
						}
					}
				}
				catch( Exception e ) {

				}
				finally {
					userDao.dbHelper.close();
				}

				break;

			case R.id.btn_return_notify_receivable:
				// The toggle state is recorded first. If it is now on but notifications are
				// disabled for the app, the app's system details settings open, and
				// onActivityResult turns the toggle back off if they are still disabled.
				stateHolder.notifyReceivable = notifyToggle.isChecked();

				if( notifyToggle.isChecked()
						&& !AppUtils.areNotificationsEnabled( view.getContext() ) ) {
					Intent intent = new Intent();
					intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
					intent.setData( Uri.fromParts( "package", view.getContext().getPackageName(), null ) );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.addFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
					startActivityForResult( intent, REQUEST_CODE_APPLICATION_DETAILS_SETTINGS );
				}

				break;
		}
	}

	/**
	 * ユーザーアカウントのローカル情報削除処理
	 *
	 */
	public class DeleteUserTask extends AsyncTask<Long, Void, String> {
		/**
		 * Non-cancelable spinner shown from onPreExecute until onPostExecute, so the user waits
		 * for the server reply.
		 */
		public ProgressDialog progressDialog;
		public ErrorReporter errorHandler = new ErrorReporter();
		/**
		 * Set in doInBackground from the first parameter and read again in onPostExecute to load
		 * and delete the same user.
		 */
		public long userId;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(A08UserSettingsActivity.this);
			progressDialog.setTitle(getString(R.string.d06_a08_02_now_delete));
			progressDialog.setMessage(getString(R.string.d06_a08_02_please_wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public String doInBackground(Long... params) {
			// Stays "OK" unless sendDeviceRequest returns something else. A null result tells
			// onPostExecute that the error was already reported, so it only dismisses the spinner.
			String result = "OK";

			try {
				userId = params[0];

				UserDao userDao = new UserDao(getApplicationContext());
				userDao.open();
				final UserRecord user = userDao.findById(userId);
				// The database is closed before the network call, so it is not held open while the
				// request runs.
				userDao.dbHelper.close();

				JSONObject json = new JSONObject();

				// The request is built from the current FCM token and the user's member code and
				// session key, with 2 as the last argument.
				DeviceRegistrar task
						= new DeviceRegistrar( json, A08UserSettingsActivity.this, GcmHelper.getFcmToken( A08UserSettingsActivity.this )
						, user.memberCode, user.sessionKey, 2 );

				String inret = task.sendDeviceRequest( A08UserSettingsActivity.this, user, true, true );

				if( !"OK".equals( inret ) ) {
					result = inret;
				}
			}
			catch (SSLException er) {
				// SSL failures are reported as ERR0043 and mapped to "SSL_ERROR", for which
				// onPostExecute shows errorHandler.lastMessage.
				try {
					errorHandler.handleError("ERR0043", null, A08UserSettingsActivity.this, "A06-1", "");
				}
				catch (Throwable t) {
					t.printStackTrace();
				}

				result = "SSL_ERROR";
			}
			catch (AppException er) {
				// Null marks the error as handled here, including its dialog.
				result = null;

				try {
					errorHandler.handleError(null, er, A08UserSettingsActivity.this, "A06-1", "");
					new app.exam.ui.dialog.ErrorReporter(er.errorMessage, A08UserSettingsActivity.this, 1, null);
				}
				catch (AppException er1) {
					er1.printStackTrace();
				}
			}

			return result;
		}

		@Override
		public void onPostExecute(String result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// A null result skips every branch below.
			if (result != null) {
				if (result.equals("OK")) {
					UserDao userDao = new UserDao(getApplicationContext());
					userDao.open();

					final UserRecord user = userDao.findById(userId);

					// Remove any agreed versions that we may have stored for this user
					AppConfig.getInstance();
					// Agreed versions are stored as a JSON object keyed by member code in the
					// prefKiyaku preferences. This user's entry is set to "" rather than removed,
					// and unreadable JSON is replaced by an empty object. Example:
					// {"M1":"a","M2":"b"} for member M1 becomes {"M1":"","M2":"b"}.
					Context applicationContext = getApplicationContext();
					String memberCode = user.memberCode;
					SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("prefKiyaku", Context.MODE_PRIVATE);
					String currentVersions = sharedPreferences.getString("currentVersions", new JSONObject().toString());
					JSONObject versions;
					try {
						versions = new JSONObject(currentVersions);
					} catch (JSONException e) {
						versions = new JSONObject();
					}
					try {
						versions.put(memberCode, "");
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("currentVersions", versions.toString());
						editor.commit();
					} catch (JSONException e) {
					}

					// Removes the user row together with that user's exams and error_exams rows.
					userDao.db.delete("users", "_id = " + userId, null);
					userDao.db.delete("exams", "user_id = '" + userId + "'", null);
					userDao.db.delete("error_exams", "user_id = '" + userId + "'", null);

					// ユーザーログイン情報の削除
					SessionUtil.clearSession();

					// 種類に関わらず画像ファイルは全て削除
					FileUtils.deleteRecursive(new File(FileUtils.getExternalRoot(A08UserSettingsActivity.this), "ImageResult"));
					SessionUtil.clearSession();
					// The users left after the delete decide the next screen. For example, with
					// two users before the delete, one remains and A06UserScreenActivity opens;
					// with none left, A01LoginActivity opens.
					List<UserRecord> userRecords = userDao.findAll();
					userDao.dbHelper.close();

					//ユーザーが一人もいない場合はログイン画面へ、いる場合はユーザー選択画面へ
					if (userRecords.size() == 0) {
						openActivity(A01LoginActivity.class);
					} else {
						openActivity(A06UserScreenActivity.class);
					}
				} else if ("SESSION_UPDATE_FAIDED".equals(result)) {
					// On "SESSION_UPDATE_FAIDED" the user is reloaded and sent through loginAgain.
					UserDao userDao = new UserDao(getApplicationContext());
					userDao.open();
					final UserRecord user = userDao.findById(userId);
					userDao.dbHelper.close();

					SessionUtil.loginAgain(A08UserSettingsActivity.this, user);
				} else if ("SESSION_UPDATE_ERROR".equals(result)) {
					// "SESSION_UPDATE_ERROR" shows the ERR0018 dialog.
					new app.exam.ui.dialog.ErrorReporter("ERR0018", A08UserSettingsActivity.this, 1, null);
				} else if (result.equals("SSL_ERROR")) {
					new app.exam.ui.dialog.ErrorReporter(errorHandler.lastMessage, A08UserSettingsActivity.this, 1, null);
				} else {
					// Any other reply is reported as ERR0015, with the reply itself as the detail,
					// and the handler's last message is shown.
					try {
						errorHandler.handleError("ERR0015", null, A08UserSettingsActivity.this, "A06-1", result);
						new app.exam.ui.dialog.ErrorReporter(errorHandler.lastMessage, A08UserSettingsActivity.this, 1, null);
					} catch (AppException er) {
						er.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Request codes that tell onActivityResult which of the two launched screens returned.
	 */
	private static final int REQUEST_CODE_APPLICATION_DETAILS_SETTINGS = 1;
	private static final int REQUEST_CODE_NOTIFY_GUIDANCE = 2;

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

		switch( requestCode ) {
			case REQUEST_CODE_APPLICATION_DETAILS_SETTINGS:
				// The null checks cover an onPermissionsReady that stopped early. If notifications
				// are still disabled on return, both the toggle and the pending choice are reset
				// to off.
				if( stateHolder != null
						&& notifyToggle != null
						&& !AppUtils.areNotificationsEnabled( this ) ) {
					notifyToggle.setChecked( false );
					stateHolder.notifyReceivable = false;
				}
				break;
			case REQUEST_CODE_NOTIFY_GUIDANCE:
				if( stateHolder != null
						&& notifyPanel != null
						&& notifyToggle != null
						&& resultCode == RESULT_OK ) {
					// Only RESULT_OK from guidance leaves for the user screen. Any other result
					// keeps this screen open, and the nickname and app code update has already
					// been written.
					notifyPanelVisible = false;
					openActivity( A06UserScreenActivity.class );
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back always goes to the user screen through openActivity instead of the default back
		// behaviour.
		openActivity( A06UserScreenActivity.class );
	}

	private static final String INSTANCE_STATE_FIELD_STATE_HOLDER = "instance_state_field_state_holder";

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// This may store null when the holder was never built; the restore path then builds a
		// fresh one.
		outState.putParcelable( INSTANCE_STATE_FIELD_STATE_HOLDER, stateHolder );
	}

	/**
	 * Parcelable record of pending edits that keeps each initial value (originalNickname,
	 * memberCode, initialNotifyReceivable) beside its current one.
	 */
	public static class FieldStateHolder implements Parcelable {
		public final String originalNickname;
		public String nickname;
		public final String memberCode;
		public String appCode;
		public final boolean initialNotifyReceivable;
		public boolean notifyReceivable;

		public FieldStateHolder( String originalNickname, String memberCode, boolean initialNotifyReceivable ) {
			this.originalNickname = originalNickname;
			this.nickname = originalNickname;
			this.memberCode = memberCode;
			this.appCode = memberCode;
			this.initialNotifyReceivable = initialNotifyReceivable;
			this.notifyReceivable = initialNotifyReceivable;
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them, with booleans sent as 1 or
		 * 0 bytes; changing one side without the other corrupts restored state.
		 */
		public FieldStateHolder( Parcel source ) {
			this.originalNickname = source.readString();
			this.nickname = source.readString();
			this.memberCode = source.readString();
			this.appCode = source.readString();
			this.initialNotifyReceivable = source.readByte() == 1;
			this.notifyReceivable = source.readByte() == 1;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel( Parcel dest, int flags ) {
			dest.writeString( originalNickname );
			dest.writeString( nickname );
			dest.writeString( memberCode );
			dest.writeString( appCode );
			dest.writeByte( (byte)( initialNotifyReceivable ? 1 : 0 ) );
			dest.writeByte( (byte)( notifyReceivable ? 1 : 0 ) );
		}

		public static final Parcelable.Creator<FieldStateHolder> CREATOR
				= new Parcelable.Creator<FieldStateHolder>() {
			@Override
			public FieldStateHolder createFromParcel( Parcel source ) {
				return new FieldStateHolder( source );
			}

			@Override
			public FieldStateHolder[] newArray( int size ) {
				return new FieldStateHolder[ size ];
			}
		};
	}
}
