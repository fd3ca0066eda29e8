/*
 * Finish button handler that asks for confirmation before leaving. On confirm it either finishes
 * the current screen with a result, for some screens on the Google Play channel, or closes the
 * dialog and sends a broadcast asking the app to shut down towards the home app; cancel only
 * closes the dialog.
 */
package app.answer.submit;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.dortalio.ui.BaseResultActivity;
import app.camera.util.DialogUtils;
import app.support.EnumSupport;

import jp.ne.norvivel.chui.dortalio.camera.R;

public class FinishAppClickListener implements View.OnClickListener
{
    public final QuickMenuHeader header;

    public FinishAppClickListener(QuickMenuHeader header)
    {
        this.header = header;
    }

    @Override
    public void onClick(View view)
    {
        DialogUtils.showConfirm(
                header.activity,
                null,
                header.activity.getString(R.string.chuzemi_new_device_dialog_finish_app),
                header.activity.getString(R.string.ok),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (EnumSupport.isGooglePlayChannel())
                        {
                            // Only a BaseResultActivity that reports it is not plain returns
                            // result code 3 to its caller and finishes; the return skips the
                            // broadcast.
                            if (header.activity instanceof BaseResultActivity && !((BaseResultActivity) header.activity).isPlainActivity())
                            {
                                header.activity.setResult(3);
                                header.activity.finish();
                                return;
                            }
                        }

                        dialog.dismiss();
                        // Reached off the Google Play channel and for plain or other activities;
                        // the extra names the destination for the receiver of this action.
                        Intent finish = new Intent("chuzemi_device.KILL_APP_ACTION");
                        finish.putExtra("outerAppDestination", "HOME_APP");
                        header.activity.sendBroadcast(finish);
                    }
                },
                header.activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }
        );
    }
}
