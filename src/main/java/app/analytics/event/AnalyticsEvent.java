package app.analytics.event;

import android.os.Bundle;

/**
 * AnalyticsReporterにロギングするパラメータを渡すための IF。
 */
public interface AnalyticsEvent {

    /**
     * 共通パラメータを付与するイベントか否かを返す。
     * @return true:付与する, false:付与しない。
     */
    boolean isLoggable();

    /**
     * イベント名を取得する。
     * @return イベント名に該当する文字列。
     */
    String getName();

    /**
     * Firebaseのイベントに、付与するパラメータを取得する。
     * @return パラメータの Bundle 。
     */
    Bundle toBundle();

}
