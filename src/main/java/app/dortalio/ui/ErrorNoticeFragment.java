/*
 * Builds the error notice tab. It reads its settings from the fragment arguments, optionally tints
 * the header by subject code, and then loads dates and errors from ErrorExamDao. The results
 * become one mixed list of date headings and error rows shown in lvErrorNotice. If there are no
 * dates, it can show an alert instead. The arguments are read in onCreateView and the context is
 * set in onAttach, and both happen before onViewCreated uses them.
 */
package app.dortalio.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.camera.util.DialogUtils;
import app.db.dao.ErrorExamDao;
import app.exam.db.model.ErrorExam;
import app.exam.items.ErrorRow;
import app.exam.items.MixedListAdapter;
import app.exam.items.TextItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.ne.norvivel.chui.dortalio.camera.R;

public class ErrorNoticeFragment extends Fragment {
    public static final String TAG = ErrorNoticeFragment.class.getSimpleName();


    /**
     * Set in onAttach. If it is still null when the view is created, onViewCreated falls back to
     * getActivity.
     */
    public Context context = null;

    public long userId = -1;
    public String kadaiCode = null;

    /**
     * Both flags start with these values, but onCreateView overwrites them from the arguments. A
     * missing key reads as false, so allowedDialog is true only when the caller passes it.
     */
    public boolean allowedDialog = true;
    public boolean displayedTab = false;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Covers the case where the view is created without onAttach having stored a context.
        if (context == null) {
            context = getActivity();
        }

        // The header is tinted only when the fragment is not shown as a tab.
        if (!displayedTab) {
            // 領域色変更
            int kadaiImg = 0;
            // Codes "0" to "3" each select a header colour. Any other code leaves kadaiImg at 0,
            // and setBackgroundResource(0) removes the header background.
            switch (kadaiCode) {
                case "0":
                    kadaiImg = R.color.headerBarTxtBackChuzemi;
                    break;
                case "1":
                    kadaiImg = R.color.headerBarTxtBackKozemi;
                    break;
                case "2":
                    kadaiImg = R.color.headerBarTxtBackShozemi;
                    break;
                case "3":
                    kadaiImg = R.color.headerBarTxtBackChumoshi;
                    break;
            }
            ((View) view.findViewById(R.id.a07_tab_content_errors_header))
                    .setBackgroundResource(kadaiImg);
        }
        // データ取得
        ErrorExamDao dao = new ErrorExamDao(context);
        // The helper is closed in finally, whether the queries succeed, return nothing or throw.
        try {
            dao.open();
            // Each returned date string is parsed below as yyyy-MM-dd and starts one heading
            // group.
            List<String> dateList = dao.listOtherErrorDates(this.userId);

            // 表示とエラー一覧の準備
            if (!dateList.isEmpty()) {
                // 日付見出しとエラー行を同じリストに並べる
                final ArrayList itemList = new ArrayList();
                // フォーマット
                DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, Locale.JAPAN);
                // Each date is queried separately, so the rows of a date always follow its own
                // heading.
                for (String date : dateList) {
                    // A string that does not match yyyy-MM-dd throws ParseException. That jumps to
                    // the catch, and no adapter is set at all.
                    Date releaseDate = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN)
                            .parse(date);
                    // 日付
                    int dateIndex = df.format(releaseDate).indexOf(getString(R.string.a07_date));
                    // The heading is the a07_receptiondate label plus the full Japanese date cut
                    // just after the first character of the a07_date marker. If the marker starts
                    // at index 9, substring(0, 10) keeps characters 0 to 9. If it is not found,
                    // indexOf gives -1 and substring(0, 0) leaves only the label.
                    String txt = getString(R.string.a07_receptiondate)
                            + df.format(releaseDate).substring(0, dateIndex + 1);
                    // Headings and error rows share the raw itemList, which MixedListAdapter
                    // receives as one sequence.
                    itemList.add(new TextItem(txt));

                    // エラー内容
                    List<ErrorExam> errorList = dao.findOtherErrors(date, this.userId);
                    // Each error becomes one row: its nickname plus a07_nomenclature, its unit name,
                    // and its error content after the a07_content label.
                    for (ErrorExam error : errorList) {
                        // The a07_content label is put before the error text; the row then pairs
                        // the nickname, followed by a07_nomenclature, with the subject code.
                        final String subTxt = getString(R.string.a07_content) + error.errorContent;
                        itemList.add(new ErrorRow(
                            error.nickName + getString(R.string.a07_nomenclature),
                            error.subjectCode, subTxt));
                    }
                }
                // The adapter is built only after every date has been processed, so a failure
                // partway through leaves the list unset.
                MixedListAdapter adapter = new MixedListAdapter(context,
                        R.layout.a07_1_error_notice, itemList);

                ListView lvErrorNotice = (ListView) view.findViewById(R.id.lvErrorNotice);
                lvErrorNotice.setAdapter(adapter);
            } else {
                // With no dates and allowedDialog false, the list is simply left empty.
                if (allowedDialog) {
                    DialogUtils.showAlert(context, null,
                        getString(R.string.a07_dialog_no_error_message),
                        getString(R.string.a07_dialog_no_error_btn), null);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the tab stays without list content.
            Log.e(TAG, "Failed to load error notices", e);
        } finally {
            // The helper is reached through the DAO's helper field, so it is closed even if open
            // itself threw.
            dao.helper.close();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Keeps the attaching context for the DAO, adapter and dialog in onViewCreated.
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The arguments must be set before the fragment is shown. A missing key gives 0, null or
        // false.
        Bundle args = getArguments();
        this.userId = args.getLong("bundle_key_user_id");
        this.kadaiCode = args.getString("bundle_key_kadai_code");
        this.allowedDialog = args.getBoolean("bundle_key_is_allowed_dialog");
        this.displayedTab = args.getBoolean("bundle_key_is_displayed_tab");

        // Inflates without attaching; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.a07_1_error_notice, container, false);

        return view;
    }
}
