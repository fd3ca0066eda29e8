/*
 * Shows a progress dialog while the recordings zip, the speaking JSON and the session key go up in
 * one multipart request. On a good answer it builds the page submission around the returned speak
 * token and opens SubmitDialog2 in its place. Any failure closes the dialog and reports an ERR
 * code instead, so SubmitDialog2 opens only once a token is in hand.
 */
package app.answer.submit;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import app.camera.util.MultipartWriter;
import app.camera.util.SessionUtil;
import app.exam.session.impl.ApiResponseHandler;
import app.exam.ui.dialog.ErrorReporter;
import jp.ne.norvivel.chui.dortalio.camera.A04SubmissionActivity;
import jp.ne.norvivel.chui.dortalio.camera.R;

/**
 * Submits the speaking answers: the recordings go up first, and the speak token the server gives
 * for them goes with the pages, which SubmitDialog2 then submits.
 */
public class SubmitDialog extends Dialog {

    public static final String SPEAKING_URL = "https://api-gw.example/camerabackend/speakingReceptionServices/camera";

    /**
     * The zip sent as the audiofile part; examZipPath is only handed on to SubmitDialog2.
     */
    public final String audioZipPath;
    public final String examZipPath;
    public final String sessionKey;
    public final JSONObject speakingJson;
    public final String userName;
    public final String deviceCode;
    public final String kozaCode;
    /**
     * These lists and the three codes above are only passed on, unchanged, to buildSubmitData
     * after the upload succeeds.
     */
    public final ArrayList<String> fileNames;
    public final ArrayList<String> kadaiCodes;
    public final ArrayList<String> sheetIds;
    public final ArrayList<String> totalPages;
    public final ArrayList<String> pageNumbers;
    public final A04SubmissionActivity activity;

    public SubmitDialog(Context context, String audioZipPath, String examZipPath, String sessionKey,
                        JSONObject speakingJson, String userName, String deviceCode, String kozaCode,
                        ArrayList<String> fileNames, ArrayList<String> kadaiCodes, ArrayList<String> sheetIds,
                        ArrayList<String> totalPages, ArrayList<String> pageNumbers, A04SubmissionActivity activity) {
        super(activity, android.R.style.Theme_Light);
        this.audioZipPath = audioZipPath;
        this.examZipPath = examZipPath;
        this.sessionKey = sessionKey;
        this.speakingJson = speakingJson;
        this.userName = userName;
        this.deviceCode = deviceCode;
        this.kozaCode = kozaCode;
        this.fileNames = fileNames;
        this.kadaiCodes = kadaiCodes;
        this.sheetIds = sheetIds;
        this.totalPages = totalPages;
        this.pageNumbers = pageNumbers;
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app_Cd "2" selects the shozemi layout; any other value, or none, gets the default one.
        setContentView("2".equals(SessionUtil.getStringPref("app_Cd")) ? R.layout.dialog_submit_shozemi : R.layout.dialog_submit);
        new SpeakingUploadTask().execute();
    }

    /**
     * Posts the recordings; the result is the speak token, or null with errorCode set.
     */
    public class SpeakingUploadTask extends AsyncTask<Void, Void, String> {
        /**
         * Default for failures without their own code: a status other than 200, a refused result,
         * or any other exception. SSL errors and timeouts replace it.
         */
        public String errorCode = "ERR0021";

        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(SPEAKING_URL).openConnection();
                con.setDoOutput(true);
                con.setUseCaches(false);
                con.setReadTimeout(70 * 1000);
                con.setConnectTimeout(30 * 1000);
                con.setRequestMethod("POST");
                // The session key goes both in this header and in the session form part below.
                con.setRequestProperty("X-LOCAL-APP-HTTPS-KEY", sessionKey);
                con.setRequestProperty("Cache-Control", "no-cache");
                // The parts written below are separated by this boundary, so it must match the one
                // MultipartWriter writes.
                con.setRequestProperty("Content-Type", "multipart/form-data;boundary=-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
                DataOutputStream os = new DataOutputStream(con.getOutputStream());
                // Part order: the session as ASCII, the speaking JSON as UTF-8, then the zip, then
                // the closing boundary.
                MultipartWriter.writeTextPart(os, "session", sessionKey, "US-ASCII");
                MultipartWriter.writeTextPart(os, "data", speakingJson.toString(), "UTF-8");
                MultipartWriter.writeFilePart(os, "audiofile", new File(audioZipPath));
                MultipartWriter.writeMultipartEnd(os);
                os.close();
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = con.getInputStream();
                JSONObject json = new JSONObject(SessionUtil.readStream(in));
                con.disconnect();
                // For example, {"result_code":"0","result":"OK","speak_token":"t"} returns "t". A
                // result_code of "1" falls through to null with ERR0021, and a missing speak_token
                // throws JSONException, which also leaves ERR0021.
                if ("0".equals(json.optString("result_code")) && "OK".equals(json.optString("result"))) {
                    return json.getString("speak_token");
                }
            } catch (SSLException e) {
                errorCode = "ERR0043";
            } catch (java.net.SocketTimeoutException e) {
                errorCode = "ERR0020";
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, so the connection is released even when writing the body
                // throws.
                if (con != null) {
                    con.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String speakToken) {
            // The progress dialog closes on either outcome, and an error dialog or SubmitDialog2
            // takes its place.
            dismiss();
            if (speakToken == null) {
                new ErrorReporter(errorCode, activity, 1, null);
                return;
            }
            // buildSubmitData fills this empty object, which then becomes the data SubmitDialog2
            // sends with examZipPath.
            JSONObject submitJson = new JSONObject();
            new ApiResponseHandler(activity, activity).buildSubmitData(submitJson, userName, deviceCode, kozaCode,
                    fileNames, kadaiCodes, sheetIds, totalPages, pageNumbers, speakToken);
            // Kept on the activity as uploadDialog; since it can't be cancelled, the back key does
            // not close it while the pages upload.
            activity.uploadDialog = new SubmitDialog2(examZipPath, sessionKey, submitJson, activity);
            activity.uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.uploadDialog.setCancelable(false);
            activity.uploadDialog.show();
        }
    }
}
