package jp.ne.norvivel.chui.dortalio.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import app.camera.util.DeviceConfig;
import app.camera.util.FileUtils;
import jp.ne.norvivel.chui.dortalio.camera.imageProcess.AndroidProcessImage;

/** The camera device of a run: Robolectric's camera, taking the picture that is put in front of it. */
@Implements(Camera.class)
public class SheetCamera extends ShadowCamera {

    static byte[] picture;

    @RealObject
    private Camera realCamera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        jpeg.onPictureTaken(picture, realCamera);
    }

    /** A device with a back camera, which the user lets the app use, and room for pictures. */
    static void install() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowStatFs.registerStats(FileUtils.getRootPath(RuntimeEnvironment.getApplication()), 100000, 50000, 50000);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Opens the camera of the screen's preview, as the system does once the preview surface exists. */
    static void open(AndroidProcessImage view) {
        view.surfaceCreated(view.getHolder());
        // Robolectric's surface holder has no Surface, on which surfaceChanged stops: its configuration step runs here.
        view.configureCamera(1440, 1080);
    }

    /** Opens the camera screen and the camera, as the system does once the preview surface exists. */
    static A02CameraActivity cameraScreen() {
        A02CameraActivity screen = Robolectric.buildActivity(A02CameraActivity.class).setup().get();
        open(screen.cameraLiveView);
        return screen;
    }

    /** Shows the camera a sheet until it focuses, lets the focus succeed, and waits until the picture is processed. */
    static void shoot(A02CameraActivity screen, String code) throws InterruptedException {
        picture = sheet(code);
        showSheet(screen.cameraLiveView.camera, screen.cameraLiveView.getPreviewSizeWidth(),
                screen.cameraLiveView.getPreviewSizeHeight());
        AppTestSupport.waitUntil(() -> !DeviceConfig.hasCamera);
    }

    /** A white answer sheet with its code printed on it, as a JPEG. */
    static byte[] sheet(String code) {
        Bitmap image = Bitmap.createBitmap(1000, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        ink.setTextSize(60);
        ink.setTypeface(Typeface.MONOSPACE);
        new Canvas(image).drawText(code, 30, 170, ink);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Shows the camera a sheet in the preview of the given size until it asks to focus, and lets the focus succeed. */
    static void showSheet(Camera camera, int width, int height) throws InterruptedException {
        SheetCamera device = Shadow.extract(camera);
        byte[] paper = new byte[width * height * 3 / 2];
        Arrays.fill(paper, (byte) 230);
        AppTestSupport.waitUntil(() -> {
            device.invokePreviewCallback(paper);
            return device.hasRequestedAutoFocus();
        });
        device.invokeAutoFocusCallback(true, camera);
    }
}
