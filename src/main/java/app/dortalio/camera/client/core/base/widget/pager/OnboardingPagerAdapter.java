/*
 * Supplies the tutorial's fragments to a pager by position. The count is fixed at three: positions
 * 0 and 1 give the first and second pages, and any other position gives the third.
 */
package app.dortalio.camera.client.core.base.widget.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ui.intro.FirstPageFragment;
import app.ui.intro.SecondPageFragment;
import app.ui.intro.ThirdPageFragment;

/**
 * The three pages of the shozemi tutorial, in order.
 */
public class OnboardingPagerAdapter extends FragmentPagerAdapter {

    public OnboardingPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FirstPageFragment();
            case 1:
                return new SecondPageFragment();
            // Since getCount is 3, this default only serves position 2.
            default:
                return new ThirdPageFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
