/*
 * Handles both buttons of the confirm dialog shown when no network is available. It records error
 * ERR0002 through the owner's error messages and hands the latest message to an ErrorReporter. It
 * then frees the camera and either switches camera mode or launches the device camera, before
 * scheduling the help dialog.
 */
package jp.ne.norvivel.chui.dortalio.camera.imageProcess;

import android.content.DialogInterface;

import app.support.EnumSupport;

import app.exam.error.AppException;

import app.exam.ui.dialog.ErrorReporter;
import jp.ne.norvivel.chui.dortalio.camera.R;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;

/**
* エラーダイアログのボタンイベント
*/
public class ErrorDialogClickListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
    	try {
    		// dialogType 2 gives title "A02-3", and any other value gives "A02-2".
    		String title = (outer.dialogType == 2 ? "A02-3" : "A02-2");
    		outer.owner.errorMessages.handleError("ERR0002", null, outer.owner.activity, title, "");
            new ErrorReporter(outer.owner.errorMessages.lastMessage, outer.owner.activity, 1, null);
		} catch (AppException e) {
			e.printStackTrace();
		}
		// 撮影可にする
		outer.owner.activity.setCameraBusy(false);
		// Switching needs a non-Google-Play channel, CameraFinder enabled and the positive button.
		// The cancel button falls to the else branch, which does nothing while CameraFinder is
		// enabled.
		if(!EnumSupport.isGooglePlayChannel() && CameraFinder.enabled && which == DialogInterface.BUTTON_POSITIVE){
			// 切替を実施
			outer.owner.activity.changeModeCamera(outer.owner.activity.findViewById(R.id.imgSwCamera));
		}else{
			if(!CameraFinder.enabled){
				// 端末のカメラを起動する
				outer.owner.activity.launchExternalCamera(false);
			}
		}
		// ヘルプダイアログをスケジュール
		outer.owner.activity.scheduleHelpDialog();
	}
	public ErrorDialogClickListener(ProcessDialogClickListener outer) {
		super();
		this.outer = outer;
	}
	public final ProcessDialogClickListener outer;
}
