package r2;

/**
 * Marks a screen that hosts a ReviewFetcher.
 */
public interface ActivityCallbacks {
}
