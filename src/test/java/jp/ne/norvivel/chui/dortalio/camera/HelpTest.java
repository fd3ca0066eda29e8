/*
 * Checks the help screens. The FAQ CSV from the stub server is downloaded and imported into
 * FaqStore, then listed by FaqSummaryActivity, and one entry's answer is shown by
 * FaqDetailActivity. A99QAActivity must load the FAQ page in its WebView, and the licence screen
 * must list zip4j's licence.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.answer.submit.FaqUpdater;
import app.dortalio.ui.FaqDetailActivity;
import app.dortalio.ui.FaqSummaryActivity;
import app.exam.db.FaqStore;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startLoggedIn();
    }

    @Test
    public void theFaqFromTheServerIsListedAndOneAnswerShown() throws Exception {
        // The CSV is downloaded before importCsv reads it, and the store is open only while the
        // import runs.
        FaqUpdater updater = new FaqUpdater(RuntimeEnvironment.getApplication());
        FaqStore store = new FaqStore(RuntimeEnvironment.getApplication());
        store.open();
        updater.downloadCsv("https://service.example/faq/faq_0.csv");
        updater.importCsv(0, store);
        store.close();

        FaqSummaryActivity summary = Robolectric.buildActivity(FaqSummaryActivity.class).setup().get();
        ListView list = summary.findViewById(R.id.listFAQ);
        // The list fills asynchronously; the stub's CSV gives exactly two entries.
        AppTestSupport.waitUntil(() -> list.getAdapter().getCount() == 2);
        // Robolectric does not lay out ListView children until populateItems, so getChildAt would
        // return nothing before this call.
        shadowOf(list).populateItems();
        assertEquals("The camera does not find the sheet",
                ((TextView) list.getChildAt(0).findViewById(R.id.txtFAQTitle)).getText().toString());

        // Clicking the second row records the start of the detail screen; that intent is then used
        // to build the screen, as the system would.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detailIntent = shadowOf(summary).getNextStartedActivity();
        FaqDetailActivity detail = Robolectric.buildActivity(FaqDetailActivity.class, detailIntent).setup().get();
        // The answer is also loaded asynchronously, so the test waits for non-empty text.
        AppTestSupport.waitUntil(() -> ((TextView) detail.findViewById(R.id.txtFAQAnswer)).length() > 0);
        assertEquals("Open the list of pages and tap Send.",
                ((TextView) detail.findViewById(R.id.txtFAQAnswer)).getText().toString());
    }

    @Test
    public void theQuestionPageLoadsItsPage() {
        A99QAActivity qa = Robolectric.buildActivity(A99QAActivity.class).setup().get();
        WebView web = qa.findViewById(R.id.listCheckPoin);
        // The shadow keeps the last URL given to loadUrl, so the check needs no network.
        assertEquals("https://service.example/dortalio/camera/faq.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theLicenceScreenShowsTheLicences() {
        A98LicenseActivity licences = Robolectric.buildActivity(A98LicenseActivity.class).setup().get();
        String text = ((TextView) licences.findViewById(R.id.a98_license_text)).getText().toString();
        assertTrue(text.contains("zip4j: Apache License 2.0"));
    }
}
