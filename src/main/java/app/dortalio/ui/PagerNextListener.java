/*
 * Click handler that moves the onboarding pager forward by one page, but only when the click comes
 * from the controller's next button.
 */
package app.dortalio.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Fires pager forwards one page.
 */
public class PagerNextListener implements View.OnClickListener {
    public final OnboardingPagerController holder;

    /**
     * The raw WeakReference lets the pager be collected while this listener lives on. The
     * ViewPager cast in onClick relies on what the caller stored.
     */
    public final WeakReference pagerRef;

    /**
     * 
     * @param holder
     *            owner
     * @param pagerRef
     *            weak reference to the ViewPager we're advancing
     */
    public PagerNextListener(OnboardingPagerController holder, WeakReference pagerRef) {
        this.holder = holder;
        this.pagerRef = pagerRef;
    }

    /**
     * {@inheritDoc}.
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Clicks from any view other than the controller's next button are ignored.
        if (v == this.holder.nextButton) {
            ViewPager pager = (ViewPager) pagerRef.get();
            if (pager != null) {
                Objects.requireNonNull(pager.getAdapter());
                // For example, from page 1 dest is 2 and the pager moves. From page 2 dest is 3,
                // and the click does nothing.
                int dest = pager.getCurrentItem() + 1;
                // ページ数は3
                if (dest < 3) {
                    pager.setCurrentItem(dest);
                }
            }
        }
    }
}
