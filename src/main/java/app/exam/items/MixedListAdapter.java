/*
 * Shows a list that mixes section headers and error rows, choosing the layout from
 * ListRow.isSection(). Header rows show a TextItem's value; other rows show an ErrorRow's nick
 * name, assignment name and error text. convertView is not reused, so every call inflates a new
 * row.
 */
package app.exam.items;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ne.norvivel.chui.dortalio.camera.R;

public class MixedListAdapter extends ArrayAdapter<ListRow> {
    public Context context = null;
    public ArrayList<ListRow> rows = null;

    public MixedListAdapter(Context context, int textViewResourceId,
                            ArrayList<ListRow> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.rows = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Returned as null when the row at this position is null, or when any step throws, for
        // example a cast failing because isSection() does not match the row's actual class.
        View v = null;
        try {
            ListRow row = rows.get(position);
            if (row != null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (row.isSection()) {
                    final TextItem si = (TextItem) row;
                    v = inflater.inflate(R.layout.list_item_section, parent, false);
                    // Listeners are cleared and long click is turned off so the header does not
                    // react to touches.
                    v.setOnClickListener(null);
                    v.setOnLongClickListener(null);
                    v.setLongClickable(false);
                    final TextView sectionView = (TextView) v.findViewById(R.id.list_item_section_text);
                    sectionView.setText(si.value);
                    // Colour and a normal typeface are set on every header.
                    sectionView.setTextColor(context.getResources().getColor(R.color.txtColor));
                    sectionView.setTypeface(null, Typeface.NORMAL);
                } else {
                    // Any row whose isSection() is false must be an ErrorRow for this cast to
                    // succeed.
                    final ErrorRow ei = (ErrorRow) row;
                    v = inflater.inflate(R.layout.a07_1_item, parent, false);

                    // ニックネームのタイトル
                    TextView nickNameTitle = (TextView) v.findViewById(R.id.tvNickName);
                    nickNameTitle.setText(ei.nickName);

                    // 課題のタイトル
                    TextView kadaiNameTitle = (TextView) v.findViewById(R.id.tvErrorKadai);
                    kadaiNameTitle.setText(ei.kadaiName);

                    // エラーの説明のタイトル
                    TextView errorContentTitle = (TextView) v.findViewById(R.id.tvErrorContent);
                    errorContentTitle.setText(ei.content);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

}
