/*
 * Has the system camera app take a photo, shows it in a crop view with detected document corners,
 * and turns the chosen quadrilateral into a saved, bordered image whose path goes back to the
 * caller. launchCamera prepares an output file and URI in the shared CameraHelper and starts the
 * camera; onActivityResult sends the outcome to onCameraImageReady or showLoadFailure.
 * LoadImageTask decodes a reduced, upright preview in the background, and detectCropPoints seeds
 * its corners for the rotate, retake and OK buttons to act on. On OK, the corner checks run on the
 * UI thread, then PrepareImageTask re-decodes the matching region of the full image, straightens,
 * enhances and borders it, and writes the file. The processing and touching flags, together with
 * setBusy, keep buttons from acting while a task runs or crop handles are being dragged.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import app.support.EnumSupport;
import app.media.util.AppUtils;

import app.answer.submit.QuickMenuHeader;

import app.camera.util.DeviceConfig;
import app.camera.util.DialogUtils;
import app.camera.util.FileUtils;
import app.camera.util.ImageTransform;
import app.camera.util.SessionUtil;
import app.camera.capture3.ApiV16Helper;
import app.camera.capture3.ApiV24Helper;
import app.camera.capture3.CameraHelper;

import app.dortalio.ui.BaseActivity;
import app.dortalio.ui.PhotoCancelListener;
import app.dortalio.ui.PhotoCropCallback;
import app.dortalio.ui.PhotoRetryListener;

import app.exam.ui.dialog.ErrorReporter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.pqpo.smartcropperlib.SmartCropper;
import me.pqpo.smartcropperlib.view.CropImageView;

public class A022ExternalCameraActivity extends BaseActivity implements CameraHelper.ResultListener {
    public static int STATE;
    /**
     * Drawable ids for the three guide images, filled per program code in onPermissionsReady. 0
     * means no image for that step, and it is also the value left for codes outside "0" to "3".
     */
    public int prepareGuideRes = 0;
    public int takeGuideRes = 0;
    public int cropGuideRes = 0;

    /**
     * Chosen once per instance: devices below API 24 (N) get ApiV16Helper, newer ones
     * ApiV24Helper. Its status, filePath, uri, listener and activityRef fields carry a pending
     * camera request across launchCamera, onActivityResult and state save and restore.
     */
    public final CameraHelper cameraHelper = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? new ApiV16Helper() : new ApiV24Helper();
    public QuickMenuHeader bottomBar = null;

    /**
     * Content URI of the photo being cropped. It is null before a shot, after launchCamera resets
     * it, and after discardPhotoAndFinish deletes the photo.
     */
    public Uri imageUri = null;
    /**
     * Rotation in degrees of the displayed preview, as returned by LoadImageTask and advanced by
     * 180 for each rotate tap; PrepareImageTask uses it to map the crop back onto the stored
     * image.
     */
    public int imageRotation = 0;
    /**
     * Lazily created placeholder from placeholderBitmap; okListener treats a crop view still
     * showing this exact object as having no photo.
     */
    public Bitmap previewBitmap = null;
    public String saveDirectory = null;

    /**
     * True until the camera is first launched or the take guide is tapped. onPermissionsResumed
     * acts only while it is set, so returning to the screen does not relaunch the camera.
     */
    public boolean firstShown = true;
    /**
     * Set only when the caller asked for help and the device type is 3 or 4; tapping the prepare
     * guide clears it.
     */
    public boolean autoGuide = false;
    public boolean helpDialogFlag = false;
    /**
     * Starts as the caller's help flag; while true, the crop guide is shown after each preview
     * load until the user taps it away.
     */
    public boolean displayCropGuide = false;
    /**
     * processing is true while a load or prepare task runs; touching is true while the crop view
     * is consuming a drag. All button listeners except cropGuideListener return early while either
     * flag is set.
     */
    public boolean processing = false;
    public boolean touching = false;

    /**
     * Current logging screen. onBackPressed and onKeyDown use it to choose which event to report,
     * and it is saved by name across recreation.
     */
    public app.errorreport.ErrorReporter.EventCode screenId;

    /**
     * A tap on the prepare guide moves on to the take guide instead of launching the camera. It
     * clears autoGuide so that a later onPermissionsResumed falls through to the help-flag branch.
     */
    public final View.OnClickListener prepareGuideListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (processing || touching) {
                return;
            }

            autoGuide = false;

            showGuide(A022ExternalCameraActivity.this, takeGuideRes, true);
        }
    };

    /**
     * A tap on the take guide hides the guide and clears both first-run flags, so
     * onPermissionsResumed will not show it again, then launches the camera. The resource argument
     * does not matter here because show is false.
     */
    public final View.OnClickListener takeGuideListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (processing || touching) {
                return;
            }

            firstShown = false;
            helpDialogFlag = false;

            showGuide(A022ExternalCameraActivity.this, takeGuideRes, false);

            launchCamera(A022ExternalCameraActivity.this, A022ExternalCameraActivity.this);
        }
    };

    /**
     * A tap on the crop guide hides it and clears displayCropGuide, so later previews load without
     * it. Unlike the other listeners, this one also runs while busy.
     */
    public final View.OnClickListener cropGuideListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            displayCropGuide = false;

            showGuide(A022ExternalCameraActivity.this, cropGuideRes, false);
        }
    };

    /**
     * Keeps touching in step with whether the crop view is handling a drag. While processing,
     * every event is swallowed. DOWN and MOVE are passed to the view's onTouchEvent, and its
     * return value becomes the new state; any other action, such as UP or CANCEL, leaves status
     * false, so touching drops and the buttons come back. Returning false lets the framework
     * deliver the event to the view's own handler as well.
     */
    public final View.OnTouchListener photoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (processing) {
                touching = false;
                return true;
            }

            boolean status = false;
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                status = v.onTouchEvent(event);
            }

            // setBusy is called only on a change, so a drag toggles the buttons once at its start
            // and once at its end.
            if (status != touching) {
                touching = status;
                setBusy(touching);
            }

            return false;
        }
    };

    public final View.OnClickListener retakeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (processing || touching) {
                return;
            }

            app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex26.ordinal(), 0, 0);

            // launchCamera discards the current photo state before the new capture starts.
            launchCamera(A022ExternalCameraActivity.this, A022ExternalCameraActivity.this);
        }
    };

    public final View.OnClickListener rotateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (processing || touching) {
                return;
            }
            // Without a captured photo there is nothing to rotate.
            if (imageUri == null) {
                return;
            }

            app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex24.ordinal(), 0, 0);

            // The displayed bitmap is rotated 180 degrees and the crop corners are detected again
            // on the new image. The old bitmap is recycled in the finally block once the new one
            // is shown.
            CropImageView cropView = (CropImageView) findViewById(R.id.a022_img_photo);
            Bitmap bitmap = cropView.getBitmap();

            if (null != bitmap) {
                boolean shown = false;
                try {
                    Matrix matrix = new Matrix();
                    float rotationAngle = 180.0F;
                    matrix.postRotate(rotationAngle);
                    Bitmap bitmapNew = Bitmap.createBitmap(
                            bitmap,
                            0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            matrix, false);

                    cropView.setImageBitmap(bitmapNew);
                    shown = true;
                    // Corners are detected afresh rather than rotated with the image, so any
                    // manual adjustment is lost on rotation.
                    Point[] points = detectCropPoints(A022ExternalCameraActivity.this, bitmapNew);
                    cropView.setCropPoints(points);

                    // Stays within 0 to 359: 90 becomes 270 and 270 becomes 90. This matches the
                    // bitmap now displayed, so PrepareImageTask turns the full image the same way.
                    imageRotation = (imageRotation + 180) % 360;
                } finally {
                    if (shown) {
                        bitmap.recycle();
                    }
                }
            }
        }
    };

    public final View.OnClickListener guideButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (processing || touching) {
                return;
            }

            app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex25.ordinal(), 0, 0);

            // Shows the crop guide on demand; a tap on it is then handled by cropGuideListener.
            showGuide(A022ExternalCameraActivity.this, cropGuideRes, true);
        }
    };

    /**
     * Validates the crop quadrilateral on the UI thread, then hands the full-resolution work to
     * PrepareImageTask. The busy flags are set first, so each rejection path clears processing and
     * calls setBusy(false) before showing its error.
     */
    public final View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (processing || touching) {
                return;
            }

            app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex27.ordinal(), 0, 0);

            processing = true;
            setBusy(true);

            CropImageView cropView = (CropImageView) findViewById(R.id.a022_img_photo);
            Bitmap bitmap = cropView.getBitmap();
            // A missing bitmap, or the placeholder alone, means no photo has been loaded, so there
            // is nothing to crop.
            if (null == bitmap || bitmap.equals(previewBitmap)) {
                processing = false;
                setBusy(false);

                new ErrorReporter("ERR0039", A022ExternalCameraActivity.this, 1, null);

                app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex33.ordinal(), 0, 0);
                return;
            }

            Point[] points = cropView.getCropPoints();
            // Invalid corners become null and take the same error path as a shape that cannot be
            // cropped.
            if (!cropView.checkPoints(points)) {
                points = null;
            } else {
                // 左上 (x + y が最小) の点を先頭にする
                int indexPointMinXY = 0;

                // Rotates the array so the point with the smallest x + y comes first, keeping the
                // cyclic order. For example, [TR, BR, BL, TL] with TL at index 3 becomes [TL, TR,
                // BR, BL].
                for (int i = 1; i < points.length; i++) {
                    if (points[i].x + points[i].y < points[indexPointMinXY].x + points[indexPointMinXY].y) {
                        indexPointMinXY = i;
                    }
                }

                if (indexPointMinXY != 0) {
                    Point[] tmpPoints = new Point[points.length];
                    for (int j = 0; j < points.length; j++) {
                        tmpPoints[j] = points[(indexPointMinXY + j) % points.length];
                    }
                    points = tmpPoints;
                }
            }

            if (points == null || !cropView.canRightCrop()) {
                processing = false;
                setBusy(false);

                new ErrorReporter("ERR0039", A022ExternalCameraActivity.this, 1, null);

                app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex33.ordinal(), 0, 0);
                return;
            }

            // The side lengths below read the points as top-left, top-right, bottom-right,
            // bottom-left. Each pair of opposite sides is compared as 1 - shorter/longer: heights
            // 800 and 600 give 0.25 and are rejected against 0.22, while 800 and 700 give 0.125
            // and pass.
            int heightL = Math.abs(points[3].y - points[0].y);
            int heightR = points[2].y - points[1].y;
            int widthT = points[1].x - points[0].x;
            int widthB = points[2].x - points[3].x;

            float diffHeight = 1f - ((float) Math.min(heightL, heightR) / (float) Math.max(heightL, heightR));
            float diffWidth = 1f - ((float) Math.min(widthT, widthB) / (float) Math.max(widthT, widthB));
            float allowed = 0.22f;

            String.format(Locale.JAPANESE, "Length deference : Height %4f, Width %4f, Allowed %4f", diffHeight, diffWidth, allowed);

            if (diffHeight > allowed || diffWidth > allowed) {
                processing = false;
                setBusy(false);

                new ErrorReporter("ERR0040", A022ExternalCameraActivity.this, 1, null);

                app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex34.ordinal(), 0, 0);
                return;
            }

            // Once a real crop is accepted, the placeholder is freed. Clearing the field lets
            // placeholderBitmap build a new one if the screen falls back to it.
            if (previewBitmap != null && !previewBitmap.isRecycled()) {
                previewBitmap.recycle();
                previewBitmap = null;
            }

            ImageView guideImageView = (ImageView) findViewById(R.id.a022_img_guide);
            guideImageView.setImageDrawable(null);

            screenId = app.errorreport.ErrorReporter.EventCode.A022Ex31;
            app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex31.ordinal(), 0, 0);

            // The handler holds the activity weakly, so the running task does not keep a finished
            // screen alive.
            final Reference<A022ExternalCameraActivity> activityRef = new WeakReference<A022ExternalCameraActivity>(A022ExternalCameraActivity.this);

            // The crop rectangle passed in is the whole preview bitmap, which PrepareImageTask
            // uses to offset rotated coordinates. The points are the reordered corners in preview
            // space.
            new PrepareImageTask(
                    v.getContext(),
                    cameraHelper,
                    imageUri,
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    points,
                    imageRotation,
                    saveDirectory,
                    new PhotoTask().new ResultHandler(activityRef) {
                        @Override
                        public void callback(String preparedFilePath) {
                            // A path means success: it is returned to the caller under the extra
                            // key, and the screen closes with RESULT_OK.
                            if (preparedFilePath != null) {
                                Activity activity = activityRef.get();
                                Intent result = new Intent();
                                result.putExtra("extra_key_ret_prepared_file_path", preparedFilePath);
                                setResult(RESULT_OK, result);
                                activity.finish();
                            } else {
                                // A null path means decoding, transforming or writing failed. The
                                // buttons are re-enabled and a retry-or-return dialog is shown,
                                // with both choices handled by listeners given this handler.
                                Context context = activityRef.get();

                                app.errorreport.ErrorReporter.report(context, app.errorreport.ErrorReporter.EventCode.A022Ex35.ordinal(), 0, 0);

                                processing = false;
                                setBusy(false);

                                DialogUtils.showConfirm(context, getString(R.string.a022_dialog_load_photo_failed_title), getString(R.string.a022_dialog_load_photo_failed_message),
                                        getString(R.string.a022_dialog_load_photo_failed_retry), new PhotoRetryListener(this),
                                        getString(R.string.a022_dialog_load_photo_failed_return), new PhotoCancelListener(this));
                            }
                        }
                    }
            ).execute();
        }
    };

    /**
     * Set up only for the Google Play channel layout. Confirming discards the photo and finishes
     * with RESULT_CANCELED; the other button just closes the dialog.
     */
    public final View.OnClickListener changeAutoModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (processing || touching) {
                return;
            }

            app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex28.ordinal(), 0, 0);

            final Reference<Context> contextRef = new WeakReference<Context>(A022ExternalCameraActivity.this);
            final Reference<A022ExternalCameraActivity> activityRef = new WeakReference<A022ExternalCameraActivity>(A022ExternalCameraActivity.this);

            DialogUtils.showConfirm(contextRef.get(), null, getString(R.string.a022_dialog_change_auto_mode),
                    getString(R.string.dialog_question_left_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            discardPhotoAndFinish(activityRef.get());
                        }
                    },
                    getString(R.string.dialog_question_right_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    };

    /**
     * Background step that turns the preview-space crop into the final image file. onPreExecute
     * shows a spinner the user cannot cancel. doInBackground returns the saved path, or null on
     * any exception or out-of-memory error, and onPostExecute closes the spinner and passes the
     * result to the callback. Context and helper are held weakly.
     */
    public static class PrepareImageTask extends AsyncTask<Void, Void, String> {
        public final Reference<Context> contextRef;
        public final Reference<CameraHelper> helperRef;

        public final Uri uri;
        public final Rect cropRect;
        public final Point[] cropPoints;
        public final int rotation;
        public final String directory;

        public final PrepareCallback callback;

        // Nullable
        public ProgressDialog progressDialog = null;

        public PrepareImageTask(Context context, CameraHelper helper, Uri uri, Rect cropRect, Point[] cropPoints, int rotation, String directory, PrepareCallback callback) {
            this.contextRef = new WeakReference<Context>(context);
            this.helperRef = new WeakReference<CameraHelper>(helper);
            this.uri = uri;
            this.cropRect = cropRect;
            this.cropPoints = cropPoints;
            this.rotation = rotation;
            this.directory = directory;
            this.callback = callback;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            Context context = contextRef.get();

            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("処理中");
            progressDialog.setMessage("しばらくお待ちください。");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        public String doInBackground(Void... voids) {
            Context context = contextRef.get();
            CameraHelper helper = helperRef.get();
            // The program code selects the paper size; its cut size rectCk is the width and height
            // of the final image before the border is added.
            String pgCd = SessionUtil.getStringPref("app_Cd");
            DeviceConfig.PaperSize ps = DeviceConfig.PaperSize.fromKozaCode(pgCd);

            Rect rectCk = new Rect(0, 0, ps.cutSize.getWidth(), ps.cutSize.getHeight());
            Bitmap bitmap = null;

            try {
                // The crop's bounding box is taken in preview space and turned back by the display
                // rotation into the orientation of the stored image. It is then shifted by the
                // negative offset of the whole preview rotated the same way, so its coordinates
                // start at zero.
                Rect sourceRect = ImageTransform.boundingRect(cropPoints);
                sourceRect.set(ImageTransform.boundingRectAfterRotation(sourceRect, rotation * -1));

                Rect cropRectAfter = ImageTransform.boundingRectAfterRotation(cropRect, rotation * -1);
                sourceRect.offset((cropRectAfter.left < 0 ? cropRectAfter.left * -1 : 0), (cropRectAfter.top < 0 ? cropRectAfter.top * -1 : 0));

                // プレビュー上の座標を元画像の座標に換算
                sourceRect.left = Math.round(sourceRect.left * 4f);
                // Each edge is multiplied by 4, the factor LoadImageTask passes to decodeRegion
                // when it builds the preview; a preview box from 100 to 400 becomes 400 to 1600.
                sourceRect.top = Math.round(sourceRect.top * 4f);
                sourceRect.right = Math.round(sourceRect.right * 4f);
                sourceRect.bottom = Math.round(sourceRect.bottom * 4f);

                // Memory for the full image and for the target is estimated at 4 bytes per pixel.
                // If the full image is more than 1.5 times the target and twice the target exceeds
                // free memory, the region is decoded with factor 2. For a 1000 x 1400 target (5.6
                // MB) and a 4000 x 3000 photo (48 MB), factor 2 is used when less than 11.2 MB is
                // free.
                long bitmapSizeBounds = 0;

                {
                    Rect boundsRect = helper.decodeBounds(context, uri, 1);
                    bitmapSizeBounds = 4 * boundsRect.height() * boundsRect.width();
                }

                long bitmapSizeTarget = 4 * rectCk.height() * rectCk.width();

                int sampleSize = 1;

                if (bitmapSizeBounds > bitmapSizeTarget * 1.5) {
                    long memorySize = bitmapSizeTarget * 2L;

                    if (memorySize > SessionUtil.getFreeMemory()) {
                        sampleSize = 2;
                    }
                }

                bitmap = helper.decodeRegion(context, uri, sourceRect, sampleSize);

                bitmap.setHasAlpha(false);

                // 回転と縮小
                {
                    // Each axis is shrunk on its own to at most the cut size and never enlarged.
                    // The extra 180 degrees is added when the helper reports a match with the
                    // sensor orientation.
                    float scaleWidth = 1.0f;
                    float scaleHeight = 1.0f;

                    if (rectCk.width() < bitmap.getWidth()) {
                        scaleWidth = (float) rectCk.width() / (float) bitmap.getWidth();
                    }
                    if (rectCk.height() < bitmap.getHeight()) {
                        scaleHeight = (float) rectCk.height() / (float) bitmap.getHeight();
                    }

                    int additionRotation = helper.matchesSensorOrientation(context) ? 180 : 0;

                    Matrix rotationMatrix = new Matrix();
                    rotationMatrix.postRotate(rotation + additionRotation);
                    rotationMatrix.postScale(scaleWidth, scaleHeight);

                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            rotationMatrix, false);
                }

                // 台形補正
                Rect targetRect = ImageTransform.boundingRect(cropPoints);
                // Each corner is placed at its relative position inside the preview bounding box,
                // scaled to the transformed bitmap. A corner whose ratio lies strictly between
                // 0.05 and 0.95 on either axis is away from the box corners, so a perspective crop
                // is needed. For corners (0,0), (100,0), (100,200), (0,200) every ratio is 0 or 1
                // and the warp is skipped, while a top-left corner at x = 20 gives 0.2 and
                // triggers it.
                Point[] afterPoints = new Point[4];
                Boolean hasTrapezoid = false;

                for (int index = 0, size = 4; index < size; index++) {
                    float ratioX = (float) (cropPoints[index].x - targetRect.left) / (float) targetRect.width();
                    float ratioY = (float) (cropPoints[index].y - targetRect.top) / (float) targetRect.height();

                    int afterX = Math.round((float) bitmap.getWidth() * ratioX);
                    int afterY = Math.round((float) bitmap.getHeight() * ratioY);

                    afterPoints[index] = new Point(afterX, afterY);

                    if (!hasTrapezoid && (ratioX > 0.05f && ratioX < 0.95f || ratioY > 0.05f && ratioY < 0.95f)) {
                        hasTrapezoid = true;
                    }
                }

                if (hasTrapezoid) {
                    bitmap = SmartCropper.crop(bitmap, afterPoints);
                }

                // 余白をつける
                bitmap = applyBorder(bitmap, rectCk, pgCd);

                // The file is named from the session timestamp and written at JPEG quality 100.
                // The temporary camera file is cleared only after the write completes.
                FileUtils.ensureDir(directory);
                String fileName = SessionUtil.getTimestamp() + ".png";

                File file = new File(directory, fileName);
                FileOutputStream outputStream = new FileOutputStream(file);

                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                } finally {
                    outputStream.close();
                }

                helper.clearTemporaryFile(context);

                return file.getAbsolutePath();
            } catch (Exception exception) {
                // 失敗時は null を返す
            } catch (OutOfMemoryError outOfMemoryError) {
                SessionUtil.getFreeMemory();
            } finally {
                // Runs on success and failure alike. On success the file is already written, so
                // the last bitmap held by the local variable can be freed.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }

            return null;
        }

        /**
         * Scales the image to exactly the cut size and turns it a quarter turn counterclockwise.
         * It is drawn centred on a black canvas with a border of 3% of the cut width on every
         * side, so the canvas is cut height + 2 border wide and cut width + 2 border tall. For a
         * 1000 x 1400 cut, border is 30 and the canvas is 1460 x 1060.
         */
        public final Bitmap applyBorder(Bitmap bmpSource, Rect rectCk, String pgCd) {
            float scaleWidth = (float) rectCk.width() / (float) bmpSource.getWidth();
            float scaleHeight = (float) rectCk.height() / (float) bmpSource.getHeight();

            int border = Math.round((float) rectCk.width() * 0.03f);
            int borderTotal = border * 2;

            Bitmap bmpDistimation = Bitmap.createBitmap(
                    rectCk.height() + borderTotal,
                    rectCk.width() + borderTotal,
                    Bitmap.Config.ARGB_8888);
            bmpDistimation.setHasAlpha(false);

            Canvas canvas = new Canvas(bmpDistimation);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

            // Except for program code "2", each colour channel c becomes 1.3 c - 38.4. This
            // stretches contrast around 128 and keeps 128 fixed: 200 becomes 221.6 and 50 becomes
            // 26.6, with results clipped to 0..255. Alpha is unchanged.
            if (!("2").equals(pgCd)) {
                float coefficient = 1.3f;
                float leveling = 128f - 128f * coefficient;
                float[] array = new float[]{
                        coefficient, 0f, 0f, 0f, leveling,
                        0f, coefficient, 0f, 0f, leveling,
                        0f, 0f, coefficient, 0f, leveling,
                        0f, 0f, 0f, 1f, 0f};
                ColorMatrix colorMatrix = new ColorMatrix(array);
                ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
                paint.setColorFilter(colorFilter);
            }

            // 画像外の部分は黒で埋めるためキャンバスを塗りつぶす
            canvas.drawColor(Color.rgb(0, 0, 0));

            Matrix matrix = new Matrix();

            // With pre-concatenation the source is scaled first and then rotated by -90, which
            // maps (x, y) to (y, -x). The scaled image then spans x 0..cut height and y -cut
            // width..0, and the translation moves its top-left to (border, border).
            matrix.preRotate(-90);
            matrix.preScale(scaleWidth, scaleHeight);

            matrix.postTranslate(border, rectCk.width() + border);

            canvas.drawBitmap(bmpSource, matrix, paint);

            return bmpDistimation;
        }

        @Override
        public void onPostExecute(String s) {
            // Runs on the UI thread; the spinner is closed before the callback runs, whatever
            // result it reports.
            super.onPostExecute(s);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = null;

            if (callback != null) {
                callback.callback(s);
            }
        }
    }

    /**
     * Receives the saved file path, or null when preparation failed.
     */
    public interface PrepareCallback {
        void callback(String preparedFilePath);
    }

    /**
     * The preparation of the shot photo, as its retry and return buttons reach the screen.
     */
    public class PhotoTask {
        public final A022ExternalCameraActivity activity = A022ExternalCameraActivity.this;

        /**
         * Base for the prepare callback built in okListener; it carries the weak activity
         * reference that the anonymous subclass reads when the task completes.
         */
        public abstract class ResultHandler implements PrepareCallback {
            public final PhotoTask outer = PhotoTask.this;
            public final Reference<A022ExternalCameraActivity> activityRef;

            public ResultHandler(Reference<A022ExternalCameraActivity> activityRef) {
                this.activityRef = activityRef;
            }
        }
    }

    /**
     * Background load of the photo for the crop view. It decodes the whole image with factor 4,
     * turns it upright, and reports the bitmap with the rotation actually applied, or reports
     * failure.
     */
    public static class LoadImageTask extends AsyncTask<Void, Void, Boolean> {
        public final Reference<Context> contextRef;
        public final Reference<CameraHelper> helperRef;

        public final Uri uri;

        public int rotation = 0;
        public final ImageLoadCallback callback;

        public Bitmap bitmap = null;

        public LoadImageTask(Context context, CameraHelper helper, Uri uri, int rotation, ImageLoadCallback callback) {
            this.contextRef = new WeakReference<Context>(context);
            this.helperRef = new WeakReference<CameraHelper>(helper);
            this.uri = uri;
            this.rotation = rotation;
            this.callback = callback;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            Context context = contextRef.get();
            CameraHelper helper = helperRef.get();

            try {
                // A null region with factor 4 gives the reduced preview whose coordinates
                // PrepareImageTask later multiplies by 4.
                bitmap = helper.decodeRegion(context, uri, null, 4);

                if (bitmap == null) {
                    return false;
                }

                Rect before = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // If the result of the requested rotation is wider than tall, 90 more degrees are
                // added, so the shown preview is portrait or square. A 1000 x 750 preview at
                // rotation 0 becomes rotation 90 and is shown as 750 x 1000; the reported rotation
                // includes this extra turn.
                Rect after = ImageTransform.boundingRectAfterRotation(before, rotation);

                // 横長なら縦向きになるよう 90 度追加で回転
                if (after.width() > after.height()) {
                    rotation += 90;
                }

                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);

                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

                return true;
            } catch (Exception exception) {
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean v) {
            super.onPostExecute(v);

            // On failure, any decoded bitmap is recycled before onLoadFailed, since nothing else
            // refers to it.
            if (v && bitmap != null) {
                if (callback != null) {
                    callback.onImageLoaded(bitmap, rotation);
                }
            } else {
                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (callback != null) {
                    callback.onLoadFailed();
                }
            }

        }
    }

    /**
     * Receives the upright preview and the total rotation applied to it, or a failure notice.
     */
    public interface ImageLoadCallback {
        void onImageLoaded(Bitmap bitmap, int rotation);

        void onLoadFailed();
    }

    //
    //  BaseActivity implements
    //

    @Override
    public void onPermissionsReady(Bundle savedInstanceState) {
        // Builds the screen once permissions are granted. It picks the layout and guide images,
        // reads the caller's extras and wires the buttons; on recreation it also restores the
        // camera request and reloads the photo.
        screenId = app.errorreport.ErrorReporter.EventCode.A022Ex11;
        app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex11.ordinal(), 0, 0);

        setContentView(EnumSupport.isGooglePlayChannel() ? R.layout.a022_external_camera_chu_device : R.layout.a022_external_camera);

        String pgCd = SessionUtil.getStringPref("app_Cd");
        // Device types 3 and 4 are the only ones that can get a prepare guide, and only for
        // program codes "0" and "3".
        boolean isCDeivce = SessionUtil.getDeviceType() == 3 || SessionUtil.getDeviceType() == 4;

        // Codes "0" and "3" use Google Play channel variants of the take and crop guides when on
        // that channel.
        switch (pgCd) {
            case "0":
                prepareGuideRes = isCDeivce ? R.drawable.manual_chuzemi_prepare_ctx : 0;
                takeGuideRes = EnumSupport.isGooglePlayChannel() ? R.drawable.manual_chuzemi_take_ct : R.drawable.manual_chuzemi_take;
                cropGuideRes = EnumSupport.isGooglePlayChannel() ? R.drawable.manual_chuzemi_crop_ct : R.drawable.manual_chuzemi_crop;
                break;
            case "1":
                prepareGuideRes = 0;
                takeGuideRes = R.drawable.manual_kozemi_take;
                cropGuideRes = R.drawable.manual_kozemi_crop;
                break;
            case "2":
                prepareGuideRes = 0;
                takeGuideRes = R.drawable.manual_shozemi_take;
                cropGuideRes = R.drawable.manual_shozemi_crop;
                break;
            case "3":
                prepareGuideRes = isCDeivce ? R.drawable.manual_chumoshi_prepare_ctx : 0;
                takeGuideRes = EnumSupport.isGooglePlayChannel() ? R.drawable.manual_chumoshi_take_ct : R.drawable.manual_chumoshi_take;
                cropGuideRes = EnumSupport.isGooglePlayChannel() ? R.drawable.manual_chumoshi_crop_ct : R.drawable.manual_chumoshi_crop;
                break;
            default:
                break;
        }

        if (EnumSupport.isGooglePlayChannel()) {
            Resources resources = getResources();
            // The Google Play channel layout gets its own vertical padding on the bottom bar and
            // divider.
            int verticalPadding = resources.getDimensionPixelSize(R.dimen.a022_bottom_btn_padding_for_ct2);
            View viewBottomBtnBar = findViewById(R.id.a022_view_bottom_btn_bar);
            viewBottomBtnBar.setPadding(viewBottomBtnBar.getPaddingLeft(), verticalPadding, viewBottomBtnBar.getPaddingRight(), verticalPadding);

            verticalPadding = resources.getDimensionPixelSize(R.dimen.a022_bottom_btn_anti_padding_for_ct2);
            View viewBottomDivider = findViewById(R.id.a022_view_bottom_divider);
            viewBottomDivider.setPadding(viewBottomDivider.getPaddingLeft(), verticalPadding, viewBottomDivider.getPaddingRight(), verticalPadding);
        }

        Intent intent = getIntent();

        saveDirectory = intent.getStringExtra("extra_key_arg_image_save_directory");
        // The help flag sets the crop guide flag directly; autoGuide additionally needs a type 3
        // or 4 device.
        helpDialogFlag = intent.getBooleanExtra("extra_key_arg_help_dialog_flg", false);
        displayCropGuide = helpDialogFlag;
        autoGuide = helpDialogFlag && isCDeivce;

        bottomBar = new QuickMenuHeader(this, pgCd);

        // Outside the Google Play channel, the header's back button is enabled and routed to
        // onBackPressed, so it reports and discards like the hardware key.
        if (!EnumSupport.isGooglePlayChannel()) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            };

            Button backButton = bottomBar.backButton;
            if (backButton != null) {
                backButton.setVisibility(View.VISIBLE);
                backButton.setEnabled(true);
                backButton.setOnClickListener(listener);
            }
        }

        SessionUtil.showHeader(this);
        SessionUtil.saveScreenId(this, "a022");

        findViewById(R.id.a022_img_photo).setOnTouchListener(photoTouchListener);
        findViewById(R.id.a022_btn_retake).setOnClickListener(retakeListener);
        findViewById(R.id.a022_btn_rotate).setOnClickListener(rotateListener);
        findViewById(R.id.a022_btn_guide).setOnClickListener(guideButtonListener);
        findViewById(R.id.a022_btn_ok).setOnClickListener(okListener);

        if (EnumSupport.isGooglePlayChannel()) {
            findViewById(R.id.a022_btn_change_auto_mode).setOnClickListener(changeAutoModeListener);
        }

        // Restores the pending camera request that onSaveInstanceState wrote only when it was
        // present; an absent code becomes -1, and an absent path or URI becomes null. activityRef
        // and listener are rebound to this new instance so a camera result reaches it.
        if (savedInstanceState != null) {
            CameraHelper helper = cameraHelper;
            helper.status = savedInstanceState.containsKey("ExternalCameraHelper.RequestCode")
                    ? savedInstanceState.getInt("ExternalCameraHelper.RequestCode") : -1;
            helper.filePath = savedInstanceState.containsKey("ExternalCameraHelper.PhotoPath")
                    ? savedInstanceState.getString("ExternalCameraHelper.PhotoPath") : null;
            helper.uri = savedInstanceState.containsKey("ExternalCameraHelper.PhotoUri")
                    ? (Uri) savedInstanceState.getParcelable("ExternalCameraHelper.PhotoUri") : null;
            helper.activityRef = new WeakReference<Activity>(this);
            helper.listener = this;

            imageUri = savedInstanceState.getParcelable("state_key_image_uri");
            imageRotation = savedInstanceState.getInt("state_key_image_rotation", 0);

            firstShown = savedInstanceState.getBoolean("state_key_first_shown_flg", false);
            displayCropGuide = savedInstanceState.getBoolean("state_key_display_crop_guide_flg", false);

            screenId = app.errorreport.ErrorReporter.EventCode.valueOf(savedInstanceState.getString("state_key_current_logging_screen_id", app.errorreport.ErrorReporter.EventCode.A022Ex11.name()));

            // With a photo already chosen, the preview is rebuilt from the URI with the saved
            // rotation, and the buttons stay disabled until the load ends. Otherwise the
            // placeholder is shown.
            if (imageUri != null) {
                screenId = app.errorreport.ErrorReporter.EventCode.A022Ex21;
                app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex21.ordinal(), 0, 0);

                processing = true;
                setBusy(true);

                new LoadImageTask(this, cameraHelper, imageUri, imageRotation, new PhotoCropCallback(this)).execute();

            } else {
                CropImageView cropImageView = (CropImageView) findViewById(R.id.a022_img_photo);
                cropImageView.setImageBitmap(placeholderBitmap());
            }

        }
    }

    @Override
    public void onPermissionsResumed() {
        // Runs on each resume with permissions but acts only before the first launch. It shows the
        // prepare guide if autoGuide is set, otherwise the take guide if helpDialogFlag is set,
        // otherwise it launches the camera and clears firstShown.
        if (firstShown) {
            if (autoGuide) {
                showGuide(this, prepareGuideRes, true);
            } else if (helpDialogFlag) {
                showGuide(this, takeGuideRes, true);
            } else {
                firstShown = false;
                launchCamera(this, this);
            }
        }
    }

    @Override
    public ArrayList<String> getMissingPermissions() {
        ArrayList<String> result = super.getMissingPermissions();
        // Adds CAMERA to the base class's list when it has not been granted.
        if (!AppUtils.hasPermission(this, "android.permission.CAMERA")) {
            result.add("android.permission.CAMERA");
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        CameraHelper helper = cameraHelper;
        // Only a result for the request recorded in the helper is handled. launchCamera sets
        // status to 1 and passes the same 1 to startActivityForResult.
        if (requestCode == helper.status) {
            try {
                CameraHelper.ResultListener listener = helper.listener;
                if (listener != null) {
                    Reference<Activity> activityRef = helper.activityRef;
                    Activity activity = activityRef == null ? null : activityRef.get();

                    // RESULT_OK loads the photo from the helper's URI; any other code, including
                    // cancel, shows the load-failure dialog.
                    if (resultCode == RESULT_OK) {
                        ((A022ExternalCameraActivity) listener).onCameraImageReady(activity, helper.status, helper.uri);
                    } else {
                        ((A022ExternalCameraActivity) listener).showLoadFailure(activity, helper.status);
                    }
                }
            } finally {
                // 撮影されなかった場合は用意したファイルを削除
                if (resultCode != RESULT_OK && !TextUtils.isEmpty(helper.filePath)) {
                    new File(helper.filePath).delete();
                }
                // reset runs in finally, so the helper is cleared even if a handler throws. The
                // prepared file is deleted only when the camera did not return RESULT_OK.
                helper.reset();
            }
        }
        // Request code 1 is the camera request, so after any camera return the logging screen
        // becomes the crop screen.
        if (requestCode == 1) {
            screenId = app.errorreport.ErrorReporter.EventCode.A022Ex21;
            app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex21.ordinal(), 0, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        CameraHelper helper = cameraHelper;
        int requestCode = helper.status;
        // Each camera field is written only when set; onPermissionsReady falls back to -1 or null
        // for absent keys.
        if (requestCode != -1) {
            outState.putInt("ExternalCameraHelper.RequestCode", requestCode);
        }
        if (!TextUtils.isEmpty(helper.filePath)) {
            outState.putString("ExternalCameraHelper.PhotoPath", helper.filePath);
        }
        Uri photoUri = helper.uri;
        if (photoUri != null) {
            outState.putParcelable("ExternalCameraHelper.PhotoUri", photoUri);
        }

        outState.putParcelable("state_key_image_uri", imageUri);
        outState.putInt("state_key_image_rotation", imageRotation);

        outState.putBoolean("state_key_first_shown_flg", firstShown);
        outState.putBoolean("state_key_display_crop_guide_flg", displayCropGuide);
        outState.putString("state_key_current_logging_screen_id", screenId.name());
    }

    @Override
    public void onDestroy() {
        // Detaches both images from their views before the placeholder is recycled, so no view
        // draws a recycled bitmap. It then resets the helper, disables the header back button and
        // drops references.
        ImageView imgPhoto = (ImageView) findViewById(R.id.a022_img_photo);
        if (imgPhoto != null) {
            imgPhoto.setImageDrawable(null);
        }

        ImageView imgGuide = (ImageView) findViewById(R.id.a022_img_guide);
        if (imgGuide != null) {
            imgGuide.setImageDrawable(null);
        }

        cameraHelper.reset();

        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }

        if (bottomBar != null && !EnumSupport.isGooglePlayChannel()) {
            Button backButton = bottomBar.backButton;
            if (backButton != null) {
                backButton.setVisibility(View.VISIBLE);
                backButton.setEnabled(false);
                backButton.setOnClickListener(null);
            }
        }

        bottomBar = null;
        imageUri = null;
        saveDirectory = null;

        super.onDestroy();
    }

    //
    //  Camera results
    //

    public void onCameraImageReady(Context context, int requestCode, Uri uri) {
        // Called from onActivityResult with the helper's URI once the camera returns a photo. The
        // placeholder is shown and the buttons are disabled while LoadImageTask builds the preview
        // from rotation 0.
        CropImageView cropImageView = (CropImageView) findViewById(R.id.a022_img_photo);

        if (cropImageView != null) {
            // Show placeholder
            cropImageView.setImageBitmap(placeholderBitmap());
        }

        imageUri = uri;
        processing = true;
        setBusy(true);

        // Asynchronously load and rotate image
        new LoadImageTask(context, cameraHelper, uri, 0, new ImageLoadCallback() {
            // The callback holds the activity, context and request code weakly; onImageLoaded does
            // nothing once the activity is gone.
            private final Reference<A022ExternalCameraActivity> activityRef = new WeakReference<A022ExternalCameraActivity>(A022ExternalCameraActivity.this);
            private final Reference<Context> contextRef = new WeakReference<Context>(context);
            private final Reference<Integer> requestCodeRef = new WeakReference<Integer>(requestCode);

            @Override
            public void onImageLoaded(Bitmap bitmap, int rotation) {
                A022ExternalCameraActivity activity = activityRef.get();

                if (activity == null) {
                    return;
                }

                CropImageView cropImageView = (CropImageView) activity.findViewById(R.id.a022_img_photo);
                cropImageView.setImageBitmap(bitmap);

                // Corners are detected on the preview just shown, and imageRotation takes the
                // rotation LoadImageTask applied, including any extra 90 degrees.
                Point[] points = detectCropPoints(A022ExternalCameraActivity.this, bitmap);
                cropImageView.setCropPoints(points);

                imageRotation = rotation;

                processing = false;
                setBusy(false);

                // ガイド表示フラグを確認
                if (displayCropGuide) {
                    showGuide(activity, cropGuideRes, true);
                }
            }

            @Override
            public void onLoadFailed() {
                // Failure re-enables the buttons, and the retry-or-return dialog is shown only
                // while context and request code are still reachable.
                Context context1 = contextRef.get();
                Integer requestCode1 = requestCodeRef.get();

                processing = false;
                setBusy(false);

                if (context1 != null && requestCode1 != null) {
                    showLoadFailure(context1, requestCode1);
                }
            }
        }).execute();
    }

    //
    //  Public methods
    //

    public static Point[] detectCropPoints(A022ExternalCameraActivity activity, Bitmap bitmap) {
        // Default corners are inset 10% from each edge, in top-left, top-right, bottom-right,
        // bottom-left order. For a 750 x 1000 preview they are (75,100), (675,100), (675,900),
        // (75,900).
        Point[] defaultPoints = new Point[] {
                new Point((int) Math.round(((double) bitmap.getWidth()) * 0.1), (int) Math.round(((double) bitmap.getHeight()) * 0.1)),
                new Point((int) Math.round(((double) bitmap.getWidth()) * 0.9), (int) Math.round(((double) bitmap.getHeight()) * 0.1)),
                new Point((int) Math.round(((double) bitmap.getWidth()) * 0.9), (int) Math.round(((double) bitmap.getHeight()) * 0.9)),
                new Point((int) Math.round(((double) bitmap.getWidth()) * 0.1), (int) Math.round(((double) bitmap.getHeight()) * 0.9))
        };

        //  台形補正されていない場合、切り抜き範囲を小さくして利用者が調整しやすいようにします
        Point[] result = SmartCropper.scan(bitmap);

        boolean isFullRange = true;

        // Any missing corner from the scan means the defaults are used. isFullRange stays true
        // only if every corner lies within 5 px of an image corner on both axes, that is, the scan
        // found just the whole frame. Corners are also clamped in place into 0..width and
        // 0..height.
        for (Point point : result) {
            if (point == null) {
                return defaultPoints;
            }

            if ((point.x > 5 && point.x < bitmap.getWidth() - 5) || (point.y > 5 && point.y < bitmap.getHeight() - 5)) {
                isFullRange = false;
            }

            if (point.x > bitmap.getWidth()) {
                point.x = bitmap.getWidth();
            } else if (point.x < 0) {
                point.x = 0;
            }

            if (point.y > bitmap.getHeight()) {
                point.y = bitmap.getHeight();
            } else if (point.y < 0) {
                point.y = 0;
            }
        }

        //  縦横ともに 100% の場合は 無視
        if (!isFullRange) {
            // A detection is kept only if the shorter of the top and bottom edges and the shorter
            // of the left and right edges each reach 10% of the image size. With a 750-wide
            // preview, a 60 px edge gives 0.08, and the defaults are returned instead.
            float ratioX = Math.min(
                    Math.abs(result[0].x - result[1].x),
                    Math.abs(result[2].x - result[3].x)
            );

            float ratioY = Math.min(
                    Math.abs(result[0].y - result[3].y),
                    Math.abs(result[1].y - result[2].y)
            );

            if (!(ratioX / bitmap.getWidth() < 0.1f) && !(ratioY / bitmap.getHeight() < 0.1f)) {
                return result;
            }
        }

        return defaultPoints;
    }

    /**
     * Does nothing while busy, so back presses during loading or preparation are ignored.
     * Otherwise it deletes the captured photo through the content resolver, and notifies observers
     * only if a row was deleted. It then finishes with RESULT_CANCELED and an empty intent.
     */
    public final void discardPhotoAndFinish(Context context) {
        if (processing || touching) {
            return;
        }

        Uri uri = this.imageUri;
        if (uri != null) {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver.delete(uri, null, null) > 0) {
                contentResolver.notifyChange(uri, null);
            }
            this.imageUri = null;
        }

        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Resets the photo state, prepares an output file and a FileProvider URI, records the request
     * in the helper, and starts the camera with request code 1. If no file can be made or starting
     * fails, a dialog offers retry, which calls this method again, or return, which discards the
     * photo and finishes.
     */
    public final void launchCamera(Activity activity, CameraHelper.ResultListener listener) {
        boolean launch = true;

        setBusy(true);

        // Recycling the placeholder here makes placeholderBitmap create a new one for the next
        // load.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
            previewBitmap = null;
        }

        //  古い写真を削除
        cameraHelper.clearTemporaryFile(activity);

        imageUri = null;
        imageRotation = 0;

        CameraHelper helper = cameraHelper;
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        File file = null;

        // From API 30 the resolveActivity check is skipped, because package visibility rules can
        // hide the camera app from it. Below that, a file is created only if some app handles
        // IMAGE_CAPTURE.
        if (Build.VERSION.SDK_INT >= 30 || intent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                file = CameraHelper.createImageFile(activity);
            } catch (IOException exception) {
                file = null;
            }
        }

        if (file == null) {
            launch = false;
        } else {
            try {
                helper.activityRef = new WeakReference<Activity>(activity);
                // Must equal the request code passed to startActivityForResult below, because
                // onActivityResult compares the two.
                helper.status = 1;
                helper.listener = listener;
                helper.filePath = file.getAbsolutePath();
                file.getParentFile().exists();
                helper.uri = FileProvider.getUriForFile(activity, CameraHelper.fileProviderAuthority, file);
                // "output" is the MediaStore.EXTRA_OUTPUT key; it tells the camera app to write
                // into the prepared file's URI.
                intent.putExtra("output", helper.uri);
                activity.startActivityForResult(helper.buildIntent(intent, activity, helper.uri), 1);
            } catch (RuntimeException exception) {
                helper.reset();
                file.delete();
                launch = false;
            }
        }

        if (!launch) {
            final Reference<A022ExternalCameraActivity> activityRef = new WeakReference<A022ExternalCameraActivity>(this);
            DialogUtils.showConfirm(activity,
                    getString(R.string.a022_dialog_launch_camera_failed_title),
                    getString(R.string.a022_dialog_launch_camera_failed_message),
                    getString(R.string.a022_dialog_load_photo_failed_retry),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            A022ExternalCameraActivity activity = activityRef.get();
                            launchCamera(activity, activity);
                        }
                    },
                    getString(R.string.a022_dialog_load_photo_failed_return),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            A022ExternalCameraActivity activity = activityRef.get();
                            discardPhotoAndFinish(activity);
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        // Reports the back event for the start or crop screen, then discards;
        // discardPhotoAndFinish ignores the press while busy.
        if (this.screenId == app.errorreport.ErrorReporter.EventCode.A022Ex11) {
            app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex12.ordinal(), 0, 0);
        } else if (this.screenId == app.errorreport.ErrorReporter.EventCode.A022Ex21) {
            app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex22.ordinal(), 0, 0);
        }

        discardPhotoAndFinish(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Home key only adds a report for the current screen; the event still goes to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            if (this.screenId == app.errorreport.ErrorReporter.EventCode.A022Ex11) {
                app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex13.ordinal(), 0, 0);
            } else if (this.screenId == app.errorreport.ErrorReporter.EventCode.A022Ex21) {
                app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex23.ordinal(), 0, 0);
            } else if (this.screenId == app.errorreport.ErrorReporter.EventCode.A022Ex31) {
                app.errorreport.ErrorReporter.report(A022ExternalCameraActivity.this, app.errorreport.ErrorReporter.EventCode.A022Ex32.ordinal(), 0, 0);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows or hides the guide overlay; when hiding, the tap listener is cleared. When showing,
     * the listener is chosen by comparing guideRes with the crop, take and prepare ids in that
     * order, and an id matching none leaves the previous listener in place. For program code "1"
     * on a type 3 device, showing prepareGuideRes 0 attaches prepareGuideListener, because 0
     * equals that id.
     */
    public final void showGuide(A022ExternalCameraActivity activity, final int guideRes, boolean show) {
        activity.findViewById(R.id.a022_view_guide_frame).setVisibility(show ? View.VISIBLE : View.GONE);

        ImageView guideImageView = (ImageView) activity.findViewById(R.id.a022_img_guide);
        View.OnClickListener listener = null;

        if (show) {
            guideImageView.setImageResource(guideRes);

            if (guideRes == cropGuideRes) {
                listener = cropGuideListener;
            } else if (guideRes == takeGuideRes) {
                listener = takeGuideListener;
            } else if (guideRes == prepareGuideRes) {
                listener = prepareGuideListener;
            } else {
                return;
            }
        }

        guideImageView.setOnClickListener(listener);
    }

    /**
     * Enables or disables the header bar and the four crop-screen buttons together. The
     * change-auto-mode button and the guide image are not touched, so their listeners check the
     * flags themselves.
     */
    public final void setBusy(boolean busy) {
        if (bottomBar != null) {
            if (busy) {
                bottomBar.disableButtons();
            } else {
                bottomBar.enableButtons();
            }
        }

        findViewById(R.id.a022_btn_retake).setEnabled(!busy);
        findViewById(R.id.a022_btn_rotate).setEnabled(!busy);
        findViewById(R.id.a022_btn_guide).setEnabled(!busy);
        findViewById(R.id.a022_btn_ok).setEnabled(!busy);
    }

    /**
     * Builds the 3 x 4 placeholder once and reuses it until launchCamera or okListener recycles
     * and clears it. The second null check inside the lock keeps two callers from each creating
     * one.
     */
    public final Bitmap placeholderBitmap() {
        if (previewBitmap == null) {
            synchronized (this) {
                if (previewBitmap == null) {
                    previewBitmap = Bitmap.createBitmap(3, 4, Bitmap.Config.RGB_565);
                }
            }
        }

        return previewBitmap;
    }

    /**
     * Puts the placeholder into the crop view, so a later OK tap is rejected. It then offers
     * retry, which relaunches the camera, or return, which discards the photo and finishes.
     */
    public void showLoadFailure(Context context, int requestCode) {
        CropImageView cropImageView = (CropImageView) findViewById(R.id.a022_img_photo);
        cropImageView.setImageToCrop(placeholderBitmap());

        final Reference<A022ExternalCameraActivity> activityRef = new WeakReference<A022ExternalCameraActivity>(this);
        DialogUtils.showConfirm(context,
                getString(R.string.a022_dialog_load_photo_failed_title),
                getString(R.string.a022_dialog_load_photo_failed_message),
                getString(R.string.a022_dialog_load_photo_failed_retry),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        A022ExternalCameraActivity activity = activityRef.get();
                        launchCamera(activity, activity);
                    }
                },
                getString(R.string.a022_dialog_load_photo_failed_return),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        A022ExternalCameraActivity activity = activityRef.get();
                        discardPhotoAndFinish(activity);
                    }
                });
    }

}
