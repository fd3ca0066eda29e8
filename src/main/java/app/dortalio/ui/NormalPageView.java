package app.dortalio.ui;

import android.view.View;
import android.widget.Button;

import app.dortalio.ui.BaseActivity;
import app.camera.util.SessionUtil;
import app.support.EnumSupport;

import jp.ne.norvivel.chui.dortalio.camera.R;

/**
 * Shows one of four normal-page views, chosen by distribution channel and by whether app_Cd is
 * "3".
 */
public class NormalPageView {

    public View normalPage;
    public Button button;

    public BaseActivity host;

    public NormalPageView(BaseActivity activity) {
        this.host = activity;

        final int viewId;
        if (EnumSupport.isGooglePlayChannel()) {
            // Calling equals on the literal lets a missing preference count as not "3".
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

        // The chosen view must exist in the host's layout, or setVisibility fails on null.
        this.normalPage = this.host.findViewById(viewId);
        this.normalPage.setVisibility(View.VISIBLE);
    }
}
