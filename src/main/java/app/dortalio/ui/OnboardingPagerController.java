/*
 * Holds the onboarding pager's views and keeps the three page dots and the next button in step
 * with the selected page. PageChangeListener calls updateIndicators when a page is selected. It
 * then hides the next button on the third page and shows it on the others.
 */
package app.dortalio.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import java.util.Objects;

import jp.ne.norvivel.chui.dortalio.camera.R;

/**
 * Maintains form references within the contained view.
 */
public class OnboardingPagerController {
    /**
     * Only host and firstPageView are set in the constructor. The dots, nextButton and pager must
     * be assigned by the caller before any page change is handled.
     */
    public androidx.fragment.app.FragmentActivity host;

    public View firstPageView;

    public ImageView firstDot;

    public ImageView secondDot;

    public ImageView thirdDot;

    public Button nextButton;

    public ViewPager pager;

    public OnboardingPagerController(androidx.fragment.app.FragmentActivity host) {
        this.host = host;
        this.firstPageView = host.findViewById(R.id.a012_first_page);
    }

    /**
     * page indicatorsStateを select True:CurentState False:NonCurrentState
     * 
     * @param page
     *            page
     */
    public final void updateIndicators(int page) {
        // Exactly one dot is enabled, marking the current page. Pages outside 0 to 2 leave the
        // dots unchanged.
        switch (page) {
        case 0:
            firstDot.setEnabled(true);
            secondDot.setEnabled(false);
            thirdDot.setEnabled(false);
            break;
        case 1:
            firstDot.setEnabled(false);
            secondDot.setEnabled(true);
            thirdDot.setEnabled(false);
            break;
        case 2:
            firstDot.setEnabled(false);
            secondDot.setEnabled(false);
            thirdDot.setEnabled(true);
            break;
        }
    }

    /**
     * As the user scrolls the ViewPager, updatePageIndicator() and update the states of the "Wizard" nav buttons.
     */
    public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onPageSelected(int arg0) {
            // Update the "dots"
            updateIndicators(arg0);
            // Update Wizard buttons
            if (nextButton != null) {
                // Throws NullPointerException if the pager has no adapter yet. The adapter itself
                // is not used here.
                Objects.requireNonNull(pager.getAdapter());
                // Converts the page index to a 1-based count. Page 2 gives next = 3, the last
                // page, so the button is hidden. Page 0 or 1 gives 1 or 2, and the button is
                // shown.
                int next = arg0 + 1;
                // 最終ページ (3ページ目) では次へボタンを隠す
                if (next == 3) {
                    nextButton.setEnabled(false);
                    nextButton.setVisibility(View.INVISIBLE);
                } else {
                    nextButton.setEnabled(true);
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
