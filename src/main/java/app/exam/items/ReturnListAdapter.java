/*
 * Shows a list of ReturnItem texts, one text view per row, and reuses recycled rows. Rows are
 * display-only: click and long-click handling is cleared each time a row is bound.
 */
package app.exam.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.norvivel.chui.dortalio.camera.R;

public class ReturnListAdapter extends ArrayAdapter {
    public Context context;
    public List<ReturnItem> items;

    public ReturnListAdapter(Context context, int textViewResourceId, ArrayList<ReturnItem> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // Counts the items list given to the constructor, which is the same list the superclass
        // holds.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return (ReturnItem) items.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; only its text is replaced below.
        View v = convertView;
        if (null == convertView) {
            LayoutInflater vi = LayoutInflater.from(context);
            v = vi.inflate(R.layout.a07_2_item, parent, false);
        }
        v.setOnClickListener(null);
        v.setOnLongClickListener(null);
        v.setLongClickable(false);
        final ReturnItem ri = items.get(position);
        TextView tv = (TextView) v.findViewById(R.id.tvReturnContent);
        tv.setText(ri.text);
        return v;
    }

    /**
     * One row's data: just the text it shows.
     */
    public static class ReturnItem {

        public String text;
    }

}
