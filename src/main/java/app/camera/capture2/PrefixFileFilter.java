package app.camera.capture2;

import java.io.File;
import java.io.FilenameFilter;

import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImage;

/**
 * Accepts files whose names start with the task's prefix.
 */
public class PrefixFileFilter implements FilenameFilter {
    public final AndroidProcessImage.CaptureTask task;

    public PrefixFileFilter(AndroidProcessImage.CaptureTask task) {
        this.task = task;
    }

    /** Accepts the file if its name starts with the second output path of the task. */
    @Override
    public boolean accept(File dir, String filename) {
        // Matches on the name only, case-sensitively. outputPaths must hold at least two entries,
        // or this throws.
        return filename.startsWith(task.outputPaths[1]);
    }
}
