/*
 * Returns false for every touch, so it never consumes an event and the view's own touch handling
 * still runs.
 */
package app.camera.capture2;

import android.view.MotionEvent;
import android.view.View;

public class PreviewTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View view, MotionEvent moveEvent) {
        return false;
    }
}
