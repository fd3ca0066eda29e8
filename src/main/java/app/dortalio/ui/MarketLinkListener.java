/*
 * Dialog button listener for a required update: it opens the app's own store page through a market
 * URI, then dismisses the dialog and finishes the home activity.
 */
package app.dortalio.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.common.GeometryUtil;
import jp.ne.norvivel.chui.dortalio.camera.HomeActivity;

/**
 * ダイアログクリックリスナー: バージョンアップ要求
 */
public class MarketLinkListener implements DialogInterface.OnClickListener {
    public final HomeActivity.VersionCheckTask homeRef;

    // コンストラクタ
    public MarketLinkListener(HomeActivity.VersionCheckTask homeRef) {
        this.homeRef = homeRef;
    }

    // 処理 'OnClickListener.onClick'
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Uri uri = Uri.parse(GeometryUtil.builderOf("market://details?id=")
                .append(homeRef.activity.getPackageName()).toString());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        homeRef.activity.startActivity(goToMarket);
        dialog.dismiss();
        homeRef.activity.finish();
    }
}
