/*
 * Manages the camera for an abstract SurfaceView through its surface callbacks. surfaceCreated
 * opens the default camera and binds it to the holder. surfaceChanged runs configureCamera, which
 * picks the preview size, focus mode, picture size and flash, then starts the preview.
 * surfaceDestroyed releases the camera. Each preview frame goes to the subclass's processFrame,
 * and the result is posted to the main thread for the GuideView overlay. Subclasses supply
 * processFrame, onPreviewSizeChanged and onCameraReleased, and they share the camera, parameters,
 * flashOn and preview-size fields with this class.
 */
package app.camera.capture;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.camera.util.DeviceConfig;
import app.camera.util.DialogUtils;
import app.media.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;

/**
 SurfaceView for camera.

 */
public abstract class CameraPreview2 extends SurfaceView implements SurfaceHolder.Callback, PreviewCallback {


    public boolean	hasFlash = true;
    /**
     * Set by configureCamera: true only when the camera lists FOCUS_MODE_AUTO among its supported
     * focus modes.
     */
    public boolean	autoFocus = false;

    /**
     * The chosen preview size in camera orientation. getFrameWidth and getFrameHeight return these
     * values, and configureCamera passes them to setPreviewSize.
     */
    public int		previewWidth;
    public int		previewHeight;
    
    /**
     * Four thirds of the display width, so a width of 1080 gives 1440. A candidate preview width
     * must not exceed it.
     */
    public int targetWidth;
    public int screenWidth;
    public int screenHeight;

    /**
     * Tracks the torch state so that turnOnFlash and turnOffFlash return early when the flash is
     * already in the requested state.
     */
    public boolean	flashOn;

    public boolean	processing;
    public boolean	sizeMatched = false;

    public	Camera							camera;

    /**
     * Must be assigned by the owner before the surface changes. configureCamera reads this
     * activity's preferences and package manager, and if it is null, configuration ends in the
     * catch before the preview starts.
     */
    public	A02CameraActivity  			activity;
    public	Context							context;
    
    public	GuideView					overlay;

	public	abstract void onPreviewSizeChanged( int width, int height );

	public	Handler handler = new Handler( Looper.getMainLooper() );
	public SharedPreferences preferences;

	/**
	 * The latest result of processFrame, written in onPreviewFrame and read on the main thread by
	 * frameRunnable. A later frame can replace it before a posted runnable runs, so the overlay
	 * receives the newest list.
	 */
	public ArrayList<Double> frameValues;
	public abstract ArrayList<Double> 	processFrame( byte[] data );

    public CameraPreview2( Context context, AttributeSet attributes ) {
        super( context, attributes );
		this.context = context;
		try{
			// In the layout editor nothing else is set up, so holder and overlay stay null.
			if ( isInEditMode() )
				return;
			holder = getHolder();
			holder.addCallback( this );
			holder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
			WindowManager w = ( WindowManager ) getContext().getSystemService( Context.WINDOW_SERVICE );
			Display d = w.getDefaultDisplay();
			int width = d.getWidth();
			int height = d.getHeight();
			int statusbarHeight = AppUtils.getStatusBarHeight(context);
			// The overlay is sized to the full display and given the status bar height; it is not
			// sized to this view.
			overlay = new GuideView( context, width, height, statusbarHeight);
		} catch ( Exception e ){
			e.printStackTrace();
		}
    }

    public abstract void	onCameraReleased();

    /**
     * Turns the flash off using the current parameters, stops the preview and clears the callback
     * before release, so no frame reaches this view afterwards. onCameraReleased runs even when no
     * camera was open.
     */
    public void		releaseCamera() {

        if ( camera != null ) {
        	turnOffFlash( camera.getParameters() );
            camera.stopPreview();
            camera.setPreviewCallback( null );
            camera.release();
            camera = null;
        }
        onCameraReleased();
    }

    public SurfaceHolder 	holder;
    public  Parameters parameters;
    
    public void configureCamera( int width, int height ) {
    	SharedPreferences pref = null; SharedPreferences.Editor e = null;
    	try {
    		pref = PreferenceManager.getDefaultSharedPreferences(context);
        	e = pref.edit();
    	} catch ( Exception ee ){}
    	
		try {

			if ( camera == null )
				return;

			parameters = camera.getParameters();
			List<Size> sizes = parameters.getSupportedPreviewSizes();
			// A filtered copy of the sizes. Each size whose width equals height*16/9 in integer
			// math is removed, and c indexes spSizes because removals shift it. For example,
			// 1280x720 gives 720*16/9 = 1280 and is dropped, while 640x480 gives 853 and is kept.
			List<Size> spSizes = parameters.getSupportedPreviewSizes(); // 16/9サイズを除外したサイズリスト
			int c = 0;
			for(Size size:sizes)
			{
				if(size.width == (size.height*16)/9 ) //  16/9だったらremoveする
				{
					spSizes.remove(c);
				}
				else
				{
					c++;
				}
			}

			// The camera's current preview size is kept when no supported size qualifies below.
			previewWidth = parameters.getPreviewSize().width;
			previewHeight = parameters.getPreviewSize().height;
            String log = "new candidate: ";
			for( Size s : spSizes ) {
				int cw = 0;
				cw = s.width;
            }

			WindowManager w = ( WindowManager ) getContext().getSystemService( Context.WINDOW_SERVICE );
			Display d = w.getDefaultDisplay();
			screenHeight = d.getHeight();
			targetWidth =  d.getWidth() * 4 / 3;
			screenWidth = d.getWidth();
			// Preview heights are compared with the display width because the display is turned 90
			// degrees. A size is taken when its height is at least as close as the best so far and
			// its width is at most targetWidth; ties go to the later size. On a display 1080 wide,
			// 1440x1080 has a delta of 0 and a width equal to the target, so the loop stops there.
			int lastSizeDelta = Integer.MAX_VALUE;
			sizeMatched = false;
			for( Size s: spSizes ) {
				if(Math.abs(s.height - screenWidth) <= lastSizeDelta) {
					if ( s.width <= targetWidth ) {
						previewWidth = s.width;
						previewHeight = s.height;
						if ( previewWidth == targetWidth ) {
							sizeMatched = true;
						}
						lastSizeDelta = Math.abs( previewHeight - screenWidth );
					}
				}
				if ( sizeMatched ) {
					break;
				}
			}			
			
			parameters.setPreviewSize( getFrameWidth(), getFrameHeight() );

			// Derived from the chosen width in integer math: a width of 640 gives 640*297/320 =
			// 594, and then legacyValueA = 594*210/297 = 420.0.
			DeviceConfig.legacyValueB = getFrameWidth() * 297 / 320;
			DeviceConfig.legacyValueA = DeviceConfig.legacyValueB * 210.0 / 297.0;
			log = String.valueOf( DeviceConfig.legacyValueA );
			log = String.valueOf( DeviceConfig.legacyValueB );
			log = String.valueOf(  getFrameHeight() );
			log = String.valueOf( getFrameWidth() );
			List<String> modes = parameters.getSupportedFocusModes();
			for ( String mode : modes ) {
				log = mode;
			}
			if ( modes.contains( Parameters.FOCUS_MODE_AUTO ) ){
				parameters.setFocusMode( Parameters.FOCUS_MODE_AUTO );
				autoFocus = true;
			} else {
				autoFocus = false;
			}

			List<Size> pictureSizes = parameters.getSupportedPictureSizes();

			int pictureWidth = 0;
			int pictureHeight = 0;
			float previewRatio = ( float ) previewWidth / previewHeight;
			log = Float.toString( previewRatio );
			// Keeps the last size that is larger than the current pick in either dimension and
			// whose aspect ratio is within 0.11 of the preview's. With a 4:3 preview (1.333),
			// 4032x3024 qualifies and 4000x2250 (1.778) does not. If no size qualifies, the
			// picture size is left unchanged.
			for( Size s: pictureSizes ) {
				float pictureRatio = ( float ) s.width / s.height;
				log = Float.toString( pictureRatio );
				if ( ( ( s.height > pictureHeight ) || ( s.width > pictureWidth ) ) && ( Math.abs( pictureRatio - previewRatio ) < 0.11 ) ) {
					pictureWidth = s.width;
					pictureHeight = s.height;
				}
			}
			if ( pictureWidth > 0 && pictureHeight > 0 ) {
				parameters.setPictureSize( pictureWidth, pictureHeight );
			}
			parameters.setJpegQuality( 100 );

			preferences = PreferenceManager.getDefaultSharedPreferences( ( Context ) activity );

			// The torch is turned on only when the bFlash preference (default true) allows it and
			// DeviceConfig.hasCamera is false. The flash helpers apply their own setParameters,
			// and the full parameter set is applied just below.
			hasFlash = activity.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA_FLASH );
			if ( hasFlash ){
				if ( preferences.getBoolean( "bFlash", true ) ){
					if ( !DeviceConfig.hasCamera ) {
						turnOnFlash(parameters);
					}
				} else {
					turnOffFlash(parameters);
				}
			}

			camera.setParameters( parameters );
			camera.setDisplayOrientation( 90 );
	        onPreviewSizeChanged( parameters.getPreviewSize().width, parameters.getPreviewSize().height );
	        
			// The picture width is stored under heightExportPhoto and the height under
			// widthExportPhoto. If no editor could be created above, e is null, and the catch
			// swallows the failure before startPreview is reached.
			e.putString("heightExportPhoto", Integer.toString(parameters.getPictureSize().width));
			e.commit();
			e.putString("widthExportPhoto",  Integer.toString(parameters.getPictureSize().height));
			e.commit();
			camera.startPreview();

		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}

    @Override
    public void 	surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
		try {
			// The width and height arrive swapped, but configureCamera chooses sizes from the
			// display and the camera parameters, not from these arguments.
			configureCamera( height, width );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
    }

    @Override
    public void 	surfaceCreated( SurfaceHolder holder ) {
        // Any camera still open is released first. If Camera.open fails, camera stays null and the
        // fatal dialog appears; its button finishes the activity.
        releaseCamera();
        try {
        	this.camera = Camera.open();
        } catch ( RuntimeException ex ) {
        	this.camera = null;
        }
        boolean configured = camera != null;
        try {
			if ( configured ) {
				camera.setPreviewDisplay( holder );
				camera.setPreviewCallback( this );
			}
			if ( !configured ){
		    	DialogUtils.showAlert( getContext(), "Fatal error", "Can't open camera!", "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						dialog.dismiss();
						activity.finish();
					}
				} );
	        }
		} catch ( IOException e ) {
        	camera.release();
			camera = null;
		}
    }

    @Override
    public void 	surfaceDestroyed( SurfaceHolder holder ) {
    	try {
    		releaseCamera();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
    }

    /**
     * Sets torch mode only when it is supported and not already set. flashOn becomes true whenever
     * the supported-mode list exists, even if torch is not in it.
     */
    public void		turnOnFlash( Parameters parameters ) {
    	if ( flashOn )
    		return;
    	if ( camera == null )
    		return;
    	if ( parameters == null )
    		return;
		List<String> flashModes = parameters.getSupportedFlashModes();
		if ( flashModes == null )
			return;
		String flashMode = parameters.getFlashMode();
		if ( !Parameters.FLASH_MODE_TORCH.equals( flashMode ) && ( flashModes.contains( Parameters.FLASH_MODE_TORCH ) ) ) {
			parameters.setFlashMode( Parameters.FLASH_MODE_TORCH );
			camera.setParameters( parameters );
		}
		flashOn = true;
    }

    /**
     * Does nothing unless flashOn is set, so releaseCamera changes the flash mode only after a
     * successful turn-on.
     */
    public void		turnOffFlash( Parameters parameters ) {
    	if ( !flashOn )
    		return;
    	if ( camera == null ){
    		return;
    	}
    	if ( parameters == null )
    		return;
		List<String> flashModes = parameters.getSupportedFlashModes();
		String flashMode = parameters.getFlashMode();
		if ( flashModes == null )
			return;
		if ( !Parameters.FLASH_MODE_OFF.equals( flashMode ) && ( flashModes.contains( Parameters.FLASH_MODE_OFF ) ) ) {
			parameters.setFlashMode( Parameters.FLASH_MODE_OFF );
			camera.setParameters( parameters );
		}
		flashOn = false;
    }

    public int getFrameWidth() {
       return previewWidth;
    }

    public int getFrameHeight() {
       return previewHeight;
    }
	public Runnable frameRunnable = new Runnable() {
		@Override
		public void run() {
			processing = true;
			overlay.values = frameValues;
			overlay.postInvalidate();
			processing = false;
		}
	};

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames are skipped while processing is set or CameraFinder.enabled is false.
		// processFrame runs on the thread that delivers preview callbacks; only the overlay update
		// is posted to the main thread.
		if ( processing || !CameraFinder.enabled)
			return;
		frameValues = processFrame( data );
		handler.post(frameRunnable);

	}

}
