package jp.ne.norvivel.chui.dortalio.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a start: builds the launcher activity of the manifest, takes it through
 * onCreate, onStart and onResume, starts each activity and service it starts as the system would, and prints
 * every screen's class, the texts it shows, and the dialog it is left with. Run by the README's start
 * command. With -Drun.member, -Drun.password and -Drun.sheet it also plays the user: logs that member
 * in, accepts the terms, pages through the tutorial, closes the how-to-shoot overlay, and shows the
 * camera a sheet printed with that code (the camera is {@link SheetCamera}).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SheetCamera.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        AppTestSupport.server();
        SheetCamera.install();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        for (int screen = 0; screen < 12 && intent != null; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Screen: " + type.getName());
            printTexts(activity.getWindow().getDecorView());
            if (System.getProperty("run.member") != null) {
                act(activity);
            }
            final Activity current = activity;
            final Intent[] next = new Intent[1];
            try {
                AppTestSupport.waitUntil(() -> (next[0] = shadowOf(current).getNextStartedActivity()) != null);
            } catch (AssertionError waitedLongEnough) {
                next[0] = null;
                if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                    System.out.println("Dialog:");
                    printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
                }
            }
            intent = next[0];
        }
    }

    /** What the user does on the screen. */
    private static void act(Activity screen) throws Exception {
        if (screen instanceof A01LoginActivity) {
            A01LoginActivity login = (A01LoginActivity) screen;
            login.memberCodeText.setText(System.getProperty("run.member"));
            login.passwordText.setText(System.getProperty("run.password"));
            login.loginButton.performClick();
        } else if (screen instanceof A013KiyakuActivity) {
            Button confirm = screen.findViewById(R.id.btnConfirm);
            AppTestSupport.waitUntil(confirm::isEnabled);
            confirm.performClick();
        } else if (screen instanceof A014NotifyGuidanceActivity) {
            screen.findViewById(R.id.push_yes).performClick();
        } else if (screen instanceof A012TutorialActivity) {
            // The slides, on a first visit: the user swipes to the last one.
            ViewPager pager = screen.findViewById(R.id.a012_view_pager);
            View page = screen.getWindow().getDecorView();
            if (pager != null && pager.getAdapter() != null) {
                pager.setCurrentItem(pager.getAdapter().getCount() - 1);
                AppTestSupport.waitUntil(() -> pager.findViewById(R.id.a012_goto_button) != null);
                page = pager;
            }
            page.findViewById(R.id.a012_goto_button).performClick();
        } else if (screen instanceof A02CameraActivity && System.getProperty("run.sheet") != null) {
            A02CameraActivity camera = (A02CameraActivity) screen;
            if (camera.dialogActive) {
                // The user closes the how-to-shoot overlay.
                camera.tempOverlay.performClick();
            }
            SheetCamera.open(camera.cameraLiveView);
            SheetCamera.picture = SheetCamera.sheet(System.getProperty("run.sheet"));
            System.out.println("  (the camera is shown a sheet printed with " + System.getProperty("run.sheet") + ")");
            SheetCamera.showSheet(camera.cameraLiveView.camera, camera.cameraLiveView.getPreviewSizeWidth(),
                    camera.cameraLiveView.getPreviewSizeHeight());
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
