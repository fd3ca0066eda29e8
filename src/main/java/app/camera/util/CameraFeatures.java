/*
 * Answers feature and permission questions for the camera flow from session preferences, the
 * device model and the exam database, and creates or decodes the image files it works with. The
 * stored "app_Cd" value steers most decisions, and getDataStore opens a store only for "0" or "3",
 * so the two assignment checks return true at once for other codes. Those checks look up the
 * signed-in user by the "user_Id" preference and read each assignment's speaking flag through the
 * store. The file helpers build names from the first entry of CameraFinder.fileNamesSheet, so that
 * list must be non-empty first.
 */
package app.camera.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;

import app.db.dao.ExamDao;
import app.db.dao.UserDao;
import app.exam.db.model.Assignment;
import app.exam.db.ExamStore;
import app.media.util.AppUtils;
import app.support.EnumSupport;

import app.common.GeometryUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.ne.norvivel.chui.dortalio.camera.CustomApplication;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;

import org.json.JSONArray;
import org.json.JSONException;

public class CameraFeatures {

    public static final int DEFAULT_FLAG = 0;

    // Returns false only when speaking is required and none of the user's assignments has the speaking flag set.
    public static boolean isAllowedForUser(Context context, ExamStore dataStore, String speakingRequired) {
        boolean isSpeakingRequired = false;
        UserDao userDao = new UserDao(context);
        ExamDao examDao = new ExamDao(context);
        // A null store means the current code is neither "0" nor "3", and the user is allowed
        // without any query.
        ExamStore ds = getDataStore(context);
        if (ds == null) return true;
        try {
            examDao.open();
            userDao.open();
            ArrayList<Assignment> assignments = (ArrayList<Assignment>) examDao.findByUser(userDao.findById(SessionUtil.getLongPref("user_Id")).userId);
            if (assignments.size() > 0) {
                for (Assignment assignment : assignments) {
                    ds.open();
                    SQLiteDatabase db = ds.getDatabase();
                    String kozaCd = SessionUtil.getStringPref("app_Cd");
                    // Code "0" reads the flag through its own dedicated query; every other code
                    // uses the general speaking-flag query.
                    String flag = ("0".equals(kozaCd)) ? ds.getNorvivelSpeakingFlag(assignment.path, db) : ds.getSpeakingFlag(assignment.path, db);
                    db.close();
                    if ("1".equals(flag)) {
                        isSpeakingRequired = true;
                        break;
                    }
                }
                // Example: speakingRequired "1" with no assignment flagged "1" gives false;
                // speakingRequired "0" always falls through to true.
                if ("1".equals(speakingRequired) && !isSpeakingRequired) {
                    return false;
                }
            } else {
                return true;
            }
        } finally {
            // Runs on every exit, including the early returns, so both DAO connections are
            // released.
            examDao.helper.close();
            userDao.dbHelper.close();
        }
        return true;
    }

    public static boolean checkAllUsers(Context context, String path, ExamStore dataStore, String speakingRequired) {
        UserDao userDao = new UserDao(context);
        ExamDao examDao = new ExamDao(context);
        ExamStore ds = getDataStore(context);
        if (ds == null) return true;
        try {
            examDao.open();
            userDao.open();
            ArrayList<Assignment> assignments = (ArrayList<Assignment>) examDao.findByUser(userDao.findById(SessionUtil.getLongPref("user_Id")).userId);
            if (assignments.size() > 0) {
                for (Assignment assignment : assignments) {
                    ds.open();
                    SQLiteDatabase db = ds.getDatabase();
                    String kozaCd = SessionUtil.getStringPref("app_Cd");
                    String flag = ("0".equals(kozaCd)) ? ds.getNorvivelSpeakingFlag(assignment.path, db) : ds.getSpeakingFlag(assignment.path, db);
                    db.close();
                    // A flagged assignment is tolerated only when speaking is required and it is
                    // the one at the given path; otherwise the check fails.
                    if ("1".equals(flag)) {
                        if ("1".equals(speakingRequired) && assignment.path.equals(path)) {
                            continue;
                        } else {
                            return false;
                        }
                    }
                    // Reached for the first unflagged assignment, so the result is settled there
                    // and later assignments are not examined.
                    return true;
                }
            } else {
                return true;
            }
        } finally {
            examDao.helper.close();
            userDao.dbHelper.close();
        }
        return true;
    }

    public static boolean isWhiteListedDevice() {
        boolean isWhiteListed = false;
        try {
            // The whitelist is a JSON array stored in the "Camera2DeviceInfo" preferences and
            // compared with Build.DEVICE, not the model name; a missing or malformed entry lands
            // in the catch and yields false.
            SharedPreferences prefs = CustomApplication.appContext.getSharedPreferences("Camera2DeviceInfo", Context.MODE_PRIVATE);
            String jsonArray = prefs.getString("white_list", null);
            JSONArray array = new JSONArray(jsonArray);
            List<String> whiteList = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                whiteList.add(array.getString(i));
            }
            if (whiteList.contains(android.os.Build.DEVICE)) {
                return true;
            }
        } catch (Exception e) {}
        return isWhiteListed;
    }

    public static boolean isFeatureEnabled(Context context) {
        boolean isEnabled = false;
        String appCd = SessionUtil.getStringPref("app_Cd");
        // Code "2" depends only on the model list; code "3" branches on device type, and any other
        // code returns false.
        if ("2".equals(appCd)) {
            return isModelInList("ct3_logic_white_list");
        } else if ("3".equals(appCd)) {
            int deviceType = SessionUtil.getDeviceType();
            if (deviceType == 0) {
                return isModelInList("ct3_logic_white_list");
            } else if (deviceType == 2) {
                SharedPreferences settings = null;
                try {
                    settings = PreferenceManager.getDefaultSharedPreferences(context);
                } catch (Exception ex) {
                }
                // Device type 2 follows the "photoMode" preference, which counts as enabled until
                // it has been set to false.
                return settings.getBoolean("photoMode", true);
            } else if (deviceType == 3) {
                return true;
            } else if (deviceType == 4) {
                return true;
            }
        }
        return isEnabled;
    }

    public static boolean isModelInList(String jsonKey) {
        String jsonArray = SessionUtil.getStringPref(jsonKey);
        if (jsonArray == null || jsonArray.isEmpty()) return false;
        try {
            JSONArray array = new JSONArray(jsonArray);
            // A single "any" entry enables every model; otherwise Build.MODEL must equal an entry
            // exactly, and malformed JSON counts as no match.
            if (array.length() == 1 && "any".equals(array.getString(0))) return true;
            String currentModel = Build.MODEL;
            for (int i = 0; i < array.length(); i++) {
                if (currentModel.equals(array.getString(i))) return true;
            }
        } catch (JSONException e) {
        }
        return false;
    }

    public static File createTiffFile() {
        // Builds the .tiff file path from the first sheet file name
        StringBuilder builder = new StringBuilder();
        ArrayList<String> fileNames = CameraFinder.fileNamesSheet;
        String fileNm = GeometryUtil.replaceExtension(fileNames.get(0), ".png", "", builder, ".tiff");
        try {
            EnumSupport.isGooglePlayChannel();
            // Exceptions from saving do not reach the caller, and the File is returned either way,
            // so callers should check that it exists.
            CameraFinder.saveTiffFile(fileNm);
        } catch (Exception e) {
            try {
                throw new Exception(e);
            } catch (Exception ex) {
            }
        }
        return new File(fileNm);
    }

    public static ExamStore getDataStore(Context context) {
        String kozaCd = SessionUtil.getStringPref("app_Cd");
        // Only codes "0" and "3" have a store; for all others the caller receives null.
        if ("0".equals(kozaCd) || "3".equals(kozaCd)) return AppUtils.openDatabase(context, kozaCd);
        return null;
    }

    public static boolean isFilesReady(String answers, File imgFile, File bmpFile, File txtFile, File tiffFile) {
        boolean filesReady = false;
        if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
            // Example: a 13-character answer string needs the image, bmp and txt files, while any
            // other length needs only the TIFF; codes other than "3" always return false.
            if (answers.length() == 13) {
                if (imgFile.exists() && bmpFile.exists() && txtFile.exists()) filesReady = true;
            } else {
                filesReady = tiffFile.exists();
            }
        }
        return filesReady;
    }

    public static boolean isSpeakingRequired()
    {
        if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
            // For code "3", speaking is required unless "speaking_flg" is exactly "1", so a
            // missing flag means required.
            return !"1".equals(SessionUtil.getStringPref("speaking_flg"));
        }
        return false;
    }

    public static boolean isSpecialCode(String answers)
    {
        // Matches only these two exact strings; a null argument returns false.
        if ("1009".equals(answers) || "1100".equals(answers)) {
            return true;
        }
        return false;
    }

    public static Bitmap decodeRegion(InputStream is, Rect rect, int sampleSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(is, false);
        try {
            // A null rect decodes the whole image; with sampleSize 2 each dimension of the result
            // is roughly halved.
            if (rect == null) {
                rect = new Rect(0, 0, bitmapRegionDecoder.getWidth(), bitmapRegionDecoder.getHeight());
            }
            Bitmap bitmap = bitmapRegionDecoder.decodeRegion(rect, options);
            return bitmap;
        } finally {
            bitmapRegionDecoder.recycle();
        }
    }

    public static Rect decodeBounds(InputStream is, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no bitmap is allocated, but the stream is still consumed and
        // a later decode needs a new or reset stream.
        options.inJustDecodeBounds = true;
        options.inSampleSize = sampleSize;
        BitmapFactory.decodeStream(is, null, options);
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    public static File createBinaryPngFile() {
        // Every ".png" in the name is removed before the suffix is added, e.g. "sheet.png" becomes
        // "sheet_binary.png"; write failures are ignored and the File is returned regardless.
        String fileNm = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_binary.png";
        try {
            CameraFinder.writePngImage(fileNm);
        } catch (Exception ignored) {
        }
        return new File(fileNm);
    }
}
