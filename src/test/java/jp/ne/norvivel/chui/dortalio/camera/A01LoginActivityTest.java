package jp.ne.norvivel.chui.dortalio.camera;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class A01LoginActivityTest {

    @Test
    public void loginScreenInflatesItsLayout() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        A01LoginActivity activity = Robolectric.buildActivity(A01LoginActivity.class).setup().get();
        Button login = activity.findViewById(R.id.a01_btn_login);
        assertNotNull(login);
        assertTrue(login.isEnabled());
        assertNotNull(activity.findViewById(R.id.a01_member_code));
    }
}
