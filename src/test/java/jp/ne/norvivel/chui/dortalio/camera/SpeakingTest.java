package jp.ne.norvivel.chui.dortalio.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.List;

import app.camera.util.SessionUtil;
import app.db.dao.SpeakingInfoDao;
import app.exam.db.model.Note;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SpeakingTest {

    private static final String SPEAKING_TASK = "1234567890123457";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startLoggedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The capture of a speaking task's sheet says so.
        SessionUtil.putStringPref("speaking_flg", "1");
    }

    private static List<Note> recordings() {
        SpeakingInfoDao dao = new SpeakingInfoDao(RuntimeEnvironment.getApplication());
        dao.open();
        try {
            return dao.findSpeakingByKadai(SPEAKING_TASK);
        } finally {
            dao.helper.close();
        }
    }

    @Test
    public void anAnswerIsRecordedAndSubmittedWithThePage() throws Exception {
        Intent next = AppTestSupport.savePage(SPEAKING_TASK, "2929", "11");
        assertEquals(A010WebViewActivity.class.getName(), next.getComponent().getClassName());
        A010WebViewActivity speaking = Robolectric.buildActivity(A010WebViewActivity.class, next).setup().get();
        AppTestSupport.waitUntil(() -> shadowOf(speaking.webView).getLastLoadedUrl() != null);
        assertEquals(A010WebViewActivity.SPEAKING_PAGE_URL + "?kadai_code=" + SPEAKING_TASK,
                shadowOf(speaking.webView).getLastLoadedUrl());

        // What the speaking page's script calls.
        A010WebViewActivity.SpeakingBridge page =
                (A010WebViewActivity.SpeakingBridge) shadowOf(speaking.webView).getJavascriptInterface("CameraApp");
        page.setAudioCount(1);
        page.startRecording("1", "1");
        shadowOf(Looper.getMainLooper()).idle();
        // The microphone's sound, as the recorder leaves it.
        Files.write(speaking.recordingFile.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        page.finishSpeaking();
        shadowOf(Looper.getMainLooper()).idle();

        List<Note> stored = recordings();
        assertEquals(1, stored.size());
        assertEquals(speaking.recordingFile.getPath(), stored.get(0).page);
        Intent list = shadowOf(speaking).getNextStartedActivity();
        assertEquals(A04SubmissionActivity.class.getName(), list.getComponent().getClassName());

        A04SubmissionActivity submission = Robolectric.buildActivity(A04SubmissionActivity.class, list).setup().get();
        int before = server.uploads.size();
        submission.okButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent done = AppTestSupport.waitForStarted(submission);

        assertEquals(A042SubmitionSucessActivity.class.getName(), done.getComponent().getClassName());
        // The recordings, the page and the event log.
        assertEquals(before + 3, server.uploads.size());
        assertTrue(server.uploads.get(before).getName().startsWith("speaking-"));
        assertTrue(server.uploads.get(before + 1).getName().startsWith("answer-"));
    }
}
