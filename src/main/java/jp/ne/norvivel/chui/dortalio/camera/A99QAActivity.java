/*
 * Shows a question-and-answer web page in a WebView when the device has a network, and otherwise
 * logs error ERR0002 and offers a confirm dialog whose left button restarts this screen and whose
 * right button closes it. PageWebViewClient keeps every followed link inside the same WebView and
 * hides the loading panel once a page finishes. Showing the screen, pressing Back and pressing
 * HOME are each reported as their own EventCode (A991, A992, A993) through
 * app.errorreport.ErrorReporter.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.exam.error.AppException;
import app.exam.ui.dialog.ErrorReporter;
import app.camera.util.DialogUtils;
import app.camera.util.SessionUtil;

public class A99QAActivity extends Activity {

    public WebView webView;
    /**
     * Loading panel that only PageWebViewClient.onPageFinished hides, so in the offline branch it
     * stays as laid out.
     */
    public LinearLayout processLoadingView;

    /**これはエラーログ処理に使います*/
	public app.exam.error.ErrorReporter errorLogger = new app.exam.error.ErrorReporter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a99_qa_screen);

        //スクリーンIDの書き込み
        SessionUtil.saveScreenId(this, "A07");

        processLoadingView = (LinearLayout) findViewById(R.id.linearProcessLoading);

        //Webページの読み込み、このデバイスにネットワークがあるかないかによって動作する処理が変わる。
        if(SessionUtil.isNetworkAvailable(this)){
        	//ローディングの設定をする。
        	super.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        	// WebViewの設定
        	webView = (WebView) findViewById(R.id.listCheckPoin);
        	webView.getSettings().setSupportZoom(false);
        	webView.getSettings().setBuiltInZoomControls(true);
        	webView.loadUrl("https://service.example/dortalio/camera/faq.html");
        	webView.setWebViewClient(new PageWebViewClient());
        	
        }else{
        	//ネットワークが存在しない時の処理
        	 try {
				// An AppException from logging or from building the error display is only printed,
				// so the retry dialog below is still shown.
				this.errorLogger.handleError("ERR0002", null, this, "A99", "");
				new ErrorReporter(this.errorLogger.lastMessage, this, 1, null);
			} catch (AppException e) {
				e.printStackTrace();
			}
        	String headText = null;
        	String bodyText = this.getString(R.string.dialog_resend_message);
        	String btnLeftText = this.getString(R.string.dialog_resend_message_left_button);
        	String btnRightText = this.getString(R.string.dialog_resend_message_right_button);
        	DialogInterface.OnClickListener clickLeftEvent = new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.dismiss();
        			Activity activity = A99QAActivity.this;
        		
	                // 本Activityを再起動する
	                Intent intent = activity.getIntent();
	                // The restart reuses this activity's own Intent, so any extras it carried are
	                // kept; transitions are suppressed before finish and again before
	                // startActivity so no animation plays.
	                activity.overridePendingTransition(0, 0);
	                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                activity.finish();

	                activity.overridePendingTransition(0, 0);
	                activity.startActivity(intent);
        		}
        	};
        	// Right button: the activity finishes, which also removes the dialog.
        	DialogInterface.OnClickListener clickRightEvent = new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			//ダイアログを閉じてActivityも終わらせる。
        			A99QAActivity.this.finish();
        		}
        	};
    		DialogUtils.showConfirm(this, headText, bodyText, btnLeftText, clickLeftEvent, btnRightText, clickRightEvent);
    		
        }

        // EventId 138 QA画面表示
        app.errorreport.ErrorReporter.report(this, app.errorreport.ErrorReporter.EventCode.A991.ordinal(), 0, 0);
    }

    /**戻るボタンが押された時の動作*/
    public void backScreen(View view) {
    	this.finish();
    }

    /**
     * Back is reported as event A992 before the screen closes; the backScreen handler above closes
     * it without reporting.
     */
    @Override
    public void onBackPressed() {

    	// EventId 139 戻るボタン押下
        app.errorreport.ErrorReporter.report(this, app.errorreport.ErrorReporter.EventCode.A992.ordinal(), 0, 0);
    	this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // HOME is reported as event A993 and consumed by returning true; every other key goes to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
        	// EventId 140 HOMEボタン押下
        	app.errorreport.ErrorReporter.report(this, app.errorreport.ErrorReporter.EventCode.A993.ordinal(), 0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	/**Webページを見ている時にラインをクリックして違うページを読み込もうとしてもそのままWebViewで表示させるためのクライアント*/
    public class PageWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            processLoadingView.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps navigation in this view rather than
            // passing the link to another app.
            view.loadUrl(url);
            return true;
        }
    }
}
