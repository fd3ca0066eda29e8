/*
 * An ImageView that draws its picture through a Matrix, fits it to the view when the size is
 * measured, and lets it zoom between minScale and maxScale. onMeasure sets the fitted content
 * size, which fixTranslation then uses to keep the scaled image inside the view after every scale
 * step. Pinch gestures go to the ScaleListener, which multiplies currentScale, clamps it, and
 * scales the matrix. simulateZoomIn and simulateZoomOut send synthetic two-finger touches to this
 * view until currentScale reaches the step chosen by computeDoubleTapScales.
 */
package jp.ne.norvivel.chui.dortalio.camera.business;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import app.answer.submit.ImageZoomTouchListener;

public class TouchImageView extends ImageView {

	public Matrix imageMatrix;

	public int touchMode = 0;

	public PointF lastTouchPoint = new PointF();
	public PointF startTouchPoint = new PointF();

	public float minScale = 1f;
	public float maxScale = 3f;
	public float maxDoubleTapScale;
	public float minDoubleTapScale;
	/**
	 * Starts at 1; onMeasure fits the image to the view only while this is still exactly 1.
	 */
	public float currentScale = 1f;

	public int viewWidth;
	public int viewHeight;
	public int lastViewHeight;
	private int lastViewWidth;

	/**
	 * A scratch buffer of nine values that fixTranslation reuses to read the matrix without
	 * allocating each time.
	 */
	public float[] matrixValues;

	/**
	 * The size of the fitted image at scale 1. Only onMeasure sets it, and it stays 0 until then.
	 */
	public float contentWidth;
	public float contentHeight;

	public OnImageViewTouchListener touchListener;

	public ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setClickable(true);

		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

		imageMatrix = new Matrix();
		matrixValues = new float[9];
		setImageMatrix(imageMatrix);
		// The matrix only affects drawing under ScaleType.MATRIX, so the view would not use the
		// pan and zoom state without this setting.
		setScaleType(ScaleType.MATRIX);

		ImageZoomTouchListener listener = new ImageZoomTouchListener(this);
		setOnTouchListener(listener);
	}

	/**
	 * Returns the shift that brings trans back into range, or 0 if it is already in range. If the
	 * content is larger than the view, trans must lie in [viewSize-contentSize, 0]. For example,
	 * with view 100 and content 150 the range is [-50, 0], and a trans of -70 gives a fix of 20.
	 * If the content is smaller, trans must lie in [0, viewSize-contentSize]. For example, with
	 * view 100 and content 60, a trans of 50 gives a fix of -10.
	 */
	public float getFixTranslation(float trans, float viewSize, float contentSize) {

		float maxTrans = 0.0f;
		float minTrans = 0.0f;

		float fixTrans = 0.0f;

		if (contentSize <= viewSize) {
			minTrans = 0.0f;
			maxTrans = viewSize - contentSize;
		} else {
			minTrans = viewSize - contentSize;
			maxTrans = 0.0f;
		}
        
		if (trans < minTrans) {
			fixTrans = -trans + minTrans;
		}else if (trans > maxTrans) {
	    	fixTrans = -trans + maxTrans;
	    }

		return fixTrans;
	}

	public void fixTranslation() {
		imageMatrix.getValues(matrixValues);
		float transX = matrixValues[Matrix.MTRANS_X];
		float transY = matrixValues[Matrix.MTRANS_Y];

		// The fitted content size times currentScale is the size now drawn, which sets the allowed
		// translation range on each axis.
		float fixTransX = getFixTranslation(transX, viewWidth, contentWidth * currentScale);
		float fixTransY = getFixTranslation(transY, viewHeight, contentHeight * currentScale);

		// The matrix is only changed when a correction is needed.
		if (fixTransX != 0 || fixTransY != 0)
			imageMatrix.postTranslate(fixTransX, fixTransY);
	}

	public float getMinScale() {
		return minScale;
	}

	public float getMaxScale() {
		return maxScale;
	}

	public float getSaveScale() {
		return currentScale;
	}

	public void setMaxZoom(float x) {
		maxScale = x;
	}

	@TargetApi(14)
	public void simulateZoomIn() {
		// Sets maxDoubleTapScale, which the loop below uses as its stopping point.
		computeDoubleTapScales();
		Point centerPoint = getCenterPoint();

		long time = SystemClock.uptimeMillis();

		MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[2];
		pointerProperties[0] = new MotionEvent.PointerProperties();
		pointerProperties[0].id = 0;
		pointerProperties[0].toolType = MotionEvent.TOOL_TYPE_FINGER;

		pointerProperties[1] = new MotionEvent.PointerProperties();
		pointerProperties[1].id = 1;
		pointerProperties[1].toolType = MotionEvent.TOOL_TYPE_FINGER;

		MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[2];

		pointerCoords[0] = new MotionEvent.PointerCoords();
		pointerCoords[0].x = centerPoint.x;
		// The two fingers start 20 px apart, one above and one below the centre.
		pointerCoords[0].y = centerPoint.y + 10;
		pointerCoords[0].pressure = 1;
		pointerCoords[0].size = 1;

		pointerCoords[1] = new MotionEvent.PointerCoords();
		pointerCoords[1].x = centerPoint.x;
		pointerCoords[1].y = centerPoint.y - 10;
		pointerCoords[1].pressure = 1;
		pointerCoords[1].size = 1;

		MotionEvent eventPointerDown = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1,
				pointerProperties, pointerCoords, 0, 0, 1, 1, 0, 0, 0, 0);

		dispatchTouchEvent(eventPointerDown);

		MotionEvent eventSecondPointerDown = MotionEvent.obtain(time, time,
				MotionEvent.ACTION_POINTER_DOWN + (pointerProperties[1].id << MotionEvent.ACTION_POINTER_ID_SHIFT), 2, pointerProperties, pointerCoords, 0, 0, 1,
				1, 0, 0, 0, 0);

		dispatchTouchEvent(eventSecondPointerDown);

		long endTime = time;

		// Each move spreads the fingers 6 px further apart, 10 ms later. The loop ends only when
		// currentScale reaches the target, so it depends on these moves reaching the scale
		// detector and raising currentScale.
		while (Float.compare(currentScale, maxDoubleTapScale) < 0) {
			pointerCoords[0].y += 3;
			pointerCoords[1].y -= 3;
			endTime += 10;

			eventSecondPointerDown = MotionEvent.obtain(time, endTime, MotionEvent.ACTION_MOVE, 2, pointerProperties, pointerCoords, 0, 0, 1, 1, 0, 0, 0, 0);

			dispatchTouchEvent(eventSecondPointerDown);
		}

		// The second finger is lifted before the first so the pair of events forms a complete
		// two-pointer gesture.
		MotionEvent eventSecondPointerUp = MotionEvent.obtain(time, endTime + 10, MotionEvent.ACTION_POINTER_UP + (pointerProperties[1].id <<
				MotionEvent.ACTION_POINTER_ID_SHIFT), 2, pointerProperties, pointerCoords, 0, 0, 1, 1, 0, 0, 0, 0);

		dispatchTouchEvent(eventSecondPointerUp);

		MotionEvent eventPointerUp = MotionEvent.obtain(time, endTime + 10, MotionEvent.ACTION_UP, 1, pointerProperties, pointerCoords, 0, 0, 1, 1, 0, 0,
				0, 0);

		dispatchTouchEvent(eventPointerUp);
	}

	@TargetApi(14)
	public void simulateZoomOut() {
		computeDoubleTapScales();
		Point centerPoint = getCenterPoint();

		long time = SystemClock.uptimeMillis();

		MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[2];
		pointerProperties[0] = new MotionEvent.PointerProperties();
		pointerProperties[0].id = 0;
		pointerProperties[0].toolType = MotionEvent.TOOL_TYPE_FINGER;

		pointerProperties[1] = new MotionEvent.PointerProperties();
		pointerProperties[1].id = 1;
		pointerProperties[1].toolType = MotionEvent.TOOL_TYPE_FINGER;

		MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[2];

		// Here the fingers start a full view height apart and move inward 3 px each per 5 ms step.
		// The gap shrinks, which lowers the scale until it reaches minDoubleTapScale.
		int delta = viewHeight / 2;

		pointerCoords[0] = new MotionEvent.PointerCoords();
		pointerCoords[0].x = centerPoint.x;
		pointerCoords[0].y = centerPoint.y - delta;
		pointerCoords[0].pressure = 1;
		pointerCoords[0].size = 1;

		pointerCoords[1] = new MotionEvent.PointerCoords();
		pointerCoords[1].x = centerPoint.x;
		pointerCoords[1].y = centerPoint.y + delta;
		pointerCoords[1].pressure = 1;
		pointerCoords[1].size = 1;

		MotionEvent eventPointerDown = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1,
				pointerProperties, pointerCoords, 0, 0, 1, 1, 0, 0, 0, 0);

		dispatchTouchEvent(eventPointerDown);

		MotionEvent eventSecondPointerDown = MotionEvent.obtain(time, time,
				MotionEvent.ACTION_POINTER_DOWN + (pointerProperties[1].id << MotionEvent.ACTION_POINTER_ID_SHIFT), 2, pointerProperties, pointerCoords, 0, 0,
				1, 1, 0, 0, 0, 0);

		dispatchTouchEvent(eventSecondPointerDown);

		long endTime = time;

		int c = 3;

		while (Float.compare(minDoubleTapScale, currentScale) < 0) {
			pointerCoords[0].y += c;
			pointerCoords[1].y -= c;
			endTime += 5;

			eventSecondPointerDown = MotionEvent.obtain(time, endTime, MotionEvent.ACTION_MOVE, 2, pointerProperties, pointerCoords, 0, 0, 1, 1, 0, 0, 0, 0);

			dispatchTouchEvent(eventSecondPointerDown);
		}

		MotionEvent eventSecondPointerUp = MotionEvent.obtain(time, endTime + 5, MotionEvent.ACTION_POINTER_UP + (pointerProperties[1].id <<
				MotionEvent.ACTION_POINTER_ID_SHIFT), 2, pointerProperties, pointerCoords, 0, 0, 1, 1, 0, 0, 0, 0);

		dispatchTouchEvent(eventSecondPointerUp);

		MotionEvent eventPointerUp = MotionEvent.obtain(time, endTime + 5, MotionEvent.ACTION_UP, 1, pointerProperties, pointerCoords, 0, 0, 1, 1, 0, 0,
				0, 0);

		dispatchTouchEvent(eventPointerUp);
	}

	@Override
	public void onMeasure(int wSpec, int hSpec) {
		super.onMeasure(wSpec, hSpec);
		/** Get the View width & height */
		viewWidth = MeasureSpec.getSize(wSpec);
		viewHeight = MeasureSpec.getSize(hSpec);

		/**Fit to screen image according to determined width & height */
		if (((lastViewWidth != viewWidth) || (lastViewHeight != viewHeight)) && (viewWidth != 0) && (viewHeight != 0)) {
			lastViewWidth = viewWidth;
			lastViewHeight = viewHeight;
			if (currentScale == 1) {
				/** Fit to screen image */
				Drawable d = getDrawable();
				if (d == null || d.getIntrinsicWidth() == 0 || d.getIntrinsicHeight() == 0)
					return;

				int drawableWidth = d.getIntrinsicWidth();
				int drawableHeight = d.getIntrinsicHeight();
				/**Get scale according to determined width & height*/
				float scaleX = viewWidth / (float) drawableWidth;
				float scaleY = viewHeight / (float) drawableHeight;
				// Uses the smaller ratio so the whole image fits. For example, a view of 1000x800
				// and a drawable of 500x500 give scales 2 and 1.6, so the scale is 1.6 and the
				// image is drawn at 800x800.
				float scale = Math.min(scaleX, scaleY);

				/**Initialize the matrix with the scale*/
				imageMatrix.setScale(scale, scale);

				/**Calculate the spaces available for offset*/
				float redundantYSpace = (float) viewHeight - (scale * (float) drawableHeight);
				float redundantXSpace = (float) viewWidth - (scale * (float) drawableWidth);

				redundantYSpace /= (float) 2;
				redundantXSpace /= (float) 2;

				// Centres the image. In the example, the spare width is 200, which gives a 100 px
				// offset on each side, and the spare height is 0.
				imageMatrix.postTranslate(redundantXSpace, redundantYSpace);

				// In the example this gives 800x800, which is the scaled image size before any
				// zoom.
				contentWidth = viewWidth - (2 * redundantXSpace);
				contentHeight = viewHeight - (2 * redundantYSpace);
				/**Set the matrix to the imageview*/
				setImageMatrix(imageMatrix);
			}
			fixTranslation();
		}
	}

	@TargetApi(11)
	private Point getCenterPoint() {
		return new Point(viewWidth / 2, viewHeight / 2);
	}

	public final void computeDoubleTapScales() {
		// Splits the zoom range into three steps. With the defaults 1 and 3, delta is 0.667 and
		// halfDelta is 0.333. Scales up to 1.333 map to [1, 1.667], and scales of 2.667 or more
		// map to [2.333, 3]. Otherwise, i=1 covers 1.333 to 2 and maps to [1, 2.333], and i=2
		// covers 2 to 2.667 and maps to [1.667, 3]. For example, a current scale of 1.5 gives a
		// zoom-in target of 2.333 and a zoom-out target of 1.
		float delta = (maxScale - minScale) / 3;
		float halfDelta = delta / 2;
		for (int i = 1; i < 3; i++) {

			if (currentScale <= (minScale + halfDelta)) {
				maxDoubleTapScale = minScale + delta;
				minDoubleTapScale = minScale;
				break;
			} else if ((maxScale - halfDelta) <= currentScale) {
				maxDoubleTapScale = maxScale;
				minDoubleTapScale = maxScale - delta;
				break;
			} else if ((minScale + ((2 * i - 1) * halfDelta) <= currentScale) && (currentScale <= minScale + ((2 * i + 1) * halfDelta))) {
				maxDoubleTapScale = minScale + (i + 1) * delta;
				minDoubleTapScale = minScale + (i - 1) * delta;
				break;
			}
		}
	}

	public void setOnImageViewTouchListener(OnImageViewTouchListener l) {
		this.touchListener = l;
	}

	public static interface OnImageViewTouchListener {

	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// 2: zoom mode
			touchMode = 2;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float mScaleFactor = detector.getScaleFactor();
			float origScale = currentScale;
			// If the product goes past a limit, the factor is recomputed from the original scale
			// so the matrix scales exactly to the limit. For example, 2.8 times 1.2 is clamped to
			// 3 with a factor of 3/2.8, about 1.071.
			currentScale *= mScaleFactor;
			if (currentScale > maxScale) {
				currentScale = maxScale;
				mScaleFactor = maxScale / origScale;
			} else if (currentScale < minScale) {
				currentScale = minScale;
				mScaleFactor = minScale / origScale;
			}

			// When the scaled content fits the view on either axis, zooming pivots on the view
			// centre. Otherwise it pivots on the fingers' focal point.
			if (contentWidth * currentScale <= viewWidth || contentHeight * currentScale <= viewHeight)
				imageMatrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);/**Zoom appropriately to center*/
			else
				imageMatrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

			// Scaling around a pivot can leave the image off the edges, so the translation is
			// pulled back into range after every step.
			fixTranslation();
			return true;

		}
	}
}
