package app.camera.capture2;

import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;

/**
 * Only reads the camera finder flag.
 */
public class FlagCheckRunnable implements Runnable {

    public FlagCheckRunnable(CameraEventListener processor) {
    }

    /**
     * Reads only the static flag. No state is changed and nothing is returned.
     */
    @Override
    public void run() {
    }
}
