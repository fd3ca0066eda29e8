/*
 * Shows the second explanation page and fills its middle text from a format string that takes the
 * red text colour as hex.
 */
package app.ui.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.ne.norvivel.chui.dortalio.camera.R;
import jp.ne.norvivel.chui.dortalio.camera.customUI.view.RubyTextView;

/**
 * 説明画面2ページ目のフラグメント
 */
public class SecondPageFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.a012_first_page_2_shozemi, null);
        // Set red color strings
        String color = Integer.toHexString(getResources().getColor(R.color.txtRedColor));
        // Drops the first two hex digits, the alpha byte of the ARGB colour; for example ffcc0000
        // becomes cc0000.
        color = color.substring(2, color.length());
        ((RubyTextView) v.findViewById(R.id.a012_middle_txt))
                .setText(getString(R.string.a012_first_page_3_middle_htm_format_shozemi, color));

        return v;
    }
}
