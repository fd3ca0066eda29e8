/*
 * Camera picture callback that hands the captured bytes to the processor for saving. On a
 * successful save it closes any visible progress dialog and starts an ImageProcessTask, except
 * when the panorama setting is on and CameraFinder.enabled is false. Whenever both arguments are
 * non-null the processor's videoRunning flag is cleared at the end, whether or not the save
 * succeeded.
 */
package app.camera.capture2;

import android.app.ProgressDialog;
import android.hardware.Camera;

import app.camera.util.ProcessLogMessages;

import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;
import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImageSH01D;

/**
 * Callback for when the picture has been taken.
 */
public class PictureCallbackImpl implements Camera.PictureCallback {
	
	public final AndroidProcessImageSH01D processor;

	public PictureCallbackImpl(AndroidProcessImageSH01D processor) {
		this.processor = processor;
	}

	@Override
	public void onPictureTaken(final byte[] data, final Camera camera) {

		// A null data or camera returns before videoRunning is reset, so the flag keeps its
		// current value.
		if (data == null) {
			return;
		}
		if (camera == null) {
			return;
		}
		if (AndroidProcessImageSH01D.saveImageBytes(this.processor, data)) {
			// dismiss the progress dialog once the image has been saved
			ProgressDialog dialog = processor.activity.progressDialog;
			// Progress is set to its final value 1 before the dialog is dismissed, and the field
			// is nulled so later code finds no dialog.
			if (dialog != null && dialog.isShowing()) {
				processor.activity.updateProgress(1);
				processor.activity.progressDialog.dismiss();
				processor.activity.progressDialog = null;
			}
			
			if (!this.processor.settings.isBPanorama() || CameraFinder.enabled) {
				// ImageProcessTask is an inner class of the processor, hence the qualified new; it
				// is started with one empty string argument.
				this.processor.new ImageProcessTask(this.processor.getContext()).execute("");
			}
			
		}
		this.processor.videoRunning = false;
	}
}
