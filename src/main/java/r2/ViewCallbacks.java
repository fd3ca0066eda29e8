package r2;

/**
 * What a ReviewFetcher tells its screen, and whether the screen lets the user go back.
 */
public interface ViewCallbacks {
    boolean isReturnAllowed();

    /** No returned answer is waiting for review. */
    void onReviewEmpty();

    void hideReturnedIcon();
}
