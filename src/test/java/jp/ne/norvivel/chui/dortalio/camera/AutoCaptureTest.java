/*
 * Runs the sheet-shooting flow on the camera screen under Robolectric, with the stub server behind
 * it and a member already logged in by setUp. Each test has SheetCamera (or the camera2 shadows)
 * present a sheet printed with a digit string, then waits for the camera screen to finish and pick
 * out the preview screen's intent; the code it read is checked in CameraFinder's static lists,
 * which carry results from one screen to the next. The tests cover the live-preview camera, read
 * errors, the settings guide switch, a shot handed back by the external camera screen, the SH-01D
 * and camera2 processors, and fixing a digit by hand on the code screen.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.exam.error.ErrorReporter;
import com.google.firebase.analytics.FirebaseAnalytics;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;
import jp.ne.norvivel.chui.dortalio.camera.business.UserSettingActivity;
import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImage2;
import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImageSH01D;
import stubserver.StubServer;

/**
 * Shooting a sheet on the camera screen: the camera finds it in the preview, takes the picture, and the code
 * read from it opens the preview screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SheetCamera.class)
public class AutoCaptureTest {

    /**
     * Kept from setUp so a test can change what the stub server delivers, as the camera2 test does
     * with the version file.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // startLoggedIn runs the launcher screen until it starts another and then logs member
        // 12345678 in, so each test begins with a session.
        server = AppTestSupport.startLoggedIn();
        SheetCamera.install();
    }

    @Test
    public void aSheetInViewIsShotAndItsCodeOpensThePreview() throws Exception {
        A02CameraActivity screen = SheetCamera.cameraScreen();
        // A 16-digit sheet: the preview is expected to get all 16 digits as the code.
        SheetCamera.shoot(screen, "1234567890123456");

        // fileNamesPages is read at index 0, so it holds the page of the latest shot only.
        assertThePreviewOpensWith(screen, "1234567890123456");
        assertEquals("11", CameraFinder.fileNamesPages.get(0));

        // A mock-exam sheet: its 13-digit code and page, kept as a TIFF, and the task's name on the preview.
        AppTestSupport.logIn("34567890", "moshi345");
        // The camera screen is built after the second login so it works with that member's session
        // rather than the first one's.
        A02CameraActivity mockExam = SheetCamera.cameraScreen();
        // Of these 15 digits, the first 13 are the code the preview is expected to get; the last
        // two differ between this shot and the page-2 shot below.
        SheetCamera.shoot(mockExam, "456789012345612");
        // The returned intent builds the real preview screen, so its task name and its exam image
        // can be checked.
        A03PreviewScreenActivity preview = Robolectric.buildActivity(A03PreviewScreenActivity.class,
                assertThePreviewOpensWith(mockExam, "4567890123456")).setup().get();
        assertEquals("Mock exam: English", preview.userNameText.getText().toString());
        assertNotNull(((ImageView) preview.findViewById(R.id.imgExam)).getDrawable());

        // Saved, and the list's "Take another page" shoots page 2 of the same task.
        preview.okButton.performClick();
        // The preview's OK saves the page and starts the submission list, which is built from that
        // started intent.
        A04SubmissionActivity list = Robolectric.buildActivity(A04SubmissionActivity.class,
                AppTestSupport.waitForStarted(preview)).setup().get();
        // The list's retake button starts a new camera screen; it is built from the next started
        // intent.
        list.retakeButton.performClick();
        A02CameraActivity page2 = Robolectric.buildActivity(A02CameraActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The new screen's live view gets its camera device before the sheet is shown to it.
        SheetCamera.open(page2.cameraLiveView);
        SheetCamera.shoot(page2, "456789012345622");
        // Page 2 yields the same 13-digit code, so both pages belong to the same task.
        assertThePreviewOpensWith(page2, "4567890123456");
    }

    @Test
    public void aCodeThatIsNotReadOrNotKnownShowsItsErrorAndShootsAgain() throws Exception {
        // The screen is reused for both shots, so an error must leave it able to shoot again.
        A02CameraActivity screen = SheetCamera.cameraScreen();
        // Too few digits: the rest are unread.
        SheetCamera.shoot(screen, "12345678");
        // The dialog's message is compared with the text ErrorReporter resolves for that code, not
        // with a literal.
        assertEquals(ErrorReporter.getResourceString("ERR0007"), errorShown());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An always-true condition runs the main looper and started services once, so the dialog's
        // dismissal is handled before the next shot.
        AppTestSupport.waitUntil(() -> true);

        // Shot again: all digits read, but no task has this code.
        SheetCamera.shoot(screen, "9999999999999999");
        assertEquals(ErrorReporter.getResourceString("ERR0008"), errorShown());
        // An unknown code starts no screen and does not finish the camera screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theMenuOpensTheSettingsAndTheCameraDrawsItsGuideAsSet() throws Exception {
        A02CameraActivity screen = SheetCamera.cameraScreen();
        // The menu item with id 1 must exist, since clickMenuItem returns false otherwise; it is
        // expected to start the settings screen.
        assertTrue(shadowOf(screen).clickMenuItem(1));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserSettingActivity.class.getName(), next.getComponent().getClassName());
        UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class, next).setup().get();
        ((CheckBoxPreference) settings.findPreference("bShowCS")).setChecked(false);
        // Going back from settings returns to the camera screen, which is expected to take up the
        // new setting.
        settings.onBackPressed();

        // The next preview frame is drawn without the guide.
        SheetCamera device = Shadow.extract(screen.cameraLiveView.camera);
        // A YUV 4:2:0 preview frame is a full-size luma plane plus half as many chroma bytes:
        // 640×480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[screen.cameraLiveView.getPreviewSizeWidth() * screen.cameraLiveView.getPreviewSizeHeight() * 3 / 2];
        // Frames are fed until the live view records -1.0 in previewValues[3], which this test
        // takes as the frame being drawn without the guide.
        AppTestSupport.waitUntil(() -> {
            device.invokePreviewCallback(frame);
            return screen.cameraLiveView.previewValues[3] == -1.0;
        });
    }

    @Test
    public void aSheetShotWithTheCameraAppOpensThePreview() throws Exception {
        // The controller lets the test pause, stop, restart and resume the screen in the order the
        // system uses around an activity started for a result.
        ActivityController<A02CameraActivity> controller = Robolectric.buildActivity(A02CameraActivity.class).setup();
        A02CameraActivity screen = controller.get();
        // The switch starts the external camera screen for a result; its intent names the folder
        // for the photo.
        screen.switchCameraView.performClick();
        Intent external = shadowOf(screen).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        // The prepared file goes into the folder the intent names, as the external camera screen
        // would leave it.
        File prepared = new File(external.getStringExtra("extra_key_arg_image_save_directory"), "prepared.jpg");
        prepared.getParentFile().mkdirs();
        Files.write(prepared.toPath(), SheetCamera.sheet("1234567890123456"));
        // The result carries the prepared file's path in the extra the camera screen reads.
        shadowOf(screen).receiveResult(external, Activity.RESULT_OK,
                new Intent().putExtra("extra_key_ret_prepared_file_path", prepared.getPath()));
        // The screen comes back only after the result, as it does on a device.
        controller.restart().resume();

        // The camera comes back, and its first frame hands the prepared file on.
        SheetCamera.open(screen.cameraLiveView);
        // Plain ShadowCamera is enough here: the frame only has to reach the preview callback, not
        // show a sheet.
        ShadowCamera device = Shadow.extract(screen.cameraLiveView.camera);
        byte[] frame = new byte[screen.cameraLiveView.getPreviewSizeWidth() * screen.cameraLiveView.getPreviewSizeHeight() * 3 / 2];
        // The camera screen clears pendingFilePath once a frame has handed the prepared file on,
        // which ends the wait.
        AppTestSupport.waitUntil(() -> {
            device.invokePreviewCallback(frame);
            return screen.pendingFilePath == null;
        });
        assertThePreviewOpensWith(screen, "1234567890123456");
        // The prepared file itself is kept as the sheet image, so nothing is shot again.
        assertEquals(prepared.getAbsolutePath(), CameraFinder.fileNamesSheet.get(0));
    }

    @Test
    public void onTheSh01dItsOwnProcessorShootsTheSheet() throws Exception {
        // With this model and device set, the screen is expected to create its SH-01D processor in
        // sh01dCamera.
        ShadowBuild.setModel("SH-01D");
        ShadowBuild.setDevice("SH01D");
        SheetCamera.picture = SheetCamera.sheet("1234567890123456");
        A02CameraActivity screen = Robolectric.buildActivity(A02CameraActivity.class).setup().get();
        AndroidProcessImageSH01D view = screen.sh01dCamera;
        // The surface callbacks are called by hand at 1080×1440; the test does not rely on
        // Robolectric making them.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 1080, 1440);
        // The sheet is shown at the processor's own frame size, which comes from the surface set
        // up above.
        SheetCamera.showSheet(view.camera, view.getFrameWidth(), view.getFrameHeight());
        assertThePreviewOpensWith(screen, "1234567890123456");
    }

    @Test
    @Config(shadows = {SheetCamera2.Device.class, SheetCamera2.Session.class, SheetCamera2.Reader.class})
    public void onAWhiteListedDeviceTheCamera2ProcessorShootsTheSheet() throws Exception {
        // The version file names this device as one for camera2, and the app keeps that at launch.
        ShadowBuild.setDevice("camera2device");
        // The version file's empty white_list is replaced by a JSON string holding a one-item list
        // with this device's name; the escapes produce [\"camera2device\"] inside the JSON string.
        AppTestSupport.serveVersionFile(server, "\"white_list\": \"[]\"", "\"white_list\": \"[\\\"camera2device\\\"]\"");
        // The launcher screen runs again so the app reads the changed version file before the
        // camera screen is built.
        AppTestSupport.waitForStarted(Robolectric.buildActivity(HomeActivity.class).setup().get());
        SheetCamera2.install();
        SheetCamera.picture = SheetCamera.sheet("1234567890123456");

        A02CameraActivity screen = Robolectric.buildActivity(A02CameraActivity.class).setup().get();
        AndroidProcessImage2 view = screen.camera2View;
        view.surfaceChanged(view.getHolder(), 0, 1080, 1440);
        // previewRequest is set once the camera2 session is ready, and frames are only fed after
        // that.
        AppTestSupport.waitUntil(() -> view.previewRequest != null);
        // Preview frames of bright paper, until the still is taken.
        AppTestSupport.waitUntil(() -> {
            // Each pass hands the processor the preview reader's current image; the loop ends when
            // state reaches 4.
            view.previewImageAvailableListener.onImageAvailable(view.previewImageReader);
            return view.state == 4;
        });
        assertThePreviewOpensWith(screen, "1234567890123456");
        // The shot's event names the version of the task data it was checked against.
        List<Map.Entry<String, Bundle>> events = FirebaseAnalytics.getInstance(screen).events;
        // reduce keeps the last dortalio_take_photo event, and get() fails the test if there is
        // none.
        Bundle shot = events.stream().filter(e -> e.getKey().equals("dortalio_take_photo")).reduce((a, b) -> b).get().getValue();
        assertEquals("1.0", shot.getString("dortalio_kadai_master_version"));
    }

    @Test
    public void aDigitFixedByHandOnTheCodeScreenOpensTheTaskOfTheCode() throws Exception {
        // The code screen looks up a sheet image in CameraFinder.fileNamesSheet, so a path is put
        // there before the screen is built.
        CameraFinder.fileNamesSheet.add(new File(RuntimeEnvironment.getApplication().getCacheDir(), "sheet.png").getPath());
        A05PreviewAndFixCodeActivity screen = Robolectric.buildActivity(A05PreviewAndFixCodeActivity.class,
                new Intent().putExtra("OCROK", "123456789012345?")).setup().get();
        screen.getNumberView(15).performClick();
        button(screen, "6").performClick();
        button(screen, screen.getString(R.string.a05_submit)).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(A03PreviewScreenActivity.class.getName(), next.getComponent().getClassName());
        // The subject name carried to the preview comes from the task that matches the fixed code.
        assertEquals("Equations", next.getStringExtra("SUBJECT_NAME"));
    }

    /** The button on the screen that shows this text. */
    private static View button(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text case-insensitively and by substring, so only Buttons
        // are kept from what it finds.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // get() fails the test with NoSuchElementException when no button shows the text.
        return found.stream().filter(view -> view instanceof Button).findFirst().get();
    }

    /** Waits until the camera screen leaves for the preview, checks the number code it read, and returns the preview's intent. */
    private static Intent assertThePreviewOpensWith(A02CameraActivity screen, String code) throws InterruptedException {
        // The camera screen finishes when it leaves for the preview, so this waits for the
        // hand-over.
        AppTestSupport.waitUntil(screen::isFinishing);
        Intent next;
        // Other screens may have been started before the preview, so started intents are skipped
        // until the preview's.
        do {
            next = shadowOf(screen).getNextStartedActivity();
        } while (!A03PreviewScreenActivity.class.getName().equals(next.getComponent().getClassName()));
        // fileNamesStitching holds the code that was read, at index 0.
        assertEquals(code, CameraFinder.fileNamesStitching.get(0));
        return next;
    }

    private static String errorShown() {
        // Read from the latest dialog, which the error tests expect to be the error AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
