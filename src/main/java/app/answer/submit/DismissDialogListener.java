/*
 * Dialog button handler that closes the dialog it was clicked in and takes no other action.
 */
package app.answer.submit;

import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnClickListener
{
    public DismissDialogListener(QuickMenuHeader header)
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
