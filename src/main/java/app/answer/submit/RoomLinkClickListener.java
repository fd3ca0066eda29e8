/*
 * Room link button handler that builds a one-time id fetcher for the session user and the stored
 * screen id, then calls its fetch with a null argument.
 */
package app.answer.submit;

import android.preference.PreferenceManager;
import android.view.View;

import app.camera.util.SessionUtil;

public class RoomLinkClickListener implements View.OnClickListener
{
    public final QuickMenuHeader header;

    public RoomLinkClickListener(QuickMenuHeader header)
    {
        this.header = header;
    }

    @Override
    public void onClick(View v)
    {
        // The screen id comes from default shared preferences and is an empty string when never
        // stored.
        OneTimeIdFetcher fetcher = new OneTimeIdFetcher(header.activity, SessionUtil.getLongPref("user_Id"), PreferenceManager.getDefaultSharedPreferences(header.activity).getString("screenID", ""));
        fetcher.fetchOneTimeId(null);
    }
}
