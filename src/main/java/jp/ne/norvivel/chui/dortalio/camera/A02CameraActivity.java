/*
 * Runs the camera screen, which rebuilds its whole layout on resume whenever createPending is true
 * and toggles between in-app auto capture and a separate manual camera activity. During the build
 * it picks exactly one of three preview views (sh01dCamera, cameraLiveView or camera2View) from
 * the device flags and CameraFeatures.isWhiteListedDevice(); later code branches on the same
 * tests. The static CameraFinder.enabled flag is the shared auto/manual switch, persisted as
 * "photoMode" through syncPhotoMode. cameraPending blocks keys, mode changes and new launches
 * while the camera is busy. A file returned by the manual activity is held in pendingFilePath and
 * handed to the preview once its camera reports it is active.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.support.EnumSupport;
import app.media.util.AppUtils;

import app.answer.submit.QuickMenuHeader;
import app.camera.capture.EmptyMarker;
import app.camera.capture.GuideView;
import app.camera.capture2.CameraEventListener;
import app.exam.ui.dialog.PageHelper;
import app.camera.util.AnalyticsReporter;
import app.camera.util.CameraFeatures;
import app.camera.util.DeviceConfig;
import app.camera.util.DialogUtils;
import app.camera.util.FileUtils;
import app.camera.util.ProcessLogMessages;
import app.camera.util.SessionUtil;
import app.dortalio.ui.CameraExitListener;
import app.dortalio.ui.FocusHintRunnable;
import app.dortalio.ui.SessionCheckActivity;
import app.errorreport.ErrorReporter;
import app.db.dao.ExamDao;
import app.exam.db.model.Assignment;
import app.view.guide.GuideOverlayView;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;
import jp.ne.norvivel.chui.dortalio.camera.business.UserSettingActivity;
import jp.ne.norvivel.chui.dortalio.camera.customUI.view.RubyTextView;
import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImage;
import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImage2;
import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImageSH01D;

/**
 * Acts as the click listener for the shutter only; the other buttons reach this class through
 * handlerA04Screen and changeModeCamera.
 */
public class A02CameraActivity extends SessionCheckActivity implements View.OnClickListener
{
	/** 画面の構築が必要か否か */
	public boolean createPending = true;
	
	/**
	 * Assigned only when neither device flag is set and the device is whitelisted; in other cases
	 * cameraLiveView or sh01dCamera is assigned instead, and this field keeps its previous value.
	 */
	public AndroidProcessImage2 camera2View;

	/**
	 * Obtained in onPermissionsReady; pause unregisters sensorListener from it when it is
	 * non-null, and onDestroy drops it.
	 */
	public SensorManager sensorManager;

	/**
	 * Built during the layout build with the app code; its buttons are disabled while the camera
	 * is busy or the how-to overlay shows, and onWindowFocusChanged treats null as "layout not
	 * built yet".
	 */
	public QuickMenuHeader  cameraStateManager;//ヘッダーメニューに背景色を変更する
	
	/**
	 * Every preview branch adds cameraOverlay here; the device-model branch also adds overlayView
	 * at full size.
	 */
	public RelativeLayout cameraContainer = null;

	public EmptyMarker processingHelper;
	/**
	 * Taken from sh01dCamera.overlay, so it is set only for the two device models; every caller
	 * that touches it first checks isSh01dDevice or isF05dDevice.
	 */
	public GuideView overlayView;

	/**
	 * A new frame is created on each build and set as content view; children added later draw
	 * above earlier ones.
	 */
	public FrameLayout rootLayout = null;//全画面のレイアウト

	public Button submissionButton;

	public ImageView shutterButton = null;
	public TextView cameraModeLabel;

	public ImageView pencilIcon;

	/**
	 * Built during the layout build and shared by several views; launchExternalCamera sets all
	 * three to null, and the next full build recreates them.
	 */
	public FrameLayout.LayoutParams fullParams, wrapParams, bottomParams;
	/**
	 * cameraOverlay is a transparent full-screen layer over the preview; tempOverlay is the dimmed
	 * backdrop of the how-to overlay, and tapping it dismisses that overlay.
	 */
	public ImageView cameraOverlay, tempOverlay;

	public ImageView dialogImage;
	public LinearLayout buttonContainer;
	
	public Toast toast;

	/**
	 * True from showTakeDialog until the backdrop is tapped; onClick ignores the shutter while
	 * set, and onWindowFocusChanged will not undim the shutter.
	 */
	public boolean shutterDisabled = false;//シャッターボタンの無効状態
	/**
	 * Values 2 to 5 select a specific event id in onPermissionsPaused and onBackPressed; any other
	 * value, including the initial 1, takes the default branch.
	 */
	public int pageNumber = 1;
	/**
	 * Set on each build only when both Build.MODEL and Build.DEVICE match their literals; either
	 * flag routes all camera work to sh01dCamera.
	 */
	public boolean isSh01dDevice;
	public boolean isF05dDevice;

	/**
	 * showProgressDialog dismisses a showing instance before replacing it.
	 */
	public ProgressDialog progressDialog;
	public ProgressBar circleProgress;
	public ProgressBar progressBar;
	public TextView percentText;
	public View processView;

	/**
	 * True from showTakeDialog until the dimmed backdrop is tapped.
	 */
	public boolean dialogActive = false;

	public SharedPreferences preferences;
	public PageHelper pageHelper;

	/**
	 * Private preferences file named "firstTakePhoto", opened on each build.
	 */
	public SharedPreferences firstTakePhotoPrefs = null;

	public AndroidProcessImage cameraLiveView = null;

	public ImageView evDarkImage = null;
	
	public ImageView switchCameraView;
	
	/**
	 * Reset to 0 in onDestroy.
	 */
	public long sensorTimestamp = 0;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the activity.
	 */
	public final Handler uiHandler = new Handler();
	
	/**
	 * Read from the "DIALOG_HELP_SHOW" extra, default 0; 1 shows the auto how-to overlay on build,
	 * and any non-zero value is passed as the help flag when launching the manual camera.
	 */
	public int helpDialogMode = 0;
	//ユーザーの問題一覧
	public List<Assignment> paperList = null;
	/**
	 * Opened, queried and closed within a single build; it is not kept open between resumes.
	 */
	public ExamDao paperStore = null;
	
	/**
	 * When true, no options menu is created, item selection returns false and back does not open
	 * the tutorial.
	 */
	public boolean menuDisabled = false;
	
	public AndroidProcessImageSH01D sh01dCamera = null;
	
	/**
	 * Incremented on each resume that reaches the flash step.
	 */
	public int resumeCount = 1;

	/**
	 * Read from the "permission_back" intent extra on each build, default false.
	 */
	public boolean permissionBack = false;
	//端末のダイアログを表示するフラグ
	public boolean showSendLogDialog = false;
	/**
	 * -1 means no pending error dialog; a value of 0 or more together with showSendLogDialog shows
	 * that dialog once on the next resume, after which both are reset.
	 */
	public int chuDialogType = -1;
	
	// 準備中フラグ
	public boolean cameraPending = false;
    // ガイド枠
    public GuideOverlayView guideView = null;
    
	// 準備中のファイルパス
    public String pendingFilePath = null;

    //ヒント表示の予約済みフラグ
    public boolean helpScheduled = false;
	
	/**
	 * Holds the delayed FocusHintRunnable; cancelPendingWork removes everything posted to it.
	 */
	public android.os.Handler helpHandler = new android.os.Handler();
    
    /**
     * readMode true copies the saved "photoMode" value into CameraFinder.enabled; readMode false
     * writes CameraFinder.enabled back to that preference.
     */
    public final void syncPhotoMode(boolean readMode){
        boolean photo;
        SharedPreferences sPref = null;
        SharedPreferences.Editor editPref = null;
        try{sPref = PreferenceManager.getDefaultSharedPreferences(this);
            editPref = sPref.edit();
        }catch(Exception ex){
        }
        // The default of true means a fresh install starts in auto mode.
        if(readMode){photo = sPref.getBoolean("photoMode", true);
            CameraFinder.enabled = photo;
        }else{photo = CameraFinder.enabled;
            // commit writes synchronously, so the saved mode is already on disk before a following
            // launchExternalCamera starts another activity.
            editPref.putBoolean("photoMode", photo);editPref.commit();
        }

    }
	
	/** 明るさセンサーのリスナー */
    public SensorEventListener sensorListener = new SensorEventListener()
    {
        @Override
        public void onAccuracyChanged(Sensor sensor,int accuracy){}
        
        @Override
        public void onSensorChanged(SensorEvent event)
        {
        	// Only light-sensor events are inspected; any failure while reading the first value is
        	// swallowed.
        	if(event.sensor.getType()==Sensor.TYPE_LIGHT){
        	try{float value = event.values[0];
	            }catch(Exception e)
	            {
	            }}
        }
    	};
	
	/**
	 * screenMode 1 means auto and any other value means manual. The label depends on the channel,
	 * then on app code "2" with the bShowCS preference (default true). Example: screenMode 2, not
	 * the Play channel, app_Cd "2", bShowCS false gives "Manual Pink mode". Reads preferences, so
	 * it must run after the build has assigned that field.
	 */
	public final void sendScreenName(int screenMode) {//画面名を解析ツールに送信
		AnalyticsReporter tracker = new AnalyticsReporter(getBaseContext());
		boolean bShowCS = preferences.getBoolean("bShowCS", true);
		String screenName = null;
		if (screenMode == 1) {
			if (EnumSupport.isGooglePlayChannel()) {
				screenName = "Auto mode";
			} else if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
				screenName = (bShowCS) ? "Auto Standard mode" : "Auto Pink mode";
			} else {
				screenName = "Auto mode";
			}
		} else {
			if (EnumSupport.isGooglePlayChannel()) {
				screenName = "Manual mode";
			} else if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
				screenName = (bShowCS) ? "Manual Standard mode" : "Manual Pink mode";
			} else {
				screenName = "Manual mode";
			}
		}
		// Every label is sent under the same "isTakingAutoMode" event key.
		tracker.sendEvent("isTakingAutoMode", "" + screenName);
	}


	/**
	 * Posts one FocusHintRunnable 15000 ms (15 s) later, except on device types 2, 3 and 4.
	 * helpScheduled allows only one pending hint; cancelPendingWork clears it so the hint can be
	 * posted again.
	 */
	public void scheduleHelpDialog() {//ヒントを15秒後に表示
		if (SessionUtil.getDeviceType() != 2
				&& SessionUtil.getDeviceType() != 3
				&& SessionUtil.getDeviceType() != 4) {
			if (!this.helpScheduled) {
				int hintIntervalMs = 15000;
				this.helpScheduled = true;
				if ((hintIntervalMs > 0) && true) {
					// Recreates the handler if it has been set to null, so postDelayed always has
					// a target.
					if (helpHandler == null) {
						helpHandler = new android.os.Handler();
					}
					helpHandler.postDelayed(new FocusHintRunnable(this), hintIntervalMs);
				}
			}
		}
	}

    /**
     * Acts only on shutter taps while shutterDisabled is false. The device-model path arms
     * sh01dCamera and starts autofocus if supported. Non-whitelisted devices do the same through
     * cameraLiveView. Whitelisted devices call camera2View.takePicture directly, with no focus
     * step here.
     */
    @Override
    public void onClick(View v) {//ビューのクリックイベント
        if (v == shutterButton && !shutterDisabled) {
            clearShutterView();

            if (isSh01dDevice || isF05dDevice) {//SH-01D対応
                sh01dCamera.videoRunning = true;
                sh01dCamera.setFocusMode(true);
                if (sh01dCamera.autoFocus) {
                    sh01dCamera.autoFocusCamera();
                }
            } else if (!CameraFeatures.isWhiteListedDevice()) {
                // Flags the capture request before setting focus mode; when autoFocus is false,
                // only the flag and focus mode are set here.
                cameraLiveView.captureRequested = true;
                cameraLiveView.setFocusMode(true);
                if (cameraLiveView.autoFocus) {
                    cameraLiveView.startAutoFocus();
                }
            } else {camera2View.takePicture();}
        }


    }



    /**
     * Adds a single item with id 1, which opens settings; returning false while menuDisabled keeps
     * any menu from appearing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	if(menuDisabled)
    	{
    		return false;
    	}
    	
    	menu.add(android.view.Menu.NONE, 1, 1, "設定")
			.setIcon(android.R.drawable.ic_menu_manage); // 設定
    	return true;
    }
    
    /**
     * Also handles ids 0 and 2; only id 1 is added by onCreateOptionsMenu. Returns true for every
     * id except when menuDisabled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	if(menuDisabled)
    	{
    		return false;
    	}
    	
    	Intent intent;
    	
		switch (item.getItemId()) 
		{
		case 0:
            intent = new Intent(this, A06UserScreenActivity.class);
			startActivity(intent);
			return true;

		case 1:
            intent = new Intent(this, UserSettingActivity.class);
			startActivity(intent);
			return true;

		// Builds an "About Us" alert from the installed version name, falling back to an empty
		// string if the package lookup fails.
		case 2:
			PackageManager packageManager = getPackageManager();
			String versionName = "";
			try {
				versionName = packageManager.getPackageInfo(getPackageName(),0).versionName;
			} catch (PackageManager.NameNotFoundException e) {e.printStackTrace();
				versionName = "";}
			String message = "Android Example version: " + versionName;
			String title = "About Us";
			String no = "Ok";
            DialogUtils.showAlert(this, title, message, no, null);
			return true;
		default:
			break;
		}
		return true;
	}

	/**
	 * When the app has moved to the background, sends a leave event whose id depends on pageNumber
	 * (for example, 3 gives 17). Then it unregisters the light listener, turns off flash or torch,
	 * and clears createPending so the next resume keeps the existing preview instead of rebuilding
	 * it. Exceptions inside this block are swallowed.
	 */
	@Override
	public void onPermissionsPaused() {
		try {
			if (SessionUtil.isAppInBackground(this)) {//画面を離れた際のイベントを送信
				ErrorReporter.EventCode eventCode;
				int eventId;
				switch (pageNumber) {
					case 2: eventCode = ErrorReporter.EventCode.A02A4; eventId = 26; break;
					case 3: eventCode = ErrorReporter.EventCode.A0213; eventId = 17; break;
					case 4: eventCode = ErrorReporter.EventCode.A0224; eventId = 22; break;
					case 5: eventCode = ErrorReporter.EventCode.A0233A; eventId = 31; break;
					default: eventCode = ErrorReporter.EventCode.A024; eventId = 14; break;
				}
				// Only the numeric eventId is passed to the reporter.
				ErrorReporter.report(this, eventId, 0, 0);
			}
			if (sensorManager != null) {
				sensorManager.unregisterListener(sensorListener);
			}
			// The device-model branches clear createPending unconditionally. The other two
			// branches clear it only when their preview view exists, so a failed build leaves
			// createPending true and the next resume retries the build.
			if (isSh01dDevice) {
				sh01dCamera.turnOffFlash(sh01dCamera.parameters);
				createPending = false;
			} else if (isF05dDevice) {
				sh01dCamera.turnOffFlash(sh01dCamera.parameters);
				createPending = false;
			} else if (!CameraFeatures.isWhiteListedDevice()) {
				if (cameraLiveView != null) {
					cameraLiveView.turnOffTorch(cameraLiveView.cameraParams);
					createPending = false;
				}
			} else if (camera2View != null) {
				createPending = false;
			}
		} catch (Exception e) {
		}
		// Placed outside the try block, so the parent's session receiver is unregistered even when
		// the cleanup above throws.
		unregisterReceiver(sessionReceiver);
	}
	
	@Deprecated
	public void clearShutterLegacy(){
		try{
		}catch(Exception e){
		}
   } 
	
	@Deprecated
	public void clearShutterView(){
		try{
		}catch(Exception e){
		}
	}
	
	/**
	 * Returns at once when no member code is stored. A full build runs only while createPending is
	 * true. A return from the manual camera with a prepared file stops after arming a one-shot
	 * camera callback. Any other resume restores flash, then either shows a queued error dialog or
	 * reopens the manual camera, and finally reports the screen mode.
	 */
	@Override
	public void onPermissionsResumed() {
		super.onPermissionsResumed();

		if(SessionUtil.getStringPref("mem_Code") == null){
			return;
		}

		if(this.createPending)
		{
			try {
				// Loads the saved mode first, because layout, overlays and icons below depend on
				// CameraFinder.enabled.
				syncPhotoMode(true);
				rootLayout = new FrameLayout(getApplicationContext());
				setContentView(rootLayout);
				
				View cameraLayout = null;
				// Whitelisted devices get the camera2 layouts; app code "2" selects the alternate
				// variant of either.
				if (!CameraFeatures.isWhiteListedDevice()) {
					int cameraLayoutId;
					if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
						cameraLayoutId = R.layout.a02_camera_shozemi;
					} else {
						cameraLayoutId = R.layout.a02_camera;
					}
					cameraLayout = getLayoutInflater().inflate(cameraLayoutId, rootLayout, false);
				} else {
					int cameraLayoutId;
					if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
						cameraLayoutId = R.layout.a02_camera2_shozemi;
					} else {
						cameraLayoutId = R.layout.a02_camera2;
					}
					cameraLayout = getLayoutInflater().inflate(cameraLayoutId, rootLayout, false);
				}
				
				rootLayout.addView(cameraLayout);

				Display display = getWindowManager().getDefaultDisplay();
				int nScreenWidth = display.getWidth();
				int nScreenHeight = display.getHeight();

				int nStatusBarHeight = AppUtils.getStatusBarHeight(A02CameraActivity.this);
				// Leaves a centered band three quarters of the screen height tall. Example: height
				// 1920 and status bar 72 give (1920 - 72 - 1440) / 2 = 204 px each for the top and
				// bottom bars.
				int paddingSpace = (nScreenHeight - nStatusBarHeight - 3*nScreenHeight/4)/2;

				LinearLayout topLl = (LinearLayout)findViewById(R.id.some_id_if_needed);
				topLl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, paddingSpace));
				LinearLayout llLayoutBottom=(LinearLayout)findViewById(R.id.llayout_bottom);//下のパディング（空白）
				llLayoutBottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, paddingSpace));

				processingHelper = new EmptyMarker();

				// Both the model and device strings must match; a match on one alone leaves the
				// flag false.
				isSh01dDevice = Build.MODEL.equals("SH-01D") && Build.DEVICE.equals("SH01D");
				isF05dDevice = Build.MODEL.equals("F-05D") && Build.DEVICE.equals("blaze");

				guideView = new GuideOverlayView(
						this,
						nScreenWidth,
						nScreenHeight,
						nStatusBarHeight,
						paddingSpace);
				// The guide overlay stays visible only on the two device models.
				if (!isSh01dDevice && !isF05dDevice) {
					guideView.setVisibility(View.INVISIBLE);
				}

				fullParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				fullParams.gravity = Gravity.CENTER;

				wrapParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				wrapParams.gravity = Gravity.CENTER;

				// The button box is two thirds of the screen width and sits above the bottom edge.
				// Example: width 1080 gives 720 px, and paddingSpace 204 gives a margin of 204 / 5
				// = 40 px (integer division).
				bottomParams = new FrameLayout.LayoutParams((nScreenWidth*2)/3, FrameLayout.LayoutParams.WRAP_CONTENT);
				bottomParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM | Gravity.CLIP_VERTICAL;
				bottomParams.bottomMargin = paddingSpace/5;

				cameraOverlay = new ImageView(this);
				cameraOverlay.setLayoutParams(fullParams);
				cameraOverlay.setBackgroundResource(R.color.A02CameraTransparent);

				dialogImage = new ImageView(getApplicationContext());
				buttonContainer = new LinearLayout(getApplicationContext());

				// Picks exactly one preview view; the same three-way test recurs in onClick,
				// pause, resume and launchExternalCamera, so they must stay in step.
				if (isSh01dDevice || isF05dDevice) {
					sh01dCamera = (AndroidProcessImageSH01D) findViewById(R.id.cameraSH01D);
					sh01dCamera.setVisibility(View.VISIBLE);
					sh01dCamera.bringToFront();
					overlayView = sh01dCamera.overlay;


					sh01dCamera.setMainActivity(this);
					cameraContainer = (RelativeLayout)findViewById(R.id.relativeCamera);
					cameraContainer.addView(cameraOverlay);
					cameraContainer.addView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				} else if (!CameraFeatures.isWhiteListedDevice()) {
					cameraLiveView = (AndroidProcessImage) findViewById(R.id.cameraLiveView);
					cameraLiveView.setVisibility(View.VISIBLE);

					cameraLiveView.setMainActivity(this);
					cameraContainer = (RelativeLayout)findViewById(R.id.relativeCamera);
					cameraContainer.addView(cameraOverlay);

					if (isSh01dDevice || isF05dDevice) {
						cameraLiveView.setGuideRect(guideView.getGuideRectF());
					} else {cameraLiveView.computeGuideRect(nScreenWidth, nScreenHeight, nStatusBarHeight);}

				}else{
					camera2View = (AndroidProcessImage2)findViewById(R.id.camera2LiveView);
					camera2View.setVisibility(View.VISIBLE);

					// Sizes the crop area from the same screen metrics used for the padding bars.
					camera2View.calculateCropRect(nScreenWidth, nScreenHeight, nStatusBarHeight);//ガイドUIレイアウトの構築
					cameraContainer = (RelativeLayout)findViewById(R.id.relativeCamera);
					cameraContainer.addView(cameraOverlay);

					evDarkImage = (ImageView) findViewById(R.id.imgEvDark);
					evDarkImage.setVisibility(View.INVISIBLE);
				}

				switchCameraView = (ImageView) findViewById(R.id.imgSwCamera);//自動or手動変更ボタン
				LinearLayout llProcess= (LinearLayout) findViewById(R.id.processbar);
				llProcess.bringToFront();//手前に持ってくる。

				circleProgress = (ProgressBar) findViewById(R.id.progressCircle);
				circleProgress.setVisibility(View.INVISIBLE);

				progressBar = (ProgressBar) findViewById(R.id.progressbar);
				progressBar.setProgress(0);
				progressBar.setVisibility(View.INVISIBLE);

				percentText = (TextView) findViewById(R.id.tvPercent);
				percentText.setText("");
				// isShown is true only when the view and all its ancestors are visible and
				// attached.
				if (percentText.isShown()) {
					percentText.setVisibility(View.INVISIBLE);
				}

				String strAppCd = SessionUtil.getStringPref("app_Cd");
				cameraStateManager = new QuickMenuHeader(this, strAppCd);

				SessionUtil.showHeader(this);

				processView = findViewById(R.id.tvProcess);//ふきだしの文字

				processView.setVisibility(View.INVISIBLE);

				tempOverlay = new ImageView(this);
				tempOverlay.setLayoutParams(fullParams);
				tempOverlay.setBackgroundResource(R.color.A02CameraIvTemp);

				dialogImage.setLayoutParams(fullParams);
				// The second call replaces the first, so dialogImage ends up with wrapParams.
				dialogImage.setLayoutParams(wrapParams);
				buttonContainer.setLayoutParams(bottomParams);
				buttonContainer.setOrientation(LinearLayout.VERTICAL);

				// The order of these additions sets drawing order: dimmed backdrop, guide, how-to
				// image, then the button box on top.
				rootLayout.addView(tempOverlay);//ImageView tempOverlay
				rootLayout.addView(guideView);//GuideOverlayView guideView
				rootLayout.addView(dialogImage);//ImageView dialogImage
				rootLayout.addView(buttonContainer);//LinearLayout buttonContainer

				dialogImage.setVisibility(View.INVISIBLE);
				tempOverlay.setVisibility(View.INVISIBLE);
				buttonContainer.setVisibility(View.INVISIBLE);

				long space = AppUtils.getAvailableSpaceMb(A02CameraActivity.this); 
				
				submissionButton = (Button) findViewById(R.id.btnA04Screen);
				shutterButton = (ImageView) findViewById(R.id.btnCamera);

				// Below 10 MB free, the screen goes busy and an alert offers only exit. This must
				// run after shutterButton, submissionButton, switchCameraView and
				// cameraStateManager are assigned, because setCameraBusy uses all of them.
				if(AppUtils.getAvailableSpaceMb(this) < 10)
				{setCameraBusy(true);
					DialogUtils.showAlert(A02CameraActivity.this, null, getString(R.string.not_free_space), getString(R.string.ok), new CameraExitListener(A02CameraActivity.this));
				}

				strAppCd = SessionUtil.getStringPref("app_Cd");
				// Shutter image by app code; codes other than "0" to "3" keep the image from the
				// layout.
				if ("2".equals(strAppCd)){//低
					shutterButton.setImageResource(R.drawable.shutter_element);

					pencilIcon = (ImageView) findViewById(R.id.enpitsukun);
					pencilIcon.setVisibility(View.INVISIBLE);
				}else if("0".equals(strAppCd)){//中
					shutterButton.setImageResource(R.drawable.shutter_middle);
				} else if ("3".equals(strAppCd)) {//中模試
					shutterButton.setImageResource(R.drawable.shutter_middle_moshi);
				} else  if("1".equals(strAppCd)){//高
					shutterButton.setImageResource(R.drawable.shutter_hight);
				}
				shutterButton.setOnClickListener(this);

				firstTakePhotoPrefs = getSharedPreferences("firstTakePhoto", MODE_PRIVATE);
				
				Intent useHelpIntent = getIntent();
				helpDialogMode = useHelpIntent.getIntExtra("DIALOG_HELP_SHOW", 0);
				
				permissionBack = useHelpIntent.getBooleanExtra("permission_back", false);

				pageHelper = new PageHelper(this);
				cameraModeLabel = (TextView) findViewById(R.id.tvCamera);

				preferences = PreferenceManager.getDefaultSharedPreferences(this);
				
				// The auto how-to overlay shows only for help mode 1 in auto mode. It must come
				// after preferences is assigned, because showTakeDialog reads bShowCS from it.
				// Help mode 0 resets densityValue to 1.0 and hides the overlay instead.
				if (helpDialogMode == 1) {//撮り方の説明を表示する指定あり
					if(CameraFinder.enabled){
						this.showTakeDialog(1);
						if (isSh01dDevice || isF05dDevice ) {
							overlayView.setVisibility(View.VISIBLE);
						}
					}
				}else {
					DeviceConfig.densityValue = 1.0d;
					cameraOverlay.setVisibility(View.INVISIBLE);
				}

				if (CameraFinder.enabled) {
					this.clearShutterView();
				}else{
					this.clearShutterLegacy();
				}
				this.updateModeIcon();
				// Writes the mode back, so the preference matches CameraFinder.enabled after every
				// build.
				syncPhotoMode(false);

				// On the Play channel, device types 2, 3 and 4 get an empty label; others get the
				// auto-shot text. The label width becomes wrap-content either way.
				if (EnumSupport.isGooglePlayChannel())
				{
					int deviceType = SessionUtil.getDeviceType();
					if (deviceType == 2 || deviceType == 3 || deviceType == 4) {
						cameraModeLabel.setText("");
					} else {
						cameraModeLabel.setText(getString(R.string.a02_camera_auto_shot_chu_device));
					}
					cameraModeLabel.setTextSize(getResources().getDimension(R.dimen.a02_textsize_auto_shot_chu_device));
					ViewGroup.LayoutParams layoutParams = cameraModeLabel.getLayoutParams();
					layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					cameraModeLabel.setLayoutParams(layoutParams);
				}
			} catch (Exception ex) {
				// Build failures are printed and execution continues to the paper lookup below.
				ex.printStackTrace();
			}

			// Loads this user's papers; the submission button is enabled and colored only when at
			// least one exists.
			paperStore = new ExamDao(this);
			paperStore.open();
			paperList = paperStore.findByUser(SessionUtil.getLongPref("user_Id"));//ユーザが持っている問題データを読み取り
			if (paperList.size() > 0) {
				submissionButton.setEnabled(true);
				submissionButton.setBackgroundResource(R.drawable.paperlistexist);//自分の問題がある場合は色つきの状態
			}else{
				submissionButton.setEnabled(false);
				submissionButton.setBackgroundResource(R.drawable.paperlistnotexist);//自分の問題がない場合はグレーの状態
			}
			paperStore.helper.close();
			ErrorReporter.report(this, ErrorReporter.EventCode.A021.ordinal(), 0, 0);//(11)
			// The hint is scheduled only when the how-to backdrop is hidden; otherwise dismissing
			// the overlay schedules it.
			if(tempOverlay != null){
				if(tempOverlay.getVisibility() != View.VISIBLE ){this.scheduleHelpDialog();}
			}	
		}else{	
			// Resumes that skip the build still schedule the hint; helpScheduled stops a second
			// one from being queued.
			scheduleHelpDialog();
		}

		// ファイルから復帰の場合は無条件にカメラ準備の通知
		if(!CameraFinder.enabled && pendingFilePath != null)
		{
			setCameraBusy(true);

			CameraEventListener listener;
			if (isSh01dDevice || isF05dDevice) {
				listener = sh01dCamera;
			} else if (!CameraFeatures.isWhiteListedDevice()) {
				listener = cameraLiveView;
			} else {
				listener = camera2View;
			}
			
			// コールバックを定義
			final Reference<CameraEventListener> ref = new WeakReference<CameraEventListener>(listener);
			listener.setOnCameraActivatedListener(new CameraEventListener.OnCameraActivatedListener() {
				public void onCameraActivated() {
					final CameraEventListener listener = ref.get();
					if(listener != null && pendingFilePath != null)
					{
						listener.setOnCameraActivatedListener(null);

						listener.notifyMessage(pendingFilePath);
						pendingFilePath = null;
					}
				}
			});
			// Skips flash, the error dialog, the manual-camera relaunch and the screen event while
			// the file is being handed over.
			return;
		}
		try{this.resumeCount++;
			if (isSh01dDevice || isF05dDevice) {
				if(sh01dCamera.hasFlash)
				{if(preferences.getBoolean("bFlash", true))//bFlash
					{sh01dCamera.turnOnFlash(sh01dCamera.parameters);}
				}
			} else if (!CameraFeatures.isWhiteListedDevice()) {
				if (cameraLiveView.hasFlash)
				{//bFlash
					if(preferences.getBoolean("bFlash", true) )
					{cameraLiveView.turnOnTorch(cameraLiveView.cameraParams);
					}
				}
			}
		}catch(Exception exception){exception.toString();}
		// The queued error dialog takes priority over reopening the manual camera; hints are
		// cancelled first, and both flags are reset so the dialog shows only once.
		if (EnumSupport.isGooglePlayChannel() && this.showSendLogDialog && this.chuDialogType >= 0) {
			boolean bWhiteListedDevice = CameraFeatures.isWhiteListedDevice();
			this.cancelPendingWork();
			if (!bWhiteListedDevice) {
				cameraLiveView.showCameraError(this.chuDialogType);
			} else {
				this.camera2View.showErrorDialog(this.chuDialogType);
			}
			this.showSendLogDialog = false;
			this.chuDialogType = -1;
		}else if(CameraFinder.enabled == false){
			// In manual mode each plain resume reopens the manual camera, with help when
			// helpDialogMode is non-zero; launchExternalCamera itself does nothing while
			// cameraPending is set.
			this.launchExternalCamera(this.helpDialogMode != 0);
		}
		this.sendScreenName(CameraFinder.enabled?1:2);
	}

	/**
	 * State 2 shows the "enable" variants of the mode icon and dims the shutter and submission
	 * background to alpha 128; any other state shows the normal icons at 255. Enabled flags are
	 * left unchanged.
	 */
	public void updateShutterState(int state) {
		int alpha;
		if (state == 2) {
			if(CameraFinder.enabled) {
				switchCameraView.setImageResource(R.drawable.automode_enable);
			}else{
				switchCameraView.setImageResource(R.drawable.manualmode_enable);
			}
			alpha = 128;

		}else{
			if(CameraFinder.enabled) {
				switchCameraView.setImageResource(R.drawable.automode);
			}else{
				switchCameraView.setImageResource(R.drawable.manualmode);
			}
			alpha = 255;

		}
		shutterButton.setAlpha(alpha);
		submissionButton.getBackground().setAlpha(alpha);
	}

	/**
	 * Off the Play channel, the label text follows the mode as well; on it, the label set during
	 * the build is kept.
	 */
	public void updateModeIcon() {
		if (CameraFinder.enabled) {
			this.switchCameraView.setImageResource(R.drawable.automode);
			if (!EnumSupport.isGooglePlayChannel()) {
				this.cameraModeLabel.setText(this.getString(R.string.a02_camera_auto_shot));
			}
		} else {
			this.switchCameraView.setImageResource(R.drawable.manualmode);
			if (!EnumSupport.isGooglePlayChannel()) {
				this.cameraModeLabel.setText(this.getString(R.string.a02_camera_manual_shot));
			}
		}
	}

	/**
	 * Mode 1 shows the auto-capture instructions and any other value the manual ones. The image is
	 * chosen by channel, app code and the bShowCS preference. While the overlay shows, the shutter
	 * and header are disabled and densityValue is 0.0; tapping the backdrop undoes all of this.
	 */
	public final void showTakeDialog(int mode) {
		shutterButton.setAlpha(128);
		shutterButton.setEnabled(false);
		shutterDisabled = true;
		boolean bShowCS = this.preferences.getBoolean("bShowCS", true);
		if (mode == 1) {
			if (EnumSupport.isGooglePlayChannel()) {
				if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
					dialogImage.setImageResource(bShowCS ? R.drawable.dialogforautotake_chu_device_chumoshi
							                             : R.drawable.dialogforautotake_chu_device_chumoshi_no_cs);

				} else {
					dialogImage.setImageResource(bShowCS ? R.drawable.dialogforautotake_chu_device
							                             : R.drawable.dialogforautotake_chu_device_no_cs);
				}
			} else if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
				dialogImage.setImageResource(bShowCS ? R.drawable.dialogforautotake_shozemi
						                             : R.drawable.dialogforautotake_shozemi_no_cs);
			} else if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
				dialogImage.setImageResource(bShowCS ? R.drawable.dialogforautotake_chumoshi
						                             : R.drawable.dialogforautotake_chumoshi_no_cs);
			} else {
				dialogImage.setImageResource(bShowCS ? R.drawable.dialogforautotake
						                             : R.drawable.dialogforautotake_no_cs);
			}
		} else {
			if (EnumSupport.isGooglePlayChannel()) {
				dialogImage.setImageResource("3".equals(SessionUtil.getStringPref("app_Cd"))
						? R.drawable.dialogformanualtake_chu_device_chumoshi
						: R.drawable.dialogformanualtake_chu_device);
			} else if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
				dialogImage.setImageResource(bShowCS ? R.drawable.dialogformanualtake_shozemi
						                             : R.drawable.dialogformanualtake_shozemi_no_cs);

			} else if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
				dialogImage.setImageResource(bShowCS ? R.drawable.dialogformanualtake_chumoshi
						                             : R.drawable.dialogformanualtake_chumoshi_no_cs);
			} else {
				dialogImage.setImageResource(R.drawable.dialogformanualtake);
			}
		}

		buttonContainer.setBackgroundResource(R.drawable.btn_gray);
		// Clears the previous texts so repeated calls do not stack labels.
		buttonContainer.removeAllViewsInLayout();

		TextView textCenter = new TextView(getApplicationContext());
		textCenter.setText(R.string.a02_btn_start_camera1);
		textCenter.setTextColor(getResources().getColor(R.color.Black));
		textCenter.setTextSize(10.0f);
		textCenter.setGravity(Gravity.CENTER);

		buttonContainer.addView(textCenter);

		// App code "2" uses a RubyTextView fed from the ruby string resource; others use a plain
		// 14 sp text.
		if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
			RubyTextView textRuby = new RubyTextView(getApplicationContext(), null);
			String richText = getResources().getString(R.string.a02_btn_start_camera2_ruby);
			textRuby.setText(richText);
			textRuby.setTextColor(getResources().getColor(R.color.Black));
			textRuby.setGravity(Gravity.CENTER);

			buttonContainer.addView(textRuby);
		} else {
			TextView textLarge = new TextView(getApplicationContext());
			textLarge.setText(R.string.a02_btn_start_camera2);
			textLarge.setTextColor(getResources().getColor(R.color.Black));
			textLarge.setTextSize(14.0f);
			textLarge.setGravity(Gravity.CENTER);

			buttonContainer.addView(textLarge);
		}

		cameraStateManager.disableButtons();
		submissionButton.setEnabled(false);

		tempOverlay.setVisibility(View.VISIBLE);//背景が暗くなる
		dialogImage.setVisibility(View.VISIBLE);//写真の撮り方の説明
		buttonContainer.setVisibility(View.VISIBLE);//OKボタン（ダイアログ終了ボタン）

		DeviceConfig.densityValue = 0.0d;

		// Restores the shutter, header and densityValue, hides the three overlay views and
		// schedules the hint. submissionButton is re-enabled only when paperList is non-empty, so
		// paperList must already be loaded when the backdrop is tapped.
		tempOverlay.setOnClickListener(new View.OnClickListener() {//ダイアログを終了し、元の画面に戻す処理

			@Override
			public void onClick(View view) {
				shutterDisabled = false;
				shutterButton.setAlpha(255);
				shutterButton.setEnabled(true);
				dialogActive = false;
				cameraStateManager.enableButtons();
				if(paperList.size() > 0) {
					submissionButton.setEnabled(true);
				}
				
				tempOverlay.setVisibility(View.INVISIBLE);
				dialogImage.setVisibility(View.INVISIBLE);
				buttonContainer.setVisibility(View.INVISIBLE);

				DeviceConfig.densityValue = 1.0d;
				cameraStateManager.updateBackgrounds(1, SessionUtil.getStringPref("app_Cd"));
				updateShutterState(1);

				scheduleHelpDialog();

			}});
		this.dialogActive = true;
	}

	/**
	 * Replaces any showing progress dialog with a non-cancelable spinner and dims the shutter;
	 * exceptions, such as a failure to show the dialog, are swallowed.
	 */
	public void showProgressDialog()
	{
		try {
			if(this.progressDialog != null && this.progressDialog.isShowing()){
			    this.progressDialog.dismiss();
			    this.progressDialog = null;
			}
			this.progressDialog = new ProgressDialog(this);
			this.progressDialog.setTitle("処理中");
			this.progressDialog.setMessage("しばらくお待ちください。");
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
			updateShutterState(2);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shows how far the processing of the captured sheet has come, in percent.
	 */
	public void updateProgress(int percent) {
		// Example: 42 sets the bar to 42 and the text to "42%"; ProgressBar clamps values outside
		// 0 to its maximum.
		progressBar.setProgress(percent);
		percentText.setText(percent + "%");
	}

	/** カメラ準備中フラグの設定
	 * 
	 * @param busy カメラ利用不可
	 */
	public void setCameraBusy(boolean busy)
	{
		// Sets the flag before touching views, so the early-return checks elsewhere see it at
		// once. Clearing busy enables the submission button even without papers; callers
		// re-disable it afterwards when paperList is empty.
		cameraPending = busy;
		if(busy)
		{
			cameraStateManager.disableButtons();
			updateShutterState(2);

			switchCameraView.setEnabled(false);//切り替えボタンを使えなくする
			shutterButton.setEnabled(false);
			switchCameraView.setEnabled(false);
			submissionButton.setEnabled(false);
		}
		else
		{
			cameraStateManager.enableButtons();
			updateShutterState(1);
			switchCameraView.setEnabled(true);
			shutterButton.setEnabled(true);
			switchCameraView.setEnabled(true);//切り替えボタンを使えるようにする
			submissionButton.setEnabled(true);
		}
	}
	
	/** 外部カメラ画面の呼び出し
	 * @param bUseHelp
	 */
	public void launchExternalCamera(boolean bUseHelp)
	{
		// Does nothing in auto mode or while the camera is busy. Otherwise it marks the screen
		// busy and releases the active preview camera before starting the manual activity with
		// request code 1, which onActivityResult handles. The extras carry the help flag and the
		// "ImageResult" save directory.
		if(CameraFinder.enabled)
		{
			return;
		}
		if(cameraPending)
		{
			return;
		}
		setCameraBusy(true);
		
		// These params are recreated by the next full build.
		bottomParams = null;
		wrapParams = null;
		fullParams = null;
		dialogImage.setImageDrawable(null);
		if (isSh01dDevice || isF05dDevice) {
			sh01dCamera.releaseCamera();
		} else if (!CameraFeatures.isWhiteListedDevice()) {
			cameraLiveView.releaseCamera();
		}else{
			camera2View.closeCamera();
		}
		Intent intent = new Intent(this, A022ExternalCameraActivity.class);
		
		intent.putExtra("extra_key_arg_help_dialog_flg", bUseHelp);
		intent.putExtra("extra_key_arg_image_save_directory", FileUtils.getFilePath(this, "ImageResult"));
		startActivityForResult(intent, 1);
	}
	
	
	/**
	 * Clearing helpScheduled lets scheduleHelpDialog post again; the null token removes every
	 * callback and message on helpHandler.
	 */
	public void cancelPendingWork() {
		this.helpScheduled = false;
		if(this.toast != null)
		{this.toast.cancel();
		}
		this.helpHandler.removeCallbacksAndMessages(null);//ヒント表示の予約を解除
	}

	/**
	 * Ignored while busy. Switching to auto shows the how-to overlay, hides the shutter and saves
	 * the mode. Switching to manual saves the mode before launchExternalCamera leaves the screen.
	 * Hints are cancelled and the press is reported in both directions.
	 */
	public void changeModeCamera(View view){
		if(cameraPending)
		{
			return;
		}
		cancelPendingWork();
		ErrorReporter.report(this, ErrorReporter.EventCode.A02A2.ordinal(), 0, 0);//(24)「自動・手動」ボタンを押した

		if(!CameraFinder.enabled){
			if (isF05dDevice || isSh01dDevice) {
				overlayView.setVisibility(View.VISIBLE);
			}
			CameraFinder.enabled = true;
			updateModeIcon();
			sendScreenName(1);
			this.showTakeDialog(1);
			cameraModeLabel.setVisibility(View.VISIBLE);
			shutterButton.setVisibility(View.GONE);
			this.clearShutterView();
			syncPhotoMode(false);
		}else{
			if (isF05dDevice || isSh01dDevice) {
				overlayView.setVisibility(View.GONE);
			}
			CameraFinder.enabled = false;
			updateModeIcon();
			sendScreenName(2);
			syncPhotoMode(false);
			launchExternalCamera(true);
		}
    	
	}
	

	/**
	 * Opens the submission list and finishes this screen, so going back from the list does not
	 * return here.
	 */
	public void handlerA04Screen(View view) {//一覧画面へ
		
		Intent intent = new Intent(this, A04SubmissionActivity.class);
		startActivity(intent);
		finish();
	}
	
    /**
     * Handles only request 1 from launchExternalCamera. On OK, an existing file keeps the screen
     * busy until the preview's activation callback consumes pendingFilePath on the next resume,
     * while a missing file clears busy. On cancel, busy is cleared and changeModeCamera flips
     * manual mode back to auto.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		
		boolean bProcessing = true;
		
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK)
			{
				{File file = new File(data.getStringExtra("extra_key_ret_prepared_file_path"));
					if(file.exists())
					{this.pendingFilePath = file.getAbsolutePath();
					}
					else
					{bProcessing = false;
					}
					try{this.setCameraBusy(bProcessing);
						// setCameraBusy(false) enables submission unconditionally, so it is
						// disabled again here when the user has no papers.
						if(!bProcessing && paperList.size() == 0){submissionButton.setEnabled(false);}
					}catch(NullPointerException e){this.cameraPending = bProcessing;}
				}
			}
			else
			{
				// キャンセルした場合は自動撮影モードに戻す
				try{this.setCameraBusy(false);
					if(paperList.size() == 0){submissionButton.setEnabled(false);}
					// Works only because setCameraBusy(false) has just cleared cameraPending,
					// which changeModeCamera checks first.
					this.changeModeCamera(this.switchCameraView);
					}catch(NullPointerException e){this.cameraPending = false;CameraFinder.enabled = true;syncPhotoMode(false);}
			}
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		String.valueOf(permissionBack);
		String.valueOf(menuDisabled);
		// Both halves reduce to menuDisabled being false, so permissionBack does not change the
		// outcome. super.onBackPressed is not called here.
		if((permissionBack==true && menuDisabled==false) || (permissionBack==false && menuDisabled==false)){
			openActivity(A012TutorialActivity.class);
		}
		ErrorReporter.EventCode eventCode;
		int eventId;
		switch(pageNumber){
			case 2: eventCode = ErrorReporter.EventCode.A02A5; eventId = 27; break;//(27)
			case 3: eventCode = ErrorReporter.EventCode.A0212; eventId = 16; break;//(16)
			case 4: eventCode = ErrorReporter.EventCode.A0223; eventId = 21; break;//(21)
			case 5: eventCode = ErrorReporter.EventCode.A0232A; eventId = 30; break;//(30)
			default: eventCode = ErrorReporter.EventCode.A023; eventId = 13; break;//(13)

		}
		// Event id by pageNumber; for example, 2 gives 27 and any other unlisted value gives 13.
		ErrorReporter.report(this, eventId, 0, 0);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Errors while releasing the sensor manager or unbinding views are swallowed, because the
		// activity is being torn down anyway.
		try{this.sensorManager = null;
			this.sensorTimestamp = 0;
			unbindDrawables(findViewById(R.id.realGraffitiMainLayout));
		}catch(Exception exception){exception.toString();}
	}


	/**
	 * Losing focus dims the header and shutter. Regaining it restores them only when
	 * DeviceConfig.hasCamera is false and no how-to overlay is open. The null check skips both
	 * before the first build.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if(!hasFocus){
			if(cameraStateManager != null){
				cameraStateManager.updateBackgrounds(2, SessionUtil.getStringPref("app_Cd"));
				updateShutterState(2);
			}
		}
		else if(cameraStateManager != null){
			if(!DeviceConfig.hasCamera && !this.shutterDisabled) {
					cameraStateManager.updateBackgrounds(1, SessionUtil.getStringPref("app_Cd"));
					updateShutterState(1);}
				}
	}

	/**
	 * Every key is consumed while the camera is busy. Key code 3 only reports event 14 and then
	 * continues. A long press of key code 82 is consumed after the superclass has seen it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(cameraPending)
		{
			return true;
		}
		if(keyCode == 3){
			ErrorReporter.report(this, ErrorReporter.EventCode.A024.ordinal(), 0, 0);//(14)
		}
		boolean handled = super.onKeyDown(keyCode, event);
		if(keyCode == 82 && event.isLongPress()){
			return true;
		}
		return handled;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Stops any queued hint from firing after the screen is no longer visible.
		this.cancelPendingWork();
	}

	@Override
	public ArrayList<String> getMissingPermissions() {
		// Adds the camera permission to whatever the parent reports as missing.
		ArrayList<String> nonPermissions= super.getMissingPermissions();
		if(!AppUtils.hasPermission(this,"android.permission.CAMERA")) {
            nonPermissions.add("android.permission.CAMERA");
        }
		return nonPermissions;
	}

	/**
	 * Runs only with a stored member code. It saves the screen id and, on the Play channel, reads
	 * the error-dialog extras that onPermissionsResumed consumes.
	 */
	@Override
	public void onPermissionsReady(Bundle savedInstanceState)
	{
		if(SessionUtil.getStringPref("mem_Code") == null){
			return;
		}

		SessionUtil.saveScreenId(this, "A02");
		if(EnumSupport.isGooglePlayChannel()){
			Intent intentParams= getIntent();
			this.showSendLogDialog = intentParams.getBooleanExtra("chu_device_camera_show_send_log_dialog", false);
			this.chuDialogType = intentParams.getIntExtra("chu_device_camera_dialog_type", -1);
        }
			this.sensorManager = ((SensorManager)getSystemService("sensor"));
	}


	/**
	 * Recurses depth-first, detaching each background's callback so drawables stop referencing
	 * their views. Children are visited before removeAllViews, using a count taken before the
	 * loop. Any exception, such as a null view, ends the walk silently.
	 */
	public void unbindDrawables(View view){
		try{
			if(view.getBackground() != null){view.getBackground().setCallback(null);}
			if(view instanceof ViewGroup){
				int j = ((ViewGroup)view).getChildCount();
				for(int i = 0;i < j; ++i){
		            unbindDrawables(((ViewGroup)view).getChildAt(i));
	            }
	            ((ViewGroup)view).removeAllViews();
	        }
        }catch(Exception e){
         }
    }

}
