/*
 * Handler for the header's quick menu area that leads to the user screen. It does nothing on the
 * Google Play channel; on the user screen itself it disables the tappable header parts; elsewhere
 * it navigates there, first asking for confirmation when the header finds saved exam pages for the
 * session user.
 */
package app.answer.submit;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.camera.util.DialogUtils;
import app.support.EnumSupport;

import jp.ne.norvivel.chui.dortalio.camera.A06UserScreenActivity;
import jp.ne.norvivel.chui.dortalio.camera.R;

public class UserScreenClickListener implements View.OnClickListener
{
    public final QuickMenuHeader header;

    public UserScreenClickListener(QuickMenuHeader header)
    {
        this.header = header;
    }

    @Override
    public void onClick(View v)
    {
        if (EnumSupport.isGooglePlayChannel())
            return;

        try
        {
            // Exact class comparison, so a subclass of the user screen takes the navigation path
            // instead.
            if (header.activity.getClass() == A06UserScreenActivity.class)
            {
                header.quickMenuLayout.setEnabled(false);
                header.headerImage.setEnabled(false);
                header.headerTitle.setEnabled(false);
            }
            else if (header.hasSavedUser())
            {
                // Unlike switchMode, confirming here deletes nothing; it only leaves the current
                // screen.
                DialogUtils.showConfirm(
                        header.activity,
                        null,
                        header.activity.getString(R.string.dialog_question_message),
                        header.activity.getString(R.string.dialog_question_right_button),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        },
                        header.activity.getString(R.string.dialog_question_left_button),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The current screen is finished before the dialog closes, so it
                                // is not left on the back stack.
                                Intent go = new Intent(header.activity, A06UserScreenActivity.class);
                                header.activity.startActivity(go);
                                header.activity.finish();
                                dialog.dismiss();
                            }
                        }
                );
            }
            else
            {
                // No saved pages, so navigation happens without asking.
                Intent go = new Intent(header.activity, A06UserScreenActivity.class);
                header.activity.startActivity(go);
                header.activity.finish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
