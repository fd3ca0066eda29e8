/*
 * Saves the newest image from the processor's still reader once a camera2 still capture completes,
 * then starts image processing. Only when processor.state is 3 and an image is available does it
 * set state to 4, record an exposure value, write the bytes to the processor's PNG file and store
 * that path in CameraFinder.fileNamesSheet. Otherwise it reissues the same request with the
 * processor's captureCallback unless state is already 4.
 */
package app.camera.capture2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import app.camera.util.AnalyticsReporter;
import app.camera.util.FileUtils;
import app.camera.util.ProcessLogMessages;

import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;
import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImage2;

/**
 * Saves the captured still image and starts processing it; repeats the capture until an image is taken.
 */
public class PhotoCaptureCallback extends CameraCaptureSession.CaptureCallback {
    public final AndroidProcessImage2 processor;

    public PhotoCaptureCallback(AndroidProcessImage2 processor) {
        this.processor = processor;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        // The image is acquired before the state check so that an image the main branch does not
        // use can still be closed in the else branch.
        Image image = processor.getStillImageReader().acquireLatestImage();
        if (processor.state == 3 && image != null) {
            processor.state = 4;

            new AnalyticsReporter(processor.context).sendScreenEvent(AnalyticsReporter.getScreenName((Activity) processor.context), "takePhoto", "", 0L);
            // calculateEv needs all three result keys; if any of them is missing, currentEv is set
            // to -1000 instead.
            if (result.get(CaptureResult.LENS_APERTURE) != null && result.get(CaptureResult.SENSOR_EXPOSURE_TIME) != null
                && result.get(CaptureResult.SENSOR_SENSITIVITY) != null)
                processor.currentEv = processor.calculateEv(result.get(CaptureResult.LENS_APERTURE),
                    result.get(CaptureResult.SENSOR_EXPOSURE_TIME), result.get(CaptureResult.SENSOR_SENSITIVITY));
            else
                processor.currentEv = -1000;

            String msg = ProcessLogMessages.logMessages[17];

            if (session == null) {
                image.close();
                return;
            }

            processor.getPngFile().toString();
            File pngFile = processor.getPngFile();

            msg = ProcessLogMessages.logMessages[18];

            FileUtils.ensureDir(FileUtils.getFilePath(processor.context, "ImageResult"));

            // Copies the first plane from its position to its limit into a byte array, which is
            // written to the file unchanged.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(pngFile);
                output.write(bytes);
                // Index 0 of fileNamesSheet always ends up holding this path: an empty list has it
                // added, and a non-empty list has its first entry replaced while later entries are
                // kept.
                if (CameraFinder.fileNamesSheet.size() <= 0) {
                    CameraFinder.fileNamesSheet.add(pngFile.getAbsolutePath());
                } else {
                    CameraFinder.fileNamesSheet.set(0, pngFile.getAbsolutePath());
                }
                msg = ProcessLogMessages.logMessages[19];
            } catch (IOException e) {
                // A write failure returns after the finally block closes both the image and the
                // stream. No task starts and captureRequested is cleared.
                e.printStackTrace();
                processor.captureRequested = false;
                return;
            } finally {
                // The image is closed here after both a successful and a failed write, and an
                // error while closing the stream is ignored.
                image.close();
                if (null != output) {
                    try {
                        output.close();
                    } catch (IOException e) {
                    }
                }
            }

            // If a progress dialog is showing, the shutter state update is posted to the
            // activity's uiHandler, while the dialog is dismissed and its field cleared here
            // directly.
            ProgressDialog p = ((A02CameraActivity) processor.context).progressDialog;
            if (p != null && p.isShowing()) {
                ((A02CameraActivity) processor.context).uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        ((A02CameraActivity) processor.context).updateShutterState(1);
                    }

                });
                ((A02CameraActivity) processor.context).progressDialog.dismiss();
                ((A02CameraActivity) processor.context).progressDialog = null;

            }

            // No task starts when the panorama setting is on and CameraFinder.enabled is false;
            // otherwise pending work is cancelled first, and an exception from that or from
            // ProcessImageTask is printed and dropped.
            if (processor.appSettings.isBPanorama() && !CameraFinder.enabled) {
            } else {
                try {
                    ((A02CameraActivity) processor.context).cancelPendingWork();
                    processor.new ProcessImageTask(processor.getContext()).execute("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            processor.captureRequested = false;

        } else {
            if (image != null)
                image.close();
            // For example, state 3 with no image, or state 0 with an image, closes any image and
            // reissues the request; exceptions from capture are ignored.
            if (processor.state != 4)
            try {
                session.capture(request, processor.captureCallback, null);
            } catch (Exception cae) {
            }
        }
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        // A failed capture is retried in the same way, unless state is already 4.
        if (processor.state != 4)
            try {
                session.capture(request, processor.captureCallback, null);
            } catch (Exception cae) {
            }
    }
}
