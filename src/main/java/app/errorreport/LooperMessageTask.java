package app.errorreport;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Sends the owner's message to a handler on the shared error reporting
 * {@link Looper}, preparing and running that looper on the current thread if
 * it does not exist yet.
 */
public class LooperMessageTask implements Runnable {

	public final ErrorReporter owner;

    public LooperMessageTask(ErrorReporter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        boolean isNew = false;

        // Checked again under the class lock, so only one thread prepares the shared looper, and
        // only that thread runs it.
        if (ErrorReporter.handlerLooper == null) {
            // Initialize a new looper if one does not exist.
            synchronized (ErrorReporter.class) {
                if (ErrorReporter.handlerLooper == null) {
                    // Looper.prepare throws if this thread already has a looper.
                    Looper.prepare();
                    ErrorReporter.handlerLooper = Looper.myLooper();
                    isNew = true;
                }
            }
        }

        // Later calls target the looper on the thread that created it, so the callback runs there
        // and not on the calling thread.
        Handler handler = new Handler(ErrorReporter.handlerLooper, this.owner.messageCallback);
        Message msg = handler.obtainMessage(this.owner.messageWhat, this.owner.messageArg1, this.owner.messageArg2); 
        handler.sendMessage(msg);

        // Run the looper that was prepared on this thread.
        if (isNew) {
            // loop() blocks until the looper quits, so run() does not return on this thread until
            // then.
            Looper.loop();
        }
    }
}
