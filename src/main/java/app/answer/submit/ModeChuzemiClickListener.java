/*
 * Click handler that asks the header to switch to screen id "0", through its saved-data
 * confirmation.
 */
package app.answer.submit;

import android.view.View;

public class ModeChuzemiClickListener implements View.OnClickListener
{
    public final QuickMenuHeader header;

    public ModeChuzemiClickListener(QuickMenuHeader header)
    {
        this.header = header;
    }

    @Override
    public void onClick(View v)
    {
        QuickMenuHeader.switchMode(header, "0");
    }
}
