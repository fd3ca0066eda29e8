/*
 * Plain holder for the rate dialog's settings: a prompt state, string resource ids for its title,
 * message and three buttons, and a callback.
 */
package app.rating;

import java.lang.ref.Reference;

import jp.ne.norvivel.chui.dortalio.camera.R;

public final class RateDialogConfig {

    public int promptState = 1;

    public int titleId = R.string.rate_dialog_title;

    public int messageId = R.string.rate_dialog_message;

    public int okButtonId = R.string.rate_dialog_ok;

    public int cancelButtonId = R.string.rate_dialog_cancel;

    public int noButtonId = R.string.rate_dialog_no;

    /**
     * Held through a Reference, so a reader has to call get() and handle a null result.
     */
    public Reference<RateDialogListener> callbackRef;
}
