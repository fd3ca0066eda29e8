/*
 * Turns the fields left on a finished processing task into feedback and navigation. Input comes
 * from imageHolder: the outer processor's captureStatus, resultCode, sheetId, pageCode,
 * numberCode, verifyStatus and currentEv, the detailPaths strings (failure text, flags and marker
 * digits) and the resultPaths directory and prefix. Static state is shared with other classes:
 * ErrorReporter's screenId, errorCode and eventMessage are set just before each report call,
 * CameraEventListener.values maps keys to saved OCR image paths, and DeviceConfig and CameraFinder
 * flags steer the retry mode and logged mode. Checks run in a fixed order: capture status strings
 * first, then resultCode, then sheet, page and number codes, verify status and user checks.
 */
package app.camera.capture2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;

import app.support.EnumSupport;
import app.media.util.AppUtils;
import app.errorreport.ErrorReporter;
import app.camera.util.AnalyticsReporter;
import app.camera.util.AppInfoProvider;
import app.camera.util.CameraFeatures;
import app.camera.util.DeviceConfig;
import app.camera.util.DialogUtils;
import app.camera.util.FileUtils;
import app.camera.util.TimeUtils;
import app.camera.util.SessionUtil;
import app.analytics.event.TakePhotoEvent;
import app.analytics.event.TakePhotoFailedImageDataEvent;
import app.analytics.event.TakePhotoFailedImageEvent;
import app.db.dao.ExamDao;
import app.db.dao.UserDao;
import app.exam.db.model.Assignment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.A03PreviewScreenActivity;
import jp.ne.norvivel.chui.dortalio.camera.CustomApplication;
import jp.ne.norvivel.chui.dortalio.camera.R;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;
import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImage2;

/**
 * Applies the outcome of one capture to the A02CameraActivity screen. It restores the camera UI,
 * then takes the first matching captureStatus/resultCode branch, shows an error or opens the preview,
 * and logs one TakePhotoEvent. It touches views, so it must run on the UI thread.
 */
public class CaptureResultTask implements Runnable {

    /**
     * Holds the activity, the outer processor, examStore and the detailPaths and resultPaths
     * arrays that run reads; it is final, so a task reports one capture.
     */
    public final AndroidProcessImage2.ProcessImageTask imageHolder;

    public CaptureResultTask(AndroidProcessImage2.ProcessImageTask imageHolder) {
        this.imageHolder = imageHolder;
    }

    @Override
    public void run() {

        // Static flag reset at the start of every run, whichever branch follows.
        DeviceConfig.hasCamera = false;
        ((A02CameraActivity) imageHolder.activity).cameraOverlay.setBackgroundResource(R.color.A02CameraIvTemp);
        ((A02CameraActivity) imageHolder.activity).cameraOverlay.setVisibility(View.INVISIBLE);

        // Any exception from openCamera is swallowed so the UI reset below still runs.
        if(EnumSupport.isGooglePlayChannel()){
            try {
                // Reopens the camera at the processor's current width and height, only on the
                // Google Play channel.
                imageHolder.outer.openCamera(imageHolder.outer.getWidth(), imageHolder.outer.getHeight());
            }
            catch (Exception e){
            }
        }

        // Cleared before any branch, so it is false on every path, error or success.
        imageHolder.outer.processingFlag = false;
        ((A02CameraActivity) imageHolder.activity).menuDisabled = false;

        // Opens the private "user_infor" preferences; each run overwrites UsedTime with the latest
        // capture's duration.
        SharedPreferences prefs = imageHolder.activity.getSharedPreferences("user_infor", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // for usedtime
        imageHolder.outer.usedTimeMs = System.currentTimeMillis() - imageHolder.outer.startTimeMs;
        // usedTimeMs is now minus startTimeMs, e.g. a start at 10000 ms and a now of 12500 ms
        // stores 2500; the value is also kept on the processor.
        editor.putLong("UsedTime", imageHolder.outer.usedTimeMs);

        // commit writes synchronously on the calling thread and returns a success flag, which is
        // not checked here.
        editor.commit();

        // Enable shutter button
        ((A02CameraActivity) imageHolder.activity).updateShutterState(1);
        ((A02CameraActivity) imageHolder.activity).shutterButton.setEnabled(true);
        ((A02CameraActivity) imageHolder.activity).switchCameraView.setEnabled(true);
        ((A02CameraActivity) imageHolder.activity).cameraStateManager.enableButtons();

        // Enable or disable submission button
        if (((A02CameraActivity) imageHolder.activity).paperList.size() > 0) {
            ((A02CameraActivity) imageHolder.activity).submissionButton.setEnabled(true);
        } else {
            ((A02CameraActivity) imageHolder.activity).submissionButton.setEnabled(false);
        }
        ((A02CameraActivity) imageHolder.activity).circleProgress.setVisibility(View.GONE);
        ((A02CameraActivity) imageHolder.activity).progressBar.setVisibility(View.INVISIBLE);
        ((A02CameraActivity) imageHolder.activity).percentText.setText("");
        ((A02CameraActivity) imageHolder.activity).percentText.setVisibility(View.GONE);
        ((A02CameraActivity) imageHolder.activity).processView.setVisibility(View.GONE);

        // appCode is read once and reused for every app-code check below, except the number-code
        // length check, which reads the preference again.
        String appCode = SessionUtil.getStringPref("app_Cd");
        // Only app code "2" stops and hides the pencil icon; its background must be an
        // AnimationDrawable or the cast throws.
        if ("2".equals(appCode)) {
            ((AnimationDrawable) ((A02CameraActivity) imageHolder.activity).pencilIcon.getBackground()).stop();
            ((A02CameraActivity) imageHolder.activity).pencilIcon.setVisibility(View.GONE);
        }
        // With CameraFinder off, the legacy shutter state and the busy flag are also reset.
        if (!CameraFinder.enabled) {
            ((A02CameraActivity) imageHolder.activity).clearShutterLegacy();
            ((A02CameraActivity) imageHolder.activity).setCameraBusy(false);
        }

        // set result
        TakePhotoEvent takePhotoEvent = new TakePhotoEvent();

        // 0 when CameraFinder is enabled and 1 when it is not; the same 0/1 mapping is used for
        // every mode and flag value logged below.
        takePhotoEvent.mode = CameraFinder.enabled ? 0 : 1;
        // open and close bracket the single getVersion call; the version is also passed to every
        // showOcrError call below.
        imageHolder.examStore.open();
        String kadaiMasterVersion = imageHolder.examStore.getVersion();
        takePhotoEvent.kadaiMasterVersion = kadaiMasterVersion;
        imageHolder.examStore.close();

        // Only app code "2" records these two flags, each 1 when its detailPaths entry is "1" and
        // 0 otherwise; other codes leave them unset.
        if ("2".equals(appCode)) {
            // black belt
            takePhotoEvent.upsideAnswerPaperBlackArea = "1".equals(imageHolder.detailPaths[2]) ? 1 : 0;
            // white out
            takePhotoEvent.whiteOut = "1".equals(imageHolder.detailPaths[3]) ? 1 : 0;
        }

        // String.equals on captureStatus, so a null captureStatus throws here before any branch runs.
        if (imageHolder.outer.captureStatus.equals("NC")) {
            String dualperror=imageHolder.detailPaths[0];
            // The error report is sent only when detailPaths[0] carries failure text.
            if (!TextUtils.isEmpty(dualperror)) {
                // The report call reads these static fields, so they are assigned immediately
                // before it.
                ErrorReporter.screenId = "A02-2";
                ErrorReporter.errorCode = "ERR0004";
                ErrorReporter.eventMessage = imageHolder.detailPaths[0];
                ErrorReporter.report(imageHolder.activity, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
            }
            // resultPaths[0] is the directory to scan and resultPaths[1] the file name prefix to
            // match.
            File dualpDir = new File(imageHolder.resultPaths[0]);
            // Keeps only files in resultPaths[0] whose names start with the prefix in resultPaths[1].
            File[] files = dualpDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String s) {
                    return s.startsWith(imageHolder.resultPaths[1]);
                }
            });
            // listFiles returns null when the path is not a directory or cannot be read; an empty
            // array makes the loops below run zero times.
            if (files == null) {
                files = new File[0];
            }
            // Full paths in listFiles order, which is not guaranteed to be sorted.
            String[] fnames = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                fnames[i] = files[i].getPath();
            }
            StringBuilder posSb;
            // detailPaths[4] holds the marker digits; the variable is reused to hold the final
            // message text.
            String dualmarkerr = imageHolder.detailPaths[4];
            // Each digit found in detailPaths[4] adds one position label. Labels are appended in the
            // fixed order 1, 4, 2, 3, whatever order the digits have. If there is no digit 1 to 4,
            // or detailPaths[4] is empty or null, the generic ERR0004 text is used.
            if(dualmarkerr!=null && dualmarkerr.length()>0){
                posSb = new StringBuilder();
                if(dualmarkerr.contains("1"))
                    posSb.append("\u5de6\u4e0a\u30fb");
                if(dualmarkerr.contains("4"))
                    posSb.append("\u53f3\u4e0a\u30fb");
                if(dualmarkerr.contains("2"))
                    posSb.append("\u5de6\u4e0b\u30fb");
                if(dualmarkerr.contains("3"))
                    posSb.append("\u53f3\u4e0b\u30fb");
                if(posSb.length() > 0){
                    // Drops the last character of the final label; e.g. "31" appends the label for
                    // 1, then the label for 3, and the last character of the label for 3 is
                    // removed.
                    posSb.deleteCharAt(posSb.length() - 1);
                    // The joined labels are substituted into the ERR0004_WITHOUT_MARK text.
                    dualmarkerr = app.exam.error.ErrorReporter.getResourceString("ERR0004_WITHOUT_MARK", posSb.toString());
                }
                else
                    dualmarkerr = app.exam.error.ErrorReporter.getResourceString("ERR0004");
            }
            else
                dualmarkerr = app.exam.error.ErrorReporter.getResourceString("ERR0004");

            AndroidProcessImage2 processImage = imageHolder.outer;
            String okText = imageHolder.activity.getString(R.string.ok);
            // DeviceConfig.mode 0 or 1 gives retry mode 1, and 2 or more gives 2.
            int retryMode = DeviceConfig.mode >= 2 ? 2 : 1;
            String failedDetail = imageHolder.detailPaths[0];
            // failedDetail is the same detailPaths[0] text sent to the error report above; empty
            // or null text skips this detail report.
            if (!TextUtils.isEmpty(failedDetail)) {
                new AnalyticsReporter(processImage.context).reportTakePhotoFailedDetail((A02CameraActivity) processImage.context,
                        failedDetail, CameraFinder.enabled ? 0L : 1L);
            }
            // Each matched file is sent on its own; empty paths are skipped, and nothing is sent
            // unless variant A is on.
            for (int i = 0; i < fnames.length; i++) {
                String path = fnames[i];
                if (!TextUtils.isEmpty(path) && AnalyticsReporter.isVariantAEnabled()) {
                    String base64 = CameraFinder.makeBase64EncodeTextWithImage(path, 0.5);
                    // The label joins failedDetail, the 0/1 mode and a data-URI JPEG with "___"
                    // separators; the last %s gets null, so the label ends in "___null". The file
                    // count goes as the value.
                    new AnalyticsReporter(processImage.context).sendScreenEvent(
                            AnalyticsReporter.getScreenName((A02CameraActivity) processImage.context),
                            "takePhotoFailedDetailImage",
                            String.format(Locale.JAPAN, "%s%s%d%s%s%s%s%s", failedDetail, "___",
                                    CameraFinder.enabled ? 0 : 1, "___", "data:image/jpeg;base64,", base64, "___", null),
                            fnames.length);
                    // Splits the base64 text with a size argument of 100; images are sent in
                    // pieces only when this yields 1 to 150 pieces, otherwise only the screen
                    // event above goes out.
                    String[] chunks = AppUtils.splitIntoChunks(base64, 100);
                    if (chunks.length > 0 && chunks.length <= 150) {
                        // One key links the header event to all of its data events.
                        String eventId = TimeUtils.generateUniqueId();
                        TakePhotoFailedImageEvent imageEvent = new TakePhotoFailedImageEvent();
                        imageEvent.key = eventId;
                        imageEvent.mode = CameraFinder.enabled ? 0 : 1;
                        imageEvent.result = 4;
                        imageEvent.failedDetail = failedDetail;
                        // The header event is logged once, before any data event with the same
                        // key.
                        app.analytics.event.AnalyticsReporter.logEvent((A02CameraActivity) processImage.context, imageEvent);
                        // send the image data in groups of up to 10 chunks
                        for (int index = 0; ; index++) {
                            // Group i covers chunks from 10i up to min(10i+10, n); for 25 chunks
                            // that gives three events with indexes 0, 1 and 2 holding 10, 10 and 5
                            // chunks.
                            int from = index * 10;
                            int to = Math.min(from + 10, chunks.length);
                            TakePhotoFailedImageDataEvent dataEvent = new TakePhotoFailedImageDataEvent();
                            dataEvent.key = eventId;
                            dataEvent.index = index;
                            dataEvent.data = Arrays.copyOfRange(chunks, from, to);
                            dataEvent.result = 4;
                            app.analytics.event.AnalyticsReporter.logEvent((A02CameraActivity) processImage.context, dataEvent);
                            // Stops once the last chunk has been sent; chunks.length is at least 1
                            // here, so the loop always ends.
                            if (to == chunks.length) {
                                break;
                            }
                        }
                    }
                }
            }
            // Shown after all failure reports are queued; it uses the marker-based text built
            // above and the retry mode from DeviceConfig.
            processImage.showCameraError(dualmarkerr, okText, 4, retryMode, 1, 0);
            takePhotoEvent.result = 4;
            takePhotoEvent.failedDetail = imageHolder.detailPaths[0];
        } else if (imageHolder.outer.captureStatus.equals("jpeg_save_failed") || imageHolder.outer.captureStatus.equals("tiff_header_invalid")) {
            // Both save failures share the ERR0006 text and log result 6.
            imageHolder.outer.showCameraError(app.exam.error.ErrorReporter.getResourceString("ERR0006"), imageHolder.outer.context.getString(R.string.ok), 7, 1, 1, 0);

            takePhotoEvent.result = 6;
        } else if (imageHolder.outer.captureStatus.equals("bad_alloc")) {
            // Out of memory is reported with the memory_warning code and a fixed message rather
            // than the processor's detail text.
            ErrorReporter.screenId = "A02-2";
            ErrorReporter.errorCode = "memory_warning";
            ErrorReporter.eventMessage = "Out of memory was occurred.";
            ErrorReporter.report(imageHolder.activity, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);

            // The alert has a null title and its text comes from txt_error_kill_app.
            DialogUtils.showAlert(imageHolder.activity, null,
                    imageHolder.outer.getContext().getString(R.string.txt_error_kill_app), "\u306f\u3044", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            takePhotoEvent.result = 10001;
            // restartFocus(false) runs after the kill-app alert has been queued. Dismissing the
            // alert does nothing more.
            imageHolder.outer.restartFocus(false);
        } else if (imageHolder.outer.captureStatus.equals("start_coordinate_is_not_gray")) {
            // This branch and the next two report under screen id A02-1, unlike the A02-2 used
            // above.
            ErrorReporter.screenId = "A02-1";
            ErrorReporter.errorCode = "ERR0033";
            ErrorReporter.eventMessage = "Start Coordinate is not gray";
            ErrorReporter.report(imageHolder.activity, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
            imageHolder.outer.showCameraError(app.exam.error.ErrorReporter.getResourceString("ERR0033"),
                    ((A02CameraActivity) imageHolder.outer.context).getString(R.string.ok), 31, 1, 1, 0);
            takePhotoEvent.result = 33;
        } else if (imageHolder.outer.captureStatus.equals("low_brightness_image")) {
            ErrorReporter.screenId = "A02-1";
            ErrorReporter.errorCode = "ERR0041";
            ErrorReporter.eventMessage = "low brightness image";
            ErrorReporter.report(imageHolder.activity, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
            imageHolder.outer.showCameraError(app.exam.error.ErrorReporter.getResourceString("ERR0041"),
                    imageHolder.outer.context.getString(R.string.ok), 39, 1, 1, 0);
            takePhotoEvent.result = 41;
        } else if (imageHolder.resultCode == -1) {
            // Reached only when captureStatus matched none of the strings above and resultCode is
            // -1.
            ErrorReporter.screenId = "A02-1";
            ErrorReporter.errorCode = "ERR0042";
            ErrorReporter.eventMessage = "Image is blurred";
            ErrorReporter.report(imageHolder.activity, ErrorReporter.EventCode.AAA.ordinal(), 0, 0);
            imageHolder.outer.showCameraError(app.exam.error.ErrorReporter.getResourceString("ERR0042"),
                    imageHolder.outer.context.getString(R.string.ok), 40, 1, 1, 0);
            takePhotoEvent.result = 42;
        } else {
            // Only these sheetId codes, or a CameraFeatures special code, count as an answer
            // paper. Any other value goes to the sheet-id OCR failure at the end.
            boolean IS_ANSWER_PAPER = ("2929".equals(imageHolder.outer.sheetId) || "5555".equals(imageHolder.outer.sheetId) ||
                    "3333".equals(imageHolder.outer.sheetId) || CameraFeatures.isSpecialCode(imageHolder.outer.sheetId) ||
                    "0000".equals(imageHolder.outer.sheetId));
            if (IS_ANSWER_PAPER) {
                boolean isPageCodeInValid = false;
                String pageCode = imageHolder.outer.pageCode;
                // The page code must be exactly two characters with no '?' and no '0'; e.g. "12"
                // passes, while "10", "1?" and "123" fail.
                if (pageCode.indexOf("?") != -1 || pageCode.indexOf("0") != -1 || pageCode.length() != 2) {
                    isPageCodeInValid = true;
                } else {
                    // The first character is the single page number and the second the multi page
                    // number.
                    String singlePageNumberStr = pageCode.substring(0, 1);
                    String multiPageNumberStr = pageCode.substring(1, 2);

                    // single page number of multi page number should be equal to or grater than a single page number
                    try {
                        int singlePageNumberInt = Integer.parseInt(singlePageNumberStr);
                        int multiPageNumberInt = Integer.parseInt(multiPageNumberStr);
                        // e.g. "21" fails because 1 < 2, while "11" and "13" pass.
                        if (multiPageNumberInt < singlePageNumberInt) {
                            isPageCodeInValid = true;
                        }
                    } catch (NumberFormatException e) {
                        // Reached for a character that is not a digit, such as "a1" or "-1".
                        isPageCodeInValid = true;
                    }
                }

                boolean isNumberCodeInValid = false;
                // The number code is checked only after the page code passes, so at most one OCR
                // error is shown.
                if (isPageCodeInValid == false) {
                    String numberCode = imageHolder.outer.numberCode;
                    // A '?' anywhere marks the number code as unread.
                    if (numberCode.indexOf("?") != -1) {
                        isNumberCodeInValid = true;
                    } else {
                        String appCodeForSave = SessionUtil.getStringPref("app_Cd");
                        int digitNumberForSheetId = numberCode.length();
                        // App code "3" accepts length 13 or 16 and every other code only 16; e.g.
                        // a 13-character code fails under app code "1".
                        if ((!"3".equals(appCodeForSave) && digitNumberForSheetId != 16) ||
                                ("3".equals(appCodeForSave) && (digitNumberForSheetId != 13 && digitNumberForSheetId != 16))) {
                            isNumberCodeInValid = true;
                        }
                    }
                }

                if (isPageCodeInValid) {
                    // For app code "2", recognizedText is saved and reported in place of the page code.
                    // The raw pageCode is still passed as the second argument.
                    pageCode = "2".equals(appCode) ? imageHolder.outer.recognizedText : imageHolder.outer.pageCode;
                    AndroidProcessImage2.showOcrError(imageHolder.outer, imageHolder.outer.pageCode,
                            CameraEventListener.values.get("last_ocr_page_code_image_path_key"),
                            pageCode, kadaiMasterVersion);

                    // 7 when sheetId contains '?', otherwise 8. All OCR-failure branches share
                    // this rule.
                    takePhotoEvent.result = imageHolder.outer.sheetId.contains("?") ? 7 : 8;
                    // The logged text is the same text passed to showOcrError.
                    takePhotoEvent.ocrFailedText = pageCode;
                } else if (isNumberCodeInValid) {
                    // Uses the same app-code "2" substitution as the page-code case, with the
                    // number-code image path.
                    String numberCode = "2".equals(appCode) ? imageHolder.outer.recognizedText : imageHolder.outer.numberCode;
                    AndroidProcessImage2.showOcrError(imageHolder.outer, imageHolder.outer.numberCode,
                            CameraEventListener.values.get("last_ocr_number_code_image_path_key"),
                            numberCode, kadaiMasterVersion);

                    takePhotoEvent.result = imageHolder.outer.sheetId.contains("?") ? 7 : 8;
                    takePhotoEvent.ocrFailedText = numberCode;
                } else if (imageHolder.outer.verifyStatus != null && imageHolder.outer.verifyStatus.equals("OK")) {
                    // Reached only when both codes are valid and verifyStatus is "OK"; a null or
                    // other status goes to the number-code OCR failure below.
                    if (!CameraFeatures.isAllowedForUser(imageHolder.activity, imageHolder.examStore, imageHolder.outer.examDetail)) {
                        imageHolder.outer.showCameraError(app.exam.error.ErrorReporter.getResourceString("ERR0035"),
                                imageHolder.outer.context.getString(R.string.ok), 33, 1, 1, 0);
                        takePhotoEvent.result = 35;
                    } else if (!CameraFeatures.checkAllUsers(imageHolder.activity, imageHolder.outer.numberCode, imageHolder.examStore, imageHolder.outer.examDetail)) {
                        imageHolder.outer.showCameraError(app.exam.error.ErrorReporter.getResourceString("ERR0036"),
                                imageHolder.outer.context.getString(R.string.ok), 34, 1, 1, 0);
                        takePhotoEvent.result = 36;
                    } else {
                        // check for matching between current user and registered user for sheet
                        boolean isSelectable = true;
                        // Only app code "3" compares users; every other code treats the sheet as
                        // selectable.
                        if ("3".equals(appCode)) {
                            Context context = imageHolder.activity;
                            UserDao userDao = new UserDao(context);
                            ExamDao examDao = new ExamDao(context);
                            try {
                                examDao.open();
                                userDao.open();
                                // Looks up the session user by user_Id, then lists that user's
                                // assignments.
                                ArrayList<Assignment> assignments = (ArrayList<Assignment>) examDao.findByUser(
                                        userDao.findById(SessionUtil.getLongPref("user_Id")).userId);
                                // With no assignments the sheet stays selectable; otherwise the
                                // first assignment's path and the number code must share their
                                // first 10 characters, and a path shorter than 10 makes substring
                                // throw.
                                if (assignments.size() != 0) {
                                    isSelectable = assignments.get(0).path.substring(0, 10)
                                            .equals(imageHolder.outer.numberCode.substring(0, 10));
                                }
                            } finally {
                                // finally closes both databases even when a lookup throws; the
                                // exception still propagates out of run.
                                examDao.db.close();
                                userDao.db.close();
                            }
                        }

                        if (isSelectable) { // ok user

                            // for GA
                            AnalyticsReporter analyticsReporter = new AnalyticsReporter(imageHolder.outer.context);

                            // When currentEv equals -1000.0, the event label carries no EV and
                            // takePhotoEvent.evValue stays unset.
                            if (imageHolder.outer.currentEv == -1000.0) {
                                // The label is "with Haar detect" when detailPaths[1] is "1" and
                                // "default" otherwise; the value is the 0/1 mode.
                                analyticsReporter.sendScreenEvent(AnalyticsReporter.getScreenName((Activity) imageHolder.outer.context), "takePhotoSucceed",
                                        "1".equals(imageHolder.detailPaths[1]) ? "with Haar detect" : "default",
                                        CameraFinder.enabled ? 0L : 1L);
                            } else {
                                AnalyticsReporter.getScreenName((Activity) imageHolder.outer.context);
                                double ev = imageHolder.outer.currentEv;
                                String camera_mode = "1".equals(imageHolder.detailPaths[1]) ? "with Haar detect" : "default";
                                long flag_mode = CameraFinder.enabled ? 0L : 1L;
                                // Rounds EV down to a 0.5 step: 1.7 rounds to 2, which is greater,
                                // so gives 1.5; 1.2 gives 1.0; -0.3 rounds to 0, which is greater,
                                // so gives -0.5.
                                ev = Math.round(ev) > ev ? Math.round(ev) - 0.5 : Math.round(ev);
                                String signForEV = (ev < 0) ? "" : "+";
                                // %04.1f pads to four characters with zeros: 1.5 gives "default
                                // EV+01.5", 0.0 gives "EV+00.0" and -0.5 gives "EV-0.5".
                                String category = String.format(Locale.US, "%s %s%s%04.1f", camera_mode, "EV", signForEV, ev);
                                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

                                // Each device-info entry becomes a custom dimension keyed by its
                                // integer index.
                                HashMap<Integer, String> customDimensionData = (HashMap<Integer, String>) AppInfoProvider.getDeviceInfoMap(analyticsReporter.context);
                                Iterator<Map.Entry<Integer, String>> iterator = customDimensionData.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<Integer,String> entry = iterator.next();
                                    eventBuilder.setCustomDimension(entry.getKey(), entry.getValue());
                                }

                                CustomApplication a = (CustomApplication)analyticsReporter.context.getApplicationContext();
                                // Category is the platform name, action takePhotoSucceed, label
                                // the EV text and value the 0/1 mode.
                                a.getTracker().send(eventBuilder.setCategory(AnalyticsReporter.getPlatformName()).setAction("takePhotoSucceed").setLabel(category).setValue(flag_mode).build());

                                // Queued hits are dispatched at once only when EnumSupport.isGooglePlayChannel() holds.
                                if(EnumSupport.isGooglePlayChannel()) {
                                    GoogleAnalytics.getInstance(a).dispatchLocalHits();
                                }

                                // Logs the raw EV, not the rounded value used in the label.
                                takePhotoEvent.evValue = imageHolder.outer.currentEv;
                            }
                            takePhotoEvent.result = 0;
                            // haarDetect is recorded only for app codes "0" and "1".
                            if ("0".equals(appCode) || "1".equals(appCode)) {
                                takePhotoEvent.haarDetect = "1".equals(imageHolder.detailPaths[1]) ? 1 : 0;
                            }
                            // delete ocr failed image and reset static variable for save the failed image
                            for (String model : CameraEventListener.values.values()) {
                                // Every saved OCR failure image is deleted before the map is
                                // cleared, so the next capture starts with no stored paths.
                                FileUtils.deleteFile(model);
                            }
                            CameraEventListener.values.clear();

                            imageHolder.outer.processingFlag = false;
                            // Reset to 0, so the next failure's retry mode is computed as 1.
                            DeviceConfig.mode = 0;

                            // examDetail is saved under the "speaking_flg" key before the screen
                            // is left.
                            SessionUtil.putStringPref("speaking_flg", imageHolder.outer.examDetail);

                            // The black-belt and white-out flags go to the preview as the raw
                            // detailPaths strings, not the 0/1 values logged.
                            Intent previewIntent = new Intent(imageHolder.outer.getContext(), A03PreviewScreenActivity.class);
                            previewIntent.putExtra("preview_black_belt_flag",
                                    imageHolder.detailPaths[2]);
                            previewIntent.putExtra("preview_may_white_out_flag",
                                    imageHolder.detailPaths[3]);
                            // The camera activity is finished after the preview starts, so it is
                            // removed from the back stack.
                            imageHolder.outer.getContext().startActivity(previewIntent);
                            ((A02CameraActivity) imageHolder.activity).finish();
                        } else {
                            imageHolder.outer.showCameraError(app.exam.error.ErrorReporter.getResourceString("ERR0034"),
                                    imageHolder.outer.context.getString(R.string.ok), 32, 1, 1, 0);
                            takePhotoEvent.result = 34;
                        }
                    }
                } else {

                    // verifyStatus was not "OK", so this is reported as a number-code OCR failure
                    // using the last number-code image.
                    String sheetId ="2".equals(appCode) ? imageHolder.outer.recognizedText : imageHolder.outer.numberCode;
                    AndroidProcessImage2.showOcrError(imageHolder.outer, imageHolder.outer.numberCode,
                            CameraEventListener.values.get("last_ocr_number_code_image_path_key"),
                            sheetId, kadaiMasterVersion);

                    takePhotoEvent.result = imageHolder.outer.sheetId.contains("?") ? 7 : 8;
                    takePhotoEvent.ocrFailedText = sheetId;
                }
            } else {
                // sheetId is not an answer-paper code, so the sheet-id image path and text are
                // reported.
                String ocrSelectTxt ="2".equals(appCode) ? imageHolder.outer.recognizedText :imageHolder.outer.sheetId ;
                AndroidProcessImage2.showOcrError(imageHolder.outer, imageHolder.outer.sheetId,
                        CameraEventListener.values.get("last_ocr_sheet_id_image_path_key"),
                        ocrSelectTxt, kadaiMasterVersion);

                takePhotoEvent.result = imageHolder.outer.sheetId.contains("?") ? 7 : 8;
                takePhotoEvent.ocrFailedText = ocrSelectTxt;
            }
        }

        // Reached after whichever branch ran, success included, and logs the result and any fields
        // that branch set.
        app.analytics.event.AnalyticsReporter.logEvent((A02CameraActivity) imageHolder.activity, takePhotoEvent);
    }
}
