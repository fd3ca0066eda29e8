package app.rating;

import android.content.Context;
import android.content.DialogInterface;

import app.media.util.m0;

public final class RateLaterListener implements DialogInterface.OnClickListener {

    public final Context context;
    public final RateDialogListener callback;

    public RateLaterListener(Context context, RateDialogListener callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Same m0.X call as the "rate now" button. The callback is optional.
        m0.X(context, false);
        if (callback != null) {
            callback.onClickButton(which);
        }
    }
}
