/*
 * Builds a row for each UserRecord, showing an icon and label chosen from its appCd, along with
 * the member code and the nick name. Every call inflates a new row, and a tap on the goto_settings
 * area is forwarded to the ListView as an item click with that area's id.
 */
package app.exam.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import app.exam.db.model.UserRecord;
import jp.ne.norvivel.chui.dortalio.camera.R;

/**
 * ユーザー一覧のアダプター
 */
public class UserListAdapter extends ArrayAdapter<UserRecord> {
    public Context context = null;
    /**
     * Overwritten on every getView call, so it only refers to the holder of the most recently
     * built row.
     */
    public ViewHolder vh = null;
    public List<UserRecord> users = null;

    public static class ViewHolder {
        public LinearLayout layout = null;
        public ImageView icon = null;
        public TextView nickName = null;
        public TextView account = null;
        public TextView kbnText = null;
    }

    public UserListAdapter(Context context, int textViewResourceId, List<UserRecord> users) {
        super(context, textViewResourceId, users);
        this.context = context;
        this.users = users;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        vh = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.a06_list_item, parent, false);
        vh = new ViewHolder();
        vh.layout = (LinearLayout) rowView.findViewById(R.id.goto_settings);
        vh.icon = (ImageView) rowView.findViewById(R.id.zemi_icon);
        vh.nickName = (TextView) rowView.findViewById(R.id.tvNickName);
        vh.account = (TextView) rowView.findViewById(R.id.tvAccount);
        vh.kbnText = (TextView) rowView.findViewById(R.id.tvZemiKbn);

        UserRecord record = users.get(position);
        String appCd = record.appCd;
        // "2", "0" and "3" each pick their own icon and label; any other value, null included,
        // falls through to the last icon and label.
        if ("2".equals(appCd)) {
            vh.icon.setImageResource(R.drawable.iv_userlist_shozemi);
            vh.kbnText.setText(R.string.txtCheckShozemi);
        } else if ("0".equals(appCd)) {
            vh.icon.setImageResource(R.drawable.iv_userlist_chuzemi);
            vh.kbnText.setText(R.string.txtCheckCyuzemi);
        } else if ("3".equals(appCd)) {
            vh.icon.setImageResource(R.drawable.iv_userlist_chumoshi);
            vh.kbnText.setText(R.string.txtCheckChumoshi);
        } else {
            vh.icon.setImageResource(R.drawable.iv_userlist_kozemi);
            vh.kbnText.setText(R.string.txtCheckKozemi);
        }
        vh.icon.setEnabled(true);

        // For records read through UserDao, this is the decrypted member code.
        vh.account.setText(record.memberCode);
        String nickName = record.nickName;
        // 8文字以上なら7文字目で改行
        if (nickName.length() >= 8) {
            vh.nickName.setText(nickName.substring(0, 7) + "\n" + nickName.subSequence(7, nickName.length()));
        } else {
            vh.nickName.setText(nickName);
        }

        // The item id passed is R.id.goto_settings, so the list's item-click listener can tell the
        // tap came from this area.
        vh.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListView) parent).performItemClick(v, position, R.id.goto_settings);
            }
        });

        return rowView;
    }
}
