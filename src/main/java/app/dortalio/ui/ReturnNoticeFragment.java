/*
 * Builds the return notice tab. It links the room button to the host activity when that activity
 * handles clicks. It then loads the E95 error dates and their entries from ErrorExamDao and shows
 * one list item per entry in lvReturnNotice. The user id comes from the fragment arguments in
 * onCreateView, and the context from onAttach.
 */
package app.dortalio.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.db.dao.ErrorExamDao;
import app.exam.db.model.ErrorExam;
import app.exam.items.ReturnListAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.ne.norvivel.chui.dortalio.camera.R;

public class ReturnNoticeFragment extends Fragment {
    public static final String TAG = ErrorNoticeFragment.class.getSimpleName();

    public Context context = null;
    public long userId = -1;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The link button gets a listener only when the attached context implements
        // View.OnClickListener.
        if (context instanceof View.OnClickListener) {
            View btnShoDortalioRoom = view.findViewById(R.id.a07_btn_sho_dortalio_room_link);
            btnShoDortalioRoom.setOnClickListener((View.OnClickListener) context);
        }
        // データ取得
        ErrorExamDao dao = new ErrorExamDao(context);
        try {
            dao.open();
            // Each date is queried separately below. All entries are merged into one flat list
            // with no date headings.
            List<String> dateList = dao.listE95ErrorDates(this.userId);

            // The early return still runs finally, so the helper is closed even when there are no
            // dates.
            if (dateList.isEmpty()) {
                return;
            } else {
                final ArrayList<ReturnListAdapter.ReturnItem> items =
                        new ArrayList<ReturnListAdapter.ReturnItem>();
                // フォーマット
                DateFormat.getDateInstance(DateFormat.FULL, Locale.JAPAN);
                // Items keep the order of the dates and then the order of the entries within each
                // date.
                for (String date : dateList) {
                    List<ErrorExam> returnItems = dao.findE95Errors(date, this.userId);
                    for (ErrorExam returnItem : returnItems) {
                        final ReturnListAdapter.ReturnItem item =
                                new ReturnListAdapter.ReturnItem();
                        // Only the unit name is carried into the list item.
                        item.text = returnItem.subjectCode;
                        items.add(item);
                    }
                }

                // The adapter is set only after all dates load; any exception leaves the list
                // without an adapter.
                final ReturnListAdapter adapter = new ReturnListAdapter(context,
                        R.layout.a07_2_return_notice, items);
                final ListView lvReturnNotice =
                        (ListView) view.findViewById(R.id.lvReturnNotice);
                lvReturnNotice.setAdapter(adapter);
            }
        } catch (Exception e) {
        } finally {
            // Closes the DAO's helper on every path, including when open or a query fails.
            dao.helper.close();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Stores the attaching context, which the DAO and adapter need in onViewCreated.
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The arguments must be non-null. A missing user id reads as 0.
        Bundle args = getArguments();
        this.userId = args.getLong("bundle_key_user_id");
        args.getString("bundle_key_kadai_code");

        View view = inflater.inflate(R.layout.a07_2_return_notice, container, false);

        return view;
    }
}
