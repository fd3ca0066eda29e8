package jp.ne.norvivel.chui.dortalio.camera.imageProcess;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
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
import android.widget.ProgressBar;

import app.support.EnumSupport;
import app.media.util.AppUtils;
import app.camera.capture2.CameraEventListener;
import app.camera.capture2.DismissClickListener;
import app.camera.capture2.FlagCheckRunnable;
import app.camera.capture2.PictureTakenCallback;
import app.camera.capture2.PrefixFileFilter;
import app.db.dao.ExamDao;
import app.db.dao.UserDao;
import app.exam.db.model.Assignment;
import app.exam.db.model.UserRecord;
import app.exam.db.AppSettings;
import app.exam.db.ExamStore;
import app.exam.error.AppException;
import app.errorreport.ErrorReporter;
import app.exam.ui.dialog.ErrorReportDialog;
import app.camera.capture.CameraPreview;
import app.camera.util.AnalyticsReporter;
import app.camera.util.CameraFeatures;
import app.camera.util.DeviceConfig;
import app.camera.util.DialogUtils;
import app.camera.util.FileUtils;
import app.camera.util.ImageTransform;
import app.camera.util.ProcessLogMessages;
import app.camera.util.SessionUtil;
import app.camera.util.TimeUtils;
import app.analytics.event.ErrorEvent;
import app.analytics.event.TakePhotoEvent;
import app.analytics.event.TakePhotoFailedImageDataEvent;
import app.analytics.event.TakePhotoFailedImageEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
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
 * Inherits camera, activity, prefs, autoFocus, torchOn and the frame loop from CameraPreview and
 * adds the capture decision, the capture log and result handling. Most state lives in public
 * fields that runCapture writes on the worker thread and onPostExecute reads back on the UI
 * thread.
 */
public class AndroidProcessImage extends CameraPreview implements CameraEventListener {
    public static final int previewErrorCode = 0;

    /**
     * Timestamp string set by saveImageBytes and used as the file name of the saved image under
     * ImageResult.
     */
    public String imageId;
    /**
     * Outcome of runCapture that onPostExecute branches on: "NC", "jpeg_save_failed",
     * "tiff_header_invalid", "bad_alloc", "start_coordinate_is_not_gray" and
     * "low_brightness_image" each have their own branch, while "OK", "NG" and any other value fall
     * through to the OCR validation branch.
     */
    public String resultCode;
    /**
     * Result of the database page check in runCapture: "OK", "NG", or "NFDB" when the result
     * database file is not available. onPostExecute goes on to the permission checks and the
     * preview screen only for "OK"; anything else, null included, is reported as a number code OCR
     * failure.
     */
    public String checkResult;
    /**
     * Handle taken from resultData in runCapture just before the exam lookups that read it.
     */
    public SQLiteDatabase database;
    /**
     * Exam name looked up by number code in runCapture; a null or empty name makes checkResult
     * "NG".
     */
    public String examKey;
    /**
     * Stays true until a capture succeeds. While true, each retry from the error dialog advances
     * DeviceConfig.mode; once false, that click resets the mode to 0 instead.
     */
    public boolean autoRetry = true;
    /**
     * Error helper used by the offline branch of showCameraError; its lastMessage, filled by
     * handleError, becomes the text of the follow-up dialog.
     */
    public app.exam.error.ErrorReporter errorHandler = new app.exam.error.ErrorReporter();
    /**
     * Output array filled by CameraFinder.imageProcessing; runCapture reads slot 17 as the scale
     * factor.
     */
    public double[] resultValues = new double[30];
    /**
     * Shared with the CameraFinder preview routines on each frame. decodeFrame writes slots 0 to 3
     * (density, fitted width and height, and +1 or -1 for the "bShowCS" preference) before each
     * call, and writeCaptureLog prints slots 0 and 3 to 7 under its blur, contrast and angle
     * labels.
     */
    public double[] previewValues = new double[30];
    /**
     * True from the moment startAutoFocus issues camera.autoFocus until AutoFocusListener runs.
     * While it is set, decodeFrame routes frames to autoFocusRunShowing instead of detection, so
     * no detection hit is counted.
     */
    public boolean autoFocusing = false;
    /**
     * Set by the touch handler and cleared by AutoFocusListener, so a second tap is ignored while
     * a focus request is in flight.
     */
    public boolean focusBusy = false;
    /**
     * Set when ten detection hits trigger a capture. While true, decodeFrame only draws frames
     * with videoShowing and stops counting hits. It is cleared by notifyMessage, by
     * AutoFocusListener and when takePicture cannot write the capture log.
     */
    public boolean captureRequested = false;
    /**
     * Cleared by takePicture and notifyMessage and set again when CaptureTask finishes or when the
     * capture log cannot be written. AutoFocusListener shoots only while it is true, and
     * decodeFrame checks it before starting a capture focus.
     */
    public boolean readyToCapture = true;
    /**
     * Marks a focus started by a tap. AutoFocusListener sees it and clears it instead of taking a
     * picture.
     */
    public boolean focusPending = false;
    /**
     * Processing time of the last CaptureTask in milliseconds, stored in the "user_infor"
     * preferences as "UsedTime"; onPreExecute loads it with a floor of 16000.
     */
    public long usedTime = 0L;
    /**
     * Wall-clock time at the end of onPreExecute; onPostExecute subtracts it from the current time
     * to get usedTime.
     */
    public long startTime = 0L;
    /**
     * Number code from OCR, 16 characters, or 13 for app code "3". runCapture resets it to the
     * placeholder "0000" before each run, so a failed read leaves a value that fails the length
     * checks in onPostExecute.
     */
    public String numberCode = "";
    /**
     * Sheet identifier. runCapture starts it at "0000" and then sets it by OCR, to a fixed value,
     * or from the combined code, depending on the app code.
     */
    public String sheetId = "";
    /**
     * Two-character page code, starting at "00". onPostExecute accepts it only if the first digit
     * does not exceed the second, and runCapture compares the part after the first character with
     * the total page count from the database.
     */
    public String pageCode = "";
    /**
     * Speaking flag read from the database when a page check passes. On success it is saved as the
     * "speaking_flg" preference, and it is passed to the user permission checks.
     */
    public String speakingFlag = "";
    /**
     * Raw combined OCR string for app codes "2" and "3", from which the number, page and sheet
     * codes are cut. For app code "2" it is also the text reported on OCR failures.
     */
    public String combinedCode = "";
    /**
     * TRUE while a CaptureTask runs (set in onPreExecute, cleared in onPostExecute); the touch
     * handler ignores taps while it is set.
     */
    public Boolean processingFlag = Boolean.FALSE;
    /**
     * Copy of the last dialogType given to showErrorDialog. The dialog's click handler reads it to
     * report event 29 for type 2 and 20 otherwise.
     */
    public int errorDialogType = 1;
    /**
     * Counts preview frames whose detection result is 111 since the last capture trigger. Other
     * results do not reset it, so the hits need not be consecutive.
     */
    public int focusCount = 0;
    /**
     * Passed to the CameraFinder preview routines; set from the package code in the constructor.
     */
    public int cameraType = 1;
    /**
     * Numeric app code passed to CameraFinder. It is parsed from the "app_Cd" preference here,
     * then refreshed from the user record in onPreExecute and again in runCapture.
     */
    public int appCode = 0;
    /**
     * Callback handed to camera.takePicture as the JPEG-stage callback.
     */
    public Camera.PictureCallback pictureCallback = null;
    /**
     * Total page count read from the result database and compared with the page code after its
     * first character.
     */
    public String ocrNumber = null;
    /**
     * FALSE while startAutoFocus runs and TRUE once it returns, whether or not focus was started.
     */
    public Boolean focusReady = Boolean.FALSE;
    /**
     * Notified on the main thread after every frame handled by decodeFrame; set through
     * setOnCameraActivatedListener.
     */
    public CameraEventListener.OnCameraActivatedListener cameraActivatedListener = null;
    /**
     * Fitted preview size, computed on the first frame and then cached; a null value makes the
     * next frame compute it again.
     */
    public Size previewSize = null;
    public Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };
    /**
     * Context given to the constructor, used for file paths, preferences and error reports.
     */
    public Context context2;
    /**
     * Capture settings read throughout capture and processing: export size, blur thresholds,
     * detection loop, and the panorama and exam-type switches.
     */
    public AppSettings processSettings;

    /**
     * Reads the settings and the app code before anything else. The parse of the "app_Cd"
     * preference sits outside the try, so a missing or non-numeric value throws
     * NumberFormatException out of the constructor. Everything inside the try is skipped in the
     * layout editor, and any exception there is swallowed, which leaves cameraType at its default
     * of 1.
     */
    public AndroidProcessImage(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context2 = context;
        processSettings = new AppSettings(context);
        appCode = Integer.parseInt(SessionUtil.getStringPref("app_Cd"));
        pictureCallback = new PictureTakenCallback(this);
        if (processSettings.getTypeFile() != 1 && processSettings.getTypeFile() != 2) {
            processSettings.getTypeFile();
        }
        try {
            if (this.isInEditMode()) {
                return;
            }
            // Tap to focus: on ACTION_DOWN (action 0) it acts only if auto focus is available, no
            // focus is in flight and no capture is being processed. It then marks the focus as
            // tap-initiated and busy, closes the help page and starts focusing. Returning false
            // leaves the touch event unconsumed.
            this.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == 0) {
                        AndroidProcessImage androidProcessImage = AndroidProcessImage.this;
                        if (androidProcessImage.autoFocus && !androidProcessImage.focusBusy
                                && !androidProcessImage.processingFlag) {
                            androidProcessImage.focusPending = true;
                            androidProcessImage.focusBusy = true;
                            androidProcessImage.activity.pageHelper.dismiss();
                            AndroidProcessImage.this.startAutoFocus();
                        }
                    }
                    return false;
                }
            });
            String packageCode = CameraFinder.appName;
            // cameraType is 1 only when the package code is exactly "Dortalio". A null code gives 0.
            if (packageCode != null && packageCode.equals("Dortalio")) {
                cameraType = 1;
            } else {
                cameraType = 0;
            }
            this.processSettings.isTiffDenoise();
            this.processSettings.getSizeOfNoise();
            this.processSettings.getWidthExportPhoto();
            this.processSettings.getHeightExportPhoto();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the OCR failure dialog and, when an image path is given and analytics variant B is on,
     * uploads the OCR crop image. A code containing "?" gives ERR0007 with result 7, and any other
     * code gives ERR0008 with result 8. Both dialogs allow a retry (retry mode 1), use dialog type
     * 2 and log the current codes with code log type 1 or 2.
     */
    public static void sendOcrFailureDetail(AndroidProcessImage image, String code, String imagePath, String ocrText,
            String masterVersion) {
        int chunkIdx = 0;
        int result;
        if (code.indexOf("?") != -1) {
            image.showErrorDialog(app.exam.error.ErrorReporter.getResourceString("ERR0007"), image.activity.getString(R.string.ok), 8,
                    1, 2, 1);
            result = 7;
        } else {
            image.showErrorDialog(app.exam.error.ErrorReporter.getResourceString("ERR0008"), image.activity.getString(R.string.ok), 9,
                    1, 2, 2);
            result = 8;
        }
        // The screen event carries ocrText, a mode digit (0 automatic, 1 manual), a JPEG data URI
        // of the image encoded with factor 0.35 and the master version, joined by "___". A null
        // version is sent as "not set".
        if (imagePath != null && imagePath.length() > 0 && AnalyticsReporter.isVariantBEnabled()) {
            String encodedData = CameraFinder.makeBase64EncodeTextWithImage(imagePath, 0.35);
            String version = masterVersion != null ? masterVersion : "not set";
            A02CameraActivity reportActivity = image.activity;
            new AnalyticsReporter(reportActivity).sendScreenEvent(AnalyticsReporter.getScreenName(reportActivity),
                    "takeOCRFailedDetail",
                    String.format(Locale.JAPAN, "%s%s%d%s%s%s%s%s", ocrText, "___", CameraFinder.enabled ? 0 : 1,
                            "___", "data:image/jpeg;base64,", encodedData, "___", version),
                    result);
            // The base64 text is also split with a piece size of 100 and sent as one
            // TakePhotoFailedImageEvent plus data events of up to ten pieces each, all sharing one
            // generated key. A text that splits into zero pieces or more than 150 pieces skips
            // this, so at most 15 data events go out.
            String[] encodedChunks = AppUtils.splitIntoChunks(encodedData, 100);
            if (encodedChunks.length > 0 && encodedChunks.length <= 150) {
                String key = TimeUtils.generateUniqueId();
                TakePhotoFailedImageEvent imageEvent = new TakePhotoFailedImageEvent();
                imageEvent.key = key;
                imageEvent.mode = !CameraFinder.enabled ? 1 : 0;
                imageEvent.result = result;
                imageEvent.ocrFailedText = ocrText;
                imageEvent.kadaiMasterVersion = masterVersion;
                app.analytics.event.AnalyticsReporter.logEvent(image.activity, imageEvent);
                // Batch loop: with 25 pieces, index 0 sends [0,10), index 1 sends [10,20) and
                // index 2 sends [20,25). At that point to equals the length and the method
                // returns.
                while (true) {
                    int from = chunkIdx * 10;
                    int to = Math.min(from + 10, encodedChunks.length);
                    TakePhotoFailedImageDataEvent dataEvent = new TakePhotoFailedImageDataEvent();
                    dataEvent.key = key;
                    dataEvent.index = chunkIdx;
                    dataEvent.data = Arrays.copyOfRange(encodedChunks, from, to);
                    dataEvent.result = result;
                    app.analytics.event.AnalyticsReporter.logEvent(image.activity, dataEvent);
                    if (to == encodedChunks.length) {
                        return;
                    }
                    chunkIdx++;
                }
            }
            encodedData.length();
        }
    }

    /**
     * Writes the bytes unchanged to ImageResult/<timestamp>.png, creating the folder first, and
     * records that path as entry 0 of CameraFinder.fileNamesSheet, which runCapture later
     * processes. Returns false on any exception; if the write fails, the list is left as it was.
     * The finally block closes the stream even when write throws.
     */
    public static boolean saveImageBytes(AndroidProcessImage image, byte[] byArray) {
        String[] logMessages = ProcessLogMessages.logMessages;
        try {
            image.imageId = SessionUtil.getTimestamp();
            FileUtils.ensureDir(FileUtils.getFilePath(image.context2, "ImageResult"));
            String imagePath = FileUtils.getFilePath(image.context2, "ImageResult/" + image.imageId + ".png");
            FileOutputStream fileOutputStream = new FileOutputStream(imagePath);
            try {
                fileOutputStream.write(byArray);
            } finally {
                fileOutputStream.close();
            }
            // fileNamesSheet holds one current image: an empty list gets the path appended, and
            // otherwise entry 0 is replaced.
            if (CameraFinder.fileNamesSheet.size() <= 0) {
                CameraFinder.fileNamesSheet.add(imagePath);
            } else {
                CameraFinder.fileNamesSheet.set(0, imagePath);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Reports a capture failure and shows a one-button error dialog. errorCode goes to analytics,
     * retryMode 1 lets a click restart the preview instead of escalating, dialogType 2 selects
     * page 5 and events 28 and 29 (otherwise page 4 and events 19 and 20), and codeLogType 1 or 2
     * also logs the current OCR codes. The mode value sent with the failure is 0 for automatic and
     * 1 for manual capture.
     */
    public void showErrorDialog(String dialogMessage, String dialogButtonLabel, int errorCode, final int retryMode,
            final int dialogType, int codeLogType) {
        A02CameraActivity reportActivity = this.activity;
        new AnalyticsReporter(reportActivity).reportTakePhotoFailed(reportActivity, errorCode,
                CameraFinder.enabled ? 0L : 1L);
        ErrorEvent errorEvent = new ErrorEvent();
        errorEvent.errorCode = EnumSupport.contentErrorName(errorCode);
        errorEvent.screenClass = activity.getClass();
        app.analytics.event.AnalyticsReporter.logEvent(activity, errorEvent);
        int eventId;
        if (dialogType == 2) {
            activity.pageNumber = 5;
            errorDialogType = 2;
            eventId = 28;
        } else {
            errorDialogType = 1;
            activity.pageNumber = 4;
            eventId = 19;
        }
        ErrorReporter.report(this.context2, eventId, 0, 0);

        // For code log types 1 and 2, the number, sheet and page codes are copied into the
        // DeviceConfig brand, model and region fields just before the A0234A or A0235A report.
        // Type 0 logs no codes.
        if (codeLogType == 1) {
            DeviceConfig.brandName = numberCode;
            DeviceConfig.modelName = sheetId;
            DeviceConfig.regionName = pageCode;
            ErrorReporter.report(this.context2, ErrorReporter.EventCode.A0234A.ordinal(), 0, 0);
        } else if (codeLogType == 2) {
            DeviceConfig.brandName = numberCode;
            DeviceConfig.modelName = sheetId;
            DeviceConfig.regionName = pageCode;
            ErrorReporter.report(this.context2, ErrorReporter.EventCode.A0235A.ordinal(), 0, 0);
        }

        // On EnumSupport.isGooglePlayChannel() devices, no dialog is shown. The error message is passed to the preview screen
        // and this activity finishes, so retries never apply there.
        if (EnumSupport.isGooglePlayChannel()) {
            Intent intent = new Intent(getContext(), A03PreviewScreenActivity.class);
            intent.putExtra("chu_device_preview_error_code", dialogMessage);
            intent.putExtra("chu_device_preview_error_dialog_button_label", dialogButtonLabel);
            intent.putExtra("chu_device_preview_error_dialog_type", dialogType);
            getContext().startActivity(intent);
            activity.finish();
            return;
        }
        DialogUtils.showAlert(activity, null,
                dialogMessage, dialogButtonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ErrorReporter.report(AndroidProcessImage.this.context2,
                                AndroidProcessImage.this.errorDialogType == 2 ? 29 : 20, 0, 0);
                        dialog.dismiss();
                        // Retry rule: with retryMode 1 and autoRetry true, the first click moves
                        // the mode from 0 to 1 and the second from 1 to 2, each restarting the
                        // preview. At mode 2 the click falls through to showCameraError. With
                        // autoRetry false the mode is reset to 0, so the preview restarts every
                        // time. Any other retryMode escalates on the first click.
                        if (retryMode == 1 && DeviceConfig.mode < 2) {
                            if (AndroidProcessImage.this.autoRetry) {
                                DeviceConfig.mode++;
                            } else {
                                DeviceConfig.mode = 0;
                            }
                            // Restarts capture on the UI handler the same way restorePreview does:
                            // it reattaches the preview callback, starts the preview and marks the
                            // camera idle, and in manual mode it also clears the legacy shutter
                            // and relaunches the external camera.
                            activity.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    CameraFinder.enabled = CameraFinder.enabled ? true : false;
                                    setupPreviewCallback();
                                    AndroidProcessImage.this.camera.startPreview();
                                    AndroidProcessImage.this.activity.setCameraBusy(false);
                                    if (!CameraFinder.enabled) {
                                        AndroidProcessImage.this.activity.clearShutterLegacy();
                                        AndroidProcessImage.this.activity.launchExternalCamera(false);
                                    }
                                }
                            });
                            AndroidProcessImage.this.activity.scheduleHelpDialog();
                            return;
                        }
                        AndroidProcessImage.this.showCameraError(dialogType);
                    }
                });
    }

    /**
     * Starts a still capture. readyToCapture is cleared first so AutoFocusListener will not start
     * another capture, and pending work on the activity is cancelled on the UI thread. The capture
     * log is written before shooting; only if that succeeds are preview frames detached and
     * camera.takePicture called with pictureCallback. If the log cannot be written, the capture
     * request is dropped and readyToCapture restored so detection can trigger again.
     */
    public void takePicture() {
        SessionUtil.updateCameraStatus(this.context2, 0.0d);
        ErrorReporter.report(this.context2, ErrorReporter.EventCode.A02A3.ordinal(), 0, 0);
        this.readyToCapture = false;
        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.cancelPendingWork();
            }
        });

        try {
            if (this.writeCaptureLog()) {
                // Clearing the preview callback stops frames from reaching decodeFrame while the
                // still image is taken; restorePreview and the retry path attach it again.
                this.camera.setPreviewCallback(null);
                this.camera.addCallbackBuffer(null);
                this.camera.takePicture(this.shutterCallback, null, this.pictureCallback);
                return;
            }
            this.captureRequested = false;
            this.readyToCapture = true;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Receives the path of a captured image and starts processing it. Like takePicture, it reports
     * the status, blocks further capture and detaches preview frames, ignoring any failure there.
     * It then sends the "takePhoto" event, stores the path as entry 0 of
     * CameraFinder.fileNamesSheet, and dismisses a showing progress dialog after resetting the
     * shutter state.
     */
    @Override
    public void notifyMessage(String imagePath) {
        SessionUtil.updateCameraStatus(this.context2, 0.0d);
        ErrorReporter.report(this.context2, ErrorReporter.EventCode.A02A3.ordinal(), 0, 0);
        this.readyToCapture = false;
        try {
            this.camera.setPreviewCallback(null);
            this.camera.addCallbackBuffer(null);
        } catch (Exception e) {
        }
        new AnalyticsReporter(activity).sendScreenEvent(AnalyticsReporter.getScreenName(activity), "takePhoto", "",
                0L);

        if (CameraFinder.fileNamesSheet.size() <= 0) {
            CameraFinder.fileNamesSheet.add(imagePath);
        } else {
            CameraFinder.fileNamesSheet.set(0, imagePath);
        }
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.updateShutterState(1);
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
        // CaptureTask is started unless panorama is on in manual mode, in which case the path is
        // only stored. captureRequested is cleared either way.
        if (!this.processSettings.isBPanorama() || CameraFinder.enabled) {
            try {
                activity.cancelPendingWork();
                new CaptureTask(this.getContext()).execute(new String[]{""});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.captureRequested = false;
    }

    /**
     * Handles one preview frame. It hands the frame data to the CameraFinder routine that fits the
     * current state, posts a FlagCheckRunnable and counts detection hits to decide when to
     * capture. Every exception inside is swallowed, and the activated listener is still notified
     * afterwards on the main looper. The method always returns null.
     */
    @Override
    public Bitmap decodeFrame(byte[] arrby) {
        try {
            // A sensorTimestamp of 0 means no timing is running. The first frame after a capture
            // log stores the current time, which writeCaptureLog later turns into elapsed seconds.
            if (activity.sensorTimestamp == 0L) {
                activity.sensorTimestamp = System.currentTimeMillis();
            }

            // The fitted size is computed once, from the camera preview size given height first
            // and the view's own size, keyed by the app code; later frames reuse it.
            if (this.previewSize == null) {
                Size displaySize = new Size(getPreviewSizeHeight(), getPreviewSizeWidth());
                Size layoutSize = new Size(getWidth(), getHeight());
                this.previewSize = ImageTransform.getFitSizeForFile(String.valueOf(this.appCode),
                        displaySize, layoutSize);
            }
            Size fitSize = this.previewSize;
            this.previewValues[0] = DeviceConfig.densityValue;
            this.previewValues[1] = fitSize.getWidth();
            this.previewValues[2] = fitSize.getHeight();
            this.previewValues[3] = this.prefs.getBoolean("bShowCS", true) ? 1.0 : -1.0;
            String.valueOf(DeviceConfig.densityValue);
            this.getPreviewSizeWidth();
            this.getPreviewSizeHeight();
            int detectionResult = 0;
            // Routing: a pending capture only draws with videoShowing, and a focus in flight uses
            // autoFocusRunShowing. Otherwise automatic mode runs detection with the blur
            // thresholds and detection loop from settings, and manual mode uses imageModeShowing.
            // Only the detection branch sets detectionResult, so hits are counted only there.
            if (this.captureRequested) {
                CameraFinder.videoShowing(this.getHolder().getSurface(), this.getPreviewSizeWidth(), this.getPreviewSizeHeight(), arrby, this.previewValues, this.appCode);
            } else if (this.autoFocusing) {
                CameraFinder.autoFocusRunShowing(this.getHolder().getSurface(), this.getPreviewSizeWidth(), this.getPreviewSizeHeight(), arrby, this.previewValues, this.cameraType, this.appCode, FileUtils.getRootPath(this.activity));
            } else {
                if (CameraFinder.enabled) {
                    detectionResult = CameraFinder.videoProcessing(this.getHolder().getSurface(), this.getPreviewSizeWidth(), this.getPreviewSizeHeight(), arrby, this.previewValues, this.cameraType, this.appCode, FileUtils.getRootPath(this.activity), this.processSettings.getBlurThresholdForAutoFocus(), this.processSettings.getBlurThresholdForTakePicture(), this.processSettings.getDetectionLoop());
                } else {
                    CameraFinder.imageModeShowing(this.getHolder().getSurface(), this.getPreviewSizeWidth(), this.getPreviewSizeHeight(), arrby, this.previewValues, this.cameraType, this.appCode, FileUtils.getRootPath(this.activity));
                }
            }

            activity.uiHandler.post(new FlagCheckRunnable(this));
            if (detectionResult == 0 && CameraFinder.enabled) {
                activity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            new Date();

            // Capture trigger: every result of 111 adds one to focusCount, and the tenth sets
            // captureRequested. Device types 2, 3 and 4 shoot at once. Others switch to the
            // capture focus mode and, when auto focus is available, focus first (only if
            // readyToCapture) so that AutoFocusListener shoots; without auto focus they shoot
            // directly. The count then restarts at 0.
            if (detectionResult == 111) {
                this.focusCount = 1 + this.focusCount;
                String logMessage = ProcessLogMessages.logMessages[10];
                if (this.focusCount == 10) {
                    logMessage = ProcessLogMessages.logMessages[13];
                    this.captureRequested = true;
                    if (SessionUtil.getDeviceType() == 2
                            || SessionUtil.getDeviceType() == 3
                            || SessionUtil.getDeviceType() == 4) {
                        this.takePicture();
                    } else {
                        this.setFocusMode(true);
                        if (this.autoFocus) {
                            if (this.readyToCapture) {
                                this.startAutoFocus();
                            }
                        } else {
                            this.takePicture();
                        }
                    }
                    this.focusCount = 0;
                }
            }
        } catch (Exception e) {
        }
        // The listener is read again inside the posted runnable, so a listener cleared before the
        // runnable runs is not called.
        if (this.cameraActivatedListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    CameraEventListener.OnCameraActivatedListener localOnCameraActivatedListener = AndroidProcessImage.this.cameraActivatedListener;
                    if (localOnCameraActivatedListener != null) {
                        localOnCameraActivatedListener.onCameraActivated();
                    }
                }
            });
        }
        return null;
    }

    /**
     * Puts the camera back into preview on the UI handler after a failed or abandoned capture. It
     * reattaches the preview callback so decodeFrame runs again, starts the preview and marks the
     * camera idle; in manual mode (CameraFinder.enabled false) it also clears the legacy shutter
     * and relaunches the external camera.
     */
    public final void restorePreview() {
        this.activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                CameraFinder.enabled = CameraFinder.enabled ? true : false;
                AndroidProcessImage.this.setupPreviewCallback();
                AndroidProcessImage.this.camera.startPreview();
                AndroidProcessImage.this.activity.setCameraBusy(false);
                if (!CameraFinder.enabled) {
                    AndroidProcessImage.this.activity.clearShutterLegacy();
                    AndroidProcessImage.this.activity.launchExternalCamera(false);
                }
            }
        });
    }

    /**
     * Starts one auto-focus cycle when a camera is open and its supported focus modes include
     * "auto". autoFocusing is set before the call so frames switch to autoFocusRunShowing at once;
     * AutoFocusListener clears it and decides whether to shoot. Without "auto" support nothing is
     * started and no callback follows. The finally block sets focusReady to TRUE even when an
     * exception is thrown.
     */
    public void startAutoFocus() {
        this.focusReady = Boolean.FALSE;
        this.activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        try {
            Camera currentCamera = this.camera;
            if (currentCamera != null) {
                AutoFocusListener focusListener = new AutoFocusListener();
                Camera.Parameters parameters = currentCamera.getParameters();
                parameters.getFocusMode();
                List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                if (supportedFocusModes != null && supportedFocusModes.contains("auto")) {
                    this.autoFocusing = true;
                    this.camera.autoFocus(focusListener);
                }
            }
        } catch (Exception e) {
        } finally {
            this.focusReady = Boolean.TRUE;
        }
    }

    /**
     * Shows the escalated error once showErrorDialog stops retrying. With a network, an
     * ErrorReportDialog is shown and the preview restarts only when that dialog is dismissed.
     * Without a network, a confirm dialog with one of six messages is shown and the preview
     * restarts straight away from the finally block.
     */
    public void showCameraError(final int invalidImageType) {
        // The cancel option, which switches the camera mode, is offered only outside EnumSupport.isGooglePlayChannel() and in
        // automatic mode.
        final boolean newDialog = !EnumSupport.isGooglePlayChannel() && CameraFinder.enabled;
        if (SessionUtil.isNetworkAvailable(this.activity)) {
            ErrorReportDialog errorDialog = new ErrorReportDialog(this.activity, newDialog);
            // Feature 1 is Window.FEATURE_NO_TITLE. The setCancelable(false) call below also
            // applies to this already-shown dialog, so the back key cannot dismiss it.
            errorDialog.requestWindowFeature(1);
            errorDialog.show();
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface di) {
                    // canCancel is read when the dialog closes. If it is set, the posted runnable
                    // switches the camera mode after restarting the preview; otherwise manual mode
                    // relaunches the external camera.
                    boolean btnCancel = di instanceof ErrorReportDialog ? ((ErrorReportDialog) di).canCancel : false;
                    final WeakReference<Boolean> ref = new WeakReference<Boolean>(btnCancel);
                    AndroidProcessImage.this.activity.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CameraFinder.enabled = CameraFinder.enabled ? true : false;
                            setupPreviewCallback();
                            AndroidProcessImage.this.camera.startPreview();
                            AndroidProcessImage.this.activity.setCameraBusy(false);

                            Boolean btnCancelChecked = ref.get();
                            if (btnCancelChecked != null && btnCancelChecked) {
                                activity.changeModeCamera(activity.findViewById(R.id.imgSwCamera));
                            } else if (!CameraFinder.enabled) {
                                AndroidProcessImage.this.activity.clearShutterLegacy();
                                AndroidProcessImage.this.activity.launchExternalCamera(false);
                            }
                            ref.clear();
                            AndroidProcessImage.this.activity.scheduleHelpDialog();
                        }
                    });
                }
            });
            errorDialog.setCancelable(false);
        } else {
            try {
                String msg;
                final String stringPref = SessionUtil.getStringPref("app_Cd");
                // The message depends on whether the app is "3", whether the device is EnumSupport.isGooglePlayChannel() and
                // whether the cancel option is offered. That gives six variants.
                if ("3".equals(stringPref)) {
                    if (EnumSupport.isGooglePlayChannel()) {
                        msg = getContext().getString(R.string.txt_error_message_chu_moshi_and_suggest_manual);
                    } else if (newDialog) {
                        msg = getContext().getString(R.string.txt_error_message_chu_moshi_and_switch_manual);
                    } else {
                        msg = getContext().getString(R.string.txt_error_message_chu_moshi);
                    }
                } else if (EnumSupport.isGooglePlayChannel()) {
                    msg = getContext().getString(R.string.txt_error_message_and_suggest_manual);
                } else if (newDialog) {
                    msg = getContext().getString(R.string.txt_error_message_and_switch_manual);
                } else {
                    msg = getContext().getString(R.string.txt_error_message);
                }

                // One listener serves both buttons. It reports ERR0002 through errorHandler under
                // screen "A02-3" when invalidImageType is 2 and "A02-2" otherwise, shows
                // errorHandler.lastMessage in a follow-up dialog, and then marks the camera idle.
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String event;
                        try {
                            if (invalidImageType == 2) {
                                event = "A02-3";
                            } else {
                                event = "A02-2";
                            }
                            errorHandler.handleError("ERR0002", null, AndroidProcessImage.this.activity, event, "");
                            new app.exam.ui.dialog.ErrorReporter(errorHandler.lastMessage, AndroidProcessImage.this.activity, 1, null);
                        } catch (AppException e) {
                            e.printStackTrace();
                        }
                        AndroidProcessImage.this.activity.setCameraBusy(false);
                        // Both buttons share this listener. Only the positive button, outside
                        // EnumSupport.isGooglePlayChannel() and in automatic mode, switches the camera mode; manual mode
                        // instead relaunches the external camera.
                        if (!EnumSupport.isGooglePlayChannel() && CameraFinder.enabled && which == DialogInterface.BUTTON_POSITIVE) {
                            activity.changeModeCamera(activity.findViewById(R.id.imgSwCamera));
                        } else if (!CameraFinder.enabled) {
                            AndroidProcessImage.this.activity.clearShutterLegacy();
                            AndroidProcessImage.this.activity.launchExternalCamera(false);
                        }
                        AndroidProcessImage.this.activity.scheduleHelpDialog();
                    }
                };

                // A cancel button exists only when newDialog is true; otherwise showConfirm gets a
                // null label and a null listener.
                String btnCnlTxt = null;
                if (newDialog) {
                    btnCnlTxt = getContext().getString(R.string.cancel);
                }
                DialogUtils.showConfirm(activity, null, msg, getContext().getString(R.string.ok), onClick,
                        btnCnlTxt, newDialog ? onClick : null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // restorePreview runs as soon as the dialog has been shown, or has failed to show,
                // without waiting for a click.
                this.restorePreview();
            }
        }
    }

    /**
     * Appends one capture record to system_log.txt and returns whether it was written. It first
     * turns activity.sensorTimestamp from the start time set in decodeFrame into whole elapsed
     * seconds; integer division means 4700 ms gives 4. The value is reset to 0 only after a
     * successful write, so the next frame starts a new measurement. Only IOException is caught
     * here, and other exceptions reach the caller.
     */
    public final boolean writeCaptureLog() {
        activity.sensorTimestamp = (System.currentTimeMillis() - activity.sensorTimestamp) / 1000L;
        try {
            Camera.Parameters params = this.camera.getParameters();
            FileWriter fw = new FileWriter(FileUtils.getFilePath(context2, "system_log.txt"), true);
            PrintWriter pw = new PrintWriter(fw);
            // The "#.##" pattern prints at most two decimals and drops trailing zeros: 4.0 prints
            // as 4, and 60.784 prints as 60.78.
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            pw.println();
            pw.println("***************************");
            pw.println("Log Time: " + TimeUtils.formatNow());
            pw.println("Used time for capture picture: " + decimalFormat.format(activity.sensorTimestamp) + " seconds");
            if (CameraFinder.enabled) {
                pw.println("Capture type: Video mode (automatic)");
            } else {
                pw.println("Capture type: Image mode (manual)");
            }
            pw.println("Camera focus mode: " + params.getFocusMode());
            pw.println("Picture size (H,W) pixel: " + params.getPictureSize().height + "," + params.getPictureSize().width);
            pw.println("Blur level: " + decimalFormat.format(this.previewValues[0]));
            // Contrast percent is the difference between slot 3 and slot 7, scaled from 0–255 to
            // 0–100. For example, 200 and 45 give 155 × 100 / 255 ≈ 60.78.
            pw.println("Contrast level (%): " + decimalFormat.format((this.previewValues[3] - this.previewValues[7]) * 100.0 / 255.0));
            pw.println("Pan (degree): " + decimalFormat.format(this.previewValues[4]));
            pw.println("Tilt (degree): " + decimalFormat.format(this.previewValues[5]));
            pw.println("Rotation (degree): " + decimalFormat.format(this.previewValues[6]));
            pw.println("Blur level threshold for take picture: " + decimalFormat.format(this.processSettings.getBlurThresholdForTakePicture()));
            pw.println("Blur level threshold for run focus: " + decimalFormat.format(this.processSettings.getBlurThresholdForAutoFocus()));
            pw.println("Consecutive detection loop: " + Integer.toString(this.processSettings.getDetectionLoop()));
            pw.close();
            fw.close();
            activity.sensorTimestamp = 0L;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onPreviewSizeSet(int width, int height) {
        try {
            new Date();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCameraStopped() {
    }

    /**
     * Applies a focus mode to the open camera and first records through setAutoFocusable whether
     * "auto" is supported. decodeFrame passes true before a triggered capture, and
     * AutoFocusListener passes false after a failed focus during one. Without a camera it does
     * nothing, and any exception, including a rejected setParameters, is swallowed.
     */
    public void setFocusMode(boolean bl) {
        try {
            if (this.camera == null) {
                return;
            }
            Camera.Parameters parameters = this.camera.getParameters();
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if (supportedFocusModes.contains("auto")) {
                this.setAutoFocusable(true);
            } else {
                this.setAutoFocusable(false);
            }

            // In capture mode (true), EnumSupport.isGooglePlayChannel() devices prefer auto over macro, and all others prefer
            // macro over auto. In the relaxed mode (false), fixed is preferred, then auto. If none
            // of these modes exist, the current mode is kept.
            if (bl) {
                if (EnumSupport.isGooglePlayChannel()) {
                    if (supportedFocusModes.contains("auto")) {
                        parameters.setFocusMode("auto");
                    } else if (supportedFocusModes.contains("macro")) {
                        parameters.setFocusMode("macro");
                    }
                } else {
                    if (supportedFocusModes.contains("macro")) {
                        parameters.setFocusMode("macro");
                    } else if (supportedFocusModes.contains("auto")) {
                        parameters.setFocusMode("auto");
                    }
                }
            } else {
                if (supportedFocusModes.contains("fixed")) {
                    parameters.setFocusMode("fixed");
                } else if (supportedFocusModes.contains("auto")) {
                    parameters.setFocusMode("auto");
                }
            }
            this.camera.setParameters(parameters);
        } catch (Exception e) {
        }
    }

    /**
     * Must be called before preview frames, taps or captures arrive, since the touch handler,
     * decodeFrame and the capture paths all dereference activity.
     */
    public void setMainActivity(A02CameraActivity activity) {
        this.activity = activity;
    }

    /**
     * The stored listener is called on the main thread after every frame that decodeFrame handles;
     * passing null stops the calls.
     */
    @Override
    public void setOnCameraActivatedListener(CameraEventListener.OnCameraActivatedListener onCameraActivatedListener) {
        this.cameraActivatedListener = onCameraActivatedListener;
    }

    // Processes the captured image in the background
    public class CaptureTask extends AsyncTask {
        /**
         * Result database opened for the app code in onPreExecute. runCapture uses it for exam and
         * page lookups, and onPostExecute reads its master version.
         */
        public ExamStore resultData;
        /**
         * Return value of CameraFinder.imageProcessing. Status 3 continues to OCR and file output;
         * 23, 24 and 25 map to "bad_alloc", "start_coordinate_is_not_gray" and
         * "low_brightness_image"; 10, 21 and 22 are reported as detection errors; every other
         * status ends as "NC".
         */
        public int status = 0;
        /**
         * Output files checked for readiness. headerFile is the TIFF made for 13-character numbers
         * with app code "3", dataFile is the binary PNG for other codes except "2", and binaryFile
         * and answerFile are the colour JPEGs for codes "2" and "3". Any file that is not created
         * stays null.
         */
        public File headerFile = null;
        public File binaryFile = null;
        public File answerFile = null;
        public File dataFile = null;
        /**
         * Read when the task is constructed, so an open camera is required then; reused to switch
         * the torch in onPreExecute and onPostExecute.
         */
        public Camera.Parameters cameraParams = AndroidProcessImage.this.camera.getParameters();
        /**
         * Set only for app code "3", from writeChumoshiComplexNumberCodeImage. A value of -1 sends
         * onPostExecute to the blurred-image error (ERR0042) instead of OCR validation.
         */
        public int lastError = 0;
        /**
         * Passed to imageProcessing: [0] is the ImageResult folder, [1] the file name prefix of
         * error detail images, and [2] "1" or "0" from CameraFeatures.isFeatureEnabled.
         */
        public String[] outputPaths = new String[3];
        /**
         * Filled by imageProcessing and read in onPostExecute: [0] is the failure detail text, [1]
         * is "1" when Haar detection was used, [2] and [3] are the black belt and white-out flags
         * for the preview screen, and [4] is a string of corner digits 1 to 4.
         */
        public String[] flags = new String[5];
        public final Context context;

        public CaptureTask(Context context) {
            this.context = context;
        }

        /**
         * Runs on the UI thread after runCapture. It first undoes onPreExecute: it hides the white
         * overlay, reopens the camera and frame loop where runCapture released it, restores the
         * torch, clears the busy flags, stores the elapsed time and re-enables the controls. It
         * then builds one TakePhotoEvent, picks a branch from resultCode, lastError, the OCR codes
         * and checkResult, and logs the event at the end. The assignment-mismatch branch logs the
         * event itself and returns.
         */
        @Override
        public void onPostExecute(Object object) {
            String resultText = (String) object;
            DeviceConfig.hasCamera = Boolean.FALSE;
            AndroidProcessImage.this.activity.cameraOverlay.setBackgroundResource(R.color.A02CameraIvTemp);
            // Visibility 4 is INVISIBLE, and 8, used below, is GONE.
            AndroidProcessImage.this.activity.cameraOverlay.setVisibility(4);
            if (EnumSupport.isGooglePlayChannel()) {
                try {
                    AndroidProcessImage.this.openCamera();
                    CameraPreview preview = AndroidProcessImage.this;
                    preview.configureCamera(preview.getPreviewSizeWidth(), AndroidProcessImage.this.getPreviewSizeHeight());
                    CameraPreview runningPreview = AndroidProcessImage.this;
                    runningPreview.running = true;
                    (runningPreview.frameThread = new Thread(runningPreview.new FrameLoop())).start();
                } catch (Exception e) {
                }
            }

            // If the torch is off, it follows the "bFlash" preference (default on); if it is on,
            // it is turned off.
            if (!AndroidProcessImage.this.torchOn) {
                if (AndroidProcessImage.this.prefs.getBoolean("bFlash", true)) {
                    AndroidProcessImage.this.turnOnTorch(this.cameraParams);
                } else {
                    AndroidProcessImage.this.turnOffTorch(this.cameraParams);
                }
            } else {
                AndroidProcessImage.this.turnOffTorch(this.cameraParams);
            }
            AndroidProcessImage.this.processingFlag = Boolean.FALSE;
            AndroidProcessImage.this.activity.menuDisabled = false;
            AndroidProcessImage.this.readyToCapture = true;
            SharedPreferences.Editor editor = this.context.getSharedPreferences("user_infor", 0).edit();
            AndroidProcessImage.this.usedTime = System.currentTimeMillis() - AndroidProcessImage.this.startTime;
            editor.putLong("UsedTime", AndroidProcessImage.this.usedTime);
            editor.commit();
            AndroidProcessImage.this.activity.updateShutterState(1);
            AndroidProcessImage.this.activity.shutterButton.setEnabled(true);
            AndroidProcessImage.this.activity.switchCameraView.setEnabled(true);
            AndroidProcessImage.this.activity.cameraStateManager.enableButtons();
            // The submit button is enabled only when paperList holds at least one paper.
            if (AndroidProcessImage.this.activity.paperList.size() > 0) {
                AndroidProcessImage.this.activity.submissionButton.setEnabled(true);
            } else {
                AndroidProcessImage.this.activity.submissionButton.setEnabled(false);
            }
            ProgressBar circleProgress = AndroidProcessImage.this.activity.circleProgress;
            // eventResult starts at 8, so the sheet id branch reports 8 unless the sheet id
            // contains "?"; the page and number branches overwrite it.
            int eventResult = 8;
            circleProgress.setVisibility(8);
            AndroidProcessImage.this.activity.progressBar.setVisibility(4);
            AndroidProcessImage.this.activity.percentText.setText("");
            AndroidProcessImage.this.activity.percentText.setVisibility(8);
            AndroidProcessImage.this.activity.processView.setVisibility(8);
            String appCd = SessionUtil.getStringPref("app_Cd");
            if ("2".equals(appCd)) {
                ((AnimationDrawable) AndroidProcessImage.this.activity.pencilIcon.getBackground()).stop();
                AndroidProcessImage.this.activity.pencilIcon.setVisibility(8);
            }
            TakePhotoEvent takePhotoEvent = new TakePhotoEvent();
            takePhotoEvent.mode = !CameraFinder.enabled ? 1 : 0;
            // The master version is read here so the OCR failure reports in later branches can
            // attach it.
            this.resultData.open();
            String masterVersion = this.resultData.getVersion();
            takePhotoEvent.kadaiMasterVersion = masterVersion;
            this.resultData.close();
            if ("2".equals(appCd)) {
                takePhotoEvent.upsideAnswerPaperBlackArea = "1".equals(this.flags[2]) ? 1 : 0;
                takePhotoEvent.whiteOut = "1".equals(this.flags[3]) ? 1 : 0;
            }

            // "NC" means file output or detection failed. The optional failure detail is reported,
            // the error detail images are listed, and the message names the corners found in
            // flags[4].
            if (AndroidProcessImage.this.resultCode.equals("NC")) {
                if (!TextUtils.isEmpty(this.flags[0])) {
                    ErrorReporter.screenId = "A02-2";
                    ErrorReporter.errorCode = "ERR0004";
                    ErrorReporter.eventMessage = this.flags[0];
                    ErrorReporter.report(this.context, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                }

                File[] detailFiles = new File(outputPaths[0]).listFiles(new PrefixFileFilter(this));

                int fileCount = detailFiles.length;
                String[] paths = new String[fileCount];
                for (int i = 0; i < fileCount; i++) {
                    paths[i] = detailFiles[i].getPath();
                }
                String flagsStr = flags[4];
                String errMsg;
                if (flagsStr != null && flagsStr.length() > 0) {
                    StringBuilder flagsBuilder = new StringBuilder();
                    // Corner labels (upper left, upper right, lower left, lower right) are added
                    // in the fixed order 1, 4, 2, 3, whatever order the digits come in, each
                    // followed by "・". For "41" the text is the upper-left label, then the
                    // upper-right one. Digits other than 1 to 4 add nothing and give the plain
                    // ERR0004 message.
                    if (flagsStr.contains("1")) {
                        flagsBuilder.append("左上・");
                    }
                    if (flagsStr.contains("4")) {
                        flagsBuilder.append("右上・");
                    }
                    if (flagsStr.contains("2")) {
                        flagsBuilder.append("左下・");
                    }
                    if (flagsStr.contains("3")) {
                        flagsBuilder.append("右下・");
                    }
                    // remove the trailing "・"
                    if (flagsBuilder.length() > 0) {
                        flagsBuilder.deleteCharAt(flagsBuilder.length() - 1);
                        errMsg = app.exam.error.ErrorReporter.getResourceString("ERR0004_WITHOUT_MARK", flagsBuilder.toString());
                    } else {
                        errMsg = app.exam.error.ErrorReporter.getResourceString("ERR0004");
                    }
                } else {
                    errMsg = app.exam.error.ErrorReporter.getResourceString("ERR0004");
                }
                String btnOk = AndroidProcessImage.this.activity.getString(R.string.ok);
                // retryMode becomes 2 once DeviceConfig.mode has reached 2, so the dialog's click
                // goes straight to showCameraError instead of another retry.
                int markDouble = DeviceConfig.mode >= 2 ? 2 : 1;
                String errDetail = this.flags[0];
                if (!TextUtils.isEmpty(errDetail)) {
                    new AnalyticsReporter(activity).reportTakePhotoFailedDetail(activity, errDetail, CameraFinder.enabled ? 0L : 1L);
                }
                // For each detail image, when analytics variant A is on, the same upload as in
                // sendOcrFailureDetail is done with factor 0.5, result 4 and the failure detail.
                // The screen event value is the file count, and the version slot formats null as
                // "null". continue detailLoop moves to the next image once its last batch of ten
                // pieces is sent.
                detailLoop:
                for (int i = 0; i < fileCount; i++) {
                    String detailFilePath = paths[i];
                    if (!TextUtils.isEmpty(detailFilePath) && AnalyticsReporter.isVariantAEnabled()) {
                        String encodedData = CameraFinder.makeBase64EncodeTextWithImage(detailFilePath, 0.5d);
                        new AnalyticsReporter(activity).sendScreenEvent(AnalyticsReporter.getScreenName(activity), "takePhotoFailedDetailImage",
                                String.format(Locale.JAPAN, "%s%s%d%s%s%s%s%s", errDetail, "___", CameraFinder.enabled ? 0 : 1, "___", "data:image/jpeg;base64,", encodedData, "___", null), fileCount);
                        String[] encodedChunks = AppUtils.splitIntoChunks(encodedData, 100);
                        if (encodedChunks.length > 0 && encodedChunks.length <= 150) {
                            String key = TimeUtils.generateUniqueId();
                            TakePhotoFailedImageEvent imageEvent = new TakePhotoFailedImageEvent();
                            imageEvent.key = key;
                            imageEvent.mode = !CameraFinder.enabled ? 1 : 0;
                            imageEvent.result = 4;
                            imageEvent.failedDetail = errDetail;
                            app.analytics.event.AnalyticsReporter.logEvent(activity, imageEvent);

                            int chunkIdx = 0;
                            while (true) {
                                int from = chunkIdx * 10;
                                int to = Math.min(from + 10, encodedChunks.length);
                                TakePhotoFailedImageDataEvent dataEvent = new TakePhotoFailedImageDataEvent();
                                dataEvent.key = key;
                                dataEvent.index = chunkIdx;
                                dataEvent.data = Arrays.copyOfRange(encodedChunks, from, to);
                                dataEvent.result = 4;
                                app.analytics.event.AnalyticsReporter.logEvent(activity, dataEvent);

                                if (to == encodedChunks.length) {
                                    continue detailLoop;
                                }
                                chunkIdx++;
                            }
                        }
                        encodedData.length();
                    }
                }
                showErrorDialog(errMsg, btnOk, 4, markDouble, 1, 0);
                takePhotoEvent.result = 4;
                takePhotoEvent.failedDetail = this.flags[0];
            } else if (AndroidProcessImage.this.resultCode.equals("jpeg_save_failed") || AndroidProcessImage.this.resultCode.equals("tiff_header_invalid")) {
                AndroidProcessImage.this.showErrorDialog(app.exam.error.ErrorReporter.getResourceString("ERR0006"), AndroidProcessImage.this.activity.getString(R.string.ok), 7, 1, 1, 0);
                takePhotoEvent.result = 6;
            } else if (AndroidProcessImage.this.resultCode.equals("bad_alloc")) {
                ErrorReporter.screenId = "A02-2";
                ErrorReporter.errorCode = "memory_warning";
                ErrorReporter.eventMessage = "Out of memory was occurred.";
                ErrorReporter.report(this.context, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                DialogUtils.showAlert(AndroidProcessImage.this.activity, null, AndroidProcessImage.this.getContext().getString(R.string.txt_error_kill_app), "はい", new DismissClickListener(this));
                takePhotoEvent.result = 10001;
                AndroidProcessImage.this.restorePreview();
            } else if (AndroidProcessImage.this.resultCode.equals("start_coordinate_is_not_gray")) {
                ErrorReporter.screenId = "A02-1";
                ErrorReporter.errorCode = "ERR0033";
                ErrorReporter.eventMessage = "Start Coordinate is not gray";
                ErrorReporter.report(this.context, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                AndroidProcessImage.this.showErrorDialog(app.exam.error.ErrorReporter.getResourceString("ERR0033"), AndroidProcessImage.this.activity.getString(R.string.ok), 31, 1, 1, 0);
                takePhotoEvent.result = 33;
            } else if (AndroidProcessImage.this.resultCode.equals("low_brightness_image")) {
                ErrorReporter.screenId = "A02-1";
                ErrorReporter.errorCode = "ERR0041";
                ErrorReporter.eventMessage = "low brightness image";
                ErrorReporter.report(this.context, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                AndroidProcessImage.this.showErrorDialog(app.exam.error.ErrorReporter.getResourceString("ERR0041"), AndroidProcessImage.this.activity.getString(R.string.ok), 39, 1, 1, 0);
                takePhotoEvent.result = 41;
            } else if (this.lastError != -1) {
                String currentSheetId = AndroidProcessImage.this.sheetId;
                String ocrCombCode;
                if ("2".equals(SessionUtil.getStringPref("app_Cd")) || "2929".equals(currentSheetId) || "5555".equals(currentSheetId)
                        || "3333".equals(currentSheetId) || "0000".equals(currentSheetId)) {
                    String currentPageCode = AndroidProcessImage.this.pageCode;
                    boolean bl;
                    // A page code is valid only when it has exactly two characters, no "?" and no
                    // "0", both characters are digits, and the second is not smaller than the
                    // first. "12" and "11" pass; "21", "10" and "1?" fail.
                    if (currentPageCode.indexOf("?") == -1 && currentPageCode.indexOf("0") == -1 && currentPageCode.length() == 2) {
                        String leftCode = currentPageCode.substring(0, 1);
                        String rightCode = currentPageCode.substring(1, 2);
                        try {
                            if (Integer.parseInt(rightCode) >= Integer.parseInt(leftCode)) {
                                bl = true;
                            } else {
                                bl = false;
                            }
                        } catch (NumberFormatException e) {
                            bl = false;
                        }
                    } else {
                        bl = false;
                    }
                    if (!bl) {
                        // For app code "2" the whole combined string is reported; for other codes
                        // only the code that failed is reported.
                        if ("2".equals(appCd)) {
                            ocrCombCode = AndroidProcessImage.this.combinedCode;
                        } else {
                            ocrCombCode = AndroidProcessImage.this.pageCode;
                        }
                        AndroidProcessImage.sendOcrFailureDetail(AndroidProcessImage.this, AndroidProcessImage.this.pageCode, CameraEventListener.values.get("last_ocr_page_code_image_path_key"), ocrCombCode, masterVersion);
                        if (AndroidProcessImage.this.pageCode.contains("?")) {
                            eventResult = 7;
                        } else {
                            eventResult = 8;
                        }
                        takePhotoEvent.result = eventResult;
                        takePhotoEvent.ocrFailedText = ocrCombCode;
                    } else {
                        String currentNumberCode = AndroidProcessImage.this.numberCode;
                        boolean bl2 = false;
                        // A number code is valid when it has no "?" and is 16 characters long, or,
                        // for app code "3", 13 or 16 characters long. Code "3" with 13 characters
                        // passes, while code "1" with 13 fails.
                        if (currentNumberCode.indexOf("?") == -1) {
                            String appCodeText = SessionUtil.getStringPref("app_Cd");
                            int fieldLen = currentNumberCode.length();
                            if (("3".equals(appCodeText) || fieldLen == 16)
                                    && (!"3".equals(appCodeText) || fieldLen == 13 || fieldLen == 16)) {
                                bl2 = true;
                            }
                        }
                        if (!bl2) {
                            if ("2".equals(appCd)) {
                                ocrCombCode = AndroidProcessImage.this.combinedCode;
                            } else {
                                ocrCombCode = AndroidProcessImage.this.numberCode;
                            }
                            AndroidProcessImage.sendOcrFailureDetail(AndroidProcessImage.this, AndroidProcessImage.this.numberCode, CameraEventListener.values.get("last_ocr_number_code_image_path_key"), ocrCombCode, masterVersion);
                            if (AndroidProcessImage.this.numberCode.contains("?")) {
                                eventResult = 7;
                            } else {
                                eventResult = 8;
                            }
                            takePhotoEvent.result = eventResult;
                            takePhotoEvent.ocrFailedText = ocrCombCode;
                        } else if (AndroidProcessImage.this.checkResult != null && AndroidProcessImage.this.checkResult.equals("OK")) {
                            if (!CameraFeatures.isAllowedForUser(this.context, this.resultData, AndroidProcessImage.this.speakingFlag)) {
                                AndroidProcessImage.this.showErrorDialog(app.exam.error.ErrorReporter.getResourceString("ERR0035"), AndroidProcessImage.this.activity.getString(R.string.ok), 33, 1, 1, 0);
                                takePhotoEvent.result = 35;
                            } else if (!CameraFeatures.checkAllUsers(this.context, AndroidProcessImage.this.numberCode, this.resultData, AndroidProcessImage.this.speakingFlag)) {
                                AndroidProcessImage.this.showErrorDialog(app.exam.error.ErrorReporter.getResourceString("ERR0036"), AndroidProcessImage.this.activity.getString(R.string.ok), 34, 1, 1, 0);
                                takePhotoEvent.result = 36;
                            } else {
                                if ("3".equals(appCd)) {
                                    boolean valid;
                                    UserDao userDao = new UserDao(this.context);
                                    ExamDao examDao = new ExamDao(this.context);
                                    try {
                                        examDao.open();
                                        userDao.open();
                                        UserRecord user = userDao.findById(SessionUtil.getLongPref("user_Id"));
                                        List<Assignment> exams = examDao.findByUser(user.userId);
                                        // A user with no assignments passes. Otherwise only the
                                        // first assignment is checked: the first 10 characters of
                                        // its task code (path) must equal the first 10 of the number code.
                                        if (exams.size() == 0) {
                                            valid = true;
                                        } else {
                                            Assignment currentExam = exams.get(0);
                                            String assignmentCode = currentExam.path.substring(0, 10);
                                            String numberCodePrefix = AndroidProcessImage.this.numberCode.substring(0, 10);
                                            valid = assignmentCode.equals(numberCodePrefix);
                                        }
                                    } finally {
                                        examDao.helper.close();
                                        userDao.dbHelper.close();
                                    }
                                    if (!valid) {
                                        AndroidProcessImage.this.showErrorDialog(app.exam.error.ErrorReporter.getResourceString("ERR0034"), AndroidProcessImage.this.activity.getString(R.string.ok), 32, 1, 1, 0);
                                        takePhotoEvent.result = 34;
                                        app.analytics.event.AnalyticsReporter.logEvent(AndroidProcessImage.this.activity, takePhotoEvent);
                                        return;
                                    }
                                }
                                // Success: it reports the capture, records Haar use for app codes
                                // "0" and "1", stops auto retry, deletes the cached OCR crops,
                                // resets the retry mode and saves the speaking flag. It then opens
                                // the preview screen with the black belt and white-out flags and
                                // finishes this activity.
                                new AnalyticsReporter(activity).sendScreenEvent(AnalyticsReporter.getScreenName(activity), "takePhotoSucceed", "1".equals(flags[1]) ? "with Haar detect" : "default", CameraFinder.enabled ? 0L : 1L);
                                takePhotoEvent.result = 0;
                                if ("0".equals(appCd) || "1".equals(appCd)) {
                                    takePhotoEvent.haarDetect = "1".equals(this.flags[1]) ? 1 : 0;
                                }
                                AndroidProcessImage.this.autoRetry = false;
                                for (String imgPath : CameraEventListener.values.values()) {
                                    FileUtils.deleteFile(imgPath);
                                }
                                CameraEventListener.values.clear();

                                DeviceConfig.mode = 0;
                                SessionUtil.putStringPref("speaking_flg", AndroidProcessImage.this.speakingFlag);
                                Intent previewIntent = new Intent(AndroidProcessImage.this.getContext(), A03PreviewScreenActivity.class);
                                previewIntent.putExtra("preview_black_belt_flag", this.flags[2]);
                                previewIntent.putExtra("preview_may_white_out_flag", this.flags[3]);
                                AndroidProcessImage.this.getContext().startActivity(previewIntent);
                                AndroidProcessImage.this.activity.finish();
                            }
                        } else {
                            // A checkResult of "NG", "NFDB" or null is reported as a number code
                            // failure, with result 7 or 8 depending on whether the number code
                            // contains "?".
                            ocrCombCode = "2".equals(appCd) ? AndroidProcessImage.this.combinedCode : AndroidProcessImage.this.numberCode;
                            AndroidProcessImage.sendOcrFailureDetail(AndroidProcessImage.this, AndroidProcessImage.this.numberCode, CameraEventListener.values.get("last_ocr_number_code_image_path_key"), ocrCombCode, masterVersion);
                            if (AndroidProcessImage.this.numberCode.contains("?")) {
                                eventResult = 7;
                            } else {
                                eventResult = 8;
                            }
                            takePhotoEvent.result = eventResult;
                            takePhotoEvent.ocrFailedText = ocrCombCode;
                        }
                    }
                } else {
                    // Unrecognised sheet id: the sheet id crop is reported, with result 7 when the
                    // id contains "?" and 8 otherwise.
                    ocrCombCode = "2".equals(appCd) ? AndroidProcessImage.this.combinedCode : AndroidProcessImage.this.sheetId;
                    AndroidProcessImage.sendOcrFailureDetail(AndroidProcessImage.this, AndroidProcessImage.this.sheetId, CameraEventListener.values.get("last_ocr_sheet_id_image_path_key"), ocrCombCode, masterVersion);
                    if (AndroidProcessImage.this.sheetId.contains("?")) {
                        eventResult = 7;
                    }
                    takePhotoEvent.result = eventResult;
                    takePhotoEvent.ocrFailedText = ocrCombCode;
                }
            } else {
                // A lastError of -1 from the app code "3" crop writer is reported and shown as a
                // blurred image.
                ErrorReporter.screenId = "A02-1";
                ErrorReporter.errorCode = "ERR0042";
                ErrorReporter.eventMessage = "Image is blurred";
                ErrorReporter.report(this.context, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                AndroidProcessImage.this.showErrorDialog(app.exam.error.ErrorReporter.getResourceString("ERR0042"), AndroidProcessImage.this.activity.getString(R.string.ok), 40, 1, 1, 0);
                takePhotoEvent.result = 42;
            }

            app.analytics.event.AnalyticsReporter.logEvent(AndroidProcessImage.this.activity, takePhotoEvent);
        }

        /**
         * Runs on the UI thread before runCapture. It marks processing as started, opens the
         * result database, shows the white overlay and progress at 0%, disables the shutter,
         * switch, submit button and menu, turns the torch off, starts timing and configures
         * CameraFinder with size values chosen from the export size.
         */
        @Override
        public void onPreExecute() {
            // The same TRUE value goes into DeviceConfig.hasCamera and, a few lines later, into
            // processingFlag; onPostExecute resets both to FALSE.
            Boolean processing = DeviceConfig.hasCamera = Boolean.TRUE;
            String certId = SessionUtil.getStringPref("app_Cd");
            this.resultData = AppUtils.openDatabase(this.context, certId);
            AndroidProcessImage.this.activity.cameraOverlay.setBackgroundResource(R.color.A02CameraWhite);
            AndroidProcessImage.this.activity.cameraOverlay.setVisibility(0);
            AndroidProcessImage.this.activity.pageNumber = 3;

            ErrorReporter.report(this.context, ErrorReporter.EventCode.A0211.ordinal(), 0, 0);
            AndroidProcessImage.this.processingFlag = processing;
            AndroidProcessImage.this.activity.menuDisabled = true;
            AndroidProcessImage.this.activity.processView.setVisibility(0);
            if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                AndroidProcessImage.this.activity.pencilIcon.setVisibility(0);
                ((AnimationDrawable) AndroidProcessImage.this.activity.pencilIcon.getBackground()).start();
            }
            AndroidProcessImage.this.activity.circleProgress.setVisibility(0);
            AndroidProcessImage.this.activity.progressBar.setProgress(0);
            AndroidProcessImage.this.activity.progressBar.setVisibility(0);
            AndroidProcessImage.this.activity.percentText.setText("0%");
            AndroidProcessImage.this.activity.percentText.setVisibility(0);
            AndroidProcessImage.this.activity.submissionButton.setEnabled(false);
            AndroidProcessImage.this.activity.updateShutterState(2);
            AndroidProcessImage.this.activity.shutterButton.setEnabled(false);
            AndroidProcessImage.this.activity.switchCameraView.setEnabled(false);
            AndroidProcessImage.this.activity.cameraStateManager.disableForLoading();
            AndroidProcessImage.this.activity.updateModeIcon();
            if (AndroidProcessImage.this.torchOn) {
                AndroidProcessImage.this.turnOffTorch(this.cameraParams);
            }
            this.status = 0;
            SharedPreferences sharedPreferences = this.context.getSharedPreferences("user_infor", 0);
            // usedTime is loaded with a default of now plus 20 s when unset and floored at 16000
            // ms. On the very first capture it is forced to 16000, and the "firstrun" flag is
            // cleared.
            AndroidProcessImage.this.usedTime = sharedPreferences.getLong("UsedTime", System.currentTimeMillis() + 20000L);
            if (AndroidProcessImage.this.usedTime < 16000L) {
                AndroidProcessImage.this.usedTime = 16000L;
            }
            if (AndroidProcessImage.this.activity.firstTakePhotoPrefs.getBoolean("firstrun", true)) {
                AndroidProcessImage.this.activity.firstTakePhotoPrefs.edit().putBoolean("firstrun", false).commit();
                AndroidProcessImage.this.usedTime = 16000L;
            }
            AndroidProcessImage.this.startTime = System.currentTimeMillis();
            UserDao userDao = new UserDao(this.context);
            userDao.open();
            UserRecord userRecord = userDao.findById(SessionUtil.getLongPref("user_Id"));
            // The app code is refreshed from the logged-in user's record; a non-numeric appCd
            // throws NumberFormatException here.
            AndroidProcessImage.this.appCode = Integer.parseInt(userRecord.appCd);
            userDao.dbHelper.close();
            // arrn holds four size values. Off the isGooglePlayChannel path it starts as row 0 of
            // sizeTableA and moves down one row for each entry of sizeThresholds that the export
            // pixel count exceeds, stopping at the first entry it does not exceed. For example, if
            // the thresholds were {1000000, 4000000}, a 1920 × 1080 export (2073600 pixels) would
            // exceed only the first and get row 1. On the isGooglePlayChannel path, device types 3
            // and 4 use sizeTableB[1] and others use sizeTableB[0].
            int[] arrn = new int[4];
            int exportHeight = AndroidProcessImage.this.processSettings.getHeightExportPhoto();
            int exportPixels = AndroidProcessImage.this.processSettings.getWidthExportPhoto() * exportHeight;
            if (!EnumSupport.isGooglePlayChannel()) {
                int column = 0;
                while (column < DeviceConfig.sizeTableA[0].length) {
                    arrn[column] = DeviceConfig.sizeTableA[0][column];
                    ++column;
                }
                int row = 0;
                while (row < DeviceConfig.sizeThresholds.length && exportPixels > DeviceConfig.sizeThresholds[row]) {
                    column = 0;
                    while (column < DeviceConfig.sizeTableA[row].length) {
                        arrn[column] = DeviceConfig.sizeTableA[row + 1][column];
                        ++column;
                    }
                    ++row;
                }
            } else if (SessionUtil.getDeviceType() != 3 && SessionUtil.getDeviceType() != 4) {
                arrn = DeviceConfig.sizeTableB[0];
            } else {
                arrn = DeviceConfig.sizeTableB[1];
            }

            // Two file paths under the app's file area are stored in AppUtils static fields and
            // passed to setParamater together with the size values.
            AppUtils.logTag = FileUtils.getFilePath(this.context, "cornnerstonesCascade.xml");
            AppUtils.cacheDirPath = FileUtils.getFilePath(this.context, "Triangle.xml");
            SharedPreferences sharedPref = null;
            try {
                sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
            } catch (Exception e) {
                // ignore
            }
            CameraFinder.setParamater(arrn[0], arrn[1], arrn[2],
                    AppUtils.logTag, AppUtils.cacheDirPath, 0, arrn[3],
                    AndroidProcessImage.this.appCode,
                    sharedPref.getBoolean("photoMode", true),
                    SessionUtil.getDeviceType());
        }

        /**
         * Receives the percentages published by runCapture on the UI thread and shows them on the
         * bar and as text; for example, 40 appears as "40%".
         */
        @Override
        public void onProgressUpdate(Object[] arrobject) {
            Integer[] arrInteger = (Integer[]) arrobject;
            super.onProgressUpdate(arrInteger);
            AndroidProcessImage.this.activity.progressBar.setProgress(arrInteger[0].intValue());
            AndroidProcessImage.this.activity.percentText.setText(arrInteger[0] + "%");
        }

        /**
         * Worker-thread body of the task. It releases the camera on the isGooglePlayChannel path,
         * resets the codes to placeholders, deletes files left by earlier runs, optionally
         * stitches, and runs CameraFinder.imageProcessing on entry 0 of fileNamesSheet. On status
         * 3 it reads the number, page and sheet codes by OCR, writes the output files and checks
         * them against the result database. onPostExecute reads the fields set here; the return
         * value is "Executed", or "None executed" when stitching fails.
         */
        public String runCapture() {
            AndroidProcessImage.this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (EnumSupport.isGooglePlayChannel()) {
                        AndroidProcessImage.this.releaseCamera();
                    }
                }
            });
            this.status = 0;
            // Resetting first keeps codes from an earlier capture out of this one.
            AndroidProcessImage.this.sheetId = "0000";
            AndroidProcessImage.this.numberCode = "0000";
            AndroidProcessImage.this.pageCode = "00";
            this.outputPaths[0] = FileUtils.getFilePath(AndroidProcessImage.this.activity, "ImageResult");
            this.outputPaths[1] = "err0004_details_img-";
            this.outputPaths[2] = CameraFeatures.isFeatureEnabled(AndroidProcessImage.this.activity) ? "1" : "0";

            // clean up previous error detail images
            FilenameFilter nameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(CaptureTask.this.outputPaths[1]);
                }
            };
            // Deletes the error detail images of earlier runs, matched by the prefix in
            // outputPaths[1].
            File[] detailFiles = new File(this.outputPaths[0]).listFiles(nameFilter);
            for (File detailFile : detailFiles) {
                FileUtils.deleteFile(detailFile.getPath());
            }

            // clean up cached OCR images
            for (String path : CameraEventListener.values.values()) {
                FileUtils.deleteFile(path);
            }
            CameraEventListener.values.clear();
            try {
                // The three name lists get a placeholder entry when empty, so the set(0, ...)
                // calls below have an entry to replace.
                if (CameraFinder.fileNamesStitching.size() <= 0) {
                    CameraFinder.fileNamesStitching.add("0000");
                }
                if (CameraFinder.fileNamesAnswer.size() <= 0) {
                    CameraFinder.fileNamesAnswer.add("0000");
                }
                if (CameraFinder.fileNamesPages.size() <= 0) {
                    CameraFinder.fileNamesPages.add("00");
                }
                // Panorama in manual mode stitches the sheet image first; a nonzero result returns
                // at once with "None executed" and skips processing.
                if (AndroidProcessImage.this.processSettings.isBPanorama() && !CameraFinder.enabled) {
                    int stitchResult = CameraFinder.imageStitching(CameraFinder.fileNamesSheet.get(0),
                            FileUtils.getRootPath(AndroidProcessImage.this.activity), true, false);
                    CameraFinder.addImageFileNameStitching("", false);
                    if (stitchResult != 0) {
                        return "None executed";
                    }
                }
                UserDao userDao = new UserDao(this.context);
                userDao.open();
                UserRecord userRecord = userDao.findById(SessionUtil.getLongPref("user_Id"));
                AndroidProcessImage.this.appCode = Integer.parseInt(userRecord.appCd);
                userDao.close();

                int processMode;
                // processMode is 0 for exam type, 1 for the "Dortalio" package and 2 otherwise. In
                // exam mode, pkg_Cd is updated afterwards from the detected paper type.
                if (AndroidProcessImage.this.processSettings.isExamType()) {
                    processMode = 0;
                } else if (CameraFinder.appName != null && CameraFinder.appName.equals("Dortalio")) {
                    processMode = 1;
                } else {
                    processMode = 2;
                }

                this.publishProgress(new Integer[]{20});
                for (String outputPath : this.outputPaths) {
                }
                // Main image processing: it fills resultValues, flags and the detail images named
                // by outputPaths, and returns the status that selects every later step.
                this.status = CameraFinder.imageProcessing(CameraFinder.fileNamesSheet.get(0), processMode, AndroidProcessImage.this.appCode,
                        FileUtils.getRootPath(AndroidProcessImage.this.activity), AndroidProcessImage.this.resultValues, this.outputPaths, this.flags);
                for (String flag : this.flags) {
                }
                this.publishProgress(new Integer[]{40});

                // Slot 17 is cast to long before being stored, so the fraction is dropped: 1.87
                // becomes 1.0.
                double scaleFactor = (long) AndroidProcessImage.this.resultValues[17];
                DeviceConfig.scaleFactor = scaleFactor;
                String[] logMessages = ProcessLogMessages.logMessages;
                String logMessage = logMessages[24];
                logMessage = logMessages[25];
                logMessage = logMessages[26];
                logMessage = logMessages[27];
                logMessage = logMessages[28];
                logMessage = logMessages[29];
                logMessage = logMessages[30];
                // In exam mode the package name is set from the detected paper type: type 1 gives
                // "Dortalio", and any other type gives "Mock".
                if (processMode == 0) {
                    CameraFinder.appName = CameraFinder.getExamPaperType() != 1 ? "Mock" : "Dortalio";
                }
                // Statuses 21, 10 and 22 are only reported here; processing goes on, and they end
                // in the final else as "NC".
                if (this.status == 21) {
                    ErrorReporter.screenId = "A02-1";
                    ErrorReporter.errorCode = "ERR0004";
                    ErrorReporter.eventMessage = "Detect answer paper error";
                    ErrorReporter.report(this.context, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                }
                if (this.status == 10) {
                    ErrorReporter.screenId = "A02-1";
                    ErrorReporter.errorCode = "ERR0004";
                    ErrorReporter.eventMessage = "Detect answer paper error";
                    ErrorReporter.report(this.context, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                }
                if (this.status == 22) {
                    ErrorReporter.screenId = "A02-1";
                    ErrorReporter.errorCode = "ERR0004";
                    ErrorReporter.eventMessage = "Detect answer paper error(angle check))";
                    ErrorReporter.report(this.context, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                }
                this.publishProgress(new Integer[]{60});

                // Status 3: OCR now fills the codes according to the app code. Each crop path is
                // kept in CameraEventListener.values for failure reports, and an empty OCR result
                // falls back to "0000".
                if (this.status == 3) {
                    logMessage = logMessages[31];
                    // App code "2" reads one combined string and cuts it: characters 0–15 are the
                    // number code, 16–17 the page code and the rest the sheet id. A 20-character
                    // result "1234567890123456" + "12" + "29" gives number 1234567890123456, page
                    // 12 and sheet 29; a shorter result leaves the later parts at their
                    // placeholders.
                    if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                        String complexPath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + ".bmp";
                        CameraFinder.writeShozemiComplexNumberCodeImage(complexPath);
                        AndroidProcessImage.this.combinedCode = AppUtils.recognizeDigitsWithConfidence(this.context, complexPath, true, 22);
                        if (AndroidProcessImage.this.combinedCode == null || AndroidProcessImage.this.combinedCode.length() <= 0) {
                            AndroidProcessImage.this.combinedCode = "0000";
                        }
                        Map<String, String> map = CameraEventListener.values;
                        map.put("last_ocr_number_code_image_path_key", complexPath);
                        map.put("last_ocr_sheet_id_image_path_key", complexPath);
                        map.put("last_ocr_page_code_image_path_key", complexPath);
                        if (AndroidProcessImage.this.combinedCode.length() >= 16) {
                            AndroidProcessImage.this.numberCode = AndroidProcessImage.this.combinedCode.substring(0, 16);
                        }
                        if (AndroidProcessImage.this.combinedCode.length() >= 18) {
                            AndroidProcessImage.this.pageCode = AndroidProcessImage.this.combinedCode.substring(16, 18);
                        }
                        if (AndroidProcessImage.this.combinedCode.length() > 18) {
                            AndroidProcessImage.this.sheetId = AndroidProcessImage.this.combinedCode.substring(18);
                        }
                        CameraFinder.fileNamesStitching.set(0, AndroidProcessImage.this.numberCode);
                        CameraFinder.fileNamesPages.set(0, AndroidProcessImage.this.pageCode);
                        CameraFinder.fileNamesAnswer.set(0, AndroidProcessImage.this.sheetId);
                    } else if (!"3".equals(SessionUtil.getStringPref("app_Cd"))) {
                        if ("1".equals(SessionUtil.getStringPref("app_Cd"))) {
                            String sheetIdPath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_sheet_id.bmp";
                            CameraFinder.writeSheetIdImage(sheetIdPath);
                            AndroidProcessImage.this.sheetId = AppUtils.recognizeDigits(this.context, sheetIdPath, new int[]{4});
                            if (AndroidProcessImage.this.sheetId == null || AndroidProcessImage.this.sheetId.length() <= 0) {
                                AndroidProcessImage.this.sheetId = "0000";
                            }
                            CameraEventListener.values.put("last_ocr_sheet_id_image_path_key", sheetIdPath);
                        } else {
                            AndroidProcessImage.this.sheetId = "2929";
                        }
                        CameraFinder.fileNamesAnswer.set(0, AndroidProcessImage.this.sheetId);
                        String numberCodePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + ".bmp";
                        CameraFinder.writeNumberCodeImage(numberCodePath, AndroidProcessImage.this.sheetId);
                        AndroidProcessImage.this.numberCode = AppUtils.recognizeDigits(this.context, numberCodePath, new int[]{16});
                        if (AndroidProcessImage.this.numberCode == null || AndroidProcessImage.this.numberCode.length() <= 0) {
                            AndroidProcessImage.this.numberCode = "0000";
                        }
                        CameraFinder.fileNamesStitching.set(0, AndroidProcessImage.this.numberCode);
                        Map<String, String> map = CameraEventListener.values;
                        map.put("last_ocr_number_code_image_path_key", numberCodePath);
                        if ("5555".equals(AndroidProcessImage.this.sheetId)) {
                            String pageCodePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_page_code.bmp";
                            CameraFinder.writePagesImage(pageCodePath);
                            AndroidProcessImage.this.pageCode = AppUtils.recognizeDigits(this.context, pageCodePath, new int[]{2});
                            if (AndroidProcessImage.this.pageCode == null || AndroidProcessImage.this.pageCode.length() <= 0) {
                                AndroidProcessImage.this.pageCode = "00";
                            }
                            CameraFinder.fileNamesPages.set(0, AndroidProcessImage.this.pageCode);
                            map.put("last_ocr_page_code_image_path_key", pageCodePath);
                        } else if ("2929".equals(AndroidProcessImage.this.sheetId)
                                || "3333".equals(AndroidProcessImage.this.sheetId)) {
                            AndroidProcessImage.this.pageCode = "11";
                            CameraFinder.fileNamesPages.set(0, AndroidProcessImage.this.pageCode);
                        }
                    } else {
                        // App code "3" reads one combined string. 15 characters split into a
                        // 13-character number and a 2-character page with sheet "0000"; 16
                        // characters become the number, with page "11" and sheet "2929"; other
                        // lengths keep the placeholders. The crop writer's return value is kept as
                        // lastError.
                        String complexPath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + ".bmp";
                        this.lastError = CameraFinder.writeChumoshiComplexNumberCodeImage(complexPath);
                        AndroidProcessImage.this.combinedCode = AppUtils.recognizeDigits(this.context, complexPath, new int[]{15, 16});
                        if (AndroidProcessImage.this.combinedCode == null || AndroidProcessImage.this.combinedCode.length() <= 0) {
                            AndroidProcessImage.this.combinedCode = "0000";
                        }
                        Map<String, String> map = CameraEventListener.values;
                        map.put("last_ocr_number_code_image_path_key", complexPath);
                        map.put("last_ocr_sheet_id_image_path_key", complexPath);
                        map.put("last_ocr_page_code_image_path_key", complexPath);
                        if (AndroidProcessImage.this.combinedCode.length() == 15) {
                            AndroidProcessImage.this.numberCode = AndroidProcessImage.this.combinedCode.substring(0, 13);
                            AndroidProcessImage.this.pageCode = AndroidProcessImage.this.combinedCode.substring(13, 15);
                            AndroidProcessImage.this.sheetId = "0000";
                        } else if (AndroidProcessImage.this.combinedCode.length() == 16) {
                            AndroidProcessImage.this.numberCode = AndroidProcessImage.this.combinedCode;
                            AndroidProcessImage.this.pageCode = "11";
                            AndroidProcessImage.this.sheetId = "2929";
                        }
                        CameraFinder.fileNamesStitching.set(0, AndroidProcessImage.this.numberCode);
                        CameraFinder.fileNamesPages.set(0, AndroidProcessImage.this.pageCode);
                        CameraFinder.fileNamesAnswer.set(0, AndroidProcessImage.this.sheetId);
                    }
                    logMessage = logMessages[32];
                    // Colour JPEG outputs: a binary image for code "2", and a binary plus an
                    // answer image for code "3"; other codes write none here.
                    if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                        String binaryPath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_binary.jpg";
                        CameraFinder.writeColorJpegImage(binaryPath);
                        (this.binaryFile = new File(binaryPath)).exists();
                    } else if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
                        String binaryPath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_binary.jpg";
                        CameraFinder.writeColorJpegImage(binaryPath);
                        this.binaryFile = new File(binaryPath);
                        String answerPath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_answer.jpg";
                        CameraFinder.writeColorJpegImageAnswer(answerPath);
                        this.answerFile = new File(answerPath);
                    }
                    logMessage = logMessages[33];
                    this.publishProgress(new Integer[]{80});

                    // Codes other than "2" write one data file: a TIFF header for code "3" with a
                    // 13-character number, otherwise a binary PNG.
                    if (!"2".equals(SessionUtil.getStringPref("app_Cd"))) {
                        if ("3".equals(SessionUtil.getStringPref("app_Cd")) && AndroidProcessImage.this.numberCode.length() == 13) {
                            this.headerFile = CameraFeatures.createTiffFile();
                        } else {
                            this.dataFile = CameraFeatures.createBinaryPngFile();
                        }
                    }
                    // Output counts as present when code "0" or "1" has its data file, code "2"
                    // has its binary JPEG, or isFilesReady accepts the set; short-circuiting keeps
                    // the null dataFile of code "2" from being touched. When none of these holds,
                    // a missing JPEG for code "2" or "3" gives "jpeg_save_failed", and anything
                    // else gives "NC".
                    if ((!"0".equals(SessionUtil.getStringPref("app_Cd")) && !"1".equals(SessionUtil.getStringPref("app_Cd"))
                            || !this.dataFile.exists()) && (!"2".equals(SessionUtil.getStringPref("app_Cd")) || !this.binaryFile.exists())
                            && !CameraFeatures.isFilesReady(AndroidProcessImage.this.numberCode, this.binaryFile, this.answerFile, this.headerFile, this.dataFile)) {
                        if ("2".equals(SessionUtil.getStringPref("app_Cd")) && !this.binaryFile.exists()
                                || "3".equals(SessionUtil.getStringPref("app_Cd")) && (!this.binaryFile.exists() || !this.answerFile.exists())) {
                            AndroidProcessImage.this.resultCode = "jpeg_save_failed";
                        } else {
                            AndroidProcessImage.this.resultCode = "NC";
                        }
                    } else if (AndroidProcessImage.this.numberCode != null) {
                        // Code "3" with a 13-character number needs a valid TIFF header; otherwise
                        // the header file is deleted and the result is "tiff_header_invalid".
                        if ("3".equals(SessionUtil.getStringPref("app_Cd")) && AndroidProcessImage.this.numberCode.length() == 13 && !AppUtils.isTiffFile(this.headerFile)) {
                            AndroidProcessImage.this.resultCode = "tiff_header_invalid";
                            this.headerFile.delete();
                        } else if (AndroidProcessImage.this.numberCode.length() == 16 && !"3".equals(SessionUtil.getStringPref("app_Cd"))) {
                            AndroidProcessImage.this.resultCode = "OK";
                            if (this.resultData.isFileAvailable()) {
                                this.resultData.open();
                                AndroidProcessImage.this.database = this.resultData.getDatabase();
                                if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                                    AndroidProcessImage.this.examKey = this.resultData.getTangenNameBySheet(AndroidProcessImage.this.numberCode, AndroidProcessImage.this.sheetId, AndroidProcessImage.this.database);
                                } else {
                                    AndroidProcessImage.this.examKey = this.resultData.getNorvivelTangenName(AndroidProcessImage.this.numberCode, AndroidProcessImage.this.database);
                                }
                                if (AndroidProcessImage.this.examKey != null && !AndroidProcessImage.this.examKey.equals("")) {
                                    if ("2929".equals(AndroidProcessImage.this.sheetId)) {
                                        AndroidProcessImage.this.checkResult = "OK";
                                        AndroidProcessImage.this.speakingFlag = this.resultData.getNorvivelSpeakingFlag(AndroidProcessImage.this.numberCode, AndroidProcessImage.this.database);
                                        this.resultData.close();
                                    } else {
                                        if (CameraFeatures.isSpecialCode(AndroidProcessImage.this.sheetId)) {
                                            AndroidProcessImage.this.ocrNumber = this.resultData.getShoTotalPage(AndroidProcessImage.this.numberCode, AndroidProcessImage.this.database);
                                        } else {
                                            AndroidProcessImage.this.ocrNumber = this.resultData.getNorvivelTotalPage(AndroidProcessImage.this.numberCode, AndroidProcessImage.this.database);
                                        }
                                        String pageNumber = AndroidProcessImage.this.pageCode.substring(1, AndroidProcessImage.this.pageCode.length());
                                        if (pageNumber.equals(AndroidProcessImage.this.ocrNumber)) {
                                            AndroidProcessImage.this.checkResult = "OK";
                                            this.resultData.close();
                                        } else {
                                            AndroidProcessImage.this.checkResult = "NG";
                                            this.resultData.close();
                                        }
                                    }
                                } else {
                                    AndroidProcessImage.this.checkResult = "NG";
                                    this.resultData.close();
                                }
                            } else {
                                AndroidProcessImage.this.checkResult = "NFDB";
                            }
                        } else if (AndroidProcessImage.this.numberCode.length() == 13 || AndroidProcessImage.this.numberCode.length() == 16) {
                            AndroidProcessImage.this.resultCode = "OK";
                            if (this.resultData.isFileAvailable()) {
                                this.resultData.open();
                                AndroidProcessImage.this.database = this.resultData.getDatabase();
                                AndroidProcessImage.this.examKey = this.resultData.getTangenName(AndroidProcessImage.this.numberCode, AndroidProcessImage.this.database);
                                if (AndroidProcessImage.this.examKey != null && !AndroidProcessImage.this.examKey.equals("")) {
                                    AndroidProcessImage.this.ocrNumber = this.resultData.getTotalPage(AndroidProcessImage.this.numberCode, AndroidProcessImage.this.database);
                                    String pageNumber = AndroidProcessImage.this.pageCode.substring(1, AndroidProcessImage.this.pageCode.length());
                                    if (pageNumber.equals(AndroidProcessImage.this.ocrNumber)) {
                                        AndroidProcessImage.this.checkResult = "OK";
                                        AndroidProcessImage.this.speakingFlag = this.resultData.getSpeakingFlag(AndroidProcessImage.this.numberCode, AndroidProcessImage.this.database);
                                        this.resultData.close();
                                    } else {
                                        AndroidProcessImage.this.checkResult = "NG";
                                        this.resultData.close();
                                    }
                                } else {
                                    AndroidProcessImage.this.checkResult = "NG";
                                    this.resultData.close();
                                }
                            } else {
                                AndroidProcessImage.this.checkResult = "NFDB";
                            }
                        } else {
                            // Any other length, including the "0000" placeholder, gives "NG".
                            AndroidProcessImage.this.resultCode = "NG";
                        }
                    } else {
                        AndroidProcessImage.this.resultCode = "NC";
                    }
                } else if (this.status == 23) {
                    AndroidProcessImage.this.resultCode = "bad_alloc";
                } else if (this.status == 24) {
                    AndroidProcessImage.this.resultCode = "start_coordinate_is_not_gray";
                } else if (this.status == 25) {
                    AndroidProcessImage.this.resultCode = "low_brightness_image";
                } else {
                    AndroidProcessImage.this.resultCode = "NC";
                }
            } catch (Exception e) {
                e.printStackTrace();
                AndroidProcessImage.this.resultCode = "NC";
            }
            this.publishProgress(new Integer[]{100});
            return "Executed";
        }

        /**
         * Ignores its string parameters; the value returned by runCapture becomes the argument of
         * onPostExecute, which casts it to String.
         */
        @Override
        public Object doInBackground(Object[] arrobject) {
            String[] params = (String[]) arrobject;
            return this.runCapture();
        }
    }

    /**
     * Completes a focus cycle started by startAutoFocus, clearing both focus flags first. On
     * success, with auto focus enabled and readyToCapture set, it shoots unless the focus came
     * from a tap, the help page is showing or a dialog is active, and it clears focusPending
     * whenever it does not shoot. On failure it relaxes the focus mode if a capture was requested
     * and clears the legacy shutter in manual mode. captureRequested is cleared at the end.
     */
    public class AutoFocusListener implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean bl, Camera camera) {
            // A null camera returns without touching any flag.
            if (camera == null) {
                return;
            }
            try {
                AndroidProcessImage.this.autoFocusing = false;
                AndroidProcessImage.this.focusBusy = false;
                if (bl) {
                    if (AndroidProcessImage.this.autoFocus) {
                        new Handler();
                        if (AndroidProcessImage.this.readyToCapture) {
                            if (!AndroidProcessImage.this.focusPending
                                    && !AndroidProcessImage.this.activity.pageHelper.isShowing()) {
                                if (!AndroidProcessImage.this.activity.dialogActive) {
                                    AndroidProcessImage.this.takePicture();
                                } else {
                                    AndroidProcessImage.this.focusPending = false;
                                }
                            } else {
                                AndroidProcessImage.this.focusPending = false;
                            }
                        }
                    }
                } else {
                    if (AndroidProcessImage.this.captureRequested) {
                        AndroidProcessImage.this.setFocusMode(false);
                    }
                    AndroidProcessImage.this.activity.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!CameraFinder.enabled) {
                                AndroidProcessImage.this.activity.clearShutterLegacy();
                            }
                        }
                    });
                }
                AndroidProcessImage.this.captureRequested = false;
            } catch (Exception e) {
            }
        }
    }
}
