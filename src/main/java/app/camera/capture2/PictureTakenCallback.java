package app.camera.capture2;

import android.app.ProgressDialog;
import android.hardware.Camera;

import app.camera.util.AnalyticsReporter;
import app.camera.util.ProcessLogMessages;

import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;
import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImage;

/**
 * Receives the picture taken by the camera, saves it and starts processing it.
 */
public class PictureTakenCallback
    implements Camera.PictureCallback {
    public final AndroidProcessImage processor;

    /**
     * @param processor the image processor that took the picture
     */
    public PictureTakenCallback(AndroidProcessImage processor) {
        this.processor = processor;
    }

    /**
     * Saves the picture and, unless processing is to be skipped, starts the processing task.
     * 
     * @param bb The image in a byte-array format
     * @param cc The camera that took this shot
     */
    @Override
    public void onPictureTaken(final byte[] bb, final Camera cc) {
        // The photo event is sent before the null checks, so it is counted even when no image
        // arrives.
        new AnalyticsReporter(processor.activity).sendScreenEvent(AnalyticsReporter.getScreenName(processor.activity), "takePhoto", "", 0L);

        // A missing image or camera returns early, which leaves captureRequested unchanged.
        if (bb == null) {
            return;
        }

        if (cc == null) {
            return;
        }

        // The dialog and processing steps run only when saving succeeds. A failed save only clears
        // captureRequested.
        boolean b = AndroidProcessImage.saveImageBytes(processor, bb);

        if (b) {

            ProgressDialog p = processor.activity.progressDialog;
            // The shutter state is updated before the dialog is dismissed and its reference
            // cleared, so a later call sees null and skips this.
            if (p != null && p.isShowing()) {
                processor.activity.updateShutterState(1);
                processor.activity.progressDialog.dismiss();
                processor.activity.progressDialog = null;
            }

            // Processing is skipped only when the settings are enabled and the finder is not.
            // Pending work is cancelled before the new task starts.
            if (processor.processSettings.isBPanorama() && !CameraFinder.enabled) {
            } else {
                try {
                    processor.activity.cancelPendingWork();
                    processor.new CaptureTask(processor.getContext()).execute(new String[]{""});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        processor.captureRequested = false;
    }
}
