/*
 * Finishes camera start-up once the capture session is configured: it stores the session on the
 * view, applies flash and autofocus settings to the preview builder, then builds the preview
 * request and starts it repeating with focusCallback. A failed configuration does nothing.
 */
package app.camera.capture;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.util.Log;

public class SessionStateCallback
extends CameraCaptureSession.StateCallback {
    public final Camera2PreviewView cameraPreview;

    public SessionStateCallback(Camera2PreviewView camera2PreviewView) {
        this.cameraPreview = camera2PreviewView;
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
    }

    @Override
    public void onConfigured(CameraCaptureSession cameraCaptureSession) {
        // If the device was closed in the meantime, the session is neither stored nor started.
        if (this.cameraPreview.cameraDevice == null) {
            return;
        }
        this.cameraPreview.captureSession = cameraCaptureSession;
        try {
            this.cameraPreview.updateFlashMode();
            this.cameraPreview.setAutoFocusMode();
            this.cameraPreview.previewRequest = this.cameraPreview.previewRequestBuilder.build();
            this.cameraPreview.captureSession.setRepeatingRequest(this.cameraPreview.previewRequest, this.cameraPreview.focusCallback, this.cameraPreview.backgroundHandler);
            return;
        }
        catch (CameraAccessException cameraAccessException) {
            Log.e("SessionStateCallback", "Could not start the camera preview", cameraAccessException);
            return;
        }
    }
}
