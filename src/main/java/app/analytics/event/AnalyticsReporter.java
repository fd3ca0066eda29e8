/*
 * Builds Firebase Analytics parameters for an AnalyticsEvent and logs them under the event's name.
 * logEvent calls toBundle, which starts from the event's own Bundle. Only when the event's
 * isLoggable returns true does toBundle add the shared device and session fields, each keyed
 * through AppUtils.withDortalioPrefix.
 */
package app.analytics.event;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import app.camera.util.SessionUtil;
import app.media.util.AppUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

/**
 * Google Analyticsに記録する情報を送信する。
 * @see FirebaseAnalytics
 */
public class AnalyticsReporter {

    /**
     * 指定されたイベントから取得できるパラメータを Bundle へ変換する。
     * 共通項目は、{@link AnalyticsEvent#isLoggable()} が true の場合にこのメソッドで付与する。
     * @param activity  画面から呼び出した場合、そのアクティビティを指定。
     * @param event 送信するイベント。
     * @return 共通項目、イベントが返すパラメータの Bundle。
     */
    public static Bundle toBundle(final Activity activity, AnalyticsEvent event) {
        Bundle bundle = event.toBundle();
        // The activity is used only inside this branch. A null activity can therefore get through
        // toBundle only for events whose isLoggable returns false. Shared keys are written after
        // the event's own, so an event key of the same name would be overwritten.
        if (event.isLoggable()) {
            String appCd = SessionUtil.getStringPref("app_Cd");

            bundle.putString(AppUtils.withDortalioPrefix("zemi_type"), AppUtils.getSchoolStageName(appCd, activity));
            bundle.putString(AppUtils.withDortalioPrefix("device_type"), AppUtils.getCarrierName());
            bundle.putString(AppUtils.withDortalioPrefix("device_model"), Build.MODEL);
            bundle.putString(AppUtils.withDortalioPrefix("use_limited_features"), AppUtils.getCt3Features(activity));

            WindowManager windowManager = activity.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The size is sent as width x height in pixels, so a display size of 1080 by 1920
            // gives "1080x1920".
            bundle.putString(AppUtils.withDortalioPrefix("screen_resolution"), String.format(Locale.JAPAN, "%dx%d", size.x, size.y));
        }

        return bundle;
    }

    /**
     * 指定されたイベントを Google Analytics にログとして記録する。
     * @param activity  画面から呼び出した場合、そのアクティビティを指定。
     * @param event 送信するイベント。
     * @see AnalyticsEvent
     */
    public static void logEvent(final Activity activity, AnalyticsEvent event) {
        Bundle bundle = toBundle(activity, event);
        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(activity);
        // getName runs after the Bundle is built, so an event whose getName throws, such as
        // TakePhotoFailedImageDataEvent with a bad index, fails before anything is logged.
        String name = event.getName();
        instance.logEvent(name, bundle);
    }

}
