/*
 * Shows the user settings screen built from the user_setting_prefs XML resource.
 */
package jp.ne.norvivel.chui.dortalio.camera.business;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import jp.ne.norvivel.chui.dortalio.camera.R;

public class UserSettingActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.user_setting_prefs);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calls finish explicitly after the default back handling.
        finish();
    }
}
