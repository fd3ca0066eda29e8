/*
 * Base SurfaceView that opens the back camera, sizes its preview, and passes each preview frame to
 * a subclass. The surface callbacks drive it: create opens the camera and starts a FrameLoop
 * thread, change reconfigures through configureCamera, and destroy calls releaseCamera. The camera
 * callback copies each frame into frameBuffer and notifies this object's monitor. FrameLoop waits
 * on that same monitor and then calls decodeFrame. Subclasses supply decodeFrame, onPreviewSizeSet
 * and onCameraStopped.
 */
package app.camera.capture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.camera.util.DeviceConfig;
import app.camera.util.DialogUtils;
import app.camera.util.SessionUtil;
import app.common.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;

abstract public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	public SurfaceHolder holder;
	public Camera camera;
	@Deprecated
	public RectF guideRect;
	public SurfaceTexture previewTexture;

	public Context context;
	public int previewWidth;
	public int previewHeight;
	public boolean autoFocus = false;
	public boolean torchOn;

	public Camera.Parameters cameraParams;
	public SharedPreferences prefs;

	public boolean hasFlash = true;
	public A02CameraActivity activity;

	/**
	 * configureCamera sizes both buffers to one preview frame: callbackBuffer is queued to the
	 * camera, and frameBuffer holds the copy that FrameLoop decodes.
	 */
	public byte[] frameBuffer;
	public byte[] callbackBuffer;
	public Thread frameThread;

	public boolean running;


	/**
	 * Builds guideRect from the view size, with scaleX taken off the height before centring
	 * vertically. The app_Cd preference picks the branch, and the branches differ only in the
	 * ratio pairs passed to GeometryUtil.scaleSpan.
	 */
	@Deprecated
	public void computeGuideRect(int width, int height, int scaleX) {
		
		// the guide frame proportions depend on the app code
		if("2".equals(SessionUtil.getStringPref("app_Cd"))){
			// guideH is height*891/1280. For height 1280 and scaleX 100 that is 891, the top is
			// (1280-100-891)/2 = 144 and the bottom is 1035.
			int guideH = height*3*297/1280;
			int guideRectOverH = (height-scaleX-guideH)/2;
			int guideBottom = guideH+guideRectOverH;
			int guideW21OVER29 = GeometryUtil.scaleSpan(guideBottom, guideRectOverH, 192, 297);
			int guideL = (width-guideW21OVER29)/2;
			int guideR = guideW21OVER29+guideL;
			// too wide for the screen: fit the width and derive the height from it
			if((guideR-guideL) > ((width/16)*14)){
				// For width 720 the limit is 720/16*14 = 630, and the fitted width is 720*210/297
				// = 509, centred at left 105 and right 614.
				int guideW = width*210/297;
				guideL = (width-guideW)/2;
				guideR = guideL+guideW;
				int fittedH = GeometryUtil.scaleSpan(guideR, guideL, 400, 260);
				guideRectOverH = (height-fittedH)/2;
				guideBottom = guideRectOverH+fittedH;
			}
			guideRect = new RectF(guideL, guideRectOverH, guideR, guideBottom);
		}else if ("3".equals(SessionUtil.getStringPref("app_Cd"))){
			int guideH = height*3*297/1280;
			int guideRectOverH = (height-scaleX-guideH)/2;
			int guideBottom = guideH+guideRectOverH;
			int guideW21OVER29 = GeometryUtil.scaleSpan(guideBottom, guideRectOverH, 257, 364);
			int guideL = (width-guideW21OVER29)/2;
			int guideR = guideW21OVER29+guideL;
			if((guideR-guideL) > ((width/16)*14)){
				int guideW = width*257/364;
				guideL = (width-guideW)/2;
				guideR = guideL+guideW;
				int fittedH = GeometryUtil.scaleSpan(guideR, guideL, 364, 257);
				guideRectOverH = (height-fittedH)/2;
				guideBottom = guideRectOverH+fittedH;
			}
			guideRect = new RectF(guideL, guideRectOverH, guideR, guideBottom);
		}else{
			int guideH = height*3*297/1280;
			int guideRectOverH = (height-scaleX-guideH)/2;
			int guideBottom = guideH+guideRectOverH;
			int guideW21OVER29 = GeometryUtil.scaleSpan(guideBottom, guideRectOverH, 210, 297);
			int guideL = (width-guideW21OVER29)/2;
			int guideR = guideW21OVER29+guideL;
			if((guideR-guideL) > ((width/16)*14)){
				int guideW = width*210/297;
				guideL = (width-guideW)/2;
				guideR = guideL+guideW;
				int fittedH = GeometryUtil.scaleSpan(guideR, guideL, 292, 210);
				guideRectOverH = (height-fittedH)/2;
				guideBottom = guideRectOverH+fittedH;
			}
			guideRect = new RectF(guideL, guideRectOverH, guideR, guideBottom);
		}
	}

	public CameraPreview(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;

		if (isInEditMode()) {
			return;
		}

		holder = getHolder();
		holder.addCallback(this);
	}

	/**
	 * Needs an open camera plus guideRect and activity set, since all are dereferenced here. Any
	 * exception is swallowed, which leaves the preview unstarted. width and height remain the
	 * preview size only when no 4:3 size exists.
	 */
	@TargetApi(14)
	public void configureCamera(int width, int height) {

		SharedPreferences.Editor editor = null;
		try {
			editor= PreferenceManager.getDefaultSharedPreferences(context).edit();
		} catch (Exception e) {
		}
		try{
		// Held throughout so the preview callback and FrameLoop, which lock this same object,
		// cannot copy into or decode frameBuffer while it is replaced.
		synchronized (this) {
			if (camera != null) {
				int choosedIndex = 0;

				cameraParams = camera.getParameters();
				List<Camera.Size> supported = cameraParams.getSupportedPreviewSizes();

				// 4:3 preview sizes, sorted from the largest area down
				List<Camera.Size> ratioSupported = new ArrayList<Camera.Size>();
				for (Camera.Size size : supported) {
					int w = size.width;
					int h = size.height;
					int wn = Math.max(w, h);
					int hn = Math.min(w, h);

					// Integer test on the long and short side: 640x480 passes because 480*4/3 =
					// 640, while 1920x1080 fails because 1080*4/3 = 1440.
					if (wn == hn * 4 / 3) {
						choosedIndex = 0;

						// choosedIndex counts the leading entries whose area is at least as large,
						// so each insert keeps the list in descending area and equal areas stay in
						// arrival order.
						for (Camera.Size s : ratioSupported) {
							if (s.height * s.width >= size.height * size.width) {
								++choosedIndex;
							} else {
								break;
							}
						}

						ratioSupported.add(choosedIndex, size);
					}
				}

				previewWidth = width;
				previewHeight = height;
				android.view.Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				
				// A display 720 wide gives controlW 960. From 1280x960, 960x720 and 640x480 the
				// loop below settles on 640x480, because the test is strictly less than. If
				// nothing passes, the smallest 4:3 size remains.
				int controlW = ((display.getWidth()*4)/3);
				
				// take the largest size narrower than 4/3 of the display width;
				// device types 3 and 4 also need a width of at most 1000
				for (Camera.Size s : ratioSupported) {
					previewWidth = s.width;
					previewHeight = s.height;
					if(previewWidth < controlW
							&& ((SessionUtil.getDeviceType() != 3
								&& SessionUtil.getDeviceType() != 4)
								|| s.width <= 1000)){
						break;
					}
				}

				cameraParams.setPreviewSize(getPreviewSizeWidth(), getPreviewSizeHeight());
				
				// legacyValueB is the guide height scaled by previewHeight over the display width.
				// legacyValueA is that value times the guide's width-to-height ratio.
				double heightRatio = (double)getPreviewSizeHeight()/display.getWidth();

				DeviceConfig.legacyValueB = heightRatio*(guideRect.height());
				DeviceConfig.legacyValueA = DeviceConfig.legacyValueB*(guideRect.width()/guideRect.height());

				if (cameraParams.getSupportedFocusModes().contains(
						Camera.Parameters.FOCUS_MODE_AUTO)) {
					cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					autoFocus = true;
				} else {
					autoFocus = false;
				}

				List<Camera.Size> supportedPictureSizes = cameraParams.getSupportedPictureSizes();
				int pictureMaxWidth = 0;
				int pictureMaxHeight = 0;

				// A picture size replaces the best so far when it is larger in either dimension
				// and its ratio is within 0.11 of previewRatio. For a 640x480 preview, 4000x3000
				// qualifies but 1920x1080 (1.78 against 1.33) does not.
				float previewRatio = (float)previewWidth / (float)previewHeight;
				
				// largest picture size whose ratio is close to the preview ratio
				for (Camera.Size s : supportedPictureSizes) {
					float ratio = (float) s.width / (float) s.height;
					if (s.height > pictureMaxHeight || s.width > pictureMaxWidth) {
						if (Math.abs(ratio - previewRatio) < 0.11) {
							pictureMaxWidth = s.width;
							pictureMaxHeight = s.height;

						}
					}

				}

				cameraParams.setPictureSize(pictureMaxWidth,pictureMaxHeight);
				cameraParams.setJpegQuality(100);

				prefs = PreferenceManager.getDefaultSharedPreferences(activity);

				hasFlash = (activity.getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FLASH));
				// The bFlash preference defaults to true. The torch goes on only while
				// DeviceConfig.hasCamera is false, and goes off when the preference is false.
				if (hasFlash) {
					if (prefs.getBoolean("bFlash", true)) {
						if (!DeviceConfig.hasCamera) {
							turnOnTorch(cameraParams);
						}
					} else {
						turnOffTorch(cameraParams);
					}

				}

				camera.setParameters(cameraParams);

				// One frame in bytes: for example 640*480*12/8 = 460800 for a 12-bit format such
				// as NV21.
				int dataBufferSize = (cameraParams.getPreviewSize().width
						* cameraParams.getPreviewSize().height * ImageFormat
						.getBitsPerPixel(cameraParams.getPreviewFormat())) / 8;
				callbackBuffer = new byte[dataBufferSize];
				frameBuffer = new byte[dataBufferSize];
				setupPreviewCallback();
				editor.putString("heightExportPhoto", Integer.toString(cameraParams.getPictureSize().width));
				editor.commit();
				editor.putString("widthExportPhoto", Integer.toString(cameraParams.getPictureSize().height));
				editor.commit();
				
				onPreviewSizeSet(cameraParams.getPreviewSize().width,
						cameraParams.getPreviewSize().height);

				try{
		   			// The new texture is attached before the old one is released, so the camera
		   			// never points at a released texture.
		   			SurfaceTexture oldTexture = previewTexture;
		   			previewTexture = new SurfaceTexture(10);
					camera.setPreviewTexture(previewTexture);
					if (oldTexture != null) {
						oldTexture.release();
					}
				}catch(Exception e2){
				}
				// a display orientation of 270 needs the image rotated
				if(getCameraDisplayOrientation(activity) == 270){
					CameraFinder.setRotationImage(true);
				}
				camera.startPreview();
			}
		}
		}catch (Exception e) {
		}
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		boolean success = openCamera();
		try {
			running = true;
			frameThread = new Thread(new FrameLoop());
			frameThread.start();
			if (!success) {
				DialogUtils.showAlert(getContext(), "Fatal error", "Can't open camera!", "OK", 
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				});
			}
		} catch (Exception e) {

		}
	}

	@TargetApi(9)
	private int getBackCameraId() {
		int backCameraId = 0;
		
		// falls back to camera 0 when there is at most one camera or no back-facing one
		int numberOfCameras = Camera.getNumberOfCameras();
		if(1 < numberOfCameras){
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int i = 0; i < numberOfCameras; i++) {
	            Camera.getCameraInfo(i, cameraInfo);
	            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
	            	backCameraId = i;
	            	break;
	            }
	        }
		}
		
        return backCameraId;
    }

	/**
	 * 方向はこの関数で動的に計算される
	 */
	public int getCameraDisplayOrientation(Activity activity) {
        int degrees = 0;
        int result = 0;

    	int backCameraId = getBackCameraId();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(backCameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();	        

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Back camera with sensor 90 gives 90 at rotation 0 and 0 at rotation 90. Front camera
        // with sensor 270 at rotation 0 gives 270, then 360-270 = 90 to undo the mirroring.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; 
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

	/**
	 * configureCamera calls this with the size actually applied, before the preview starts.
	 */
	abstract public void onPreviewSizeSet(int width, int height);
	abstract public void onCameraStopped();
	
	/**
	 * Releases any current camera and frame thread first. If Camera.open throws, for instance when
	 * the camera is busy, the result is false.
	 */
	@TargetApi(9)
	public boolean openCamera() {
		boolean success = false;
		try {
			releaseCamera();
			if(null == (camera = Camera.open(getBackCameraId()))){
				success = false;
			}else{
				success = true;
			}	
		} catch (Exception e) {
		}

		return success;
	}

	/**
	 * Decodes while still holding the view's monitor, so the preview callback cannot overwrite
	 * frameBuffer in the middle of a decode.
	 */
	public class FrameLoop implements Runnable {
		@Override
		public void run() {
			while (running) {
				synchronized (CameraPreview.this) {
					if (!running) {
						break;
					}
					try {
						// Woken by each frame and by releaseCamera. A wake from releaseCamera
						// still runs decodeFrame once before running is rechecked.
						CameraPreview.this.wait();

						decodeFrame(frameBuffer);

					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * 转换收到的位图
	 * 
	 * @param buffer
	 *            画面缓存
	 * @return 返回的bitmap帧
	 */
	abstract public Bitmap decodeFrame(byte[] buffer);

	/**
	 * Clears running and notifies the loop, then joins outside the monitor, because the loop needs
	 * that monitor to exit. Only after the join are the torch, preview, camera and texture shut
	 * down.
	 */
	public void releaseCamera() {
		running = false;
		try {
			synchronized (this) {
				this.notify();
			}
			if (frameThread != null) {
				frameThread.join();
			}
		} catch (InterruptedException e) {
		} finally {
			frameThread = null;
		}

		try {
			synchronized (this) {
				if (camera != null) {
					turnOffTorch(camera.getParameters());
					camera.stopPreview();
					camera.setPreviewCallback(null);
					camera.release();
					camera = null;
				}
				if (previewTexture != null) {
					previewTexture.release();
					previewTexture = null;
				}
			}
			onCameraStopped();
		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		if (this.holder.getSurface() == null) {
			return;
		}

		try {
			camera.stopPreview();
		} catch (Exception e) {
			// ignore: tried to stop a non-existent preview
		}

		try {
			// The surface height goes in as configureCamera's width and the width as its height.
			// These values matter there only as the fallback preview size.
			configureCamera(height, width);
		} catch (Exception e) {
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		try {
			releaseCamera();
			if (callbackBuffer != null) {
				callbackBuffer = null;
			}
			if (frameBuffer != null) {
				frameBuffer = null;
			}
		} catch (Exception e) {

		}

	}

	public int getPreviewSizeWidth() {
		return previewWidth;
	}

	public int getPreviewSizeHeight() {
		return previewHeight;
	}


	/**
	 * In buffer mode the camera fills only queued buffers, so re-queuing callbackBuffer after each
	 * frame keeps frames arriving. Call this only once camera and both buffers are set.
	 */
	public void setupPreviewCallback() {
		camera.addCallbackBuffer(callbackBuffer);
		camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera cam) {
				synchronized (CameraPreview.this) {
					System.arraycopy(data, 0, frameBuffer, 0, data.length);
					CameraPreview.this.notify();
				}
				if (camera != null) {
					camera.addCallbackBuffer(callbackBuffer);
				}
			}
		});
	}

	/**
	 * Returns early unless torchOn is set, the camera is open, and params and its flash modes are
	 * non-null. Past those checks torchOn is cleared even when no mode is written.
	 */
	public void turnOffTorch(Camera.Parameters params) {

		if (!torchOn)
			return;

		if (camera == null)
			return;

		if (params == null) {
			return;
		}

		List<String> flashModes = params.getSupportedFlashModes();
		String flashMode = params.getFlashMode();

		if (flashModes == null)
			return;

		if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode) &&
				flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
		}

		torchOn = false;
	}

	/**
	 * Sets torch mode only when supported and not already active, and applies it at once. torchOn
	 * becomes true once past the null checks, whether or not torch mode was written.
	 */
	public void turnOnTorch(Camera.Parameters params) {

		if (torchOn)
			return;

		if (camera == null)
			return;

		if (params == null) {
			return;
		}

		List<String> flashModes = params.getSupportedFlashModes();

		if (flashModes == null)
			return;

		String flashMode = params.getFlashMode();

		if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode) &&
				flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(params);
		}

		torchOn = true;
	}

	public void setAutoFocusable(boolean b) {
		autoFocus = b;
	}

	@Deprecated
	public void setGuideRect(RectF guideRect) {
		this.guideRect = guideRect;
	}


}
