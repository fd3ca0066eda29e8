/*
 * Fetches the app's version JSON once per intent, parses it into appConfig and decides what the
 * app should be told. The checks run in a fixed order: maintenance, then a newer app version, then
 * outdated content data sets "0" to "3", and otherwise a FAQ refresh with an announcement.
 * Outdated sets are fetched by downloadVersionFile, which saves the CSV, loads it, refreshes the
 * FAQ and broadcasts the announcement itself. Every result reaches receivers through
 * broadcastResult as a "case" and "msg" pair, and broadcastExtras is shared state that the finally
 * block reads to see whether a case was set.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import app.answer.submit.FaqUpdater;
import app.answer.submit.VersionChecker;
import app.answer.submit.VersionInfoParser;
import app.camera.util.DeviceConfig;
import app.camera.util.FileUtils;
import app.camera.util.SessionUtil;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * アプリ起動時にバージョンチェックを行う処理を描いたインテントサービス
 *
 */
public class CheckVersionService extends IntentService {

	/**版数情報の取得*/
	public HashMap<String, String> appConfig;
	/**
	 * Holds the "case" and "msg" pair for broadcastResult; it is created fresh on each handled
	 * intent.
	 */
	public HashMap<String, String> broadcastExtras;

	/**
	 * サービスコンストラクタ
	 */
	public CheckVersionService() {
		super("CheckVersionService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onHandleIntent(Intent intent) {

		// Without mounted storage nothing is fetched, because the downloaded CSV files are written
		// through FileUtils paths.
		if (!FileUtils.isStorageMounted()) {
			this.stopSelf();
			return;
		}

		// 版数情報URL
		VersionInfoParser versionInfoParser = new VersionInfoParser();
		JSONObject jsonData = null;
		String resultString = null;
		try {
			URL url = new URL("https://service.example/dortalio/camera/android/AppVersion.json");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// 50 second read and 30 second connect timeouts, with caching disabled so every check
			// gets a fresh copy from the server.
			con.setReadTimeout(50000);
			con.setConnectTimeout(30000);
			con.setDefaultUseCaches(false);
			con.setUseCaches(false);
			con.setRequestProperty("Cache-Control", "no-cache");

			con.setRequestMethod("GET");
			con.connect();

			// A status other than 200 leaves resultString null, so the parse below fails and
			// jsonData stays null.
			if (HttpURLConnection.HTTP_OK == con.getResponseCode()) {
				InputStream inputStream = con.getInputStream();
				resultString = SessionUtil.readStream(inputStream);

				inputStream.close();
			}
			con.disconnect();

			// JSONを読み込む。
			if (resultString != null) {
				int androidVersion = DeviceConfig.SDK_VERSION;
				// The first character is stripped only on SDK versions 7 to 13; from 14 on the
				// body is parsed as received.
				if (androidVersion >= 7 && androidVersion < 14) {
					// JSONのバイトオーダマーク対策.
					resultString = resultString.substring(1, resultString.length());
				}
			}
			jsonData = new JSONObject(resultString);
		} catch (Exception e) {
			// 取得できない場合はnullのまま解析する
		}

		// appConfig is the source for every later lookup, including the paths and versions used by
		// downloadVersionFile and the text used by broadcastAnnouncement.
		HashMap<String, String> parseResult = versionInfoParser.parse(jsonData);
		appConfig = parseResult;
		broadcastExtras = new HashMap<String, String>();

		// メンテナンス中、アプリの更新あり、課題データの更新ありの順に判定する
		try {
			PackageManager pm = this.getPackageManager();
			String versionName;

			try {
				PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// A missing package gives an empty version name, which is then compared with the
				// server's "app_version".
				versionName = "";
			}
			int isNewApp = VersionChecker.compareVersions(appConfig.get("app_version"), versionName);
			// Each data set has a code ("0" basic, "1" high, "2" sho, "3" chumoshi) checked
			// against its own version key; a set that is not up to date gets 1 or true and is
			// downloaded below.
			int isNewKadaiKihon = VersionChecker.isUpToDate(this, "0", appConfig.get("kadai_version")) ? 0 : 1;
			int isNewKadaiKodo = VersionChecker.isUpToDate(this, "1", appConfig.get("kadai_high_version")) ? 0 : 1;
			int isNewKadaiShozemi = VersionChecker.isUpToDate(this, "2", appConfig.get("kadai_sho_version")) ? 0 : 1;
			boolean isNewKadaiChumoshi = !VersionChecker.isUpToDate(this, "3", appConfig.get("kadai_chumoshi_version"));
			boolean isMaintain = appConfig.get("is_maintain").equals("1");

			// Once maintenance is flagged, the app version and the data sets are not examined
			// further.
			if (isMaintain) {
				// メンテナンス中
				broadcastExtras.put("case", "maintain");
				broadcastExtras.put("msg", appConfig.get("maitain_message"));
				this.broadcastResult(this.broadcastExtras);
				this.stopSelf();

			} else if (isNewApp == 1) {
				// アプリのバージョンアップを促す
				broadcastExtras.put("case", "appversion");
				broadcastExtras.put("msg", appConfig.get("app_version_message"));
				this.broadcastResult(this.broadcastExtras);
				this.stopSelf();

			} else if (isNewKadaiKihon == 1 || isNewKadaiKodo == 1 || isNewKadaiShozemi == 1 || isNewKadaiChumoshi) {
				// ダウンロード処理。
				if (isNewKadaiKihon == 1) {
					this.downloadVersionFile("kadai_version");
				}
				if (isNewKadaiKodo == 1) {
					this.downloadVersionFile("kadai_high_version");
				}
				if (isNewKadaiShozemi == 1) {
					this.downloadVersionFile("kadai_sho_version");
				}
				if (isNewKadaiChumoshi) {
					this.downloadVersionFile("kadai_chumoshi_version");
				}
				SessionUtil.startTime = new Date();
			} else {
				// Nothing to download: the FAQ is refreshed from appConfig and the announcement is
				// broadcast directly.
				FaqUpdater faqUpate = new FaqUpdater(this);
				faqUpate.loadEntries(this.appConfig);
				faqUpate.updateFaq();
				SessionUtil.startTime = new Date();
				broadcastAnnouncement(this);
				this.stopSelf();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// If no branch set a "case", the session start time is still recorded here.
			if (this.broadcastExtras.get("case") == null) {
				// 最初のセッションタイムを取得する。
				SessionUtil.startTime = new Date();
			}
		}
		this.stopSelf();
	}

	/**
	 * Overwrites any earlier "case" with "annouce" and takes the message from appConfig's
	 * "annouce_message".
	 */
	public static void broadcastAnnouncement(CheckVersionService self) {
		self.broadcastExtras.put("case", "annouce");
		self.broadcastExtras.put("msg", self.appConfig.get("annouce_message"));
		self.broadcastResult(self.broadcastExtras);
	}

	/**
	 * Maps the version key to a download path, a local CSV name and an app code: "kadai_version"
	 * uses "kadai_path", writes kadai_data.csv and loads code "0". Any key that matches no branch
	 * falls into the chumoshi case.
	 */
	public void downloadVersionFile(String fileType) {
		try {
			// データをダウンロードする。
			URL dataUrl = null;

			if ("kadai_sho_version".equals(fileType)) {
				dataUrl = new URL(this.appConfig.get("kadai_sho_path"));
			} else if ("kadai_version".equals(fileType)) {
				dataUrl = new URL(this.appConfig.get("kadai_path"));
			} else if ("kadai_high_version".equals(fileType)) {
				dataUrl = new URL(this.appConfig.get("kadai_high_path"));
			} else {
				dataUrl = new URL(this.appConfig.get("kadai_chumoshi_path"));
			}

			HttpURLConnection csvCon = (HttpURLConnection) dataUrl.openConnection();
			csvCon.setReadTimeout(50000);
			csvCon.setConnectTimeout(30000);
			csvCon.setDefaultUseCaches(false);
			csvCon.setUseCaches(false);
			csvCon.setRequestProperty("Cache-Control", "no-cache");
			csvCon.setRequestMethod("GET");
			csvCon.connect();

			// A status other than 200 returns early, so for this set no CSV is loaded, no FAQ
			// refresh happens and nothing is broadcast.
			if (HttpURLConnection.HTTP_OK == csvCon.getResponseCode()) {

				// csvデータを保存する。
				InputStream csvStream = csvCon.getInputStream();

				OutputStream fileOut;
				if ("kadai_sho_version".equals(fileType)) {
					fileOut = new FileOutputStream(FileUtils.getFilePath(this, "kadai_shozemi_data.csv"));
				} else if ("kadai_version".equals(fileType)) {
					fileOut = new FileOutputStream(FileUtils.getFilePath(this, "kadai_data.csv"));
				} else if ("kadai_high_version".equals(fileType)) {
					fileOut = new FileOutputStream(FileUtils.getFilePath(this, "kadai_kozemi_data.csv"));
				} else {
					fileOut = new FileOutputStream(FileUtils.getFilePath(this, "kadai_chumoshi_data.csv"));
				}

				// Copies the body in 1024-byte chunks until read returns -1, then flushes.
				int readSize = 0;
				final int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];

				try {
					while ((readSize = csvStream.read(buffer)) != -1) {
						fileOut.write(buffer, 0, readSize);
					}
					fileOut.flush();
				} finally {
					// The nested finally still closes the response stream and disconnects even
					// when closing the file throws.
					try {
						fileOut.close();
					} finally {
						csvStream.close();
						csvCon.disconnect();
					}
				}
			} else {
				csvCon.disconnect();
				return;
			}
			csvCon.disconnect();

			// 実際にデータを読み込む。
			String appCode = "";
			String version = "";
			if ("kadai_sho_version".equals(fileType)) {
				appCode = "2";
				version = this.appConfig.get("kadai_sho_version");
			} else if ("kadai_version".equals(fileType)) {
				appCode = "0";
				version = this.appConfig.get("kadai_version");
			} else if ("kadai_high_version".equals(fileType)) {
				appCode = "1";
				version = this.appConfig.get("kadai_high_version");
			} else {
				appCode = "3";
				version = this.appConfig.get("kadai_chumoshi_version");
			}
			// Loads the saved CSV under the app code and server version chosen above.
			SessionUtil.loadCsvData(this, appCode, version);

			FaqUpdater faqUpate = new FaqUpdater(this);
			faqUpate.loadEntries(this.appConfig);
			faqUpate.updateFaq();

			broadcastAnnouncement(this);
			this.stopSelf();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ブロードキャストイベントを送信
	 * @param extras ブロードキャストイベントに付与する追加情報
	 */
	public final void broadcastResult(HashMap<String, String> extras) {
		// Sends both extras as strings; a missing "msg" in appConfig is passed as null.
		Intent intent = new Intent("jp.ne.norvivel.chui");
		intent.putExtra("case", extras.get("case"));
		intent.putExtra("msg", extras.get("msg"));
		sendBroadcast(intent);
	}
}
