/*
 * Application-wide rate prompt manager. It holds the dialog config and the launch, event and day
 * thresholds, plus a helper that checks whether a timestamp is at least a given number of days
 * old.
 */
package app.rating;

import android.content.Context;

import java.util.Date;

public final class RateManager {

    public static RateManager instance;
    public final Context context;
    public final RateDialogConfig config = new RateDialogConfig();

    public int launchThreshold = 10;

    public int eventThreshold = 10;

    public int daysThreshold = 1;

    public RateManager(Context context) {
        // Keeping the application context means the singleton does not hold on to whatever
        // Activity was passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * Lazy singleton with a second null check under the class lock, so concurrent first calls
     * create only one instance. Later calls ignore their context argument.
     */
    public static RateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RateManager.class) {
                if (instance == null) {
                    instance = new RateManager(context);
                }
            }
        }
        return instance;
    }

    public static boolean isOlderThanDays(long timestamp, int days) {
        Date date = new Date();
        long diff = date.getTime() - timestamp;
        // The 24L makes the multiply run in long, so large day counts cannot overflow int. For
        // example, days = 1 needs a difference of at least 86,400,000 ms.
        return diff >= days * 24L * 60 * 60 * 1000; //milliseconds
    }
}
