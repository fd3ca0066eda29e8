/*
 * Stand-in for SmartCropper (me.pqpo:smartcropper), which no registry here serves. scan finds
 * the sheet as the bounding box of the pixels that differ from the photo's border colour; crop
 * maps the given quadrilateral onto an upright rectangle.
 */
package me.pqpo.smartcropperlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

public class SmartCropper {

    private static final int THRESHOLD = 60;

    /**
     * The corners of the sheet, clockwise from top left; the whole image when nothing stands out
     * from the border.
     */
    public static Point[] scan(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int background = bitmap.getPixel(0, 0);
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (distance(bitmap.getPixel(x, y), background) > THRESHOLD) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            left = 0;
            top = 0;
            right = width - 1;
            bottom = height - 1;
        }
        return new Point[]{new Point(left, top), new Point(right, top), new Point(right, bottom), new Point(left, bottom)};
    }

    /**
     * The quadrilateral (top left, top right, bottom right, bottom left) straightened into a
     * bitmap as wide and high as its longer opposite sides.
     */
    public static Bitmap crop(Bitmap bitmap, Point[] points) {
        int width = (int) Math.max(length(points[0], points[1]), length(points[3], points[2]));
        int height = (int) Math.max(length(points[0], points[3]), length(points[1], points[2]));
        float[] source = {points[0].x, points[0].y, points[1].x, points[1].y, points[2].x, points[2].y, points[3].x, points[3].y};
        float[] target = {0, 0, width, 0, width, height, 0, height};
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(source, 0, target, 0, 4);
        Bitmap result = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    private static double length(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    private static int distance(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }
}
