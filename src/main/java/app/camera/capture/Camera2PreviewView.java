/*
 * Runs a camera2 preview on this SurfaceView and captures JPEG stills. surfaceChanged closes any
 * previous camera, starts two handler threads and opens the first camera that is not front-facing
 * and has a stream map. Once the device opens, SessionStateCallback starts a repeating preview
 * request whose every frame reaches focusCallback. takePicture either captures at once or sets
 * state 2 and triggers a focus lock, which focusCallback later completes by calling
 * takeStillPicture. A one-permit semaphore orders opening against closeCamera, and the fields are
 * shared between the UI thread and the background handler thread.
 */
package app.camera.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.camera.util.DeviceConfig;
import app.camera.util.FileUtils;
import app.camera.util.SessionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;

@TargetApi(value=21)
public abstract class Camera2PreviewView
extends SurfaceView
implements SurfaceHolder.Callback {
    /**
     * Fixed at class load: keys 0, 1, 2 and 3 map to 90, 0, 270 and 180.
     */
    public static final SparseIntArray ORIENTATION_MAP;
    public CameraDevice cameraDevice;
    /**
     * Single permit, taken from the start of openCamera until a device state callback fires, and
     * by closeCamera for its whole teardown, so a close waits for an open in progress.
     */
    public Semaphore cameraOpenCloseLock;
    public CameraCaptureSession captureSession;
    public CaptureRequest.Builder previewRequestBuilder;
    /**
     * Last built preview request; takeStillPicture copies its AF, AE and flash settings, so it
     * must be non-null before a still is taken.
     */
    public CaptureRequest previewRequest;
    public Context context;
    public boolean autoFocusSupported;
    public boolean flashAvailable;
    public Size previewSize;
    public MediaActionSound shutterSound;
    public File pngFile;
    /**
     * Null unless a preview listener was set before setUpCameraOutputs ran; when null, preview
     * frames go straight to this view's surface.
     */
    public ImageReader previewImageReader;
    public ImageReader stillImageReader;
    /**
     * Supplied by setCaptureCallback and passed only to the one-shot still capture, not to preview
     * frames.
     */
    public CameraCaptureSession.CaptureCallback captureCallback;
    public ImageReader.OnImageAvailableListener previewImageAvailableListener;
    public int sensorOrientation;
    public boolean swappedDimensions;
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    public HandlerThread previewThread;
    public Handler previewHandler;
    public String cameraId;
    /**
     * Capture phase read by focusCallback: takePicture sets 2 while waiting for focus,
     * takeStillPicture sets 3 and returns at once while it holds, and a 1 is cleared back to 0
     * once the lens settles.
     */
    public int state = 0;
    /**
     * Set when the AF start trigger sent by lockAutoFocus completes; focusCallback acts on focus
     * results only after it becomes true.
     */
    public boolean waitingForFocusLock;
    /**
     * Exposure value below which the dark warning image is shown; 6.0 unless the ev_param
     * preference holds a plain decimal.
     */
    public double evTarget;
    public double currentEv;

    static {
        ORIENTATION_MAP = new SparseIntArray();
        ORIENTATION_MAP.append(0, 90);
        ORIENTATION_MAP.append(1, 0);
        ORIENTATION_MAP.append(2, 270);
        ORIENTATION_MAP.append(3, 180);
    }

    /**
     * Registering as the holder callback makes surfaceChanged the entry point that opens the
     * camera.
     */
    public Camera2PreviewView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.autoFocusSupported = false;
        this.waitingForFocusLock = false;
        this.cameraOpenCloseLock = new Semaphore(1);
        this.context = context;
        this.getHolder().addCallback(this);
    }

    /**
     * Fires one JPEG capture into stillImageReader, whose result reaches captureCallback. Setting
     * state to 3 first makes repeated calls, such as focusCallback seeing a locked frame twice,
     * return at once.
     */
    public final void takeStillPicture() {
        try {
            if (this.state == 3) {
                return;
            }
            this.state = 3;
            this.waitingForFocusLock = false;
            if (null == this.captureSession) {
                return;
            }
            if (null == this.cameraDevice) {
                return;
            }
            ((A02CameraActivity)this.context).uiHandler.post(new Runnable(){

                @Override
                public void run() {
                    ((A02CameraActivity)Camera2PreviewView.this.context).showProgressDialog();
                }
            });
            // Drop any stale image left in the still reader
            Image image = null;
            // Errors from acquiring are ignored; closing the old image frees its slot in the
            // two-image reader.
            try {
                image = this.stillImageReader.acquireLatestImage();
            }
            catch (Exception exception) {
            }
            if (image != null) {
                image.close();
            }
            // Template 2 is TEMPLATE_STILL_CAPTURE; copying AF mode, AE mode and flash from the
            // preview request keeps the still on the same settings, e.g. torch flash stays on.
            CaptureRequest.Builder builder = this.cameraDevice.createCaptureRequest(2);
            builder.addTarget(this.stillImageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, this.previewRequest.get(CaptureRequest.CONTROL_AF_MODE));
            builder.set(CaptureRequest.CONTROL_AE_MODE, this.previewRequest.get(CaptureRequest.CONTROL_AE_MODE));
            builder.set(CaptureRequest.FLASH_MODE, this.previewRequest.get(CaptureRequest.FLASH_MODE));
            // Stopping the repeating preview and dropping queued captures lets the still request
            // run next instead of waiting behind preview frames; the repeating request is not
            // restarted here.
            if (null != this.captureSession) {
                this.captureSession.stopRepeating();
                this.captureSession.abortCaptures();
            }
            // Sound 0 is MediaActionSound.SHUTTER_CLICK, loaded in setUpCameraOutputs.
            this.shutterSound.play(0);
            this.captureSession.capture(builder.build(), this.captureCallback, this.backgroundHandler);
            return;
        }
        catch (CameraAccessException cameraAccessException) {
            return;
        }
    }

    /**
     * Nothing to do here: surfaceChanged, which follows creation, supplies the size and opens the
     * camera.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    /**
     * Names the output file after a timestamp, then either captures straight away or, when
     * getDeviceType returns 2 and the camera can lock focus, starts a focus lock that
     * focusCallback turns into takeStillPicture.
     */
    public void takePicture() {
        FileUtils.ensureDir(FileUtils.getFilePath(this.context, "ImageResult"));
        this.pngFile = new File(FileUtils.getFilePath(this.context, "ImageResult"), SessionUtil.getTimestamp() + ".png");
        // Refreshes autoFocusSupported, which the branch below reads.
        this.setAutoFocusMode();
        if (2 == SessionUtil.getDeviceType() && this.autoFocusSupported) {
            this.state = 2;
            this.lockAutoFocus();
            return;
        }
        this.takeStillPicture();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Each size change rebuilds the whole pipeline: the old camera, readers and threads are
        // closed first, so fresh handler threads are in place before openCamera posts its
        // callbacks.
        this.closeCamera();
        this.backgroundThread = new HandlerThread("CameraBackground");
        this.backgroundThread.start();
        this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
        this.previewThread = new HandlerThread("CameraPreview");
        this.previewThread.start();
        this.previewHandler = new Handler(this.previewThread.getLooper());
        this.evTarget = 6.0;
        String evParam = SessionUtil.getStringPref("ev_param");
        // Only plain decimals pass, e.g. "7.5", "-1" or "+2.0"; "01", ".5" and "1e3" are rejected
        // and leave 6.0.
        if (evParam != null && Pattern.compile("^[-+]?([1-9][0-9]*|0)(\\.[0-9]+)?$").matcher(evParam).matches()) {
            this.evTarget = Double.valueOf(evParam);
        }
        this.openCamera(width, height);
    }

    // Exposure value normalised to ISO 100; the exposure time is in nanoseconds
    public double calculateEv(Float aperture, long exposureTime, Integer sensitivity) {
        // The factor 1e11 folds together the nanosecond-to-second factor 1e9 and the ISO 100
        // reference. Example: f/2.0, 10,000,000 ns (1/100 s) at ISO 100 gives 1e11 * 4 / 100 / 1e7
        // = 400, and log2(400) is about 8.64. A null argument fails to parse, so callers check the
        // values first.
        double apertureValue = Double.parseDouble(String.valueOf(aperture));
        double exposureValue = Double.parseDouble(String.valueOf(exposureTime));
        double sensitivityValue = Double.parseDouble(String.valueOf(sensitivity));
        return Math.log(Math.pow(10.0, 11.0) * Math.pow(apertureValue, 2.0) / sensitivityValue / exposureValue) / Math.log(2.0);
    }

    // Picks a 4:3 preview size, largest first, no wider than 4/3 of the screen width
    public final Size chooseOptimalPreviewSize(StreamConfigurationMap streamConfigurationMap) {
        ArrayList<Size> arrayList = new ArrayList<Size>();
        // Format 35 is YUV_420_888, the format previewImageReader is created with.
        Size[] outputSizes = streamConfigurationMap.getOutputSizes(35);
        int count = outputSizes.length;
        for (int i = 0; i < count; i++) {
            Size size = outputSizes[i];
            int longSide = Math.max(size.getWidth(), size.getHeight());
            // Integer division: 1440x1080 passes since 1080*4/3 = 1440, while 1920x1080 fails
            // since 1440 is not 1920.
            if (longSide != Math.min(size.getWidth(), size.getHeight()) * 4 / 3) continue;
            int insertIndex = 0;
            Iterator iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                Size sortedSize = (Size)iterator.next();
                // Insertion sort by area, largest first; a size of equal area goes after those
                // already in the list.
                if (sortedSize.getHeight() * sortedSize.getWidth() < size.getHeight() * size.getWidth()) break;
                ++insertIndex;
            }
            arrayList.add(insertIndex, size);
        }
        Size size = null;
        // Upper bound on width: a 1080-pixel-wide display gives 1440, so 1920x1440 is skipped and
        // 1440x1080 chosen. The result is null when no 4:3 size fits.
        int targetWidth = ((WindowManager)this.getContext().getSystemService("window")).getDefaultDisplay().getWidth() * 4 / 3;
        Iterator iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            Size candidate = (Size)iterator.next();
            if (targetWidth < candidate.getWidth()) continue;
            size = candidate;
            break;
        }
        return size;
    }

    /**
     * Picks a large JPEG (format 256) size near 4:3, returning 0x0 when none is close enough.
     */
    public final Size chooseStillImageSize(StreamConfigurationMap streamConfigurationMap) {
        float targetAspect = 1.3333334f;
        double aspectTolerance = 0.11;
        int maxWidth = 0;
        int maxHeight = 0;
        Iterator iterator = Arrays.asList(streamConfigurationMap.getOutputSizes(256)).iterator();
        while (iterator.hasNext()) {
            Size size = (Size)iterator.next();
            float aspect = (float)size.getWidth() / (float)size.getHeight();
            // Accepts aspects within 0.11 of 4/3, about 1.22 to 1.44, and replaces the pick
            // whenever either side is larger; e.g. 4032x3024 (1.33) qualifies, 4000x2250 (1.78)
            // does not.
            if (size.getHeight() <= maxHeight && size.getWidth() <= maxWidth || !(Math.abs(aspect - targetAspect) < aspectTolerance)) continue;
            maxWidth = size.getWidth();
            maxHeight = size.getHeight();
        }
        return new Size(maxWidth, maxHeight);
    }

    /**
     * Picks the camera and builds the readers, then opens the device asynchronously; device
     * callbacks run on backgroundHandler, so surfaceChanged must have started that thread first.
     */
    public void openCamera(final int width, int height) {
        this.setUpCameraOutputs();
        CameraManager cameraManager = (CameraManager)this.context.getSystemService("camera");
        try {
            // The permit taken here is released by whichever state callback fires; if it cannot be
            // taken within 2.5 s the open fails with a RuntimeException.
            if (!this.cameraOpenCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            cameraManager.openCamera(this.cameraId, new CameraDevice.StateCallback(){

                @Override
                public void onOpened(CameraDevice cameraDevice) {
                    Camera2PreviewView.this.cameraOpenCloseLock.release();
                    Camera2PreviewView.this.cameraDevice = cameraDevice;
                    Camera2PreviewView camera2PreviewView = Camera2PreviewView.this;
                    try {
                        // Preview goes to previewImageReader when one exists, otherwise to this
                        // view's own surface.
                        Surface surface = camera2PreviewView.previewImageReader == null ? camera2PreviewView.getHolder().getSurface() : camera2PreviewView.previewImageReader.getSurface();
                        camera2PreviewView.previewRequestBuilder = camera2PreviewView.cameraDevice.createCaptureRequest(1);
                        camera2PreviewView.previewRequestBuilder.addTarget(surface);
                        // The still reader's surface must be in the session for takeStillPicture
                        // to target it later; the null handler makes SessionStateCallback run on
                        // this callback's thread, the background thread.
                        camera2PreviewView.cameraDevice.createCaptureSession(Arrays.asList(surface, camera2PreviewView.stillImageReader.getSurface()), new SessionStateCallback(camera2PreviewView), null);
                    }
                    catch (CameraAccessException cameraAccessException) {
                        return;
                    }
                }

                @Override
                public void onDisconnected(CameraDevice cameraDevice) {
                    // On disconnect or error the permit is still released so a waiting closeCamera
                    // does not block, and the device reference is dropped.
                    Camera2PreviewView.this.cameraOpenCloseLock.release();
                    cameraDevice.close();
                    Camera2PreviewView.this.cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice cameraDevice, int error) {
                    Camera2PreviewView.this.cameraOpenCloseLock.release();
                    cameraDevice.close();
                    Camera2PreviewView.this.cameraDevice = null;
                }
            }, this.backgroundHandler);
            return;
        }
        catch (CameraAccessException cameraAccessException) {
            cameraAccessException.printStackTrace();
            return;
        }
        catch (InterruptedException interruptedException) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", interruptedException);
        }
    }

    /**
     * Blocks on the permit, so it waits for an open in progress to reach a state callback; it
     * closes the session before the device, then the readers, sound and threads, and returns the
     * permit in every case.
     */
    public void closeCamera() {
        try {
            this.cameraOpenCloseLock.acquire();
            if (this.captureSession != null) {
                this.captureSession.close();
                this.captureSession = null;
            }
            if (this.cameraDevice != null) {
                this.cameraDevice.close();
                this.cameraDevice = null;
            }
            if (this.previewImageReader != null) {
                this.previewImageReader.close();
                this.previewImageReader = null;
            }
            if (this.stillImageReader != null) {
                this.stillImageReader.close();
                this.stillImageReader = null;
            }
            if (this.shutterSound != null) {
                this.shutterSound.release();
                this.shutterSound = null;
            }
            // Runs last, after the device is closed; quitting lets messages already queued on the
            // threads finish.
            this.stopBackgroundThreads();
            return;
        }
        catch (Exception exception) {
            return;
        }
        finally {
            this.cameraOpenCloseLock.release();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        this.closeCamera();
    }

    public CaptureRequest getCaptureRequest() {
        return this.previewRequest;
    }

    public File getPngFile() {
        return this.pngFile;
    }

    public ImageReader getStillImageReader() {
        return this.stillImageReader;
    }

    /**
     * Returns the CameraPreview thread's handler; it is replaced on every surfaceChanged and null
     * after closeCamera, so callers should fetch it again each time.
     */
    public Handler getmBackgroundImageDrawHandler() {
        return this.previewHandler;
    }

    /**
     * Does nothing unless the session, device and autofocus support are all present. Sends a
     * cancel trigger (2) and then a start trigger (1) as single captures; only the start capture's
     * completion sets waitingForFocusLock, which focusCallback waits for.
     */
    public void lockAutoFocus() {
        try {
            if (null == this.captureSession) {
                return;
            }
            if (null == this.cameraDevice) {
                return;
            }
            if (this.autoFocusSupported) {
                this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 2);
                this.previewRequest = this.previewRequestBuilder.build();
                this.captureSession.capture(this.previewRequest, null, this.backgroundHandler);
                // The builder keeps the start trigger afterwards, and previewRequest refers to
                // this request.
                this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 1);
                this.previewRequest = this.previewRequestBuilder.build();
                this.captureSession.capture(this.previewRequest, new CameraCaptureSession.CaptureCallback(){

                    @Override
                    public void onCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult) {
                        Camera2PreviewView.this.waitingForFocusLock = true;
                    }
                }, this.backgroundHandler);
                return;
            }
            return;
        }
        catch (CameraAccessException cameraAccessException) {
            return;
        }
    }

    /**
     * Attached to the repeating preview request by SessionStateCallback, so it runs for each
     * preview frame on the background thread; it advances the focus states and updates the EV
     * indicator.
     */
    public CameraCaptureSession.CaptureCallback focusCallback = new CameraCaptureSession.CaptureCallback(){

        @Override
        public void onCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult) {
            Integer afState;
            afState = totalCaptureResult.get(CaptureResult.CONTROL_AF_STATE);
            new StringBuilder().append("Focus state: ").append(afState).toString();
            Integer lensState = totalCaptureResult.get(CaptureResult.LENS_STATE);
            switch (Camera2PreviewView.this.state) {
                case 1: {
                    // Lens state 0 is STATIONARY; a missing value counts as stationary.
                    if (Camera2PreviewView.this.waitingForFocusLock && (lensState == null || lensState == 0)) {
                        Camera2PreviewView.this.state = 0;
                        Camera2PreviewView.this.waitingForFocusLock = false;
                    }
                    break;
                }
                case 2: {
                    if (Camera2PreviewView.this.waitingForFocusLock && (lensState == null || lensState == 0)) {
                        // AF states 4 and 5 are FOCUSED_LOCKED and NOT_FOCUSED_LOCKED, so the
                        // still is taken once the lock ends whether or not focus was found;
                        // takeStillPicture then sets state 3 so later frames do not fire it again.
                        if (null == afState || 4 == afState || 5 == afState) {
                            Camera2PreviewView.this.takeStillPicture();
                        }
                    }
                    break;
                }
            }
            // All three metadata values are needed by calculateEv; a frame missing any of them
            // skips the EV update.
            if (totalCaptureResult.get(CaptureResult.LENS_APERTURE) == null || totalCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) == null || totalCaptureResult.get(CaptureResult.SENSOR_SENSITIVITY) == null) return;
            Camera2PreviewView.this.currentEv = Camera2PreviewView.this.calculateEv(totalCaptureResult.get(CaptureResult.LENS_APERTURE), totalCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME), totalCaptureResult.get(CaptureResult.SENSOR_SENSITIVITY));
            ((A02CameraActivity)Camera2PreviewView.this.context).uiHandler.post(new Runnable(){

                // Visibility 0 is VISIBLE and 4 INVISIBLE: with evTarget 6.0, a reading of 8.64
                // hides the image and 5.0 shows it.
                @Override
                public void run() {
                    ((A02CameraActivity)Camera2PreviewView.this.context).evDarkImage.setVisibility(Camera2PreviewView.this.currentEv < Camera2PreviewView.this.evTarget ? 0 : 4);
                }
            });
        }

    };

    /**
     * Changes only the builder; the setting reaches the camera when previewRequest is next built,
     * as SessionStateCallback does right after.
     */
    public final void updateFlashMode() {
        if (null == this.captureSession) {
            return;
        }
        if (null == this.cameraDevice) {
            return;
        }
        // Torch mode (2) with AE on (1) needs a flash unit, the bFlash preference (true when
        // unset) and DeviceConfig.hasCamera false; otherwise flash mode is off (0).
        if (this.flashAvailable && PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("bFlash", true) && !DeviceConfig.hasCamera) {
            this.previewRequestBuilder.set(CaptureRequest.FLASH_MODE, 2);
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, 1);
            return;
        } else {
            this.previewRequestBuilder.set(CaptureRequest.FLASH_MODE, 0);
            return;
        }
    }

    /**
     * Re-reads the camera characteristics on each call to set autoFocusSupported and choose an AF
     * mode on the builder, which, as with updateFlashMode, applies only once the builder is next
     * built. Any exception, including a missing AF mode list, leaves the earlier values in place.
     */
    public final void setAutoFocusMode() {
        try {
            if (null == this.captureSession) {
                return;
            }
            if (null == this.cameraDevice) {
                return;
            }
            CameraManager cameraManager = (CameraManager)this.context.getSystemService("camera");
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(this.cameraId);
            ArrayList<Integer> arrayList = new ArrayList<Integer>();
            int[] afModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            int index = 0;
            while (index < afModes.length) {
                arrayList.add(afModes[index]);
                ++index;
            }
            // A minimum focus distance of exactly 0 marks a fixed-focus lens; a null distance does
            // not. Otherwise AUTO (1) or MACRO (2) must be listed for a focus lock to count as
            // supported.
            if (cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) != null && cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE).floatValue() == 0.0f || !arrayList.contains(1) && !arrayList.contains(2)) {
                this.autoFocusSupported = false;
            } else {
                this.autoFocusSupported = true;
            }
            if (!this.autoFocusSupported) {
                // Without a lock, CONTINUOUS_PICTURE (4) is preferred, then CONTINUOUS_VIDEO (3),
                // EDOF (5) and AUTO (1); if none is listed the mode is left unchanged.
                if (arrayList.contains(4)) {
                    this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 4);
                    return;
                } else if (arrayList.contains(3)) {
                    this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 3);
                    return;
                } else if (arrayList.contains(5)) {
                    this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 5);
                    return;
                } else {
                    if (!arrayList.contains(1)) return;
                    this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 1);
                    return;
                }
            } else {
                // With a lock, MACRO (2) is taken ahead of AUTO (1).
                if (arrayList.contains(2)) {
                    this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 2);
                    return;
                }
                if (!arrayList.contains(1)) return;
                this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 1);
                return;
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Uses the first camera that is not front-facing (LENS_FACING 0) and has a stream map, setting
     * cameraId, the readers, flash availability and the shutter sound, then returns; if none
     * qualifies these fields keep their earlier values. CameraAccessException and
     * NullPointerException end it without output.
     */
    public final void setUpCameraOutputs() {
        CameraManager cameraManager = (CameraManager)this.context.getSystemService("camera");
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == 0) continue;
                StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (streamConfigurationMap == null) continue;
                int rotation = ((WindowManager)this.context.getSystemService("window")).getDefaultDisplay().getRotation();
                this.sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                this.swappedDimensions = false;
                // swappedDimensions is true only for these rotation and sensor pairs: rotation 0
                // with a 270 sensor gives true, rotation 0 with a 90 sensor gives false.
                switch (rotation) {
                    case 0: {
                        if (this.sensorOrientation == 270) this.swappedDimensions = true;
                        break;
                    }
                    case 1: {
                        if (this.sensorOrientation == 0) this.swappedDimensions = true;
                        break;
                    }
                    case 2: {
                        if (this.sensorOrientation == 90) this.swappedDimensions = true;
                        break;
                    }
                    case 3: {
                        if (this.sensorOrientation == 180) this.swappedDimensions = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                Size size = this.chooseStillImageSize(streamConfigurationMap);
                // Holds two JPEG images; takeStillPicture closes a leftover one before each
                // capture.
                this.stillImageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), 256, 2);
                this.previewSize = this.chooseOptimalPreviewSize(streamConfigurationMap);
                // The YUV preview reader exists only if setPreviewImageAvailableListener was
                // called before this point; its frames are delivered on backgroundHandler.
                if (this.previewImageAvailableListener != null) {
                    this.previewImageReader = ImageReader.newInstance(this.previewSize.getWidth(), this.previewSize.getHeight(), 35, 2);
                    this.previewImageReader.setOnImageAvailableListener(this.previewImageAvailableListener, this.backgroundHandler);
                }
                Boolean flashInfo = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                boolean hasFlash = flashInfo == null ? false : flashInfo;
                this.flashAvailable = hasFlash;
                this.cameraId = id;
                this.shutterSound = new MediaActionSound();
                // Loading ahead of time lets the play call in takeStillPicture start without a
                // load delay.
                this.shutterSound.load(0);
                return;
            }
            return;
        }
        catch (CameraAccessException | NullPointerException exception) {
            return;
        }
    }

    /**
     * quitSafely lets messages already queued run, and join waits for each thread to end; if
     * interrupted, that thread's fields are kept.
     */
    public final void stopBackgroundThreads() {
        if (this.backgroundThread != null) {
            try {
                this.backgroundThread.quitSafely();
                this.backgroundThread.join();
                this.backgroundThread = null;
                this.backgroundHandler = null;
            }
            catch (InterruptedException interruptedException) {
            }
        }
        if (this.previewThread != null) {
            try {
                this.previewThread.quitSafely();
                this.previewThread.join();
                this.previewThread = null;
                this.previewHandler = null;
                return;
            }
            catch (InterruptedException interruptedException) {
                return;
            }
        }
    }

    /**
     * Receives the completion of each still capture sent by takeStillPicture.
     */
    public void setCaptureCallback(CameraCaptureSession.CaptureCallback captureCallback) {
        this.captureCallback = captureCallback;
    }

    /**
     * Must be called before the surface changes, since setUpCameraOutputs decides then whether to
     * create the preview reader.
     */
    public void setPreviewImageAvailableListener(ImageReader.OnImageAvailableListener onImageAvailableListener) {
        this.previewImageAvailableListener = onImageAvailableListener;
    }

}
