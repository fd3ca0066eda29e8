/*
 * Refreshes the locally stored list of answer errors for one user. fetchErrorList first deletes
 * that user's rows from error_exams, then posts the request with the session key; on 403, 460 or
 * 470 it refreshes the session through AuthApi and calls itself once with retries off. The
 * response goes to parseErrorList, which turns each entry of the JSON "errors" array into an
 * ErrorExam and resolves a unit name from up to four material databases. The results are written
 * back with the member code encrypted, and failures are shown as error dialogs on the activity and
 * end in false, except SSL errors, which are rethrown.
 */
package app.answer.submit;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.db.dao.UserDao;
import app.exam.db.ExamDbHelper;
import app.exam.db.ExamStore;
import app.exam.db.model.ErrorExam;
import app.exam.db.model.UserRecord;
import app.exam.error.AppException;
import app.media.util.AppUtils;
import app.exam.session.impl.ApiResponseHandler;
import app.support.EnumSupport;
import app.exam.error.ErrorReporter;
import app.camera.util.AesCryptoHelper;
import app.camera.util.MultipartWriter;
import app.camera.util.SessionUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLException;

import jp.ne.norvivel.chui.dortalio.camera.A01LoginActivity;
import jp.ne.norvivel.chui.dortalio.camera.CustomApplication;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorListFetcher {

    /**
     * Resolves error codes such as ERR0025; its lastMessage is the text the error dialogs below
     * display.
     */
    public ErrorReporter errorReporter = new ErrorReporter();
    /**
     * Filled by sessionClient.addErrorInfo on every fetchErrorList call, including the retry.
     */
    public JSONObject requestBody = new JSONObject();
    public ApiResponseHandler sessionClient = null;
    public String memberCode;
    public UserRecord userRecord;
    public UserDao userStore;
    public InputStream responseStream = null;
    /**
     * Raw text and parsed JSON of the last response, kept after parseErrorList returns.
     */
    public String responseBody = "";
    public JSONObject responseJson = new JSONObject();
    /**
     * Sent as both header and form field. During a session refresh it is replaced first from the
     * user record and then from the "session_Key" preference.
     */
    public String sessionKey;
    public Activity activity;
    public long userId;

    /**
     * Returns null when the body is empty or anything throws, such as a missing "errors" array or
     * a missing field in any entry; one bad entry therefore discards the whole list. Returns an
     * empty list when the current-year store's file is unavailable. Entries whose error code has
     * no known, non-empty message are dropped.
     */
    public final List<ErrorExam> parseErrorList(InputStream inputStream, String memberCode, long userId) {
        try {
            // Reads the stream as UTF-8 lines with an 8-character buffer, re-adding "\n" after
            // each line; the stream is closed here.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
                    "UTF-8"), 8);
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line + "\n");
            }
            inputStream.close();

            responseBody = builder.toString();
            if (responseBody != null && !responseBody.isEmpty()) {
                responseJson = new JSONObject(responseBody);
                JSONArray errorList = responseJson.getJSONArray("errors");
                List<ErrorExam> examList = new ArrayList<>();

                // Prepare material DBs
                ExamStore thisYearStore = null;
                ExamStore lastYearStore = null;

                // The "app_Cd" preference decides which store counts as current year: "0" opens
                // "0" as current and "1" as fallback, and any other value swaps them.
                if ("0".equals(SessionUtil.getStringPref("app_Cd"))) {
                    thisYearStore = AppUtils.openDatabase(activity, "0");
                    lastYearStore = AppUtils.openDatabase(activity, "1");
                } else {
                    thisYearStore = AppUtils.openDatabase(activity, "1");
                    lastYearStore = AppUtils.openDatabase(activity, "0");
                }

                // 統一模試と大学合格判定の教材マスタを開く
                ExamStore unifiedExamStore = AppUtils.openDatabase(activity, "2");
                ExamStore universityExamStore = AppUtils.openDatabase(activity, "3");

                // 教材マスタDB接続と取得
                if (thisYearStore.isFileAvailable()) {
                    thisYearStore.open();
                    try {
                    SQLiteDatabase db = thisYearStore.getDatabase();

                    for (int i = 0; i < errorList.length(); i++) {
                        JSONObject obj = errorList.getJSONObject(i);

                        // JSONから変数を取得
                        String kadai = obj.getString("kadai_code");
                        // The server code is prefixed with "E" and matched against EnumSupport's
                        // codes, first match winning. For example, content_error_code "12" matches
                        // the value whose code is "E12".
                        String sheetCode = "E" + obj.getString("content_error_code");

                        // 0 means no matching error entry
                        int error = 0;
                        int[] errorValues = EnumSupport.errorValues();
                        for (int errorItem : errorValues) {
                            String errCode = EnumSupport.examErrorCode(errorItem);
                            if (errCode.equals(sheetCode)) {
                                error = errorItem;
                                break;
                            }
                        }

                        String content = null;
                        if (error != 0) {
                            int resId = EnumSupport.examErrorContentResId(error);
                            content = CustomApplication.appContext.getString(resId);
                        }

                        // Either no value matched, or its message resource is empty.
                        if (TextUtils.isEmpty(content)) {
                            // unknown or obsolete error code, skip it
                            continue;
                        }

                        String date = obj.getString("receipt_date");

                        // Lookup order is current year, then last year, then the store opened with
                        // "2" (by sheet), then the store opened with "3". Each later store is
                        // tried only while the name is still empty and its file is available, and
                        // it is opened and closed per entry. If every lookup fails, the null or
                        // empty name is still stored as subjectCode.
                        String tangenName = thisYearStore.getNorvivelTangenName(kadai, db);

                        // 存在しない場合は前年度マスタ参照へ
                        if (tangenName == null || tangenName.equals("")) {
                            if (lastYearStore.isFileAvailable()) {
                                lastYearStore.open();
                                tangenName = lastYearStore.getNorvivelTangenName(kadai,
                                        lastYearStore.getDatabase());
                                lastYearStore.close();
                            }

                            // まだ存在しない場合は統一模試の教材マスタ参照へ
                            if (TextUtils.isEmpty(tangenName) && unifiedExamStore.isFileAvailable()) {
                                unifiedExamStore.open();
                                tangenName = unifiedExamStore.getTangenNameBySheet(kadai, null, unifiedExamStore.getDatabase());
                                unifiedExamStore.close();
                            }

                            // まだ存在しない場合は大学合格判定の教材マスタ参照へ
                            if (TextUtils.isEmpty(tangenName) && universityExamStore.isFileAvailable()){
                                universityExamStore.open();
                                tangenName = universityExamStore.getTangenName(kadai,universityExamStore.getDatabase());
                                universityExamStore.close();
                            }
                        }

                        ErrorExam exam = new ErrorExam();
                        exam.memberCode = memberCode;
                        exam.kadai = kadai;
                        exam.subjectCode = tangenName;
                        exam.errorContent = content;
                        exam.receiptDate = date;
                        exam.userId = userId;

                        examList.add(exam);
                    }
                    } finally {
                        thisYearStore.close();
                    }
                }

                return examList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns true once the response stream has been handed to parseErrorList, even if parsing
     * yields null and nothing is inserted. Returns false on a local delete failure, HTTP errors,
     * session failures and network errors, showing a dialog for most of them. Because the delete
     * happens before the request, a failed fetch ends with no rows for this user.
     */
    public boolean fetchErrorList(boolean retryOnSessionError) throws SSLException {
        HttpURLConnection connection = null;

        // 解答エラー通知確認情報を削除
        ExamDbHelper examDbHelper = new ExamDbHelper(activity);
        try {
            SQLiteDatabase db = examDbHelper.getWritableDatabase();

            String whereClause = "user_id = '" + userId + "'";
            // Runs on every call, including the retry.
            db.delete("error_exams", whereClause, null);
        } catch (Exception e4) {
            // If the delete throws, the method returns before any network access.
            return false;
        } finally {
            examDbHelper.close();
        }

        try {
            // Called on each invocation, so the retry adds the error info to the same JSONObject
            // again.
            sessionClient.addErrorInfo(requestBody, memberCode);

            URL url = new URL("https://gateway.example/camerabackend/getAnswerErrorListService/");
            connection = (HttpURLConnection) url.openConnection();
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setReadTimeout(50000);
            connection.setConnectTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-LOCAL-APP-HTTPS-KEY", sessionKey);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");

            HashMap<String, String> param = new HashMap<>();
            param.put("session", sessionKey);
            param.put("data", requestBody.toString());
            // Posts "session" and "data" as form fields; getResponseCode below sends them and
            // waits for the status.
            MultipartWriter.writeFormBody(connection, param);

            int responseCode = connection.getResponseCode();

            if (responseCode != 200) {
                // セッション切れの場合、再接続
                if ((403 == responseCode || 460 == responseCode || 470 == responseCode)
                        && retryOnSessionError) {

                    // ユーザマスタよりユーザ情報取得
                    userStore = new UserDao(activity);
                    userStore.open();
                    // The user is looked up by the "user_Id" preference, not by the userId field.
                    userRecord = userStore.findById(SessionUtil
                            .getLongPref("user_Id"));
                    sessionKey = userRecord.sessionKey;
                    userStore.dbHelper.close();

                    AuthApi sessionService = new AuthApi(activity, activity);
                    int sessionUpdateResult = sessionService.updateSession(userRecord);
                    if (sessionUpdateResult == 0) {
                        // On success the new key is read back from the "session_Key" preference,
                        // and the fetch runs once more with retries disabled.
                        sessionKey = SessionUtil.getStringPref("session_Key");
                        return fetchErrorList(false);
                    } else if (sessionUpdateResult == 1) {
                        // Move to the login page for re-login
                        Intent intent = new Intent(activity, A01LoginActivity.class);
                        intent.putExtra("RELOGIN", "1");
                        activity.startActivity(intent);
                        activity.finish();
                        return false;
                    } else if (sessionUpdateResult == 2) {
                        new app.exam.ui.dialog.ErrorReporter("ERR0018",
                                activity, 1, null);
                        return false;
                    } else if (sessionUpdateResult == 101) {
                        return false;
                    }
                    connection.disconnect();
                } else {
                    // Any other non-200 status reports ERR0025 with "A04-3".
                    errorReporter.handleError("ERR0025", null, activity, "A04-3", "");
                    new app.exam.ui.dialog.ErrorReporter(errorReporter.lastMessage, activity, 1, null);
                    return false;
                }
            }

            responseStream = connection.getInputStream();
            List<ErrorExam> examList = parseErrorList(responseStream, memberCode, userId);

            // A null list (empty body or parse error) inserts nothing, and the method still
            // returns true.
            if (examList != null) {
                Activity act = activity;
                ExamDbHelper helper = new ExamDbHelper(act);
                SQLiteDatabase db = helper.getWritableDatabase();

                for (ErrorExam exam : examList) {
                    try {
                        String kadai = exam.kadai;
                        String subjectCode = exam.subjectCode;
                        String receiptDate = exam.receiptDate;

                        // Keep only the first 10 characters (the date part)
                        receiptDate = receiptDate.replace("/", "-");
                        receiptDate = receiptDate.substring(0, 10);

                        String errorContent = exam.errorContent;
                        String memberCode = exam.memberCode;
                        long userId = exam.userId;

                        // The stored member code is encrypted, while the parsed ErrorExam objects
                        // keep the value they were given.
                        memberCode = AesCryptoHelper.encrypt(act, memberCode);

                        ContentValues values = new ContentValues();
                        values.put("kadai", kadai);
                        values.put("subject_code", subjectCode);
                        values.put("created_date", receiptDate);
                        values.put("error_content", errorContent);
                        values.put("member_code", memberCode);
                        // Every new row is written with status 1.
                        values.put("status", 1);
                        values.put("user_id", userId);

                        db.insert("error_exams", null, values);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                helper.close();
            }

            connection.disconnect();

            return true;

        } catch (Exception e) {
            // SSL errors go through handleError with ERR0001, show no dialog and are rethrown. The
            // other branches show a dialog with ERR0024 for timeouts, ERR0002 for refused
            // connections and ERR0025 otherwise, all tagged "A07", then fall through to return
            // false.
            if (e instanceof SSLException) {
                try {
                    errorReporter.handleError("ERR0001", null, activity, "A07", "");
                } catch (Throwable exp) {
                    exp.printStackTrace();
                }
                throw (SSLException) e;
            } else if (e instanceof java.util.concurrent.TimeoutException
                    || e instanceof ConnectTimeoutException
                    || e instanceof java.net.SocketTimeoutException) {
                try {
                    errorReporter.handleError("ERR0024", null, activity, "A07", "");
                    new app.exam.ui.dialog.ErrorReporter(errorReporter.lastMessage, activity, 1, null);
                } catch (AppException e1) {
                    e1.printStackTrace();
                }
            } else if (e instanceof java.net.ConnectException) {
                try {
                    errorReporter.handleError("ERR0002", null, activity, "A07", "");
                    new app.exam.ui.dialog.ErrorReporter(errorReporter.lastMessage, activity, 1, null);
                } catch (AppException e1) {
                    e1.printStackTrace();
                }
            } else {
                try {
                    errorReporter.handleError("ERR0025", null, activity, "A07", "");
                    new app.exam.ui.dialog.ErrorReporter(errorReporter.lastMessage, activity, 1, null);
                } catch (AppException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the early returns inside the session branch.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return false;
    }

    /**
     * The activity serves as the context for databases and also as the host for dialogs and
     * navigation; sessionClient receives it for both arguments.
     */
    public ErrorListFetcher(String memberCode, long userId, String sessionKey, Activity activity) {
        this.memberCode = memberCode;
        this.userId = userId;
        this.activity = activity;
        this.sessionKey = sessionKey;
        this.sessionClient = new ApiResponseHandler(activity, this.activity);
    }

}
