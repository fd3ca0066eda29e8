/*
 * Sizes and draws a green guide frame for the camera preview, with three corner markers whose
 * shape depends on the "app_Cd" preference read through SessionUtil. The constructor reads the
 * screen density, then fills the public bounds, paints and shapes by calling one of three layout
 * methods. onDraw draws only the shapes that match the preference value at draw time, moving each
 * rectangle through adjustRect first. Because adjustRect reuses one shared RectF, each returned
 * rectangle must be drawn before the next call.
 */
package app.view.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import app.camera.util.SessionUtil;
import app.support.EnumSupport;

/**********************************************************
 * 概要：ガイド枠を描画するビュー
 **********************************************************/
@Deprecated
public class GuideOverlayView extends View {
	/**
	 * Frame bounds in pixels. Each layout method writes all four, and the RectF shapes are then
	 * built from them.
	 */
	public int left;
	public int top;
	public int right;
	public int bottom;

	/**
	 * Set in the constructor before any layout method runs, because those methods read it to pick
	 * stroke widths.
	 */
	public float density;
	
	
	// ガイド枠
	public RectF guideRect;
	public Paint framePaint;
	public Paint boxPaint;

	//10時の矢印
	public RectF topLeftBox;
	/**
	 * The arrow paths are built only by layoutTypeTwo and layoutTypeThree, and onDraw reads them
	 * only for app_Cd "2" or "3".
	 */
	public Path topLeftArrow;
	
	//2時の矢印
	public RectF topRightBox;
	public Path topRightArrow;
	
	//6時の矢印
	public RectF bottomLeftBox;
	public Path bottomLeftArrow;
	
	//小さな四角
	public RectF innerTopLeftBox;
	/**
	 * The inner boxes are built only in the constructor's default branch, and onDraw draws them
	 * only when app_Cd is not "2" or "3".
	 */
	public RectF innerTopRightBox;
	public RectF innerBottomLeftBox;

	
	/**
	 *
	 * @param context
	 * @param width		画面幅（ピクセル）
	 * @param height	画面高さ（ピクセル）
	 * @param otherH	画面(カメラプレビュー)以外の箇所の高さ（ピクセル）
	 * @param t			未使用
	 */
	public GuideOverlayView(Context context, int width, int height, int otherH,
			int t) {
		super(context);

		framePaint = new Paint();
		boxPaint = new Paint();

		// Any exception here is printed and swallowed, so a failure part way through can leave
		// later shapes unset.
		try {
			density = getResources().getDisplayMetrics().density;			

			// app_Cd "2" and "3" get the arrow layouts. Every other value, "0" included, takes the
			// default branch below.
			if("2".equals(SessionUtil.getStringPref("app_Cd"))){
				layoutTypeTwo(width, height, otherH);
			}else if("3".equals(SessionUtil.getStringPref("app_Cd"))){
				layoutTypeThree(width, height, otherH);
			}else{
				framePaint.setStyle(Style.STROKE);
				// The stroke gets thinner as density rises: 5 below 2, 10 at exactly 2, and 3
				// above 2.
				if (density == 2) {
					framePaint.setStrokeWidth(10);
				} else if (density < 2) {
					framePaint.setStrokeWidth(5);
				} else {
					framePaint.setStrokeWidth(3);
				}
				framePaint.setARGB(200, 0, 255, 0);
				
				boxPaint.setStyle(Style.STROKE);
				boxPaint.setStrokeWidth(3);
				boxPaint.setARGB(200, 0, 255, 0);

				// Both units come to width / 240 under integer division, so every offset scales
				// with the width. For example, a width of 1080 gives 4, so boxW is 40 and arrowW
				// is 76.
				int width4mm = width / 240;
				int height4mm = (width * 4) / 960;

				int boxH = 7 * height4mm;
				int boxW = 10 * width4mm;
				int arrowW = 19 * width4mm;
				int arrowH = 16 * height4mm;
				
				//小さな四角
				int boxW2 = 7 * width4mm;
				int boxH2 = 4 * height4mm;
				int arrowW3 = 16 * width4mm;
				int arrowH3 = 13 * height4mm;
				
				// The bounds must be computed before the RectFs below are built from them.
				layoutDefault(width, height, otherH);
				guideRect = new RectF(left, top, right, bottom);

				// 10時の四角
				topLeftBox = new RectF(left + boxW, top + boxH, left + boxW
						+ arrowW, top + boxH + arrowH);

				// 2 時の四角
				topRightBox = new RectF(right - boxW - arrowW, top + boxH, right - boxW,
						top + boxH + arrowH);
				
				// 6時の四角
				bottomLeftBox = new RectF(left + boxW, bottom - boxH - arrowH, left + boxW
						+ arrowW, bottom - boxH);

				// The inner boxes sit arrowW3 and arrowH3 in from the frame corners. With a unit
				// of 4, that is 64 by 52 px in, for a box of 28 by 16.
				innerTopLeftBox = new RectF(left + arrowW3, top + arrowH3, left + arrowW3 + boxW2, top + arrowH3 + boxH2);
				innerTopRightBox = new RectF(right - arrowW3 - boxW2, top + arrowH3, right - arrowW3, top + arrowH3 + boxH2);
				innerBottomLeftBox = new RectF(left + arrowW3, bottom - arrowH3 - boxH2, left + arrowW3 + boxW2, bottom - arrowH3);    
			}

			// postInvalidate asks for a redraw once the fields are filled.
			postInvalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onDraw(Canvas canvas) {
		// ガイド枠
		canvas.drawRoundRect(adjustRect(guideRect), 0, 0, framePaint);
		
		// The outer corner boxes are drawn only for "0". The default branch builds them for every
		// other value too, but they are not drawn then.
		if("0".equals(SessionUtil.getStringPref("app_Cd"))){
			canvas.drawRoundRect(adjustRect(topLeftBox), 0, 0, boxPaint);
			canvas.drawRoundRect(adjustRect(topRightBox), 0, 0, boxPaint);
			canvas.drawRoundRect(adjustRect(bottomLeftBox), 0, 0, boxPaint);
		}

		// The preference is read again at draw time, so the branch taken here must match the one
		// the constructor used. Otherwise the paths or inner boxes may be null.
		if ("2".equals(SessionUtil.getStringPref("app_Cd")) || "3".equals(SessionUtil.getStringPref("app_Cd"))) {
			topLeftArrow.close();
			canvas.drawPath(topLeftArrow, boxPaint);
			topRightArrow.close();
			canvas.drawPath(topRightArrow, boxPaint);
			bottomLeftArrow.close();
			canvas.drawPath(bottomLeftArrow, boxPaint);
		}else{
			canvas.drawRoundRect(adjustRect(innerTopLeftBox), 0, 0, boxPaint);
			canvas.drawRoundRect(adjustRect(innerTopRightBox), 0, 0, boxPaint);
			canvas.drawRoundRect(adjustRect(innerBottomLeftBox), 0, 0, boxPaint);
		}
	}
	
	public final void layoutTypeThree(int width, int height, int otherH) {
		framePaint.setStyle(Style.STROKE);
		framePaint.setARGB(200, 0, 255, 0);
		if (density == 2) {
			framePaint.setStrokeWidth(10);
		} else if (density < 2) {
			framePaint.setStrokeWidth(5);
		} else {
			framePaint.setStrokeWidth(10);
		}


		// boxPaint copies framePaint's style and colour and then thins the stroke: 10 becomes 5 at
		// density 2, and 7 above 2.
		boxPaint = new Paint(framePaint);
		if (density <= 2) 
			boxPaint.setStrokeWidth(framePaint.getStrokeWidth() * 0.5f);
		else 
			boxPaint.setStrokeWidth(framePaint.getStrokeWidth() * 0.7f);

		int width4mm = width / 240;
		int height4mm = (width * 4) / 960;

		int boxH = 7 * height4mm;
		int boxW = 10 * width4mm;
		int arrowW = 19 * width4mm;
		int arrowH = 16 * height4mm;


		// dx pushes the top corner boxes and arrows down from the frame top. dx2 sets the bottom
		// arrow's inset.
		int dx = 70 * height4mm, dx2 = 10 * height4mm;

		// This is the same first pass as layoutDefault, but the width ratio is 257/364, and the
		// fallback derives the height back with 364/257.
		int guideH = height * 3 * 297 / 1280;
		top = (height - otherH - guideH) / 2;
		bottom = guideH + top;
		int lWidth = (bottom - top) * 257 / 364;
		left = (width - lWidth) / 2;
		right = left + lWidth;
		if (right - left > (width / 16) * 14) {
			lWidth = (width * 257 / 364);
			left = (width - lWidth) / 2;
			right = left + lWidth;
			lWidth = right - left;
			int hWidth = (lWidth * 364 / 257);
			top = (height - hWidth) / 2;
			bottom = top + hWidth;
		}
		guideRect = new RectF(left, top, right, bottom);

		// 10時の四角
		topLeftBox = new RectF(left + boxW, top + boxH + dx, left + boxW
				+ arrowW, top + boxH + arrowH + dx);

		// 2 時の四角
		topRightBox = new RectF(right - boxW - arrowW, top + boxH + dx, right - boxW,
				top + boxH + arrowH + dx);
		
		// 6時の四角
		bottomLeftBox = new RectF(left + boxW, bottom - boxH - arrowH, left + boxW
				+ arrowW, bottom - boxH);
		
		
		int arrowW2 = 10 * width4mm;
		int arrowH2 = 10 * height4mm;

		//10時
		float r1StartX = left + arrowH2;
		// Each arrow is a right triangle with both legs arrowW2 long, and its right angle sits at
		// the start point.
		float r1StartY = top + arrowW2 + dx;
		Path p1 = new Path();
		p1.moveTo(r1StartX, r1StartY);
		p1.lineTo(r1StartX, r1StartY + 1.0f * arrowW2);
		p1.lineTo(r1StartX + 1.0f * arrowW2, r1StartY);
		p1.close();
		topLeftArrow = p1;
		
		//2時
		float r2StartX = (right - (arrowW2 / 2));
		// The top right triangle points its right angle at the corner, half a leg in from the
		// right edge.
		float r2StartY = top + arrowW2 + dx;
		Path p2 = new Path();
		p2.moveTo(r2StartX, r2StartY);
		p2.lineTo(r2StartX - 1.0f * arrowW2, r2StartY);
		p2.lineTo(r2StartX, r2StartY + 1.0f * arrowW2);
		p2.close();
		topRightArrow = p2;
		
		//6時
		float r3StartX = left + arrowH2;
		// The bottom arrow's lower edge ends 3 * dx2 above the frame bottom.
		float r3StartY = bottom - dx2 * 3 - arrowW2;
		Path p3 = new Path();
		p3.moveTo(r3StartX, r3StartY);
		p3.lineTo(1.0f * arrowW2 + r3StartX, r3StartY + arrowW2);
		p3.lineTo(r3StartX, r3StartY + arrowW2);
		p3.close();
		bottomLeftArrow = p3;

	}

	public final void layoutTypeTwo(int width, int height, int otherH) {
		framePaint.setStyle(Style.STROKE);
		framePaint.setARGB(200, 0, 255, 0);
		if (density == 2) {
			framePaint.setStrokeWidth(10);
		} else if (density < 2) {
			framePaint.setStrokeWidth(5);
		} else {
			framePaint.setStrokeWidth(10);
		}


		boxPaint = new Paint(framePaint);
		if (density <= 2) 
			boxPaint.setStrokeWidth(framePaint.getStrokeWidth() * 0.5f);
		else 
			boxPaint.setStrokeWidth(framePaint.getStrokeWidth() * 0.7f);

		int width4mm = width / 240;
		int height4mm = (width * 4) / 960;

		int boxH = 7 * height4mm;
		int boxW = 10 * width4mm;
		int arrowW = 19 * width4mm;
		int arrowH = 16 * height4mm;


		// This layout uses smaller drops than type three, and it sets the arrows arrowMargin in
		// from the sides.
		int dx = 23 * height4mm, dx2 = 4 * height4mm;
		int arrowMargin = 4 * width4mm;

		int guideH = height * 3 * 297 / 1280;
		top = (height - otherH - guideH) / 2;
		bottom = guideH + top;
		// Here the first pass uses 192/297. The fallback width uses 210/297, and its height is
		// lWidth * 400 / 260.
		int lWidth = (bottom - top) * 192 / 297;
		left = (width - lWidth) / 2;
		right = left + lWidth;
		if (right - left > (width / 16) * 14) {
			lWidth = (width * 210 / 297);
			left = (width - lWidth) / 2;
			right = left + lWidth;
			lWidth = right - left;
			int hWidth = (lWidth * 400 / 260);
			top = (height - hWidth) / 2;
			bottom = top + hWidth;
		}
		guideRect = new RectF(left, top, right, bottom);

		// 10時の四角
		topLeftBox = new RectF(left + boxW, top + boxH + dx, left + boxW
				+ arrowW, top + boxH + arrowH + dx);

		// 2 時の四角
		topRightBox = new RectF(right - boxW - arrowW, top + boxH + dx, right - boxW,
				top + boxH + arrowH + dx);
		
		// 6時の四角
		bottomLeftBox = new RectF(left + boxW, bottom - boxH - arrowH, left + boxW
				+ arrowW, bottom - boxH);
		
		
		int arrowW2 = 10 * width4mm;
		
		//10時
		float r1StartX = left + arrowMargin;
		// The top arrows start dx + dx2 below the frame top. The bottom arrow ends dx2 above the
		// frame bottom.
		float r1StartY = top + dx2 + dx;
		Path p1 = new Path();
		p1.moveTo(r1StartX, r1StartY);
		p1.lineTo(r1StartX, r1StartY + 1.0f * arrowW2);
		p1.lineTo(r1StartX + 1.0f * arrowW2, r1StartY);
		p1.close();
		topLeftArrow = p1;
		
		//2時
		float r2StartX = right - arrowMargin;
		float r2StartY = top + dx2 + dx;
		Path p2 = new Path();
		p2.moveTo(r2StartX, r2StartY);
		p2.lineTo(r2StartX - 1.0f * arrowW2, r2StartY);
		p2.lineTo(r2StartX, r2StartY + 1.0f * arrowW2);
		p2.close();
		topRightArrow = p2;
		
		//6時
		float r3StartX = left + arrowMargin;
		float r3StartY = bottom - arrowW2 - dx2;
		Path p3 = new Path();
		p3.moveTo(r3StartX, r3StartY);
		p3.lineTo(1.0f * arrowW2 + r3StartX, r3StartY + arrowW2);
		p3.lineTo(r3StartX, r3StartY + arrowW2);
		p3.close();
		bottomLeftArrow = p3;

	}
	
	/**
	 * tempRect is one shared instance that adjustRect overwrites on every call.
	 */
	public RectF tempRect;	
	// 条件に応じて上下に24ずらした矩形を共有インスタンスに詰めて返す
	public final RectF adjustRect(RectF originRect) {
		if(tempRect == null){
			tempRect = new RectF();
		}
		
		// When EnumSupport.isGooglePlayChannel() is true, the top and bottom move down 24 px and
		// the width stays the same.
		tempRect.top = EnumSupport.isGooglePlayChannel() ? originRect.top + 24.0f : originRect.top;
		tempRect.bottom = EnumSupport.isGooglePlayChannel() ? originRect.bottom + 24.0f : originRect.bottom;
		tempRect.left = originRect.left;
		tempRect.right = originRect.right;
		return tempRect;
	}


	/*
	 * 既定のガイド枠の位置を計算する
	 */
	public final void layoutDefault(int width, int height, int otherH) {
		// Take width 1080, height 1920 and otherH 0. guideH is 1336, top 292, bottom 1628 and
		// lWidth 944. 944 exceeds (1080/16)*14 = 938, so the fallback applies.
		int guideH = height * 3 * 297 / 1280;
		top = (height - otherH - guideH) / 2;
		bottom = guideH + top;
		int lWidth = (bottom - top) * 210 / 297;
		left = (width - lWidth) / 2;
		right = left + lWidth;
		// In the fallback, the width becomes 763 (left 158, right 921) and the height 1060 (top
		// 430, bottom 1490). This pass centres in the full height and ignores otherH.
		if (right - left > (width / 16) * 14) {
			lWidth = (width * 210 / 297);
			left = (width - lWidth) / 2;
			right = left + lWidth;
			lWidth = right - left;
			int hWidth = (lWidth * 292 / 210);
			top = (height - hWidth) / 2;
			bottom = top + hWidth;
		}
	}


	/**
	 * Returns null if no layout finished.
	 */
	public RectF getGuideRectF(){
		return guideRect;
	}
	
}
