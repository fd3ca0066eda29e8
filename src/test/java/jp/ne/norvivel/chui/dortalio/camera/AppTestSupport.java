package jp.ne.norvivel.chui.dortalio.camera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.camera.util.AppConfig;
import app.camera.util.FileUtils;
import app.camera.util.SessionUtil;
import app.errorreport.ErrorReporter;

import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;
import stubserver.StubServer;

/**
 * What the tests share: the stub server, the mounted storage, the notification permission the user grants, and
 * waiting for the app's background work.
 */
public final class AppTestSupport {

    private static final Thread.UncaughtExceptionHandler PLATFORM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    private AppTestSupport() {
    }

    public static StubServer server() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Process-wide state a new process starts without.
        AppConfig.instance = null;
        Thread.setDefaultUncaughtExceptionHandler(PLATFORM_HANDLER);
        SessionUtil.startTime = null;
        // The event log's writer thread and its looper.
        if (ErrorReporter.handlerLooper != null) {
            ErrorReporter.handlerLooper.quitSafely();
            ErrorReporter.handlerLooper = null;
        }
        StubServer server = StubServer.start();
        server.replacedFiles.clear();
        return server;
    }

    /** The stub server, the app started from its launcher and Taro (12345678) logged in. */
    public static StubServer startLoggedIn() throws Exception {
        StubServer server = server();
        waitForStarted(Robolectric.buildActivity(HomeActivity.class).setup().get());
        logIn("12345678", "pass1234");
        return server;
    }

    /** Has the stub server deliver its version file with one piece of text replaced. */
    public static void serveVersionFile(StubServer server, String from, String to) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("stubs/data/AppVersion.json")), StandardCharsets.UTF_8);
        server.replacedFiles.put("/dortalio/camera/android/AppVersion.json", json.replace(from, to));
    }

    /**
     * Logs a member in through the login screen and returns the intent of the screen it opens.
     */
    public static Intent logIn(String memberCode, String password) throws InterruptedException {
        A01LoginActivity login = Robolectric.buildActivity(A01LoginActivity.class).setup().get();
        login.memberCodeText.setText(memberCode);
        login.passwordText.setText(password);
        login.loginButton.performClick();
        return waitForStarted(login);
    }

    /** Leaves a processed page as the camera does and opens the preview screen on it. */
    public static ActivityController<A03PreviewScreenActivity> preview(String kadai, String sheetId, String page) throws Exception {
        File dir = new File(FileUtils.getFilePath(RuntimeEnvironment.getApplication(), "ImageResult"));
        dir.mkdirs();
        File sheet = new File(dir, SessionUtil.getTimestamp() + kadai + page + ".png");
        Bitmap image = Bitmap.createBitmap(60, 85, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (String name : new String[] {sheet.getPath(), sheet.getPath().replace(".png", "_binary.png")}) {
            try (FileOutputStream out = new FileOutputStream(name)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        for (List<String> list : Arrays.asList(CameraFinder.fileNamesSheet, CameraFinder.fileNamesStitching,
                CameraFinder.fileNamesAnswer, CameraFinder.fileNamesPages)) {
            list.clear();
        }
        CameraFinder.fileNamesSheet.add(sheet.getPath());
        CameraFinder.fileNamesStitching.add(kadai);
        CameraFinder.fileNamesAnswer.add(sheetId);
        CameraFinder.fileNamesPages.add(page);
        return Robolectric.buildActivity(A03PreviewScreenActivity.class, new Intent()).setup();
    }

    /** Saves a page on the preview screen and returns the screen it opens. */
    public static Intent savePage(String kadai, String sheetId, String page) throws Exception {
        A03PreviewScreenActivity preview = preview(kadai, sheetId, page).get();
        preview.okButton.performClick();
        return waitForStarted(preview);
    }

    /** Runs the main looper, and each service the app starts, as the system does, until the condition holds, for at most 20 seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                try {
                    Robolectric.buildIntentService(Class.forName(service.getComponent().getClassName())
                            .asSubclass(IntentService.class), service).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /** Waits for the activity to start another one, and returns that intent. */
    public static Intent waitForStarted(Activity activity) throws InterruptedException {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
