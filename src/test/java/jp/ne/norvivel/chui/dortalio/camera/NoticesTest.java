/*
 * Tests A07ErrorNoticeActivity, which lists the logged-in member's notices for answers the server
 * returned with errors, and its room link button. setUp starts the stub server and completes one
 * launch, so logIn can run. shownRows reads each notice row back as "subject | text". A member
 * with no notices gets a dialog instead of rows. The room link needs a one-time ID: an expired key
 * is renewed first, and when renewal is refused the login screen opens with RELOGIN "1".
 */
package jp.ne.norvivel.chui.dortalio.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;
import android.app.ProgressDialog;

/**
 * The notices of answers the server returned with errors, and the room link.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    /**
     * The tests clear sessions and authKeys to make keys expire, and read calls to see which
     * services were called.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        // A finished first launch, so each test's login runs against a set-up app.
        AppTestSupport.waitForStarted(Robolectric.buildActivity(HomeActivity.class).setup().get());
    }

    /**
     * populateItems creates the row views. Each row whose view has tvErrorContent becomes "kadai |
     * content", and children without that view are skipped and not counted.
     */
    private static List<String> shownRows(A07ErrorNoticeActivity notices) {
        ListView list = notices.findViewById(R.id.lvErrorNotice);
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView content = list.getChildAt(i).findViewById(R.id.tvErrorContent);
            if (content != null) {
                TextView kadai = list.getChildAt(i).findViewById(R.id.tvErrorKadai);
                rows.add(kadai.getText() + " | " + content.getText());
            }
        }
        return rows;
    }

    @Test
    public void theMembersNoticesAreShownAndAnUnknownCodeIsDropped() throws Exception {
        AppTestSupport.logIn("12345678", "pass1234");
        A07ErrorNoticeActivity notices = Robolectric.buildActivity(A07ErrorNoticeActivity.class).setup().get();
        // An adapter on the list means the notices have arrived.
        AppTestSupport.waitUntil(() -> notices.findViewById(R.id.lvErrorNotice) != null
                && ((ListView) notices.findViewById(R.id.lvErrorNotice)).getAdapter() != null);

        List<String> rows = shownRows(notices);
        // The stub holds more notices for this member than the two shown: the one with an unknown
        // error code gives no row. Each text is the a07_content prefix followed by the message for
        // its code, such as E57 for Equations.
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.toString(), rows.contains("Equations | " + notices.getString(R.string.a07_content)
                + notices.getString(R.string.exam_error_content_E57)));
        assertTrue(rows.toString(), rows.contains("English speaking | " + notices.getString(R.string.a07_content)
                + notices.getString(R.string.exam_error_content_E12)));
    }

    @Test
    public void aMemberWithoutNoticesIsToldSo() throws Exception {
        // This member has no notices on the stub server.
        AppTestSupport.logIn("34567890", "moshi345");
        Robolectric.buildActivity(A07ErrorNoticeActivity.class).setup().get();
        // The loading dialog is an AlertDialog too; the answer comes in another one.
        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message) != null
                && ShadowDialog.getLatestDialog().isShowing());
        // The message view of the answer dialog must hold the no-notices text.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.a07_dialog_no_error_message), message.getText().toString());
    }

    @Test
    public void theRoomLinkOpensTheRoomWithAOneTimeIdAfterAnExpiredKeyIsRenewed() throws Exception {
        AppTestSupport.logIn("23456789", "sho2345");
        A07ErrorNoticeActivity notices = Robolectric.buildActivity(A07ErrorNoticeActivity.class).setup().get();
        // The member's key has expired: the server no longer takes it, and the app renews it.
        server.sessions.clear();
        // The click must renew the cleared key and then fetch a one-time ID; the stub logs that
        // fetch as oneTimeIdService for this member.
        notices.findViewById(R.id.btnDortalioRoomLink).performClick();
        Intent room = AppTestSupport.waitForStarted(notices);
        // The room opens as a URL intent carrying the one-time ID as its query parameter.
        assertTrue(room.getDataString(), room.getDataString().startsWith("https://service.example/dortalio/room?one_time_id="));
        assertTrue(server.calls.contains("oneTimeIdService ONE_TIME_ID 23456789"));
    }

    @Test
    public void aRefusedRenewalOpensTheLoginScreen() throws Exception {
        AppTestSupport.logIn("12345678", "pass1234");
        A07ErrorNoticeActivity notices = Robolectric.buildActivity(A07ErrorNoticeActivity.class).setup().get();
        AppTestSupport.waitUntil(() -> notices.findViewById(R.id.lvErrorNotice) != null
                && ((ListView) notices.findViewById(R.id.lvErrorNotice)).getAdapter() != null);
        // Neither the key nor the auth key that renews it is taken any more.
        server.sessions.clear();
        // With the auth keys gone as well, the renewal itself fails.
        server.authKeys.clear();
        notices.findViewById(R.id.btnDortalioRoomLink).performClick();
        Intent login = AppTestSupport.waitForStarted(notices);
        assertEquals(A01LoginActivity.class.getName(), login.getComponent().getClassName());
        // RELOGIN "1" tells the login screen that it is a re-login.
        assertEquals("1", login.getStringExtra("RELOGIN"));
    }
}
