/*
 * Checks a user's session in the background through AuthApi.updateSession and acts on the result
 * on the UI thread. A thrown exception is kept in error and always takes precedence over the
 * returned code. Otherwise, 0 stamps the session end time and opens the requested screen, 1 forces
 * a new login, 2 shows an error, and any other value does nothing. The listener must be an
 * A06UserScreenActivity.AuthRequest, whose activity handles every outcome.
 */
package app.answer.submit;

import android.content.Intent;
import android.os.AsyncTask;

import java.util.Date;

import javax.net.ssl.SSLException;

import app.camera.util.SessionUtil;
import app.exam.db.model.UserRecord;
import app.exam.error.AppException;
import app.exam.ui.dialog.ErrorReporter;
import jp.ne.norvivel.chui.dortalio.camera.A01LoginActivity;
import jp.ne.norvivel.chui.dortalio.camera.A06UserScreenActivity;

public class UpdateCheckTask
  extends AsyncTask<String, Integer, Integer>
{
  public Exception error;
  public final AuthApi.AuthListener listener;
  public final UserRecord profile;
  public final AuthApi updater;
  
  public UpdateCheckTask(AuthApi paramAuthApi, UserRecord paramUserRecord, AuthApi.AuthListener paramAuthListener)
  {
    this.updater = paramAuthApi;
    this.profile = paramUserRecord;
    this.listener = paramAuthListener;
  }
  
  public Integer doInBackground(String... paramVarArgs)
  {
    int i;
    try
    {
      // Exceptions are not rethrown but kept for onPostExecute; the 0 returned with them is never
      // acted on, because error is checked first.
      i = this.updater.updateSession(this.profile);
    }
    catch (Exception localException)
    {
      this.error = localException;
      i = 0;
    }
    return Integer.valueOf(i);
  }
  
  public void onPostExecute(Integer paramInteger)
  {
    int result = paramInteger.intValue();
    Exception localException = this.error;
    A06UserScreenActivity.AuthRequest resultListener = (A06UserScreenActivity.AuthRequest)this.listener;
    if (localException != null)
    {
      try
      {
        // TLS failures report ERR0043 and every other exception reports ERR0019; both then pass
        // errorReporter.lastMessage to a new ErrorReporter.
        if (localException instanceof SSLException)
        {
          try
          {
            A06UserScreenActivity activity = resultListener.activity;
            activity.errorReporter.handleError("ERR0043", null, activity, "A06-1", "");
          }
          catch (Throwable localThrowable)
          {
            localThrowable.printStackTrace();
          }
          A06UserScreenActivity activity = resultListener.activity;
          new ErrorReporter(activity.errorReporter.lastMessage, activity, 1, null);
          return;
        }
        A06UserScreenActivity activity = resultListener.activity;
        activity.errorReporter.handleError("ERR0019", null, activity, "A06-1", "");
        new ErrorReporter(activity.errorReporter.lastMessage, activity, 1, null);
      }
      catch (AppException localAppException)
      {
        localAppException.printStackTrace();
      }
      return;
    }
    if (result == 0)
    {
      // SessionUtil.endTime is set to the current time before resultListener.target is opened.
      SessionUtil.endTime = new Date();
      resultListener.activity.openScreen(resultListener.target);
      return;
    }
    if (result == 1)
    {
      // the session is no longer valid: clear it and go back to the login screen
      A06UserScreenActivity activity = resultListener.activity;
      Intent intent = new Intent(activity.getApplicationContext(), A01LoginActivity.class);
      intent.putExtra("RELOGIN", "1");
      UserRecord userRecord = activity.userRecord;
      // The session key is cleared and saved before the activity finishes, so the stored record no
      // longer carries it.
      userRecord.sessionKey = null;
      SessionUtil.saveMember(userRecord, activity);
      activity.startActivity(intent);
      activity.finish();
      return;
    }
    if (result == 2)
    {
      try
      {
        A06UserScreenActivity activity = resultListener.activity;
        // Code 2 reports ERR0017 under the same screen id, A06-1, as the exception paths.
        activity.errorReporter.handleError("ERR0017", null, activity, "A06-1", "");
        new ErrorReporter(activity.errorReporter.lastMessage, activity, 1, null);
      }
      catch (AppException localAppException)
      {
        localAppException.printStackTrace();
      }
    }
  }
}
