/*
 * Creates a password-protected zip at dstFilePath from the given source files using zip4j, and
 * reports whether it succeeded.
 */
package app.camera.util;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import java.util.ArrayList;

public class ZipArchiver{

    // zip圧縮する (with パスワード)
    public static boolean zipFilesWithPassword(ArrayList srcFilePaths, String dstFilePath, String password) {
        // Stays false unless addFiles completes; any exception, including one from a null
        // password, is printed and reported as false.
        boolean result = false;

        try {
            // zip圧縮したファイルを保存するためのオブジェクトを作成
            ZipFile zipFile = new ZipFile(dstFilePath);

            ZipParameters params = new ZipParameters();

            // 圧縮方式と圧縮レベルを設定
            params.setCompressionMethod(8);
            params.setCompressionLevel(5);

            params.setEncryptFiles(true);
            params.setEncryptionMethod(0); // 暗号化方式
            params.setPassword(password.toCharArray()); // パスワード

            // アーカイブ
            zipFile.addFiles(srcFilePaths, params);

            result = true;
        } catch (Exception e) {

            e.printStackTrace();
        }

        return result;
    }
}
