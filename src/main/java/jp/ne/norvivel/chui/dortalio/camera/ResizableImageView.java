/*
 * An ImageView that, once it has a drawable, takes exactly the width and height sizes offered by
 * its parent instead of measuring around the image.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 画像を適したサイズにリサイズするimageviewクラス.
 *
 */
public class ResizableImageView extends ImageView {

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(getDrawable() == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else {
			// The mode of each spec is ignored, so a parent offering exactly 1080 wide and at most
			// 800 high yields 1080 by 800 whatever the image's aspect.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		}
	}
}
