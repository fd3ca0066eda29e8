/*
 * Builds one list row per Assignment, choosing between two layouts from the saved speaking_flg
 * preference and the assignment's status. The page line, arrow icon and error text come from
 * session preferences read through SessionUtil (speaking_flg, app_Cd, audio_max), together with
 * the assignment's pageRange, pageNo, status and errorState. Taps on areas inside a row are passed
 * to the parent ListView as item clicks whose id is the tapped area's view id, so one item-click
 * listener can tell the areas apart.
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

import app.exam.db.model.Assignment;
import app.exam.db.model.Note;
import app.camera.util.SessionUtil;
import jp.ne.norvivel.chui.dortalio.camera.R;
import jp.ne.norvivel.chui.dortalio.camera.customUI.view.RubyTextView;

public class AssignmentAdapter extends ArrayAdapter<Assignment> {
    public final Context context;
    /**
     * getView reads rows from this list directly by position.
     */
    public List<Assignment> assignments = null;
    /**
     * Only its size is used, as the count in each row's audio line.
     */
    public List<Note> notes = null;

    public AssignmentAdapter(Context context, int textViewResourceId, List<Assignment> assignments, List<Note> notes) {
        super(context, textViewResourceId, assignments);
        this.context = context;
        this.assignments = assignments;
        this.notes = notes;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        Assignment assignment = assignments.get(position);

        // Stays null if inflating throws. A later exception leaves a partly filled row, because
        // the catch below only prints it and the method returns whatever rowView holds.
        View rowView = null;
        try {
            // Every call inflates a new row and convertView is not reused, so each row's layout is
            // picked fresh for its own assignment.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // スピーキングありで返却ステータスが"0"の場合
            if ("1".equals(SessionUtil.getStringPref("speaking_flg"))
                    && "0".equals(assignment.status)) {
                // The speaking layout has three tap areas (name, detail, recording) and its own
                // audio line.
                rowView = inflater.inflate(R.layout.a04_list_item_speaking, parent, false);
                TextView errorView = (TextView) rowView.findViewById(R.id.tvContentError);
                // errorState 0 hides the error line and 1 shows the broken-header message in red;
                // any other value leaves the layout's default visibility.
                switch (assignment.errorState) {
                case 0:
                    errorView.setVisibility(View.GONE);
                    break;
                case 1:
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(R.string.a04_list_error_info_tiff_header_broken);
                    errorView.setTextColor(context.getResources().getColor(R.color.txtRedColor));
                    break;
                default:
                    break;
                }

                // 課題名
                TextView title = (TextView) rowView.findViewById(R.id.tvContentName);
                title.setText(assignment.name);

                // ページ数
                TextView pageTitle = (TextView) rowView.findViewById(R.id.tvContentPage);
                // In this layout the sheet line is fixed text, always sheet 1 of 1, whatever
                // pageNo holds.
                pageTitle.setText("解答用紙：1枚目/全1枚");
                TextView pageSpeakTitle = (TextView) rowView.findViewById(R.id.tvContentPageSpeak);
                // Shows notes.size() against the audio_max preference, with "0" when that is
                // unset: 2 notes and audio_max "5" give 音声：2問/全5問.
                pageSpeakTitle.setText("音声：" + notes.size() + "問/全" + ((SessionUtil.getStringPref("audio_max") != null) ? SessionUtil.getStringPref("audio_max") : "0") + "問");

                // 右矢印
                ImageView arrowRight = (ImageView) rowView.findViewById(R.id.arrow_right);
                ImageView arrowRightSpeak = (ImageView) rowView.findViewById(R.id.arrow_right_speak);
                // Both arrows follow errorState the same way: 0 shows the normal arrow, 1 the
                // exclamation mark, and any other value keeps the layout's image.
                switch (assignment.errorState) {
                case 0:
                    arrowRight.setImageResource(R.drawable.list_arrow_middle);
                    arrowRightSpeak.setImageResource(R.drawable.list_arrow_middle);
                    break;
                case 1:
                    arrowRight.setImageResource(R.drawable.exclamation);
                    arrowRightSpeak.setImageResource(R.drawable.exclamation);
                    break;
                default:
                    break;
                }

                // 課題情報操作
                LinearLayout kadaiNameArea = (LinearLayout) rowView.findViewById(R.id.kadaiNameArea);
                // performItemClick passes R.id.kadaiNameArea as the item id, so the list's
                // item-click listener gets the tapped area along with the position.
                kadaiNameArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListView) parent).performItemClick(v, position, R.id.kadaiNameArea);
                    }
                });
                // Returning false leaves the long click unconsumed, so nothing happens here on a
                // long press.
                kadaiNameArea.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });

                // 課題操作
                LinearLayout kadaiDetailArea = (LinearLayout) rowView.findViewById(R.id.kadaiDetailArea);
                // Same forwarding as the name area, with R.id.kadaiDetailArea as the item id.
                kadaiDetailArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListView) parent).performItemClick(v, position, R.id.kadaiDetailArea);
                    }
                });
                kadaiDetailArea.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });

                // 音声操作
                LinearLayout recordDetailArea = (LinearLayout) rowView.findViewById(R.id.recordDetailArea);
                // Forwards recording-area taps with R.id.recordDetailArea as the item id; this
                // area exists only in the speaking layout.
                recordDetailArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListView) parent).performItemClick(v, position, R.id.recordDetailArea);
                    }
                });
                recordDetailArea.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });

            }
            // それ以外の場合
            else {
                // Reached when speaking_flg is not "1", or when it is "1" but status is not "0".
                rowView = inflater.inflate(R.layout.a04_list_item, parent, false);
                TextView errorView = (TextView) rowView.findViewById(R.id.tvContentError);
                switch (assignment.errorState) {
                case 0:
                    errorView.setVisibility(View.GONE);
                    break;
                case 1:
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(R.string.a04_list_error_info_tiff_header_broken);
                    errorView.setTextColor(context.getResources().getColor(R.color.txtRedColor));
                    break;
                default:
                    break;
                }

                // 課題名
                TextView title = (TextView) rowView.findViewById(R.id.tvContentName);
                title.setText(assignment.name);

                // ページ数
                RubyTextView pageTitle = (RubyTextView) rowView.findViewById(R.id.tvContentPage);

                String pageTitleString;

                // app_Cd "2": pageNo "1" means a single sheet; otherwise the first character of
                // pageRange is parsed as a digit, odd giving the front side and even the back. For
                // pageRange "3-4" and pageNo "2" the digit is 3, so the front-side text is used. A
                // null or empty pageRange, or a non-digit first character, throws, and the row is
                // returned without page text.
                if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                    int frontBackFlg = Integer.parseInt(String.valueOf(assignment.pageRange.charAt(0)));
                    if (Integer.parseInt(assignment.pageNo) == 1) {
                        // 1枚のみの場合
                        pageTitleString = context.getString(R.string.a04_page_format_shozemi_single);
                    } else if (frontBackFlg % 2 == 1) {
                        // 表面の場合
                        pageTitleString = context.getString(R.string.a04_page_format_shozemi_front_side);
                    } else {
                        // 裏面の場合
                        pageTitleString = context.getString(R.string.a04_page_format_shozemi_back_side);
                    }
                } else if ("1".equals(SessionUtil.getStringPref("speaking_flg"))) {
                    String audioMax = SessionUtil.getStringPref("audio_max");
                    pageTitleString = context.getString(R.string.a04_page_format_chumoshi_speaking,
                            String.valueOf(notes.size()), (audioMax == null) ? "0" : audioMax);
                } else if ("0".equals(assignment.status)) {
                    pageTitleString = "";
                } else if ("3".equals(assignment.status)) {
                    // Status "3" uses the same odd/even test on pageRange's first digit and puts
                    // pageNo into the front- or back-side text.
                    if ((Integer.valueOf(Integer.parseInt(String.valueOf(assignment.pageRange.charAt(0))) % 2)) == 1) {
                        pageTitleString = context.getString(R.string.a04_page_format_chumoshi_front_side, assignment.pageNo);
                    } else {
                        pageTitleString = context.getString(R.string.a04_page_format_chumoshi_back_side, assignment.pageNo);
                    }
                } else {
                    // Any other status shows pageRange and pageNo in the general format.
                    pageTitleString = context.getString(R.string.a04_page_format, assignment.pageRange, assignment.pageNo);
                }
                pageTitle.setText(pageTitleString);

                // 右矢印
                ImageView arrowRight = (ImageView) rowView.findViewById(R.id.arrow_right);
                // app_Cd "2" always uses its own arrow, whatever errorState holds; "0", "3" and
                // "1" each show their own arrow for errorState 0 and the exclamation mark for 1.
                // Any other app_Cd, including unset, keeps the layout's image.
                if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                    arrowRight.setImageResource(R.drawable.list_arrow_shozemi);
                } else if ("0".equals(SessionUtil.getStringPref("app_Cd"))) {
                    switch (assignment.errorState) {
                    case 0:
                        arrowRight.setImageResource(R.drawable.list_arrow_middle);
                        break;
                    case 1:
                        arrowRight.setImageResource(R.drawable.exclamation);
                        break;
                    default:
                        break;
                    }
                } else if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
                    switch (assignment.errorState) {
                    case 0:
                        arrowRight.setImageResource(R.drawable.list_arrow_middle_moshi);
                        break;
                    case 1:
                        arrowRight.setImageResource(R.drawable.exclamation);
                        break;
                    default:
                        break;
                    }
                } else if ("1".equals(SessionUtil.getStringPref("app_Cd"))) {
                    switch (assignment.errorState) {
                    case 0:
                        arrowRight.setImageResource(R.drawable.list_arrow_hight);
                        break;
                    case 1:
                        arrowRight.setImageResource(R.drawable.exclamation);
                        break;
                    default:
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowView;
    }
}
