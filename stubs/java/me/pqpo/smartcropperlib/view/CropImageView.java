/*
 * Stand-in for SmartCropper's CropImageView (me.pqpo:smartcropper is not served here): an
 * ImageView that holds the bitmap to crop and the four crop points.
 */
package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

import me.pqpo.smartcropperlib.SmartCropper;

public class CropImageView extends ImageView {

    private Bitmap bitmap;
    private Point[] cropPoints;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
    }

    public void setImageToCrop(Bitmap bitmap) {
        setImageBitmap(bitmap);
        setCropPoints(SmartCropper.scan(bitmap));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setCropPoints(Point[] cropPoints) {
        this.cropPoints = cropPoints;
        invalidate();
    }

    public Point[] getCropPoints() {
        return cropPoints;
    }

    /**
     * Four points that enclose an area, in order around it.
     */
    public boolean checkPoints(Point[] points) {
        if (points == null || points.length != 4) {
            return false;
        }
        for (Point point : points) {
            if (point == null) {
                return false;
            }
        }
        long area = 0;
        for (int i = 0; i < 4; i++) {
            Point a = points[i];
            Point b = points[(i + 1) % 4];
            area += (long) a.x * b.y - (long) b.x * a.y;
        }
        return area != 0;
    }

    /**
     * True when the current points can be cropped: valid and inside the bitmap.
     */
    public boolean canRightCrop() {
        if (bitmap == null || !checkPoints(cropPoints)) {
            return false;
        }
        for (Point point : cropPoints) {
            if (point.x < 0 || point.y < 0 || point.x > bitmap.getWidth() || point.y > bitmap.getHeight()) {
                return false;
            }
        }
        return true;
    }
}
