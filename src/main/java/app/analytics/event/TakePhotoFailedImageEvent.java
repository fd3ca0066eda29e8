/*
 * Reports a failed capture under the fixed name take_photo_failed_image_h, with the shared fields
 * attached. Its parameters overlap TakePhotoEvent's, and a field left at -1 or null is omitted. It
 * sends key under the same parameter name as TakePhotoFailedImageDataEvent.
 */
package app.analytics.event;

import android.os.Bundle;

import app.media.util.AppUtils;

import java.util.Locale;

/**
 * 撮影失敗した場合の画像イベント。
 * @see AnalyticsReporter
 */
public class TakePhotoFailedImageEvent implements AnalyticsEvent {

    /**
     * キー。
     */
    public String key = null;

    /**
     * 撮影結果のエラーコード。
     */
    public int result = -1;

    /**
     * 0：自動撮影） 1：手動撮影）
     */
    public int mode = -1;

    /**
     * 失敗した際の詳細。
     */
    public String failedDetail = null;

    /**
     * OCRのエラーメッセージ。
     */
    public String ocrFailedText = null;

    /**
     * 課題マスタのバージョン。
     */
    public String kadaiMasterVersion = null;

    @Override
    public boolean isLoggable() {
        return true;
    }

    @Override
    public String getName() {
        return AppUtils.withDortalioPrefix("take_photo_failed_image_h");
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        String name;

        if (null != this.key) {
            bundle.putString(AppUtils.withDortalioPrefix("key"), this.key);
        }

        if (this.result > -1) {
            // Unlike TakePhotoEvent, no code gets a special name here: 0 is sent as "ERR0000" and
            // 10001 as "ERR10001".
            name = String.format(Locale.JAPAN, "ERR%04d", this.result);
            bundle.putString(AppUtils.withDortalioPrefix("result"), name);
        }

        if (this.mode > -1) {
            // Any value other than 0, including values above 1, counts as manual.
            name = this.mode == 0 ? "auto" : "manual";
            bundle.putString(AppUtils.withDortalioPrefix("mode"), name);
        }

        if (null != this.failedDetail) {
            bundle.putString(AppUtils.withDortalioPrefix("failed_detail"), this.failedDetail);
        }

        if (null != this.ocrFailedText) {
            bundle.putString(AppUtils.withDortalioPrefix("ocr_failed_text"), this.ocrFailedText);
        }

        if (null != this.kadaiMasterVersion) {
            bundle.putString(AppUtils.withDortalioPrefix("kadai_master_version"), this.kadaiMasterVersion);
        }

        return bundle;
    }

}
