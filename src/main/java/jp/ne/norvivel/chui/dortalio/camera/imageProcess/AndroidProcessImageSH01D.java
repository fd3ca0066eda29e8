/*
 * Runs a camera preview surface that passes each preview frame to native CameraFinder routines,
 * starts autofocus and capture, and then recognizes an answer sheet from the saved picture. Frames
 * enter processFrame, which fills valueBuffer and picks a native routine from the videoRunning,
 * autoFocusing and CameraFinder.enabled flags. Ten 111 results switch to close focus and start
 * autofocus, and FocusResultListener calls takePicture when focus succeeds. A saved image path
 * given to notifyMessage becomes the first CameraFinder sheet file and starts ImageProcessTask.
 * That task locks the activity's controls, runs native processing and digit OCR on a worker
 * thread, and checks the codes against the exam database; on the UI thread it then shows an error
 * dialog with analytics or opens the preview screen.
 */
package jp.ne.norvivel.chui.dortalio.camera.imageProcess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import app.analytics.event.ErrorEvent;
import app.analytics.event.TakePhotoEvent;
import app.analytics.event.TakePhotoFailedImageDataEvent;
import app.analytics.event.TakePhotoFailedImageEvent;
import app.camera.capture.CameraPreview2;
import app.camera.capture2.CameraEventListener;
import app.camera.capture2.DismissClickListener2;
import app.camera.capture2.FlagCheckRunnable;
import app.camera.capture2.ImageNameFilter;
import app.camera.capture2.PictureCallbackImpl;
import app.camera.capture2.PreviewStartTask;
import app.camera.util.AnalyticsReporter;
import app.camera.util.CameraFeatures;
import app.camera.util.DeviceConfig;
import app.camera.util.DialogUtils;
import app.camera.util.FileUtils;
import app.camera.util.ImageTransform;
import app.camera.util.ProcessLogMessages;
import app.camera.util.SessionUtil;
import app.camera.util.TimeUtils;
import app.db.dao.ExamDao;
import app.db.dao.UserDao;
import app.errorreport.ErrorReporter;
import app.exam.db.AppSettings;
import app.exam.db.ExamStore;
import app.exam.db.model.Assignment;
import app.exam.db.model.UserRecord;
import app.media.util.AppUtils;
import app.support.EnumSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.A03PreviewScreenActivity;
import jp.ne.norvivel.chui.dortalio.camera.R;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;

/**
 * Uses members not declared in this class, such as camera, activity, overlay, preferences,
 * parameters, autoFocus and flashOn. Most fields are public and are read or written by the inner
 * task and the focus listener, so UI-thread and worker-thread code share them.
 */
public class AndroidProcessImageSH01D extends CameraPreview2 implements CameraEventListener {
    public static final int defaultValue;

    /**
     * Timestamp-based base name set by saveImageBytes; the picture is written as
     * ImageResult/<name>.png under the app's file path.
     */
    public String imageName;
    /**
     * Outcome of runProcessing, read by onPostExecute: "NC", "jpeg_save_failed", "bad_alloc",
     * "start_coordinate_is_not_gray", "OK" or "NG". The last two both fall through to the OCR and
     * database checks in onPostExecute.
     */
    public String resultState;
    /**
     * Database check result: "OK" when the number code is found and its page matches (or the sheet
     * id is 2929), "NG" when it is not, and "NFDB" when the database file is unavailable. Any
     * value other than "OK" ends in an OCR failure report.
     */
    public String checkStatus;
    public SQLiteDatabase database;
    public String recognizedText;
    public boolean resumePreview = true;
    public app.exam.error.ErrorReporter errorMessages = new app.exam.error.ErrorReporter();
    /**
     * Thirty output slots handed to the native imageProcessing call; slot 17 is read back as the
     * scale factor.
     */
    public double[] resultValues = new double[30];
    /**
     * Shared with the native frame routines. Slots 0 to 3 are set before each call, slots 3 to 7
     * are read into the capture log, and slots 8 to 19 are returned to the caller of processFrame.
     */
    public double[] valueBuffer = new double[30];
    /**
     * True from the moment camera.autoFocus is requested until FocusResultListener runs. While it
     * is set, frames go to the autofocus display routine instead of detection.
     */
    public boolean autoFocusing = false;
    /**
     * Set when a tap starts focus and cleared in the focus callback, so a second tap cannot start
     * another focus while one is in flight.
     */
    public boolean focusLocked = false;
    /**
     * Set after ten 111 results so that frames take only the display path. It is cleared by the
     * focus callback, by notifyMessage, and when takePicture cannot write its log.
     */
    public boolean videoRunning = false;
    /**
     * Cleared when a capture starts and set again when the capture ends or fails. The focus
     * callback only captures while it is true.
     */
    public boolean captureEnabled = true;
    /**
     * Marks a focus that was started by a tap. The focus callback consumes it instead of taking a
     * picture.
     */
    public boolean focusPending = false;
    /**
     * Duration of the previous processing run in milliseconds, read from and saved to the
     * user_infor preferences. startTime holds the moment the current run began.
     */
    public long usedTime = 0L;
    public long startTime = 0L;

    /**
     * Recognized code strings. runProcessing resets them to "0000", "0000" and "00" before every
     * run, so an OCR step that fails leaves these defaults.
     */
    public String numberCode = "";
    public String sheetId = "";
    public String pageCode = "";
    public String speechFlag = "";
    public String complexCode = "";

    /**
     * True while ImageProcessTask runs: onPreExecute sets it and onPostExecute clears it. Taps do
     * not start focus while it is true.
     */
    public Boolean processing2 = Boolean.FALSE;
    /**
     * Counts 111 results from processFrame. It is reset only when it reaches 10, so other results
     * in between do not restart the count.
     */
    public int focusRetryCount = 0;
    /**
     * Passed to the native frame and processing routines. It is 1 when CameraFinder.appName
     * matched the fixed name checked in the constructor, and 0 for any other name or null.
     */
    public int detectMode = 1;
    /**
     * Parsed first from the app_Cd preference. It is refreshed from the logged-in user's record in
     * onPreExecute and again in runProcessing.
     */
    public int appCode = 0;
    /**
     * 1 or 2, set by showErrorDialog from its mode argument.
     */
    public int dialogType = 1;
    public Camera.PictureCallback pictureCallback = null;
    public String pageText = null;
    public Boolean focusFlag = Boolean.FALSE;
    /**
     * Notified after every processed frame and on preview size changes; set through
     * setOnCameraActivatedListener.
     */
    public CameraEventListener.OnCameraActivatedListener activationListener = null;
    public Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };
    public Context context3;
    /**
     * Read in the constructor and throughout the task for panorama mode, exam type, export size,
     * blur thresholds and the detection loop count.
     */
    public AppSettings settings;

    static {
        defaultValue = 0;
    }

    /**
     * Settings and the app code are read before the edit-mode check, so the app_Cd preference must
     * hold an integer whenever this view is inflated. In a layout editor the constructor returns
     * after creating the picture callback. Otherwise it installs tap-to-focus and sets detectMode.
     * Exceptions inside the try are dropped, so a failure there leaves detectMode at 1.
     */
    public AndroidProcessImageSH01D(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context3 = context;
        settings = new AppSettings(context);
        appCode = Integer.parseInt(SessionUtil.getStringPref("app_Cd"));

        // Set callback picture
        pictureCallback = new PictureCallbackImpl(this);
        if (settings.getTypeFile() != 1 && settings.getTypeFile() != 2) {
            settings.getTypeFile();
        }

        try {
            if (isInEditMode()) {
                return;
            }
            // A tap starts autofocus only when auto focus is supported, no tap focus is in flight
            // and no processing task is running. It marks the focus as pending so that the
            // callback does not capture, and it closes the page helper. Returning false leaves the
            // event unconsumed.
            this.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (autoFocus && !focusLocked && !processing2) {
                            focusPending = true;
                            new StringBuilder("Check bFocus: ").append(focusFlag).toString();
                            focusLocked = true;
                            activity.pageHelper.dismiss();
                            autoFocusCamera();
                        }
                    }
                    return false;
                }
            });

            String appType = CameraFinder.appName;
            if (appType != null && appType.equals("Dortalio")) {
                detectMode = 1;
            } else {
                detectMode = 0;
            }
            settings.isTiffDenoise();
            settings.getSizeOfNoise();
            settings.getWidthExportPhoto();
            settings.getHeightExportPhoto();
        } catch (Exception err) {
        }
    }

    /**
     * Posts a PreviewStartTask for the given surface to the activity's UI handler. It is static,
     * so the inner task calls it with its outer instance.
     */
    public static void postUiUpdate(AndroidProcessImageSH01D surface) {
        surface.activity.uiHandler.post(new PreviewStartTask(surface));
    }

    // Shows the OCR error dialog and uploads the failed image in chunks
    public static void reportOcrFailure(AndroidProcessImageSH01D surface, String digits, String imagePath,
                                        String ocrFailedText, String kadaiMasterVersion) {
        // A '?' in the recognized digits selects error 7 (dialog id 8, flag 1); any other text
        // selects error 8 (dialog id 9, flag 2). For example, "12?4" gives 7 and "1234" gives 8.
        // Both dialogs use mode 2, which sets the activity's page number to 5.
        int i = digits.indexOf("?");
        int errorId = i != -1 ? 7 : 8;

        if (i != -1) {
            surface.showErrorDialog(app.exam.error.ErrorReporter.getResourceString("ERR0007"),
                    surface.activity.getString(R.string.ok), 8, 1, 2, 1);
        } else {
            surface.showErrorDialog(app.exam.error.ErrorReporter.getResourceString("ERR0008"),
                    surface.activity.getString(R.string.ok), 9, 1, 2, 2);
        }

        // The dialog is shown in every case. The image is uploaded only when an OCR image path was
        // recorded and analytics variant B is enabled.
        if (TextUtils.isEmpty(imagePath) || !AnalyticsReporter.isVariantBEnabled()) {
            return;
        }
        // Encodes the OCR image as Base64 text, passing 0.35 to the encoder. The same text goes
        // into the screen event and into the chunked events below.
        String coded = CameraFinder.makeBase64EncodeTextWithImage(imagePath, 0.35);
        final AnalyticsReporter reporter = new AnalyticsReporter(surface.activity);
        // The label joins the OCR text, the mode (0 when CameraFinder is enabled, else 1), the
        // data-URI prefix with the image, and the master version, separated by "___". A null
        // version is sent as "not set".
        reporter.sendScreenEvent(
                AnalyticsReporter.getScreenName(surface.activity),
                "takeOCRFailedDetail",
                String.format(Locale.JAPAN,
                        "%s%s%d%s%s%s%s%s",
                        ocrFailedText,
                        "___",
                        CameraFinder.enabled ? 0 : 1,
                        "___",
                        "data:image/jpeg;base64,",
                        coded,
                        "___",
                        kadaiMasterVersion != null ? kadaiMasterVersion : "not set"),
                errorId);

        // Chunk counts outside 1 to 150 skip the chunked upload, so at most 15 data events are
        // sent for one image.
        String[] chunks = AppUtils.splitIntoChunks(coded, 100);
        if (chunks.length <= 0 || chunks.length > 150) {
            coded.length();
            return;
        }

        // The same key is written to the header event and to every data event for this image.
        String key = TimeUtils.generateUniqueId();
        TakePhotoFailedImageEvent imageEvent = new TakePhotoFailedImageEvent();
        imageEvent.key = key;
        imageEvent.mode = CameraFinder.enabled ? 0 : 1;
        imageEvent.result = errorId;
        imageEvent.ocrFailedText = ocrFailedText;
        imageEvent.kadaiMasterVersion = kadaiMasterVersion;
        app.analytics.event.AnalyticsReporter.logEvent(surface.activity, imageEvent);

        // Sends the chunks ten at a time, and index is the batch number. With 25 chunks, offset 0
        // sends chunks 0-9 as index 0, offset 10 sends 10-19 as index 1, and offset 20 sends 20-24
        // as index 2, then stops because end equals the count.
        for (int offset = 0, limit = 10; ; ) {
            int end = Math.min(offset + limit, chunks.length);
            String[] items = Arrays.copyOfRange(chunks, offset, end);
            TakePhotoFailedImageDataEvent dataEvent = new TakePhotoFailedImageDataEvent();
            dataEvent.key = key;
            dataEvent.index = offset / limit;
            dataEvent.data = items;
            dataEvent.result = errorId;
            app.analytics.event.AnalyticsReporter.logEvent(surface.activity, dataEvent);
            if (end == chunks.length) {
                break;
            }
            offset += limit;
        }
    }

    /**
     * Creates the ImageResult folder, writes the bytes to ImageResult/<timestamp>.png, and makes
     * that path the first sheet file name. The path is added when the list is empty and replaces
     * entry 0 otherwise. On any exception it returns false. If the write fails, the list is left
     * unchanged, but imageName has already been updated.
     */
    public static boolean saveImageBytes(AndroidProcessImageSH01D surface, byte[] imageBytes) {
        final String[] logMessages = ProcessLogMessages.logMessages;
        try {
            surface.imageName = SessionUtil.getTimestamp();
            FileUtils.ensureDir(FileUtils.getFilePath(surface.context3, "ImageResult"));
            String path = FileUtils.getFilePath(surface.context3,
                    "ImageResult/" + surface.imageName + ".png");
            FileOutputStream saveImg = new FileOutputStream(path);
            try {
                saveImg.write(imageBytes);
            } finally {
                // Closing in finally releases the file even when write throws; the exception still
                // reaches the outer catch and yields false.
                saveImg.close();
            }
            if (CameraFinder.fileNamesSheet.size() <= 0) {
                CameraFinder.fileNamesSheet.add(path);
            } else {
                CameraFinder.fileNamesSheet.set(0, path);
            }
        } catch (Exception err) {
            return false;
        }
        return true;
    }

    /**
     * Shows the progress dialog on the UI thread and appends the capture log. Only if the log is
     * written does it detach preview frames and call camera.takePicture with pictureCallback. If
     * the log fails, it restores videoRunning and captureEnabled and dismisses the dialog so that
     * another shot is possible.
     */
    public void takePicture() {
        SessionUtil.updateCameraStatus(context3, 0.0); // Used for camera renderer
        ErrorReporter.report(context3, ErrorReporter.EventCode.A02A3.ordinal(), 0, 0);
        // Blocks further focus-triggered captures until the picture is handled or the log write
        // fails.
        captureEnabled = false;

        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.showProgressDialog();
            }
        });

        try {
            if (writeCaptureLog()) {
                // Preview frames are detached before the shot, so processFrame is no longer fed
                // while the picture is taken.
                camera.setPreviewCallback(null);
                camera.addCallbackBuffer(null);
                camera.takePicture(shutterCallback, null, pictureCallback);
            } else {
                videoRunning = false;
                captureEnabled = true;
                activity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialog dialog = activity.progressDialog;
                        if (dialog != null && dialog.isShowing()) {
                            activity.updateShutterState(1);
                            dialog.dismiss();
                            activity.progressDialog = null;
                        }
                    }
                });
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Receives the saved image path. It detaches preview frames, dismisses any progress dialog,
     * records the path as the first sheet file, and starts ImageProcessTask. captureEnabled ends
     * true whether or not detaching throws, because the finally block sets it.
     */
    @Override
    public void notifyMessage(final String imageFilePath) {

        SessionUtil.updateCameraStatus(context3, 0.0); // Used for camera renderer
        ErrorReporter.report(context3, ErrorReporter.EventCode.A02A3.ordinal(), 0, 0);
        captureEnabled = false;
        try {
            camera.setPreviewCallback(null);
            camera.addCallbackBuffer(null);
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            captureEnabled = true;
        }
        ProgressDialog dialog = activity.progressDialog;
        if (dialog != null && dialog.isShowing()) {
            activity.updateShutterState(1);
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }

        final String[] logMessages = ProcessLogMessages.logMessages;
        if (CameraFinder.fileNamesSheet.size() <= 0) {
            CameraFinder.fileNamesSheet.add(imageFilePath);
        } else {
            CameraFinder.fileNamesSheet.set(0, imageFilePath);
        }


        // With panorama on and CameraFinder disabled, no task is started here. With panorama off,
        // or with CameraFinder enabled, processing starts.
        if (!settings.isBPanorama() || CameraFinder.enabled) {
            new ImageProcessTask(getContext()).execute(new String[]{""});
        }

        videoRunning = false;
    }

    /**
     * Runs once per preview frame. It fills valueBuffer slots 0 to 3 (density, fitted width and
     * height, polygon flag) and then picks one native routine: display only while videoRunning,
     * focus display while autoFocusing, full detection when CameraFinder is enabled, and
     * image-mode display otherwise. Only the detection call yields a real result; the other
     * branches give 0. Exceptions are swallowed, so a failing frame may return an empty list.
     */
    @Override
    public ArrayList<Double> processFrame(byte[] data) {
        ArrayList<Double> imageInfoList = new ArrayList<Double>();

        try {
            A02CameraActivity mainActivity = activity;
            // The first processed frame stamps the start time. writeCaptureLog later turns it into
            // seconds and resets it to 0.
            if (mainActivity.sensorTimestamp == 0L) {
                mainActivity.sensorTimestamp = System.currentTimeMillis();
            }

            // The raw frame size is built with height first and width second. The fitted size is
            // derived from it, the view size and the app code.
            Size previewRawSize = new Size(getFrameHeight(), getFrameWidth());
            Size previewDisplaySize = new Size(getWidth(), getHeight());

            Size fitSize = ImageTransform.getFitSizeForFile(String.valueOf(appCode), previewRawSize,
                    previewDisplaySize);

            valueBuffer[0] = DeviceConfig.densityValue;
            valueBuffer[1] = fitSize.getWidth();
            valueBuffer[2] = fitSize.getHeight();
            // With detection on, slot 3 is 1.0 or -1.0 from the bShowCS preference, which defaults
            // to shown. Otherwise it is always 1.0.
            if (CameraFinder.enabled) {
                valueBuffer[3] = preferences.getBoolean("bShowCS", true) ? 1.0 : -1.0; // Show polygon option
            } else {
                valueBuffer[3] = 1.0;
            }

            int captureResult;
            if (videoRunning) {
                CameraFinder.videoShowing(getHolder().getSurface(), getFrameWidth(), getFrameHeight(),
                        data, valueBuffer, appCode);
                captureResult = 0;
            } else if (autoFocusing) {
                CameraFinder.autoFocusRunShowing(getHolder().getSurface(), getFrameWidth(), getFrameHeight(),
                        data, valueBuffer, detectMode, appCode, FileUtils.getRootPath(activity));
                captureResult = 0;
            } else if (CameraFinder.enabled) {
                captureResult = CameraFinder.videoProcessing(getHolder().getSurface(), getFrameWidth(),
                        getFrameHeight(), data, valueBuffer, detectMode, appCode,
                        FileUtils.getRootPath(activity),
                        settings.getBlurThresholdForAutoFocus(),
                        settings.getBlurThresholdForTakePicture(),
                        settings.getDetectionLoop());
            } else {
                CameraFinder.imageModeShowing(getHolder().getSurface(), getFrameWidth(), getFrameHeight(),
                        data, valueBuffer, detectMode, appCode, FileUtils.getRootPath(activity));
                captureResult = 0;
            }

            // Posted after every frame, whichever branch ran.
            activity.uiHandler.post(new FlagCheckRunnable(this));

            imageInfoList.add(Double.valueOf(String.valueOf(captureResult)));

            // Results 0 and 222 carry no extra values. Any other result appends twelve entries, so
            // a completed frame returns 1 or 13 elements.
            if (captureResult != 0 && captureResult != 222) {
                for (int i = 8; i < 20; i++) {
                    imageInfoList.add(valueBuffer[i]); // For show local area
                }
            }
            if (captureResult == 0 && CameraFinder.enabled) {
                activity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            new Date();
            // Each 111 result increments the counter. On the tenth, focus switches to macro (or
            // auto), the overlay is hidden, and autofocus starts if auto focus is supported and
            // capture is allowed. videoRunning then sends frames to the display-only branch until
            // the focus callback clears it.
            if (captureResult == 111) {
                focusRetryCount++;
                final String[] logMessages = ProcessLogMessages.logMessages;
                if (focusRetryCount == 10) {
                    videoRunning = true;
                    setFocusMode(true);
                    if (autoFocus) {
                        activity.cameraOverlay.setVisibility(View.GONE);
                        if (captureEnabled) {
                            autoFocusCamera();
                        }
                    }
                    focusRetryCount = 0;
                }
            }
        } catch (Exception err) {
        }

        // The listener is read again inside the runnable because it may be replaced or cleared
        // before the main thread runs it.
        if (activationListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    CameraEventListener.OnCameraActivatedListener listener = activationListener;
                    if (listener != null) {
                        listener.onCameraActivated();
                    }
                }
            });
        }

        return imageInfoList;
    }

    /**
     * Requests one autofocus when the camera lists auto among its focus modes. It sets
     * autoFocusing so that frames use the focus display path until FocusResultListener clears it.
     * If the camera is null or auto is unsupported, nothing is requested and autoFocusing and
     * focusLocked stay as they were. focusFlag is false during the request and true afterwards,
     * even after an exception.
     */
    public void autoFocusCamera() {
        focusFlag = Boolean.FALSE;
        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
        try {
            Camera currentCamera = camera;
            if (currentCamera != null) {
                FocusResultListener listener = new FocusResultListener();
                Camera.Parameters params = currentCamera.getParameters();
                params.getFocusMode();
                List<String> modes = params.getSupportedFocusModes();
                if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    autoFocusing = true;
                    camera.autoFocus(listener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            focusFlag = Boolean.TRUE;
        }
    }

    /**
     * Reports the failure to analytics and as an ErrorEvent named from errorId, records which
     * error page the activity is on, and shows an alert whose button runs
     * ProcessDialogClickListener with clickOption and mode. Mode 2 gives page 5 and dialogType 2;
     * any other mode gives page 4 and dialogType 1. Flag 1 or 2 also copies the number code, sheet
     * id and page code into DeviceConfig before reporting; flag 0 copies nothing.
     */
    public void showErrorDialog(String messageText, String buttonText,
                                int errorId, int clickOption, int mode, int flag) {
        {
            AnalyticsReporter reporter = new AnalyticsReporter(activity);
            reporter.reportTakePhotoFailed(activity, errorId, CameraFinder.enabled ? 0L : 1L);
        }

        ErrorEvent errorEvent = new ErrorEvent();
        errorEvent.errorCode = EnumSupport.contentErrorName(errorId);
        errorEvent.screenClass = activity.getClass();
        app.analytics.event.AnalyticsReporter.logEvent(activity, errorEvent);

        if (mode == 2) {
            activity.pageNumber = 5;
            dialogType = 2;
            ErrorReporter.report(context3, ErrorReporter.EventCode.A0230A.ordinal(), 0, 0);
        } else {
            dialogType = 1;
            activity.pageNumber = 4;
            ErrorReporter.report(context3, ErrorReporter.EventCode.A0221.ordinal(), 0, 0);
        }
        if (flag == 1) {
            DeviceConfig.brandName = numberCode;
            DeviceConfig.modelName = sheetId;
            DeviceConfig.regionName = pageCode;
            ErrorReporter.report(context3, ErrorReporter.EventCode.A0234A.ordinal(), 0, 0);
        } else if (flag == 2) {
            DeviceConfig.brandName = numberCode;
            DeviceConfig.modelName = sheetId;
            DeviceConfig.regionName = pageCode;
            ErrorReporter.report(context3, ErrorReporter.EventCode.A0235A.ordinal(), 0, 0);
        }
        DialogUtils.showAlert(activity, null, messageText, buttonText,
                new ProcessDialogClickListener(this, clickOption, mode));
    }

    /**
     * Turns activity.sensorTimestamp from a start time into elapsed whole seconds, then appends a
     * block to system_log.txt with camera settings, valueBuffer readings and thresholds. On
     * success the timestamp goes back to 0, so the next frame restarts the clock. On IOException
     * it returns false and the timestamp keeps the elapsed seconds.
     */
    public final boolean writeCaptureLog() {
        // Example: a start at 1,000,000 ms and a call at 1,007,800 ms give 7800 / 1000 = 7
        // seconds, because long division drops the fraction.
        activity.sensorTimestamp = (System.currentTimeMillis() - activity.sensorTimestamp) / 1000L;
        // Write the used time to the log file
        try {
            Camera.Parameters params = camera.getParameters();
            FileWriter hfile = new FileWriter(
                    FileUtils.getFilePath(context3, "system_log.txt"), true);
            PrintWriter writer = new PrintWriter(hfile);
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            writer.println();
            writer.println("***************************");
            writer.println("Log Time: " + TimeUtils.formatNow());
            writer.println("Used time for capture picture: " + decimalFormat.format(activity.sensorTimestamp) + " seconds");
            if (CameraFinder.enabled) {
                writer.println("Capture type: Video mode (automatic)");
            } else {
                writer.println("Capture type: Image mode (manual)");
            }
            writer.println("Camera focus mode: " + params.getFocusMode());
            writer.println("Picture size (H,W) pixel: " + params.getPictureSize().height
                    + "," + params.getPictureSize().width);
            writer.println("Blur level: " + decimalFormat.format(valueBuffer[0]));
            // Contrast is the difference of slots 3 and 7 as a share of 255. For 200 and 72 this
            // prints 128 × 100 / 255 ≈ 50.2.
            writer.println("Contrast level (%): " + decimalFormat.format(((valueBuffer[3] - valueBuffer[7]) * 100.0) / 255.0));
            writer.println("Pan (degree): " + decimalFormat.format(valueBuffer[4]));
            writer.println("Tilt (degree): " + decimalFormat.format(valueBuffer[5]));
            writer.println("Rotation (degree): " + decimalFormat.format(valueBuffer[6]));

            writer.println("Blur level threshold for take picture: " + decimalFormat.format(settings.getBlurThresholdForTakePicture()));
            writer.println("Blur level threshold for run focus: " + decimalFormat.format(settings.getBlurThresholdForAutoFocus()));
            writer.println("Consecutive detection loop: " + Integer.toString(settings.getDetectionLoop()));

            // The PrintWriter is closed first, which flushes its buffer into the FileWriter.
            writer.close();
            hfile.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        activity.sensorTimestamp = 0L; // Clear the timestamp
        return true;
    }

    /**
     * Calls the activation listener directly rather than posting it, so the listener runs on
     * whichever thread delivers the size change.
     */
    @Override
    public void onPreviewSizeChanged(int width, int height) {
        try {
            new Date();
        } catch (Exception err) {
            err.printStackTrace();
        }
        CameraEventListener.OnCameraActivatedListener listener = activationListener;
        if (listener != null) {
            listener.onCameraActivated(); // Clear black view
        }
    }

    @Override
    public void onCameraReleased() {
    }

    /**
     * Refreshes the shared parameters and the autoFocus flag from the camera, then picks a focus
     * mode by preference. For true the order is macro, then auto; for false it is fixed, then
     * infinity, then auto. If none is listed the mode is left as it was, but the parameters are
     * still applied. A null camera returns early, and errors are only printed.
     */
    public void setFocusMode(boolean isAutofocus) {
        try {
            Camera currentCamera = camera;
            if (currentCamera == null) {
                return;
            }
            List<String> listModel = (this.parameters = currentCamera.getParameters()).getSupportedFocusModes();
            if (listModel.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                // autoFocus records whether auto mode is supported. Taps and the focus callback
                // check it before focusing or capturing.
                autoFocus = true;
            } else {
                autoFocus = false;
            }
            if (isAutofocus) {
                if (listModel.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    this.parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                } else if (listModel.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    this.parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            } else {
                if (listModel.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    this.parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                } else if (listModel.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                    this.parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                } else if (listModel.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    this.parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            camera.setParameters(this.parameters);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Must be called before frames or taps arrive, because almost every method reaches the
     * activity's views and UI handler.
     */
    public void setMainActivity(A02CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setOnCameraActivatedListener(CameraEventListener.OnCameraActivatedListener listener) {
        this.activationListener = listener;
    }

    /**
     * onPreExecute runs on the UI thread, locks the controls and configures the native detector.
     * runProcessing runs on a worker thread, does native processing, OCR and the database checks,
     * and fills resultState, checkStatus and the outer view's code fields. onPostExecute runs on
     * the UI thread, restores the controls and acts on those results. Camera parameters are read
     * once, when the task is created, and are reused to switch the flash.
     */
    public class ImageProcessTask extends AsyncTask<String, Integer, String> {
        public final AndroidProcessImageSH01D outer = AndroidProcessImageSH01D.this;
        public ExamStore recognitionEngine;
        public int resultCode = 0;
        public File sheetFile = null;
        public File binaryFile = null;
        public File answerFile = null;
        public File numberFile = null;
        public Camera.Parameters cameraParams = camera.getParameters();
        /**
         * Passed to the native processor: [0] the ImageResult folder, [1] the file-name prefix of
         * detail images, and [2] "1" or "0" from the feature check.
         */
        public String[] outputPaths = new String[3];
        /**
         * Read back after native processing: [0] failure detail text, [1] "1" when Haar detection
         * was used, [2] and [3] the black-belt and white-out flags passed to the preview, and [4]
         * the corner digits for the error message.
         */
        public String[] detectedCodes = new String[5];
        public Context appContext;

        public ImageProcessTask(Context context) {
            appContext = context;
        }

        @Override
        public void onPreExecute() {
            // hasCamera true marks a run in progress. The same value is copied into processing2
            // further down.
            Boolean processingState = DeviceConfig.hasCamera = Boolean.TRUE;
            final String appCd = SessionUtil.getStringPref("app_Cd");
            recognitionEngine = AppUtils.openDatabase(appContext, appCd);

            // Later frames write densityValue into valueBuffer slot 0; onPostExecute sets it back
            // to 1.
            DeviceConfig.densityValue = 0.0;
            overlay.postInvalidate();
            overlay.setBackgroundResource(R.color.A02CameraWhite);
            activity.guideView.setVisibility(View.INVISIBLE);
            activity.cameraOverlay.setVisibility(View.VISIBLE);

            // App code 2 also shows and starts the pencil animation, and onPostExecute stops it
            // for the same code.
            if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                activity.pencilIcon.setVisibility(View.VISIBLE);
                ((AnimationDrawable) activity.pencilIcon.getBackground()).start();
            }

            activity.pageNumber = 3;

            ErrorReporter.report(appContext, ErrorReporter.EventCode.A0211.ordinal(), 0, 0);

            processing2 = processingState;

            activity.menuDisabled = true; // Disabled Menu
            activity.circleProgress.setVisibility(View.VISIBLE);
            activity.processView.setVisibility(View.VISIBLE);
            activity.progressBar.setProgress(0);
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.percentText.setText("0%");
            activity.percentText.setVisibility(View.VISIBLE);
            activity.progressBar.invalidate();

            activity.submissionButton.setEnabled(false);
            activity.updateShutterState(2);
            // disable button takepicture
            activity.shutterButton.setEnabled(false);
            activity.switchCameraView.setEnabled(false);
            activity.cameraStateManager.disableForLoading();
            activity.clearShutterView();

            // The flash is turned off during processing and switched again in onPostExecute.
            if (flashOn) {
                turnOffFlash(cameraParams);
            }

            resultCode = 0;
            SharedPreferences prefs = appContext.getSharedPreferences("user_infor", 0);
            // Reads the previous run's duration; when unset, the default is the current time plus
            // 20000 ms. The value is raised to at least 16000 ms. On the very first capture it is
            // forced to 16000 ms and the firstrun flag is cleared.
            usedTime = prefs.getLong("UsedTime", System.currentTimeMillis() + 20000L);
            if (usedTime < 16000L) {
                usedTime = 16000L;
            }
            if (activity.firstTakePhotoPrefs.getBoolean("firstrun", true)) {
                // First time (resume) take photo
                activity.firstTakePhotoPrefs.edit().putBoolean("firstrun", false).commit();
                usedTime = 16000L;
            }
            startTime = System.currentTimeMillis();

            // Get user login
            UserDao userDao = new UserDao(appContext);
            userDao.open();
            UserRecord userRecord = userDao.findById(SessionUtil.getLongPref("user_Id"));
            userDao.db.close();
            appCode = Integer.parseInt(userRecord.appCd); // Set appCode if exists

            // Pick the detection size parameters for the export resolution
            int widthAndHeight = settings.getWidthExportPhoto() * settings.getHeightExportPhoto();
            // Chooses the detector size row from the export area. It starts with row 0 and, for
            // each threshold the area exceeds, takes the next row; the first threshold not
            // exceeded stops the scan. For example, an area above thresholds 0 and 1 but not 2
            // ends with row 2.
            int[] parameters = new int[4];
            for (int i = 0; i < DeviceConfig.sizeTableA[0].length; i++) {
                parameters[i] = DeviceConfig.sizeTableA[0][i];
            }
            for (int i = 0; i < DeviceConfig.sizeThresholds.length; i++) {
                if (widthAndHeight > DeviceConfig.sizeThresholds[i]) {
                    for (int j = 0; j < DeviceConfig.sizeTableA[i].length; j++) {
                        parameters[j] = DeviceConfig.sizeTableA[i + 1][j];
                    }
                } else {
                    break;
                }
            }
            // The paths of the two cascade XML files in app storage are kept in AppUtils statics
            // and handed to the detector below.
            AppUtils.logTag = FileUtils.getFilePath(appContext, "cornnerstonesCascade.xml");
            AppUtils.cacheDirPath = FileUtils.getFilePath(appContext, "Triangle.xml");
            SharedPreferences prefs1 = null;
            try {
                prefs1 = PreferenceManager.getDefaultSharedPreferences(appContext);
            } catch (Exception ex) {
            }
            // Configures the native detector before doInBackground starts, using the chosen size
            // row, the cascade paths, the app code, the photoMode preference (default true) and
            // the device type.
            CameraFinder.setParamater(parameters[0], parameters[1], parameters[2],
                    AppUtils.logTag,
                    AppUtils.cacheDirPath,
                    0,
                    parameters[3],
                    appCode,
                    prefs1.getBoolean("photoMode", true),
                    SessionUtil.getDeviceType());
        }

        /**
         * Runs on the UI thread with the values passed to publishProgress, which rise from 20 to
         * 100 in steps of 20.
         */
        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            activity.progressBar.setProgress(values[0].intValue());
            activity.percentText.setText(values[0] + "%");
        }

        /**
         * Runs on a worker thread, so runProcessing must not touch views. It only sets fields,
         * writes files and calls native code.
         */
        @Override
        public String doInBackground(String... imageFiles) {
            return runProcessing();
        }

        /**
         * Resets the codes, removes images left by the previous run, and puts placeholders into
         * empty CameraFinder name lists. It then runs optional stitching, native processing and,
         * for result 3, the per-app OCR. Finally it checks the output files and looks the number
         * code up in the exam database. Any exception sets resultState to "NC".
         */
        public String runProcessing() {
            resultCode = 0;
            sheetId = "0000";
            numberCode = "0000";
            pageCode = "00";

            outputPaths[0] = FileUtils.getFilePath(activity, "ImageResult");
            outputPaths[1] = "err0004_details_img-";
            outputPaths[2] = CameraFeatures.isFeatureEnabled(activity) ? "1" : "0";
            FilenameFilter fileNameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(outputPaths[1]);
                }
            };
            // Detail images from an earlier run share the prefix in outputPaths[1] and are deleted
            // first.
            File[] existingFiles = new File(outputPaths[0]).listFiles(fileNameFilter);
            for (File f : existingFiles) {
                FileUtils.deleteFile(f.getPath());
            }

            // The map holds OCR image paths recorded by the previous run. The files and their
            // entries are removed so that later lookups only find this run's paths.
            for (String path : CameraEventListener.values.values()) {
                FileUtils.deleteFile(path);
            }
            CameraEventListener.values.clear();

            try {
                // Placeholders keep each list non-empty, because the OCR steps below write with
                // set(0, ...).
                if (CameraFinder.fileNamesStitching.size() <= 0) {
                    CameraFinder.fileNamesStitching.add("0000");
                }
                if (CameraFinder.fileNamesAnswer.size() <= 0) {
                    CameraFinder.fileNamesAnswer.add("0000");
                }
                if (CameraFinder.fileNamesPages.size() <= 0) {
                    CameraFinder.fileNamesPages.add("00");
                }

                // In panorama mode with CameraFinder disabled, the sheet is stitched first. A
                // non-zero stitching result ends the run as "NC" without native processing.
                if (settings.isBPanorama() && !CameraFinder.enabled) {
                    int mResult = CameraFinder.imageStitching(
                            CameraFinder.fileNamesSheet.get(0), FileUtils.getRootPath(activity), true, false);
                    CameraFinder.addImageFileNameStitching("", false);
                    if (mResult != 0) {
                        resultState = "NC";
                        return "None executed";
                    }
                }

                UserDao userDao1 = new UserDao(appContext);
                userDao1.open();
                UserRecord userRecord1 = userDao1.findById(SessionUtil.getLongPref("user_Id"));
                userDao1.close();
                appCode = Integer.parseInt(userRecord1.appCd); // Set appCode if exists

                String dortalio = "Dortalio";
                // paperMode is 0 for the exam type. Otherwise it is 1 for the fixed app name and 2
                // for any other name.
                int paperMode;
                if (settings.isExamType()) {
                    paperMode = 0;
                } else {
                    String appType = CameraFinder.appName;
                    if (appType != null && appType.equals("Dortalio")) {
                        paperMode = 1;
                    } else {
                        paperMode = 2;
                    }
                }

                publishProgress(new Integer[]{20});
                for (String outputPath : outputPaths) {
                }
                // The native call reads the first sheet file and receives resultValues,
                // outputPaths and detectedCodes, which are read back later. Its return value
                // drives every step below.
                resultCode = CameraFinder.imageProcessing(
                        CameraFinder.fileNamesSheet.get(0), paperMode, appCode,
                        FileUtils.getRootPath(activity), resultValues, outputPaths, detectedCodes);
                for (String detectedCode : detectedCodes) {
                }
                publishProgress(new Integer[]{40});

                final String[] logMessages = ProcessLogMessages.logMessages;
                // Casting to long drops the fraction, so 1.7 in slot 17 becomes 1.0 before it is
                // stored in DeviceConfig.
                final double scaleFactor = (long) resultValues[17];
                DeviceConfig.scaleFactor = scaleFactor;
                if (scaleFactor == 0.0) {
                    final String msg20 = logMessages[20];
                    final String msg21 = logMessages[21];
                    final String msg22 = logMessages[22];
                    final String msg23 = logMessages[23];
                } else if (scaleFactor == 1.0) {
                }
                // For exam paper, the app name is set from the native paper type: type 1 gives the
                // fixed name, and any other type gives "Mock".
                if (paperMode == 0) {
                    CameraFinder.appName = CameraFinder.getExamPaperType() != 1 ? "Mock" : dortalio;
                }
                // Results 21, 10 and 22 only report error code ERR0004 with a detection message.
                // Because none of them is 3, they still end as "NC" below.
                if (resultCode == 21) {
                    ErrorReporter.screenId = "A02-1";
                    ErrorReporter.errorCode = "ERR0004";
                    ErrorReporter.eventMessage = "Detect answer paper error";
                    ErrorReporter.report(appContext, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                }
                if (resultCode == 10) {
                    ErrorReporter.screenId = "A02-1";
                    ErrorReporter.errorCode = "ERR0004";
                    ErrorReporter.eventMessage = "Detect answer paper error";
                    ErrorReporter.report(appContext, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                }
                if (resultCode == 22) {
                    ErrorReporter.screenId = "A02-1";
                    ErrorReporter.errorCode = "ERR0004";
                    ErrorReporter.eventMessage = "Detect answer paper error(angle check)";
                    ErrorReporter.report(appContext, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                }
                publishProgress(new Integer[]{60});
                // Only result 3 goes on to OCR. Every other result ends as "NC" at the end of this
                // block.
                if (resultCode == 3) {
                    String msg31 = logMessages[31];
                    // App code 2 reads one combined digit strip and slices it. For example, a
                    // 20-digit result gives the number code from digits 0-15, the page code from
                    // 16-17 and the sheet id from 18-19. A 17-digit result sets only the number
                    // code and leaves the page at "00" and the sheet at "0000".
                    if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                        String resultFile = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + ".bmp";
                        CameraFinder.writeShozemiComplexNumberCodeImage(resultFile);
                        complexCode = AppUtils.recognizeDigitsWithConfidence(appContext, resultFile, true, 22);
                        if (complexCode == null || complexCode.length() <= 0) {
                            complexCode = "0000";
                        }
                        Map<String, String> imagePaths = CameraEventListener.values;
                        // One image holds all three codes, so all three keys point at it for
                        // failure uploads.
                        imagePaths.put("last_ocr_number_code_image_path_key", resultFile);
                        imagePaths.put("last_ocr_sheet_id_image_path_key", resultFile);
                        imagePaths.put("last_ocr_page_code_image_path_key", resultFile);
                        if (complexCode.length() >= 16) {
                            numberCode = complexCode.substring(0, 16);
                        }
                        if (complexCode.length() >= 18) {
                            pageCode = complexCode.substring(16, 18);
                        }
                        if (complexCode.length() > 18) {
                            sheetId = complexCode.substring(18);
                        }
                        CameraFinder.fileNamesStitching.set(0, numberCode);
                        CameraFinder.fileNamesPages.set(0, pageCode);
                        CameraFinder.fileNamesAnswer.set(0, sheetId);
                    } else if (!"3".equals(SessionUtil.getStringPref("app_Cd"))) {
                        if ("1".equals(SessionUtil.getStringPref("app_Cd"))) {
                            String resultFile = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_sheet_id.bmp";
                            CameraFinder.writeSheetIdImage(resultFile);
                            sheetId = AppUtils.recognizeDigits(appContext, resultFile, 4);
                            if (sheetId == null || sheetId.length() <= 0) {
                                sheetId = "0000";
                            }
                            CameraEventListener.values.put("last_ocr_sheet_id_image_path_key", resultFile);
                        } else {
                            sheetId = "2929";
                        }
                        CameraFinder.fileNamesAnswer.set(0, sheetId);

                        msg31 = logMessages[31];
                        final String filePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + ".bmp";
                        CameraFinder.writeNumberCodeImage(filePath, sheetId);
                        numberCode = AppUtils.recognizeDigits(appContext, filePath, 16);
                        if (numberCode == null || numberCode.length() <= 0) {
                            numberCode = "0000";
                        }
                        CameraFinder.fileNamesStitching.set(0, numberCode);
                        Map<String, String> imagePaths = CameraEventListener.values;
                        imagePaths.put("last_ocr_number_code_image_path_key", filePath);

                        // Sheet 5555 has its own two-digit page code image, and sheets 2929 and
                        // 3333 use page "11". Any other sheet keeps the default "00".
                        if ("5555".equals(sheetId)) {
                            String resultPagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_page_code.bmp";
                            CameraFinder.writePagesImage(resultPagePath);
                            pageCode = AppUtils.recognizeDigits(appContext, resultPagePath, 2);
                            if (pageCode == null || pageCode.length() <= 0) {
                                pageCode = "00";
                            }
                            CameraFinder.fileNamesPages.set(0, pageCode);
                            imagePaths.put("last_ocr_page_code_image_path_key", resultPagePath);
                        } else if ("2929".equals(sheetId) || "3333".equals(sheetId)) {
                            pageCode = "11";
                            CameraFinder.fileNamesPages.set(0, pageCode);
                        }
                    } else {
                        // App code 3 reads a 15- or 16-digit strip. Fifteen digits give a 13-digit
                        // number code, a 2-digit page code and sheet "0000". Sixteen digits give
                        // the whole number code with page "11" and sheet "2929". Any other length
                        // leaves the reset defaults.
                        String resultFile = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + ".bmp";
                        CameraFinder.writeChumoshiComplexNumberCodeImage(resultFile);
                        complexCode = AppUtils.recognizeDigits(appContext, resultFile, 15, 16);
                        if (complexCode == null || complexCode.length() <= 0) {
                            complexCode = "0000";
                        }
                        Map<String, String> imagePaths = CameraEventListener.values;
                        imagePaths.put("last_ocr_number_code_image_path_key", resultFile);
                        imagePaths.put("last_ocr_sheet_id_image_path_key", resultFile);
                        imagePaths.put("last_ocr_page_code_image_path_key", resultFile);
                        if (complexCode.length() == 15) {
                            numberCode = complexCode.substring(0, 13);
                            pageCode = complexCode.substring(13, 15);
                            sheetId = "0000";
                        } else if (complexCode.length() == 16) {
                            numberCode = complexCode;
                            pageCode = "11";
                            sheetId = "2929";
                        }
                        CameraFinder.fileNamesStitching.set(0, numberCode);
                        CameraFinder.fileNamesPages.set(0, pageCode);
                        CameraFinder.fileNamesAnswer.set(0, sheetId);
                    }

                    // Colour JPEGs are written for app codes 2 and 3, and app 3 also gets an
                    // answer image. Their File objects are checked below.
                    if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                        String binaryPath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_binary.jpg";
                        CameraFinder.writeColorJpegImage(binaryPath);
                        binaryFile = new File(binaryPath);
                    } else if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
                        String binaryPath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_binary.jpg";
                        CameraFinder.writeColorJpegImage(binaryPath);
                        binaryFile = new File(binaryPath);
                        String answerPath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_answer.jpg";
                        CameraFinder.writeColorJpegImageAnswer(answerPath);
                        answerFile = new File(answerPath);
                    }

                    publishProgress(new Integer[]{80});

                    // App code 3 with a 13-digit number gets a TIFF. Every other code except 2
                    // gets a binary PNG.
                    if (!"2".equals(SessionUtil.getStringPref("app_Cd"))) {
                        if ("3".equals(SessionUtil.getStringPref("app_Cd")) && numberCode.length() == 13) {
                            sheetFile = CameraFeatures.createTiffFile();
                        } else {
                            numberFile = CameraFeatures.createBinaryPngFile();
                        }
                    }
                    // Failure is declared only when all three conditions hold: the app is not 0 or
                    // 1, or its PNG is missing; the app is not 2, or its JPEG is missing; and
                    // isFilesReady says no. For example, app 1 with an existing PNG, or app 2 with
                    // an existing JPEG, goes straight to the database check.
                    if ((!"0".equals(SessionUtil.getStringPref("app_Cd")) && !"1".equals(SessionUtil.getStringPref("app_Cd"))
                            || !numberFile.exists())
                            && (!"2".equals(SessionUtil.getStringPref("app_Cd")) || !binaryFile.exists())
                            && !CameraFeatures.isFilesReady(numberCode, binaryFile, answerFile, sheetFile, numberFile)) {
                        // A missing colour JPEG for app 2, or a missing JPEG or answer image for
                        // app 3, is reported as a save failure. Otherwise results 23 and 24 map to
                        // their own states, and any other result maps to "NC".
                        if ("2".equals(SessionUtil.getStringPref("app_Cd")) && !binaryFile.exists()
                                || "3".equals(SessionUtil.getStringPref("app_Cd"))
                                && (!binaryFile.exists() || !answerFile.exists())) {
                            resultState = "jpeg_save_failed";
                        } else {
                            if (resultCode == 23) {
                                resultState = "bad_alloc";
                            } else if (resultCode == 24) {
                                resultState = "start_coordinate_is_not_gray";
                            } else if (resultCode != 24) {
                                resultState = "NC";
                            } else {
                                resultState = "start_coordinate_is_not_gray";
                            }
                        }
                    } else if (numberCode != null) {
                        // A 16-digit number for apps other than 3 is looked up with the
                        // app-specific queries. Sheet 2929 is accepted once a name is found; other
                        // sheets must also match their page count.
                        if (numberCode.length() == 16 && !"3".equals(SessionUtil.getStringPref("app_Cd"))) {
                            resultState = "OK";
                            if (!recognitionEngine.isFileAvailable()) {
                                checkStatus = "NFDB";
                            } else {
                                recognitionEngine.open();
                                database = recognitionEngine.getDatabase();
                                if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                                    recognizedText = recognitionEngine.getTangenNameBySheet(
                                            numberCode, sheetId, database);
                                } else {
                                    recognizedText = recognitionEngine.getNorvivelTangenName(
                                            numberCode, database);
                                }

                                if (recognizedText != null && !recognizedText.equals("")) {
                                    if ("2929".equals(sheetId)) {
                                        checkStatus = "OK";
                                        speechFlag = recognitionEngine.getNorvivelSpeakingFlag(
                                                numberCode, database);
                                    } else {
                                        if (CameraFeatures.isSpecialCode(sheetId)) {
                                            pageText = recognitionEngine.getShoTotalPage(
                                                    numberCode, database);
                                        } else {
                                            pageText = recognitionEngine.getNorvivelTotalPage(
                                                    numberCode, database);
                                        }
                                        // Only the second digit of the page code is compared. For
                                        // example, page code "34" passes when the total page is
                                        // "4".
                                        if (pageCode.substring(1, pageCode.length()).equals(pageText)) {
                                            checkStatus = "OK";
                                        } else {
                                            checkStatus = "NG";
                                        }
                                    }
                                } else {
                                    checkStatus = "NG";
                                }
                                recognitionEngine.close();
                            }
                        } else if (numberCode.length() != 13 && numberCode.length() != 16) {
                            resultState = "NG";
                        } else {
                            resultState = "OK";
                            if (!recognitionEngine.isFileAvailable()) {
                                checkStatus = "NFDB";
                            } else {
                                recognitionEngine.open();
                                database = recognitionEngine.getDatabase();
                                recognizedText = recognitionEngine.getTangenName(numberCode, database);

                                if (recognizedText != null && !recognizedText.equals("")) {
                                    pageText = recognitionEngine.getTotalPage(numberCode, database);
                                    if (pageCode.substring(1, pageCode.length()).equals(pageText)) {
                                        checkStatus = "OK";
                                        speechFlag = recognitionEngine.getSpeakingFlag(numberCode, database);
                                    } else {
                                        checkStatus = "NG";
                                    }
                                } else {
                                    checkStatus = "NG";
                                }
                                recognitionEngine.close();
                            }
                        }
                    } else {
                        resultState = "NC";
                    }
                } else {
                    resultState = "NC";
                }
            } catch (Exception err) {
                err.printStackTrace();
                resultState = "NC";
            }
            publishProgress(new Integer[]{100});
            return "Executed";
        }

        /**
         * Restores the camera screen and controls, stores this run's duration, and opens the
         * database to read its version for the TakePhotoEvent. It then turns resultState and the
         * recognized codes into one outcome: an error dialog, an OCR failure report, or the
         * preview screen. The event is logged once at the end, except after a course mismatch,
         * which logs it before returning.
         */
        @Override
        public void onPostExecute(String result) {
            Boolean processingState = DeviceConfig.hasCamera = Boolean.FALSE;
            DeviceConfig.densityValue = 1.0;
            overlay.setBackgroundResource(R.color.A02CameraTransparent);
            activity.guideView.setVisibility(View.VISIBLE);
            // The overlay stays visible when CameraFinder is enabled.
            if (!CameraFinder.enabled) {
                activity.cameraOverlay.setVisibility(View.GONE);
            }
            // When flashOn is false, the bFlash preference (default true) decides whether the
            // flash is turned on. When flashOn is true, the flash is turned off.
            if (!flashOn) {
                if (preferences.getBoolean("bFlash", true)) {
                    turnOnFlash(cameraParams);
                } else {
                    turnOffFlash(cameraParams);
                }
            } else {
                turnOffFlash(cameraParams);
            }

            processing2 = processingState;
            activity.menuDisabled = false;
            captureEnabled = true;

            SharedPreferences.Editor edtPrefs = appContext.getSharedPreferences("user_infor", 0).edit();
            // The next run reads this duration back as usedTime in onPreExecute.
            usedTime = System.currentTimeMillis() - startTime;
            edtPrefs.putLong("UsedTime", usedTime);
            edtPrefs.commit();

            activity.updateShutterState(1);
            activity.shutterButton.setEnabled(true);
            activity.switchCameraView.setEnabled(true);
            activity.cameraStateManager.enableButtons();
            // The submission button is enabled only when the activity already holds at least one
            // paper.
            if (activity.paperList.size() > 0) {
                activity.submissionButton.setEnabled(true);
            } else {
                activity.submissionButton.setEnabled(false);
            }
            activity.circleProgress.setVisibility(View.INVISIBLE);
            activity.progressBar.setVisibility(View.INVISIBLE);
            activity.percentText.setText("");
            activity.percentText.setVisibility(View.GONE);
            activity.processView.setVisibility(View.GONE);
            String appCd = SessionUtil.getStringPref("app_Cd");
            if ("2".equals(appCd)) {
                ((AnimationDrawable) activity.pencilIcon.getBackground()).stop();
                activity.pencilIcon.setVisibility(View.GONE);
            }

            TakePhotoEvent takePhotoEvent = new TakePhotoEvent();
            takePhotoEvent.mode = CameraFinder.enabled ? 0 : 1;
            recognitionEngine.open();
            String dbVersion = recognitionEngine.getVersion();
            takePhotoEvent.kadaiMasterVersion = dbVersion;
            recognitionEngine.close();

            if ("2".equals(appCd)) {
                takePhotoEvent.upsideAnswerPaperBlackArea = "1".equals(detectedCodes[2]) ? 1 : 0;
                takePhotoEvent.whiteOut = "1".equals(detectedCodes[3]) ? 1 : 0;
            }

            // An "NC" result reports any native detail text, collects this run's marked images,
            // and builds the message from the corner digits in detectedCodes[4].
            if (resultState.equals("NC")) {
                if (!TextUtils.isEmpty(detectedCodes[0])) {
                    ErrorReporter.screenId = "A02-2";
                    ErrorReporter.errorCode = "ERR0004";
                    ErrorReporter.eventMessage = detectedCodes[0];
                    ErrorReporter.report(appContext, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                }

                File[] markedFiles = new File(outputPaths[0]).listFiles(new ImageNameFilter(this));
                int markedFileCount = markedFiles.length;
                String[] markedFileNames = new String[markedFileCount];
                for (int i = 0; i < markedFileCount; i++) {
                    markedFileNames[i] = markedFiles[i].getPath();
                }
                String message;
                String directionFlag = detectedCodes[4];
                // Digits 1, 4, 2 and 3 add the upper-left, upper-right, lower-left and lower-right
                // labels in that order, each followed by a separator that is removed from the end.
                // For example, "13" gives upper-left and lower-right joined by one separator. With
                // no digit from 1 to 4, the plain message is used.
                if (directionFlag != null && directionFlag.length() > 0) {
                    StringBuilder abnormalDirectionBuilder = new StringBuilder();
                    if (directionFlag.contains("1")) {
                        abnormalDirectionBuilder.append("左上・");
                    }
                    if (directionFlag.contains("4")) {
                        abnormalDirectionBuilder.append("右上・");
                    }
                    if (directionFlag.contains("2")) {
                        abnormalDirectionBuilder.append("左下・");
                    }
                    if (directionFlag.contains("3")) {
                        abnormalDirectionBuilder.append("右下・");
                    }
                    if (abnormalDirectionBuilder.length() > 0) {
                        abnormalDirectionBuilder.deleteCharAt(abnormalDirectionBuilder.length() - 1);
                        message = app.exam.error.ErrorReporter.getResourceString("ERR0004_WITHOUT_MARK", abnormalDirectionBuilder.toString());
                    } else {
                        message = app.exam.error.ErrorReporter.getResourceString("ERR0004");
                    }
                } else {
                    message = app.exam.error.ErrorReporter.getResourceString("ERR0004");
                }

                String okText = activity.getString(R.string.ok);
                // The dialog's click option is 2 when DeviceConfig.mode is 2 or more, and 1
                // otherwise.
                int clickOption = DeviceConfig.mode >= 2 ? 2 : 1;

                String failedDetail = detectedCodes[0];
                if (!TextUtils.isEmpty(failedDetail)) {
                    final AnalyticsReporter reporter = new AnalyticsReporter(activity);
                    reporter.reportTakePhotoFailedDetail(activity, failedDetail, CameraFinder.enabled ? 0L : 1L);
                }
                // Each marked image is uploaded as in reportOcrFailure, but with result 4, 0.5
                // passed to the encoder, and the detail text in place of the OCR text. This
                // happens only while analytics variant A is enabled.
                for (int i = 0; i < markedFileCount; i++) {
                    final String path = markedFileNames[i];
                    if (TextUtils.isEmpty(path) || !AnalyticsReporter.isVariantAEnabled()) {
                        continue;
                    }
                    String coded = CameraFinder.makeBase64EncodeTextWithImage(path, 0.5);
                    final AnalyticsReporter reporter1 = new AnalyticsReporter(activity);
                    reporter1.sendScreenEvent(
                            AnalyticsReporter.getScreenName(activity),
                            "takePhotoFailedDetailImage",
                            String.format(Locale.JAPAN,
                                    "%s%s%d%s%s%s%s%s",
                                    failedDetail,
                                    "___",
                                    CameraFinder.enabled ? 0 : 1,
                                    "___",
                                    "data:image/jpeg;base64,",
                                    coded,
                                    "___",
                                    null),
                            markedFileCount);
                    String[] chunks = AppUtils.splitIntoChunks(coded, 100);
                    if (chunks.length <= 0 || chunks.length > 150) {
                        coded.length();
                        continue;
                    }

                    String key = TimeUtils.generateUniqueId();
                    TakePhotoFailedImageEvent imageEvent = new TakePhotoFailedImageEvent();
                    imageEvent.key = key;
                    imageEvent.mode = CameraFinder.enabled ? 0 : 1;
                    imageEvent.result = 4;
                    imageEvent.failedDetail = failedDetail;
                    app.analytics.event.AnalyticsReporter.logEvent(activity, imageEvent);
                    for (int offset = 0, limit = 10; ; ) {
                        int end = Math.min(offset + limit, chunks.length);
                        String[] items = Arrays.copyOfRange(chunks, offset, end);
                        TakePhotoFailedImageDataEvent dataEvent = new TakePhotoFailedImageDataEvent();
                        dataEvent.key = key;
                        dataEvent.index = offset / limit;
                        dataEvent.data = items;
                        dataEvent.result = 4;
                        app.analytics.event.AnalyticsReporter.logEvent(activity, dataEvent);
                        if (end == chunks.length) {
                            break;
                        }
                        offset += limit;
                    }
                }
                // Error id 4 with mode 1 sets the activity's page number to 4 and dialogType to 1.
                showErrorDialog(message, okText, 4, clickOption, 1, 0);
                takePhotoEvent.result = 4;
                takePhotoEvent.failedDetail = detectedCodes[0];

            } else if (resultState.equals("jpeg_save_failed")) {
                showErrorDialog(
                        app.exam.error.ErrorReporter.getResourceString("ERR0006"),
                        activity.getString(R.string.ok), 7, 1, 1, 0);
                takePhotoEvent.result = 6;
            } else if (resultState.equals("bad_alloc")) {
                ErrorReporter.screenId = "A02-2";
                ErrorReporter.errorCode = "memory_warning";
                ErrorReporter.eventMessage = "Out of memory was occurred.";
                ErrorReporter.report(appContext, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                Activity mainActivity = activity;
                DialogUtils.showAlert(mainActivity,
                        null,
                        mainActivity.getString(R.string.txt_error_kill_app),
                        "はい",
                        new DismissClickListener2(this));
                takePhotoEvent.result = 10001;
                AndroidProcessImageSH01D.postUiUpdate(AndroidProcessImageSH01D.this);
                activity.guideView.setVisibility(View.VISIBLE);
            } else if (resultState.equals("start_coordinate_is_not_gray")) {
                ErrorReporter.screenId = "A02-1";
                ErrorReporter.errorCode = "ERR0033";
                ErrorReporter.eventMessage = "Start Coordinate is not gray";
                ErrorReporter.report(appContext, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                showErrorDialog(
                        app.exam.error.ErrorReporter.getResourceString("ERR0033"),
                        activity.getString(R.string.ok),
                        31, 1, 1, 0);
                takePhotoEvent.result = 33;
            } else {
                // A sheet id outside the accepted set (2929, 5555, 3333, a special code, or 0000)
                // is reported as a sheet OCR failure with its recorded image.
                if ((("2929".equals(sheetId) || "5555".equals(sheetId) || "3333".equals(sheetId) || CameraFeatures.isSpecialCode(sheetId) || "0000".equals(sheetId)) ? 1 : 0) == 0) {
                    String text = "2".equals(appCd) ? complexCode : sheetId;
                    reportOcrFailure(AndroidProcessImageSH01D.this, sheetId, CameraEventListener.values.get("last_ocr_sheet_id_image_path_key"), text, dbVersion);
                    takePhotoEvent.result = sheetId.contains("?") ? 7 : 8;
                    takePhotoEvent.ocrFailedText = text;
                } else {
                    boolean isValidPageCode = false;
                    String tempPageCode = pageCode;
                    // A page code is valid when it has two digits, contains no '?' and no 0, and
                    // its first digit is not greater than its second. For example, "12" and "22"
                    // pass, while "21", "10" and "3?" fail.
                    if (tempPageCode.indexOf("?") == -1
                            && tempPageCode.indexOf("0") == -1
                            && tempPageCode.length() == 2) {
                        String pageSubstringLeft = tempPageCode.substring(0, 1);
                        String pageSubstringRight = tempPageCode.substring(1, 2);
                        try {
                            int a = Integer.parseInt(pageSubstringLeft);
                            int b = Integer.parseInt(pageSubstringRight);
                            if (a <= b) {
                                isValidPageCode = true;
                            }
                        } catch (NumberFormatException e) {
                            isValidPageCode = false;
                        }
                    }
                    if (!isValidPageCode) {
                        String text = "2".equals(appCd) ? complexCode : pageCode;
                        reportOcrFailure(AndroidProcessImageSH01D.this, pageCode, CameraEventListener.values.get("last_ocr_page_code_image_path_key"), text, dbVersion);
                        takePhotoEvent.result = pageCode.contains("?") ? 7 : 8;
                        takePhotoEvent.ocrFailedText = text;
                    } else {
                        boolean isValidNumberCode = false;
                        String tempNumberCode = numberCode;
                        if (tempNumberCode.indexOf("?") == -1) {
                            String strAppCd = SessionUtil.getStringPref("app_Cd");
                            int digitLength = tempNumberCode.length();
                            // App 3 accepts 13 or 16 digits, and every other app needs exactly 16.
                            // For example, 13 digits pass only for app 3, and 15 digits never
                            // pass.
                            if (("3".equals(strAppCd) || digitLength == 16)
                                    && (!"3".equals(strAppCd) || digitLength == 13 || digitLength == 16)) {
                                isValidNumberCode = true;
                            }
                        }
                        if (!isValidNumberCode) {
                            String text = "2".equals(appCd) ? complexCode : numberCode;
                            reportOcrFailure(AndroidProcessImageSH01D.this, numberCode, CameraEventListener.values.get("last_ocr_number_code_image_path_key"), text, dbVersion);
                            takePhotoEvent.result = numberCode.contains("?") ? 7 : 8;
                            takePhotoEvent.ocrFailedText = text;
                        } else if (checkStatus == null || !checkStatus.equals("OK")) {
                            String text = "2".equals(appCd) ? complexCode : numberCode;
                            reportOcrFailure(AndroidProcessImageSH01D.this, numberCode, CameraEventListener.values.get("last_ocr_number_code_image_path_key"), text, dbVersion);
                            takePhotoEvent.result = numberCode.contains("?") ? 7 : 8;
                            takePhotoEvent.ocrFailedText = text;
                        } else {
                            // With all codes valid and found, the user checks run in order:
                            // ERR0035 when isAllowedForUser fails, then ERR0036 when checkAllUsers
                            // fails.
                            if (!CameraFeatures.isAllowedForUser(appContext, recognitionEngine, speechFlag)) {
                                showErrorDialog(app.exam.error.ErrorReporter.getResourceString("ERR0035"),
                                        activity.getString(R.string.ok), 33,
                                        1, 1, 0);
                                takePhotoEvent.result = 35;
                            } else if (!CameraFeatures.checkAllUsers(appContext, numberCode, recognitionEngine, speechFlag)) {
                                showErrorDialog(app.exam.error.ErrorReporter.getResourceString("ERR0036"),
                                        activity.getString(R.string.ok), 34,
                                        1, 1, 0);
                                takePhotoEvent.result = 36;
                            } else {
                                // The first ten characters of the first assignment path are
                                // compared with the first ten digits of the number code, and a
                                // user with no assignments passes. Both databases are closed in
                                // finally, even when the lookup throws.
                                if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
                                    // The number code must belong to the user's registered course
                                    UserDao userDao = new UserDao(appContext);
                                    ExamDao examDao = new ExamDao(appContext);
                                    boolean sameCourse;
                                    try {
                                        examDao.open();
                                        userDao.open();
                                        List<Assignment> assignments = examDao.findByUser(
                                                userDao.findById(SessionUtil.getLongPref("user_Id")).userId);
                                        if (assignments.size() == 0) {
                                            sameCourse = true;
                                        } else {
                                            sameCourse = assignments.get(0).path.substring(0, 10)
                                                    .equals(numberCode.substring(0, 10));
                                        }
                                    } finally {
                                        examDao.db.close();
                                        userDao.db.close();
                                    }
                                    if (!sameCourse) {
                                        showErrorDialog(app.exam.error.ErrorReporter.getResourceString("ERR0034"),
                                                activity.getString(R.string.ok), 32,
                                                1, 1, 0);
                                        takePhotoEvent.result = 34;
                                        app.analytics.event.AnalyticsReporter.logEvent(activity, takePhotoEvent);
                                        // Returning skips the shared logEvent at the end, which is
                                        // why the event is logged just above.
                                        return;
                                    }
                                }
                                final AnalyticsReporter reporter = new AnalyticsReporter(activity);
                                reporter.sendScreenEvent(
                                        AnalyticsReporter.getScreenName(activity),
                                        "takePhotoSucceed",
                                        "1".equals(detectedCodes[1]) ? "with Haar detect" : "default",
                                        CameraFinder.enabled ? 0L : 1L);
                                takePhotoEvent.result = 0;
                                if ("0".equals(appCd) || "1".equals(appCd)) {
                                    takePhotoEvent.haarDetect = "1".equals(detectedCodes[1]) ? 1 : 0;
                                }

                                // resumePreview and DeviceConfig.mode are reset, and the speaking
                                // flag is saved, before the preview screen starts and this
                                // activity finishes.
                                resumePreview = false;
                                DeviceConfig.mode = 0;
                                SessionUtil.putStringPref("speaking_flg", speechFlag);
                                Intent intent = new Intent(getContext(),
                                        A03PreviewScreenActivity.class);
                                intent.putExtra("preview_black_belt_flag", detectedCodes[2]);
                                intent.putExtra("preview_may_white_out_flag", detectedCodes[3]);
                                getContext().startActivity(intent);
                                activity.finish();
                            }
                        }
                    }
                }
            }
            app.analytics.event.AnalyticsReporter.logEvent(activity, takePhotoEvent);
        }
    }

    /**
     * Clears autoFocusing and focusLocked first so that frames and taps resume. On success it
     * takes a picture, unless the focus came from a tap or a page helper or dialog is showing, in
     * which case it only clears focusPending. On failure in video mode it switches to fixed focus
     * and, when CameraFinder is disabled, clears the shutter view on the UI thread. videoRunning
     * ends false unless an exception is thrown first.
     */
    public class FocusResultListener implements Camera.AutoFocusCallback {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // A null camera returns before the flags are cleared, leaving autoFocusing and
            // focusLocked set.
            if (camera == null) {
                return;
            }

            try {
                autoFocusing = false;
                focusLocked = false;

                if (success) {
                    if (autoFocus && captureEnabled) {
                        if (focusPending || activity.pageHelper.isShowing() || activity.dialogActive) {
                            focusPending = false;
                        } else {
                            takePicture();
                        }
                    }
                } else {
                    if (videoRunning) {
                        setFocusMode(false);
                    }

                    activity.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!CameraFinder.enabled) {
                                activity.clearShutterLegacy();
                            }
                        }
                    });
                }
                videoRunning = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
