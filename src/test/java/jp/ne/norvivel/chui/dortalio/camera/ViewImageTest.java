/*
 * Checks the full-screen page viewer, ViewImageActivity. A picture path that does not exist leaves
 * it with no drawable. A picture opened from the preview zooms in with a two-finger spread and
 * pans with a one-finger drag. touch builds multi-pointer MotionEvents, which the test sends
 * straight to the TouchImageView with dispatchTouchEvent, and then it reads the view's
 * currentScale and imageMatrix.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.ne.norvivel.chui.dortalio.camera.business.TouchImageView;

@RunWith(RobolectricTestRunner.class)
public class ViewImageTest {

    /**
     * xy holds x,y pairs, one per pointer, and pointer ids run from 0 in that order. For example,
     * (100, 200, 140, 240) gives two fingers at (100,200) and (140,240). An odd length drops the
     * last value through integer division. The event time is now, and down is the start of the
     * gesture.
     */
    private static MotionEvent touch(long down, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The remaining arguments set meta and button state to 0, x and y precision to 1, and
        // device id, edge flags, source and flags to 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aShozemiPageWhosePictureIsGoneOpensAnEmptyViewer() throws Exception {
        AppTestSupport.startLoggedIn();
        // Member "23456789" logs in after the default login, and the page's picture path points to
        // a file that does not exist.
        AppTestSupport.logIn("23456789", "sho2345");
        ViewImageActivity screen = Robolectric.buildActivity(ViewImageActivity.class,
                new Intent().putExtra("pathImage", "/gone.png")).setup().get();
        assertNull(screen.imageView.getDrawable());
    }

    @Test
    public void tappingThePreviewOpensThePageToPinchAndDrag() throws Exception {
        AppTestSupport.startLoggedIn();
        A03PreviewScreenActivity preview = AppTestSupport.preview("1001", "5001", "11").get();
        // Tapping the page starts the viewer for a result, and the test reads that intent.
        preview.findViewById(R.id.imgExam).performClick();
        Intent viewer = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(ViewImageActivity.class.getName(), viewer.getComponent().getClassName());

        ViewImageActivity screen = Robolectric.buildActivity(ViewImageActivity.class, viewer).setup().get();
        TouchImageView image = screen.imageView;
        assertNotNull(image.getDrawable());
        // One down time is shared by every event of the pinch gesture.
        long down = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 100, 200));
        // The pointer index 1 is shifted into the action, so it marks the second finger going
        // down.
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 140, 240));
        // Each step moves both fingers 5 px outward on each axis. After 10 steps the distance
        // between them grows from about 56.6 to about 198, roughly 3.5 times.
        for (int step = 1; step <= 10; step++) {
            // Advances the clock 20 ms between moves, so each move has a later event time.
            SystemClock.sleep(20);
            image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 100 - 5 * step, 200 - 5 * step, 140 + 5 * step, 240 + 5 * step));
        }
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 150, 190, 290));
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 50, 150));
        // The zoom must go above 1, and the message shows the actual scale.
        assertTrue(String.valueOf(image.currentScale), image.currentScale > 1);

        // The matrix is read before the drag, so the vertical translation can be compared.
        float[] before = new float[9];
        image.imageMatrix.getValues(before);
        // A new gesture, dragged 30 px up and 30 px left.
        long drag = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(touch(drag, MotionEvent.ACTION_DOWN, 150, 200));
        image.dispatchTouchEvent(touch(drag, MotionEvent.ACTION_MOVE, 120, 170));
        image.dispatchTouchEvent(touch(drag, MotionEvent.ACTION_UP, 120, 170));
        float[] after = new float[9];
        image.imageMatrix.getValues(after);
        // The zoomed page is taller than the view, so an upward drag moves it up.
        assertTrue(after[Matrix.MTRANS_Y] < before[Matrix.MTRANS_Y]);
    }
}
