package app.dortalio.ui;

import androidx.fragment.app.FragmentActivity;

/**
 * Root of the app's screens: a support FragmentActivity with the screen-kind hooks that
 * BaseActivity and its subclasses answer, and the finish state that all screens share.
 */
public class BaseResultActivity extends FragmentActivity {

    /**
     * Static, so a finish asked for on one screen reaches every screen that resumes later.
     */
    public static boolean finishRequested;

    /**
     * Where to go once the app has finished; see EnumSupport.outerAppDestinationValueOf.
     */
    public static int pendingResult;

    /**
     * True when announcement dialogs may be shown over this screen.
     */
    public boolean isReady() {
        return false;
    }

    public boolean isTutorialScreen() {
        return false;
    }

    /**
     * False for screens that are closed with a result instead of ending the whole app.
     */
    public boolean isPlainActivity() {
        return true;
    }
}
