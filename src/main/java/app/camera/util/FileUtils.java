/*
 * Wraps file access on external storage: resolving the root directory, copying assets, creating,
 * clearing and deleting directories, and reading, writing and appending text files. Path helpers
 * build on getExternalRoot, which returns the parent of the app's external files directory, and
 * several operations report failure through a boolean or null instead of throwing.
 */
package app.camera.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class FileUtils {

    public static File getExternalRoot(Context context) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // When storage is not mounted the user sees a non-cancelable alert whose button ends
            // the app, and null is returned at once without waiting for it.
            DialogUtils.showAlert(
                    context,
                    "Error", "Please updateCurrentUser a memory card", "Ok",
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SessionUtil.killApp(true);
                        }
                    }
            );
            return null;
        }

        File file = context.getExternalFilesDir(null);
        // The parent of the app's external files directory is returned, or null if the platform
        // gives none.
        return file != null ? file.getParentFile() : null;
    }

    public static boolean copyAssetToDir(String path, Context context, String dirPath) {
        // The name after the last "/" is reused, e.g. "data/a.db" is copied as "a.db"; a path
        // without "/" is kept whole.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        return copyAsset(path, context, dirPath, fileName);
    }

    public static boolean copyAsset(String path, Context context, String dirPath, String fileName) {
        try {
            ensureDir(dirPath);
            try (InputStream is = context.getAssets().open(path);
                 FileOutputStream fos = new FileOutputStream(new File(dirPath, fileName))) {
                byte[] buffer = new byte[1024];
                int length = 0;
                // read returns -1 at the end of the asset, which ends the loop; both streams are
                // closed by try-with-resources before true is returned.
                while ((length = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static void ensureDir(String dirPath) {
        try {
            File file = new File(dirPath);
            // mkdirs also creates missing parent directories; its result is not checked, so a
            // failure shows up only when the directory is used.
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Deletes all files in the directory except "errorLog.csv".
    public static boolean clearDirExceptLog(File file) {
        try {
            if (file.isDirectory()) {
                String[] children = file.list();
                // Only direct children are removed and delete results are ignored, so true is
                // returned even when some entries remain; a path that is not a directory is left
                // alone.
                for (int i = 0; i < children.length; i++) {
                    String fileStr = children[i];
                    if (!fileStr.equals("errorLog.csv")) {
                        new File(file, children[i]).delete();
                    }
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                // Children are deleted depth-first and the walk stops at the first failure, which
                // can leave a partly deleted tree.
                boolean success = deleteRecursive(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    public static String getRootPath(Context context) {
        File root = getExternalRoot(context);
        // A missing root becomes an empty string, so getFilePath then combines the file name with
        // an empty parent.
        return (root != null) ? root.toString() : "";
    }

    public static String getFilePath(Context context, String fileName) {
        File rootPath = new File(getRootPath(context), fileName);
        return rootPath.getPath();
    }

    public static String getMountedRootOrNull(Context context) {
        String state = Environment.getExternalStorageState();
        // Unlike getRootPath, this checks the mount state first and returns null without showing
        // the alert.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        return getRootPath(context);
    }

    public static boolean isStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String readFirstLine(String filePath) {
        FileInputStream is = null;
        BufferedReader reader = null;
        try {
            is = new FileInputStream(filePath);
            reader = new BufferedReader(new InputStreamReader(is));
            // Returns the first line without its terminator, or null for an empty file or a read
            // failure.
            String line = reader.readLine();
            return line;
        }
        catch (Exception ex)  {
            ex.printStackTrace();
        }
        finally {
            try {
                reader.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static void deleteFile(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
        catch (Exception ignored) {
        }
    }

    public static boolean writeTextFile(String content, String filePath) {
        try	{
            File file = new File(filePath);
            // FileWriter without the append flag replaces any existing content.
            BufferedWriter bwr = new BufferedWriter(new FileWriter(file));
            try {
                bwr.write(content);
            } finally {
                bwr.close();
            }
            return true;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean appendLog(Context context, String content, String title) {
        FileWriter fw = null;
        try {
            String filePath = FileUtils.getFilePath(context, "Json_Log.txt");
            // Opened in append mode; each call adds a block of a separator, the current time, the
            // title, the content and a blank line.
            fw = new FileWriter(filePath, true);
            PrintWriter pw = new PrintWriter(fw);
            pw.println("***************************");
            pw.println("Log Time: " + TimeUtils.formatNow());
            pw.println(title);
            pw.println(content);
            pw.println();
            pw.close();
            fw.close();
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
