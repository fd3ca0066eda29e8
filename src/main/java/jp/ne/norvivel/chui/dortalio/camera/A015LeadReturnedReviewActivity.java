/*
 * Shows the post-return review guidance screen and starts a background fetch through a single
 * ReviewFetcher. Once permissions are ready, it sets the layout, shows extra margins on tall
 * displays, wires the submit and review buttons, and fills in a text whose colour comes from a
 * resource. A fetch is submitted to the fetcher's executor both here and on every resume whenever
 * isAvailable allows it. onDestroy stops the fetch, clears the callback and shuts the executor
 * down before the superclass teardown.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import jp.ne.norvivel.chui.dortalio.camera.customUI.view.RubyTextView;

import q2.ClickListener;
import app.dortalio.ui.SessionCheckActivity;

import r2.ActivityCallbacks;
import r2.LoadRunnable;
import r2.ReviewFetcher;
import r2.ViewCallbacks;

import app.errorreport.ErrorReporter;

/**
 * 返却後のレビュー案内画面
 */
public class A015LeadReturnedReviewActivity extends SessionCheckActivity implements ActivityCallbacks, ViewCallbacks {
    public static final int SCREEN_ID = 0;
    /**
     * One fetcher, built with this activity, is shared by both fetch entry points and by
     * onDestroy, so all submitted runnables go to the same executor.
     */
    public final ReviewFetcher reviewFetcher = new ReviewFetcher(this);

    @Override
    public final void onPermissionsReady(Bundle savedInstanceState) {
        // ビューの設定
        setContentView(R.layout.a01_5_lead_returned_review);

        // ログ対応

        // システム情報の取得
        //画面サイズの縦が731dpより大きい端末ではマージンを表示する
        WindowManager window = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        int displayYSize;                       // ディスプレイの縦画素数
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // APIレベル30以降は、新しいメソッドを使用
            Rect bounds = window.getCurrentWindowMetrics().getBounds();
            displayYSize = bounds.height();
        } else {
            // APIレベル30未満は、従来通りの方法でサイズを取得
            Point point = new Point();
            window.getDefaultDisplay().getSize(point);
            displayYSize = point.y;
        }
        // Dividing by density converts pixels to dp: 2400 px at density 3.0 gives 800 dp, which is
        // over 731, so both margins are shown, while 1920 px at 3.0 gives 640 dp and they stay at
        // their layout default.
        int dp = Math.round(displayYSize / Resources.getSystem().getDisplayMetrics().density);
        if (dp > 731) {
            findViewById(R.id.a015_margin_over).setVisibility(View.VISIBLE);
            findViewById(R.id.a015_margin_under).setVisibility(View.VISIBLE);
        }

        //提出ボタンのイベントをクリックリスナーで伝達
        findViewById(R.id.a015_btn_submit).setOnClickListener(new ClickListener(this, 0));

        //レビューボタンのイベントをクリックリスナーで伝達
        findViewById(R.id.a015_btn_review).setOnClickListener(new ClickListener(this, 1));

        //赤字の文字色（txtRedColor）の色の16進数表記の文字列を作成し、文字列の所定位置に代入
        int color = getResources().getColor(R.color.txtRedColor, getTheme());
        ((RubyTextView)  // テキスト表示
                findViewById(R.id.a015_txt_3_1)).setText(getString(R.string.a012_page_1_middle_4_shozemi1, Integer.toHexString(color)));

        //条件を満たせば取得処理を開始
        reviewFetcher.completed = false;
        // The completed flag is reset before the check, and this entry point passes 0 to
        // LoadRunnable where resume passes 1.
        if (reviewFetcher.isAvailable(this)) {
            LoadRunnable runnable = new LoadRunnable(reviewFetcher, 0);
            reviewFetcher.executor.execute(runnable);
        }
    }

    /**
     * 復帰イベント処理
     */
    @Override
    public final void onPermissionsResumed() {
        // The superclass resume handling runs before the event report and the possible fetch.
        super.onPermissionsResumed();

        // ログ送信
        ErrorReporter.report(this, ErrorReporter.EventCode.A021.ordinal(), 0, 0);

        // 条件を満たせば取得処理を開始
        if (reviewFetcher.isAvailable(this)) {
            // A fetch can also start from onPermissionsReady, so each entry point submits its own
            // runnable.
            LoadRunnable runnable = new LoadRunnable(reviewFetcher, 1);
            reviewFetcher.executor.execute(runnable);
        }
    }

    /**
     * 破棄イベント処理
     */
    @Override
    public final void onDestroy() {
        // 取得処理を終了
        reviewFetcher.stopFetch();
        // Teardown order is stop the fetch, drop the callback, shut down the executor, and only
        // then call super.onDestroy.
        reviewFetcher.callback = null;
        reviewFetcher.executor.shutdown();

        super.onDestroy();
    }

    /**
     * The empty body makes the back key do nothing, alongside isReturnAllowed returning false.
     */
    @Override
    public final void onBackPressed() {
        // バックキー無効とする
    }

    @Override
    public final boolean isReturnAllowed() {
        return false;
    }

    /**
     * An empty review result needs no action on this screen.
     */
    @Override
    public final void onReviewEmpty() {
    }

    /**
     * INVISIBLE hides the icon but keeps its space, so the surrounding layout does not shift.
     */
    @Override
    public final void hideReturnedIcon() {
        // アイコンの非表示
        findViewById(R.id.a015_img_returned_icon).setVisibility(View.INVISIBLE);
    }

}
