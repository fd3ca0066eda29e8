package jp.ne.norvivel.chui.dortalio.camera;


import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import app.answer.submit.FaqUpdater;
import app.answer.submit.UpdateProgressTask;
import app.answer.submit.VersionChecker;
import app.answer.submit.VersionInfoParser;
import app.camera.util.DialogUtils;
import app.camera.util.FileUtils;
import app.camera.util.SessionUtil;
import app.db.dao.UserDao;
import app.dortalio.ui.BaseActivity;
import app.dortalio.ui.HomeExitListener;
import app.dortalio.ui.MarketLinkListener;
import app.dortalio.ui.UpdateProgressListener;
import app.errorreport.ErrorReporter;
import app.exam.db.DbVersionChecker;
import app.exam.db.model.UserRecord;
import com.google.firebase.fcm.NotificationLaunchedReceiver;

/**
 * Launcher. It reads the version information from the server, stops on maintenance or a required
 * update, brings the FAQ and the task data up to date and then opens the screen that fits the stored state.
 */
public class HomeActivity extends BaseActivity {

    @Override
    public void onPermissionsReady(Bundle savedInstanceState) {
        // SessionUtil.logout comes back here with EXIT to end the app.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        setContentView(R.layout.home_screen);
        // The folders of the event log that ErrorReporter appends to, and of the zips that A04 sends; A042 empties them.
        for (String folder : new String[] {"ErrorLog", "ExamResult", "AudioExamResult"}) {
            FileUtils.ensureDir(FileUtils.getFilePath(this, folder));
        }
        // The FAQ database that FaqUpdater fills comes empty with the app.
        if (!new File(FileUtils.getFilePath(this, "FAQ_Master.sqlite")).exists()) {
            FileUtils.copyAssetToDir("FAQ_Master.sqlite", this, FileUtils.getRootPath(this));
        }
        // A crash in the last run left its log to send.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("mark_submit_remote_log_in_launch", false)) {
            startService(new Intent(this, SendRemoteLogService.class));
        }
        // Data of versions before 2.0 is cleared once; afterwards the stored version says 2.0.
        new DbVersionChecker(this).resetForVersion2();
        // A00: the application is launched.
        ErrorReporter.report(this, ErrorReporter.EventCode.A00.ordinal(), 0, 0);
        new VersionCheckTask(this).execute();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("EXIT", false)) {
            finish();
        }
    }

    /**
     * A notice tap goes on as a tap on the notification bar does; otherwise the login screen when
     * no account is stored, the start screen of the signed-in member, or the account list.
     */
    public void routeByState(Object unused) {
        // Home's check counts as the version check (UpdateProgressListener): the service loads outdated task data.
        startService(new Intent(this, CheckVersionService.class));
        Intent intent = getIntent();
        if (intent.getBooleanExtra("extra_key_is_notification", false)) {
            new NotificationLaunchedReceiver().onReceive(this, intent);
            finish();
            return;
        }
        UserDao userDao = new UserDao(this);
        List<UserRecord> users;
        UserRecord current;
        try {
            userDao.open();
            users = userDao.findAll();
            current = userDao.findById(SessionUtil.getLongPref("user_Id"));
        } finally {
            userDao.close();
        }
        Class<?> next;
        if (users.isEmpty()) {
            next = A01LoginActivity.class;
        } else if (current != null && SessionUtil.getStringPref("mem_Code") != null) {
            next = SessionUtil.getStartActivity(this, current);
        } else {
            next = A06UserScreenActivity.class;
        }
        startActivity(new Intent(this, next));
        finish();
    }

    /**
     * Reads AppVersion.json. Maintenance and a newer app version stop with a notice; otherwise
     * the server's lists are kept and the FAQ update runs, after which routeByState opens the next
     * screen.
     */
    public static class VersionCheckTask extends AsyncTask<Void, Void, HashMap<String, String>> {

        public final HomeActivity activity;

        public VersionCheckTask(HomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public HashMap<String, String> doInBackground(Void... params) {
            JSONObject json = null;
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(
                        "https://service.example/dortalio/camera/android/AppVersion.json").openConnection();
                con.setReadTimeout(50000);
                con.setConnectTimeout(30000);
                con.setUseCaches(false);
                con.setRequestProperty("Cache-Control", "no-cache");
                try {
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = con.getInputStream();
                        try {
                            json = new JSONObject(SessionUtil.readStream(in));
                        } finally {
                            in.close();
                        }
                    }
                } finally {
                    con.disconnect();
                }
            } catch (Exception e) {
                // Unreachable or broken: parsed as no information, and the app goes on.
                e.printStackTrace();
            }
            return new VersionInfoParser().parse(json);
        }

        @Override
        public void onPostExecute(HashMap<String, String> config) {
            if (activity.isFinishing()) {
                return;
            }
            String installed;
            try {
                installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (Exception e) {
                installed = "";
            }
            if ("1".equals(config.get("is_maintain"))) {
                DialogUtils.showAlert(activity, null, config.get("maitain_message"), activity.getString(R.string.ok), new HomeExitListener(this));
                return;
            }
            String serverVersion = config.get("app_version");
            boolean newer;
            try {
                newer = serverVersion != null && VersionChecker.compareVersions(serverVersion, installed) == 1;
            } catch (NumberFormatException e) {
                // As in CheckVersionService, a version that is not a number asks for no update.
                newer = false;
            }
            if (newer) {
                DialogUtils.showAlert(activity, null, config.get("app_version_message"), activity.getString(R.string.ok), new MarketLinkListener(this));
                return;
            }
            keepServerLists(activity, config);
            FaqUpdater faqUpdater = new FaqUpdater(activity);
            faqUpdater.loadEntries(config);
            new UpdateProgressTask(faqUpdater, new UpdateProgressListener(this)).execute();
        }

        /**
         * The camera white lists and EV target that the camera screens read.
         */
        public static void keepServerLists(Context context, HashMap<String, String> config) {
            if (config.get("white_list") != null) {
                context.getSharedPreferences("Camera2DeviceInfo", Context.MODE_PRIVATE).edit()
                        .putString("white_list", config.get("white_list")).commit();
            }
            if (config.get("ev_param") != null) {
                SessionUtil.putStringPref("ev_param", config.get("ev_param"));
            }
            if (config.get("ct3_logic_white_list") != null) {
                SessionUtil.putStringPref("ct3_logic_white_list", config.get("ct3_logic_white_list"));
            }
        }
    }
}
