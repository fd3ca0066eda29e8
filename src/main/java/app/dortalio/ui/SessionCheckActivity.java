package app.dortalio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.camera.util.SessionUtil;
import jp.ne.norvivel.chui.dortalio.camera.HomeActivity;

/**
 * Base of the screens that need a signed-in pupil. While resumed it listens for the session check
 * that AuthenticationService broadcasts; with no member signed in, or a failed check, it goes back
 * to HomeActivity.
 */
public class SessionCheckActivity extends BaseActivity {

    /**
     * Registered in onPermissionsResumed and unregistered in onPermissionsPaused; a subclass that
     * overrides onPermissionsPaused unregisters it itself.
     */
    public final BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String authResult = intent.getStringExtra("authResult");
            if (authResult != null && !"OK".equals(authResult)) {
                SessionUtil.logout(SessionCheckActivity.this);
            }
        }
    };

    /**
     * False for screens that may open before a member is signed in.
     */
    public boolean requiresSessionCheck() {
        return true;
    }

    @Override
    public void onPermissionsResumed() {
        super.onPermissionsResumed();
        // Only broadcasts from inside the app reach the receiver, as in VersionCheckActivity.
        IntentFilter sessionFilter = new IntentFilter("jp.ne.norvivel.chui");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(sessionReceiver, sessionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(sessionReceiver, sessionFilter, getPackageName() + ".permission.APP_BROADCAST", null);
        }
        if (requiresSessionCheck() && SessionUtil.getStringPref("mem_Code") == null) {
            openActivity(HomeActivity.class);
        }
    }

    @Override
    public void onPermissionsPaused() {
        super.onPermissionsPaused();
        unregisterReceiver(sessionReceiver);
    }

    /**
     * Starts the given screen and closes this one.
     */
    public void openActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
        finish();
    }
}
