/*
 * Checks how the app handles the version file, both in HomeActivity at launch and on the account
 * screen. AppTestSupport.serveVersionFile replaces one fragment of the served file with another,
 * and that choice sets up each case: a newer app version, maintenance in force, a missing "kadai"
 * part, and an app version that is not a number. Task downloads are counted from the stub server's
 * call log, and task names are read back from each course's database. Clearing
 * SessionUtil.startTime makes the account screen run its own check.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import app.camera.util.SessionUtil;
import app.exam.db.ExamStore;
import app.media.util.AppUtils;
import stubserver.StubServer;

/**
 * The version check of the account screen, and the one Home makes at launch.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    /**
     * The stub server. Its calls list logs each request, for example "GET /kadai/" followed by a
     * path.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
    }

    /**
     * Builds Home and returns the intent of the screen it starts next.
     */
    private static Intent launch() throws Exception {
        return AppTestSupport.waitForStarted(Robolectric.buildActivity(HomeActivity.class).setup().get());
    }

    /**
     * A launch followed by a login with member "12345678".
     */
    private static void launchAndLogIn() throws Exception {
        launch();
        AppTestSupport.logIn("12345678", "pass1234");
    }

    /**
     * Course "2" is looked up with getTangenNameBySheet and the sheet "1009", every other course
     * with getNorvivelTangenName. The store closes in finally.
     */
    private static String taskName(String course, String kadaiCode) {
        ExamStore store = AppUtils.openDatabase(RuntimeEnvironment.getApplication(), course);
        store.open();
        try {
            return "2".equals(course) ? store.getTangenNameBySheet(kadaiCode, "1009", store.getDatabase())
                    : store.getNorvivelTangenName(kadaiCode, store.getDatabase());
        } finally {
            store.close();
        }
    }

    /**
     * Counts the task-file requests made so far.
     */
    private long kadaiDownloads() {
        return server.calls.stream().filter(c -> c.startsWith("GET /kadai/")).count();
    }

    @Test
    public void theLaunchDownloadsAChangedTaskVersionIntoItsDatabase() throws Exception {
        launchAndLogIn();
        // After the launch, course "0" names its task "Equations" and course "2" names its task
        // "Addition".
        assertEquals("Equations", taskName("0", "1234567890123456"));
        assertEquals("Addition", taskName("2", "2345678901234567"));
    }

    @Test
    public void anUnchangedVersionDownloadsNothing() throws Exception {
        launchAndLogIn();
        // The second launch serves the same version file, so the count must not change.
        long before = kadaiDownloads();
        launch();
        assertEquals(before, kadaiDownloads());
    }

    @Test
    public void aNewerAppVersionLogsOutAndOpensTheStore() throws Exception {
        launchAndLogIn();
        // Swaps the app version "1.0" for "99.0" in the served file.
        AppTestSupport.serveVersionFile(server, "\"app_version\": \"1.0\"", "\"app_version\": \"99.0\"");
        // A new process brought back on the account screen: no check has run in it, so the screen starts one.
        SessionUtil.startTime = null;
        A06UserScreenActivity screen = Robolectric.buildActivity(A06UserScreenActivity.class).setup().get();
        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A new version of the app is available.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One more polling round, so the work posted by the click runs.
        AppTestSupport.waitUntil(() -> true);

        // The two started intents may come in either order. The one with a component is Home, and
        // the other is the store view.
        Intent first = shadowOf(screen).getNextStartedActivity();
        Intent second = shadowOf(screen).getNextStartedActivity();
        Intent home = first.getComponent() != null ? first : second;
        Intent store = home == first ? second : first;
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home gets EXIT set to true.
        assertTrue(home.getBooleanExtra("EXIT", false));
        assertEquals("market://details?id=" + screen.getPackageName(), store.getDataString());
        // The member code preference is cleared, which logs the member out.
        assertNull(SessionUtil.getStringPref("mem_Code"));
    }

    @Test
    public void allowingNotificationsOnTheAccountScreenShowsTheUpdateNoticeOnce() throws Exception {
        launchAndLogIn();
        AppTestSupport.serveVersionFile(server, "\"app_version\": \"1.0\"", "\"app_version\": \"99.0\"");
        // A new process brought back on the account screen before the notification question was ever answered.
        SessionUtil.startTime = null;
        // Denying the permission and resetting the flag makes the screen ask the question again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SessionUtil.putBooleanPref("requested_post_notification", false);
        ActivityController<A06UserScreenActivity> screen = Robolectric.buildActivity(A06UserScreenActivity.class).setup();
        // The system's question covers the screen; the user allows, and the screen comes back.
        screen.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The result is delivered directly with request code 0, while the screen is paused.
        screen.get().onRequestPermissionsResult(0, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        screen.resume();
        // Waits for at least one update notice to show.
        AppTestSupport.waitUntil(() -> updateNotices() > 0);
        // One more round, for any second check or second delivery to arrive.
        AppTestSupport.waitUntil(() -> true);

        // Exactly one notice is still showing.
        assertEquals(1, updateNotices());
    }

    /**
     * Counts AlertDialogs that are still showing and carry the update message. Dismissed dialogs
     * are not counted.
     */
    private static long updateNotices() {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog && dialog.isShowing()
                && "A new version of the app is available.".equals(
                        String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))).count();
    }

    @Test
    public void maintenanceInForceStopsTheAppWithItsNotice() throws Exception {
        // Moves the maintenance end into the future, so maintenance is in force at launch.
        AppTestSupport.serveVersionFile(server, "\"maintenance_term_to\": \"2000/01/01 00:00:01\"", "\"maintenance_term_to\": \"2999/01/01 00:00:00\"");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The service is under maintenance.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing OK on the notice must finish Home without starting any other screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(home::isFinishing);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aVersionFileMissingARequiredPartChangesNothing() throws Exception {
        // Renaming "kadai" to "tasks" removes a part the app requires.
        AppTestSupport.serveVersionFile(server, "\"kadai\":", "\"tasks\":");
        // Counted before the launch, so downloads from the launch itself would show up.
        long before = kadaiDownloads();
        launchAndLogIn();
        assertEquals(before, kadaiDownloads());
        // No dialog is showing, and the course "0" task has no name, because nothing was
        // downloaded.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", taskName("0", "1234567890123456"));
    }

    @Test
    public void anAppVersionThatIsNotANumberAsksForNoUpdate() throws Exception {
        // "7.13b" is not a number, so the launch goes straight to the login screen without an
        // update prompt.
        AppTestSupport.serveVersionFile(server, "\"app_version\": \"1.0\"", "\"app_version\": \"7.13b\"");
        assertEquals(A01LoginActivity.class.getName(), launch().getComponent().getClassName());
    }
}
