package r2;

/**
 * One fetch of a ReviewFetcher on its executor. source is the screen's entry point that asked
 * for it: 0 on create, 1 on resume.
 */
public class LoadRunnable implements Runnable {
    public final ReviewFetcher fetcher;
    public final int source;

    public LoadRunnable(ReviewFetcher fetcher, int source) {
        this.fetcher = fetcher;
        this.source = source;
    }

    @Override
    public void run() {
        fetcher.fetch();
    }
}
