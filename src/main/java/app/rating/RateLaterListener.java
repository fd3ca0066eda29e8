/*
 * Dialog button handler for "later": it sets the rate-dialog agreed flag to false, then forwards
 * the button to the callback.
 */
package app.rating;

import android.content.Context;
import android.content.DialogInterface;

import app.media.util.AppUtils;
public final class RateLaterListener implements DialogInterface.OnClickListener {

    public final Context context;
    public final RateDialogListener callback;

    public RateLaterListener(Context context, RateDialogListener callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Same AppUtils.setRateDialogAgreed call as the "rate now" button. The callback is optional.
        AppUtils.setRateDialogAgreed(context, false);
        if (callback != null) {
            // Passing which lets the callback tell which dialog button was pressed.
            callback.onClickButton(which);
        }
    }
}
