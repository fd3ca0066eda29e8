/*
 * A CameraHelper variant that decodes images through a read-only ParcelFileDescriptor from the
 * content resolver instead of a stream, and leaves the camera Intent unchanged. decodeRegion cuts
 * out a rectangle with BitmapRegionDecoder, or the whole image when bounds is null. decodeBounds
 * reads only the image header through BitmapFactory. Both return null when no descriptor is opened
 * and close it in finally blocks.
 */
package app.camera.capture3;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * API 24以降のカメラヘルパー。<br>
 * ファイルディスクリプタから画像を読み込む。
 */
@TargetApi(24)
public class ApiV24Helper extends CameraHelper {


    /////////////////////////////////////////////////////////////////////////////////////////////
    // init and termination
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * コンストラクタ。
     * @see CameraHelper#CameraHelper(String)
     */
    public ApiV24Helper() {
        // The label is stored in CameraHelper.helperName to tell this subclass apart from the API
        // 16 one.
        super("ExcamHelperV24");
    }


    /////////////////////////////////////////////////////////////////////////////////////////////
    // implemented abstract methods
    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Intent buildIntent(Intent intent, Context context, Uri uri) {
        return intent;
    }

    @Override
    public Bitmap decodeRegion(Context context, Uri uri,
                               Rect bounds, int inSampleSize) throws IOException {
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        if (pfd == null) return null;
        // The decoder is recycled in the inner finally before the descriptor is closed in the
        // outer one, so the file stays open for the whole decode.
        try {
            FileDescriptor fd = pfd.getFileDescriptor();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // inSampleSize shrinks the decoded region by that factor on each side, so bounds of
            // 4000 by 3000 with inSampleSize 4 come back at about 1000 by 750 pixels.
            options.inSampleSize = inSampleSize;
            BitmapRegionDecoder bd = BitmapRegionDecoder.newInstance(fd, false);
            try {
                // 範囲の指定がなければ画像全体を読み込む
                Rect bounds0 = bounds;
                if (bounds == null) {
                    // The full-image rectangle uses the decoder's unscaled dimensions, so a 4000
                    // by 3000 image read with inSampleSize 2 is taken whole and returned at about
                    // 2000 by 1500.
                    bounds0 = new Rect(0, 0, bd.getWidth(), bd.getHeight());
                }
                return bd.decodeRegion(bounds0, options);
            } finally {
                // recycle frees the decoder's native memory even if decodeRegion throws. The
                // Bitmap already returned is a separate object.
                bd.recycle();
            }
        } finally {
            pfd.close();
        }
    }

    @Override
    public Rect decodeBounds(Context context,
                             Uri uri, int inSampleSize)
            throws IOException {
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        if (pfd == null) return null;
        try {
            FileDescriptor fd = pfd.getFileDescriptor();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = inSampleSize;
            // With inJustDecodeBounds set, no Bitmap is returned and only outWidth and outHeight
            // are filled in. If the data cannot be decoded, those stay at -1, giving a rectangle
            // whose right and bottom are -1.
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            return new Rect(0, 0, options.outWidth, options.outHeight);
        } finally {
            pfd.close();
        }
    }


}
