/*
 * Reacts to the error report dialog closing. It resets the overlay to transparent and reads the
 * dialog's canCancel flag as the switch request. It then posts a ModeRestoreRunnable to the UI
 * handler and schedules the help dialog.
 */
package jp.ne.norvivel.chui.dortalio.camera.imageProcess;

import android.content.DialogInterface;

import app.exam.ui.dialog.ErrorReportDialog;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import jp.ne.norvivel.chui.dortalio.camera.R;

public class DialogDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// 処理再開 activity.uiHandlerに再度ポストする
			outer.owner.overlay.setBackgroundResource(R.color.A02CameraTransparent);
			boolean isChanged = false;
			// Only an ErrorReportDialog carries the flag. Any other dialog leaves it false, so no
			// mode switch follows.
			if(dialog instanceof ErrorReportDialog){
				isChanged = ((ErrorReportDialog)dialog).canCancel;
			}
			// 弱参照で渡す
			Reference<Boolean> refChange = new WeakReference<Boolean>(isChanged);
			outer.owner.activity.uiHandler.post(new ModeRestoreRunnable(this, refChange));
			// ヘルプダイアログをスケジュール
			outer.owner.activity.scheduleHelpDialog();
		}

		public DialogDismissListener(ProcessDialogClickListener outer){
			super();
			this.outer = outer;
		}

		public final ProcessDialogClickListener outer;
	}
