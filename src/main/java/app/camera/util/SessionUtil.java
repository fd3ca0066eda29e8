/*
 * Static helpers around the signed-in user: session fields are written to default
 * SharedPreferences by saveSession or saveMember, read back by showHeader and getStartActivity,
 * and removed by clearSession, logout or loginAgain. The pref helpers reach storage through
 * CustomApplication.appContext, so that must be set before any of them runs, while saveMemberCode
 * and saveScreenId use the Context passed in. loadCsvData replaces one exam table from a CSV file
 * inside a database transaction. The rest report device, heap, network and camera state;
 * updateCameraStatus fills the shared static cameraStatus.
 */
package app.camera.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.answer.submit.QuotedCsvReader;
import app.exam.db.ExamStore;
import app.exam.db.model.UserRecord;
import app.media.util.AppUtils;
import app.support.EnumSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.ne.norvivel.chui.dortalio.camera.A012TutorialActivity;
import jp.ne.norvivel.chui.dortalio.camera.A013KiyakuActivity;
import jp.ne.norvivel.chui.dortalio.camera.A014NotifyGuidanceActivity;
import jp.ne.norvivel.chui.dortalio.camera.A01LoginActivity;
import jp.ne.norvivel.chui.dortalio.camera.CustomApplication;
import jp.ne.norvivel.chui.dortalio.camera.HomeActivity;
import jp.ne.norvivel.chui.dortalio.camera.R;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionUtil {
    public static Date startTime;
    public static Date endTime;
    /**
     * Built by updateCameraStatus, e.g. autofocus on, flash on, ev 1.5 gives "(Auto / Flash  ON /
     * EV 01.5)".
     */
    public static String cameraStatus;


    /**
     * Stores an AES-encrypted copy under "memberCode", separate from the plain "mem_Code" key that
     * saveSession and saveMember also write; commit() writes synchronously.
     */
    public static void saveMemberCode(String sCode, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        sCode = AesCryptoHelper.encrypt(context, sCode);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("memberCode", sCode).commit();
    }

    /**
     * Each key is committed separately, so an interruption can leave only some keys written; the
     * encrypted member code is written last.
     */
    public static void saveSession(String nickName, String memberCode, String sessionKey, String authKey, String appKey, String appCode, long userID, Context context) {
        putStringPref("nick_Name", nickName);
        putStringPref("mem_Code", memberCode);
        putStringPref("session_Key", sessionKey);
        putStringPref("auth_Key", authKey);
        putStringPref("identifier_App", appKey);
        putStringPref("app_Cd", appCode);
        putLongPref("user_Id", userID);
        saveMemberCode(memberCode, context);

    }

    /**
     * Passing null to putString removes the key, so getStringPref returns null afterwards; user_Id
     * goes back to 0, the same as getLongPref's default; the encrypted "memberCode" entry is left
     * in place.
     */
    public static void clearSession() {
        putStringPref("nick_Name", null);
        putStringPref("mem_Code", null);
        putStringPref("session_Key", null);
        putStringPref("auth_Key", null);
        putStringPref("identifier_App", null);
        putStringPref("app_Cd", null);
        putLongPref("user_Id", 0L);
    }

    public static void logout(Activity context) {
        // return to Home, clearing the activities above it
        Intent home = new Intent(context.getApplicationContext(),
                HomeActivity.class);
        // CLEAR_TOP finishes any activities sitting above an existing HomeActivity in the task
        // instead of stacking a new one on top.
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        home.putExtra("EXIT", true);
        context.startActivity(home);
        context.finish();
        clearSession();
    }

    /**
     * Hiển thị thông tin nick name trên màn hình
     */
    public static void showHeader(Activity context) {
        // On the Google Play channel the header is a fixed string chosen by app_Cd ("0" versus
        // anything else, including null); otherwise it needs a stored nick name.
        String nickName;
        if (EnumSupport.isGooglePlayChannel()) {
            if ("0".equals(getStringPref("app_Cd"))) {
                nickName = context.getString(R.string.txtCheckCyuzemi);
            } else {
                nickName = context.getString(R.string.txtCheckChumoshi);
            }
        } else {
            // Without a stored nick name the screen opens Home and finishes itself before touching
            // the header view.
            if (getStringPref("nick_Name") == null) {
                context.startActivity(new Intent(context,
                        HomeActivity.class));
                context.finish();
                return;
            }

            nickName = getStringPref("nick_Name");
            // Names of 8 or more characters break after the 7th, e.g. "ABCDEFGHIJ" becomes
            // "ABCDEFG\nHIJ"; a 7-character name stays on one line.
            if (getStringPref("nick_Name").length() >= 8) {
                // Nick Name after xuong hang
                nickName = getStringPref("nick_Name").substring(0,
                        7)
                        + "\n"
                        + getStringPref("nick_Name").subSequence(
                        7,
                        getStringPref("nick_Name").length());
            }

        }

        // The current layout must contain R.id.tvHeader, otherwise setText throws a
        // NullPointerException.
        TextView tvHeader = (TextView) context.findViewById(R.id.tvHeader);
        tvHeader.setText(nickName);


    }

    /**
     * Picks the first screen in order: tutorial for a null user, terms screen if the latest terms
     * are not accepted, notify guidance for appCd "2" users who have not finished it, otherwise
     * tutorial.
     */
    public static Class<?> getStartActivity(Context ct, UserRecord userData) {
        if (userData == null) {
            return A012TutorialActivity.class;
        }
        AppConfig constant = AppConfig.getInstance();
        String memberCode = userData.memberCode;
        boolean isAcceptContractSites = true;
        if (!EnumSupport.isGooglePlayChannel()) {
            // compare the accepted terms version with the latest one
            String versions = ct.getSharedPreferences("prefKiyaku", Context.MODE_PRIVATE)
                    .getString("currentVersions", new JSONObject().toString());
            JSONObject jsonVersions;
            try {
                jsonVersions = new JSONObject(versions);
            } catch (JSONException e) {
                jsonVersions = new JSONObject();
            }
            String acceptedVersion = null;
            try {
                // A member code with no entry leaves acceptedVersion null, which counts as not
                // accepted.
                acceptedVersion = jsonVersions.getString(memberCode);
            } catch (JSONException e) {
            }
            String latestVersion = constant.kiyakuVersion;
            // Acceptance is needed only when a latest version is set and the stored one is empty
            // or numerically lower; versions compare as floats, so accepted "1.2" beats latest
            // "1.10" (1.1). Non-numeric text throws NumberFormatException out of this method.
            isAcceptContractSites = !(latestVersion != null && !"".equals(latestVersion)
                    && (acceptedVersion == null || "".equals(acceptedVersion)
                    || Float.parseFloat(acceptedVersion) < Float.parseFloat(latestVersion)));
        }
        if (!isAcceptContractSites) {
            return A013KiyakuActivity.class;
        }
        if ("2"
                .equals(userData.appCd)) {
            if (!userData.isNotifyGuidanceDone()) {
                // show notify guidance
                return A014NotifyGuidanceActivity.class;
            }
        }
        return A012TutorialActivity.class;
    }


    public static int getDeviceType() {
        int nType = 0;
        if (EnumSupport.isGooglePlayChannel()) {
            nType = 1;
            // Lists are checked in order A, B, C, so a device in several lists gets the first
            // match; outside the Google Play channel the result is always 0.
            if (Arrays.asList(DeviceConfig.tabletModelsA).contains(Build.DEVICE)) {
                nType = 2;
            } else if (Arrays.asList(DeviceConfig.tabletModelsB).contains(Build.DEVICE)) {
                nType = 3;
            } else if (Arrays.asList(DeviceConfig.tabletModelsC).contains(Build.DEVICE)) {
                nType = 4;
            }
        }
        return nType;
    }

    public static long getFreeMemory() {
        Runtime rt = Runtime.getRuntime();
        // Values are bytes, not megabytes: maxMemory minus used heap, e.g. max 256 MB, total 64
        // MB, free 16 MB gives 256 − 48 = 208 MB of headroom.
        long usedMemInMB = (rt.totalMemory() - rt.freeMemory());
        long maxHeapSizeInMB = rt.maxMemory();
        long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;
        return availHeapSizeInMB;
    }

    public static void killApp(boolean killProcess) {
        // Both branches kill the own process; only the true branch attempts System.exit(0) after
        // that call.
        if (killProcess) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Nạp dữ liệu từ file CSV vào CSDL
     */
    public static boolean loadCsvData(Context context, String appCode, String version) {
        // Returns true only if every step succeeds; any exception is printed and returns false.
        ExamStore examStore = null;
        SQLiteDatabase db = null;
        QuotedCsvReader csvReader = null;
        InputStream filecsv = null;
        try {
            examStore = AppUtils.openDatabase(context, appCode);
            examStore.open();
            db = examStore.getDatabase();
            // Deletes and inserts share one transaction: unless setTransactionSuccessful is
            // reached, endTransaction in finally rolls them all back.
            db.beginTransaction();

            String filename;
            // appCode picks the table, schema column and file: "0" norvivel plus SPEAKING_FLG, "2"
            // sho_norvivel plus SHEET_ID, "1" norvivel with no column added, and anything else,
            // null included, chumoshi_norvivel plus SPEAKING_FLG.
            if ("0".equals(appCode)) {
                // delete old data
                try {
                    //Delete data
                    db.delete("norvivel", null, null);
                } catch (Exception e) {
                    // A failed delete is only printed, so the import goes on and adds rows to the
                    // existing ones.
                    e.printStackTrace();
                }
                examStore.addColumnIfMissing(db, "norvivel", "SPEAKING_FLG");
                filename = "kadai_data.csv";
            } else if ("2".equals(appCode)) {
                try {
                    //Delete data
                    db.delete("sho_norvivel", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                examStore.addColumnIfMissing(db, "sho_norvivel", "SHEET_ID");
                filename = "kadai_shozemi_data.csv";
            } else if ("1".equals(appCode)) {
                try {
                    //Delete data
                    db.delete("norvivel", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                filename = "kadai_kozemi_data.csv";
            } else {
                // delete old data
                try {
                    //Delete data
                    db.delete("chumoshi_norvivel", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                examStore.addColumnIfMissing(db, "chumoshi_norvivel", "SPEAKING_FLG");
                filename = "kadai_chumoshi_data.csv";
            }

            String filePath = FileUtils.getFilePath(context, filename);
            // A missing file throws FileNotFoundException, which ends in false with nothing
            // changed.
            filecsv = new FileInputStream(new File(filePath));
            csvReader = new QuotedCsvReader(new InputStreamReader(filecsv, "UTF-8"));

            // ignore first line of CSV file
            csvReader.readRecord();
            String[] row = null;
            while ((row = csvReader.readRecord()) != null) {
                // Rows need at least 3 columns, or 4 for appCode "2" and the fallback table; a
                // shorter row throws and rolls back the whole import.
                String content = new String(row[1].getBytes());
                if ("2".equals(appCode)) {
                    examStore.insertSho(row[0], content, row[2],
                            row[3]);
                } else if ("0".equals(appCode)) {
                    examStore.insertNorvivelSpeaking(row[0], content, row[2]);
                } else if ("1".equals(appCode)) {
                    examStore.insertNorvivel(row[0], content, row[2]);
                } else {
                    examStore.insertChumoshi(row[0], content, row[2], row[3]);
                }
            }
            // The transaction is already marked successful here, so an exception in the version
            // update or the file deletion still returns false, while endTransaction commits the
            // imported rows.
            db.setTransactionSuccessful();
            // set version
            ContentValues values = new ContentValues();
            values.put("Version", version);
            examStore.database.update("version", values, null, null);
            // The CSV is deleted only after a successful import; on failure the file stays in
            // place.
            FileUtils.deleteFile(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The transaction is ended and the store closed only while db is still open.
            if (examStore != null && db != null && db.isOpen()) {
                db.endTransaction();
                examStore.close();
            }

            if (csvReader != null) {
                try {
                    csvReader.reader.close();
                } catch (IOException e1) {
                }
            }

            if (filecsv != null) {
                try {
                    filecsv.close();
                } catch (IOException e) {
                }
            }
        }

        return true;
    }

    //--------------- User login session -------------------------
    public static long getLongPref(String key) {
        Context context = CustomApplication.appContext;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Returns 0 when the key is absent, the same value clearSession writes for user_Id.
        return prefs.getLong(key, 0);
    }

    public static void putLongPref(String key, long value) {
        Context context = CustomApplication.appContext;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static String getStringPref(String key) {
        Context context = CustomApplication.appContext;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // null means absent; showHeader relies on this to detect a logged-out state.
        return prefs.getString(key, null);
    }

    public static void putStringPref(String key, String value) {
        Context context = CustomApplication.appContext;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putBooleanPref(String key, boolean value) {
        Context context = CustomApplication.appContext;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Lưu thông tin login
     */
    public static void saveMember(UserRecord userData, Context context) {
        // Writes the same keys as saveSession, taking their values from the UserRecord fields.
        putStringPref("nick_Name", userData.nickName);
        putStringPref("mem_Code", userData.memberCode);
        putStringPref("session_Key", userData.sessionKey);
        putStringPref("auth_Key", userData.authKey);
        putStringPref("identifier_App", userData.identifierApp);
        putStringPref("app_Cd", userData.appCd);
        putLongPref("user_Id", userData.userId);
        saveMemberCode(userData.memberCode, context);
    }

    public static void loginAgain(Activity acv, UserRecord userData) {
        Intent login = new Intent(acv,
                A01LoginActivity.class);
        login.putExtra("RELOGIN", "1");
        // This mutates the caller's record, so the saved session_Key is removed while the other
        // fields and the encrypted member code are rewritten.
        userData.sessionKey = null;
        saveMember(userData, acv);

        acv.startActivity(login);
        acv.finish();
    }

    //-------------- other tools -----------------
    public static void saveScreenId(Context context, String screenId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("screenID", screenId).commit();
    }

    public static String getTimestamp() {
        // 14 digits, year to second, in the device's default time zone; Locale.JAPAN affects only
        // formatting, not the zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);
        String date = sdf.format(new Date());
        return date;
    }

    public static void updateCameraStatus(Context context, double ev) {
        // get current camera status
        boolean autoFocus = CameraFinder.enabled;

        // If the "bFlash" preference was never stored, flash counts as on.
        boolean flash = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("bFlash", true);

        String sev = "";
        // An ev of exactly 0 leaves out the EV part; otherwise it is padded to width 4, e.g. 1.5
        // gives "01.5" and -0.5 gives "-0.5".
        if (ev != 0) {
            sev = String.format(Locale.JAPAN, " / EV %04.1f", ev);
        }

        cameraStatus = "(" + (autoFocus ? "Auto " : "Manual ") + "/"
                + " Flash " + (flash ? " ON" : " OFF")
                + sev + ")";
    }

    public static boolean isAppInBackground(final Context context) {

        boolean isInBackground = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is examined; an empty list yields false, treating the app as in the
        // foreground.
        List<ActivityManager.RunningTaskInfo> runningProcesses = am.getRunningTasks(1);
        if (!runningProcesses.isEmpty()) {
            ActivityManager.RunningTaskInfo topActivity = runningProcesses.get(0);
            if (!topActivity.topActivity.getPackageName().equals(context.getPackageName())) {
                isInBackground = true;
            }
        }
        return isInBackground;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which yields false
        // before the other two checks run.
        return conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected();
    }

    public static String readStream(InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            String line;
            // Lines are joined without separators, so "a\nb" returns "ab"; on an IOException the
            // text read so far is returned, and closing the reader also closes inputStream.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

}
