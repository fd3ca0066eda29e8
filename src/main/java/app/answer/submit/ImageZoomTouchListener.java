package app.answer.submit;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import jp.ne.norvivel.chui.dortalio.camera.business.TouchImageView;

/**
 * Pinch zoom and drag for a TouchImageView: two fingers go to the view's scale detector, one
 * finger moves a zoomed image, kept inside the view by fixTranslation. A touch that does not move
 * counts as a click.
 */
public class ImageZoomTouchListener implements View.OnTouchListener {

    /** Movement in pixels below which a touch is a click. */
    public static final int CLICK_SLOP = 3;

    public final TouchImageView view;

    public ImageZoomTouchListener(TouchImageView view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        view.scaleDetector.onTouchEvent(event);
        PointF current = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.lastTouchPoint.set(current);
                view.startTouchPoint.set(current);
                // 1: drag mode
                view.touchMode = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (view.touchMode == 1) {
                    float deltaX = current.x - view.lastTouchPoint.x;
                    float deltaY = current.y - view.lastTouchPoint.y;
                    // An image that fits the view in one direction does not move in it.
                    if (view.contentWidth * view.currentScale <= view.viewWidth) {
                        deltaX = 0;
                    }
                    if (view.contentHeight * view.currentScale <= view.viewHeight) {
                        deltaY = 0;
                    }
                    view.imageMatrix.postTranslate(deltaX, deltaY);
                    view.fixTranslation();
                    view.lastTouchPoint.set(current);
                }
                break;
            case MotionEvent.ACTION_UP:
                view.touchMode = 0;
                if (Math.abs(current.x - view.startTouchPoint.x) < CLICK_SLOP
                        && Math.abs(current.y - view.startTouchPoint.y) < CLICK_SLOP) {
                    view.performClick();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                view.touchMode = 0;
                break;
            default:
                break;
        }
        view.setImageMatrix(view.imageMatrix);
        view.invalidate();
        return true;
    }
}
