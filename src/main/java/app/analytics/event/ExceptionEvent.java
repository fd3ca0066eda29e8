/*
 * Reports an exception event that always requests the shared fields. The fatal flag is always
 * sent, and the description only when it is non-null.
 */
package app.analytics.event;

import android.os.Bundle;

import app.media.util.AppUtils;

/**
 * 例外発生イベント。
 * @see AnalyticsReporter
 */
public class ExceptionEvent implements AnalyticsEvent {

    /**
     * 致命的な例外の場合、true とする。
     */
    public boolean fatal = false;

    /**
     * エラーの説明。
     */
    public String description = null;

    /**
     * {@inheritDoc}
     * @return 常に true。
     */
    @Override
    public boolean isLoggable() {
        return true;
    }

    /**
     * {@inheritDoc}
     * @return イベント名 {@code exception}
     */
    @Override
    public String getName() {
        return AppUtils.withDortalioPrefix("exception");
    }

    /**
     * {@inheritDoc}
     * @return パラメータの Bundle。
     */
    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        // The flag goes out as the text "true" or "false", so even the default false produces an
        // is_fatal entry.
        bundle.putString(AppUtils.withDortalioPrefix("is_fatal"), this.fatal ? "true" : "false");

        if (null != this.description) {
            bundle.putString(AppUtils.withDortalioPrefix("description"), this.description);
        }

        return bundle;
    }

}
