/*
 * Shows the third explanation page, whose button asks the host activity, through PageListener, to
 * start the camera.
 */
package app.ui.intro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.ui.intro.PageListener;

import jp.ne.norvivel.chui.dortalio.camera.R;

/**
 * 説明画面3ページ目のフラグメント
 */
public class ThirdPageFragment extends Fragment {
    public PageListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // listener is set only when the host implements PageListener; otherwise it stays null and
        // the click handler has nothing to call.
        if (context instanceof PageListener) {
            listener = (PageListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.a012_first_page_3_shozemi, null);

        final Button button = (Button) v.findViewById(R.id.a012_goto_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first keeps a second quick tap from calling startCamera
                // again.
                button.setEnabled(false);
                listener.startCamera();
            }
        });

        return v;
    }
}
