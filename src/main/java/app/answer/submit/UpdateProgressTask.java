/*
 * Runs FaqUpdater.updateFaq on a background thread, between the listener's onStart before it and
 * onFinish after it; AsyncTask calls both on the UI thread. The listener may be null, in which
 * case only the update runs.
 */
package app.answer.submit;

import android.os.AsyncTask;

public class UpdateProgressTask
  extends AsyncTask<Void, Integer, Void>
{
  public final FaqUpdater faqUpdater;
  public final FaqUpdater.FaqUpdateListener listener;
  
  public UpdateProgressTask(FaqUpdater paramFaqUpdater, FaqUpdater.FaqUpdateListener paramFaqUpdateListener)
  {
    this.faqUpdater = paramFaqUpdater;
    this.listener = paramFaqUpdateListener;
  }
  
  public Void doInBackground(Void... paramVarArgs)
  {
    this.faqUpdater.updateFaq();
    return null;
  }
  
  public void onPostExecute(Void paramVoid)
  {
    super.onPostExecute(paramVoid);
    FaqUpdater.FaqUpdateListener localListener = this.listener;
    if (localListener != null) {
      localListener.onFinish();
    }
  }
  
  public void onPreExecute()
  {
    super.onPreExecute();
    FaqUpdater.FaqUpdateListener localListener = this.listener;
    if (localListener != null) {
      localListener.onStart();
    }
  }
}
