/*
 * Copies the time its dialog was built into the manager's lastShownAt when that dialog is shown,
 * so createDialog can suppress repeats.
 */
package app.camera.util;

import android.content.DialogInterface;

public class DialogShowListener implements DialogInterface.OnShowListener {

    public final DialogManager manager;
    public final long createdTime;

    public DialogShowListener(DialogManager manager, long createdTime) {
      this.manager = manager;
      this.createdTime = createdTime;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
      manager.lastShownAt = createdTime;
    }
  }
