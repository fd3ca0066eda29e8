/*
 * Records the spoken answers to the current task for a speaking page shown in a web view. Setup
 * reads the task code from the stored user's first assignment, exposes a script bridge on the web
 * view and runs LoginTask, whose cookies are set for the page URL before the page loads with the
 * same task code. The bridge's calls hop to the UI thread, so the recorder, the question fields
 * and the handler are touched from one thread only. Starting a recording first ends the one under
 * way, and ending one replaces that question's speaking_info row.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.util.List;

import javax.net.ssl.SSLException;

import app.camera.util.FileUtils;
import app.camera.util.SessionUtil;
import app.db.dao.ExamDao;
import app.db.dao.SpeakingInfoDao;
import app.dortalio.ui.AmplitudePoller;
import app.dortalio.ui.BaseActivity;
import app.dortalio.ui.ErrorDialogTask;
import app.dortalio.ui.ErrorResendTask;
import app.errorreport.ErrorReporter;
import app.exam.db.model.Assignment;
import app.exam.error.AppException;
import app.exam.session.impl.ApiClient;
import app.media.util.AppUtils;

/**
 * Speaking answers (A010). The speaking page of the task opens in a web view once the member is
 * signed in to it; the page asks the app, through the "CameraApp" script interface, to record each
 * question's answer. Each recording is kept in AudioResult/ and in the speaking_info table for
 * A04 to submit with the pages.
 */
public class A010WebViewActivity extends BaseActivity {

    public static final String SPEAKING_LOGIN_URL = "https://service.example/dortalio/camera/speaking/login";
    public static final String SPEAKING_PAGE_URL = "https://service.example/dortalio/camera/speaking/page";

    public Context appContext;
    public WebView webView;
    public MediaRecorder recorder;
    /** The loudest level of the current recording, in dB below full scale. */
    public double maxAmplitude;
    /**
     * A Handler built with no looper binds to the thread that creates the activity, the main
     * thread, so AmplitudePoller runs there and stopRecording can cancel it with
     * removeCallbacksAndMessages.
     */
    public final Handler audioHandler = new Handler();
    public String kadaiCode;
    /**
     * The question of the recording under way; stopRecording uses these two values with kadaiCode
     * as the key of the speaking_info row.
     */
    public String recordingDaimon;
    public String recordingShoumon;
    /**
     * Set by startRecording and still pointing at the last file after a stop, which reads its path
     * for the row.
     */
    public File recordingFile;

    @Override
    public void onPermissionsReady(Bundle savedInstanceState) {
        setContentView(R.layout.a010_web_view);
        appContext = getApplicationContext();
        ExamDao examDao = new ExamDao(this);
        try {
            examDao.open();
            // Falls back to an empty task code when the user has no assignment; the code then goes
            // into the login URL, the page URL and every file name, for example task "K1",
            // question 2, sub-question 3 gives K1_2_3.m4a.
            List<Assignment> exams = examDao.findByUser(SessionUtil.getLongPref("user_Id"));
            kadaiCode = exams.isEmpty() ? "" : exams.get(0).path;
        } finally {
            // The DAO's helper is closed even when the lookup throws.
            examDao.helper.close();
        }
        webView = (WebView) findViewById(R.id.a010_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page's script reaches the bridge under the name CameraApp; only its
        // @JavascriptInterface methods can be called.
        webView.addJavascriptInterface(new SpeakingBridge(), "CameraApp");
        ErrorReporter.report(this, ErrorReporter.EventCode.A01011.ordinal(), 0, 0);
        // Neither the constructor argument nor the execute parameter is read; the URL is built
        // from the session pref and kadaiCode.
        new LoginTask(null).execute("");
    }

    @Override
    public void onPermissionsPaused() {
        // stopRecording returns at once when nothing is recording, so this is safe to call
        // repeatedly.
        stopRecording();
    }

    /**
     * Signs the member in to the speaking page: the login answers with a redirect whose cookies
     * open the page for this task.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {
        public final A010WebViewActivity activity = A010WebViewActivity.this;
        public String errorCode;

        public LoginTask(Object unused) {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The call yields the cookie string of the login's redirect; when it yields null
                // without throwing, errorCode stays null and onPostExecute shows ERR0001.
                return new ApiClient().fetchRedirectCookies(SPEAKING_LOGIN_URL + "?session="
                        + SessionUtil.getStringPref("session_Key") + "&kadai_code=" + kadaiCode);
            } catch (SSLException e) {
                // An SSL failure maps to ERR0043 and an AppException to its own code; both make
                // the result null.
                errorCode = "ERR0043";
            } catch (AppException e) {
                errorCode = e.errorMessage;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String cookies) {
            if (cookies != null) {
                CookieManager cookieManager = CookieManager.getInstance();
                // A header such as "a=1; b=2" is set as "a=1" and "b=2", each trimmed, for the
                // page URL before it loads.
                for (String cookie : cookies.split(";")) {
                    cookieManager.setCookie(SPEAKING_PAGE_URL, cookie.trim());
                }
                webView.loadUrl(SPEAKING_PAGE_URL + "?kadai_code=" + kadaiCode);
            } else if ("ERR0002".equals(errorCode)) {
                // Only ERR0002 goes to ErrorResendTask, which is handed this task; every other
                // code goes to an error dialog.
                runOnUiThread(new ErrorResendTask(this));
            } else {
                runOnUiThread(new ErrorDialogTask(activity, errorCode != null ? errorCode : "ERR0001"));
            }
        }
    }

    /**
     * Starts recording the answer to one question; a recording already under way is kept first.
     */
    public void startRecording(String daimon, String shoumon) throws Exception {
        // Ends and stores a recording still under way, so its recorder is released before a new
        // one takes the microphone.
        stopRecording();
        File dir = new File(AppUtils.getAudioResultDir(this));
        FileUtils.ensureDir(dir.getPath());
        recordingFile = new File(dir, kadaiCode + "_" + daimon + "_" + shoumon + ".m4a");
        recorder = new MediaRecorder();
        // MediaRecorder needs source, output format, encoder and output file set in this order
        // before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(recordingFile.getPath());
        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // A failed prepare or start leaves recorder null, so a later stopRecording stores
            // nothing for this question.
            recorder.release();
            recorder = null;
            throw e;
        }
        // The question fields change only after start succeeded, so they always describe the
        // running recording.
        recordingDaimon = daimon;
        recordingShoumon = shoumon;
        // Starts at negative infinity so the first measured level replaces it.
        maxAmplitude = Double.NEGATIVE_INFINITY;
        audioHandler.post(new AmplitudePoller(this));
        ErrorReporter.report(this, ErrorReporter.EventCode.A01034.ordinal(), 0, 0);
    }

    /**
     * Ends the recording under way, if any, and stores it as the answer to its question.
     */
    public void stopRecording() {
        if (recorder == null) {
            return;
        }
        // Removes the pending amplitude polls before the recorder is released.
        audioHandler.removeCallbacksAndMessages(null);
        boolean stopped = true;
        try {
            // MediaRecorder.stop throws RuntimeException when no valid audio was captured, for
            // example when stopped right after starting; the unusable file is then deleted.
            recorder.stop();
        } catch (RuntimeException e) {
            stopped = false;
            recordingFile.delete();
        } finally {
            // The recorder is released and cleared whether stop succeeded or not.
            recorder.release();
            recorder = null;
        }
        SpeakingInfoDao speakingInfoDao = new SpeakingInfoDao(this);
        try {
            speakingInfoDao.open();
            // The row for the question is deleted first, so recording it again replaces the old
            // answer, and a failed stop leaves the question with no row.
            speakingInfoDao.deleteSpeaking(kadaiCode, recordingDaimon, recordingShoumon);
            if (stopped) {
                ContentValues values = new ContentValues();
                values.put("kadai_number", kadaiCode);
                values.put("daimon_number", recordingDaimon);
                values.put("shoumon_number", recordingShoumon);
                values.put("path", recordingFile.getPath());
                speakingInfoDao.db.insert("speaking_info", null, values);
            }
        } finally {
            speakingInfoDao.helper.close();
        }
        ErrorReporter.report(this, ErrorReporter.EventCode.A01035.ordinal(), 0, 0);
    }

    /**
     * What the speaking page may call.
     */
    public class SpeakingBridge {

        /** The number of answers the task expects; A04 compares the recordings with it. */
        @JavascriptInterface
        public void setAudioCount(int count) {
            // Kept as a string pref under audio_max.
            SessionUtil.putStringPref("audio_max", String.valueOf(count));
        }

        @JavascriptInterface
        public void startRecording(final String daimon, final String shoumon) {
            // Script interface methods are called on a web view background thread, so the recorder
            // work is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        A010WebViewActivity.this.startRecording(daimon, shoumon);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Already on the UI thread, so the dialog task runs directly.
                        new ErrorDialogTask(A010WebViewActivity.this, "ERR0001").run();
                    }
                }
            });
        }

        @JavascriptInterface
        public void stopRecording() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    A010WebViewActivity.this.stopRecording();
                }
            });
        }

        /** The speaking part is done: back to the pages to submit them. */
        @JavascriptInterface
        public void finishSpeaking() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stores the last answer before A04 opens; finish keeps this screen off the
                    // back stack.
                    A010WebViewActivity.this.stopRecording();
                    ErrorReporter.report(A010WebViewActivity.this, ErrorReporter.EventCode.A01024.ordinal(), 0, 0);
                    startActivity(new Intent(A010WebViewActivity.this, A04SubmissionActivity.class));
                    finish();
                }
            });
        }
    }
}
