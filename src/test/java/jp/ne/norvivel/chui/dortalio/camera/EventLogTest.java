/*
 * Checks that events and screen errors reach the CSV log file, and that the log is uploaded on the
 * next launch. An uncaught exception must add one ERR0001 row and set the
 * "mark_submit_remote_log_in_launch" preference. The next HomeActivity launch must then start
 * SendRemoteLogService, which sends a zipped log to the stub server and clears the flag. A refused
 * upload must leave both the flag and the log in place. Each test starts with a member logged in,
 * and the helpers read back the log file and the flag.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import app.analytics.event.ExceptionEvent;
import app.answer.submit.LogUploader;
import app.camera.util.SessionUtil;
import app.errorreport.ErrorReporter;
import stubserver.StubServer;

/**
 * The event log, crash capture and the log upload.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

    /**
     * Stub server from startLoggedIn: uploads collects the archives it receives, and
     * expireSessions makes it refuse a member's key.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startLoggedIn();
    }

    /**
     * Asks LogUploader for the log path, so the tests read the same file the uploader sends.
     */
    private static File eventLog() {
        return new LogUploader(RuntimeEnvironment.getApplication(), null, "").getErrorLogFile();
    }

    /**
     * Reads the whole file as UTF-8; the IOException is rethrown unchecked so callers, the
     * waitUntil conditions among them, need no try block.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The flag is false when the preference was never written.
     */
    private static boolean flagged() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("mark_submit_remote_log_in_launch", false);
    }

    /** The next launch: Home starts the log service, which the system then runs. */
    private static void relaunch() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Robolectric only records a started service, so the intent is taken and run synchronously
        // through handleIntent before Home is waited on.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SendRemoteLogService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(SendRemoteLogService.class, service).create().handleIntent();
        AppTestSupport.waitForStarted(home);
    }

    @Test
    public void aLoggedEventLandsInTheCsvWithItsColumns() throws Exception {
        ErrorReporter.report(RuntimeEnvironment.getApplication(), 3, 0, 0);
        // The log is written on its own thread; the row carries the member now logged in.
        AppTestSupport.waitUntil(() -> eventLog().exists()
                && read(eventLog()).matches("(?s).*,12345678,A01,[^\\n]*Screen is displayed.*"));

        String[] lines = read(eventLog()).split("\\r?\\n");
        assertEquals("Timestamp,App Ver,Android device,Zemi Type,Thread ID,Member Number,Screen ID,Error Code,"
                + "Subject code,Sheet ID,Page No,Event Message", lines[0]);
    }

    @Test
    public void anErrorReportedOnAScreenLandsInTheCsvWithItsCode() throws Exception {
        new app.exam.error.ErrorReporter().handleError("ERR0002", null, RuntimeEnvironment.getApplication(), "A07", "");
        // A07 and ERR0002 must be adjacent, as Screen ID and Error Code are in the header.
        AppTestSupport.waitUntil(() -> eventLog().exists() && read(eventLog()).matches("(?s).*,A07,ERR0002,.*"));
    }

    @Test
    public void aCrashIsKeptAndItsLogSentOnTheNextStart() throws Exception {
        // The no-op handler goes in before the screen is built, so the handler called below must
        // be the one the screen's setup installed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        A06UserScreenActivity screen = Robolectric.buildActivity(A06UserScreenActivity.class).setup().get();
        // Counted before the crash, so exactly one new upload can be required.
        int uploads = server.uploads.size();

        // Runs on the test thread, so the row and the flag are already written when the asserts
        // that follow read them, with no wait.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(read(eventLog()).contains("ERR0001"));
        assertTrue(flagged());

        relaunch();

        assertFalse(flagged());
        assertEquals(uploads + 1, server.uploads.size());
        // The newest upload is a password-protected zip; once extracted it must hold a single
        // file, the CSV with the exception text.
        ZipFile zip = new ZipFile(server.uploads.get(server.uploads.size() - 1));
        zip.setPassword("ZIP_PASSWORD_PLACEHOLDER");
        File out = Files.createTempDirectory("log").toFile();
        zip.extractAll(out.getPath());
        File[] csv = out.listFiles();
        assertEquals(1, csv.length);
        assertTrue(read(csv[0]).contains("IllegalStateException: boom"));
        // The analytics events recorded after the relaunch must include the exception event's
        // name.
        List<String> replayed = FirebaseAnalytics.getInstance(screen).events.stream().map(e -> e.getKey()).collect(
                Collectors.toList());
        assertTrue(replayed.toString(), replayed.contains(new ExceptionEvent().getName()));
    }

    @Test
    public void aCrashWithTwoScreensOpenIsLoggedOnce() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        Robolectric.buildActivity(A06UserScreenActivity.class).setup();
        Robolectric.buildActivity(A07ErrorNoticeActivity.class).setup();

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // With limit -1, the split keeps trailing empty pieces, so pieces minus one is the number
        // of occurrences: "a ERR0001 b" gives 2 pieces, so 1.
        assertEquals(1, read(eventLog()).split("ERR0001", -1).length - 1);
    }

    @Test
    public void aFailedUploadLeavesTheLogToSendLater() throws Exception {
        ErrorReporter.report(RuntimeEnvironment.getApplication(), 3, 0, 0);
        AppTestSupport.waitUntil(() -> eventLog().exists() && read(eventLog()).contains("Screen is displayed"));
        // The flag is set by hand in place of a crash, and the member's sessions are expired so
        // the upload is refused.
        SessionUtil.putBooleanPref("mark_submit_remote_log_in_launch", true);
        server.expireSessions("12345678");

        relaunch();

        // The flag and the log both survive the refused upload, so the following launch can try
        // again.
        assertTrue(flagged());
        assertTrue(read(eventLog()).contains("Screen is displayed"));
    }
}
