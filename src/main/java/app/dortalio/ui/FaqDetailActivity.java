/*
 * Shows one FAQ entry, chosen by the zemi_kbn and no values passed in the launching Intent.
 * onCreate reads both extras, sets up the layout and a restricted QuickMenuHeader, and queries
 * faq_master through FaqStore. It then either fills the title and answer views from the first
 * matching row or shows an alert when nothing matches. The back button finishes the activity.
 */
package app.dortalio.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.exam.db.FaqStore;
import app.exam.db.model.Faq;
import app.answer.submit.QuickMenuHeader;
import app.camera.util.DialogUtils;
import app.camera.util.SessionUtil;
import jp.ne.norvivel.chui.dortalio.camera.R;

public class FaqDetailActivity extends SessionCheckActivity implements View.OnClickListener {

	public static final String INTENT_DATA_ZEMI_KBN = "faq_detail_zemi_kbn";

	public static final String INTENT_DATA_FAQ_NO = "faqd_etail_faq_no";

	public Button backButton;

	public int zemiKbn;

	public int faqNo;

	public QuickMenuHeader helper;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// -1 is the fallback when an extra is absent; it reaches the query unchanged, so the
		// not-found alert appears unless faq_master holds a row keyed -1.
		zemiKbn = intent.getIntExtra(INTENT_DATA_ZEMI_KBN, -1);
		faqNo = intent.getIntExtra(INTENT_DATA_FAQ_NO, -1);

		setContentView(R.layout.a092_faq_detail);
		SessionUtil.saveScreenId(FaqDetailActivity.this, "A09");
		String appCd = SessionUtil.getStringPref("app_Cd");
		helper = new QuickMenuHeader(this, appCd);
		helper.disableButtonsPartial();
		helper.disableForLoading();



		backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);


		FaqStore store = null;
		// The finally block closes the store even when opening, querying or reading a row throws.
		try {
			store = new FaqStore(this);
			store.open();
			Cursor cursor = store.database.query("faq_master", FaqStore.COLUMNS, "zemi_kbn = ? AND no = ?",
					new String[]{String.valueOf(zemiKbn), String.valueOf(faqNo)}, null, null, null);
			Faq faq;
			// Only the first matching row is read; any duplicates with the same keys are ignored.
			if (cursor.moveToNext()) {
				faq = store.readFaq(cursor);
			} else {
				faq = null;
			}
			cursor.close();

			// The alert's button only dismisses the dialog, so the activity stays open with its
			// text views unfilled until Back is pressed.
			if (faq == null) {
				// FAQを取得できなかった場合はメッセージを表示
				String content = getString(R.string.chuzemi_new_device_dialog_cannot_get_faq);


				String yes = getString(R.string.ok_button_error_dialog);
				DialogUtils.showAlert(this, null, content, yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
			} else {
				TextView faqTitle = (TextView) findViewById(R.id.txtFAQTitle);
				TextView faqAnswer = (TextView) findViewById(R.id.txtFAQAnswer);

				faqTitle.setText(faq.title);
				faqAnswer.setText(faq.answer);
			}
		} finally {
			if (store != null) {
				store.close();
			}
		}
	}

	@Override
	public boolean isPlainActivity() {
		return false;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnBack){
			finish();
		}
	}

}
