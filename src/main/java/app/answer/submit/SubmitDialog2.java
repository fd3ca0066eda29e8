/*
 * Full-screen dialog that uploads an answer image with its JSON data as a multipart POST and shows
 * the upload's progress. onCreate picks the layout and header colors from the app_Cd preference,
 * disables the header buttons and starts UploadTask. UploadTask's doInBackground starts a polling
 * thread and calls submitAnswers. submitAnswers steps the shared static progress through 20, 40,
 * 60, 80 and 100 and, on HTTP 403, 460 or 470, refreshes the session and retries once.
 * handleResult uploads the error log and may send the user to login. onPostExecute dismisses the
 * dialog and opens the success screen only when both result and errorResult are "OK".
 */
package app.answer.submit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.camera.util.DeviceConfig;
import app.camera.util.FileUtils;
import app.camera.util.MultipartWriter;
import app.camera.util.SessionUtil;
import app.db.dao.UserDao;
import app.exam.db.model.UserRecord;
import app.exam.error.AppException;
import app.exam.error.ErrorReporter;
import app.exam.session.impl.ApiResponseHandler;
import app.support.EnumSupport;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import jp.ne.norvivel.chui.dortalio.camera.A01LoginActivity;
import jp.ne.norvivel.chui.dortalio.camera.A042SubmitionSucessActivity;
import jp.ne.norvivel.chui.dortalio.camera.HomeActivity;
import jp.ne.norvivel.chui.dortalio.camera.R;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class SubmitDialog2 extends Dialog {

    /**
     * Source of the imagefile part; handleResult also derives the error-log file name from it.
     */
    public String			imagePath			= null;
    public UserDao          userDatabase			= null;
    public UserRecord       userRecord			= null;
    /**
     * Sent both as a request header and as the session part; before a retry it is replaced, first
     * from the stored user record and then from the session_Key preference.
     */
    public String			sessionKey			= null;
    public JSONObject		dataJson			= null;
    public Activity		activity			= null;
    /**
     * Static and volatile because submitAnswers writes it on the task thread while the polling
     * Runnable reads it on another thread; it holds a percentage from 0 to 100 and is shared by
     * every instance.
     */
    public static volatile int		progress			= 0;
    public ProgressBar		progressBar			= null;
    public TextView		percentText			= null;
    public String			url					= "https://api-gw.example/camerabackend/answerReceptionServices/camera";
    /**
     * Parsed response body; onPostExecute counts the upload as successful only when it trims to
     * "OK".
     */
    public String			result				= null;
    /**
     * Result of the log upload in handleResult; it must also trim to "OK" before the success
     * screen opens.
     */
    public String			errorResult			= null;
    /**
     * Created in onCreate and read by submitAnswers, so submitAnswers depends on onCreate having
     * run first.
     */
    public ApiResponseHandler responseParser			= null;
    /**
     * Set by handleResult when an update is required or the uploader reports an error;
     * onPostExecute's catch shows ERR0002 only when it is true.
     */
    public Boolean			needsRelogin		= false;

    /**
     * handleError records an error code here, and its lastMessage supplies the code shown by the
     * error dialogs.
     */
    public ErrorReporter errorManager = new ErrorReporter();
	
	/**
	 * Only stores the inputs; the network work starts when the dialog is shown and onCreate runs.
	 */
	public SubmitDialog2(String path, String sessionKey, JSONObject dataJson, Activity activity){ 
		super(activity, android.R.style.Theme_Light);
		this.imagePath = path;
		this.sessionKey = sessionKey;
		this.dataJson = dataJson;
		this.activity = activity;
	}
	
	/**
	 * Runs on the task's background thread and always returns null; the outcome is reported
	 * through result, errorResult, needsRelogin and error dialogs. showErrorDialog also guards the
	 * retry: the retry passes false, so a second 403, 460 or 470 takes the unknown-response branch
	 * instead of refreshing the session again.
	 */
	public final String submitAnswers(long messageid, boolean needRetry, boolean showErrorDialog) {
		HttpURLConnection con = null;
		try {
	        final URL serverUrl = new URL(url);
	
            con = (HttpURLConnection) serverUrl.openConnection();
            con.setDefaultUseCaches(false);
            con.setUseCaches(false);
            con.setDoOutput(true);
            // The read timeout is 70 s and the connect timeout 30 s; exceeding either throws
            // SocketTimeoutException, which the catch maps to ERR0020.
            con.setReadTimeout(70 * 1000);
            con.setConnectTimeout(30 * 1000);
            con.setRequestMethod("POST");
            con.setRequestProperty("X-LOCAL-APP-HTTPS-KEY", sessionKey);
            con.setRequestProperty( "Connection", "Keep-Alive" );
            con.setRequestProperty( "Cache-Control", "no-cache" );
            con.setRequestProperty( "Content-Type", "multipart/form-data;boundary=" + "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
            
            // The progress values are fixed milestones, not byte counts, and the polling Runnable
            // publishes each increase.
            progress = 20;
            final DataOutputStream os = new DataOutputStream(con.getOutputStream());
            try {
            
            MultipartWriter.writeTextPart(os, "session", sessionKey.toString(), "US-ASCII");
            // toString(4) pretty-prints the JSON with an indent of four spaces.
            MultipartWriter.writeTextPart(os, "data", dataJson.toString(4), "UTF-8");
            MultipartWriter.writeFilePart(os, "imagefile", new File(imagePath));
            MultipartWriter.writeMultipartEnd(os);

            progress = 40;
            os.flush();
            } finally {
                os.close();
            }
            
            // ネットワーク上にデータを送信する
            progress = 60;
            // Blocks until the server replies, within the 70 s read timeout.
            int nRes = con.getResponseCode();

			if( HttpURLConnection.HTTP_OK != nRes ) {
				try {
					// Codes 403, 460 and 470 mark an invalid session. Any other non-200 code takes
					// the unknown-response branch, and so do these three when showErrorDialog is
					// false.
					boolean errorCode =
							(HttpURLConnection.HTTP_FORBIDDEN == nRes) ||
							(460 == nRes) ||
							(470 == nRes)
							;

					if(errorCode && showErrorDialog)
					{
						//Invalid session: get session again:
						userDatabase = new UserDao(activity);
						userDatabase.open();
						userRecord = userDatabase.findById(SessionUtil.getLongPref("user_Id"));
						sessionKey = userRecord.sessionKey;
						userDatabase.dbHelper.close();

						AuthApi authApi = new AuthApi(activity, activity);
						int apiStatus = authApi.updateSession(userRecord);

						// apiStatus 0 means the session was refreshed, so the request is retried
						// with the new session_Key and showErrorDialog false. Status 1 opens login
						// with RELOGIN=1 and finishes the activity, status 2 shows ERR0018, and
						// status 101 returns without a dialog.
						if (apiStatus == 0 ){
							sessionKey = SessionUtil.getStringPref("session_Key");
							return submitAnswers(messageid, true, false);
						}else if(apiStatus == 1 ){
	                        Intent intentMainAc = new Intent(activity, A01LoginActivity.class);
	                        intentMainAc.putExtra("RELOGIN", "1");
	                        activity.startActivity(intentMainAc);
					        activity.finish();
					        return null;
						} else if(apiStatus == 2 ){
	                        new app.exam.ui.dialog.ErrorReporter("ERR0018", activity, 1, null);
	                        return null;

	                    } else if(apiStatus == 101 ){
						    return null;
	                    }

					}else {
						//unknown response
						errorManager.handleError("ERR0021", null, activity, "A04-3",result);
						// Uploads the error log but skips handleResult's reporting part, because
						// the ERR0021 dialog is shown right after.
						handleResult(false, true);

						new app.exam.ui.dialog.ErrorReporter(errorManager.lastMessage, activity, 1, null);


						return null;
					}
				} finally {
					// Disconnects on every exit from the non-200 branch, including the returns
					// above.
					con.disconnect();
				}
			}

            final InputStream in = con.getInputStream();

            result = responseParser.parseResponse(in, "", null, "Submit data I/F", 3);
			
			progress = 80;
			
			// An "OK" body runs handleResult with reporting on. Any other body, including null,
			// uploads the log as failed with reporting skipped.
			if (result != null && result.trim().equals("OK")) {
			    handleResult(true, false);
			} else {
                handleResult(false, true);
			}
			
			con.disconnect();			
			
			progress = 100;
			// Holds the task for half a second after 100, so the bar can show 100% before
			// onPostExecute dismisses the dialog.
			SystemClock.sleep(500L);
			
		} catch (Exception e) {
			// SSLException is an IOException, so it has to be tested before the generic
			// IOException branch to get its own code, ERR0043.
			if (e instanceof SSLException) {
		        try {
		        	errorManager.handleError("ERR0043", null, activity, "A04-3", "");
				} catch (Throwable e1) {
					e1.printStackTrace();
				}

                new app.exam.ui.dialog.ErrorReporter(errorManager.lastMessage, activity, 1, null);
			} else if (e instanceof TimeoutException || e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException){
				try {
					errorManager.handleError("ERR0020", null, activity, "A04-3", "");

                    if( DeviceConfig.mode != 5 ) {
                        new app.exam.ui.dialog.ErrorReporter(errorManager.lastMessage, activity, 1, null);
                    }
				} catch (AppException e1) {
					e1.printStackTrace();
				}
			} else if (e instanceof IOException){
				try {
					errorManager.handleError("ERR0002", null, activity, "A04-3", "");

                    if( DeviceConfig.mode != 5 ) {
                        new app.exam.ui.dialog.ErrorReporter(errorManager.lastMessage, activity, 1, null);
                    }
				} catch (AppException e1) {
					// If recording ERR0002 fails, ERR0001 is recorded and shown instead, again
					// except in mode 5.
					try {
						errorManager.handleError("ERR0001", null, activity, "A04-3", "");

						if( DeviceConfig.mode != 5 ) {
							new app.exam.ui.dialog.ErrorReporter(errorManager.lastMessage, activity, 1, null);
						}
					} catch (AppException e2) {
						e2.printStackTrace();
					}
					e1.printStackTrace();
				}
			}else if (e instanceof AppException){
                new app.exam.ui.dialog.ErrorReporter(((AppException) e).errorMessage, activity, 1, null);
			}
			
			e.printStackTrace();
		} finally {
			// con stays null if creating the URL or opening the connection threw; otherwise it is
			// disconnected on every path.
			if (con != null) {
				con.disconnect();
			}
		}

		return null;
	}

	/**
	 * Archives the error log named after the image, uploads it with the isOK flag, and merges the
	 * log back when the upload does not return "OK". Unless skipReport is set, it then chooses
	 * between a login redirect, setting needsRelogin, or an error dialog based on the uploader's
	 * state.
	 */
	public final void handleResult(final boolean isOK, final boolean skipReport)
    {
		//action after ok, error
		final LogUploader logUploaderHndl = new LogUploader(activity, activity, "A04-3");
        // For example, "/x/ImageResult/ans01.jpg" gives "ans01" and "ans01_error.csv". The path
        // needs a dot after its last slash, or substring throws.
        final String correctImageName = imagePath.substring(imagePath.lastIndexOf("/")+1, imagePath.lastIndexOf("."));
		final String errorGroupName = correctImageName + "_error.csv";
		final File errorLogGroup = logUploaderHndl.archiveErrorLog(errorGroupName);

		errorResult = logUploaderHndl.uploadLog(errorLogGroup, isOK);

		if (!"OK".equals(errorResult)) {
			logUploaderHndl.mergeErrorLog(errorLogGroup);
		}

        if(skipReport)
            return;

        // When an update is required, the Google Play channel only sets needsRelogin. Elsewhere, a
        // missing error reporter opens login with RELOGIN=1, and a present reporter falls through
        // to the error display below.
        if(logUploaderHndl.updateRequired == true )
        {
            if( !EnumSupport.isGooglePlayChannel() ) {
                ErrorReporter errorManager = logUploaderHndl.getErrorReporter();
                if (errorManager == null) {
                    Intent intentMainAc = new Intent(activity, A01LoginActivity.class);
                    intentMainAc.putExtra("RELOGIN", "1");
                    activity.startActivity(intentMainAc);
                    activity.finish();

                    return;
                }
            }else{
                needsRelogin = true;
                return;
            }
        }

        //show other errors:
        if(logUploaderHndl.getErrorReporter() != null) {
            needsRelogin = true;
            final String errorCode = logUploaderHndl.getErrorReporter().lastMessage;
            // In mode 5, ERR0002 and ERR0022 still set needsRelogin, but no dialog is shown.
            if( ("ERR0002".equals(errorCode) || "ERR0022".equals(errorCode)) && DeviceConfig.mode == 5 )
            {
                ;//NOT SHOW
            }
            else {
                new app.exam.ui.dialog.ErrorReporter(errorCode, activity, 1, null);
            }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// App code "2" selects the shozemi layout; the header colors below branch on the same
		// code.
		if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
			setContentView(R.layout.dialog_submit_shozemi);
		} else {
			setContentView(R.layout.dialog_submit);
		}
		QuickMenuHeader qmh = new QuickMenuHeader(this.activity, SessionUtil.getStringPref("app_Cd"));
		qmh.disableButtons();
		//==============setuWelcomeMessage start================
		Activity currenActivity = this.activity;
		TextView textView = (TextView) findViewById(R.id.tvHeader);
		//文字数が多いとき8文字以上の場合、改行する（カレントを除く）
		if (SessionUtil.getStringPref("nick_Name") != null && SessionUtil.getStringPref("nick_Name").length()>=8) {
			textView.setText(SessionUtil.getStringPref("nick_Name").substring(0,7) + "\n" + SessionUtil
					.getStringPref("nick_Name").subSequence(7, SessionUtil.getStringPref("nick_Name").length()));			
		}else{
			textView.setText(SessionUtil.getStringPref("nick_Name") + "");
		}

        // With no nickname, opens HomeActivity and finishes the host activity; the rest of
        // onCreate still runs.
        if (SessionUtil.getStringPref("nick_Name") == null) {
        	currenActivity.startActivity(new Intent(currenActivity, HomeActivity.class));
        	currenActivity.finish();
        }
        //==============setuWelcomeMessage end================

		//==============setupBarColor start================
        String appCode = SessionUtil.getStringPref("app_Cd");
        View setHeaderBarColor = (View) findViewById(R.id.some_id_if_needed);
        ImageView setImage = (ImageView)findViewById(R.id.ivHeaderZemi);
        TextView setTxtBack = (TextView)findViewById(R.id.tvHeader);

        // Codes "2", "0" and "3" get their own colors, and "3" reuses the chuzemi image. Any other
        // code, including null, falls back to kozemi.
        int txtBackColorId = R.color.headerBarTxtBackKozemi;
        if ("2".equals(appCode)) {
            setHeaderBarColor.setBackgroundResource(R.color.headerBarShozemi);
            setImage.setBackgroundResource(R.drawable.iv_header_shozemi);

            txtBackColorId = R.color.headerBarTxtBackShozemi;
        } else if ("0".equals(appCode)) {
            setHeaderBarColor.setBackgroundResource(R.color.headerBarChuzemi);
            setImage.setBackgroundResource(R.drawable.iv_header_chuzemi);

            txtBackColorId = R.color.headerBarTxtBackChuzemi;
        } else if ("3".equals(appCode)) {
            setHeaderBarColor.setBackgroundResource(R.color.headerBarChumoshi);
            setImage.setBackgroundResource(R.drawable.iv_header_chuzemi);

            txtBackColorId = R.color.headerBarTxtBackChumoshi;
        } else {
            setHeaderBarColor.setBackgroundResource(R.color.headerBarKozemi);
            setImage.setBackgroundResource(R.drawable.iv_header_kozemi);

            txtBackColorId = R.color.headerBarTxtBackKozemi;
        }
        setTxtBack.setBackgroundResource(txtBackColorId);
        setImage.setVisibility(View.VISIBLE);
        // On the Google Play channel the header image and text background are hidden.
        if (EnumSupport.isGooglePlayChannel()) {
            setImage.setVisibility(View.INVISIBLE);
            setTxtBack.setVisibility(View.INVISIBLE);
        }
        //==============setupBarColor end================
		
		// Disable quick menu
		Button A07Button = (Button)findViewById(R.id.quickMenuA07);
		ImageButton imgButton = (ImageButton)findViewById(R.id.quickMenuHelp);
		ImageView ivHeaderZemi = (ImageView)findViewById(R.id.ivHeaderZemi);
		TextView tvHeader = (TextView)findViewById(R.id.tvHeader);
		ImageButton btnDortalioRoomLink = (ImageButton)findViewById(R.id.btnDortalioRoomLink);
		//画面のヘッダー部分disable
		ivHeaderZemi.setEnabled(false);
		tvHeader.setTextColor(activity.getResources().getColor(R.color.txtLightEnabledColor));
		tvHeader.setEnabled(false);
		A07Button.setEnabled(false);
		imgButton.setEnabled(false);
		if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {			
			btnDortalioRoomLink.setVisibility(View.VISIBLE);
			btnDortalioRoomLink.setEnabled(false);
		}
        if (EnumSupport.isGooglePlayChannel()) {
            ImageButton btnBack = (ImageButton) findViewById(R.id.finishApp);
            if (btnBack != null) {
                btnBack.setVisibility(View.VISIBLE);
                btnBack.setEnabled(false);
            }
        }

		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		percentText = (TextView)findViewById(R.id.tvPercent);
		responseParser = new ApiResponseHandler(activity, activity);
		// Started last, because UploadTask uses progressBar, percentText and responseParser, which
		// are all assigned just above.
		new UploadTask().execute("");

		app.errorreport.ErrorReporter.report(activity, app.errorreport.ErrorReporter.EventCode.A0411.ordinal(), 0, 0);
	}
	
	@Override
	public void cancel() {
	}
	
	/**
	 * Inner task bound to the dialog's fields and views.
	 */
	public class UploadTask extends AsyncTask<String, Integer, String> {
		
		/**
		 * Checks the static progress every 10 ms and publishes only increases. The loop ends when
		 * progress reaches 100, the task is cancelled or the task has finished.
		 */
		public Runnable r = new Runnable() {
			
			@Override
			public void run() {
				int saved = 0;
				publishProgress(progress);
	    	    saved = progress;

				// saved tracks the last value sent, so repeated values are skipped; onPreExecute
				// resets progress to 0 first, so a previous upload's 100 cannot end this loop at
				// once.
				while (progress < 100 && !isCancelled() && getStatus() != AsyncTask.Status.FINISHED) {
					// progressが更新されるのを待つ
					SystemClock.sleep(10L);
					
					if (saved < progress) {
						saved = progress;
						publishProgress(saved);
					}
				}
				
				publishProgress(progress);
			}
		};
		
		@Override
		public String doInBackground(String... arg0) {
			// The polling thread runs alongside submitAnswers, which advances progress on this
			// background thread.
			Thread th = new Thread(r);
			th.start();

			// needsRelogin is still false here on a fresh dialog, since only handleResult sets it.
			submitAnswers(0L, needsRelogin, true);
			return null;
		}
		
		@Override
		public void onPostExecute(String result){
			// Runs on the UI thread. It always dismisses the dialog; only when result and
			// errorResult both trim to "OK" does it clear the ImageResult folder and open the
			// success screen.
			AnimationDrawable spinerDrawable = getSpinnerDrawable();
			if (spinerDrawable != null) {
				spinerDrawable.stop();
			}
			QuickMenuHeader qmh = new QuickMenuHeader(activity, SessionUtil.getStringPref("app_Cd"));
			qmh.enableButtons();
			try {
				boolean resultOK = false;
				boolean errOK = false;
				if(SubmitDialog2.this.isShowing()){
						SubmitDialog2.this.dismiss();
				}
				if (SubmitDialog2.this.result != null && SubmitDialog2.this.result.trim().equals("OK")) {
					resultOK = true;
				}
				if (errorResult != null && errorResult.trim().equals("OK")) {
					errOK = true;
				}

				if (resultOK && errOK) {
					FileUtils.deleteRecursive(new File(FileUtils
							.getExternalRoot(activity),
							"ImageResult"));
					Intent data = new Intent(activity,
							A042SubmitionSucessActivity.class);
					activity.startActivity(data);
	                activity.finish();
					SubmitDialog2.this.dismiss();
				} 				
			} catch (Exception e) {

                // An exception while finishing shows ERR0002 only when handleResult had set
                // needsRelogin.
                if(needsRelogin)
                {
                    try {
                        errorManager.handleError("ERR0002", null, activity, "A04-3", "");
                    } catch (AppException e1) {
                        e1.printStackTrace();
                    }
                    new app.exam.ui.dialog.ErrorReporter("ERR0002", activity, 1, null);
                }

			}
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
            // Resets the shared static counter so the bar and the polling loop start from zero.
            progress = 0;
			AnimationDrawable spinerDrawable = getSpinnerDrawable();
			if (spinerDrawable != null) {
				spinerDrawable.start();
			}
		}
	    
	    @Override
	    public void onProgressUpdate(Integer... progress) {
	    	// Each value is a percentage from the polling Runnable; for example, 40 shows as
	    	// "40%".
	    	progressBar.setProgress(progress[0]);
	    	percentText.setText(progress[0] + "%");	    	
	    }
	    
	    // AnimationDrawableを取得する
	    public final AnimationDrawable getSpinnerDrawable() {
	    	AnimationDrawable drawable = null;

	        final ImageView spinnerView = (ImageView)findViewById(R.id.enpitsukun);
	        if (spinnerView != null) {
	        	final Drawable tmp = spinnerView.getBackground();	        	
	        	if (tmp instanceof AnimationDrawable) {
	        		drawable = (AnimationDrawable)tmp;
	        	}
	        }
        	return drawable;
	    }
	}


}
