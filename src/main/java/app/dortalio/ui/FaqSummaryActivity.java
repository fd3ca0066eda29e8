/*
 * Lists the FAQs for the current app code and opens FaqDetailActivity for a tapped entry. onCreate
 * wires the back button, the list listeners and a FaqListAdapter, then starts FaqListLoader. The
 * loader shows a non-cancelable spinner, loads FAQs off the UI thread through FaqStore, and on
 * completion either fills the adapter or shows an alert. While the list scrolls, onScroll shows
 * the upper or lower overlay only when more content lies past that edge.
 */
package app.dortalio.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.List;

import app.exam.db.FaqStore;
import app.exam.items.FaqListAdapter;
import app.exam.db.model.Faq;
import app.answer.submit.QuickMenuHeader;
import app.camera.util.DialogUtils;
import app.camera.util.SessionUtil;
import jp.ne.norvivel.chui.dortalio.camera.R;

public class FaqSummaryActivity extends SessionCheckActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	public Button backButton;

	public ListView faqList;

	public ArrayAdapter adapter;

	public View overlayUpper;

	public View overlayLower;

	public QuickMenuHeader helper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.a091_faq_summary);
		SessionUtil.saveScreenId(FaqSummaryActivity.this, "A09");

		String appCd = SessionUtil.getStringPref("app_Cd");
		helper = new QuickMenuHeader(this, appCd);
		helper.disableForLoading();


		this.overlayUpper = findViewById(R.id.scroll_overlay_upper);
		this.overlayLower = findViewById(R.id.scroll_overlay_lower);

		this.backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);

		this.faqList = (ListView) findViewById(R.id.listFAQ);
		faqList.setOnItemClickListener(this);
		faqList.setOnScrollListener(this);

		adapter = new FaqListAdapter(this, R.layout.a091_list_item);

		faqList.setAdapter(adapter);

		// The loader holds the activity and adapter through weak references, so a finished
		// activity can be collected while loading is still running.
		new FaqListLoader(this, adapter).execute();
	}

	@Override
	public boolean isPlainActivity() {
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Items come from the adapter that FaqListLoader fills, so each one is a Faq carrying the
		// two keys the detail screen queries by.
		Faq faq = (Faq) parent.getItemAtPosition(position);

		int kbn = faq.zemiKbn;
		int no = faq.faqNo;
		Intent intent = new Intent(this, FaqDetailActivity.class);
		intent.putExtra(FaqDetailActivity.INTENT_DATA_ZEMI_KBN, kbn);
		intent.putExtra(FaqDetailActivity.INTENT_DATA_FAQ_NO, no);
		startActivityForResult(intent, 3);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		boolean isFirst;
		boolean isLast;

		// The top counts as reached when item 0 is visible and its top edge sits at or below the
		// top padding; e.g. with 8px padding, a child top of 8 hides the upper overlay, while a
		// top of 3 (partly scrolled off) shows it.
		if (view.getFirstVisiblePosition() == 0) {
			View v = view.getChildAt(0);
			isFirst = (v != null) ? (v.getTop() >= view.getPaddingTop()) : true;
		} else {
			isFirst = false;
		}

		if (isFirst) {
			overlayUpper.setVisibility(View.INVISIBLE);
		} else {
			overlayUpper.setVisibility(View.VISIBLE);
		}

		// Mirror check for the bottom: the last item must be visible and its bottom must not pass
		// the height minus the bottom padding. With no children, as in an empty list, both
		// overlays end up hidden.
		if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
			View v = view.getChildAt(view.getChildCount() - 1);
			isLast = (v != null) ? (v.getBottom() <= view.getHeight() - view.getPaddingBottom()) : true;
		} else {
			isLast = false;
		}

		if (isLast) {
			overlayLower.setVisibility(View.INVISIBLE);
		} else {
			overlayLower.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// unused
	}


	public static class FaqListLoader extends AsyncTask<Integer, Void, List<Faq>> {

		public WeakReference<Activity> activityRef;

		public WeakReference<ArrayAdapter> adapterRef;

		public ProgressDialog progressDialog;


		public FaqListLoader(Activity activity, ArrayAdapter adapter) {
			this.activityRef = new WeakReference<Activity>(activity);
			this.adapterRef = new WeakReference<ArrayAdapter>(adapter);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			Activity activity = activityRef.get();
			// The activity may already be gone when the task starts; in that case no dialog is
			// created, and onPostExecute skips the dismiss.
			if (activity == null) {
				return;
			}

			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(R.string.a091_wait_dialog_title);
			progressDialog.setMessage(activity.getString(R.string.a091_wait_dialog_content));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public List<Faq> doInBackground(Integer... params) {
			FaqStore store = null;
			List<Faq> faqs = null;
			try {
				store = new FaqStore(activityRef.get());
				store.open();
				// The app code preference is parsed as an int, so a non-numeric value throws
				// NumberFormatException, which the catch below absorbs.
				faqs = store.getFaqsByZemi(Integer.parseInt(SessionUtil.getStringPref("app_Cd")));
			} catch (Exception ex) {
				// a failed load is reported in onPostExecute as an empty result
			} finally {
				if (store != null) {
					store.close();
				}
			}

			return faqs;
		}

		@Override
		public void onPostExecute(List<Faq> result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the activity check, so the spinner is closed even
			// when the rest of the result handling is skipped.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			Activity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			ArrayAdapter adapter = adapterRef.get();
			if (result == null || result.isEmpty()) {
				// FAQリストを取得できなかった場合はメッセージを表示
				String content = activity.getString(R.string.chuzemi_new_device_dialog_cannot_get_faq);


				String yes = activity.getString(R.string.ok_button_error_dialog);
				DialogUtils.showAlert(activity, null, content, yes, new ErrorDismissListener(this));

			} else if (adapter != null) {
				for (Faq faq : result) {
					adapter.add(faq);
				}
				adapter.notifyDataSetChanged();
			}

		}

	}



}
