/*
 * Packages the app's CSV error log as a password-protected ZIP and posts it in a multipart
 * request, and also rotates that log aside and later merges it back. uploadLog loads the logged-in
 * user from the database, zips the given file beside itself, and sends the session key, a small
 * JSON body and the ZIP. On an authentication status it refreshes the session once and calls
 * itself again. archiveErrorLog and mergeErrorLog share the fixed errorLog.csv path from
 * getErrorLogFile: the archived file is meant to come back to mergeErrorLog, which appends the
 * newer log's rows to it and moves it back into place. Failures are recorded in errorReporter,
 * which callers read through getErrorReporter.
 */
package app.answer.submit;

import android.app.Activity;
import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

import app.camera.util.FileUtils;
import app.camera.util.MultipartWriter;
import app.camera.util.SessionUtil;
import app.camera.util.ZipArchiver;
import app.db.dao.UserDao;
import app.errorreport.CsvWriter;
import app.exam.db.model.UserRecord;
import app.exam.error.AppException;
import app.exam.error.ErrorReporter;
import app.exam.session.impl.ApiResponseHandler;

public class LogUploader {
    public final Activity activity;
    public final Context context;
    public final String screenName;
    /**
     * Set to true only when an authentication status arrives on the first attempt and the session
     * refresh does not return 0.
     */
    public boolean updateRequired;

    public ErrorReporter errorReporter = new ErrorReporter();

    /**
     * Returns null while no message has been recorded, so a null result tells the caller that no
     * error was reported.
     */
    public ErrorReporter getErrorReporter() {
        return errorReporter.lastMessage == null ? null : errorReporter;
    }

    public LogUploader(Context context, Activity activity, String screenName) {
        this.context = context;
        this.activity = activity;
        this.screenName = screenName;
    }

    public File getErrorLogFile() {
        return new File(FileUtils.getRootPath(context) + "/ErrorLog/errorLog.csv");
    }

    /**
     * Returns the handler's result code on HTTP 200, or null when the user is missing, the ZIP is
     * not made, the server rejects the request, or any exception occurs. isFirstAttempt limits the
     * session refresh and retry to one extra call.
     */
    public String uploadLog(File logFile, boolean isFirstAttempt) {
        // APIレスポンスの解析に使うハンドラ
        final ApiResponseHandler handler = new ApiResponseHandler(context, activity);

        // userId を取得する
        long userId = SessionUtil.getLongPref("user_Id");

        // DBからユーザー情報を取得する
        UserDao logonUserDao = new UserDao(context);
        UserRecord logonUser = null;
        try {
            logonUserDao.open();
            logonUser = logonUserDao.findById(userId);
        } catch (Exception e) {
            // 取得できなければ送信しない
        } finally {
            logonUserDao.db.close();
        }
        if (null == logonUser) {
            return null;
        }

        ArrayList<File> fileList = new ArrayList<File>();
        fileList.add(logFile);

        //ログファイルをパスワード付きZIPにする
        int rootLength = logFile.getPath().lastIndexOf('.');
        String rootName = logFile.getPath().substring(0, rootLength);
        File zipFile = new File(rootName + ".zip");
        File uploadFile = null;
        try {
            // Only a true return makes the ZIP the upload; a false return or an exception leaves
            // uploadFile null, so nothing is sent.
            if(ZipArchiver.zipFilesWithPassword(fileList, zipFile.getPath(), "ZIP_PASSWORD_PLACEHOLDER")){
                uploadFile = zipFile;
            }
        } catch (Exception e) {
            // ZIP作成に失敗した場合は送信しない
        }

        if(uploadFile == null){
            return null;
        }

        String loginName = logonUser.memberCode;

        // ここでJSONを作成する。
        JSONObject paramsJson = new JSONObject();
        // A failed put is only printed, and the request still goes out with whatever fields were
        // added.
        try {
            paramsJson.put("TAG", "LOG");
            paramsJson.put("user_name", loginName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            //URL接続
            URL url = new URL("https://gateway.example/camerabackend/remotelogManagementService/");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            // Read wait is 50 s and connect wait is 30 s; expiry shows up as a timeout exception,
            // which is mapped to ERR0022 below.
            conn.setReadTimeout(50000 /* milliseconds */);
            conn.setConnectTimeout(30000 /* milliseconds */);
            conn.setRequestMethod("POST");

            // The session key travels both as this header and as the "session" form part written
            // below.
            conn.setRequestProperty("X-LOCAL-APP-HTTPS-KEY", logonUser.sessionKey);

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="
                    + "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");

            DataOutputStream request = null;
            try {
            request = new DataOutputStream(conn.getOutputStream());

            // セッションキーをセット
            MultipartWriter.writeTextPart(request, "session", logonUser.sessionKey,
                    "US-ASCII");

            // JSON形式のパラメータをセット
            MultipartWriter.writeTextPart(request, "data", paramsJson.toString(),
                    "UTF-8");

            MultipartWriter.writeFilePart(request, "logfile", uploadFile);

            //マルチパートの終端を書き込む
            MultipartWriter.writeMultipartEnd(request);

            // The body must be complete and closed before getResponseCode, which sends the request
            // and waits for the status.
            request.flush();
            request.close();

            // レスポンスを取得する
            int httpResult = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK == httpResult) {
                    InputStream in = conn.getInputStream();

                    // レスポンスを解析する。
                    String resultCode = handler.parseResponse(in, null, null,
                            "Log I/F", 4);
                    // Only "OK" clears the launch-time resend flag; any other code is still
                    // returned to the caller unchanged.
                    if("OK".equals(resultCode)){
                        // 成功した場合は、起動時のログ送信フラグをクリアする。
                        SessionUtil.putBooleanPref("mark_submit_remote_log_in_launch", false);
                    }
                    return resultCode;
                } else {
                    // 認証エラーかどうか
                    boolean ret = (403 == httpResult || 460 == httpResult || 470 == httpResult);

                    // A refresh result of 0 reruns the whole upload with isFirstAttempt false, so
                    // a second auth failure ends in ERR0023 instead of looping. For example, 403
                    // then 403 means refresh, retry, ERR0023, null. Result 1 reports nothing and
                    // result 2 reports ERR0018; both set updateRequired and return null.
                    if (ret && isFirstAttempt) {
                        //認証エラーの場合、1回だけ開始から実行。
                        int result = new AuthApi(this.context, this.activity).updateSession(logonUser);
                        if (result == 0){
                            return uploadLog(logFile, false);
                        } else if (result == 1) {
                            //代替手段あり。
                        } else if (result == 2) {
                            //代替手段なし。
                            this.errorReporter.handleError(
                                    "ERR0018",
                                    null, context, screenName, "UPDATE0001 or UPDATE0002");
                        }
                        updateRequired = true;
                    } else {
                        //その他のエラー
                        errorReporter.handleError("ERR0023", null, context, screenName, "");
                    }
                    return null;
                }

            } finally {
                // Closes the stream when an exception skipped the close above, then drops the
                // connection whatever the outcome.
                try {
                    if (request != null) request.close();
                } catch (IOException ignore) {
                }
                // コネクション強制クローズ
                conn.disconnect();
            }
        } catch (Exception e) {
            // A fresh reporter replaces any earlier error, so getErrorReporter shows only this
            // failure. Timeouts map to ERR0022, refused connections to ERR0002, SSL failures to
            // ERR0043 and anything else to ERR0001; an AppException from handleError is swallowed.
            this.errorReporter = new ErrorReporter();
            try {
                if (e instanceof TimeoutException || e instanceof ConnectTimeoutException
                        || e instanceof SocketTimeoutException) {
                    errorReporter.handleError("ERR0022", null, context, screenName, "");
                } else if (e instanceof ConnectException) {
                    errorReporter.handleError("ERR0002", null, context, screenName, "");
                } else if (e instanceof SSLException) {
                    errorReporter.handleError("ERR0043", null, context, screenName, "");
                } else {
                    errorReporter.handleError("ERR0001", null, context, screenName, "");
                }
            } catch (AppException ignore) {
            }
        } finally {
            // uploadFile is non-null here because the null cases return before this try. The ZIP
            // is removed after every send attempt, while the source log file is left in place.
            uploadFile.delete();
        }
        return null;
    }

    /**
     * Moves errorLog.csv to archiveFileName inside the same ErrorLog folder and returns that File,
     * or returns null when there is no current log to move.
     */
    public File archiveErrorLog(String archiveFileName) {
        File logFile = getErrorLogFile();
        File archiveFile = new File(FileUtils.getRootPath(context) + "/ErrorLog/" + archiveFileName);

        //エラーログの存在チェック
        if(!logFile.exists()){
            return null;
        }

        String sourceUrl = logFile.getPath();
        String targetUrl = archiveFile.getPath();

        new File(sourceUrl).renameTo(new File(targetUrl));

        return archiveFile;
    }

    /**
     * ErrorLogをマージするメソッド
     * @param archivedFile 現在のエラーログを追記し、エラーログとして戻すファイル
     * @return 古いエラーログを削除できなかった場合はfalse
     */
    public boolean mergeErrorLog(File archivedFile) {
        // When a current log exists, its data rows are appended to archivedFile and the log is
        // deleted, then archivedFile is renamed to errorLog.csv. For example, an archive with a
        // header and 3 rows plus a new log with a header and 2 rows gives a header and 5 rows.
        File logFile = getErrorLogFile();

        //エラーログの存在チェック
        if(logFile.exists()){
            QuotedCsvReader reader = null;
            CsvWriter writer = null;
            try{
                reader = new QuotedCsvReader(new FileReader(getErrorLogFile()));
                // Append mode keeps the archived rows and adds the new ones after them.
                writer = new CsvWriter(new FileWriter(archivedFile.getPath(), true),',');

                // ヘッダ行を読み飛ばす
                reader.readRecord();
                String[] rec;
                while((rec = reader.readRecord()) != null) {
                    // Empty records are skipped; every field of a non-empty record is copied in
                    // order.
                    if (rec.length > 0) {
                        for(int i = 0; i < rec.length; i++){
                            writer.writeField(rec[i], false);
                        }
                        writer.endRecord();
                    }
                }
            } catch (Exception e) {
                // 読み書きに失敗した場合は現在のエラーログを残す
                return false;
            } finally{
                if(reader != null)
                    try {
                        reader.reader.close();
                    } catch (IOException ignore) {

                    }
                if(writer != null)
                    writer.close();
            }

            //古いエラーログを消す
            if(!logFile.delete()){
                return false;
            }
        }


        String sourceUrl = archivedFile.getPath();
        String targetUrl = getErrorLogFile().getPath();

        // Also reached when no current log existed, in which case the archive simply returns to
        // the log path.
        new File(sourceUrl).renameTo(new File(targetUrl));

        return true;
    }

}
