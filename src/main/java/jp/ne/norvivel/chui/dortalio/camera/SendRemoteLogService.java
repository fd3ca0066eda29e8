/*
 * Uploads the error log when one exists. The log is archived under a name built from
 * startTimestamp, a 14-digit yyyyMMddHHmmss stamp taken when the service instance is created,
 * followed by "_error.csv". The archive is deleted after a successful upload and otherwise merged
 * back into the error log for a later attempt.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.app.IntentService;
import android.content.Intent;

import app.answer.submit.LogUploader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * リモートログ送信のServiceクラス
 *
 */
public class SendRemoteLogService extends IntentService {

	/** サービスタグ. */
	public static final String TAG = SendRemoteLogService.class.getSimpleName();
	/**
	 * コンストラクタ
	 */
	public SendRemoteLogService() {
		super(TAG);
	}

	/**
	 * タスクの開始日時を表す文字列
	 */
	public final String startTimestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date());

	@Override
	public void onHandleIntent(Intent intent) {

		final LogUploader logUploader = new LogUploader(this, null, "");

		// Without a log file the service returns before any archive file is created.
		if (!logUploader.getErrorLogFile().exists()) {
			// 送信するログファイルが存在しなければ、何もしない。
			return;
		}

		File logFile = logUploader.archiveErrorLog(startTimestamp + "_error.csv");

		String errorLogResult = logUploader.uploadLog(logFile, true);

		// Only the exact string "OK" counts as sent; any other result, null included, merges the
		// archive back.
		if ("OK".equals(errorLogResult)) {
			// 送った
			logFile.delete();
		} else {
			// 送らなかった
			logUploader.mergeErrorLog(logFile);
		}
	}
}
