/*
 * Runnable whose constructor keeps nothing from the processor it receives and whose run body is
 * empty, so running it has no effect.
 */
package app.camera.capture2;

import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;
import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImageSH01D;

public class FlagCheckTask implements Runnable {

    public FlagCheckTask(AndroidProcessImageSH01D processor) {
    }

    @Override
    public void run() {
    }

}
