/*
 * Sends Google Analytics event hits through the application's tracker. Every entry of
 * AppInfoProvider.getDeviceInfoMap is attached as a custom dimension, and getPlatformName is used
 * as the category. The instance methods need the constructor's Context, whose application context
 * must be a CustomApplication. The static helpers pick a cell of a percentage table by device type
 * and by the stored "app_Cd" option, then draw a random number against it.
 */
package app.camera.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.support.EnumSupport;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;
import java.util.Random;

import jp.ne.norvivel.chui.dortalio.camera.A013KiyakuActivity;
import jp.ne.norvivel.chui.dortalio.camera.A08UserSettingsActivity;
import jp.ne.norvivel.chui.dortalio.camera.CustomApplication;

public class AnalyticsReporter {

    public Context context;

    public AnalyticsReporter(Context context) {
        this.context = context;
    }

    /**
     * The row comes from SessionUtil.getDeviceType, 0 to 4, and the column from option "0" to "3".
     * Any other device type or option, including null, returns false, so the table needs at least
     * 5 rows of 4 columns. A cell value of 25.0 succeeds when the draw in [0, 100) is at most 25,
     * which is about a quarter of calls.
     */
    public static boolean rollChance(double[][] lookupTable, String option) {
        int row;
        int deviceType = SessionUtil.getDeviceType();
        if (deviceType == 0) {
            row = 0;
        } else if (deviceType == 1) {
            row = 1;
        } else if (deviceType == 2) {
            row = 2;
        } else if (deviceType == 3) {
            row = 3;
        } else if (deviceType != 4) {
            return false;
        } else {
            row = 4;
        }
        int column;

            if("0".equals(option)){
            column = 0;
        } else if("1".equals(option)){
            column = 1;
        } else if("2".equals(option)){
            column = 2;
        } else if("3".equals(option)){
            column = 3;
        } else {
            return false;
        }
        double randomValue = lookupTable[row][column];
        double rand = new Random().nextDouble() * 100.0d;
        if (rand <= randomValue) {
            return true;
        }
        return false;
    }

    public static boolean isVariantAEnabled() {
        // Every call draws afresh, so repeated calls in one session can return different answers.
        return rollChance(LayoutRatios.layoutTableB, SessionUtil.getStringPref("app_Cd"));
    }

    public static boolean isVariantBEnabled() {
        return rollChance(LayoutRatios.layoutTableA, SessionUtil.getStringPref("app_Cd"));
    }

    public static String getPlatformName() {
        return EnumSupport.isGooglePlayChannel() ? "Challenge Pad 2" : "Android";
    }

    /**
     * Returns the simple class name, except for the two listed activities, which report their
     * fully qualified name.
     */
    public static String getScreenName(Activity activity) {
        String screenName = activity.getClass().getSimpleName();
        if ((activity instanceof A08UserSettingsActivity) || (activity instanceof A013KiyakuActivity)) {
            screenName = activity.getClass().getName();
        }
        return screenName;
    }

    public void sendEvent(String action, String label) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        for (Map.Entry<Integer, String> entry : AppInfoProvider.getDeviceInfoMap(context).entrySet()) {
            builder.setCustomDimension(entry.getKey().intValue(), entry.getValue());
        }
        CustomApplication application = (CustomApplication) context.getApplicationContext();
        application.getTracker().send(builder.setCategory(getPlatformName())
                .setAction(action)
                .setLabel(label)
                .build());
        // Queued hits are dispatched at once only when EnumSupport.isGooglePlayChannel() is true;
        // otherwise they wait for the library's normal dispatch.
        if (EnumSupport.isGooglePlayChannel()) {
            GoogleAnalytics.getInstance(application).dispatchLocalHits();
        }
    }

    public void sendScreenEvent(String screenName, String action, String label, long cnt) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        for (Map.Entry<Integer, String> entry : AppInfoProvider.getDeviceInfoMap(context).entrySet()) {
            builder.setCustomDimension(entry.getKey().intValue(), entry.getValue());
        }
        CustomApplication application = (CustomApplication) context.getApplicationContext();
        Tracker tracker = application.getTracker();
        // The screen name is set on the shared tracker, so later hits sent through that tracker
        // carry it too until it is changed.
        tracker.setScreenName(screenName);
        tracker.send(builder.setCategory(getPlatformName())
                .setAction(action)
                .setLabel(label)
                .setValue(cnt)
                .build());
        if (EnumSupport.isGooglePlayChannel()) {
            GoogleAnalytics.getInstance(application).dispatchLocalHits();
        }
    }

    public void reportTakePhotoFailedDetail(Activity activity, String detail, long cnt) {
        String screenName = getScreenName(activity);
        // Sends nothing when detail is null or the screen name is empty.
        if (detail != null && !TextUtils.isEmpty(screenName)) {
            sendScreenEvent(screenName, "takePhotoFailedDetail", detail, cnt);
        }
    }

    public void reportTakePhotoFailed(Activity activity, int errorCode, long cnt) {
        String screenName = getScreenName(activity);
        // An errorCode of 0 sends nothing; other codes are sent under the name returned by
        // EnumSupport.contentErrorName.
        if (errorCode != 0 && !TextUtils.isEmpty(screenName)) {
            sendScreenEvent(screenName, "takePhotoFailed", EnumSupport.contentErrorName(errorCode), cnt);
        }
    }
}
