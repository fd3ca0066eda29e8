/*
 * Help button handler: on the Google Play channel it opens the in-app FAQ summary screen for a
 * result, otherwise it hands a fixed web address to whichever app handles ACTION_VIEW.
 */
package app.answer.submit;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.dortalio.ui.FaqSummaryActivity;
import app.support.EnumSupport;

public class FaqClickListener implements View.OnClickListener {
    public final QuickMenuHeader header;

    public FaqClickListener(QuickMenuHeader header) {
        this.header = header;
    }

    @Override
    public void onClick(View v) {
        if (EnumSupport.isGooglePlayChannel()) {
            Intent intent = new Intent(header.activity, FaqSummaryActivity.class);
            // Request code 3 lets the header's activity tell this return apart in its result
            // callback.
            header.activity.startActivityForResult(intent, 3);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/camera/faq.html"));
            header.activity.startActivity(intent);
        }
    }
}
