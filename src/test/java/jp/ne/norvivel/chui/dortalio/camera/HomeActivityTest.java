/*
 * Checks where a launch of HomeActivity leads, with the stub server running and no one logged in.
 * With no stored user it ends on the login screen and keeps the EV target from the server's
 * version file in preferences. With one user row in UserDao it ends on the account screen instead.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.camera.util.SessionUtil;
import app.db.dao.UserDao;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
    }

    @Test
    public void freshInstallEndsOnLoginScreen() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = AppTestSupport.waitForStarted(home);
        assertEquals(A01LoginActivity.class.getName(), next.getComponent().getClassName());
        // The version file from the server was read: its EV target is kept for the camera.
        assertEquals("6.0", SessionUtil.getStringPref("ev_param"));
    }

    @Test
    public void storedUserEndsOnAccountScreen() throws Exception {
        // The first launch, before any account was added.
        AppTestSupport.waitForStarted(Robolectric.buildActivity(HomeActivity.class).setup().get());
        // The row is written straight through the DAO once the first launch has finished, so the
        // second launch finds one stored user.
        UserDao userDao = new UserDao(RuntimeEnvironment.getApplication());
        userDao.open();
        userDao.insertUser("Taro", "pass1234", "12345678", "", "s", "a", "i", "2026/12/01 00:00:00", 0, "0", "0", "0", "0");
        userDao.close();
        // A second HomeActivity stands for the next launch and reads the user inserted above.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = AppTestSupport.waitForStarted(home);
        assertEquals(A06UserScreenActivity.class.getName(), next.getComponent().getClassName());
    }
}
