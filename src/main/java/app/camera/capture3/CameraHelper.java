package app.camera.capture3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Environment;
import android.util.AndroidException;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * カメラ呼び出しを担う。
 * 写真を保存するプライベートフォルダへのアクセスと
 * OSバージョンに応じた API を生かした読み込みをする。
 */
public abstract class CameraHelper {


    /**
     * FileProviderのauthority。
     */
    public static final String fileProviderAuthority
            = String.format(Locale.US, "%s.fileprovider", "com.example.camera");


    /////////////////////////////////////////////////////////////////////////////////////////////
    // instance variables
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 継承先を表すラベル。
     */
    public final String helperName;

    /**
     * ファイルのフルパス。
     */
    public String filePath;

    /**
     * ファイルのURI。
     */
    public Uri uri;

    /**
     * Activityの起動元。
     */
    public Reference<Activity> activityRef;

    /**
     * リスナーの登録先。
     */
    public ResultListener listener;

    /**
     * リソースの状態。-1 は未登録を表す。
     */
    public int status;


    /////////////////////////////////////////////////////////////////////////////////////////////
    // init and termination
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * コンストラクタ。
     * このクラスの継承先のマーク用ラベルを与える。
     * @param helperName 継承先が実装する, {@link #helperName}フィールドに設定される。
     */
    public CameraHelper(String helperName) {
        super();
        this.helperName = helperName;
        // -1 means unregistered; reset() restores the same value.
        this.status = -1;
    }

    /**
     * 画面の回転と背面カメラのセンサーの向きが対応しているかを判定する。
     * @param context {@link Context}。
     * @return 画面の回転に対して想定されるセンサーの向きであれば true。
     * @throws AndroidException 画面の回転が不正な場合、またはカメラ情報の取得に失敗した場合。
     */
    public boolean matchesSensorOrientation(Context context) throws AndroidException {
        // Rotation is the display's quarter-turn index, 0 to 3; any other value throws below.
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // Camera lookups throw CameraAccessException, a subclass of AndroidException, which the
        // throws clause covers.
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Stays 0 when there is no back camera or it reports no orientation, so then only rotation
        // 1 matches.
        int sensorOrientation = 0;
        // 最初に見つかった背面カメラのセンサーの向きを用いる
        for (String cameraId : cameraManager.getCameraIdList()) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing == null || !facing.equals(CameraCharacteristics.LENS_FACING_BACK)) {
                continue;
            }
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (orientation != null) {
                sensorOrientation = orientation;
            }
            // Stops at the first back camera even when its orientation is missing; later back
            // cameras are never checked.
            break;
        }
        // The expected orientation is (270 + 90 × rotation) mod 360: rotation 0 needs 270,
        // rotation 2 needs 90.
        switch (rotation) {
            case 0:
                return sensorOrientation == 270;
            case 1:
                return sensorOrientation == 0;
            case 2:
                return sensorOrientation == 90;
            case 3:
                return sensorOrientation == 180;
            default:
                throw new AndroidException("Display rotation is invalid. : " + rotation);
        }
    }

    /**
     * 撮影画像を保存する一時ファイルを作成する。
     * @param context {@link Context}。
     * @return 作成されたファイル。
     * @throws IOException ファイル作成の失敗時。
     */
    public static File createImageFile(Context context) throws IOException {
        long currentTimeMillis = System.currentTimeMillis();
        Locale locale = Locale.US;
        // The timestamp has one-second resolution and Locale.US keeps its digits ASCII;
        // createTempFile adds a unique part, so two files in the same second do not collide.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", locale).format(new Date(currentTimeMillis));
        // The "photo" prefix and ".jpg" suffix must stay in step with the filter in
        // clearTemporaryFile. If getExternalFilesDir returns null, createTempFile falls back to
        // the default temporary directory, where that cleanup never looks.
        return File.createTempFile(String.format(locale, "photo_%s_", timeStamp), ".jpg",
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * 一時ファイルとして作成した撮影画像をすべて削除する。
     * @param context {@link Context}。
     * @return すべて削除できた場合 true。
     */
    public boolean clearTemporaryFile(Context context) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        boolean allDeleted = true;
        // A missing directory counts as nothing to delete and returns true.
        if (directory != null && directory.exists()) {
            for (File file : directory.listFiles()) {
                // Only regular files named like createImageFile's output are removed;
                // subdirectories and other files stay.
                if (file.isFile() && file.getName().startsWith("photo") && file.getName().endsWith(".jpg")) {
                    boolean deleted = file.delete();
                    file.getName();
                    // A failed delete marks the result false, but the loop goes on with the
                    // remaining files.
                    if (!deleted) {
                        directory.canWrite();
                        allDeleted = false;
                    }
                }
            }
        }
        return allDeleted;
    }

    /**
     * フィールドをすべてリセットする。
     * 呼び出し後の状態で{@link #status}は -1 となる。
     * @see #clearTemporaryFile(Context)
     */
    public void reset() {
        // Files are not deleted here; call clearTemporaryFile separately to remove them.
        this.status = -1;
        this.filePath = null;
        this.uri = null;
        this.activityRef = null;
        this.listener = null;
    }


    /////////////////////////////////////////////////////////////////////////////////////////////
    // abstract methods
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * {@link Intent}に必要に応じて不足したFlagなどを追加する。<br>
     * このメソッドはAndroidデバイスの版ごとに実装される。
     * @param intent カメラ呼び出しのために作られた Intent。
     * @param context {@link Context}。
     * @param uri 出力先のURI。
     * @return パラメータが追加された{@link Intent}。
     * @see ApiV16Helper#buildIntent(Intent, Context, Uri)
     * @see ApiV24Helper#buildIntent(Intent, Context, Uri)
     */
    public abstract Intent buildIntent(Intent intent, Context context, Uri uri);

    /**
     * 画像の指定した範囲を読み込む。
     * @param context {@link Context}。
     * @param uri ファイルのURI。
     * @param bounds 抜き出す矩形の範囲。
     * @param inSampleSize 読み込み時のスケール。
     * @return 切り取られて取得された矩形の Bitmap。
     * @see ApiV16Helper#decodeRegion(Context, Uri, Rect, int)
     * @see ApiV24Helper#decodeRegion(Context, Uri, Rect, int)
     * @throws IOException 入出力での失敗時。
     */
    public abstract Bitmap decodeRegion(Context context,
                                        Uri uri, Rect bounds, int inSampleSize)
            throws IOException;

    /**
     * 取得結果のスケーリングを考慮して幅と高さを測定する。
     * @param context {@link Context}。
     * @param uri ファイルのURI。
     * @param inSampleSize 読み込み時のスケール。
     * @return 画像の幅と高さを表す矩形。
     * @see ApiV16Helper#decodeBounds(Context, Uri, int)
     * @see ApiV24Helper#decodeBounds(Context, Uri, int)
     * @throws IOException 入出力での失敗時。
     */
    public abstract Rect decodeBounds(Context context,
                                      Uri uri, int inSampleSize)
            throws IOException;

    public interface ResultListener {
    }

}
