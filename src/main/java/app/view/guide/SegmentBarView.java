/*
 * Fills one horizontal slot of a segmented bar: the slot at index, segmentWidth wide, from y = 10
 * down to barHeight. For example, index 2 with width 100 covers x from 200 to 300.
 */
package app.view.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.View;

public class SegmentBarView extends View {

	public int index;
	public int segmentWidth;
	public int barHeight;
	
	public Paint paint;

	public SegmentBarView(Context context,int index,int segmentWidth,int barHeight) {
		super(context);
		this.index = index;
		this.segmentWidth = segmentWidth;
		this.barHeight = barHeight;
		paint = new Paint();
		paint.setARGB(200, 240, 189, 189);
		paint.setStyle(Style.FILL);
	}

	@Override
	public void onDraw(Canvas canvas) {
		paint.setStrokeWidth(3);
		// The index 0 branch gives the same rectangle as the general formula.
		if(index == 0)
			canvas.drawRect(0f, 10f, segmentWidth, barHeight, paint);
		else
		canvas.drawRect(index*segmentWidth, 10f, index*segmentWidth+segmentWidth, barHeight, paint);
	}
}
