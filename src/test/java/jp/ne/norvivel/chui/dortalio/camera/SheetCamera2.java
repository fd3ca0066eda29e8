/*
 * Stands in for the camera2 stack in Robolectric. install registers one back camera "0" with 4:3
 * preview and still sizes. The shadows change three things. Device sends session callbacks that
 * come without a handler to the calling thread's looper. Session finishes every capture by posting
 * onCaptureCompleted with an empty result, and ignores stop and abort. Reader builds each acquired
 * image as a Picture: a JPEG reader returns SheetCamera.picture, which must be set before the
 * still is read, and any other reader returns a uniform bright YUV frame the size of the reader.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * The camera2 device of a run: Robolectric's camera2 classes, with a capture session that completes each capture,
 * and image readers that hand out what the camera sees: bright paper in preview frames, and as a still the
 * picture put in front of it ({@link SheetCamera#picture}).
 */
public final class SheetCamera2 {

    /**
     * Only static members and nested shadows, so it is never instantiated.
     */
    private SheetCamera2() {
    }

    /** A back camera with 4:3 preview and picture sizes. */
    static void install() {
        // The characteristics start empty and are filled in through their shadow.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // Two YUV preview sizes, 640x480 and 320x240, and a 1280x960 still, all 4:3.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
                // JPEG pictures are given in the HAL's format: BLOB.
                .addOutputSize(0x21, new Size(1280, 960))
                .build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // "0" is the only camera id the app finds.
        shadowOf(manager).addCamera("0", characteristics);
    }

    /** Session callbacks without a handler go to the calling thread's looper, as on a device. */
    @Implements(CameraDeviceImpl.class)
    public static class Device extends ShadowCameraDeviceImpl {

        @Override
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                Handler handler) throws CameraAccessException {
            // The calling thread must have a Looper, since myLooper returns null on a thread
            // without one.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    @Implements(CameraCaptureSessionImpl.class)
    public static class Session extends ShadowCameraCaptureSessionImpl {

        @RealObject
        private CameraCaptureSessionImpl session;

        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Posting makes the completion arrive after capture returns, on the handler's thread;
            // a capture with a callback needs a non-null handler.
            if (callback != null) {
                handler.post(() -> callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder().build()));
            }
            // Every capture reports sequence id 1.
            return 1;
        }

        /**
         * Empty on purpose, so the app can stop a preview or abort captures without effect.
         */
        @Implementation
        protected void stopRepeating() {
        }

        @Implementation
        protected void abortCaptures() {
        }
    }

    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {

        @RealObject
        private ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            // A JPEG reader gets the picture as one plane with row stride equal to the width.
            if (reader.getImageFormat() == ImageFormat.JPEG) {
                return new Picture(reader, ImageFormat.JPEG, SheetCamera.picture);
            }
            // YUV 4:2:0 sizes: at 640x480, Y has 307200 bytes and each chroma plane has a quarter
            // of that, 76800, read with row stride 320.
            byte[] luminance = new byte[reader.getWidth() * reader.getHeight()];
            Arrays.fill(luminance, (byte) 230);
            byte[] chroma = new byte[luminance.length / 4];
            Arrays.fill(chroma, (byte) 128);
            // 128 is neutral chroma, so the frame is a uniform light gray; clone gives V its own
            // array rather than sharing U's.
            return new Picture(reader, ImageFormat.YUV_420_888, luminance, chroma, chroma.clone());
        }
    }

    /** An image of the given planes. */
    private static final class Picture extends Image {
        private final ImageReader reader;
        private final int format;
        private final Plane[] planes;

        /**
         * Each byte array becomes one plane, in order. Plane 0 uses the reader's width as its row
         * stride, and later planes use half of it; the pixel stride is always 1.
         */
        Picture(ImageReader reader, int format, byte[]... planes) {
            this.reader = reader;
            this.format = format;
            this.planes = new Plane[planes.length];
            for (int i = 0; i < planes.length; i++) {
                // wrap uses the array without copying, and getBuffer returns this same buffer each
                // time, so a read moves the position later readers see.
                final ByteBuffer buffer = ByteBuffer.wrap(planes[i]);
                final int rowStride = i == 0 ? reader.getWidth() : reader.getWidth() / 2;
                this.planes[i] = new Plane() {
                    @Override
                    public int getRowStride() {
                        return rowStride;
                    }

                    @Override
                    public int getPixelStride() {
                        return 1;
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return buffer;
                    }
                };
            }
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            // Width and height come from the reader, not from the plane data.
            return reader.getWidth();
        }

        @Override
        public int getHeight() {
            return reader.getHeight();
        }

        @Override
        public long getTimestamp() {
            // Timestamp, transform and scaling mode are all zero.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Nothing to release, so closing an image does nothing.
         */
        @Override
        public void close() {
        }
    }
}
