package r2;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.answer.submit.ErrorListFetcher;
import app.camera.util.SessionUtil;
import app.db.dao.ErrorExamDao;
import app.db.dao.UserDao;
import app.exam.db.model.UserRecord;

/**
 * Fetches the signed-in member's returned answers, the answer-error notices that A07 lists, with
 * ErrorListFetcher, one fetch at a time on its executor. Once a fetch has stored them, callback
 * hears on the UI thread whether any is waiting for review.
 */
public class ReviewFetcher {
    public final Activity activity;
    public ViewCallbacks callback;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** True once a fetch has stored the notices; the screen sets it back to fetch again. */
    public volatile boolean completed;
    public volatile boolean stopped;

    public <T extends Activity & ViewCallbacks> ReviewFetcher(T activity) {
        this.activity = activity;
        this.callback = activity;
    }

    /** A fetch is worth starting: none has completed, none was stopped, and there is a network. */
    public boolean isAvailable(Context context) {
        return !completed && !stopped && SessionUtil.isNetworkAvailable(context);
    }

    public void stopFetch() {
        stopped = true;
    }

    /** Runs on the executor. A fetch queued behind a completed one does nothing. */
    public void fetch() {
        if (completed || stopped) {
            return;
        }
        long userId = SessionUtil.getLongPref("user_Id");
        boolean empty;
        try {
            UserDao users = new UserDao(activity);
            users.open();
            UserRecord user = users.findById(userId);
            users.db.close();
            if (user == null || !new ErrorListFetcher(SessionUtil.getStringPref("mem_Code"), userId,
                    user.sessionKey, activity).fetchErrorList(true)) {
                return;
            }
            ErrorExamDao errors = new ErrorExamDao(activity);
            errors.open();
            try {
                empty = errors.listOtherErrorDates(userId).isEmpty() && errors.listE95ErrorDates(userId).isEmpty();
            } finally {
                errors.db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        completed = true;
        activity.runOnUiThread(() -> {
            ViewCallbacks screen = callback;
            if (empty && screen != null && !stopped) {
                screen.hideReturnedIcon();
                screen.onReviewEmpty();
            }
        });
    }
}
