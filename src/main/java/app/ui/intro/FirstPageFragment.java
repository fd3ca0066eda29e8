/*
 * Shows the first page of the explanation screens by inflating its fixed layout without a parent
 * and returning that view.
 */
package app.ui.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.ne.norvivel.chui.dortalio.camera.R;

/**
 * 説明画面1ページ目のフラグメント
 */
public class FirstPageFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.a012_first_page_1_shozemi, null);
    }
}
