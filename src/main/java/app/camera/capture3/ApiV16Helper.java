/*
 * A CameraHelper variant that reads images through an InputStream opened on the content URI and
 * passes the stream to CameraFeatures. buildIntent leaves the camera Intent unchanged. Each decode
 * method opens its own stream and returns null when the resolver gives none. It closes that stream
 * in a finally block, even when decoding throws.
 */
package app.camera.capture3;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import app.camera.util.CameraFeatures;

import java.io.IOException;
import java.io.InputStream;

/**
 * API 16以降のカメラヘルパー。<br>
 * {@link #buildIntent(Intent, Context, Uri)}は何もしない。
 */
@TargetApi(16)
public class ApiV16Helper extends CameraHelper {


    /////////////////////////////////////////////////////////////////////////////////////////////
    // init and termination
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * コンストラクタ。
     * @see CameraHelper#CameraHelper(String)
     */
    public ApiV16Helper() {
        // The label is stored in CameraHelper.helperName to tell this subclass apart from the API
        // 24 one.
        super("ExcamHelperV16");
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // implemented abstract methods
    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Intent buildIntent(Intent intent, Context context, Uri uri) {
        // この段階では何もしない
        return intent;
    }

    @Override
    public Bitmap decodeRegion(Context context,
                               Uri uri, Rect bounds, int inSampleSize)
            throws IOException {
        // openInputStream can throw FileNotFoundException, an IOException that the throws clause
        // passes to the caller.
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null) return null;
        try {
            return CameraFeatures.decodeRegion(inputStream, bounds, inSampleSize);
        } finally {
            inputStream.close();
        }
    }

    @Override
    public Rect decodeBounds(Context context,
                             Uri uri, int inSampleSize)
            throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null) return null;
        try {
            return CameraFeatures.decodeBounds(inputStream, inSampleSize);
        } finally {
            inputStream.close();
        }
    }


}
