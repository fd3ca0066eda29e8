/*
 * Checks the screens a member meets after login: terms (A013KiyakuActivity), return-notice
 * guidance (A014NotifyGuidanceActivity) and the tutorial (A012TutorialActivity). Each test logs in
 * through AppTestSupport.logIn and builds a screen from the returned intent or an empty one. It
 * clicks the screen's buttons, then checks the next started activity and stored state: the
 * prefKiyaku shared preferences, the user row from UserDao, and the stub server's returnNotify,
 * sessions and authKeys maps. After accepting the terms, member "12345678" goes to the tutorial
 * and member "23456789" goes to the guidance. setUp launches HomeActivity first, so the version
 * file is read before any login.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.camera.util.SessionUtil;
import app.db.dao.UserDao;
import app.exam.db.model.UserRecord;
import stubserver.StubServer;

/**
 * Terms of use, return-notice guidance and the tutorial, as a member meets them after logging in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    /**
     * Started without a login. Each test logs in with its own member.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        // Home reads the version file, which names the current terms.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits until Home starts its next screen, which means the version file has been read.
        AppTestSupport.waitForStarted(home);
    }

    /**
     * Builds an activity with the given intent and runs it through setup.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Looks up the user row by the "user_Id" preference that login sets. The DAO closes in
     * finally.
     */
    private static UserRecord currentUser() {
        UserDao userDao = new UserDao(RuntimeEnvironment.getApplication());
        userDao.open();
        try {
            return userDao.findById(SessionUtil.getLongPref("user_Id"));
        } finally {
            userDao.close();
        }
    }

    @Test
    public void acceptingTheTermsRecordsTheirVersionAndGoesOn() throws Exception {
        // logIn returns the intent of the screen that follows login. For this member that is the
        // terms screen.
        Intent next = AppTestSupport.logIn("12345678", "pass1234");
        assertEquals(A013KiyakuActivity.class.getName(), next.getComponent().getClassName());

        A013KiyakuActivity terms = open(A013KiyakuActivity.class, next);
        Button confirm = terms.findViewById(R.id.btnConfirm);
        // Waits until the screen has enabled the confirm button before clicking it.
        AppTestSupport.waitUntil(confirm::isEnabled);
        confirm.performClick();
        Intent after = AppTestSupport.waitForStarted(terms);

        assertEquals(A012TutorialActivity.class.getName(), after.getComponent().getClassName());
        // currentVersions is a JSON object keyed by member code, for example {"12345678":"1.0"}.
        // The default "{}" turns a missing preference into a JSONException, which fails the test.
        String versions = RuntimeEnvironment.getApplication().getSharedPreferences("prefKiyaku", Context.MODE_PRIVATE)
                .getString("currentVersions", "{}");
        assertEquals("1.0", new JSONObject(versions).getString("12345678"));
    }

    @Test
    public void decliningTheTermsReturnsToTheAccounts() throws Exception {
        // Cancel on the terms screen must lead back to the account screen, A06UserScreenActivity.
        A013KiyakuActivity terms = open(A013KiyakuActivity.class, AppTestSupport.logIn("12345678", "pass1234"));
        terms.findViewById(R.id.btnCancel).performClick();
        Intent after = AppTestSupport.waitForStarted(terms);
        assertEquals(A06UserScreenActivity.class.getName(), after.getComponent().getClassName());
    }

    @Test
    public void theGuidanceAnswerIsStoredForTheMemberWithAnExpiredKeyRenewed() throws Exception {
        // This member accepts the terms and is sent to the guidance instead of the tutorial.
        A013KiyakuActivity terms = open(A013KiyakuActivity.class, AppTestSupport.logIn("23456789", "sho2345"));
        Button confirm = terms.findViewById(R.id.btnConfirm);
        AppTestSupport.waitUntil(confirm::isEnabled);
        confirm.performClick();
        Intent guidanceIntent = AppTestSupport.waitForStarted(terms);
        assertEquals(A014NotifyGuidanceActivity.class.getName(), guidanceIntent.getComponent().getClassName());

        A014NotifyGuidanceActivity guidance = open(A014NotifyGuidanceActivity.class, guidanceIntent);
        // The member's key has expired: the server no longer takes it, and the app renews it.
        server.sessions.clear();
        guidance.findViewById(R.id.push_yes).performClick();
        Intent after = AppTestSupport.waitForStarted(guidance);

        assertEquals(A012TutorialActivity.class.getName(), after.getComponent().getClassName());
        // The server records the answer "1" for this member after push_yes.
        assertEquals("1", server.returnNotify.get("23456789"));
        UserRecord user = currentUser();
        // The local row stores the same flag and marks the guidance as done.
        assertEquals("1", user.returnNotifyFlg);
        assertTrue(user.isNotifyGuidanceDone());
    }

    @Test
    public void aRefusedRenewalOnTheGuidanceLeavesTheLoginScreen() throws Exception {
        AppTestSupport.logIn("23456789", "sho2345");
        // Opened with an empty intent after the login, without going through the terms.
        A014NotifyGuidanceActivity guidance = open(A014NotifyGuidanceActivity.class, new Intent());
        // Clearing the auth keys as well means the renewal itself is refused.
        server.sessions.clear();
        server.authKeys.clear();
        guidance.findViewById(R.id.push_no).performClick();
        Intent after = AppTestSupport.waitForStarted(guidance);

        // Only the login screen is started, nothing else follows it, and the guidance finishes.
        assertEquals(A01LoginActivity.class.getName(), after.getComponent().getClassName());
        assertNull(shadowOf(guidance).getNextStartedActivity());
        assertTrue(guidance.isFinishing());
    }

    @Test
    public void theTutorialPagesThroughToTheCamera() throws Exception {
        AppTestSupport.logIn("23456789", "sho2345");
        // Opened with an empty intent after login.
        A012TutorialActivity tutorial = open(A012TutorialActivity.class, new Intent());
        ViewPager pager = tutorial.findViewById(R.id.a012_view_pager);
        Button next = tutorial.findViewById(R.id.btnNext);

        // Each Next click moves the pager one page: from 0 to 1, then to 2.
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        // The go-to button lives inside a pager page, so the test waits until that page's view
        // exists.
        AppTestSupport.waitUntil(() -> pager.findViewById(R.id.a012_goto_button) != null);
        pager.findViewById(R.id.a012_goto_button).performClick();
        Intent camera = AppTestSupport.waitForStarted(tutorial);

        assertEquals(A02CameraActivity.class.getName(), camera.getComponent().getClassName());
        // After the tutorial hands over to the camera, the user row's slideView is "1".
        assertEquals("1", currentUser().slideView);
    }
}
