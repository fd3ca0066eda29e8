/*
 * Records an app start, sending startType 0 as "launched" and any other non-negative value as
 * "restart". The default -1 leaves start_type out, while the shared fields are still added.
 */
package app.analytics.event;

import android.os.Bundle;

import app.media.util.AppUtils;

/**
 * アプリが起動されたイベント。
 * @see AnalyticsReporter
 */
public class UseStartEvent implements AnalyticsEvent {

    /**
     * 0：初回起動 1：再起動
     */
    public int startType = -1;

    @Override
    public boolean isLoggable() {
        return true;
    }

    @Override
    public String getName() {
        return AppUtils.withDortalioPrefix("use_start");
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        String name;

        if (this.startType > -1) {
            name  = this.startType == 0 ? "launched" : "restart";
            bundle.putString(AppUtils.withDortalioPrefix("start_type"), name);
        }

        return bundle;
    }

}
