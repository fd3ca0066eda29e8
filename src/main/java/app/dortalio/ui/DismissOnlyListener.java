package app.dortalio.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.dortalio.camera.A06UserScreenActivity;

/**
 * Dismiss Button onClick policy  - Dismiss Only
 */
public class DismissOnlyListener implements DialogInterface.OnClickListener {

    /**
     * @param owner
     *            owner
     */
    public DismissOnlyListener(A06UserScreenActivity owner) {
        // no operation
    }

    /**
     * {@inheritDoc}
     *
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content .DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only dismisses; the owner is ignored.
        dialog.dismiss();
    }

}
