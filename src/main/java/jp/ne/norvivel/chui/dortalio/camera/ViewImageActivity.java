/*
 * Full-screen viewer for an image file whose path comes in the "pathImage" extra. The layout and
 * loading path depend on EnumSupport.isGooglePlayChannel() and the stored "app_Cd" preference.
 * With the flag set, zoom buttons are shown, and updateZoomButtons re-enables or disables them
 * after each zoom click and on every touch. Each time permissions are resumed, a dialog from
 * DialogManager is shown unless one is already visible.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import app.dortalio.ui.BaseActivity;
import app.answer.submit.QuickMenuHeader;
import app.support.EnumSupport;
import app.camera.util.BitmapCache;
import app.camera.util.DeviceConfig;
import app.camera.util.DialogManager;
import app.camera.util.SessionUtil;

import java.io.File;

import jp.ne.norvivel.chui.dortalio.camera.business.TouchImageView;

public class ViewImageActivity extends BaseActivity implements TouchImageView.OnImageViewTouchListener {

	/**
	 * Holds the decoded bitmap only until it is handed to imageView; it is cleared right after.
	 */
	public Bitmap currentBitmap = null;

	public Context context;

	public TouchImageView imageView = null;

    public AlertDialog alertDialog = null;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Runs before the touch is dispatched, so the buttons reflect the zoom state before this
		// touch is handled.
		if (EnumSupport.isGooglePlayChannel()) {
			// ズームボタンの状態を更新する。
			this.updateZoomButtons();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean isPlainActivity() {
		return false;
	}

	@Override
	public void onPermissionsReady(Bundle savedInstanceState) {
		this.context = this.getApplicationContext();

		// With the flag set the device layout is used; otherwise app code "2" selects the shozemi
		// layout and any other code the default one.
		this.setContentView(EnumSupport.isGooglePlayChannel() ? R.layout.view_image_chuzemi_device : "2".equals(SessionUtil.getStringPref("app_Cd")) ? R.layout.view_image_shozemi : R.layout.view_image);
		imageView = (TouchImageView) findViewById(R.id.imgExam);

		Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewImageActivity.this.finish();
			}// onClickメソッド
		});

		// Cleared each time this screen is set up.
		DeviceConfig.isPremium = Boolean.FALSE;

		try {
			// ヘッダーを表示
			SessionUtil.showHeader(this);
			new QuickMenuHeader(this, SessionUtil.getStringPref("app_Cd"));

			String imagePath;
			// Intentの呼び出し元でセットされたデータを取得
			Bundle extras = getIntent().getExtras();
			// With no extras the method returns here, which also skips the touch listener and the
			// zoom button setup below.
			if (extras == null) {
				return;
			} else {
			    imagePath = extras.getString("pathImage");
			}

			// finish only schedules closing, so the setup after this block still runs.
			if (imagePath == null || imagePath.equals("")) {
				this.finish();
			} else {
				File obj = new File(imagePath);
				if (obj.exists()) {

					imageView = (TouchImageView) findViewById(R.id.imgExam);

					// The flagged path shows the image through BitmapCache, so currentBitmap stays
					// null there.
					if (EnumSupport.isGooglePlayChannel()) {
						// 画像を表示する
						BitmapCache.loadBitmap(obj.getAbsolutePath());
						BitmapCache.showCachedBitmap(imageView);
					}
					else {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// A sample size of 1 decodes the file at full resolution.
						options.inSampleSize = 1;
						currentBitmap = BitmapFactory.decodeFile(obj.getAbsolutePath(), options);
						imageView.setImageBitmap(currentBitmap);
					}
					if (currentBitmap != null) {
						currentBitmap = null;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only app code "2" gets this activity as the image's touch listener.
		if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
			imageView.setOnImageViewTouchListener(this);
		}

		if (EnumSupport.isGooglePlayChannel()) {
            /// 小中学用デバイスで利用する場合のみ表示されるズームボタン
			final ImageButton zoomInButton = (ImageButton) findViewById(R.id.btnZoomIn);
            final ImageButton zoomOutButton = (ImageButton) findViewById(R.id.btnZoomOut);

            // App code "3" swaps the zoom button backgrounds for its own drawables.
            if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
                zoomInButton.setBackground(getResources().getDrawable(R.drawable.btn_middle_moshi_zoom, context.getTheme()));
                zoomOutButton.setBackground(getResources().getDrawable(R.drawable.btn_middle_moshi_minus, context.getTheme()));
            }

			this.updateZoomButtons();
			zoomInButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // ズームイン
                    imageView.simulateZoomIn();
                    updateZoomButtons();
                }
            });
            zoomOutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // ズームアウト
                    imageView.simulateZoomOut();
                    updateZoomButtons();
                }
            });
        }
	}

	@Override
	public void onPermissionsResumed() {
		if (alertDialog == null || !alertDialog.isShowing()) {

			// Dialog content comes from DialogManager; its OK button only dismisses it, and a null
			// result shows nothing.
			alertDialog = DialogManager.instance.createDialog(this, this.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			if (alertDialog != null) {
				alertDialog.show();
			}
		}
	}

	/**
	 * ズームボタンの有効無効の状態を確認して更新する.
	 */
	public final void updateZoomButtons() {
		// Example: with min 1 and max 4, a scale of 4 disables zoom in and enables zoom out, a
		// scale of 1 enables zoom in and disables zoom out, and a scale of 2.5 enables both. The
		// checks use exact float equality.
		float scale = imageView.getSaveScale();
		float maxScale = imageView.getMaxScale();
		float minScale = imageView.getMinScale();

		ImageButton btnIn = (ImageButton) findViewById(R.id.btnZoomIn);
		ImageButton btnOut = (ImageButton) findViewById(R.id.btnZoomOut);

		if (scale == maxScale) {
			// フル領域が表示されている場合はこれ以上は拡大できない
			btnIn.setEnabled(false);
		} else {
			btnIn.setEnabled(true);
			if (scale == minScale) {
				// オリジナルサイズの場合はこれ以上は縮小できない
				btnOut.setEnabled(false);
				return;
			}
		}
		btnOut.setEnabled(true);
	}
}
