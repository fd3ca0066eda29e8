/*
 * Drives a speaking task from start to finish under Robolectric, with a stub server that has a
 * member logged in, the audio permission granted and the SheetCamera shadow installed. The helpers
 * run in a chain: shootAndSave returns the intent for the speaking page, recordAnAnswer turns that
 * intent into the page-list intent, and send taps Send and confirms. The tests read the stub
 * server's uploads and submissions lists. They compare the counts taken just before a send with
 * the counts after it, so traffic from the login has no effect on the assertions.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.List;

import app.db.dao.SpeakingInfoDao;
import app.exam.db.model.Note;
import stubserver.StubServer;

/**
 * SheetCamera is registered as a shadow for every test in the class, and setUp still calls its
 * install() before each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SheetCamera.class)
public class SpeakingTest {

    /** "English speaking" in the task CSV of Taro's course, with SPEAKING_FLG 1. */
    private static final String SPEAKING_TASK = "1234567890123457";

    /**
     * The stub server started by startLoggedIn. Its uploads and submissions lists show what the
     * app sent.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The member is already logged in, so each test can start at the camera screen.
        server = AppTestSupport.startLoggedIn();
        // The permission is granted before any speaking page is built, so those pages find it
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SheetCamera.install();
    }

    /**
     * Reads the notes stored for SPEAKING_TASK with a fresh DAO. The helper closes in finally,
     * even when the query throws, and the list the query returned is what comes back.
     */
    private static List<Note> recordings() {
        SpeakingInfoDao dao = new SpeakingInfoDao(RuntimeEnvironment.getApplication());
        dao.open();
        try {
            return dao.findSpeakingByKadai(SPEAKING_TASK);
        } finally {
            dao.helper.close();
        }
    }

    /** Shoots the speaking task's sheet on the camera screen, saves it on the preview and returns the screen that opens. */
    private static Intent shootAndSave() throws Exception {
        // The photo is shot and the camera screen is made to finish first, so every activity it
        // started has been recorded before the loop reads them.
        A02CameraActivity camera = SheetCamera.cameraScreen();
        SheetCamera.shoot(camera, SPEAKING_TASK);
        // Polls until the camera activity is finishing, because the shot is handled after shoot
        // returns.
        AppTestSupport.waitUntil(camera::isFinishing);
        Intent preview;
        // Pops started intents in order until the preview's intent is found, skipping any other
        // screens the camera started first. If no preview was started, getNextStartedActivity
        // returns null and the loop ends in a NullPointerException, which fails the test.
        do {
            preview = shadowOf(camera).getNextStartedActivity();
        } while (!A03PreviewScreenActivity.class.getName().equals(preview.getComponent().getClassName()));
        // The preview is built from the camera's own intent, so it receives the extras that
        // describe the shot.
        A03PreviewScreenActivity screen = Robolectric.buildActivity(A03PreviewScreenActivity.class, preview).setup().get();
        // OK saves the page. waitForStarted then returns the intent the preview opens next, which
        // the first test checks is the speaking page.
        screen.okButton.performClick();
        return AppTestSupport.waitForStarted(screen);
    }

    /** Records one answer on the speaking page, as its script does, and returns the page list it opens. */
    private static Intent recordAnAnswer(Intent next) throws Exception {
        // A new speaking activity is built from the intent it is given, separate from any one the
        // caller already built.
        A010WebViewActivity speaking = Robolectric.buildActivity(A010WebViewActivity.class, next).setup().get();
        // Takes the object registered under "CameraApp" on the WebView and calls its methods
        // directly, in the same order the page script would.
        A010WebViewActivity.SpeakingBridge page =
                (A010WebViewActivity.SpeakingBridge) shadowOf(speaking.webView).getJavascriptInterface("CameraApp");
        // One audio answer is expected, and recording starts for the first entry.
        page.setAudioCount(1);
        page.startRecording("1", "1");
        // Runs the work the bridge posted to the main looper, so the recording has started before
        // the file is written.
        shadowOf(Looper.getMainLooper()).idle();
        // The microphone's sound, as the recorder leaves it.
        Files.write(speaking.recordingFile.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // finishSpeaking, followed by another idle, lets the save reach the database before
        // recordings() reads it.
        page.finishSpeaking();
        shadowOf(Looper.getMainLooper()).idle();
        // The first stored note's page column must hold the path of the recording file.
        assertEquals(speaking.recordingFile.getPath(), recordings().get(0).page);
        // The activity started after finishing is the page list, which the caller builds next.
        return shadowOf(speaking).getNextStartedActivity();
    }

    /** Taps Send on the page list and confirms. */
    private static void send(A04SubmissionActivity submission) {
        // OK opens a confirm dialog. Its negative button is the confirming one, and the next line
        // presses it.
        submission.okButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void aSpeakingTaskIsShotRecordedAndSubmittedWithThePage() throws Exception {
        // The saved speaking sheet must lead to the WebView screen, not to the page list.
        Intent next = shootAndSave();
        assertEquals(A010WebViewActivity.class.getName(), next.getComponent().getClassName());
        A010WebViewActivity speaking = Robolectric.buildActivity(A010WebViewActivity.class, next).setup().get();
        // Polls because the WebView's URL is loaded after setup returns.
        AppTestSupport.waitUntil(() -> shadowOf(speaking.webView).getLastLoadedUrl() != null);
        // For example, the URL ends in "?kadai_code=1234567890123457", the value of SPEAKING_TASK.
        assertEquals(A010WebViewActivity.SPEAKING_PAGE_URL + "?kadai_code=" + SPEAKING_TASK,
                shadowOf(speaking.webView).getLastLoadedUrl());

        // recordAnAnswer builds its own activity from the same intent, so the one built above is
        // used only to check the URL.
        Intent list = recordAnAnswer(next);
        assertEquals(A04SubmissionActivity.class.getName(), list.getComponent().getClassName());
        A04SubmissionActivity submission = Robolectric.buildActivity(A04SubmissionActivity.class, list).setup().get();
        // Counted just before sending, so only this submission's uploads are compared.
        int before = server.uploads.size();
        send(submission);
        Intent done = AppTestSupport.waitForStarted(submission);

        assertEquals(A042SubmitionSucessActivity.class.getName(), done.getComponent().getClassName());
        // The recordings, the page and the event log.
        assertEquals(before + 3, server.uploads.size());
        assertTrue(server.uploads.get(before).getName().startsWith("speaking-"));
        assertTrue(server.uploads.get(before + 1).getName().startsWith("answer-"));
    }

    @Test
    public void aSubmissionSentAgainAfterAnOfflineTryListsThePageOnce() throws Exception {
        // Builds the page list straight from the recorded answer, to reach the state just before
        // Send.
        A04SubmissionActivity submission = Robolectric.buildActivity(A04SubmissionActivity.class,
                recordAnAnswer(shootAndSave())).setup().get();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the second send.
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the first send fails in the app as an offline attempt.
        shadowOf(network).setActiveNetworkInfo(null);
        send(submission);
        // Waits for the dialog whose positive button has the resend text. That tells the offline
        // notice apart from the confirm dialog, which may still be the latest one.
        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText()
                        .toString().equals(submission.getString(R.string.dialog_resend_message_right_button)));
        // The user closes the notice and sends again once online.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The network is restored before sending again.
        shadowOf(network).setActiveNetworkInfo(online);
        // The index of the resent submission in the server's list.
        int before = server.submissions.size();
        send(submission);
        AppTestSupport.waitForStarted(submission);

        // The submission's "tiff_data" array must list the page exactly once, even though it was
        // sent twice. On failure the message shows the array.
        JSONArray pages = server.submissions.get(before).getJSONArray("tiff_data");
        assertEquals(pages.toString(), 1, pages.length());
    }
}
