/*
 * Base for the app's screens that does shared lifecycle work: Firebase user properties and replay
 * of stored crash events in onCreate, a Google Analytics screen hit in onStart, and a process-wide
 * uncaught-exception handler that records crashes before passing them to the handler it replaced.
 * Subclasses get onPermissionsReady, onPermissionsResumed and onPermissionsPaused only when
 * getMissingPermissions is empty. On the Google Play channel it binds an auth service and a
 * kill-app receiver while resumed. Leaving the app or a kill broadcast sets finishRequested and
 * pendingResult, which onDestroy turns into a last navigation and a SessionUtil.killApp call.
 */
package app.dortalio.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.analytics.event.AnalyticsReporter;
import app.analytics.event.ExceptionEvent;
import app.analytics.event.UseStartEvent;
import app.camera.util.AesCryptoHelper;
import app.camera.util.AppInfoProvider;
import app.camera.util.AuthServiceClient;
import app.camera.util.DeviceConfig;
import app.camera.util.DialogManager;
import app.camera.util.DialogUtils;
import app.camera.util.FileUtils;
import app.camera.util.SessionUtil;
import app.common.GeometryUtil;
import app.errorreport.ErrorReporter;
import app.media.util.AppUtils;
import app.support.EnumSupport;
import jp.ne.norvivel.chui.dortalio.camera.A012TutorialActivity;
import jp.ne.norvivel.chui.dortalio.camera.CustomApplication;
import jp.ne.norvivel.chui.dortalio.camera.R;
import jp.ne.norvivel.chui.dortalio.camera.ViewImageActivity;

public class BaseActivity extends BaseResultActivity implements Thread.UncaughtExceptionHandler, DialogManager.DialogHost {

    /**
     * Non-null only between bindAuthService and onPause, which unbinds it and sets it back to
     * null.
     */
    public AuthServiceClient authConnection;
    /**
     * Set by onUserLeaveHint when the user leaves on their own; onStop then finishes the screen on
     * the Google Play channel.
     */
    public boolean userLeftApp = false;
    /**
     * True from construction and after each startActivity call here, and false once onResume
     * completes on the Google Play channel, so onUserLeaveHint ignores departures caused by the
     * app's own launches.
     */
    public boolean launchingActivity = true;
    /**
     * The handler this activity replaced, never another BaseActivity; uncaughtException forwards
     * to it and onDestroy restores it.
     */
    public Thread.UncaughtExceptionHandler defaultExceptionHandler = null;
    /**
     * Kept so onRequestPermissionsResult can pass the creation bundle to onPermissionsReady after
     * a late grant.
     */
    public Bundle savedInstanceState;

    /**
     * Static, so one outstanding request is shared by every BaseActivity in the process: onCreate
     * does not request again while it is set, and onResume skips its work while it is set and a
     * permission is still missing.
     */
    public static boolean permissionRequested;

    /**
     * Binds only when no connection is held, so repeated calls between resume and pause keep a
     * single binding; onResume passes a null listener.
     */
    public void bindAuthService(AuthServiceClient.AuthServiceListener authServiceListener) {

        if (authConnection == null) {
            Intent intent = new Intent("jp.co.norvivel.touch.auth.AuthService");
            intent.setPackage("jp.co.norvivel.touch.auth");
            intent.putExtra("BindType", 1);
            authConnection = new AuthServiceClient();
            authConnection.listener = authServiceListener;
            bindService(intent, authConnection.connection, BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // User properties are set again on every creation, so they follow the current stored app
        // code and device state.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        String appCode = SessionUtil.getStringPref("app_Cd");
        String zemiType = AppUtils.getSchoolStageName(appCode, this);
        firebaseAnalytics.setUserProperty(AppUtils.withDortalioPrefix("zemi_type"), zemiType);
        firebaseAnalytics.setUserProperty(AppUtils.withDortalioPrefix("device_type"), AppUtils.getCarrierName());
        firebaseAnalytics.setUserProperty(AppUtils.withDortalioPrefix("device_model"), Build.MODEL);
        firebaseAnalytics.setUserProperty(AppUtils.withDortalioPrefix("use_limited_func"), AppUtils.getCt3Features(this));
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // A 1080 by 1920 display gives the value 1080x1920.
        String s = String.format(Locale.JAPAN, "%dx%d", point.x, point.y);
        firebaseAnalytics.setUserProperty(AppUtils.withDortalioPrefix("screen_resolution"), s);
        firebaseAnalytics.setUserProperty(AppUtils.withDortalioPrefix("camera_module"), AppUtils.getCameraInfoVersion(this));

        // Same lock as the write in uncaughtException, so reading and clearing the stored events
        // does not interleave with a crash being recorded on another thread.
        synchronized (AnalyticsReporter.class) {

            SharedPreferences prefs = getSharedPreferences("pref_key_logs", Context.MODE_PRIVATE);
            // Each entry is one event written by uncaughtException as
            // event_name=N,param_name_0=K,param_value_0=V and so on; null means nothing was
            // stored.
            Set<String> logs = prefs.getStringSet("store_key_logs", null);

            if (logs != null) {
                for (String log : logs) {
                    // Elements are split only at commas that begin a numbered name or value, and
                    // each element only at its first '=', so values may hold ',' or '=' or be empty.
                    String[] params = log.split(",(?=param_(?:name|value)_\\d+=)");

                    // For event_name=E,param_name_0=description,param_value_0=x : a, b the split
                    // gives three elements, and the loop below puts description mapped to x : a, b
                    // into the bundle.
                    String eventName = null;
                    for (String param : params) {
                        String[] s1 = param.split("=", 2);
                        if ("event_name".equals(s1[0])) {
                            eventName = s1[1];
                            break;
                        }
                    }

                    // An entry without event_name is not logged but is still removed by the clear
                    // below.
                    if (eventName != null) {
                        Bundle bundle = new Bundle();
                        // params.length bounds the index: an entry with n pairs has 2n+1 elements,
                        // so indexes 0 to n-1 are all tried and the higher ones find nothing.
                        for (int i = 0; i < params.length; i++) {
                            String bundleName = null;
                            String value = null;
                            for (String param : params) {
                                String[] s1 = param.split("=", 2);
                                if (("param_name_" + i).equals(s1[0])) {
                                    bundleName = s1[1];
                                } else if (("param_value_" + i).equals(s1[0])) {
                                    value = s1[1];
                                }

                                // A pair is added only once both halves for index i are found, in
                                // either order; a name without its value adds nothing.
                                if (bundleName != null && value != null) {
                                    bundle.putString(bundleName, value);
                                    break;
                                }
                            }
                        }
                        {
                            FirebaseAnalytics.getInstance(this).logEvent(eventName, bundle);
                        }
                    }
                }

                // Cleared after every entry has been logged, so stored events are replayed on this
                // launch only.
                prefs.edit().putStringSet("store_key_logs", null).apply();
            }
        }

        // 例外ハンドラを追加
        // An earlier BaseActivity is skipped in favour of the handler it saved, so each crash is
        // handled once.
        installExceptionHandler();

        // Requests only if no request is outstanding; permissionRequested stays set until
        // onRequestPermissionsResult sees nothing missing.
        if (!permissionRequested && requestMissingPermissions()) {
            permissionRequested = true;
        }

        // When a permission is still missing, onPermissionsReady is left to
        // onRequestPermissionsResult.
        if (getMissingPermissions().isEmpty()) {
            onPermissionsReady(savedInstanceState);
        }
    }

    @Override
    public void onPause() {

        // Unbinding and unregistering mirror what onResume sets up on this channel; there
        // getMissingPermissions is always empty, so onResume never returns before registering the
        // receiver.
        if (EnumSupport.isGooglePlayChannel()) {
            if (authConnection != null) {
                unbindService(authConnection.connection);
                authConnection = null;
            }
            unregisterReceiver(killAppReceiver);
        }

        super.onPause();

        // The paused hook uses the same condition as the resumed hook, keeping the two paired.
        if (getMissingPermissions().isEmpty()) {
            onPermissionsPaused();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The screen view carries every device dimension from AppInfoProvider as a custom
        // dimension and is sent through the application's shared tracker.
        app.camera.util.AnalyticsReporter analyticsReporter = new app.camera.util.AnalyticsReporter(this);
        String screenName = app.camera.util.AnalyticsReporter.getScreenName(this);
        HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
        for (Map.Entry<Integer, String> deviceDimension: AppInfoProvider.getDeviceInfoMap(analyticsReporter.context).entrySet()) {
            screenViewBuilder.setCustomDimension(deviceDimension.getKey(), deviceDimension.getValue());
        }
        CustomApplication application = (CustomApplication) analyticsReporter.context.getApplicationContext();
        Tracker tracker = application.getTracker();
        tracker.setScreenName(screenName);
        tracker.send(screenViewBuilder.build());
        // On the Google Play channel queued hits are dispatched immediately.
        if (EnumSupport.isGooglePlayChannel()) {
            GoogleAnalytics.getInstance(application).dispatchLocalHits();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        installExceptionHandler();
        // While a request is outstanding, resume work is skipped. The onResume that follows the
        // grant runs onPermissionsResumed.
        if (permissionRequested && !getMissingPermissions().isEmpty()) {
            return;
        }

        // Reached with no outstanding request or with nothing missing; a fresh request here marks
        // it outstanding for the next resume.
        if (requestMissingPermissions()) {
            permissionRequested = true;
        }


        if (EnumSupport.isGooglePlayChannel()) {
            registerReceiver(killAppReceiver, new IntentFilter("chuzemi_device.KILL_APP_ACTION"));

            // A kill broadcast or onStop may have set finishRequested while the screen was away;
            // finishing here lets onDestroy act on pendingResult.
            if (finishRequested) {
                finish();
            } else {
                // Cleared only at this point, so onUserLeaveHint calls after the resume count as
                // the user leaving.
                launchingActivity = false;
                bindAuthService(null);
            }
        }
        if (getMissingPermissions().isEmpty()) {
            onPermissionsResumed();
        }
    }

    /**
     * Finishes the screen and records where to go next: the outerAppDestination extra, or NONE
     * when it is absent or empty, is converted by EnumSupport into pendingResult, which onDestroy
     * reads.
     */
    public final BroadcastReceiver killAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishRequested = true;
            String outerAppDestinationName;
            if (intent.getExtras() == null) {
                outerAppDestinationName = null;
            } else {
                outerAppDestinationName = intent.getExtras().getString("outerAppDestination");
            }
            if (TextUtils.isEmpty(outerAppDestinationName)) {
                outerAppDestinationName = "NONE";
            }
            pendingResult = EnumSupport.outerAppDestinationValueOf(outerAppDestinationName);
            EnumSupport.destinationName(pendingResult);
            if (finishRequested) {
                BaseActivity.this.finish();
            }

        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onUserLeaveHint: a user-initiated departure finishes the screen with
        // pendingResult 4 and finishRequested set, so onDestroy can act on it.
        if (EnumSupport.isGooglePlayChannel() && userLeftApp) {
            pendingResult = 4;
            finishRequested = true;
            finish();
        }
    }

    /**
     * Runs from onCreate when nothing is missing, otherwise from onRequestPermissionsResult once
     * the missing list is empty.
     */
    public void onPermissionsReady(Bundle savedInstanceState) {
    }

    /**
     * Called from onPause after super.onPause, only when nothing is missing.
     */
    public void onPermissionsPaused() {
    }

    /**
     * Called at the end of onResume when nothing is missing; VersionCheckActivity uses it to start
     * its version check.
     */
    public void onPermissionsResumed() {
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // A restart is reported twice, as a Google Analytics event and as a Firebase UseStartEvent
        // with startType 1.
        new app.camera.util.AnalyticsReporter(getBaseContext()).sendEvent("useStart", "restart");
        {
            UseStartEvent analyticsEvent = new UseStartEvent();
            analyticsEvent.startType = 1;

            AnalyticsReporter.logEvent(this, analyticsEvent);
        }
    }

    @Override
    public void onUserLeaveHint() {

        super.onUserLeaveHint();
        // Only departures not preceded by this activity's own startActivity calls mark the user as
        // having left; pendingResult 4 is then read in onStop and onDestroy.
        if (EnumSupport.isGooglePlayChannel() && !launchingActivity) {
            userLeftApp = true;
            pendingResult = 4;
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Set before the launch so the onUserLeaveHint that may follow is not taken as the user
        // leaving.
        launchingActivity = true;
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        launchingActivity = true;
        super.startActivityForResult(intent, requestCode);
    }


    /**
     * DialogHost queries answered by the concrete subclass: true only for ViewImageActivity here
     * and only for A012TutorialActivity in isTutorialScreen.
     */
    @Override
    public boolean isReady() {
        if (this instanceof ViewImageActivity) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isTutorialScreen() {
        if (this instanceof A012TutorialActivity) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the replaced handler only if this activity is still installed; a later activity
        // that took over keeps its own handler, which holds the same replaced one.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
        }
        // The last navigation runs only on the Google Play channel after a finish was requested;
        // finishRequested is cleared first.
        if (EnumSupport.isGooglePlayChannel() && finishRequested && isPlainActivity()) {
            finishRequested = false;
            EnumSupport.destinationName(pendingResult);
            // Ordinal 0 opens the home screen and ordinal 2 opens the support web page; any other
            // value opens nothing, and SessionUtil.killApp runs in every case.
            switch (EnumSupport.ordinal(pendingResult)) {
                case 0: {
                    Intent setIntent = new Intent("android.intent.action.MAIN");
                    setIntent.addCategory("android.intent.category.HOME");
                    setIntent.addFlags(268435456);
                    startActivity(setIntent);
                    break;
                }
                case 2: {
                    Uri onlineVideoUri = Uri.parse("http://app-support.example/dortalio_camera/");
                    Intent onlineVideoIntent = new Intent("android.intent.action.VIEW", onlineVideoUri);
                    startActivity(onlineVideoIntent);
                }
            }
            SessionUtil.killApp(true);
        }
        getMissingPermissions().isEmpty();
    }

    /**
     * Makes this activity the default handler while remembering the one it replaced; calling it
     * again from onResume does nothing when this activity is already installed.
     */
    private void installExceptionHandler() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            this.defaultExceptionHandler = current instanceof BaseActivity
                    ? ((BaseActivity) current).defaultExceptionHandler : current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // Stays empty when e is null, so the logs below are still written, without a trace.
        String stackTraceString = "";

        if (e != null) {
            StringBuilder stringbuilder = new StringBuilder("");
            // When a cause exists only the cause is rendered, not the wrapping exception: its
            // toString, a blank line, then one line per frame indented by four spaces.
            Throwable cause = e.getCause();
            if (cause != null) {
                // cause情報が入っていた場合、詳細を出力する
                stringbuilder.append(cause + "\n\n");
                for (StackTraceElement ste : cause.getStackTrace()) {
                    stringbuilder.append("    " + ste + "\n");
                }
            } else {
                // cause情報が入っていない場合
                stringbuilder.append(e + "\n\n");
                for (StackTraceElement ste : e.getStackTrace()) {
                    stringbuilder.append("    " + ste + "\n");
                }
            }
            stackTraceString = stringbuilder.toString();
        }

        // The error log gets a timestamp, device fields, the current thread's priority, the stored
        // member code passed through AesCryptoHelper.decrypt, the stored screen ID and code
        // ERR0001, with the trace last.
        ErrorReporter.appendErrorLog(this,
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()),
                DeviceConfig.serialNumber, Build.DEVICE,
                ErrorReporter.getZemiType(), GeometryUtil.builderOf("").append(android.os.Process.getThreadPriority(android.os.Process.myTid())).toString(),
                AesCryptoHelper.decrypt(this,PreferenceManager.getDefaultSharedPreferences(this).getString("memberCode", "")),
                PreferenceManager.getDefaultSharedPreferences(this).getString("screenID", ""),
                "ERR0001", "", "", "", stackTraceString);

        // ストレージが利用可能なら、フラグファイルを残す
        if (FileUtils.isStorageMounted()){
            FileUtils.writeTextFile("1", FileUtils.getFilePath(this, ".checkForceClose.txt"));
        }

        // スタックトレースをローカルファイルに保存
        File file;
        try {
            // The trace is also written to test.txt under the root path, replacing any earlier
            // content; IO failures are printed and the handler goes on.
            file = new File(FileUtils.getRootPath(this) + File.separator + "test.txt");
            file.createNewFile();
            if (file.exists()) {
                FileOutputStream fo = new FileOutputStream(file);
                fo.write(stackTraceString.getBytes());
                fo.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // 次回起動時にリモートログ送信フラグを設定
        SessionUtil.putBooleanPref("mark_submit_remote_log_in_launch", true);

        // 不具合状況をGoogleAnalyticsに送信する
        {
            // A fatal exception hit with the trace as description and the same device dimensions
            // that onStart sends with screen views.
            Tracker tracker = ((CustomApplication) getApplicationContext()).getTracker();
            HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder();
            for (Map.Entry<Integer, String> deviceDimension: AppInfoProvider.getDeviceInfoMap(getApplicationContext()).entrySet()) {
                builder.setCustomDimension(deviceDimension.getKey(), deviceDimension.getValue());
            }
            tracker.send(builder.setDescription(stackTraceString)
                    .setFatal(true)
                    .build());
        }

        {
            // The Firebase event carries only the exception class and message, not the trace.
            String exceptionStr = e.getClass() + " : " + e.getMessage();
            ExceptionEvent analyticsEvent = new ExceptionEvent();
            analyticsEvent.fatal = true;
            analyticsEvent.description = exceptionStr;

            // プロセス終了前にイベントを保存し、次回起動時の onCreate で送信する
            synchronized (AnalyticsReporter.class) {
                Bundle bundle = AnalyticsReporter.toBundle(this, analyticsEvent);
                SharedPreferences prefs = getSharedPreferences("pref_key_logs", Context.MODE_PRIVATE);
                // Copied into a new set because the set returned by getStringSet must not be
                // modified.
                Set<String> logs = new HashSet<>(prefs.getStringSet("store_key_logs", new HashSet<>()));
                // Built in the exact format onCreate parses, with one numbered name and value per
                // bundle key, starting at 0.
                StringBuilder logBuilder = new StringBuilder(String.format(Locale.JAPAN, "event_name=%s", analyticsEvent.getName()));
                int index = 0;
                for (String key : bundle.keySet()) {
                    logBuilder.append(",");
                    logBuilder.append(String.format(Locale.JAPAN, "param_name_%d=%s", index, key));
                    logBuilder.append(",");
                    logBuilder.append(String.format(Locale.JAPAN, "param_value_%d=%s", index, bundle.get(key)));
                    index++;
                }
                logs.add(logBuilder.toString());
                // commit writes synchronously, so the entry is stored before control passes to the
                // default handler.
                prefs.edit().putStringSet("store_key_logs", logs).commit();
            }
        }

        // 端末の通常の終了処理を呼び出す。
        defaultExceptionHandler.uncaughtException(t, e);
    }

    /**
     * Issues one request, with code 0, for everything getMissingPermissions lists and returns
     * true; returns false without a request when nothing is missing.
     */
    public final boolean requestMissingPermissions() {

        ArrayList<String> permissions = getMissingPermissions();

        if (permissions.size() > 0) {
            String[] permissionArray = permissions.toArray(new String[0]);
            validateRequestPermissionsRequestCode(0);
            requestPermissions(permissionArray, 0);

            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Only request code 0, the one requestMissingPermissions uses, is handled.
        if (requestCode == 0) {

            // Recording the request makes getMissingPermissions stop listing the notification
            // permission, whatever the user chose.
            if (Arrays.asList(permissions).contains(Manifest.permission.POST_NOTIFICATIONS)) {

                SessionUtil.putBooleanPref("requested_post_notification", true);
            }

            // Empty arrays mean the request was interrupted; permissionRequested stays set.
            if (permissions.length == 0 || grantResults.length == 0) {

                return;
            }

            if (!getMissingPermissions().isEmpty()) {

                permissionRequested = true;

                // The dialog offers to ask again or to end the process through finish, killProcess
                // and System.exit.
                DialogUtils.showConfirm(this, getString(R.string.dialog_permission_title)
                        , getString(R.string.dialog_permission_message), getString(R.string.dialog_permission_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                requestMissingPermissions();
                            }
                        },
                        getString(R.string.dialog_permission_no),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(0);
                            }
                        });
            } else {

                // All granted: the ready hook runs here because onCreate skipped it. The result
                // arrives before onResume, which then runs the resumed hook.
                permissionRequested = false;
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                onPermissionsReady(savedInstanceState);
            }
        }
    }

    /**
     * Only POST_NOTIFICATIONS can be listed, and only off the Google Play channel, on API 33 or
     * later, before it has been requested once and while it is not granted; otherwise the list is
     * empty.
     */
    public ArrayList<String> getMissingPermissions() {

        ArrayList<String> permissions = new ArrayList<>();

        if (!EnumSupport.isGooglePlayChannel()) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.appContext);
            boolean requestedPostNotification = prefs.getBoolean("requested_post_notification", false);
            if (!requestedPostNotification) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !AppUtils.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                } else {
                    // Below API 33, or when already granted, the permission is marked as
                    // requested, so it is not asked for later even if it is revoked.
                    SessionUtil.putBooleanPref("requested_post_notification", true);
                }
            }
        }
        return permissions;
    }

}
