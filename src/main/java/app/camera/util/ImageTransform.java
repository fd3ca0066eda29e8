/*
 * Geometry helpers for sizing and rotating rectangles, plus a loader that decodes an image file
 * into an ImageView. boundingRectAfterRotation rotates each corner with rotatePoint and collects
 * the results with boundingRect. getFitSizeForFile uses fitInside to fit a paper page into a
 * padded area and then rescales the result to a second size.
 */
package app.camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;
import android.widget.ImageView;

import java.io.File;

public class ImageTransform {

    /**
     * Rotates about the origin (0,0), not about the rectangle's centre. At 90 degrees the Rect
     * (0,0,100,50) has its corners mapped to (0,0), (0,100), (-50,100) and (-50,0), which gives
     * the bounding Rect (-50,0,0,100).
     */
    public static Rect boundingRectAfterRotation(Rect rect, int rotation) {
        Point center = new Point(0,0);
        Point[] newrect = new Point[4];
        newrect[0] = rotatePoint(center, new Point(rect.left, rect.top), rotation);
        newrect[1] = rotatePoint(center, new Point(rect.right, rect.top), rotation);
        newrect[2] = rotatePoint(center, new Point(rect.right, rect.bottom), rotation);
        newrect[3] = rotatePoint(center, new Point(rect.left, rect.bottom), rotation);
        return boundingRect(newrect);
    }

    /**
     * Padding is the smaller of trb width/16 and height/32, rounded, and is taken off each side:
     * for 1600x1200 that is min(100, 38) = 38, leaving 1524x1124. The page size is fitted into
     * that area, then scaled by the smaller ids/trb ratio, so ids 800x600 halves it.
     */
    public static Size getFitSizeForFile(String paperId, Size ids, Size trb) {

        int padding = Math.min(Math.round(trb.getWidth() / 16.0f), Math.round(trb.getHeight() / 32.0f));
        int paddedWidth = trb.getWidth() - (2 * padding);
        int paddedHeight = trb.getHeight() - (2 * padding);

        DeviceConfig.PaperSize paperSize = DeviceConfig.PaperSize.fromKozaCode(paperId);
        Size size = fitInside(paperSize.pageSize, new Size(paddedWidth, paddedHeight));

        float ws = ids.getWidth() / (float)trb.getWidth();
        float hs = ids.getHeight() / (float)trb.getHeight();
        float scale = Math.min(ws, hs);

        int width = Math.round(size.getWidth() * scale);
        int height = Math.round(size.getHeight() * scale);

        return new Size(width, height);
    }

    /**
     * Scales a uniformly by the larger factor that still keeps it inside b. For a = 200x300 and b
     * = 1000x1000 the factors are 5 and 3.33, so the result is 667x1000.
     */
    public static Size fitInside(Size a, Size b) {
        float ws = b.getWidth() / (float)a.getWidth();
        float hs = b.getHeight() / (float)a.getHeight();
        float scale = Math.min(ws, hs);

        int width = Math.round(a.getWidth() * scale);
        int height = Math.round(a.getHeight() * scale);

        return new Size(width, height);
    }

    /**
     * Needs at least one point: the first point seeds a zero-size Rect, and union grows it to
     * include each remaining point.
     */
    public static Rect boundingRect(Point[] points) {
        Rect rect = new Rect(points[0].x, points[0].y, points[0].x, points[0].y);
        for (int i = 1; i < points.length; i++) {
            rect.union(points[i].x, points[i].y);
        }
        return rect;
    }
    /**
     * Applies the 2-D rotation about center by angle_deg and rounds to whole pixels; with y
     * pointing down as on screen, positive angles turn clockwise.
     */
    public static Point rotatePoint(Point center, Point pt, int angle_deg) {
        double radian = Math.PI * angle_deg / 180;
        double cosTheta = Math.cos(radian);
        double sinTheta = Math.sin(radian);
        int x = (int)Math.round(cosTheta * (pt.x - center.x) - sinTheta * (pt.y - center.y) + center.x);
        int y = (int)Math.round(sinTheta * (pt.x - center.x) + cosTheta * (pt.y - center.y ) + center.y);
        return new Point(x, y);
    }

    /**
     * Decodes the file at the given sample size, where 4 gives a quarter of each dimension, and
     * shows it in targetView. Returns false for a missing file or any decode or display failure.
     */
    public static boolean loadImageIntoView(String sourcePicturePath, ImageView targetView, int inSampleSize) {
        try {
            Bitmap recycledBitmap = null;
            File sourceFile = new File(sourcePicturePath);
            if (!sourceFile.exists()) {
                return false;
            }
            try {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;

                Bitmap bm = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);
                // recycledBitmap follows the newest bitmap so the error path recycles it; a null
                // decode result throws at getWidth and ends as false.
                recycledBitmap = bm;
                int ow = bm.getWidth();
                int oh = bm.getHeight();

                Matrix matrix = new Matrix();
                matrix.preRotate(0);
                // With a zero-degree matrix this is a full-size copy of the decoded bitmap.
                Bitmap normalizedBitmap = Bitmap.createBitmap(bm,0,0,ow,oh,matrix,false);
                recycledBitmap = normalizedBitmap;
                if(targetView.getDrawingCache()!=null){
                    targetView.getDrawingCache().recycle();
                }
                targetView.setImageBitmap(normalizedBitmap);

            } catch (OutOfMemoryError e) {
                throw new Exception(e);
            } catch (Exception e) {
                //recycle bitmap
                if(recycledBitmap!=null){
                    recycledBitmap.recycle();
                }
                throw new Exception(e);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
