/*
 * Shows FAQ items as rows holding only their title, reusing recycled row views through a holder
 * kept in the view's tag.
 */
package app.exam.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.exam.db.model.Faq;
import jp.ne.norvivel.chui.dortalio.camera.R;

/**
 * FAQ一覧リストのアダプター
 */
public class FaqListAdapter extends ArrayAdapter<Faq> {
    /**
     * 行のビュー保持
     */
    public static class FaqViewHolder {
        public TextView title = null; // FAQタイトル
    }

    public LayoutInflater inflater = null;

    /**
     * No list is passed, so the adapter starts empty and items are added through ArrayAdapter's
     * add methods.
     */
    public FaqListAdapter(Context context, int resource) {
        super(context, resource);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        FaqViewHolder holder;
        Faq item = getItem(position);

        // ビュー初期配置
        if (convertView == null) {
            view = inflater.inflate(R.layout.a091_list_item, parent, false);
            holder = new FaqViewHolder();
            holder.title = (TextView) view.findViewById(R.id.txtFAQTitle);
            view.setTag(holder);
        } else {
            holder = (FaqViewHolder) view.getTag();
        }

        // 一覧表示
        if (item != null) {
            holder.title.setText(item.title);
        }

        return view;
    }
}
