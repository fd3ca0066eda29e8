/*
 * Dialog button handler for "rate now". It opens this app's store page, sets the rate-dialog
 * agreed flag to false and forwards the button to the optional callback. When the Play Store app
 * is installed, the page opens there directly.
 */
package app.rating;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import app.media.util.AppUtils;
import java.util.Iterator;
import java.util.Objects;

public final class RateNowListener implements DialogInterface.OnClickListener {

    public final RateDialogConfig config;
    public final Context context;
    public final RateDialogListener callback;

    public RateNowListener(RateDialogConfig config, Context context, RateDialogListener callback) {
        this.config = config;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Throws NullPointerException early if the listener was built without a config, although
        // config is not read afterwards.
        Objects.requireNonNull(config);
        String packageName = context.getPackageName();
        // Builds an ACTION_VIEW intent for the web store page of this package. The intent has no
        // data when the package name is null.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                packageName == null ? null : Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));

        // Play ストアがインストールされていれば直接開く
        boolean playStoreInstalled = false;
        // Scans every installed application for the Play Store package name and stops at the first
        // match.
        Iterator<ApplicationInfo> iterator = context.getPackageManager().getInstalledApplications(0).iterator();
        while (iterator.hasNext()) {
            if (iterator.next().packageName.equals("com.android.vending")) {
                playStoreInstalled = true;
                break;
            }
        }
        if (playStoreInstalled) {
            // Pinning the package makes the intent resolve in the Play Store app instead of
            // offering a browser.
            intent.setPackage("com.android.vending");
        }
        // If no app can handle the intent, startActivity throws ActivityNotFoundException, and
        // neither the flag update nor the callback below runs.
        context.startActivity(intent);
        // Same AppUtils.setRateDialogAgreed call as the "later" button.
        AppUtils.setRateDialogAgreed(context, false);

        if (callback != null) {
            callback.onClickButton(which);
        }
    }
}
