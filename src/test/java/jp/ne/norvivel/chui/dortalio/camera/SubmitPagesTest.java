/*
 * Tests saving exam pages, listing them and submitting them. AppTestSupport.savePage saves a page
 * for the given codes and returns the intent the preview starts next. storedPages reads the
 * member's rows through ExamDao, and list builds the page-list screen from an intent. A submission
 * is okButton, then the confirm's left button, then waitForStarted, and the stub server's uploads
 * and the remaining rows show the outcome. The tests also cover the page limit for member
 * "23456789", replacing a page, deleting by long click, a rejected session and a database left at
 * version 5.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ListView;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.camera.util.SessionUtil;
import app.db.dao.ExamDao;
import app.exam.db.ExamDbHelper;
import app.exam.db.model.Assignment;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SubmitPagesTest {

    /**
     * Its uploads list holds the files the app sends, in the order they were sent.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Every test starts with member "12345678" logged in.
        server = AppTestSupport.startLoggedIn();
    }

    /**
     * Reads every row for the current "user_Id". The helper closes in finally, even when the query
     * throws.
     */
    private static List<Assignment> storedPages() {
        ExamDao dao = new ExamDao(RuntimeEnvironment.getApplication());
        dao.open();
        try {
            return dao.findByUser(SessionUtil.getLongPref("user_Id"));
        } finally {
            dao.helper.close();
        }
    }

    /**
     * Builds the page list from an intent, normally the one savePage returned.
     */
    private static A04SubmissionActivity list(Intent intent) {
        return Robolectric.buildActivity(A04SubmissionActivity.class, intent).setup().get();
    }

    /** Presses the confirm's left button, which DialogUtils.showConfirm puts on the negative side. */
    private static void pressLeftButton() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted to the main looper, so callers can check results right
        // away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedPagesAreListedAndSubmittedAsOneZip() throws Exception {
        // Two pages with different codes. The intent from the second save leads to the page list.
        AppTestSupport.savePage("1001", "5001", "11");
        Intent next = AppTestSupport.savePage("1002", "5002", "11");
        assertEquals(A04SubmissionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, storedPages().size());
        A04SubmissionActivity submission = list(next);
        ListView pages = submission.findViewById(R.id.lvExam);
        // The list shows one entry per stored row.
        assertEquals(2, pages.getAdapter().getCount());

        submission.okButton.performClick();
        pressLeftButton();
        Intent done = AppTestSupport.waitForStarted(submission);

        assertEquals(A042SubmitionSucessActivity.class.getName(), done.getComponent().getClassName());
        // The answer archive is the second-to-last upload and the log is the last.
        File zip = server.uploads.get(server.uploads.size() - 2);
        assertTrue(zip.getName().startsWith("answer-"));
        ZipFile zipFile = new ZipFile(zip);
        // The archive is opened with the password the test sets here before its entries are read.
        zipFile.setPassword("YOUR_ZIP_PASSWORD");
        // Two entries, one for each saved page.
        assertEquals(2, zipFile.getFileHeaders().size());
        assertTrue(server.uploads.get(server.uploads.size() - 1).getName().startsWith("log-"));
        A042SubmitionSucessActivity success = Robolectric.buildActivity(A042SubmitionSucessActivity.class, done).setup().get();
        // Building the success screen happens after the send, and the stored rows are gone by
        // then.
        assertEquals(0, storedPages().size());
        // The first submission asks for a rating; agreeing opens the store page.
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rating dialog's message must match the string resource.
        assertEquals(success.getString(R.string.a042_rate_dialog_message), shadowOf(rating).getMessage().toString());
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=" + success.getPackageName(),
                shadowOf(success).getNextStartedActivity().getDataString());
    }

    @Test
    public void aShozemiMemberSavesThreeExamsAndTheFourthIsRefused() throws Exception {
        // A different member, whose limit this test checks.
        AppTestSupport.logIn("23456789", "sho2345");
        // Three pages with different first codes all fit. MaxPapers defaults to true here, so a
        // missing extra would fail.
        for (String kadai : new String[] {"2001", "2002", "2003"}) {
            assertFalse(AppTestSupport.savePage(kadai, "6001", "11").getBooleanExtra("MaxPapers", true));
        }
        // Another page of a stored exam still fits.
        assertFalse(AppTestSupport.savePage("2003", "6001", "22").getBooleanExtra("MaxPapers", true));

        // A fourth distinct code goes past the limit. The default here is false, so the extra must
        // be present and true.
        Intent refused = AppTestSupport.savePage("2004", "6001", "11");

        assertTrue(refused.getBooleanExtra("MaxPapers", false));
        // Four rows: three pages plus the second page of "2003". The refused page is not among
        // them.
        assertEquals(4, storedPages().size());
        // Opening the list with the refused intent shows a dialog right away.
        list(refused);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void savingAPageAgainReplacesItAndSaysSo() throws Exception {
        AppTestSupport.savePage("1001", "5001", "11");
        // The same three codes again replace the page, and the returned intent carries "Override"
        // under the key "Override".
        Intent again = AppTestSupport.savePage("1001", "5001", "11");

        assertEquals("Override", again.getStringExtra("Override"));
        assertEquals(1, storedPages().size());
    }

    @Test
    public void aPreviewThatGoesWhileItsPageIsSavedStillOpensTheList() throws Exception {
        // A preview for the page, kept as a controller so its lifecycle can be driven by hand.
        ActivityController<A03PreviewScreenActivity> preview = AppTestSupport.preview("1001", "5001", "11");
        // OK starts saving the page.
        preview.get().okButton.performClick();
        // The device turns while the page is being saved, so the screen is destroyed before the save ends.
        preview.pause().stop().destroy();

        // The intent is read from the destroyed activity's record, and it must still be the page
        // list.
        Intent next = AppTestSupport.waitForStarted(preview.get());

        assertEquals(A04SubmissionActivity.class.getName(), next.getComponent().getClassName());
        // The save still completed and stored a single row.
        assertEquals(1, storedPages().size());
    }

    @Test
    public void deletingPagesRemovesTheirRowsAndTheLastOneReturnsToTheCamera() throws Exception {
        AppTestSupport.savePage("1001", "5001", "11");
        // The second save's intent opens the list with both pages.
        A04SubmissionActivity submission = list(AppTestSupport.savePage("1002", "5002", "11"));

        // A long click at position 0 asks to delete the first listed page, and pressLeftButton
        // confirms it.
        submission.onItemLongClick(null, null, 0, 0);
        pressLeftButton();

        // The remaining row's path is "1002", the first code of the second save, and the adapter
        // drops to one entry.
        assertEquals(1, storedPages().size());
        assertEquals("1002", storedPages().get(0).path);
        assertEquals(1, submission.listAdapter.getCount());
        // Deleting the last page empties the list, and the screen starts the camera.
        submission.onItemLongClick(null, null, 0, 0);
        pressLeftButton();
        assertEquals(0, storedPages().size());
        assertEquals(A02CameraActivity.class.getName(),
                shadowOf(submission).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSubmitWithKeysTheServerNoLongerKnowsAsksForALoginAgain() throws Exception {
        A04SubmissionActivity submission = list(AppTestSupport.savePage("1001", "5001", "11"));
        // The server stops accepting this member's keys.
        server.expireSessions("12345678");

        submission.okButton.performClick();
        pressLeftButton();
        Intent next = AppTestSupport.waitForStarted(submission);

        // The submit goes to login with RELOGIN "1", and the page stays stored.
        assertEquals(A01LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("RELOGIN"));
        assertEquals(1, storedPages().size());
    }

    @Test
    public void anUpdateOfTheAppKeepsASavedPageAsPng() throws Exception {
        AppTestSupport.savePage("1001", "5001", "11");
        // The row's code is a .zip path. The PNG and TIFF paths come from swapping the extension,
        // for example "x.zip" becomes "x.png" and "x.tiff".
        File png = new File(storedPages().get(0).code.replace(".zip", ".png"));
        File tiff = new File(png.getPath().replace(".png", ".tiff"));
        // The page and database as version 5 of the app left them: the page kept as a TIFF, written as the camera writes one from its photo.
        File photo = new File(png.getPath().replace(".png", ".jpg"));
        // The saved PNG is rewritten as a JPEG photo at quality 95.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            BitmapFactory.decodeFile(png.getPath()).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // CameraFinder processes the photo and then writes the TIFF from it.
        CameraFinder.imageProcessing(photo.getPath(), 0, 0, "", new double[20], new String[1], new String[1]);
        CameraFinder.saveTiffFile(tiff.getPath());
        // Deleting the PNG leaves only the TIFF, as the older app would have left it.
        assertTrue(png.delete());
        // The database is marked as version 5 and closed, so the next open sees that older
        // version.
        ExamDbHelper helper = new ExamDbHelper(RuntimeEnvironment.getApplication());
        helper.getWritableDatabase().setVersion(5);
        helper.close();

        // storedPages reopens the database. Afterwards the row is still there, a PNG of width 60
        // exists at the page's path, and the TIFF is gone.
        assertEquals(1, storedPages().size());
        assertEquals(60, BitmapFactory.decodeFile(png.getPath()).getWidth());
        assertFalse(tiff.exists());
    }
}
