/*
 * Holds the outcome of one photo capture and turns each field that has been set into a string
 * parameter. Integer fields use -1 and evValue uses NaN to mean unset, and any field left at that
 * value is omitted. Flag fields map 1 to "true" and any other non-negative value to "false". The
 * shared fields are always requested.
 */
package app.analytics.event;

import android.os.Bundle;

import app.media.util.AppUtils;

import java.util.Locale;

/**
 * 撮影完了イベント。
 * @see AnalyticsReporter
 */
public class TakePhotoEvent implements AnalyticsEvent {

    /**
     * 撮影結果のコード。
     */
    public int result = -1;

    /**
     * Haar 検出を伴う場合、1 とする。
     */
    public int haarDetect = -1;

    /**
     * 0：自動撮影） 1：手動撮影）
     */
    public int mode = -1;

    /**
     * 撮影時の露光値。
     */
    public double evValue = Double.NaN;

    /**
     * 失敗した際の詳細。
     */
    public String failedDetail = null;

    /**
     * OCRのエラーメッセージ。
     */
    public String ocrFailedText = null;

    /**
     * 解答用紙の上部に黒塗りがある場合、1 とする。
     */
    public int upsideAnswerPaperBlackArea = -1;

    /**
     *  解答用紙に白飛びがあった場合、1 とする。
     */
    public int whiteOut = -1;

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
        return AppUtils.withDortalioPrefix("take_photo");
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        String name;

        // Result 0 maps to "success" and 10001 to "memory_warning". Any other code becomes ERR
        // plus at least four zero-padded digits, so 42 becomes "ERR0042" and 12345 stays
        // "ERR12345".
        if (this.result > -1) {
            if (this.result == 0) {
                name = "success";
            } else if (this.result == 10001) {
                name = "memory_warning";
            } else {
                name = String.format(Locale.JAPAN, "ERR%04d", this.result);
            }
            bundle.putString(AppUtils.withDortalioPrefix("result"), name);
        }

        if (this.haarDetect > -1) {
            name = this.haarDetect == 1 ? "true" : "false";
            bundle.putString(AppUtils.withDortalioPrefix("with_haar_detect"), name);
        }

        if (this.mode > -1) {
            // Any mode other than 0, including values above 1, is reported as manual.
            name = this.mode == 0 ? "auto" : "manual";
            bundle.putString(AppUtils.withDortalioPrefix("mode"), name);
        }

        // NaN marks the value as unset, so a NaN produced by a real computation is also dropped.
        if (!Double.isNaN(this.evValue)) {
            double rounded = Math.round(this.evValue);
            String sign = ((rounded > this.evValue ? rounded - 0.5 : rounded) > this.evValue) ? "+" : "";
            // %04.1f gives one decimal place, zero-padded to a width of four, so an evValue of 1.3
            // is sent as "01.3" and -1.5 as "-1.5".
            name = String.format(Locale.JAPAN, "%s%04.1f", sign, this.evValue);
            bundle.putString(AppUtils.withDortalioPrefix("ev_value"), name);
        }

        if (null != this.failedDetail) {
            bundle.putString(AppUtils.withDortalioPrefix("failed_detail"), this.failedDetail);
        }

        if (null != this.ocrFailedText) {
            bundle.putString(AppUtils.withDortalioPrefix("ocr_failed_text"), this.ocrFailedText);
        }

        if (this.upsideAnswerPaperBlackArea > -1) {
            name = this.upsideAnswerPaperBlackArea == 1 ? "true" : "false";
            bundle.putString(AppUtils.withDortalioPrefix("upside_answer_paper_black_area"), name);
        }

        if (this.whiteOut > -1) {
            name = this.whiteOut == 1 ? "true" : "false";
            bundle.putString(AppUtils.withDortalioPrefix("white_out"), name);
        }

        if (null != this.kadaiMasterVersion) {
            bundle.putString(AppUtils.withDortalioPrefix("kadai_master_version"), this.kadaiMasterVersion);
        }

        return bundle;
    }

}
