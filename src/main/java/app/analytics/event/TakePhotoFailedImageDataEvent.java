/*
 * Carries up to ten log strings for a failed capture, under event names that end in an index.
 * isLoggable returns false, so AnalyticsReporter adds no shared fields. getName throws
 * IllegalStateException for an index outside 0 to 14, and toBundle throws it for more than ten
 * data entries.
 */
package app.analytics.event;

import android.os.Bundle;

import app.media.util.AppUtils;

import java.util.Locale;

/**
 * 撮影失敗した場合の画像データイベント。<br/>
 * 最大10個分のデータを data_0～data_9 の形で送信します。
 * @see AnalyticsReporter
 */
public class TakePhotoFailedImageDataEvent implements AnalyticsEvent {

    /**
     * index 番号（0～14）。
     * 名称としては「take_photo_failed_image_d_XX」として複数のイベントとなる。
     */
    public int index = -1;

    /**
     * キー。
     */
    public String key = null;

    /**
     * 撮影結果のエラーコード。
     */
    public int result = -1;

    /**
     * 撮影失敗した際のログデータ（リスト）をセットします。
     * ただし、ログデータの最大数は10とします。
     */
    public String[] data = null;

    @Override
    public boolean isLoggable() {
        return false;
    }

    @Override
    public String getName() {
        // Accepts 0 through 14, so index 3 yields the prefixed name take_photo_failed_image_d_3.
        // The default -1 throws, so index must be set before logging.
        if (0 <= this.index && this.index < 15) {
            return AppUtils.withDortalioPrefix("take_photo_failed_image_d_" + this.index);
        }

        throw new IllegalStateException("A event index must be range from 0 to 15. index=" + this.index);
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        if (null != this.key) {
            bundle.putString(AppUtils.withDortalioPrefix("key"), this.key);
        }

        if (this.result > -1) {
            String name = String.format(Locale.JAPAN, "ERR%04d", this.result);
            bundle.putString(AppUtils.withDortalioPrefix("result"), name);
        }

        if (null != this.data) {
            // More than ten entries throw rather than being cut down, which keeps keys within
            // data_0 to data_9.
            if (this.data.length > 10) {
                throw new IllegalStateException("A data array size must be 10 or less.");
            }

            // Each key is data_ plus the array position. The loop stops at the first null, so
            // {"a", null, "c"} sends only data_0.
            for (int i = 0; i < this.data.length; i++) {
                String ii = String.valueOf(i);
                if (null != this.data[i]) {
                    bundle.putString(AppUtils.withDortalioPrefix("data_" + ii), this.data[i]);
                } else {
                    // 最初の null 以降の値は送信しない
                    break;
                }
            }
        }

        return bundle;
    }

}
