/*
 * Robolectric tests of the account flows against a stub server from AppTestSupport. They check
 * that a login stores one user whose member code and session key are stored encrypted, that a
 * wrong password shows ERR0013 and stores nothing, that picking an account whose session expired
 * on the server leads to A01 with RELOGIN "1", and that deleting an account from the settings
 * removes its row and unregisters the device.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.camera.util.SessionUtil;
import app.db.dao.UserDao;
import app.exam.db.model.UserRecord;
import app.exam.error.ErrorReporter;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets the server from AppTestSupport before it runs.
        server = AppTestSupport.server();
    }

    /**
     * Reads through UserDao, so the records come back decrypted.
     */
    private static List<UserRecord> storedUsers() {
        UserDao userDao = new UserDao(RuntimeEnvironment.getApplication());
        userDao.open();
        try {
            return userDao.findAll();
        } finally {
            userDao.close();
        }
    }

    @Test
    public void logInStoresTheAccountWithItsKeysEncrypted() throws Exception {
        Intent next = AppTestSupport.logIn("12345678", "pass1234");

        // A first login goes on to the tutorial.
        assertEquals(A012TutorialActivity.class.getName(), next.getComponent().getClassName());
        List<UserRecord> users = storedUsers();
        assertEquals(1, users.size());
        UserRecord user = users.get(0);
        assertEquals("12345678", user.memberCode);
        assertEquals("Taro", user.nickName);
        // The stub server maps each session key it issued to its member code, so this shows the
        // decrypted key is the one issued.
        assertEquals("12345678", server.sessions.get(user.sessionKey));
        assertEquals("12345678", SessionUtil.getStringPref("mem_Code"));
        UserDao userDao = new UserDao(RuntimeEnvironment.getApplication());
        userDao.open();
        // A raw query skips the DAO's decryption, so the stored columns must differ from the plain
        // values.
        Cursor cursor = userDao.db.rawQuery("select member_code, session_key from users", null);
        cursor.moveToFirst();
        assertNotEquals("12345678", cursor.getString(0));
        assertNotEquals(user.sessionKey, cursor.getString(1));
        cursor.close();
        userDao.close();
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingIsStored() throws Exception {
        A01LoginActivity login = Robolectric.buildActivity(A01LoginActivity.class).setup().get();
        login.memberCodeText.setText("12345678");
        login.passwordText.setText("wrong");
        login.loginButton.performClick();
        // The login runs on an AsyncTask, so the test waits until a dialog appears.
        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // ERR0013 is the code LoginTask returns when the server refuses the login.
        assertEquals(ErrorReporter.getResourceString("ERR0013"), message.getText().toString());
        assertTrue(storedUsers().isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK the login button must become enabled again so the member can retry.
        AppTestSupport.waitUntil(() -> login.loginButton.isEnabled());
    }

    @Test
    public void pickingAnAccountWhoseSessionExpiredAsksForLoginAgain() throws Exception {
        AppTestSupport.logIn("12345678", "pass1234");
        // The server now refuses the session key stored for this member.
        server.expireSessions("12345678");

        A06UserScreenActivity screen = Robolectric.buildActivity(A06UserScreenActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lvUser);
        // populateItems lays out the list so that getChildAt(0) returns the first account's row.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = AppTestSupport.waitForStarted(screen);

        assertEquals(A01LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen is opened as a relogin, which prefills the member code.
        assertEquals("1", next.getStringExtra("RELOGIN"));
    }

    @Test
    public void deletingAnAccountRemovesItAndUnregistersTheDevice() throws Exception {
        AppTestSupport.logIn("12345678", "pass1234");
        // Seeds the prefMyGCM preferences with a token before the account is deleted.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefMyGCM", Context.MODE_PRIVATE).edit()
                .putString("fcm_token_key", "token-1").putString("currentRegistrationId", "gcm_was_deleted").commit();

        A08UserSettingsActivity settings = Robolectric.buildActivity(A08UserSettingsActivity.class).setup().get();
        settings.findViewById(R.id.button_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // In this confirmation dialog the negative button confirms the deletion.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent next = AppTestSupport.waitForStarted(settings);

        assertEquals(A01LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(storedUsers().isEmpty());
        // The stub server logs each call as service name, tag and member code.
        assertTrue(server.calls.contains("deleteDeviceService UNREGISTER_DEVICE 12345678"));
    }
}
