package app.answer.submit;

import android.content.Context;

import app.exam.db.ExamStore;
import app.media.util.AppUtils;

/**
 * Compares the versions that AppVersion.json delivers with the installed app and the task data
 * already loaded.
 */
public class VersionChecker {

    /**
     * Compares dotted version numbers part by part, a missing part counting as 0: "1.10" is newer
     * than "1.9". Returns 1 when first is newer, -1 when second is newer and 0 when they are equal.
     * A part that is not a number throws NumberFormatException.
     */
    public static int compareVersions(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int firstPart = i < firstParts.length ? Integer.parseInt(firstParts[i].trim()) : 0;
            int secondPart = i < secondParts.length ? Integer.parseInt(secondParts[i].trim()) : 0;
            if (firstPart != secondPart) {
                return firstPart > secondPart ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * True when the task data of the given course ("0" to "3") was loaded at the given version or
     * a newer one. Data never loaded, or a version that can't be compared, is not up to date.
     */
    public static boolean isUpToDate(Context context, String appCode, String version) {
        ExamStore examStore = AppUtils.openDatabase(context, appCode);
        try {
            examStore.open();
            String loaded = examStore.getVersion();
            return loaded != null && compareVersions(loaded, version) >= 0;
        } catch (RuntimeException e) {
            return false;
        } finally {
            examStore.close();
        }
    }
}
