/*
 * Handles the button on the processing error dialog of AndroidProcessImageSH01D. It reports an
 * event id and dismisses the dialog. On attempt 1 with DeviceConfig.mode below 2, it adjusts the
 * mode and posts a PreviewRestartRunnable to retry. Otherwise it whitens the overlay and shows an
 * ErrorReportDialog whose dismissal goes to DialogDismissListener. Without network it instead
 * shows a confirm dialog handled by ErrorDialogClickListener.
 */
package jp.ne.norvivel.chui.dortalio.camera.imageProcess;

import android.content.DialogInterface;
import android.view.Window;

import app.support.EnumSupport;

import app.camera.util.DeviceConfig;
import app.camera.util.DialogUtils;
import app.camera.util.SessionUtil;

import app.errorreport.ErrorReporter;

import app.exam.ui.dialog.ErrorReportDialog;

import jp.ne.norvivel.chui.dortalio.camera.R;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;

/*******************************************
 * エラーダイアログのボタンイベント
 *******************************************/
public class ProcessDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	// エラー回収
    	int eventId;
    	// dialogType 2 reports event 29, and any other value reports 20.
    	if(owner.dialogType == 2){
    		// A0231A
    		eventId = 29;
    	}else{
    		// A0222
    		eventId = 20;
    	}
    	ErrorReporter.report(owner.context3, eventId, 0, 0);
		dialog.dismiss();
		if (attempt == 1) {
			// With resumePreview set, mode 0 becomes 1 and then 2 on the next retry, after which
			// this branch is skipped. Without resumePreview, mode is reset to 0, so every
			// first-attempt click retries again.
			if(DeviceConfig.mode < 2){
				if(owner.resumePreview){
					DeviceConfig.mode += 1;
				}else{
					DeviceConfig.mode = 0;
				}
				owner.activity.uiHandler.post(new PreviewRestartRunnable(this));
				return;
			}
		}

		owner.overlay.postInvalidate();
		owner.overlay.setBackgroundResource(R.color.A02CameraWhite);
		boolean isNetworkPossible = false;
		// This flag marks whether switching is offered. It is passed to the ErrorReportDialog and
		// decides the message text and whether a cancel button appears.
		if(!EnumSupport.isGooglePlayChannel() && CameraFinder.enabled){
			isNetworkPossible = true;
		}
		if(SessionUtil.isNetworkAvailable(owner.activity)){
			ErrorReportDialog errorDialog = new ErrorReportDialog(owner.activity, isNetworkPossible);
			errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			errorDialog.show();

			errorDialog.setOnDismissListener(new DialogDismissListener(ProcessDialogClickListener.this));
			// setCancelable(false) stops the back key from cancelling the dialog.
			errorDialog.setCancelable(false);
		}else{
			try{
				// エラーダイアログメッセージ表示
				String msg = null;
				String appCd = SessionUtil.getStringPref("app_Cd");
				// app_Cd "3" selects the chu_moshi message set. Within each set, Google Play
				// channel builds suggest manual entry, switch-capable builds offer switching, and
				// other builds get the plain message.
				if("3".equals(appCd)){
					if(EnumSupport.isGooglePlayChannel()){
						msg = owner.getContext().getString(R.string.txt_error_message_chu_moshi_and_suggest_manual);
					}else if(isNetworkPossible){
						msg = owner.getContext().getString(R.string.txt_error_message_chu_moshi_and_switch_manual);
					}else{
						msg = owner.getContext().getString(R.string.txt_error_message_chu_moshi);
					}
				}else{
					if(EnumSupport.isGooglePlayChannel()){
						msg = owner.getContext().getString(R.string.txt_error_message_and_suggest_manual);
					}else if(isNetworkPossible){
						msg = owner.getContext().getString(R.string.txt_error_message_and_switch_manual);
					}else{
						msg = owner.getContext().getString(R.string.txt_error_message);
					}
				}
				ErrorDialogClickListener errorDialogClickListener = new ErrorDialogClickListener(ProcessDialogClickListener.this);
				// Both buttons share one listener. The cancel label and listener are passed only
				// when isNetworkPossible, otherwise null is passed for both.
				DialogUtils.showConfirm(owner.activity, null, msg,
						owner.getContext().getString(R.string.ok), errorDialogClickListener,
						isNetworkPossible ? owner.getContext().getString(R.string.cancel) : null,
						isNetworkPossible ? errorDialogClickListener : null);
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				// UIを更新
				AndroidProcessImageSH01D.postUiUpdate(owner);
			}
		}
    }
    
	public final AndroidProcessImageSH01D owner;
	public final int attempt;
	public final int dialogType;

	public ProcessDialogClickListener(AndroidProcessImageSH01D owner, int attempt, int dialogType) {
		super();
		this.owner = owner;
		this.attempt = attempt;
		this.dialogType = dialogType;
	}
}
