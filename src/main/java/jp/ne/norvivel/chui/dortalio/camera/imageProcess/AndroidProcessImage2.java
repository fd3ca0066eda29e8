/*
 * Runs a Camera2 preview view that feeds each preview frame to CameraFinder for on-screen
 * detection, starts a still capture once detection reports enough qualifying frames, and then runs
 * ProcessImageTask to process the saved sheet image. ImageReader frames go through
 * PreviewImageListener to ImageProcessRunnable on the background draw handler. When a capture
 * finishes, notifyMessage stores the file name at index 0 of CameraFinder.fileNamesSheet and
 * starts the task. The task reads that file, OCRs codes into numberCode, sheetId and pageCode,
 * writes output files and checks the codes against ExamStore, then hands itself to
 * CaptureResultTask. Failures go through showCameraError and showErrorDialog, which report
 * analytics, show dialogs and call restartFocus. The inherited state field gates the steps: 0
 * allows finishCapture, notifyMessage sets 4, and restartFocus sets it back to 0.
 */
package jp.ne.norvivel.chui.dortalio.camera.imageProcess;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.exam.ui.dialog.ErrorReportDialog;
import app.camera.capture.Camera2PreviewView;
import app.camera.capture2.CameraEventListener;
import app.camera.capture2.CaptureResultTask;
import app.camera.capture2.PhotoCaptureCallback;
import app.camera.capture2.TouchToDismissListener;
import app.db.dao.UserDao;
import app.exam.db.model.UserRecord;
import app.exam.db.AppSettings;
import app.exam.db.ExamStore;
import app.exam.error.AppException;
import app.camera.util.AnalyticsReporter;
import app.errorreport.ErrorReporter;
import app.camera.util.CameraFeatures;
import app.camera.util.DeviceConfig;
import app.camera.util.DialogUtils;
import app.camera.util.FileUtils;
import app.camera.util.ImageTransform;
import app.camera.util.ProcessLogMessages;
import app.camera.util.SessionUtil;
import app.camera.util.TimeUtils;
import app.analytics.event.ErrorEvent;
import app.analytics.event.TakePhotoFailedImageDataEvent;
import app.analytics.event.TakePhotoFailedImageEvent;
import app.common.GeometryUtil;
import app.support.EnumSupport;
import app.media.util.AppUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.A03PreviewScreenActivity;
import jp.ne.norvivel.chui.dortalio.camera.R;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;

/**
 * Camera preview view that also acts as the CameraEventListener for its own capture callback, so
 * capture results come back through notifyMessage on this same object.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AndroidProcessImage2 extends Camera2PreviewView implements CameraEventListener {
    /**
     * Frame listener registered with the base class; its only job is to hand each available frame
     * to the background draw handler.
     */
    public PreviewImageListener previewImageListener;
    /**
     * PhotoCaptureCallback bound to this view; it is built in the constructor and passed to
     * setCaptureCallback.
     */
    public CameraCaptureSession.CaptureCallback captureCallback = null;
    /**
     * 1 when CameraFinder.appName is exactly "Dortalio", otherwise 0; passed to the CameraFinder
     * preview calls on each frame.
     */
    public int examType = 1;
    /**
     * Id of the user whose id is stored under the "user_Id" session preference; loaded here and
     * loaded again by ProcessImageTask before processing.
     */
    public int userId = 0;
    // Crop rect computed by calculateCropRect()
    @Deprecated
    public RectF cropRect;

    /**
     * Instance field initializers such as sharedPrefs, appSettings and imageStats run after
     * super(c, attrs) and before the rest of this body, so appSettings is already set when it is
     * used below even though it is declared later.
     */
    public AndroidProcessImage2(Context c, AttributeSet attrs) {
        super(c, attrs);
        this.previewImageListener = new PreviewImageListener(null);

        // The finally block closes the helper even if the lookup throws; if findById returns null,
        // reading userId throws a NullPointerException out of the constructor after the helper is
        // closed.
        UserDao userDao2 = new UserDao(this.context);
        try {
            userDao2.open();
            UserRecord existUser = userDao2.findById(SessionUtil.getLongPref("user_Id"));
            userId = (int) existUser.userId;
        } finally {
            // DB にアクセスを終了
            userDao2.dbHelper.close();
        }

        // examType is set here from getExamType and set again by the same "Dortalio" rule inside
        // the non-edit-mode block below, so both paths give the same value.
        this.examType = getExamType();

        // Frame listener and capture callback must both be registered before the base class starts
        // the preview, or frames and capture results have nowhere to go.
        setPreviewImageAvailableListener(this.previewImageListener);
        captureCallback = new PhotoCaptureCallback(this);
        setCaptureCallback(captureCallback);

        // isInEditMode is true inside a layout editor; there the touch listener and settings reads
        // are skipped. Any exception in this block is caught and the view stays usable.
        if (!this.isInEditMode()) {
            try {
                setOnTouchListener(new TouchToDismissListener(this));
                String mode = CameraFinder.appName;
                if (mode != null && mode.equals("Dortalio"))
                    this.examType = 1;
                else
                    this.examType = 0;
                appSettings.isTiffDenoise();
                appSettings.getSizeOfNoise();
                appSettings.getWidthExportPhoto();
                appSettings.getHeightExportPhoto();
            } catch (final Exception e) {
            }
        }
    }

    // Computes the capture guide rect from the view size and the bar height.
    @Deprecated
    public void calculateCropRect(int w, int h, int barHeight) {
        // Chooses one of three aspect pairs by the "app_Cd" preference ("2", "3", or anything
        // else); each branch first sizes the height from the view height, then fits the width to
        // it, and falls back to sizing from the view width when that is too wide.
        RectF final_crop_rect;

        if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
            // Height is h·3·297/1280 in integer math; for h = 1280 that is 891 pixels, and top
            // centres it in the space above the bar: (1280 − 0 − 891)/2 = 194.
            int capPreviewH_ = h * 3 * 297 / 1280;
            int top = (h - barHeight - capPreviewH_) / 2;
            int bottom = capPreviewH_ + top;
            // 縦横比を調整（高さを基準に幅を再計算）
            int capPreviewW_ = GeometryUtil.scaleSpan(bottom, top, 192, 297);
            int left = (w - capPreviewW_) / 2;
            int right = capPreviewW_ + left;

            // The limit is w/16·14 with truncation first; for w = 720 that is 45·14 = 630, and for
            // w = 1080 it is 67·14 = 938 rather than 945.
            if (right - left > w / 16 * 14) {
                // Fallback sizing from the view width: for w = 720, 720·210/297 = 509, so left =
                // (720 − 509)/2 = 105 and right = 614. Unlike the first pass, the new top centres
                // across the full h and ignores barHeight.
                int capScaleW = w * 210 / 297;
                left = (w - capScaleW) / 2;
                right = left + capScaleW;
                int capScaleH = GeometryUtil.scaleSpan(right, left, 400, 260);
                top = (h - capScaleH) / 2;
                bottom = top + capScaleH;
            }
            final_crop_rect = new RectF(left, top, right, bottom);
        } else if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
            // Same layout steps as the "2" branch, but the width is fitted with 257:364 and the
            // fallback uses 257/364 of the view width.
            int capPreviewH_ = h * 3 * 297 / 1280;
            int top = (h - barHeight - capPreviewH_) / 2;
            int bottom = capPreviewH_ + top;
            // 縦横比を調整（高さを基準に幅を再計算）
            int capPreviewW_ = GeometryUtil.scaleSpan(bottom, top, 257, 364);
            int left = (w - capPreviewW_) / 2;
            int right = capPreviewW_ + left;

            if (right - left > w / 16 * 14) {
                // Fallback width for this branch: for w = 720, 720·257/364 = 508, so left = 106
                // and right = 614.
                int capScaleW = w * 257 / 364;
                left = (w - capScaleW) / 2;
                right = left + capScaleW;
                int capScaleH = GeometryUtil.scaleSpan(right, left, 364, 257);
                top = (h - capScaleH) / 2;
                bottom = top + capScaleH;
            }
            final_crop_rect = new RectF(left, top, right, bottom);
        } else {
            // Default branch for any other or missing "app_Cd" value, including null; "2".equals
            // and "3".equals both return false on null, so null lands here.
            int capPreviewH_ = h * 3 * 297 / 1280;
            int top = (h - barHeight - capPreviewH_) / 2;
            int bottom = capPreviewH_ + top;
            // 縦横比を調整（高さを基準に幅を再計算）
            int capPreviewW_ = GeometryUtil.scaleSpan(bottom, top, 210, 297);
            int left = (w - capPreviewW_) / 2;
            int right = capPreviewW_ + left;

            if (right - left > w / 16 * 14) {
                // Same 210/297 fallback as the "2" branch; only the scaleSpan arguments for the
                // height differ.
                int capScaleW = w * 210 / 297;
                left = (w - capScaleW) / 2;
                right = left + capScaleW;
                int capScaleH = GeometryUtil.scaleSpan(right, left, 292, 210);
                top = (h - capScaleH) / 2;
                bottom = top + capScaleH;
            }
            final_crop_rect = new RectF(left, top, right, bottom);
        }
        // updateLegacyScale reads cropRect on every frame, so this must run before frames arrive;
        // while cropRect is null, each frame ends in ImageProcessRunnable's catch.
        cropRect = final_crop_rect;
    }

    /**
     * Picks the message from the recognized code: a '?' anywhere gives ERR0007 with result 8,
     * reason 1 and errorType 7; otherwise ERR0008 with result 9, reason 2 and errorType 8. Both
     * use dialogType 2 and nextPageNumber 1, so the dialog can retry. A null recognizedCode throws
     * at indexOf.
     */
    public static void showOcrError(AndroidProcessImage2 image, String recognizedCode, String imagePath, String detail, String extra) {
        int index = 0;
        int errorType;
        if (recognizedCode.indexOf("?") != -1) {
            image.showCameraError(app.exam.error.ErrorReporter.getResourceString("ERR0007"),
                    image.context.getString(R.string.ok), 8, 1, 2, 1);
            errorType = 7;
        } else {
            image.showCameraError(app.exam.error.ErrorReporter.getResourceString("ERR0008"),
                    image.context.getString(R.string.ok), 9, 1, 2, 2);
            errorType = 8;
        }
        // Image upload runs only when a path was given and AnalyticsReporter.isVariantBEnabled is
        // true; the image is Base64-encoded by CameraFinder with 0.35 passed through.
        if (imagePath != null && imagePath.length() > 0 && AnalyticsReporter.isVariantBEnabled()) {
            String encodedImage = CameraFinder.makeBase64EncodeTextWithImage(imagePath, 0.35);
            // videoMode ^ 1 turns the flag into 1 when CameraFinder.enabled is false and 0 when it
            // is true, the same value the image event stores in mode.
            int videoMode = CameraFinder.enabled ? 1 : 0;
            String extraLabel = extra != null ? extra : "not set";
            new AnalyticsReporter(image.context)
                    .sendScreenEvent(AnalyticsReporter.getScreenName((A02CameraActivity) image.context), "takeOCRFailedDetail",
                            String.format(Locale.JAPAN, "%s%s%d%s%s%s%s%s", detail, "___", videoMode ^ 1, "___",
                                    "data:image/jpeg;base64,", encodedImage, "___", extraLabel), errorType);
            // The encoded image is also logged in events of up to 10 chunks of 100 characters each
            String[] chunks = AppUtils.splitIntoChunks(encodedImage, 100);
            // The image goes out in 100-character chunks, grouped ten chunks per data event. With
            // 0 chunks or more than 150 (beyond 15,000 characters) neither the header event nor
            // the data events are sent.
            if (chunks.length > 0 && chunks.length <= 150) {
                String eventId = TimeUtils.generateUniqueId();
                TakePhotoFailedImageEvent imageEvent = new TakePhotoFailedImageEvent();
                imageEvent.key = eventId;
                imageEvent.mode = !CameraFinder.enabled ? 1 : 0;
                imageEvent.result = errorType;
                imageEvent.failedDetail = detail;
                imageEvent.ocrFailedText = extra;
                app.analytics.event.AnalyticsReporter.logEvent((A02CameraActivity) image.context, imageEvent);
                // Slices advance by ten: with 23 chunks, index 0 carries chunks 0–9, index 1
                // carries 10–19, and index 2 carries 20–22, after which to equals 23 and the
                // method returns.
                while (true) {
                    int from = index * 10;
                    int to = Math.min(from + 10, chunks.length);
                    TakePhotoFailedImageDataEvent dataEvent = new TakePhotoFailedImageDataEvent();
                    dataEvent.key = eventId;
                    dataEvent.index = index;
                    dataEvent.data = Arrays.copyOfRange(chunks, from, to);
                    dataEvent.result = errorType;
                    app.analytics.event.AnalyticsReporter.logEvent((A02CameraActivity) image.context, dataEvent);
                    // This return leaves the whole method, not just the loop, once the last slice
                    // has been logged under the shared eventId.
                    if (to == chunks.length) {
                        return;
                    }
                    index++;
                }
            }
            encodedImage.length();
        }
    }

    /**
     * Exposure value reported with capture failures; notifyMessage sets it to −1000.0 once a
     * capture result arrives, and showCameraError treats that exact value as a separate case.
     */
    public double currentEv = 0.0d;
    /**
     * Reports the failure, logs an ErrorEvent, sets pageNumber and dialogMode from dialogType,
     * copies the OCR codes into DeviceConfig for reasons 1 and 2, then either opens the preview
     * screen or shows an alert. The alert's handler either retries or escalates to
     * showErrorDialog. this.context must be an A02CameraActivity, because it is cast to one
     * throughout.
     */
    public void showCameraError(String errorMessage, final String dialogButtonLabel, int result, final int nextPageNumber, final int dialogType, final int reason) {
        // 成功以外の event を送信
        AnalyticsReporter reporter = new AnalyticsReporter(this.context);
        // Exact equality works because −1000.0 is only ever assigned as a literal; after a capture
        // the shorter reportTakePhotoFailed event is sent instead of the EV-tagged screen event.
        if (this.currentEv == -1000.0d) {
            reporter.reportTakePhotoFailed((A02CameraActivity) this.context, result, CameraFinder.enabled ? 0 : 1);
        } else {
            final A02CameraActivity activity = (A02CameraActivity) this.context;
            final long tag = CameraFinder.enabled ? 0 : 1;
            double ev = 0;
            {
                // Math.round followed by the 0.5 step gives the multiple of 0.5 at or below the
                // value: 1.3 rounds to 1 and stays 1.0, 1.7 rounds to 2 and becomes 1.5, and −0.3
                // rounds to 0 and becomes −0.5.
                double iev = this.currentEv;
                double irev = Math.round(iev);
                if (irev > iev) {
                    irev -= 0.5d;
                }
                ev = irev;
            }
            // The prefix is decided from currentEv, not the rounded ev; with %04.1f, 1.5 gives
            // "EV+01.5", 0.2 gives "EV+00.0", and −0.3 gives "EV-0.5" because the format writes
            // the minus sign itself.
            String evPrefix = this.currentEv < 0.d ? "" : "+";
            final String action = String.format(Locale.US, "%s_%s%s%04.1f", EnumSupport.contentErrorName(result), "EV", evPrefix, ev);
            final String category = AnalyticsReporter.getScreenName(activity);
            // The screen event is skipped when no screen name is known; the ErrorEvent below is
            // logged on every path.
            if (! TextUtils.isEmpty(category)) {
                reporter.sendScreenEvent(category, "takePhotoFailed", action, tag);
            }
        }

        ErrorEvent errorEvent = new ErrorEvent();
        errorEvent.errorCode = EnumSupport.contentErrorName(result);
        errorEvent.screenClass = ((A02CameraActivity) context).getClass();
        app.analytics.event.AnalyticsReporter.logEvent((A02CameraActivity) context, errorEvent);

        // dialogType 2 selects recapture mode and pageNumber 5; any other value selects normal
        // mode and pageNumber 4. The click handler later reads dialogMode to choose its report
        // code.
        if (dialogType == 2) {
            ((A02CameraActivity) this.context).pageNumber = 5;
            this.dialogMode = DIALOG_MODE_RECAPTURE;
            // screen A0230A
            ErrorReporter.report(this.context, ErrorReporter.EventCode.A0230A.ordinal(), 0, 0);
        } else {
            this.dialogMode = DIALOG_MODE_NORMAL;
            ((A02CameraActivity) this.context).pageNumber = 4;
            // screen A0221
            ErrorReporter.report(this.context, ErrorReporter.EventCode.A0221.ordinal(), 0, 0);
        }

        // Reasons 1 and 2 both copy numberCode, sheetId and pageCode into DeviceConfig and differ
        // only in the event reported; any other reason leaves DeviceConfig unchanged.
        if (reason == 1) {
            DeviceConfig.brandName = numberCode;
            DeviceConfig.modelName = sheetId;
            DeviceConfig.regionName = pageCode;
            // screen A0234A
            ErrorReporter.report(this.context, ErrorReporter.EventCode.A0234A.ordinal(), 0, 0);
        } else if (reason == 2) {
            DeviceConfig.brandName = numberCode;
            DeviceConfig.modelName = sheetId;
            DeviceConfig.regionName = pageCode;
            // screen A0235A
            ErrorReporter.report(this.context, ErrorReporter.EventCode.A0235A.ordinal(), 0, 0);

        }

        // When isGooglePlayChannel is true, the message, button label and dialog type go to
        // A03PreviewScreenActivity as extras and this activity finishes, so no alert is shown and
        // restartFocus is not called from here.
        if (EnumSupport.isGooglePlayChannel() == true) {
            Intent intent = new Intent(getContext(), A03PreviewScreenActivity.class);
            intent.putExtra("chu_device_preview_error_code", errorMessage);
            intent.putExtra("chu_device_preview_error_dialog_button_label", dialogButtonLabel);
            intent.putExtra("chu_device_preview_error_dialog_type", dialogType);
            getContext().startActivity(intent);
            ((A02CameraActivity) context).finish();
        } else {

            DialogUtils.showAlert(this.context, null, errorMessage, dialogButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // dialogMode is read when the button is clicked, not when the alert was built.
                    if (AndroidProcessImage2.this.dialogMode == AndroidProcessImage2.DIALOG_MODE_RECAPTURE) {
                        // screen A0231A
                        ErrorReporter.report(AndroidProcessImage2.this.context, ErrorReporter.EventCode.A0231A.ordinal(), 0, 0);
                    } else {
                        // screen A0222
                        ErrorReporter.report(AndroidProcessImage2.this.context, ErrorReporter.EventCode.A0222.ordinal(), 0, 0);
                    }

                    dialog.dismiss();

                    // Retry rule: with nextPageNumber 1 and DeviceConfig.mode below 2, the preview
                    // restarts instead of escalating. With autoRetry, a mode starting at 0 goes to
                    // 1 and then 2, so the third failure reaches showErrorDialog. Without
                    // autoRetry, mode is reset to 0 and every failure retries.
                    if (nextPageNumber == 1) {
                        int mode = DeviceConfig.mode;
                        if (mode < 2) {
                            if (AndroidProcessImage2.this.autoRetry) {
                                DeviceConfig.mode = mode + 1;
                            } else {
                                DeviceConfig.mode = 0;
                            }
                            // The early return skips showErrorDialog; the help dialog is scheduled
                            // after the preview restart has been posted.
                            restartFocus(false);
                            ((A02CameraActivity) AndroidProcessImage2.this.context).scheduleHelpDialog();
                            return;
                        }
                    }
                    AndroidProcessImage2.this.showErrorDialog(dialogType);

                }
            });
        }
    }
    /**
     * When true, each retry raises DeviceConfig.mode so that retries eventually run out; when
     * false, mode is reset and retries never run out.
     */
    public boolean autoRetry = true;

    /**
     * Database handle taken from examStore while a lookup runs in ProcessImageTask.
     */
    public SQLiteDatabase db;
    /**
     * Default preferences, read per frame for the "bShowCS" flag that is stored at imageStats[3].
     */
    public SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    public AppSettings appSettings = new AppSettings(this.context);
    /**
     * Set to true by ProcessImageTask's set-up on the UI thread once processing starts.
     */
    public Boolean processingFlag = Boolean.FALSE;
    public boolean captureRequested;

    /*
       Restart the preview
       pFlag = false for restart
       pFlag = true for switch mode
     */
    public final void restartFocus(boolean pFlag) {
        // Autoboxing gives the shared Boolean.TRUE or Boolean.FALSE constant, which stays
        // reachable, so get() below returns the passed flag.
        final Reference<Boolean> modeRef = new WeakReference<>(pFlag);
        ((A02CameraActivity) context).uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (CameraFinder.enabled) {
                    CameraFinder.enabled = true;
                } else
                    CameraFinder.enabled = false;

                ((A02CameraActivity) AndroidProcessImage2.this.context).setCameraBusy(false);
                Boolean m = modeRef.get();
                // The mode switch happens only when pFlag is true; with false, image mode
                // (CameraFinder.enabled false) clears the shutter and relaunches the external
                // camera, and video mode only clears the busy state.
                if (m != null && m.booleanValue()) {
                    ((A02CameraActivity) AndroidProcessImage2.this.context).changeModeCamera(((A02CameraActivity) AndroidProcessImage2.this.context).findViewById(R.id.imgSwCamera));
                } else if (!CameraFinder.enabled) {
                    ((A02CameraActivity) AndroidProcessImage2.this.context).clearShutterLegacy();
                    ((A02CameraActivity) AndroidProcessImage2.this.context).launchExternalCamera(false);
                }
                modeRef.clear();
            }
        });
        // The UI runnable is already posted when this return happens, so the busy state is cleared
        // even without an open session.
        if (this.captureSession == null || cameraDevice == null) return;

        try {
            updateFlashMode();
            setAutoFocusMode();
            // Setting state 0 lets finishCapture and the normal detection branch in
            // ImageProcessRunnable run again.
            state = 0;
            // A repeating request repeats its trigger on every frame, so CANCEL is sent once
            // without a callback and then replaced by an IDLE request that carries focusCallback.
            // Without the second request, autofocus would be cancelled continuously.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            this.previewRequest = previewRequestBuilder.build();
            captureSession.setRepeatingRequest(previewRequest, null, backgroundHandler);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            this.previewRequest = previewRequestBuilder.build();
            captureSession.setRepeatingRequest(previewRequest, this.focusCallback, backgroundHandler);
        } catch (CameraAccessException e) {
        }
    }

    /**
     * Runs on the ImageReader's callback handler and moves each frame to the background draw
     * handler. The constructor argument is not stored.
     */
    public class PreviewImageListener implements ImageReader.OnImageAvailableListener {

        public PreviewImageListener(TouchToDismissListener touchListener) {
        }

        @Override
        public void onImageAvailable(ImageReader reader) {


            // When no draw handler exists, the frame is not acquired here; the next
            // acquireLatestImage skips to the newest frame anyway.
            if (getmBackgroundImageDrawHandler() != null) {
                getmBackgroundImageDrawHandler()
                    .post(new ImageProcessRunnable(reader, null));
            }
        }

    }
    /**
     * Statistics array shared with CameraFinder calls; this class writes indices 0–3 before each
     * frame call, and writeCaptureLog reads indices 0 and 3 through 7.
     */
    public double[] imageStats = new double[30];
    /**
     * Stops a second runnable from processing while one is running; set after a frame is acquired,
     * cleared when processing ends and also cleared by notifyMessage.
     */
    public boolean imageBusy;

    /**
     * Same "Dortalio" test the constructor repeats; a null appName gives 0.
     */
    private int getExamType() {
        String mode = CameraFinder.appName;
        if (mode != null && mode.equals("Dortalio"))
            return 1;
        else
            return 0;
    }

    /**
     * Counts videoProcessing results of 111; other results leave it unchanged, and it goes back to
     * 0 only when the tenth one triggers finishCapture.
     */
    public int blurStreakCount;

    /**
     * One instance per frame, posted by PreviewImageListener; the second constructor argument is
     * not stored.
     */
    public class ImageProcessRunnable implements Runnable {

        public ImageReader imageReader;

        public ImageProcessRunnable(ImageReader imageReader, TouchToDismissListener touchListener) {
            this.imageReader = imageReader;
        }

        @Override
        public void run() {


            // Marks when frames first arrive for this capture; writeCaptureLog turns it into
            // elapsed time and resets it to 0, so the next frame starts a new measurement.
            if (((A02CameraActivity) context).sensorTimestamp == 0) {
                ((A02CameraActivity) context).sensorTimestamp = System.currentTimeMillis();
            }

            Image image = null;
            try {
                // acquireLatestImage drops any older queued frames, and null means nothing is
                // ready.
                image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                Image.Plane[] planes = image.getPlanes();
                if (planes == null) {
                    return;
                }
                // Returning here still closes the image in finally, but skips the code after the
                // try, so imageBusy keeps the owner's true and the activation listener is not
                // notified.
                if (imageBusy) {
                    return;
                }
                imageBusy = true;

                // Rotation and the legacy scale are refreshed on each frame before the frame bytes
                // are handed to CameraFinder.
                CameraFinder.setRotationImage(swappedDimensions);

                updateLegacyScale(AndroidProcessImage2.this);

                byte[] bytesPlane = planesToBytes(AndroidProcessImage2.this, planes);
                // Width and height are swapped so the size is portrait, matching the view; fitSize
                // is derived from it and the view size, keyed by the user id as a string.
                final Size previewSizeDownScale = new Size(previewSize.getHeight(), previewSize.getWidth());

                int targetWidth = getWidth();
                int targetHeight = getHeight();
                Size targetSize = new Size(targetWidth, targetHeight);
                Size fitSize = ImageTransform.getFitSizeForFile(String.valueOf(userId), previewSizeDownScale, targetSize);
                imageStats[0] = DeviceConfig.densityValue;
                imageStats[1] = fitSize.getWidth();
                imageStats[2] = fitSize.getHeight();
                // "bShowCS" is encoded as 1.0 or −1.0 rather than a boolean so it fits the double
                // array.
                imageStats[3] = sharedPrefs.getBoolean("bShowCS", true) ? 1.0d : -1.0d;

                // state is read once so the branch choice stays fixed even if a callback changes
                // state mid-frame: 3 shows video output, 1 or 2 runs the autofocus display, and
                // any other value runs detection. Only videoProcessing can give a nonzero
                // previewResult.
                int currentState = state;
                int previewResult;

                if (currentState == 3) {
                    CameraFinder.videoShowing(getHolder().getSurface(), previewSize.getWidth(), previewSize.getHeight(), bytesPlane, imageStats, userId);
                    previewResult = 0;
                } else if (currentState != 2 && currentState != 1) {
                    if (CameraFinder.enabled) {
                        // for video mode
                        previewResult = CameraFinder.videoProcessing(getHolder().getSurface(), previewSize.getWidth(), previewSize.getHeight(), bytesPlane, imageStats, examType, userId, FileUtils.getRootPath(context), appSettings.getBlurThresholdForAutoFocus(), appSettings.getBlurThresholdForTakePicture(), appSettings.getDetectionLoop());
                    } else {
                        // for image mode
                        CameraFinder.imageModeShowing(getHolder().getSurface(), previewSize.getWidth(),
                            previewSize.getHeight(), bytesPlane, imageStats, examType, userId, FileUtils.getRootPath(context));
                        previewResult = 0;
                    }
                } else {
                    CameraFinder.autoFocusRunShowing(getHolder().getSurface(), previewSize.getWidth(),
                        previewSize.getHeight(), bytesPlane, imageStats, examType, userId, FileUtils.getRootPath(context));
                    previewResult = 0;
                }

                // 111 is counted only in video mode with state outside 1–3, because every other
                // branch sets previewResult to 0.
                if(previewResult == 111) {

                    blurStreakCount++;
                    // Take the picture after 10 consecutive results of 111
                    if (blurStreakCount == 10) {
                        String[] logMessages = ProcessLogMessages.logMessages;
                        // finishCapture does nothing unless state is 0, but the count is reset
                        // either way.
                        finishCapture();
                        blurStreakCount = 0;
                    }
                }

            } catch (Exception e) {
            } finally {
                if (image != null)
                    image.close();
            }
            // Reached after normal processing and after a caught exception. The listener field is
            // read again on the main thread, so a listener cleared in between is not called.
            imageBusy = false;
            if (mOnCameraActivatedListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        CameraEventListener.OnCameraActivatedListener listener = mOnCameraActivatedListener;
                        if (listener != null)
                            listener.onCameraActivated();
                    }
                });
            }
        }
    }

    /**
     * legacyValueB = previewHeight / displayWidth · cropHeight, and legacyValueA = that ·
     * cropWidth / cropHeight. For a preview height of 1920, a display width of 1080 and a 500×700
     * crop, B = 1244.4 and A = 888.9. The double cast keeps the division from truncating.
     */
    public static void updateLegacyScale(AndroidProcessImage2 image) {
        int width = ((WindowManager) image.getContext().getSystemService("window")).getDefaultDisplay().getWidth();
        DeviceConfig.legacyValueA = (DeviceConfig.legacyValueB = (double) image.previewSize.getHeight() / width * image.cropRect.height())
                * (image.cropRect.width() / image.cropRect.height());
    }

    /**
     * Flattens YUV_420_888 planes into one array, Y first. For a U pixel stride of 1 the chroma is
     * written twice: V/U interleaved, then U/V interleaved. A 4×4 frame with 16 Y and 4+4 chroma
     * bytes gives 16 + 8 + 8 = 32 bytes. Any other stride copies Y, V and U as they are.
     */
    public static byte[] planesToBytes(AndroidProcessImage2 thiz, Image.Plane[] planes) {
        ByteBuffer planeY = planes[0].getBuffer();
        ByteBuffer planeU = planes[1].getBuffer();
        ByteBuffer planeV = planes[2].getBuffer();

        ByteBuffer arr = null;
        if (planes[1].getPixelStride() == 1) {
            // 出力
            int buffer0_size = planeY.capacity();
            int buffer2_size = planeV.capacity();
            int buffer1_size = planeU.capacity();
            // Sized as Y + 2·(U+V): each interleaved buffer holds U+V bytes, which exactly fits
            // 2·U entries when the U and V planes are the same size.
            int argh = buffer0_size + (buffer2_size + buffer1_size) * 2;
            arr = ByteBuffer.allocate(argh);

            int buffer2_1_size = planeU.capacity() + planeV.capacity();
            ByteBuffer buffer1 = ByteBuffer.allocate(buffer2_1_size);
            ByteBuffer buffer2 = ByteBuffer.allocate(buffer2_1_size);

            // The loop reads V with U's index, so the V plane must be at least as large as U.
            // Absolute puts leave each buffer's position at 0, so the puts below copy each whole
            // buffer.
            for (int i = 0; i < planeU.capacity(); i++) {
                buffer1.put(2 * i, planeU.get(i));
                buffer2.put(2 * i, planeV.get(i));

                buffer1.put(2 * i + 1, planeV.get(i));
                buffer2.put(2 * i + 1, planeU.get(i));
            }
            arr.put(planeY);
            arr.put(buffer2);
            arr.put(buffer1);
        } else {
            int buffer0_size = planeY.capacity();
            int buffer1_size = planeU.capacity();
            int buffer2_size = planeV.capacity();
            arr = ByteBuffer.allocate(buffer0_size + buffer1_size + buffer2_size);

            // 出力
            arr.put(planeY);
            arr.put(planeV);
            arr.put(planeU);
        }
        // arr was allocated with allocate, so array() returns its whole backing store, sized to
        // exactly the bytes written.
        return arr.array();
    }

    public static final int ZERO = 0;

    /**
     * Processes the captured sheet in the background and publishes progress 20–100. Its result
     * fields and the outer view's status fields are what CaptureResultTask receives in
     * onPostExecute. onPreExecute must finish the UI set-up before processImage runs.
     */
    public class ProcessImageTask extends AsyncTask<String, Integer, String> {
        public final Context appContext;
        public ExamStore examStore;
        /**
         * Code returned by CameraFinder.imageProcessing: 3 leads to OCR and lookup, 10, 21 and 22
         * are reported as ERR0004, and 23–25 map to named capture statuses.
         */
        public int resultCode = ZERO;
        public File tiffFile = null;
        public File binaryJpegFile = null;
        public File answerJpegFile = null;
        /**
         * Status returned when the combined code image is written for app_Cd "3".
         */
        public int chumoshiStatus = 0;
        public File outputFile = null;
        /**
         * Passed to imageProcessing: [0] is the result directory, [1] is the file-name prefix of
         * detail images deleted before each run, and [2] is "1" or "0" from
         * CameraFeatures.isFeatureEnabled.
         */
        public String[] resultPaths = new String[3];
        public String[] detailPaths = new String[5];

        public final AndroidProcessImage2 outer = AndroidProcessImage2.this;
        public final A02CameraActivity activity;

        /**
         * The context must be an A02CameraActivity; the cast throws otherwise.
         */
        public ProcessImageTask(Context context) {
            this.appContext = context;
            this.activity = (A02CameraActivity) context;
        }

        @Override
        public void onPreExecute() {
            // The capture callbacks start this task off the UI thread, so the set-up runs on the
            // UI thread and processImage waits until it is done.
            FutureTask<Void> setUp = new FutureTask<Void>(new Runnable() {
                @Override
                public void run() {
                    DeviceConfig.hasCamera = true;
                    // The ExamStore is picked by "app_Cd" and opened here, so processImage can
                    // check isFileAvailable on it later.
                    examStore = AppUtils.openDatabase(appContext, SessionUtil.getStringPref("app_Cd"));

                    ((A02CameraActivity) appContext).evDarkImage.setVisibility(View.INVISIBLE);
                    ((A02CameraActivity) appContext).cameraOverlay.setBackgroundResource(R.color.A02CameraWhite);
                    ((A02CameraActivity) appContext).cameraOverlay.setVisibility(View.VISIBLE);

                    ((A02CameraActivity) appContext).pageNumber = 3;
                    // screen A0211
                    ErrorReporter.report(appContext, ErrorReporter.EventCode.A0211.ordinal(), 0, 0);
                    processingFlag = true;
                    ((A02CameraActivity) appContext).menuDisabled = true;

                    ((A02CameraActivity) appContext).processView.setVisibility(View.VISIBLE);

                    // The animated pencil icon is shown only for app_Cd "2".
                    if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                        ((A02CameraActivity) appContext).pencilIcon.setVisibility(View.VISIBLE);
                        ((AnimationDrawable) ((A02CameraActivity) appContext).pencilIcon.getBackground()).start();
                    }

                    ((A02CameraActivity) appContext).circleProgress.setVisibility(View.VISIBLE);
                    ((A02CameraActivity) appContext).progressBar.setProgress(0);
                    ((A02CameraActivity) appContext).progressBar.setVisibility(View.VISIBLE);
                    ((A02CameraActivity) appContext).percentText.setText("0%");
                    ((A02CameraActivity) appContext).percentText.setVisibility(View.VISIBLE);

                    ((A02CameraActivity) appContext).submissionButton.setEnabled(false);

                    ((A02CameraActivity) appContext).updateShutterState(2);
                    ((A02CameraActivity) appContext).shutterButton.setEnabled(false);
                    ((A02CameraActivity) appContext).switchCameraView.setEnabled(false);
                    ((A02CameraActivity) appContext).cameraStateManager.disableForLoading();
                    ((A02CameraActivity) appContext).clearShutterView();

                    resultCode = ZERO;
                    SharedPreferences settings_Time = appContext.getSharedPreferences("user_infor", 0);
                    // usedTimeMs comes from the "UsedTime" preference, defaults to now + 20 s, and
                    // is kept at no less than 16000. The first run forces 16000 and clears
                    // "firstrun" with a synchronous commit.
                    usedTimeMs = settings_Time.getLong("UsedTime", System.currentTimeMillis() + 1000 * 20);
                    if (usedTimeMs < 16000) usedTimeMs = 16000;
                    boolean firstRun = ((A02CameraActivity) appContext).firstTakePhotoPrefs.getBoolean("firstrun", true);
                    if (firstRun) {
                        ((A02CameraActivity) appContext).firstTakePhotoPrefs.edit().putBoolean("firstrun", false).commit();
                        usedTimeMs = 16000;
                    }
                    startTimeMs = System.currentTimeMillis();

                    UserDao userDao2 = null;
                    userDao2 = new UserDao(appContext);
                    userDao2.open();
                    UserRecord existUser = userDao2.findById(SessionUtil.getLongPref("user_Id"));
                    // A missing user record throws here, inside the set-up runnable, and surfaces
                    // as the RuntimeException from get().
                    userId = (int) existUser.userId;
                    userDao2.dbHelper.close();

                    // Pick the size parameters for the export photo size
                    int[] enhanceSize = new int[4];
                    // The row is chosen by how many leading thresholds the export area exceeds.
                    // Starting from row 0, each exceeded threshold lp moves to row lp + 1, and the
                    // first one not exceeded stops the scan. With thresholds t0 < t1 and an area
                    // between them, row 1 is used.
                    int hWValue = appSettings.getHeightExportPhoto() * appSettings.getWidthExportPhoto();
                    for (int lp = 0; lp < DeviceConfig.sizeTableA[0].length; lp++) enhanceSize[lp] = DeviceConfig.sizeTableA[0][lp];//Default
                    for (int lp = 0; lp < DeviceConfig.sizeThresholds.length; lp++) {
                        if (hWValue > DeviceConfig.sizeThresholds[lp]) {
                            // Rows must have at most four entries; the bound comes from row lp
                            // while the values are copied from row lp + 1.
                            for (int lpI = 0; lpI < DeviceConfig.sizeTableA[lp].length; lpI++) enhanceSize[lpI] = DeviceConfig.sizeTableA[lp + 1][lpI];
                        } else break;
                    }

                    AppUtils.logTag = FileUtils.getFilePath(appContext, "cornnerstonesCascade.xml");
                    AppUtils.cacheDirPath = FileUtils.getFilePath(appContext, "Triangle.xml");

                    // If getDefaultSharedPreferences throws, sharePre stays null and the
                    // getBoolean below throws, which ends onPreExecute with a RuntimeException.
                    SharedPreferences sharePre = null;
                    try {
                        sharePre = PreferenceManager.getDefaultSharedPreferences(appContext);
                    } catch (Exception s) {
                    }

                    // enhanceSize[3] goes in the seventh position, after a fixed 0; "photoMode"
                    // defaults to true when unset.
                    CameraFinder.setParamater(enhanceSize[0], enhanceSize[1], enhanceSize[2], AppUtils.logTag, AppUtils.cacheDirPath, 0, enhanceSize[3], userId, sharePre.getBoolean("photoMode", true), SessionUtil.getDeviceType());
                }
            }, null);
            ((A02CameraActivity) appContext).runOnUiThread(setUp);
            try {
                setUp.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String doInBackground(String... params) {
            return processImage();
        }

        /**
         * Returns "Executed" after publishing 100, or "None executed" when stitching fails.
         * onPostExecute runs in both cases, and the status fields are only assigned on the path
         * that reaches 100.
         */
        public String processImage() {
            ((A02CameraActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted asynchronously, so processing below may start before the camera has
                    // closed.
                    if (EnumSupport.isGooglePlayChannel() == true)
                        closeCamera();
                }
            });


            // Codes are reset to their defaults before OCR; branches that do not recognize a value
            // leave these defaults in place.
            resultCode = 0;
            sheetId = "0000";
            numberCode = "0000";
            pageCode = "00";
            resultPaths[0] = FileUtils.getFilePath(appContext, "ImageResult");
            resultPaths[1] = "err0004_details_img-";
            resultPaths[2] = (CameraFeatures.isFeatureEnabled(appContext)) ? "1" : "0";
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return s.startsWith(resultPaths[1]);
                }
            };

            // listFiles returns null when the directory is missing or unreadable; this loop is
            // outside the try, so that case propagates out of doInBackground.
            File[] dir = new File(resultPaths[0]).listFiles(filter);
            for (File f : dir) {
                FileUtils.deleteFile(f.getPath());
            }

            // The OCR image paths stored by the previous run are deleted and the map is cleared,
            // so only this run's paths remain when a failure is shown.
            for (Object o : CameraEventListener.values.values()) {
                final String prev = (String) o;
                FileUtils.deleteFile(prev);
            }
            CameraEventListener.values.clear();

            String currentMessage;
            try {
                // Init things
                {
                    // Each list gets an index 0 placeholder, because the OCR steps below replace
                    // index 0 with set(0, …).
                    if (CameraFinder.fileNamesStitching.size() <= 0)
                        CameraFinder.fileNamesStitching.add("0000");
                    if (CameraFinder.fileNamesAnswer.size() <= 0)
                        CameraFinder.fileNamesAnswer.add("0000");
                    if (CameraFinder.fileNamesPages.size() <= 0)
                        CameraFinder.fileNamesPages.add("00");
                }

                // Stitching runs only for panorama in image mode; a nonzero result returns at once
                // without progress 100 or a captureStatus.
                if (appSettings.isBPanorama() && !CameraFinder.enabled) {
                    int sResult = CameraFinder.imageStitching(CameraFinder.fileNamesSheet.get(0), FileUtils.getRootPath(context), true, false);

                    CameraFinder.addImageFileNameStitching("", false);
                    if (sResult != 0) {
                        return "None executed";
                    }
                }

                UserDao userDao2 = null;
                userDao2 = new UserDao(appContext);
                userDao2.open();
                UserRecord existUser = userDao2.findById(SessionUtil.getLongPref("user_Id"));
                userId = (int) existUser.userId;
                userDao2.close();

                // m is 0 when isExamType is true, 1 for "Dortalio", and 2 otherwise; with 0, the
                // paper type detected below decides appName.
                int m = appSettings.isExamType() ? 0 : ("Dortalio".equals(CameraFinder.appName)) ? 1 : 2;

                publishProgress(20);


                // Fills processResults: indices 2–6 are read as corner values and a count, 17 as
                // the scale, and 20 for results 21 and 3.
                resultCode = CameraFinder.imageProcessing(CameraFinder.fileNamesSheet.get(0), m, userId, FileUtils.getRootPath(appContext), processResults, resultPaths, detailPaths);

                publishProgress(40);

                double topLeftSkewned = processResults[2];
                double topRightSkewned = processResults[3];
                double bottomRightSkewned = processResults[4];
                double bottomLeftSkewned = processResults[5];
                double cornerCnt = processResults[6];

                // The long cast truncates before storing, so 1.9 becomes 1.0.
                double scaleBox = (long) processResults[17];

                DeviceConfig.scaleFactor = scaleBox;
                if (scaleBox == 0) {
                    String[] logMessages = ProcessLogMessages.logMessages;
                    String s120 = logMessages[20];
                    String s121 = logMessages[21];
                    String s122 = logMessages[22];
                    String s123 = logMessages[23];
                } else if (scaleBox == 1) {
                    String[] logMessages = ProcessLogMessages.logMessages;
                }
                String[] logMessages = ProcessLogMessages.logMessages;
                currentMessage = logMessages[24];
                currentMessage = logMessages[25];
                currentMessage = logMessages[26];
                currentMessage = logMessages[27];
                currentMessage = logMessages[28];
                currentMessage = logMessages[29];
                currentMessage = logMessages[30];

                // Determine the exam mode from the detected paper type
                if (m == 0) {
                    int typeExamPaper = CameraFinder.getExamPaperType();

                    // A detected paper type of 1 gives "Dortalio"; any other type gives "Mock".
                    String mode = (typeExamPaper != 1) ? "Mock" : "Dortalio";

                    CameraFinder.appName = mode;
                }
                // Codes 21, 10 and 22 only file an ERR0004 report here; they then reach the final
                // else, where captureStatus becomes "NC".
                if (resultCode == 21) {

                    double dSkew = processResults[20];
                    String mess = "Detect answer paper error";
                    ErrorReporter.screenId = "A02-1";
                    ErrorReporter.errorCode = "ERR0004";
                    ErrorReporter.eventMessage = mess;
                    // screen AAA
                    ErrorReporter.report(appContext, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                }


                if (resultCode == 10) {

                    String mess = "Detect answer paper error";
                    ErrorReporter.screenId = "A02-1";
                    ErrorReporter.errorCode = "ERR0004";
                    ErrorReporter.eventMessage = mess;
                    ErrorReporter.report(appContext, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                }

                if (resultCode == 22) {

                    String mess = "Detect answer paper error(angle check))";
                    ErrorReporter.screenId = "A02-1";
                    ErrorReporter.errorCode = "ERR0004";
                    ErrorReporter.eventMessage = mess;
                    ErrorReporter.report(appContext, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
                }
                publishProgress(60);
                if ((resultCode) == 3) {
                    double err_result = processResults[20];
                    currentMessage = logMessages[31];
                    // app_Cd "2" reads one combined image: characters 0–15 are the number code,
                    // 16–17 the page code, and 18 onward the sheet id. For a 22-character result,
                    // pageCode is its 17th and 18th characters and sheetId its last four. A result
                    // shorter than 16, including the "0000" fallback, keeps every default.
                    if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                        currentMessage = logMessages[31];
                        String sourcefile = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + ".bmp";
                        CameraFinder.writeShozemiComplexNumberCodeImage(sourcefile);
                        recognizedText = AppUtils.recognizeDigitsWithConfidence(appContext, sourcefile, true, 22);
                        if (recognizedText == null || recognizedText.length() <= 0) {

                            recognizedText = "0000";
                        }
                        {
                            // One image holds all three codes, so its path is stored under all
                            // three keys and is deleted by the next run.
                            CameraEventListener.values.put("last_ocr_number_code_image_path_key", sourcefile);
                            CameraEventListener.values.put("last_ocr_sheet_id_image_path_key", sourcefile);
                            CameraEventListener.values.put("last_ocr_page_code_image_path_key", sourcefile);
                        }
                        if (recognizedText.length() >= 16) {
                            numberCode = recognizedText.substring(0, 16);
                        }
                        if (recognizedText.length() >= 18) {
                            pageCode = recognizedText.substring(16, 18);
                        }
                        if (recognizedText.length() > 18) {
                            sheetId = recognizedText.substring(18);
                        }
                        CameraFinder.fileNamesStitching.set(0, numberCode);
                        CameraFinder.fileNamesPages.set(0, pageCode);
                        CameraFinder.fileNamesAnswer.set(0, sheetId);
                    } else if (!"3".equals(SessionUtil.getStringPref("app_Cd"))) {
                        // For app_Cd values other than "2" and "3", only "1" reads a four-digit
                        // sheet id; any other value uses the fixed sheet id "2929".
                        if ("1".equals(SessionUtil.getStringPref("app_Cd"))) {
                            String sheetIdImagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_sheet_id.bmp";
                            CameraFinder.writeSheetIdImage(sheetIdImagePath);
                            sheetId = AppUtils.recognizeDigits(appContext, sheetIdImagePath, 4);
                            if (null == sheetId || sheetId.length() <= 0) {
                                sheetId = "0000";
                            }
                            CameraEventListener.values.put("last_ocr_sheet_id_image_path_key", sheetIdImagePath);
                        } else {
                            sheetId = "2929";
                        }

                        CameraFinder.fileNamesAnswer.set(0, sheetId);

                        currentMessage = logMessages[31];
                        String numberCodeImagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + ".bmp";
                        // The number-code image is written with the sheet id just chosen, and 16
                        // digits are requested.
                        CameraFinder.writeNumberCodeImage(numberCodeImagePath, sheetId);
                        numberCode = AppUtils.recognizeDigits(appContext, numberCodeImagePath, 16);
                        if (null == numberCode || numberCode.length() <= 0) {
                            numberCode = "0000";
                        }
                        CameraEventListener.values.put("last_ocr_number_code_image_path_key", numberCodeImagePath);

                        CameraFinder.fileNamesStitching.set(0, numberCode);

                        // The page code is read by OCR only for sheet id "5555"; "2929" and "3333"
                        // fix it to "11", and other ids keep "00".
                        if ("5555".equals(sheetId)) {
                            String pageImagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_page_code.bmp";
                            CameraFinder.writePagesImage(pageImagePath);
                            pageCode = AppUtils.recognizeDigits(appContext, pageImagePath, 2);

                            if (null == pageCode || pageCode.length() <= 0) {
                                pageCode = "00";
                            }
                            CameraEventListener.values.put("last_ocr_page_code_image_path_key", pageImagePath);

                            CameraFinder.fileNamesPages.set(0, pageCode);
                        } else if ("2929".equals(sheetId) || "3333".equals(sheetId)) {
                            pageCode = "11";
                            CameraFinder.fileNamesPages.set(0, pageCode);
                        }
                    } else {
                        currentMessage = logMessages[31];
                        String sstitchingFileName = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + ".bmp";
                        // app_Cd "3" reads one image with 15 or 16 digits. Fifteen digits split
                        // into a 13-digit number code and a 2-digit page code with sheet id
                        // "0000". Sixteen digits become the number code, with page "11" and sheet
                        // "2929". Any other length keeps the defaults.
                        chumoshiStatus = CameraFinder.writeChumoshiComplexNumberCodeImage(sstitchingFileName);
                        recognizedText = AppUtils.recognizeDigits(appContext, sstitchingFileName, 15, 16);
                        if (recognizedText == null || recognizedText.length() <= 0) {

                            recognizedText = "0000";
                        }
                        {
                            CameraEventListener.values.put("last_ocr_number_code_image_path_key", sstitchingFileName);
                            CameraEventListener.values.put("last_ocr_sheet_id_image_path_key", sstitchingFileName);
                            CameraEventListener.values.put("last_ocr_page_code_image_path_key", sstitchingFileName);
                        }

                        if (recognizedText.length() == 15) {
                            numberCode = recognizedText.substring(0, 13);
                            pageCode = recognizedText.substring(13, 15);
                            sheetId = "0000";
                        } else if (recognizedText.length() == 16) {
                            numberCode = recognizedText;
                            pageCode = "11";
                            sheetId = "2929";
                        }
                        CameraFinder.fileNamesStitching.set(0, numberCode);
                        CameraFinder.fileNamesPages.set(0, pageCode);
                        CameraFinder.fileNamesAnswer.set(0, sheetId);
                    }
                    currentMessage = logMessages[32];
                    // app_Cd "2" writes one colour JPEG and "3" writes two, a binary one and an
                    // answer one; other values write none here.
                    if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                        String binaryImagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_binary.jpg";
                        CameraFinder.writeColorJpegImage(binaryImagePath);
                        binaryJpegFile = new File(binaryImagePath);
                        binaryJpegFile.exists();
                    } else if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
                        String binaryImagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_binary.jpg";
                        CameraFinder.writeColorJpegImage(binaryImagePath);
                        binaryJpegFile = new File(binaryImagePath);
                        String answerImagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_answer.jpg";
                        CameraFinder.writeColorJpegImageAnswer(answerImagePath);
                        answerJpegFile = new File(answerImagePath);
                    }
                    currentMessage = logMessages[33];
                    publishProgress(80);

                    // For app_Cd other than "2": a 13-digit code under "3" gets a TIFF file, and
                    // everything else gets a binary PNG in outputFile. Under "2", outputFile and
                    // tiffFile stay null.
                    if (!"2".equals(SessionUtil.getStringPref("app_Cd"))) {
                        if ("3".equals(SessionUtil.getStringPref("app_Cd")) && numberCode.length() == 13) {
                            tiffFile = CameraFeatures.createTiffFile();
                        } else {
                            outputFile = CameraFeatures.createBinaryPngFile();
                        }
                    }

                    // Neither an existing output file nor a successful export
                    if ((!"0".equals(SessionUtil.getStringPref("app_Cd")) && !"1".equals(SessionUtil.getStringPref("app_Cd")) || !outputFile.exists())
                            && (!"2".equals(SessionUtil.getStringPref("app_Cd")) || !binaryJpegFile.exists())
                            && !CameraFeatures.isFilesReady(numberCode, binaryJpegFile, answerJpegFile, tiffFile, outputFile)) {
                        // A missing JPEG is reported as "jpeg_save_failed"; any other missing
                        // output as "NC".
                        if ("2".equals(SessionUtil.getStringPref("app_Cd")) && !binaryJpegFile.exists()
                                || "3".equals(SessionUtil.getStringPref("app_Cd")) && (!binaryJpegFile.exists() || !answerJpegFile.exists())) {
                            captureStatus = "jpeg_save_failed";
                        } else {
                            captureStatus = "NC";
                        }
                    } else if (numberCode != null) {
                        // Under "3", a 13-digit code whose TIFF header fails the check gets
                        // "tiff_header_invalid" and the file is deleted; a valid TIFF falls to the
                        // final else below.
                        if ("3".equals(SessionUtil.getStringPref("app_Cd"))
                                && numberCode.length() == 13 && !AppUtils.isTiffFile(tiffFile)) {
                            captureStatus = "tiff_header_invalid";
                            tiffFile.delete();
                        } else if (numberCode.length() == 16 && !"3".equals(SessionUtil.getStringPref("app_Cd"))) {
                            captureStatus = "OK";
                            if (!examStore.isFileAvailable()) {
                                verifyStatus = "NFDB";
                            } else {
                                examStore.open();
                                db = examStore.getDatabase();
                                if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                                    decodedResult = examStore.getTangenNameBySheet(numberCode, sheetId, db);
                                } else {
                                    decodedResult = examStore.getNorvivelTangenName(numberCode, db);
                                }
                                if (decodedResult != null && !decodedResult.equals("")) {
                                    if ("2929".equals(sheetId)) {
                                        verifyStatus = "OK";
                                        verifyStatus = "OK";
                                        examDetail = examStore.getNorvivelSpeakingFlag(numberCode, db);
                                    } else {
                                        if (CameraFeatures.isSpecialCode(sheetId)) {
                                            pageCheckValue = examStore.getShoTotalPage(numberCode, db);
                                        } else {
                                            pageCheckValue = examStore.getNorvivelTotalPage(numberCode, db);
                                        }
                                        // The page check drops the first character of pageCode:
                                        // "07" compares "7" with the stored total, and "12"
                                        // compares "2".
                                        if (pageCode.substring(1, pageCode.length()).equals(pageCheckValue)) {
                                            verifyStatus = "OK";
                                            examDetail = examStore.getNorvivelSpeakingFlag(numberCode, db);
                                        } else {
                                            verifyStatus = "NG";
                                        }
                                    }
                                } else {
                                    verifyStatus = "NG";
                                }
                                examStore.close();
                            }
                        } else if (numberCode.length() != 13 && numberCode.length() != 16) {
                            captureStatus = "NG";
                        } else {
                            captureStatus = "OK";
                            if (!examStore.isFileAvailable()) {
                                verifyStatus = "NFDB";
                            } else {
                                examStore.open();
                                db = examStore.getDatabase();
                                decodedResult = examStore.getTangenName(numberCode, db);
                                if (decodedResult != null && !decodedResult.equals("")) {
                                    pageCheckValue = examStore.getTotalPage(numberCode, db);
                                    if (pageCode.substring(1, pageCode.length()).equals(pageCheckValue)) {
                                        verifyStatus = "OK";
                                        examDetail = examStore.getSpeakingFlag(numberCode, db);
                                    } else {
                                        verifyStatus = "NG";
                                    }
                                } else {
                                    verifyStatus = "NG";
                                }
                                examStore.close();
                            }
                        }
                    } else {
                        captureStatus = "NC";
                    }
                } else {
                    // Result codes other than 3, 23, 24 and 25, including the reported 10, 21 and
                    // 22, all give "NC".
                    if (resultCode == 23) {
                        captureStatus = "bad_alloc";
                    } else if (resultCode == 24) {
                        captureStatus = "start_coordinate_is_not_gray";
                    } else if (resultCode == 25) {
                        captureStatus = "low_brightness_image";
                    } else {
                        captureStatus = "NC";
                    }
                }
            } catch (Exception e) {
                // An exception ends processing early, but the task still reports 100% and
                // "Executed". captureStatus is set to "NC".
                captureStatus = "NC";
            }
            publishProgress(100);
            return "Executed";
        }

        /**
         * Runs on the UI thread with the single value passed to publishProgress.
         */
        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            ((A02CameraActivity) appContext).progressBar.setProgress(values[0]);
            ((A02CameraActivity) appContext).percentText.setText(values[0] + "%");
        }

        /**
         * The task passes itself to CaptureResultTask on uiHandler, so that task can read this
         * task's files and codes.
         */
        @Override
        public void onPostExecute(String result) {
            ((A02CameraActivity) appContext).uiHandler.post(new CaptureResultTask(ProcessImageTask.this));
        }
    }

    /**
     * Recapture is offered only when isGooglePlayChannel is false and video mode is on. With a
     * network, an ErrorReportDialog is shown and the preview restarts when it is dismissed.
     * Without one, a confirm dialog is shown with a message chosen by app_Cd "3" versus other, and
     * by Play channel, recapture or plain.
     */
    public void showErrorDialog(final int dialogType) {

        boolean bReCapture = false;
        if ((EnumSupport.isGooglePlayChannel() == true)  || (CameraFinder.enabled == false)) bReCapture = false;
        else bReCapture = true;

        if (SessionUtil.isNetworkAvailable(context)) {
            final ErrorReportDialog er = new ErrorReportDialog((A02CameraActivity) context, bReCapture);
            er.requestWindowFeature(Window.FEATURE_NO_TITLE);
            er.show();
            er.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any dialog that is not an ErrorReportDialog restarts with false, so the
                    // camera mode is not switched.
                    boolean k = false;
                    if (dialog instanceof ErrorReportDialog) {
                        k = ((ErrorReportDialog) dialog).canCancel;
                    }
                    restartFocus(k);
                }

            });
            er.setCancelable(false);
        } else {

            try {
                String s = null;
                if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
                    if (EnumSupport.isGooglePlayChannel() == true) {
                        s = getContext().getString(R.string.txt_error_message_chu_moshi_and_suggest_manual);
                    } else if (bReCapture) {
                        s = getContext().getString(R.string.txt_error_message_chu_moshi_and_switch_manual);
                    } else {
                        s = getContext().getString(R.string.txt_error_message_chu_moshi);
                    }
                } else {
                    if (EnumSupport.isGooglePlayChannel() == true) {
                        s = getContext().getString(R.string.txt_error_message_and_suggest_manual);
                    } else if (bReCapture) {
                        s = getContext().getString(R.string.txt_error_message_and_switch_manual);
                    } else {
                        s = getContext().getString(R.string.txt_error_message);
                    }
                }

                // One listener serves both buttons. It reports ERR0002 under screen "A02-3" for
                // dialogType 2 and "A02-2" otherwise, and switches camera mode only on the
                // positive button in video mode when isGooglePlayChannel is false.
                DialogInterface.OnClickListener d1 =  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                        String screenId;
                        if (dialogType == 2) {
                            screenId = "A02-3";
                        } else {
                            screenId = "A02-2";
                        }
                        errorReporter.handleError("ERR0002", null, context, screenId, "");
                        new app.exam.ui.dialog.ErrorReporter(errorReporter.lastMessage, (A02CameraActivity) context, 1, null);
                        } catch (AppException e) {
                            e.printStackTrace();
                        }

                        ((A02CameraActivity) AndroidProcessImage2.this.context).setCameraBusy(false);

                        if (!EnumSupport.isGooglePlayChannel() && CameraFinder.enabled && which == DialogInterface.BUTTON_POSITIVE) {
                            ((A02CameraActivity) AndroidProcessImage2.this.context).changeModeCamera(((A02CameraActivity) AndroidProcessImage2.this.context).findViewById(R.id.imgSwCamera));
                        } else if (CameraFinder.enabled == false) {
                            ((A02CameraActivity) AndroidProcessImage2.this.context).clearShutterLegacy();
                            ((A02CameraActivity) AndroidProcessImage2.this.context).launchExternalCamera(false);
                        }
                        ((A02CameraActivity) context).scheduleHelpDialog();
                    }
                };

                // The cancel button and its listener are passed only when recapture is offered;
                // otherwise null is passed for both.
                DialogUtils.showConfirm(this.context, null, s, getContext().getString(R.string.ok), d1, bReCapture ? getContext().getString(R.string.cancel) : null, bReCapture ? d1 : null);
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                // On the offline path, restartFocus(false) runs whether or not building or showing
                // the dialog threw.
                restartFocus(false);
            }
        }
    }
    /**
     * Capture timing set in onPreExecute: usedTimeMs comes from a preference with a 16000 floor,
     * and startTimeMs is the task start time.
     */
    public long usedTimeMs = 0;
    public long startTimeMs = 0;
    /**
     * OCR results, reset to "0000", "0000" and "00" at the start of each processImage and copied
     * into DeviceConfig by showCameraError for reasons 1 and 2.
     */
    public String numberCode = "";
    public String sheetId = "";
    public String pageCode = "";
    public String examDetail = "";
    public String recognizedText = "";
    /**
     * DIALOG_MODE_NORMAL or DIALOG_MODE_RECAPTURE, set by showCameraError and read when its alert
     * button is clicked.
     */
    public int dialogMode = DIALOG_MODE_NORMAL;
    private static final int DIALOG_MODE_NORMAL = 1;

    private static final int DIALOG_MODE_RECAPTURE = 2;
    /**
     * Page count string read from ExamStore and compared with pageCode after its first character
     * is dropped.
     */
    public String pageCheckValue = null;
    public String decodedResult;
    /**
     * Filled by CameraFinder.imageProcessing; indices 2–6, 17 and 20 are read by processImage.
     */
    public double[] processResults = new double[30];
    /**
     * One of "OK", "NG", "NC", "jpeg_save_failed", "tiff_header_invalid", "bad_alloc",
     * "start_coordinate_is_not_gray" or "low_brightness_image". It is not cleared between runs, so
     * a run that returns early keeps the previous value.
     */
    public String captureStatus;
    /**
     * "OK", "NG" or "NFDB", set only on the lookup paths; other paths leave the previous run's
     * value.
     */
    public String verifyStatus;
    public app.exam.error.ErrorReporter errorReporter = new app.exam.error.ErrorReporter();
    /**
     * Acts only when state is 0, so frames arriving during autofocus or after a capture do not
     * trigger a second picture. takePicture runs only if the log write succeeded; exceptions from
     * either step stop the capture without a report.
     */
    public void finishCapture() {
        if (state != 0) {
            return;
        }

        SessionUtil.updateCameraStatus(context, currentEv);

        String[] logMessages = ProcessLogMessages.logMessages;
        // screen A02A3
        ErrorReporter.report(context, ErrorReporter.EventCode.A02A3.ordinal(), 0, 0);
        try {
            if (this.writeCaptureLog()) {
                takePicture();
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Appends one block to system_log.txt and returns true. On an IOException it returns false
     * before resetting sensorTimestamp, and finishCapture then skips takePicture. sensorTimestamp
     * is turned from the start time in milliseconds into elapsed milliseconds divided by 1000.
     */
    public final boolean writeCaptureLog() {
        ((A02CameraActivity) context).sensorTimestamp = (System.currentTimeMillis() - ((A02CameraActivity) context).sensorTimestamp) / 1000;
        String FILENAME = "system_log.txt";
        try {
            FileWriter fw = new FileWriter(FileUtils.getFilePath(context, FILENAME), true);
            PrintWriter printWriter = new PrintWriter(fw);
            // "#.##" prints at most two decimals and drops trailing zeros: 12.0 prints as "12" and
            // 60.784 as "60.78".
            DecimalFormat df = new DecimalFormat("#.##");
            printWriter.println();
            printWriter.println("***************************");
            printWriter.println("Log Time: " + TimeUtils.formatNow());
            printWriter.println("Used time for capture picture: " + df.format(((A02CameraActivity) context).sensorTimestamp) + " seconds");
            printWriter.println((CameraFinder.enabled) ? "Capture type: Video mode (automatic)" : "Capture type: Image mode (manual)");
            printWriter.println("Camera focus mode: " + getCaptureRequest().get(CaptureRequest.CONTROL_MODE));
            printWriter.println("Picture size (H,W) pixel: " + previewSize.getHeight() + "," + previewSize.getWidth());
            printWriter.println("Blur level: " + df.format(imageStats[0]));
            // Contrast is (imageStats[3] − imageStats[7]) as a share of 255: 200 and 45 give
            // 155·100/255 = 60.78.
            printWriter.println("Contrast level (%): " + df.format((imageStats[3] - imageStats[7]) * 100. / 255.)); // show % contrast
            printWriter.println("Pan (degree): " + df.format(imageStats[4]));
            printWriter.println("Tilt (degree): " + df.format(imageStats[5]));
            printWriter.println("Rotation (degree): " + df.format(imageStats[6]));
            printWriter.println("Blur level threshold for take picture: " + df.format(appSettings.getBlurThresholdForTakePicture()));
            printWriter.println("Blur level threshold for run focus: " + df.format(appSettings.getBlurThresholdForAutoFocus()));
            printWriter.println("Consecutive detection loop: " + Integer.toString(appSettings.getDetectionLoop()));
            printWriter.close();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        ((A02CameraActivity) context).sensorTimestamp = 0;
        return true;
    }
    /**
     * Notified on the main thread after each processed frame; the field is read again when the
     * post runs.
     */
    public CameraEventListener.OnCameraActivatedListener mOnCameraActivatedListener = null;

    @Override
    public void setOnCameraActivatedListener(CameraEventListener.OnCameraActivatedListener listener) {
        this.mOnCameraActivatedListener = listener;
    }
    /**
     * Called with the captured file name. It runs only while state is 3 or lower, then sets 4 so
     * repeats are ignored until restartFocus sets 0. It stops and aborts the preview captures,
     * marks currentEv with −1000, stores the name at index 0 of fileNamesSheet and starts
     * ProcessImageTask.
     */
    @Override
    public void notifyMessage(String message) {
        if (state > 3) {
            return;
        }

        state = 4;

        try {
            CameraCaptureSession session = this.captureSession;
            if (null != session) {
                session.stopRepeating();
                this.captureSession.abortCaptures();
            }
        } catch (CameraAccessException ex) {
            // A CameraAccessException returns with state already 4, so no task starts and later
            // calls are ignored until the preview is restarted.
            return;
        }
        new AnalyticsReporter(context).sendScreenEvent(AnalyticsReporter.getScreenName((Activity) this.context), "takePhoto", "", 0);
        currentEv = -1000.0d;

        final String[] logMessages = ProcessLogMessages.logMessages;
        String currentMessage = logMessages[18];

        {
            // processImage and the stitching step read index 0, so the newest capture replaces the
            // old one rather than being added after it.
            if (CameraFinder.fileNamesSheet.size() <= 0)
                CameraFinder.fileNamesSheet.add(message);
            else
                CameraFinder.fileNamesSheet.set(0, message);
        }

        currentMessage = logMessages[19];

        if (((A02CameraActivity) context).progressDialog != null && ((A02CameraActivity) context).progressDialog.isShowing()) {

            ((A02CameraActivity) context).uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((A02CameraActivity) context).updateShutterState(1);
                }
            });
            ((A02CameraActivity) context).progressDialog.dismiss();
            ((A02CameraActivity) context).progressDialog = null;
        }
        // With panorama on in image mode, no task starts; the capture is only stored for the
        // stitching done by a later task.
        if (!appSettings.isBPanorama() || CameraFinder.enabled) {
            try {
                ((A02CameraActivity) context).cancelPendingWork();
                new ProcessImageTask(getContext()).execute("");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cleared here so frame processing can resume after the capture, whatever the last frame
        // runnable left behind.
        imageBusy = false;

    }

}
