package app.camera.capture2;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that never consumes the event.
 */
public class NoOpTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event to other listeners and to the view's own handling.
        return false;
    }
}
