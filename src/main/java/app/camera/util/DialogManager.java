/*
 * Keeps one timed notice per exam zone and builds an alert with a single OK button when the notice
 * for the zone stored in preferences is currently active. register fills a zone's slot from string
 * inputs, and createDialog checks the host activity's state, reads the zone and looks up its slot.
 * createDialog also attaches a DialogShowListener that writes lastShownAt back when the dialog
 * appears, and that value throttles later calls while the host is not resumed.
 */
package app.camera.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.camera.util.DeviceConfig.PaperKind;

public class DialogManager {

  public static interface DialogHost {

    boolean isReady();

    boolean isResumed();
  }

  public static class Notice {

    /**
     * A start of Long.MAX_VALUE and an end of Long.MIN_VALUE make an unfilled window fail the time
     * check in createDialog.
     */
    public PaperKind zone = null;
    public long startTime = Long.MAX_VALUE;
    public long endTime = Long.MIN_VALUE;
    public String message = null;
  }

  public static DialogManager instance = new DialogManager();

  public Notice chuMoshi;
  public Notice koZemi;
  public Notice shoZemi;
  public Notice chuZemi;

  /**
   * DialogShowListener sets this to the creation time of the last dialog shown; zero lets the
   * first check made while the host is not resumed pass.
   */
  public long lastShownAt = 0;


  public void register(String zone, String start, String end, String message) {
    Notice n = new Notice();
    n.zone = PaperKind.fromCode(Integer.parseInt(zone));
    n.startTime = TimeUtils.parseDateTime(start).getTime();
    n.endTime = TimeUtils.parseDateTime(end).getTime();
    n.message = message;
    // A zone code that matches none of the four kinds leaves every slot unchanged, and a second
    // registration for a zone replaces the first.
    if (PaperKind.CHUZEMI.equals(n.zone)) {
      chuZemi = n;
    } else if (PaperKind.KOZEMI.equals(n.zone)) {
      koZemi = n;
    } else if (PaperKind.SHOZEMI.equals(n.zone)) {
      shoZemi = n;
    } else if (PaperKind.CHUMOSHI.equals(n.zone)) {
      chuMoshi = n;
    }
  }

  public AlertDialog createDialog(Activity activity, String ok_button,
      DialogInterface.OnClickListener onClickListener) {
    long now = System.currentTimeMillis();
    // The activity must implement DialogHost, or this cast throws.
    if (!((DialogHost) activity).isReady()) {
      return null;
    }
    // While the host is not resumed, a dialog shown within the last 30 minutes (1,800,000 ms)
    // blocks a new one: shown at t, a call at t+20 min returns null and a call at t+31 min goes
    // on.
    if (!((DialogHost) activity).isResumed()) {
      // 30分以内の表示済みのダイアログ情報
      if (now - lastShownAt > 30 * 60 * 1000) {
      } else {
        // 30分以内にダイアログ表示済みなので非表示
        return null;
      }
    }
    // 受験ゾーン
    Integer appCd = Integer.parseInt(SessionUtil.getStringPref("app_Cd"));
    PaperKind zone = PaperKind.fromCode(appCd);
    Notice notice = null;
    if (PaperKind.CHUZEMI.equals(zone)) {
      notice = chuZemi;
    } else if (PaperKind.KOZEMI.equals(zone)) {
      notice = koZemi;
    } else if (PaperKind.SHOZEMI.equals(zone)) {
      notice = shoZemi;
    } else if (PaperKind.CHUMOSHI.equals(zone)) {
      notice = chuMoshi;
    }

    boolean show = false;
    // The message must contain non-whitespace text, and now must lie inside the window, with both
    // ends included.
    if (notice != null
        && notice.message != null && !TextUtils.isEmpty(notice.message.trim())
        && now >= notice.startTime && now <= notice.endTime) {
      show = true;
    }

    if (show) {
      String message = notice.message;
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
          .setTitle(null)
          .setMessage(message)
          .setPositiveButton(ok_button, onClickListener)
          .setCancelable(false);
      AlertDialog alertDialog = alertDialogBuilder.create();
      // The time the dialog was built, not the time it was shown, becomes lastShownAt.
      alertDialog.setOnShowListener(new DialogShowListener(this, now));
      return alertDialog;
    } else {
      return null;
    }
  }
}
