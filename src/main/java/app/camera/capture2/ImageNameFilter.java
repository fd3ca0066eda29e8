/*
 * File name filter bound to an image processing task that accepts a file only when its name starts
 * with the task's second output path entry, so directory listings keep just names with that
 * prefix.
 */
package app.camera.capture2;

import java.io.File;
import java.io.FilenameFilter;

import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImageSH01D;

/**
 * Image file name filter to match names to saved values.
 */
public class ImageNameFilter implements FilenameFilter {

	public final AndroidProcessImageSH01D.ImageProcessTask owner;
	
	public ImageNameFilter(AndroidProcessImageSH01D.ImageProcessTask owner) {
		this.owner = owner;
	}

	@Override
	public boolean accept(File dir, String name) {
		// outputPaths is read on every call, so changing that array after construction changes
		// later listings; a null array or one with fewer than two entries throws.
		return name.startsWith(this.owner.outputPaths[1]);
	}
}
