/*
 * Tests the manual-shot path through the external camera screen, on a member who has logged in and
 * accepted the terms. setUp starts the stub server, runs the launcher, logs in, confirms the terms
 * once the button is enabled, grants the camera permission and builds the external camera screen.
 * It then takes that screen's IMAGE_CAPTURE request from the started-activity record, and the
 * tests answer it as the camera app would. Other tests drive the camera screen's switch to manual
 * shooting and its course switch, checking the database through UserDao and ExamDao.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import app.camera.util.FileUtils;
import app.camera.util.SessionUtil;
import app.db.dao.ExamDao;
import app.db.dao.UserDao;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;
import androidx.core.content.FileProvider;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    /**
     * The external camera screen built in setUp, on the save folder passed to it.
     */
    private A022ExternalCameraActivity camera;
    /**
     * The IMAGE_CAPTURE request the external screen sent; tests reply to it with receiveResult.
     */
    private Intent cameraApp;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        // The launcher has to start another screen before logging in, which readies the app as a
        // launch would.
        AppTestSupport.waitForStarted(Robolectric.buildActivity(HomeActivity.class).setup().get());
        // The login returns the terms screen's intent, from which the terms screen is built.
        A013KiyakuActivity terms = Robolectric.buildActivity(A013KiyakuActivity.class,
                AppTestSupport.logIn("12345678", "pass1234")).setup().get();
        Button confirm = terms.findViewById(R.id.btnConfirm);
        // The confirm button is enabled later, not on creation, so the test waits before clicking
        // it.
        AppTestSupport.waitUntil(confirm::isEnabled);
        confirm.performClick();
        AppTestSupport.waitForStarted(terms);
        // The camera permission is granted after the terms, before any camera screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // FileProvider keeps the roots it resolved in a static cache; each test has its own storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The external screen is told where to save; the tests use the same ImageResult folder the
        // app uses.
        Intent start = new Intent().putExtra("extra_key_arg_image_save_directory",
                FileUtils.getFilePath(RuntimeEnvironment.getApplication(), "ImageResult"));
        camera = Robolectric.buildActivity(A022ExternalCameraActivity.class, start).setup().get();
        // The started-activity record is the application's: the screens before this one come first.
        do {
            cameraApp = shadowOf(camera).getNextStartedActivityForResult().intent;
        } while (!"android.media.action.IMAGE_CAPTURE".equals(cameraApp.getAction()));
    }

    @Test
    public void aPhotoFromTheCameraAppIsCroppedAndHandedBack() throws Exception {
        // The camera app writes its photo where the app asked: a white sheet on a dark table.
        Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.DKGRAY);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        // The sheet covers 400×560 of the 600×800 photo, leaving a dark border of 100 px at the
        // sides and 120 px at top and bottom.
        canvas.drawRect(100, 120, 500, 680, white);
        // The photo is written to the path the external screen put in its request.
        try (FileOutputStream out = new FileOutputStream(camera.cameraHelper.filePath)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // A null data intent is passed, as the photo is read from the file path rather than from
        // the result.
        shadowOf(camera).receiveResult(cameraApp, Activity.RESULT_OK, null);
        // processing turns false once the photo has been handled.
        AppTestSupport.waitUntil(() -> !camera.processing);

        camera.findViewById(R.id.a022_btn_ok).performClick();
        AppTestSupport.waitUntil(camera::isFinishing);

        ShadowActivity shadow = shadowOf(camera);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        File prepared = new File(shadow.getResultIntent().getStringExtra("extra_key_ret_prepared_file_path"));
        assertTrue(prepared.exists());
        Bitmap cropped = BitmapFactory.decodeFile(prepared.getPath());
        assertNotNull(cropped);
        // Only the sheet is left: the table at the photo's corners is gone, its corners are paper.
        int insetX = cropped.getWidth() / 20;
        int insetY = cropped.getHeight() / 20;
        for (int[] corner : new int[][] {{insetX, insetY}, {cropped.getWidth() - insetX, insetY},
                {insetX, cropped.getHeight() - insetY}, {cropped.getWidth() - insetX, cropped.getHeight() - insetY}}) {
            // A red channel above 200 means near white; dark gray's red is 68, so any table left
            // at a corner fails.
            assertTrue(Color.red(cropped.getPixel(corner[0], corner[1])) > 200);
        }
    }

    @Test
    public void theCameraScreenHandsManualShotsToTheCameraAppAndGoesBackToAutoOnCancel() throws Exception {
        // The device has room for pictures.
        ShadowStatFs.registerStats(FileUtils.getRootPath(RuntimeEnvironment.getApplication()), 100000, 50000, 50000);
        A02CameraActivity screen = Robolectric.buildActivity(A02CameraActivity.class).setup().get();
        assertNotNull(screen.cameraLiveView);

        screen.switchCameraView.performClick();
        Intent external = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(A022ExternalCameraActivity.class.getName(), external.getComponent().getClassName());
        // CameraFinder.enabled is false while the external screen has the shot.
        assertFalse(CameraFinder.enabled);
        // Cancelled in the camera app: back to automatic shooting.
        shadowOf(screen).receiveResult(external, Activity.RESULT_CANCELED, null);
        assertTrue(CameraFinder.enabled);
        assertFalse(screen.cameraPending);
    }

    @Test
    public void switchingTheCourseDropsTheSavedPagesAndStartsTheTutorial() throws Exception {
        // One saved page for this member, which the course switch must remove.
        AppTestSupport.savePage("1001", "5001", "11");
        ShadowStatFs.registerStats(FileUtils.getRootPath(RuntimeEnvironment.getApplication()), 100000, 50000, 50000);
        A02CameraActivity screen = Robolectric.buildActivity(A02CameraActivity.class).setup().get();

        // The course switch asks for confirmation in an AlertDialog.
        screen.findViewById(R.id.switchMiddleZemi).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the work started by the dialog's button finish.
        shadowOf(Looper.getMainLooper()).idle();

        UserDao users = new UserDao(RuntimeEnvironment.getApplication());
        users.open();
        try {
            // The member's appCd becomes "3" after the switch.
            assertEquals("3", users.findById(SessionUtil.getLongPref("user_Id")).appCd);
        } finally {
            users.close();
        }
        ExamDao pages = new ExamDao(RuntimeEnvironment.getApplication());
        pages.open();
        try {
            // No saved pages remain for the member.
            assertEquals(0, pages.findByUser(SessionUtil.getLongPref("user_Id")).size());
        } finally {
            pages.helper.close();
        }
        Intent next;
        // Screens started earlier are skipped until the tutorial's intent is found.
        do {
            next = shadowOf(screen).getNextStartedActivity();
        } while (!A012TutorialActivity.class.getName().equals(next.getComponent().getClassName()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancellingTheCameraAppLeavesNoFile() throws Exception {
        // The path is kept before the result, since the file at it is checked afterwards.
        String photoPath = camera.cameraHelper.filePath;
        shadowOf(camera).receiveResult(cameraApp, Activity.RESULT_CANCELED, null);
        // An always-true condition runs the main looper and started services once, so the cancel
        // is handled.
        AppTestSupport.waitUntil(() -> true);

        assertFalse(new File(photoPath).exists());
        assertFalse(camera.processing);
    }
}
