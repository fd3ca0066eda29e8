/*
 * Runs on the UI handler after the error report dialog closes. It reattaches the owner as preview
 * callback, restarts the preview and marks the camera free. It then switches camera mode when the
 * weakly held flag is true, or launches the device camera when CameraFinder is disabled.
 */
package jp.ne.norvivel.chui.dortalio.camera.imageProcess;

import java.lang.ref.Reference;

import jp.ne.norvivel.chui.dortalio.camera.R;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;

/**
* エラーダイアログの復帰
*/
public class ModeRestoreRunnable implements Runnable {

	@Override
	public void run() {
		if(CameraFinder.enabled){
			CameraFinder.enabled = true;
		}else{
			CameraFinder.enabled = false;
		}
		outer.outer.owner.camera.setPreviewCallback(outer.outer.owner);
		outer.outer.owner.camera.startPreview();
		outer.outer.owner.activity.setCameraBusy(false);
		// 切替を実施
		Boolean isChange = (Boolean) flagRef.get();
		// A null result from the reference counts as no switch request, so control falls through
		// to the external-camera check.
		if(isChange != null && isChange){
			outer.outer.owner.activity.changeModeCamera(outer.outer.owner.activity.findViewById(R.id.imgSwCamera));
		}else{
			if(!CameraFinder.enabled){
				// 端末のカメラを起動する
				outer.outer.owner.activity.launchExternalCamera(false);
			}
		}
		// 参照をクリア
		flagRef.clear();
	}

	public ModeRestoreRunnable(DialogDismissListener outer, Reference flagRef){
		super();
		this.outer = outer;
		this.flagRef = flagRef;
	}

	public final DialogDismissListener outer;
	// 変更フラグ
	public final Reference flagRef;
}
