/*
 * Dismisses the dialog whose button was clicked, whichever button it was, and does nothing else.
 */
package app.dortalio.ui;

import android.content.DialogInterface;

public class ErrorDismissListener implements DialogInterface.OnClickListener {
    public ErrorDismissListener(FaqSummaryActivity.FaqListLoader loader) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
