/*
 * Marks repeated capture failures with an event that has no parameters of its own. Because
 * isLoggable returns true, AnalyticsReporter fills its Bundle with only the shared fields.
 */
package app.analytics.event;

import android.os.Bundle;

import app.media.util.AppUtils;

/**
 * 撮影失敗連続イベント。
 * @see AnalyticsReporter
 */
public class TakePhotoFailedContinuouslyEvent implements AnalyticsEvent {

    @Override
    public boolean isLoggable() {
        return true;
    }

    @Override
    public String getName() {
        return AppUtils.withDortalioPrefix("take_photo_failed_continuously");
    }

    @Override
    public Bundle toBundle() {
        /*
            | イベント名は take_photo_failed_continuously です。
            | 出力するパラメータはありません。
         */

        return new Bundle();
    }

}
