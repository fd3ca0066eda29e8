/*
 * Builds and drives the screen header: the constructor finds the header views under one root view,
 * styles them by the activity's class and a header type string, and wires the click listeners,
 * each of which keeps this object and reads its public fields. A mode switch runs switchMode, then
 * hasSavedUser, then either a confirmation dialog or applyScreenSetting, which may wipe saved exam
 * pages and speaking data, rewrites the session user's app code and restarts at the tutorial
 * screen. The other methods let the owning screen enable, disable or restyle the header during
 * uploads or loading.
 */
package app.answer.submit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.camera.util.DialogUtils;
import app.camera.util.FileUtils;
import app.camera.util.SessionUtil;
import app.db.dao.ExamDao;
import app.db.dao.SpeakingInfoDao;
import app.db.dao.UserDao;
import app.exam.db.model.Assignment;
import app.exam.db.model.UserRecord;
import app.support.EnumSupport;

import java.io.File;
import java.util.List;

import jp.ne.norvivel.chui.dortalio.camera.A012TutorialActivity;
import jp.ne.norvivel.chui.dortalio.camera.A01LoginActivity;
import jp.ne.norvivel.chui.dortalio.camera.A022ExternalCameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.A02CameraActivity;
import jp.ne.norvivel.chui.dortalio.camera.A06UserScreenActivity;
import jp.ne.norvivel.chui.dortalio.camera.R;

public class QuickMenuHeader
{
    /**
     * The owning screen; listeners start activities and dialogs from it and applyScreenSetting
     * finishes it.
     */
    public Activity activity;
    public RelativeLayout quickMenuLayout;
    public Button backButton;
    public ImageButton finishAppButton;
    public Button errorNoticeButton;
    public ImageButton helpButton;
    public ImageView headerImage;
    public TextView headerTitle;

    public ImageButton zemiSwitchButton;
    public ImageButton moshiSwitchButton;
    public ImageButton roomLinkButton;

    /**
     * Set as a side effect by hasSavedUser and applyScreenSetting, so they hold the last query
     * result and the last opened data access objects.
     */
    public List<Assignment> savedUsers = null;
    public ExamDao itemDb = null;
    public SpeakingInfoDao speechDb = null;

    /**
     * headerType only matters for screens other than login and the user screen; null sets just a
     * background colour, while an unknown value also shows the kozemi header image.
     */
    public QuickMenuHeader(Activity mainActivity, String headerType)
    {
        activity = mainActivity;
        // Every other view is looked up inside this root, and only the back button is
        // null-checked, so the layout must contain the root and all the other children.
        final View selfView = activity.findViewById(R.id.some_id_if_needed);
        quickMenuLayout = selfView.findViewById(R.id.quickMenuA06);
        backButton = selfView.findViewById(R.id.quickMenuBack);
        errorNoticeButton = selfView.findViewById(R.id.quickMenuA07);
        helpButton = selfView.findViewById(R.id.quickMenuHelp);
        headerImage = selfView.findViewById(R.id.ivHeaderZemi);
        headerTitle = selfView.findViewById(R.id.tvHeader);
        zemiSwitchButton = selfView.findViewById(R.id.switchMiddleZemi);
        moshiSwitchButton = selfView.findViewById(R.id.switchMiddleMoshi);
        roomLinkButton = selfView.findViewById(R.id.btnDortalioRoomLink);

        // GONE, unlike the INVISIBLE used elsewhere, also frees the space the back button would
        // take.
        if (backButton != null)
            backButton.setVisibility(View.GONE);

        // Exact class match, so a subclass of the login screen falls through to the headerType
        // branches; isCameraActivity uses instanceof instead.
        if (activity.getClass() == A01LoginActivity.class)
        {
            selfView.setBackgroundResource(R.color.headerBar);
            errorNoticeButton.setVisibility(View.INVISIBLE);
            helpButton.setVisibility(View.INVISIBLE);
        }
        else if (activity.getClass() == A06UserScreenActivity.class)
        {
            // The user screen hides the image, title, both switch buttons and the room link
            // instead of styling them.
            selfView.setBackgroundResource(R.color.headerBarKozemi);
            hideTutorialButtons();
        }
        else
        {
            if (headerType == null)
            {
                selfView.setBackgroundResource(R.color.headerBarKozemi);
            }
            else if ("2".equals(headerType))
            {
                // Type "2" is the only one that shows the room link button.
                selfView.setBackgroundResource(R.color.headerBarShozemi);
                headerImage.setBackgroundResource(R.drawable.iv_header_shozemi);
                headerImage.setVisibility(View.VISIBLE);
                headerTitle.setBackgroundResource(R.color.headerBarTxtBackShozemi);
                roomLinkButton.setVisibility(View.VISIBLE);
            }
            else if ("0".equals(headerType))
            {
                selfView.setBackgroundResource(R.color.headerBarChuzemi);
                headerImage.setBackgroundResource(R.drawable.iv_header_chuzemi);
                headerImage.setVisibility(View.VISIBLE);
                headerTitle.setBackgroundResource(R.color.headerBarTxtBackChuzemi);

                // Switch buttons appear only on camera-type screens; for example type "0" on a
                // camera screen shows the zemi switch, whose listener sends switchMode screen id
                // "3".
                if (isCameraActivity(activity))
                {
                    zemiSwitchButton.setVisibility(View.VISIBLE);
                }
            }
            else if ("3".equals(headerType))
            {
                selfView.setBackgroundResource(R.color.headerBarChumoshi);
                headerImage.setBackgroundResource(R.drawable.iv_header_chuzemi);
                headerImage.setVisibility(View.VISIBLE);
                headerTitle.setBackgroundResource(R.color.headerBarTxtBackChumoshi);

                if (isCameraActivity(activity))
                {
                    moshiSwitchButton.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                selfView.setBackgroundResource(R.color.headerBarKozemi);
                headerImage.setBackgroundResource(R.drawable.iv_header_kozemi);
                headerImage.setVisibility(View.VISIBLE);
                headerTitle.setBackgroundResource(R.color.headerBarTxtBackKozemi);
            }
        }

        // Listeners are attached whether or not the views are visible; INVISIBLE views receive no
        // taps.
        quickMenuLayout.setOnClickListener(new UserScreenClickListener(this));
        errorNoticeButton.setOnClickListener(new ErrorNoticeClickListener(this));
        helpButton.setOnClickListener(new FaqClickListener(this));
        zemiSwitchButton.setOnClickListener(new ModeChumoshiClickListener(this));
        moshiSwitchButton.setOnClickListener(new ModeChuzemiClickListener(this));
        roomLinkButton.setOnClickListener(new RoomLinkClickListener(this));

        finishAppButton = selfView.findViewById(R.id.finishApp);
        // Off the Google Play channel the finish button keeps its layout visibility and gets no
        // listener.
        if (EnumSupport.isGooglePlayChannel())
        {
            finishAppButton.setVisibility(View.VISIBLE);
            finishAppButton.setOnClickListener(new FinishAppClickListener((this)));
        }
    }

    // Asks for confirmation first when saved pages would be discarded by the switch
    public static void switchMode(QuickMenuHeader header, String screenId)
    {
        // The flag from hasSavedUser becomes the clear-data argument, so pages are wiped only on
        // the confirmed path; with no saved pages applyScreenSetting runs at once with false.
        // Exceptions are swallowed.
        try
        {
            boolean hasSavedUser = header.hasSavedUser();
            if (hasSavedUser)
            {
                // Right button only dismisses; left button applies the switch through
                // ModeChangeConfirmListener.
                DialogUtils.showConfirm(
                        header.activity,
                        null,
                        header.activity.getString(R.string.dialog_question_message),
                        header.activity.getString(R.string.dialog_question_right_button),
                        new DismissDialogListener(header),
                        header.activity.getString(R.string.dialog_question_left_button),
                        new ModeChangeConfirmListener(header, screenId, hasSavedUser)
                );
            }
            else
            {
                header.applyScreenSetting(header.activity, screenId, hasSavedUser);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Opens the exam table, stores the session user's saved pages in savedUsers and returns true
     * only for a non-empty list; an exception gives false. The helper is closed in the finally
     * block.
     */
    public final boolean hasSavedUser()
    {
        try
        {
            itemDb = new ExamDao(activity);
            itemDb.open();
            savedUsers = itemDb.findByUser(SessionUtil.getLongPref("user_Id"));
            if (savedUsers.size() > 0)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            itemDb.helper.close();
        }

        return false;
    }

    /**
     * Saved data is removed first, then the user's app code is set to screenId, and only then does
     * the tutorial screen start and the activity finish. Each database block swallows its own
     * exceptions, so a failed one does not stop the later steps.
     */
    public final void applyScreenSetting(Context context, String screenId, boolean removeSavedUserData)
    {
        if (removeSavedUserData)
        {
            itemDb = new ExamDao(context);
            try
            {
                itemDb.open();
                savedUsers = itemDb.findByUser(SessionUtil.getLongPref("user_Id"));
                // Pages are removed one by one; an exception ends the loop and leaves the
                // remaining pages.
                for (Assignment saved : savedUsers)
                    itemDb.removeExamPage(saved);
            }
            catch (Exception ignored)
            {
            }
            finally
            {
                itemDb.helper.close();
            }

            // Speaking data, the AudioResult folder under the external root and the audio_max
            // preference are cleared only when speaking_flg is "1".
            if ("1".equals(SessionUtil.getStringPref("speaking_flg")))
            {
                speechDb = new SpeakingInfoDao(context);
                try
                {
                    speechDb.open();
                    speechDb.deleteAll();
                }
                catch (Exception e)
                {
                }
                finally
                {
                    if (speechDb != null)
                        speechDb.helper.close();
                }

                File audioDir = new File(FileUtils.getExternalRoot(context), "AudioResult");
                FileUtils.deleteRecursive(audioDir);
                SessionUtil.putStringPref("audio_max", null);
            }
        }

        // Runs even without removal: the stored nickname is written back unchanged with the new
        // app code, and the update's return value is saved as the session member.
        UserDao userDao = new UserDao(context);
        try
        {
            userDao.open();
            UserRecord user = userDao.findById(SessionUtil.getLongPref("user_Id"));
            SessionUtil.saveMember(userDao.updateNickNameAndAppCd(user.userId, user.nickName, screenId), context);
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            userDao.dbHelper.close();
        }

        // Finishes the activity field rather than the context argument; switchMode and
        // ModeChangeConfirmListener both pass that same activity as context.
        Intent intent = new Intent(context, A012TutorialActivity.class);
        context.startActivity(intent);
        activity.finish();
    }

    /**
     * Disables every header control and dims the title with txtLightEnabledColor; enableButtons
     * reverses exactly these changes with txtLightColor.
     */
    public void disableButtons()
    {
        if (backButton != null)
            backButton.setEnabled(false);

        quickMenuLayout.setEnabled(false);
        headerImage.setEnabled(false);
        headerTitle.setTextColor(activity.getResources().getColor(R.color.txtLightEnabledColor));
        headerTitle.setEnabled(false);

        errorNoticeButton.setEnabled(false);
        helpButton.setEnabled(false);
        finishAppButton.setEnabled(false);

        zemiSwitchButton.setEnabled(false);
        moshiSwitchButton.setEnabled(false);
        roomLinkButton.setEnabled(false);
    }

    public void enableButtons()
    {
        if (backButton != null)
            backButton.setEnabled(true);

        quickMenuLayout.setEnabled(true);
        headerImage.setEnabled(true);
        headerTitle.setTextColor(activity.getResources().getColor(R.color.txtLightColor));
        headerTitle.setEnabled(true);

        errorNoticeButton.setEnabled(true);
        helpButton.setEnabled(true);
        finishAppButton.setEnabled(true);

        zemiSwitchButton.setEnabled(true);
        moshiSwitchButton.setEnabled(true);
        roomLinkButton.setEnabled(true);
    }

    /**
     * Uses instanceof, so subclasses of the camera, tutorial and external camera screens also
     * count.
     */
    public final boolean isCameraActivity(Activity activity)
    {
        return activity instanceof A02CameraActivity || activity instanceof A012TutorialActivity
                || activity instanceof A022ExternalCameraActivity;
    }

    /**
     * Like disableButtons but keeps help and finish usable and leaves the switch and room link
     * buttons untouched.
     */
    public void disableButtonsPartial()
    {
        if (backButton != null)
            backButton.setEnabled(false);

        quickMenuLayout.setEnabled(false);
        headerImage.setEnabled(false);
        headerTitle.setTextColor(activity.getResources().getColor(R.color.txtLightEnabledColor));
        headerTitle.setEnabled(false);

        errorNoticeButton.setEnabled(false);
        helpButton.setEnabled(true);
        finishAppButton.setEnabled(true);
    }

    /**
     * Toggles most controls with isEnabled, but the error notice button is disabled either way,
     * the quick menu is toggled only off the Google Play channel, and the switch buttons are left
     * alone. For example setEnabledState(true) on the Google Play channel enables help, finish and
     * room link while the error notice stays off.
     */
    public void setEnabledState(boolean isEnabled)
    {
        if (backButton != null)
            backButton.setEnabled(isEnabled);

        if (!EnumSupport.isGooglePlayChannel())
            quickMenuLayout.setEnabled(isEnabled);

        headerImage.setEnabled(isEnabled);
        headerTitle.setTextColor(activity.getResources().getColor(isEnabled ? R.color.txtLightColor : R.color.txtLightEnabledColor));
        headerTitle.setEnabled(isEnabled);

        errorNoticeButton.setEnabled(false);
        helpButton.setEnabled(isEnabled);
        finishAppButton.setEnabled(isEnabled);

        roomLinkButton.setEnabled(isEnabled);
    }

    /**
     * Disables back, quick menu, image, title, error notice and help for a loading phase while
     * finish stays usable; on the Google Play channel the quick menu is also hidden.
     */
    public void disableForLoading()
    {
        if (backButton != null)
            backButton.setEnabled(false);

        if (EnumSupport.isGooglePlayChannel())
            quickMenuLayout.setVisibility(View.INVISIBLE);

        quickMenuLayout.setEnabled(false);
        headerImage.setEnabled(false);
        // The title keeps the normal txtLightColor here although it is disabled, unlike
        // disableButtons.
        headerTitle.setTextColor(activity.getResources().getColor(R.color.txtLightColor));
        headerTitle.setEnabled(false);
        errorNoticeButton.setEnabled(false);
        helpButton.setEnabled(false);
        finishAppButton.setEnabled(true);
    }

    /**
     * uploadStatus 2 selects the enable drawables, the finish button's disable drawable, the
     * dimmed title colour and a disabled room link; any other value restores the plain drawables.
     * headerType picks the image, so updateBackgrounds(2, "3") gives header_chuzemi_enable, while
     * null or an unknown type gives the kozemi image.
     */
    public void updateBackgrounds(int uploadStatus, String headerType)
    {
        if (uploadStatus == 2)
        {
            if ("2".equals(headerType))
                headerImage.setBackgroundResource(R.drawable.header_shozemi_enable);
            else if ("0".equals(headerType) || "3".equals(headerType))
                headerImage.setBackgroundResource(R.drawable.header_chuzemi_enable);
            else
                headerImage.setBackgroundResource(R.drawable.header_kozemi_enable);

            headerTitle.setTextColor(activity.getResources().getColor(R.color.txtLightEnabledColor));
            helpButton.setBackgroundResource(R.drawable.qabutton_enable);
            errorNoticeButton.setBackgroundResource(R.drawable.errorlistbutton_enable);
            finishAppButton.setBackgroundResource(R.drawable.header_finish_app_disable);
            roomLinkButton.setEnabled(false);
        }
        else
        {
            if ("2".equals(headerType))
                headerImage.setBackgroundResource(R.drawable.header_shozemi);
            else if ("0".equals(headerType) || "3".equals(headerType))
                headerImage.setBackgroundResource(R.drawable.header_chuzemi);
            else
                headerImage.setBackgroundResource(R.drawable.header_kozemi);

            headerTitle.setTextColor(activity.getResources().getColor(R.color.txtLightColor));
            helpButton.setBackgroundResource(R.drawable.qabutton);
            errorNoticeButton.setBackgroundResource(R.drawable.errorlistbutton);
            finishAppButton.setBackgroundResource(R.drawable.header_finish_app_enable);
            roomLinkButton.setEnabled(true);
        }
    }

    /**
     * Restyles only the help and finish buttons, with the same uploadStatus 2 rule as
     * updateBackgrounds.
     */
    public void updateFinishButton(int uploadStatus)
    {
        if (uploadStatus == 2)
        {
            helpButton.setBackgroundResource(R.drawable.qabutton_enable);
            finishAppButton.setBackgroundResource(R.drawable.header_finish_app_disable);
        }
        else
        {
            helpButton.setBackgroundResource(R.drawable.qabutton);
            finishAppButton.setBackgroundResource(R.drawable.header_finish_app_enable);
        }
    }

    /**
     * INVISIBLE keeps each view's space, so the header layout does not shift when these are
     * hidden.
     */
    public void hideTutorialButtons()
    {
        headerImage.setVisibility(View.INVISIBLE);
        headerTitle.setVisibility(View.INVISIBLE);
        moshiSwitchButton.setVisibility(View.INVISIBLE);
        zemiSwitchButton.setVisibility(View.INVISIBLE);
        roomLinkButton.setVisibility(View.INVISIBLE);
    }
}
