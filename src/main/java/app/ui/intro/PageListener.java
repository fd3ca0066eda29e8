package app.ui.intro;

/**
 * The host of the tutorial pages: the last page's button starts the camera.
 */
public interface PageListener {
    void startCamera();
}
