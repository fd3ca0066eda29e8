/*
 * Starts a focus lock when the preview is touched: on a down event, if autofocus is supported,
 * processingFlag is off and state is 0, it sets state to 1, dismisses the activity's pageHelper
 * and calls lockAutoFocus.
 */
package app.camera.capture2;

import android.view.MotionEvent;
import android.view.View;

import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImage2;

/**
 * On touch down in preview state, dismisses the page helper and starts focusing.
 */
public class TouchToDismissListener
    implements View.OnTouchListener {
    public final AndroidProcessImage2 processor;

    public TouchToDismissListener(AndroidProcessImage2 processor) {
        this.processor = processor;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (processor.autoFocusSupported) {
                if (!processor.processingFlag) {
                    if (processor.state == 0) {
                        processor.state = 1;
                        ((A02CameraActivity) processor.context).pageHelper.dismiss();
                        processor.lockAutoFocus();
                    }
                }
            }
        }
        // Returns false on every path, so the event is never consumed and the view's own touch
        // handling still runs.
        return false;
    }
}
