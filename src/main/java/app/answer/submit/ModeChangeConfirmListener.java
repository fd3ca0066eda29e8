/*
 * Confirm-button handler for the mode switch dialog: it applies the stored screen id through the
 * header, clearing saved data when clearData is true, and only then closes the dialog.
 */
package app.answer.submit;

import android.content.DialogInterface;

public class ModeChangeConfirmListener implements DialogInterface.OnClickListener
{
    public final QuickMenuHeader header;
    public final String screenId;
    public final boolean clearData;

    public ModeChangeConfirmListener(QuickMenuHeader header, String screenId, boolean clearData)
    {
        this.header = header;
        this.screenId = screenId;
        this.clearData = clearData;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        header.applyScreenSetting(header.activity, screenId, clearData);
        dialog.dismiss();
    }
}
