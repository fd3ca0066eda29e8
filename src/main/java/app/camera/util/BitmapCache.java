/*
 * Keeps one decoded bitmap in a static field shared by all callers. loadBitmap decodes a file into
 * it, showCachedBitmap puts a bitmap made from it into an ImageView, and clearCache recycles and
 * drops it. Loading and clearing hold the same lock, and a recycled bitmap counts as absent.
 */
package app.camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;

public class BitmapCache {

    public static Bitmap cachedBitmap;
    public static final Object lock = new Object();

    /**
     * Does nothing while a usable bitmap is cached, so a new path takes effect only after
     * clearCache. A missing file leaves the cache empty without error, and decode failures,
     * including OutOfMemoryError, are rethrown wrapped in Exception.
     */
    public static void loadBitmap(String path) throws Exception {
        if(hasCachedBitmap()){
            return;
        }
        synchronized (lock) {
            // Checked again under the lock because another thread may have loaded a bitmap between
            // the first check and acquiring the lock.
            if(hasCachedBitmap()){
                clearCache();
            }
            try {
                File sourceFile = new File(path);
                if (!sourceFile.exists()) {
                    return;
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    // RGB_565 stores 2 bytes per pixel instead of 4, halving memory at the cost of
                    // the alpha channel.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;

                    cachedBitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);

                } catch (OutOfMemoryError e) {
                    cachedBitmap = null;

                    throw new Exception(e);
                } catch (Exception e) {
                    //recycle cached bitmap
                    cachedBitmap.recycle();
                    cachedBitmap = null;
                    throw new Exception(e);
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }
    public static boolean hasCachedBitmap(){
        if(cachedBitmap==null){
            return false;
        }
        if(cachedBitmap.isRecycled()){
            return  false;
        }
        return true;
    }
    public static void clearCache(){
        synchronized (lock) {
            if(hasCachedBitmap()){
                cachedBitmap.recycle();
            }
            cachedBitmap = null;
        }
    }
    /**
     * Returns false when nothing is cached or when the view already shows the cached bitmap
     * itself. Otherwise it sets a bitmap built from the whole cached image and returns true.
     */
    public static boolean showCachedBitmap(ImageView targetView) {

        if(!hasCachedBitmap()){
            return false;
        }

        if(targetView.getDrawable()!=null && targetView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable currentDrawable = (android.graphics.drawable.BitmapDrawable) targetView.getDrawable();
            if (currentDrawable.getBitmap() != null && currentDrawable.getBitmap() == cachedBitmap) {
                return false;
            }
        }

        Bitmap normalizedBitmap = Bitmap.createBitmap(cachedBitmap, 0, 0, cachedBitmap.getWidth(), cachedBitmap.getHeight());
        if (targetView.getDrawingCache() != null && !targetView.getDrawingCache().isRecycled()) {
            targetView.getDrawingCache().recycle();
        }
        targetView.setImageDrawable(null);
        targetView.setImageBitmap(normalizedBitmap);
        return true;
    }

}
