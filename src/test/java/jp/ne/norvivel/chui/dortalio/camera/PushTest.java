/*
 * Tests FCMMessagingManager after a launch and a login as member 12345678. A new token is stored
 * through GcmHelper and registered with the server for that member, and a changed token also
 * unregisters the old device. An incoming message with a member and an error code posts one
 * notification on "channel_id". Tapping it sends HomeActivity on to A07ErrorNoticeActivity for
 * that member.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.fcm.FCMMessagingManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.push.GcmHelper;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private StubServer server;
    private FCMMessagingManager service;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        AppTestSupport.waitForStarted(Robolectric.buildActivity(HomeActivity.class).setup().get());
        AppTestSupport.logIn("12345678", "pass1234");
        // The service is only created, so its onNewToken and onMessageReceived are called
        // directly.
        service = Robolectric.buildService(FCMMessagingManager.class).create().get();
    }

    /** Firebase hands tokens over on a thread of its own. */
    private void newToken(String token) throws InterruptedException {
        // join returns once onNewToken has run, so whatever it stores synchronously can be read
        // right after.
        Thread thread = new Thread(() -> service.onNewToken(token));
        thread.start();
        thread.join();
    }

    @Test
    public void aChangedTokenIsRegisteredAndTheOldOneRemoved() throws Exception {
        newToken("token-a");
        assertEquals("token-a", GcmHelper.getFcmToken(RuntimeEnvironment.getApplication()));

        // Changing the token also contacts the server, so the test waits for the new token before
        // checking registration.
        newToken("token-b");

        AppTestSupport.waitUntil(() -> "token-b".equals(GcmHelper.getFcmToken(RuntimeEnvironment.getApplication())));
        List<String> registered = server.devices.get("12345678");
        assertTrue(registered.contains("token-b"));
        // The server must have registered token-b for the member and logged an unregister call for
        // that member.
        assertTrue(server.calls.contains("deleteDeviceService UNREGISTER_DEVICE 12345678"));
    }

    @Test
    public void aNoticeOfReturnedAnswersOpensTheNoticeScreen() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("user_name", "12345678");
        extras.putString("content_error_code", "57");
        extras.putString("alert", "Your answer was returned.");
        // The extras stand in for the push payload: member number, error code and alert text.
        service.onMessageReceived(new RemoteMessage(extras));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        // The notification and the created channel must both use the id "channel_id".
        assertEquals("channel_id", notification.getChannelId());
        assertEquals("channel_id", manager.getNotificationChannel("channel_id").getId());

        // The PendingIntent's saved intent is given to Home, as the system does on a tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        Intent next = AppTestSupport.waitForStarted(home);
        assertEquals(A07ErrorNoticeActivity.class.getName(), next.getComponent().getClassName());
        // The member comes from the message's user_name and is passed on as member_code.
        assertEquals("12345678", next.getStringExtra("member_code"));
    }
}
