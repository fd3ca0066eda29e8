/*
 * Draws up to three magenta outline rectangles with stroke width 5 while CameraFinder.enabled is
 * set and values is filled. Each rectangle is mirrored horizontally against viewWidth.
 */
package app.camera.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;

public class GuideView extends View{
	public Paint paint;
	public int viewWidth;
	/**
	 * Index 0 holds the flags value. Indices 1-4, 5-8 and 9-12 each describe one rectangle.
	 */
	public ArrayList<Double> values;
	public char[] flags;
	
	public GuideView(Context context, int width, int height, int orientation) {
		super(context);
		paint = new Paint();
		try{
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);
			paint.setColor(Color.argb(255, 255, 0, 255));
			viewWidth = width;
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if(CameraFinder.enabled){
			if(null != values 
					&& !values.get(0).equals(0)){
				// the digits of the first value tell which of the three rectangles to draw
				flags = values.get(0).toString().toCharArray();
				
				if(flags[0] == '1'){
					// With y, x, h, w at indices 1 to 4: top is y+h, bottom is y+2h, and the
					// horizontal edges are viewWidth-x and viewWidth-(x+w).
					canvas.drawRect(
							viewWidth-values.get(2).floatValue(), values.get(1).floatValue()+values.get(3).floatValue(), viewWidth-(values.get(2).floatValue()+values.get(4).floatValue()), values.get(1).floatValue()+values.get(3).floatValue()*2,
							paint);
				}
				if(flags[1] == '1'){
					canvas.drawRect(
							viewWidth-values.get(6).floatValue(), values.get(5).floatValue()+values.get(7).floatValue(), viewWidth-(values.get(6).floatValue()+values.get(8).floatValue()), values.get(5).floatValue()+values.get(7).floatValue()*2,
							paint);
				}
				if(flags[2] == '1'){
					canvas.drawRect(
							viewWidth-values.get(10).floatValue(), values.get(9).floatValue()+values.get(11).floatValue(), viewWidth-(values.get(10).floatValue()+values.get(12).floatValue()), values.get(9).floatValue()+values.get(11).floatValue()*2,
							paint);
				}
			}
		}
	}
}
