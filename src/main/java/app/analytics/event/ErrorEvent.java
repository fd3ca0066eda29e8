/*
 * Reports an error-dialog event whose error code, screen class and description become parameters,
 * with each null field left out. The constructor presets the screen class from the call stack.
 * Callers may overwrite any public field before logging, and the shared fields are always
 * requested.
 */
package app.analytics.event;

import android.os.Bundle;

import app.media.util.AppUtils;

/**
 * エラーイベント。
 * @see AnalyticsReporter
 */
public class ErrorEvent implements AnalyticsEvent {

    /**
     * エラーコード。
     */
    public String errorCode = null;

    /**
     * エラーが発生した screen_class 。
     */
    public Class screenClass = null;

    /**
     * エラーの説明。
     */
    public String description = null;

    /**
     * 既定値として、呼び出し時のスタックトレースの要素から得たクラスを設定する。
     */
    public ErrorEvent() {
        super();
        try {
            // Loads the class named at index 2 of the current thread's stack trace. If that class
            // cannot be loaded, the field stays null and no screen_class key is sent.
            this.screenClass = Class.forName(Thread.currentThread().getStackTrace()[2].getClassName());
        } catch (ClassNotFoundException e) {
            this.screenClass = null;
        }
    }

    /**
     * {@inheritDoc}
     * @return 常に true 。
     */
    @Override
    public boolean isLoggable() {
        return true;
    }

    /**
     * {@inheritDoc}
     * @return イベント名 {@code show_error_dialog}
     */
    @Override
    public String getName() {
        return AppUtils.withDortalioPrefix("show_error_dialog");
    }

    /**
     * {@inheritDoc}
     * @return パラメータの Bundle。
     */
    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        if (null != this.errorCode) {
            bundle.putString(AppUtils.withDortalioPrefix("error_code"), this.errorCode);
        }

        if (null != this.screenClass) {
            // Only the simple name is sent, so classes with the same name in different packages
            // report the same value.
            bundle.putString(AppUtils.withDortalioPrefix("screen_class"), this.screenClass.getSimpleName());
        }

        if (null != this.description) {
            bundle.putString(AppUtils.withDortalioPrefix("description"), this.description);
        }

        return bundle;
    }

}
