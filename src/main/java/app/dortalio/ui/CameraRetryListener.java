/*
 * Dialog button handler on the preview screen for a retry. It fills ErrorReporter's static context
 * fields from the preview activity and reports an event. It then increments the shared
 * DeviceConfig.mode counter, reopens the camera activity with that count and the dialog type, and
 * finishes the preview.
 */
package app.dortalio.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.errorreport.ErrorReporter;
import app.camera.util.DeviceConfig;
import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.A03PreviewScreenActivity;

public class CameraRetryListener implements DialogInterface.OnClickListener {

	public final A03PreviewScreenActivity previewActivity;

	public final int dialogType;

	public CameraRetryListener(A03PreviewScreenActivity previewActivity, int dialogType) {
		this.previewActivity = previewActivity;
		this.dialogType = dialogType;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {

		ErrorReporter.subjectCode = previewActivity.examCode;

		ErrorReporter.sheetId = previewActivity.answerFileName;

		ErrorReporter.pageNo = previewActivity.sectionCode + previewActivity.sectionIndex;


		ErrorReporter.report(previewActivity, ErrorReporter.EventCode.A0352.ordinal(), 0, 0);

		dialogInterface.dismiss();

		// DeviceConfig.mode is static, so the count carries across activity instances; e.g. a
		// value of 2 becomes 3 here, and the log extra below becomes true.
		int retryCount = DeviceConfig.mode + 1;
		DeviceConfig.mode = retryCount;



		// reopen the camera; from the third retry on it offers to send the log
		Intent intent = new Intent(previewActivity, A02CameraActivity.class);
		intent.putExtra("chu_device_camera_show_send_log_dialog", DeviceConfig.mode >= 3);
		intent.putExtra("chu_device_camera_dialog_type", dialogType);
		previewActivity.startActivity(intent);
		previewActivity.finish();
	}
}
