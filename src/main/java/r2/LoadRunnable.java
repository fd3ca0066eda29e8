package r2;

/**
 * One fetch of a ReviewFetcher on its executor.
 */
public class LoadRunnable implements Runnable {
    public final ReviewFetcher fetcher;

    public LoadRunnable(ReviewFetcher fetcher, int source) {
        this.fetcher = fetcher;
    }

    @Override
    public void run() {
        fetcher.fetch();
    }
}
