/*
 * Builds the tutorial screen once a member code is stored: it picks a layout by app code, shows
 * the header, then reads the current user's slide-view flag from the local database. With the flag
 * at "1" the slide pager is hidden and a static page is filled with colored HTML or ruby text
 * chosen by app code, channel and device type. Otherwise a three-page pager with dot indicators is
 * wired and the static page is hidden. startCamera writes the flag as "1" for the user, so the
 * next visit skips the slides, then opens the camera screen and finishes this one. pageHelper is
 * set during setup and read again on each focus change.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.dortalio.ui.NormalPageView;
import app.dortalio.ui.OnboardingPagerController;
import app.dortalio.ui.PagerNextListener;
import app.dortalio.ui.SessionCheckActivity;
import app.dortalio.ui.StartCameraClickListener;
import app.db.dao.UserDao;
import app.exam.db.model.UserRecord;
import app.answer.submit.QuickMenuHeader;
import app.camera.util.SessionUtil;
import app.dortalio.camera.client.core.base.widget.pager.OnboardingPagerAdapter;
import app.ui.intro.PageListener;

import androidx.fragment.app.FragmentManager;

import app.support.EnumSupport;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;
import jp.ne.norvivel.chui.dortalio.camera.customUI.view.RubyTextView;

import java.lang.ref.WeakReference;

/**
 * チュートリアル画面を表示するActivityクラス<br>
 */
public class A012TutorialActivity extends SessionCheckActivity implements PageListener {

    /**
     * Created only in onPermissionsReady, so it stays null when setup returned early for a missing
     * member code; onWindowFocusChanged checks for that.
     */
    public QuickMenuHeader pageHelper;

    @Override
    public void onPermissionsReady(Bundle savedInstanceState) {
        // Without a member code nothing is set up, not even the layout, and the method returns
        // before any view lookup.
        if (SessionUtil.getStringPref("mem_Code") == null) {
            // セッション情報が無い場合は処理しない
            return;
        }
        // 初期化
        String appCd = SessionUtil.getStringPref("app_Cd");
        // App code "2" gets its own layout; the same code later selects the ruby text views and
        // the pager's next-button listener.
        if ("2".equals(appCd)) {
            this.setContentView(R.layout.tutorial_screen_shozemi);
        } else {
            this.setContentView(R.layout.tutorial_screen);
        }


        // ヘッダーの表示
        pageHelper = new QuickMenuHeader(this, SessionUtil.getStringPref("app_Cd"));
        SessionUtil.showHeader(this);

        UserDao userDao = new UserDao(A012TutorialActivity.this);
        userDao.open();
        // The user is looked up by the stored user_Id, and the database helper is closed right
        // after, before any field of the record is read.
        UserRecord user = userDao.findById(SessionUtil.getLongPref("user_Id"));
        userDao.dbHelper.close();
        String slide_view = user.slideView;
        OnboardingPagerController pagerController = new OnboardingPagerController(this);
        NormalPageView normalPage = new NormalPageView(this);
        // Only the exact string "1" counts as already shown; any other value, null included, takes
        // the slide branch.
        if ("1".equals(slide_view)) {
            // スライド表示済みの場合はスライドを隠し、通常ページを表示する
            pagerController.firstPageView.setVisibility(View.GONE);
            RelativeLayout nextBtnLayout = (RelativeLayout) pagerController.host.findViewById(R.id.layout_nextBtn);
            if (nextBtnLayout != null) {
                nextBtnLayout.setVisibility(View.GONE);
            }
            // 文字色をHTML用の文字列にする（先頭2桁のアルファ値を除く）
            String colorHex = Integer.toHexString(normalPage.context.getResources().getColor(R.color.txtRedColor));
            String textColor = colorHex.substring(2, colorHex.length());
            TextView textView;
            String text;
            // There are three text sets. With EnumSupport.isGooglePlayChannel() false, app_Cd "2" fills the ruby views and
            // other codes fill a012_bottom_txt. With EnumSupport.isGooglePlayChannel() true or app_Cd "3", the device texts
            // are filled.
            if (!EnumSupport.isGooglePlayChannel() && !"3".equals(SessionUtil.getStringPref("app_Cd"))) {
                if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                    RubyTextView rubyText11 = (RubyTextView) normalPage.pageLayout.findViewById(R.id.a012_txt_1_1);
                    RubyTextView rubyText12 = (RubyTextView) normalPage.pageLayout.findViewById(R.id.a012_txt_1_2);
                    RubyTextView rubyText21 = (RubyTextView) normalPage.pageLayout.findViewById(R.id.a012_txt_2_1);
                    RubyTextView rubyText22 = (RubyTextView) normalPage.pageLayout.findViewById(R.id.a012_txt_2_2);
                    RubyTextView rubyText31 = (RubyTextView) normalPage.pageLayout.findViewById(R.id.a012_txt_3_1);
                    RubyTextView rubyText32 = (RubyTextView) normalPage.pageLayout.findViewById(R.id.a012_txt_3_2);
                    rubyText11.setText(normalPage.context.getString(R.string.a012_page_1_bottom_shozemi, textColor));
                    rubyText12.setText(normalPage.context.getString(R.string.a012_page_1_middle_1_htm_format_shozemi));
                    rubyText21.setText(normalPage.context.getString(R.string.a012_page_1_middle_2_shozemi, textColor));
                    rubyText22.setText(normalPage.context.getString(R.string.a012_page_1_middle_3_shozemi, textColor));
                    rubyText31.setText(normalPage.context.getString(R.string.a012_page_1_middle_4_shozemi1, textColor));
                    rubyText32.setText(normalPage.context.getString(R.string.a012_page_1_middle_4_shozemi2));
                } else {
                    textView = (TextView) normalPage.pageLayout.findViewById(R.id.a012_bottom_txt);
                    text = normalPage.context.getString(R.string.a012_page_1_bottom_4_htm_format, textColor);
                    textView.setText(Html.fromHtml(text));
                }
            } else {
                ((TextView) normalPage.pageLayout.findViewById(R.id.a012_text_1_2))
                        .setText(Html.fromHtml(normalPage.context.getString(R.string.a012_page_1_bottom_2_chuzemi_device_1, textColor)));
                ((TextView) normalPage.pageLayout.findViewById(R.id.a012_text_1_3))
                        .setText(Html.fromHtml(normalPage.context.getString(R.string.a012_page_1_bottom_2_chuzemi_device_2, textColor)));
                // App code "3" fills text_1_4 to text_1_6 with its own strings; other codes in
                // this branch fill only text_1_4 and then the offer block.
                if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
                    ((TextView) normalPage.pageLayout.findViewById(R.id.a012_text_1_4))
                            .setText(Html.fromHtml(normalPage.context.getString(R.string.a012_first_page_2_middle_chumoshi, textColor)));
                    ((TextView) normalPage.pageLayout.findViewById(R.id.a012_text_1_5))
                            .setText(Html.fromHtml(normalPage.context.getString(R.string.a012_first_page_3_middle_1_chumoshi, textColor)));
                    textView = (TextView) normalPage.pageLayout.findViewById(R.id.a012_text_1_6);
                    text = normalPage.context.getString(R.string.a012_first_page_3_middle_2_chumoshi, textColor);
                    textView.setText(Html.fromHtml(text));
                } else {
                    ((TextView) normalPage.pageLayout.findViewById(R.id.a012_text_1_4))
                            .setText(Html.fromHtml(normalPage.context.getString(R.string.a012_page_1_bottom_3_chuzemi_device, textColor)));
                    // The offer block is shown and filled only for device types 3 and 4; every
                    // other type hides it.
                    if (SessionUtil.getDeviceType() != 3 && SessionUtil.getDeviceType() != 4) {
                        normalPage.pageLayout.findViewById(R.id.a012_ctx_offer).setVisibility(View.GONE);
                    } else {
                        normalPage.pageLayout.findViewById(R.id.a012_ctx_offer).setVisibility(View.VISIBLE);
                        textView = (TextView) normalPage.pageLayout.findViewById(R.id.a012_text_ctx_2);
                        text = normalPage.context.getString(R.string.a012_page_1_bottom_4_chuzemi_device_x_2, textColor);
                        textView.setText(Html.fromHtml(text));
                    }
                }
            }
            // Reached by every sub-branch above, so the start button is wired whichever text set
            // was filled.
            normalPage.gotoButton = (Button) normalPage.pageLayout.findViewById(R.id.a012_goto_button);
            normalPage.gotoButton.setOnClickListener(new StartCameraClickListener(normalPage));
            // Only the top and bottom margins are replaced by the dimension value; the left and
            // right margins are kept as laid out.
            if (EnumSupport.isGooglePlayChannel()) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) normalPage.gotoButton.getLayoutParams();
                int marginVertical = (int) normalPage.context.getResources().getDimension(R.dimen.a012_margin_vertical_chu_new_device);
                layoutParams.setMargins(layoutParams.leftMargin, marginVertical, layoutParams.rightMargin, marginVertical);
                normalPage.gotoButton.setLayoutParams(layoutParams);
            }
            // バージョン表示
            String versionText = String.format("Ver.%s", "7.12");
            ((TextView) normalPage.pageLayout.findViewById(R.id.testingVerText)).setText(versionText);
            ((TextView) normalPage.pageLayout.findViewById(R.id.testingVerDummyText)).setText(versionText);
        } else {
            // スライドを表示し、通常ページを隠す
            ((LinearLayout) findViewById(R.id.some_id_if_needed)).setVisibility(View.GONE);
            // The three dots are looked up before updateIndicators(0) marks the first page as
            // current.
            pagerController.firstDot = (ImageView) pagerController.firstPageView.findViewById(R.id.a012_now_page_1);
            pagerController.secondDot = (ImageView) pagerController.firstPageView.findViewById(R.id.a012_now_page_2);
            pagerController.thirdDot = (ImageView) pagerController.firstPageView.findViewById(R.id.a012_now_page_3);
            pagerController.updateIndicators(0);
            FragmentManager fragmentManager = pagerController.host.getSupportFragmentManager();
            pagerController.pager = (ViewPager) pagerController.firstPageView.findViewById(R.id.a012_view_pager);
            // The listener is an inner-class instance bound to this pagerController, so it works
            // on this controller's own state.
            pagerController.pager.setOnPageChangeListener(pagerController.new PageChangeListener());
            // The adapter gets the host's support FragmentManager.
            OnboardingPagerAdapter adapter = new OnboardingPagerAdapter(fragmentManager);
            pagerController.pager.setAdapter(adapter);
            pagerController.nextButton = (Button) pagerController.host.findViewById(R.id.btnNext);
            // The next button may be absent from the layout; then neither a listener nor the hide
            // step applies.
            if (pagerController.nextButton != null) {
                // Only app code "2" gets a working next button, which holds the pager through a
                // WeakReference; other codes hide its whole layout.
                if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                    WeakReference<ViewPager> reference = new WeakReference<>(pagerController.pager);
                    pagerController.nextButton.setOnClickListener(new PagerNextListener(pagerController, reference));
                } else {
                    RelativeLayout nextBtnLayout = (RelativeLayout) pagerController.host.findViewById(R.id.layout_nextBtn);
                    if (nextBtnLayout != null) {
                        nextBtnLayout.setVisibility(View.GONE);
                    }
                }
            }
            // The static page is hidden so only the slides show.
            normalPage.pageLayout.setVisibility(View.GONE);
        }

    }


    /*
     * カメラ画面を起動させる.
     */
    @Override
    public void startCamera() {

        // Persists slide_view "1" for the current user, then re-reads that row, before closing the
        // helper and launching the camera.
        UserDao userDao = new UserDao(A012TutorialActivity.this);

        userDao.open();

        long user_Id = SessionUtil.getLongPref("user_Id");

        ContentValues cv = new ContentValues();
        cv.put("slide_view", "1");
        String where1 = "_id = '" + user_Id + "'";
        // The row is matched by _id with the id written as a quoted literal, and no selection
        // arguments are passed.
        userDao.db.update("users", cv, where1, null);

        String where2 = "_id = '" + user_Id + "'";
        Cursor cursor = userDao.db.query("users", userDao.columns, where2, null, null,
                null, null);
        // The row just updated is read back and converted through cursorToUser before the cursor
        // is closed.
        cursor.moveToFirst();
        userDao.cursorToUser(cursor);

        cursor.close();
        userDao.dbHelper.close();

        // CameraFinder.appName is set here, before the camera activity is started.
        CameraFinder.appName = "Dortalio";


        // DIALOG_HELP_SHOW and permission_back are passed as extras to A02CameraActivity.
        Intent intent = new Intent(A012TutorialActivity.this, A02CameraActivity.class);
        // ヘルプ画面表示フラグ
        intent.putExtra("DIALOG_HELP_SHOW",1);
        // 戻るボタン制御フラグ
        intent.putExtra("permission_back", true);
        startActivity(intent);
        // Finishing removes the tutorial from the back stack, so back on the camera screen does
        // not return here.
        finish();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The header is updated only after all permissions are granted and a member code exists,
        // the same state in which setup created pageHelper.
        if (getMissingPermissions().isEmpty() && SessionUtil.getStringPref("mem_Code") != null) {
            // A local copy is null-checked before use, since setup may not have created the
            // header.
            QuickMenuHeader pageHelper = this.pageHelper;
            if (pageHelper != null) {
                // Background variant 1 is used while the window has focus and 2 when it loses it.
                pageHelper.updateBackgrounds(hasFocus ? 1 : 2, SessionUtil.getStringPref("app_Cd"));
            }
        }
    }

    /**
     * The back key is ignored here, so leaving this screen goes through startCamera.
     */
    @Override
    public void onBackPressed() {
        // 何もしない（戻るボタン無効）
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The base class handles the key first; a long press of MENU is then consumed, and every
        // other key returns the base result.
        boolean ret = super.onKeyDown(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU :
                if (event.isLongPress()) {
                    return true;
                }
                break;
        }

        return ret;
    }


}
