/*
 * Restarts the camera preview with the processor registered as the preview callback, then lifts
 * the busy state on the activity. The callback is set before startPreview. When
 * CameraFinder.enabled is false, it then asks the activity to launch the external camera with
 * false.
 */
package app.camera.capture2;

import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;
import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImageSH01D;

public class PreviewStartTask implements Runnable {
    public final AndroidProcessImageSH01D processor;

    public PreviewStartTask(AndroidProcessImageSH01D processor) {
        this.processor = processor;
    }

    @Override
    public void run() {
        if (CameraFinder.enabled) {
            CameraFinder.enabled = true;
        } else {
            CameraFinder.enabled = false;
        }
        processor.camera.setPreviewCallback(processor);
        processor.camera.startPreview();

        // enable screen
        processor.activity.setCameraBusy(false);

        // Checked after setCameraBusy(false), so the screen is enabled before the external camera
        // launch.
        if (!CameraFinder.enabled) {
            processor.activity.launchExternalCamera(false);
        }
    }
}
