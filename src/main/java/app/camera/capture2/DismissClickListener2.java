/*
 * Dialog button handler bound to an image processing task: a click closes the dialog and then asks
 * AndroidProcessImageSH01D to post a UI update for the processor held in the task's outer field.
 */
package app.camera.capture2;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImageSH01D;

/**
 * Override for dialog listener to permit binding of owner.
 * 
 * @see AndroidProcessImageSH01D.ImageProcessTask
 */
public class DismissClickListener2 implements DialogInterface.OnClickListener {

	public final AndroidProcessImageSH01D.ImageProcessTask owner;

	public DismissClickListener2(AndroidProcessImageSH01D.ImageProcessTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
		// The update reads owner.outer, so a listener built with a null owner throws here after
		// the dialog is already dismissed.
		AndroidProcessImageSH01D.postUiUpdate(this.owner.outer);
	}
}
