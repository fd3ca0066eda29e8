/*
 * Posted to the UI handler when a failed attempt is retried. It reattaches the owner as preview
 * callback, restarts the preview, calls clearShutterLegacy when CameraFinder is disabled, and
 * schedules the help dialog.
 */
package jp.ne.norvivel.chui.dortalio.camera.imageProcess;

import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;

public class PreviewRestartRunnable implements Runnable {
	@Override
	public void run() {
		// 再度セットする
		CameraFinder.enabled = CameraFinder.enabled;
		// プレビューを再開
		outer.owner.camera.setPreviewCallback(outer.owner);
		outer.owner.camera.startPreview();
		if(!CameraFinder.enabled){
			outer.owner.activity.clearShutterLegacy();
		}
		// ヘルプダイアログをスケジュール
		outer.owner.activity.scheduleHelpDialog();
	}

	public PreviewRestartRunnable(ProcessDialogClickListener outer){
		super();
		this.outer = outer;
	}
	
	public final ProcessDialogClickListener outer;
}
