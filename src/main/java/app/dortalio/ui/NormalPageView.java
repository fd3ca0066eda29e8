/*
 * Picks one of four page layouts on the activity and makes it visible. The choice depends on
 * whether the build is the Google Play channel and whether the app_Cd preference is "3".
 */
package app.dortalio.ui;

import android.view.View;
import android.widget.Button;

import app.dortalio.ui.BaseActivity;
import app.camera.util.SessionUtil;
import app.support.EnumSupport;

import jp.ne.norvivel.chui.dortalio.camera.R;

public class NormalPageView {

    public View pageLayout;
    public Button gotoButton;

    public BaseActivity context;

    public NormalPageView(BaseActivity activity) {
        this.context = activity;

        final int viewId;
        // For example, a Google Play channel build with app_Cd "3" uses
        // a012_normal_page_chu_moshi_chu_device. A non-Play build with any other app_Cd uses
        // a012_normal_page.
        if (EnumSupport.isGooglePlayChannel()) {
            if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
                viewId = R.id.a012_normal_page_chu_moshi_chu_device;
            } else {
                viewId = R.id.a012_normal_page_chu_device;
            }
        } else {
            if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
                viewId = R.id.a012_normal_page_chu_moshi;
            } else {
                viewId = R.id.a012_normal_page;
            }
        }

        // The chosen view must exist in the context's layout, or setVisibility fails on null.
        this.pageLayout = this.context.findViewById(viewId);
        // Only the chosen layout is made visible here; the other three are not touched.
        this.pageLayout.setVisibility(View.VISIBLE);
    }
}
