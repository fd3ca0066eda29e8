/*
 * Receives the result of loading the captured photo into the crop view. On failure it shows a
 * placeholder bitmap. On success it shows the photo with detected crop corners, records its
 * rotation and clears the busy state.
 */
package app.dortalio.ui;

import android.graphics.Bitmap;

import jp.ne.norvivel.chui.dortalio.camera.A022ExternalCameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.R;

import me.pqpo.smartcropperlib.view.CropImageView;

public class PhotoCropCallback implements A022ExternalCameraActivity.ImageLoadCallback {

    public final A022ExternalCameraActivity activity;

    public PhotoCropCallback(A022ExternalCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadFailed() {
        CropImageView crop = (CropImageView) activity.findViewById(R.id.a022_img_photo);
        crop.setImageBitmap(activity.placeholderBitmap());
    }

    @Override
    public void onImageLoaded(Bitmap photoBitmap, int rotation) {
        CropImageView crop = (CropImageView) activity.findViewById(R.id.a022_img_photo);

        crop.setImageBitmap(photoBitmap);
        // Crop points are detected on the same bitmap that was just set, so the corners match the
        // displayed image.
        crop.setCropPoints(A022ExternalCameraActivity.detectCropPoints(activity, photoBitmap));
        // The rotation is kept on the activity for later use with this image.
        activity.imageRotation = rotation;

        // The processing flag is cleared only after the image and crop points are in place, and
        // the busy indicator is then turned off.
        activity.processing = false;
        activity.setBusy(false);
    }
}
