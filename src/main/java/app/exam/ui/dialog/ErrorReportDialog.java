/*
 * Shown after photo capture fails repeatedly. It chooses its message by the app_Cd preference, the
 * distribution channel and whether a cancel button is shown, and it sends analytics as it is
 * built. Either button runs SendLogTask. On the Google Play channel, the task first refreshes the
 * stored session and auth keys. It then archives and uploads the error log, and on an OK result
 * resets DeviceConfig.mode. DeviceConfig.enabled is held false while the task runs.
 */
package app.exam.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import app.dortalio.ui.BaseActivity;
import app.db.dao.UserDao;
import app.answer.submit.LogUploader;
import app.camera.util.AnalyticsReporter;
import app.camera.util.AuthServiceClient;
import app.camera.util.DeviceConfig;
import app.camera.util.FileUtils;
import app.camera.util.SessionUtil;
import app.analytics.event.TakePhotoFailedContinuouslyEvent;
import app.support.EnumSupport;
import app.media.util.AppUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.ne.norvivel.chui.dortalio.camera.R;

/** エラーメッセージを表示し、ボタン押下時にエラーログを送信するダイアログ. */
public class ErrorReportDialog extends AlertDialog implements android.view.View.OnClickListener {
    private Charset		charset = Charset.forName( "UTF-8" );

    public app.exam.error.ErrorReporter errorReporter = new app.exam.error.ErrorReporter();

    /**
     * Fixed at construction as yyyyMMddHHmmss, so every upload from this dialog archives to the
     * same file name.
     */
    public String timestamp;

    public boolean canCancel = false;

    /**
     * Set only on the Google Play channel and only when the activity is a BaseActivity. Otherwise
     * it stays null, and the key refresh in SendLogTask falls into its catch, which shows the
     * session key error and cancels the task.
     */
    public AuthServiceClient settings;

    public ErrorReportDialog(Activity activity, boolean showCancel) {
        super( activity );
        this.activity = activity;
        canCancel =showCancel;
        if(EnumSupport.isGooglePlayChannel()){
            if ( activity instanceof BaseActivity )
                settings = ((BaseActivity)activity).authConnection;
        }
        String android_id = Settings.Secure.getString( activity.getContentResolver( ), Settings.Secure.ANDROID_ID );
        DateFormat df = new SimpleDateFormat( "yyyyMMddHHmmss" );
        timestamp = df.format( new Date( ) );
        setTitle( null );
        String message = null;

        //中模試の時、メッセージを差し替える
        String sysouCd = SessionUtil.getStringPref( "app_Cd" );
        // App code "3" selects the chu-moshi texts. Within each branch, the Google Play channel
        // gets the suggest-manual text, and other channels choose by whether a cancel button is
        // shown.
        if ( "3".equals(sysouCd)){
            if (EnumSupport.isGooglePlayChannel()) {
                message = getContext().getString(R.string.txt_error_message_chu_moshi_and_suggest_manual);
            } else {
                if(showCancel){
                    message = getContext().getString(R.string.txt_error_message_chu_moshi_and_switch_manual);
                }else{
                    message = getContext().getString(R.string.txt_error_message_chu_moshi);
                }
            }
        }else{
            if (EnumSupport.isGooglePlayChannel()) {
                message = getContext().getString(R.string.txt_error_message_and_suggest_manual);
            } else {

                if (showCancel) {
                    message = getContext().getString(R.string.txt_error_message_and_switch_manual);
                } else {
                    message = getContext().getString(R.string.txt_error_message);
                }
            }
        }

        this.setMessage(message);
        // Each button starts a new SendLogTask, so the log is uploaded whichever button is
        // pressed; the cancel button additionally clears canCancel.
        this.setButton( DialogInterface.BUTTON_POSITIVE, activity.getString( R.string.ok ), new android.content.DialogInterface.OnClickListener( ) {

            @Override
            public void onClick( DialogInterface dialog, int which ) {
                SendLogTask sltask = new SendLogTask();
                sltask.execute( new String[] { "" });
            }
        } );
        if(showCancel){
            this.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    canCancel=false;

                    SendLogTask sltask = new SendLogTask();
                    sltask.execute(new String[]{""});
                }
            });
        }

        // These events are sent each time the dialog is constructed, not when it is shown.
        AnalyticsReporter reporter = new AnalyticsReporter( activity );
        String screenName = AnalyticsReporter.getScreenName(activity);
        reporter.sendScreenEvent(screenName, "takePhotoFailedContinuously", "", 0L);
        TakePhotoFailedContinuouslyEvent evt = new TakePhotoFailedContinuouslyEvent();
        app.analytics.event.AnalyticsReporter.logEvent( activity, evt );
    }

    @Override
    public void onClick( View v )
    {
    }

    public Activity activity = null;

    public String result = null;

    public class SendLogTask extends AsyncTask< String, String, Object >
    {

        @Override
        public void onPreExecute( )
        {
            super.onPreExecute( );

            // Restored in onPostExecute, or in onCancelled after a cancel.
            DeviceConfig.enabled = false;

            if(EnumSupport.isGooglePlayChannel()){
                //セッションキーを一度セッションから取得し再更新
                UserDao user = new UserDao( activity );
                try {
                    String sessionKey = settings.getSessionKey();
                    String authKey = settings.getAuthKey();

                    // Without a session key, the task is cancelled before any upload.
                    // doInBackground still runs but sees isCancelled and returns, and onCancelled
                    // then restores the flag and dismisses.
                    if (TextUtils.isEmpty(sessionKey)) {
                        AppUtils.showSessionKeyError(activity);
                        cancel(true);
                        return;
                    }


                    user.open();

                    //既存のキーを更新する
                    long user_Id = SessionUtil.getLongPref("user_Id");
                    // Looks up the stored user row by the user_Id preference, replaces its keys
                    // with the ones from settings, and saves the returned member to the session.
                    SessionUtil.saveMember(user.updateSessionAndAuthKey(sessionKey, authKey, user.findById(user_Id).userId), activity);
                }catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showSessionKeyError(activity);
                        cancel(true);
                        return;
                }finally {
                        // Runs on every exit from the try, including the early return for an empty
                        // key that happens before open is called.
                        user.db.close();
                }
            }
        }

        @Override
        public void onCancelled( )
        {
            DeviceConfig.enabled = true;
            dismiss( );
        }

        @Override
        public void onProgressUpdate( String[] values )
        {
        }

        @Override
        public Object doInBackground( String... params )
        {
            if ( !isCancelled( ) ) {
                final LogUploader uploader = new LogUploader( activity, activity, "A02" );
                // The log is archived as <timestamp>_error.csv and uploaded. Any result other than
                // "OK" passes the file to mergeErrorLog.
                File logfile = uploader.archiveErrorLog( timestamp + "_error.csv" );
                result = uploader.uploadLog( logfile, true );
                errorReporter = uploader.getErrorReporter( );
                if ( errorReporter != null ) {
                    String errorCode = errorReporter.lastMessage;
                    if ("ERR0018".equals(errorCode) || "ERR0023".equals(errorCode) ) {
                        // This unqualified ErrorReporter is the class in this package, not the
                        // type of the errorReporter field. Its constructor with code 1 shows the
                        // message on the UI thread and logs an error event, and that is its whole
                        // effect.
                        ErrorReporter info = new ErrorReporter( errorCode, activity, 1, null );
                    }
                }
                if (! "OK".equals(result)) {
                    uploader.mergeErrorLog( logfile );
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(  Object obj )
        {
            try {

                String res = (String) obj;
                DeviceConfig.enabled = true;
               		 // Decided from the result field, because the value returned by doInBackground
               		 // is null. The dialog is dismissed on every branch; only a trimmed "OK" also
               		 // sets DeviceConfig.mode to 0 and writes it to .checkForceClose.txt.
               		 if ( (result != null) && !result.toString(  ).equals( ""  )  ){
               			 if  ( result.toString(  ).trim( ).equals( "OK" ) ) { // 正常にアップロード出来た時
               			 	dismiss( );
							DeviceConfig.mode = 0;
							FileUtils.writeTextFile( DeviceConfig.mode + "", FileUtils.getFilePath( activity, ".checkForceClose.txt" ) );
						} else {
               			 	dismiss( );
						}
					} else     {
               			 	dismiss( );
					}

            } catch ( Exception e )
            {
                e.toString( );
                e.printStackTrace();
            }

        }
    }

}
