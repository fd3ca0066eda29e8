/*
 * Shows a sheet picture that the camera screen has just taken, or a given picture in read-only
 * mode, and lets the user retake it or confirm it. On confirm it records the sheet in the local
 * exam database and then opens the next screen. onPermissionsReady picks a layout from the channel
 * and the app_Cd preference, reads file names from CameraFinder's static lists, derives the image
 * and zip paths, loads the image and looks up a label. Confirming copies the binary image to its
 * plain name and runs SubmitTask: its background step writes the row and its UI step opens the
 * following screen. ErrorReporter's static subject, sheet and page fields are set before each
 * event report so that the report carries them.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.util.AppUtils;
import app.support.EnumSupport;

import app.dortalio.ui.CameraRetryListener;
import app.dortalio.ui.SessionCheckActivity;
import app.db.dao.ExamDao;
import app.exam.db.ExamStore;
import app.answer.submit.QuickMenuHeader;
import app.errorreport.ErrorReporter;
import app.camera.util.AnalyticsReporter;
import app.camera.util.BitmapCache;
import app.camera.util.CameraFeatures;
import app.camera.util.DeviceConfig;
import app.camera.util.DialogUtils;
import app.camera.util.ImageTransform;
import app.camera.util.SessionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;
import jp.ne.norvivel.chui.dortalio.camera.customUI.view.RubyTextView;

public class A03PreviewScreenActivity extends SessionCheckActivity implements View.OnClickListener
{
    /**
     * 1 until the retake prompt sets it to 3; the pause and back handlers report different event
     * codes when it is 2 or 3.
     */
    public int mode = 1;
	public Button okButton = null;
	public Button retakeButton = null;

    public QuickMenuHeader statusReporter;
    public TextView userNameText;
    public ExamDao dbHelper = null;
    public SQLiteDatabase database;
	public String examCode = "";
	/**
	 * Label shown under the picture; loadSavedAnswer reads it from a database, or setPaths takes
	 * it from the intent's subject name, and it is passed to saveAnswer as the teacherName
	 * argument.
	 */
	public String savedAnswer;
	public String zipPath;
	public String imagePath;
	public String secondaryImagePath;
	public String answerImagePath;
	public String fullImagePath;
	public String imageFileName;
	public String appCode;
    public LinearLayout previewButtonLayout;
    public LinearLayout previewBackLayout;
	public Boolean retakeEnabled = true;
	public ImageView examImageView = null;
	public String subjectCode;
	public String subjectName;
	public boolean readOnly = false;
    public String answerFileName;
    public String sectionCode;
    public String sectionIndex;
    /**
     * Starts true so that the OK button does nothing until onPermissionsReady has wired the
     * buttons. The first accepted OK tap sets it back to true, so any later taps are ignored.
     */
    public boolean okPending = true;
    /**
     * Set by saveAnswer on the background thread and read in SubmitTask.onPostExecute, which
     * passes it to the submission screen.
     */
    public boolean maxPapersReached = false;

    public ProgressDialog progressDialog;

    public boolean errorShown = false;
    /**
     * 0 or 1, written in SubmitTask.doInBackground and read in onPostExecute to decide whether the
     * "Override" extra is added.
     */
    public int overrideFlag;

	@Override
	public void onPermissionsReady(Bundle state)
	{
		// Without a member code nothing is set up, so fields such as statusReporter stay null;
		// onWindowFocusChanged makes the same check before it uses them.
		if (SessionUtil.getStringPref("mem_Code") == null) {
			return;
		}

        // The Google Play channel uses its own layout, whose info banner text and colour depend on
        // app_Cd "3" and the speaking flag. Other channels choose between two layouts by app_Cd.
        if(EnumSupport.isGooglePlayChannel()) {
            setContentView(R.layout.a03_preview_screen_chu_device);
            if("3".equals(SessionUtil.getStringPref("app_Cd"))){
                TextView chudeviceinfo = (TextView)findViewById(R.id.txtChuDeviceInfo);
                if("1".equals(SessionUtil.getStringPref("speaking_flg"))){
                    chudeviceinfo.setText(R.string.a03_overlay_info_chu_device_chumoshi_speaking);
                }else{
                    chudeviceinfo.setText(R.string.a03_overlay_info_chu_device_chumoshi);
                }
                chudeviceinfo.setBackgroundResource(R.color.headerBarChumoshi);
            } else {
                TextView chudeviceinfo = (TextView)findViewById(R.id.txtChuDeviceInfo);
                chudeviceinfo.setText(R.string.a03_overlay_info_chu_device);
                chudeviceinfo.setBackgroundResource(R.color.headerBarChuzemi);
            }
        } else {
            if("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                setContentView(R.layout.a03_preview_screen_shozemi);
            } else {
                setContentView(R.layout.a03_preview_screen);
            }
        }
        SessionUtil.saveScreenId(this, "A03");
		
		try
		{
			retakeButton = (Button)findViewById(R.id.btnRetake);
			retakeButton.setOnClickListener(this);
			okButton = (Button)findViewById(R.id.btnOK);
			okButton.setOnClickListener(this);
            // The buttons can be used from here on, so OK taps are no longer ignored.
            okPending = false;

            ImageButton btnZoom = (ImageButton) findViewById(R.id.imageView2);
            if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                okButton.setBackgroundResource(R.drawable.btn_orange);
                btnZoom.setBackgroundResource(R.drawable.btn_shozemi_zoom);
                okButton.setPadding(okButton.getPaddingLeft(), okButton.getPaddingTop(), okButton.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.small_btn_padding_btm));
            } else if ("0".equals(SessionUtil.getStringPref("app_Cd"))) {
                okButton.setBackgroundResource(R.drawable.btn_green);
                btnZoom.setBackgroundResource(R.drawable.btn_middle_zoom);
            } else if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
                okButton.setBackgroundResource(R.drawable.btn_purple);
                btnZoom.setBackgroundResource(R.drawable.btn_middle_moshi_zoom);
                // For app_Cd "3" the image view is looked up early so it can be given full width
                // and wrapped height; the null check further down then skips a second lookup.
                examImageView = (ImageView) findViewById(R.id.imgExam);
                FrameLayout.LayoutParams lp_imgExam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                examImageView.setLayoutParams(lp_imgExam);
            } else if ("1".equals(SessionUtil.getStringPref("app_Cd"))) {
                okButton.setBackgroundResource(R.drawable.btn_blue);
                btnZoom.setBackgroundResource(R.drawable.btn_hight_zoom);
            }
			
			previewButtonLayout = (LinearLayout)findViewById(R.id.lnPreviewbutton);
			previewBackLayout = (LinearLayout)findViewById(R.id.lnPreviewBack);
            SessionUtil.showHeader(this);
			userNameText = (TextView)findViewById(R.id.tvUserName);

            if(examImageView==null)
                examImageView = (ImageView)findViewById(R.id.imgExam);
            examImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // openImageViewer sets DeviceConfig.isPremium, so while it is true, taps on
                    // the picture do not open another viewer.
                    if(!DeviceConfig.isPremium)
                        openImageViewer();
                }
            });

			Intent intent = getIntent();
			imagePath = intent.getStringExtra("pathImage");
			readOnly = intent.getBooleanExtra("isReadOnly", false);
			subjectName = intent.getStringExtra("SUBJECT_NAME");
			subjectCode = intent.getStringExtra("SUBJECT_CODE");
			if(!readOnly)
			{
                previewButtonLayout.setVisibility(View.VISIBLE);
                previewBackLayout.setVisibility(View.GONE);
				// Paths must be derived before loadImage, which reads imagePath or
				// answerImagePath. All of this branch needs index 0 of CameraFinder's
				// fileNamesSheet, fileNamesStitching, fileNamesAnswer and fileNamesPages lists; an
				// empty list throws into the catch below.
				initImagePaths();
				loadImage();

				examCode = CameraFinder.fileNamesStitching.get(0);
                answerFileName = CameraFinder.fileNamesAnswer.get(0);
	            String app_Cd = SessionUtil.getStringPref("app_Cd");
	            if("2".equals(app_Cd)){
	                appCode = DeviceConfig.PaperKind.SHOZEMI.codeText;
	            } else if("0".equals(app_Cd)){
	                appCode = "0";
	            } else if("3".equals(app_Cd)){
	                appCode = "3";
	            }
	            else{
	                appCode = "1";
	            }
                // The page name is split into two one-character parts, so "B2" gives section "B"
                // and index "2". A page name shorter than two characters throws.
                sectionCode = CameraFinder.fileNamesPages.get(0).substring(0, 1);
                sectionIndex = CameraFinder.fileNamesPages.get(0).substring(1, 2);
	            loadSavedAnswer();
	            // Runs after loadSavedAnswer, so for a subject passed in the intent, setPaths
	            // replaces the looked-up examCode and label with the intent's values.
	            setPaths();
	        }
			else
			{
				// Read-only mode has only the given picture; loadImage reads answerImagePath when speaking is required.
				answerImagePath = imagePath;
				loadImage();
	            loadSavedAnswer();
                previewButtonLayout.setVisibility(View.GONE);
                previewBackLayout.setVisibility(View.GONE);
	        }

            statusReporter = new QuickMenuHeader(this, SessionUtil.getStringPref("app_Cd"));

            // Integer.toHexString of an opaque ARGB colour gives eight digits, and dropping the
            // first two leaves RRGGBB. For example, 0xFFCC0000 becomes "ffcc0000" and then
            // "cc0000", which is inserted into both comment strings.
            if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
                int getColor = getResources().getColor(R.color.txtRedColor);
                String hexColor = Integer.toHexString(getColor);
                String html_text = hexColor.substring(2, hexColor.length());
                RubyTextView text1 = (RubyTextView)findViewById(R.id.comment1);
                text1.setText(getString(R.string.a03_comment_text_shozemi1, html_text));
                RubyTextView text2 = (RubyTextView)findViewById(R.id.comment2);
                text2.setText(getString(R.string.a03_comment_text_shozemi2, html_text));
            }
		}
		catch(Exception localException)
		{
			// Any exception during setup ends here. The single dialog button reports A0312 and
			// returns to the camera screen, and the method returns so that no event report,
			// progress dialog or error overlay is set up.
			DialogUtils.showAlert(this, "", "画像の取得に失敗しました。", "撮り直す", new DialogInterface.OnClickListener(){
                @Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt)
				{
                    ErrorReporter.report(A03PreviewScreenActivity.this, ErrorReporter.EventCode.A0312.ordinal(), 0, 0);
					Intent i = new Intent(A03PreviewScreenActivity.this, A02CameraActivity.class);
					startActivity(i);
					finish();
				}
			});
			return;
		}

        // Context attached to the following event reports
        ErrorReporter.subjectCode = null;
        // These report fields take CameraFinder's exam code before examCode is replaced by an
        // intent-supplied subject code just below. In read-only mode examCode is still the empty
        // string here.
        ErrorReporter.subjectCode = examCode;
        ErrorReporter.sheetId = null;
        ErrorReporter.sheetId = answerFileName;
        ErrorReporter.pageNo = null;
        ErrorReporter.pageNo = sectionCode + sectionIndex;
        if (subjectCode != null) {
            examCode = subjectCode;
        }
        ErrorReporter.report(A03PreviewScreenActivity.this, ErrorReporter.EventCode.A031.ordinal(), 0, 0);

		// Created here but shown only by SubmitTask.onPreExecute, so submitPreview must not run
		// before this point.
		progressDialog = new ProgressDialog(this);

        if(EnumSupport.isGooglePlayChannel()) {
            Intent intent = getIntent();
            String errorCode = intent.getStringExtra("chu_device_preview_error_code");
            String errorButton = intent.getStringExtra("chu_device_preview_error_dialog_button_label");
            int errorDialog = intent.getIntExtra("chu_device_preview_error_dialog_type", -1);

            // The error overlay is used only when all three intent extras are present. It hides
            // the banner, picture and label, disables both buttons and leaves the dialog button to
            // CameraRetryListener. Setting errorShown also stops the corner rings from being
            // drawn.
            if (!(TextUtils.isEmpty(errorCode) || TextUtils.isEmpty(errorButton) || errorDialog==-1)) {
                ErrorReporter.subjectCode = examCode;
                ErrorReporter.sheetId = answerFileName;
                ErrorReporter.pageNo = sectionCode + sectionIndex;
                ErrorReporter.report(A03PreviewScreenActivity.this, ErrorReporter.EventCode.A0351.ordinal(), 0, 0);
                errorShown = true;
                TextView chudeviceinfo = (TextView) findViewById(R.id.txtChuDeviceInfo);
                if (chudeviceinfo != null) {
                    chudeviceinfo.setVisibility(View.GONE);
                }
                findViewById(R.id.imgExam).setVisibility(View.INVISIBLE);
                findViewById(R.id.tvUserName).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnRetake).setEnabled(false);
                findViewById(R.id.btnOK).setEnabled(false);
                DialogUtils.showAlert(this, null, errorCode, errorButton, new CameraRetryListener(this, errorDialog));
            }
        } else {
            Intent intent = getIntent();
            boolean blackbeltFlag = "1".equals(intent.getStringExtra("preview_black_belt_flag"));
            // Only for the kind whose code equals SHOZEMI's codeText and only when the intent flag
            // is "1". The event is reported and sent to analytics, and a dismiss-only dialog is
            // shown.
            if (blackbeltFlag && DeviceConfig.PaperKind.SHOZEMI.codeText.equals(appCode)) {
                ErrorReporter.subjectCode = examCode;
                ErrorReporter.sheetId = answerFileName;
                ErrorReporter.pageNo = sectionCode + sectionIndex;
                ErrorReporter.report(A03PreviewScreenActivity.this, ErrorReporter.EventCode.A0341.ordinal(), 0, 0);
                AnalyticsReporter reporter = new AnalyticsReporter(this);
                reporter.sendScreenEvent(AnalyticsReporter.getScreenName(this), "upsideAnswerPaperBlackArea", "", 0L);
                DialogUtils.showAlert(this, null,
                        getString(R.string.a03_black_belt_text),
                        getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }

            // For the same kind the white-out hint is shown only when the intent's flag is "1";
            // otherwise it is removed from the layout.
            if (DeviceConfig.PaperKind.SHOZEMI.codeText.equals(appCode)){
                ErrorReporter.subjectCode = examCode;
                ErrorReporter.sheetId = answerFileName;
                ErrorReporter.pageNo = sectionCode + sectionIndex;
                ErrorReporter.report(A03PreviewScreenActivity.this, ErrorReporter.EventCode.A0331.ordinal(), 0, 0);
                String whiteout_flag = intent.getStringExtra("preview_may_white_out_flag");
                boolean whiteoutFlag = "1".equals(whiteout_flag);
                View v = findViewById(R.id.txtOverInfoWhiteOutCheck);
                v.setVisibility(whiteoutFlag ? View.VISIBLE : View.GONE);
            }
        }
	}
	
	/**
	 * If an intent subject is present its name is shown as is; otherwise the label comes from the
	 * database chosen by appCode. Each branch opens the store only if its file exists, so a
	 * missing file leaves the label as the layout set it. A null or empty lookup result clears the
	 * label. The database field keeps the handle after the store is closed.
	 */
	public final void loadSavedAnswer()
	{
		if (subjectCode != null)
			userNameText.setText(subjectName);
		else{
            // A null appCode, as in read-only mode, fails each of these tests and falls to the
            // final branch, which uses store "1".
            if("2".equals(this.appCode))
			{
				ExamStore dataBaseHelper = AppUtils.openDatabase(this, "2");
				if(dataBaseHelper.isFileAvailable())
				{
					dataBaseHelper.open();
					database = dataBaseHelper.getDatabase();
					// Only this branch looks up by sheet and passes null as the second argument;
					// the others call a two-argument lookup.
					this.savedAnswer = dataBaseHelper.getTangenNameBySheet(examCode, null, database);
					if(this.savedAnswer != null && !this.savedAnswer.equals(""))
						userNameText.setText(this.savedAnswer);
					else
						userNameText.setText("");
					dataBaseHelper.close();
				}
			}else if ("0".equals(this.appCode)) {
                ExamStore dataBaseHelper = AppUtils.openDatabase(this, "0");
                if (dataBaseHelper.isFileAvailable()) {
                    dataBaseHelper.open();
                    database = dataBaseHelper.getDatabase();
                    this.savedAnswer = dataBaseHelper.getNorvivelTangenName(examCode, database);
                    if (this.savedAnswer != null && !this.savedAnswer.equals(""))
                        userNameText.setText(this.savedAnswer);
                    else
                        userNameText.setText("");
                    dataBaseHelper.close();
                }
            }else if ("3".equals(this.appCode)) {
                ExamStore dataBaseHelper = AppUtils.openDatabase(this, "3");
                if (dataBaseHelper.isFileAvailable()) {
                    dataBaseHelper.open();
                    database = dataBaseHelper.getDatabase();
                    this.savedAnswer = dataBaseHelper.getTangenName(examCode, database);
                    if (this.savedAnswer != null && !this.savedAnswer.equals(""))
                        userNameText.setText(this.savedAnswer);
                    else
                        userNameText.setText("");
                    dataBaseHelper.close();
                }
            }
            else{
				ExamStore dataBaseHelper1 = AppUtils.openDatabase(this, "1");
				if(dataBaseHelper1.isFileAvailable())
				{
					dataBaseHelper1.open();
					database = dataBaseHelper1.getDatabase();
					this.savedAnswer = dataBaseHelper1.getNorvivelTangenName(examCode, database);
					if(this.savedAnswer != null && !this.savedAnswer.equals(""))
						userNameText.setText(this.savedAnswer);
					else{
						userNameText.setText("");
					}
					dataBaseHelper1.close();
				}
			}
		}
	}
	
	/**
	 * Derives every path from the first sheet name by text replacement. For example, with
	 * "/x/s.png": app_Cd "2" gives imagePath "/x/s_binary.jpg", fullImagePath "/x/s.png" and
	 * imageFileName "/x/s". app_Cd "3" also gives answerImagePath "/x/s_answer.jpg", and its
	 * secondary path depends on the speaking flag. Any other code gives "/x/s_binary.png" for both
	 * the image and the secondary path. Only the "3" branch sets answerImagePath.
	 */
	public final void initImagePaths()
	{
		if ("2".equals(SessionUtil.getStringPref("app_Cd"))) {
			imagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "_binary") + ".jpg";
			secondaryImagePath = "";
			fullImagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + ".png";
			imageFileName = CameraFinder.fileNamesSheet.get(0).replace(".png", "");
		} else if ("3".equals(SessionUtil.getStringPref("app_Cd"))) {
            if("1".equals(SessionUtil.getStringPref("speaking_flg"))){
                imagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_binary.png";
                secondaryImagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_binary.png";
            }else{
                imagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "_binary") + ".jpg";
                secondaryImagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", ".tiff");
            }
            answerImagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "_answer") + ".jpg";
            fullImagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + ".png";
            imageFileName = CameraFinder.fileNamesSheet.get(0).replace(".png", "");
        } else {
            imagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_binary.png";
            secondaryImagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + "_binary.png";
            fullImagePath = CameraFinder.fileNamesSheet.get(0).replace(".png", "") + ".png";
            imageFileName = CameraFinder.fileNamesSheet.get(0).replace(".png", "");
        }
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Dismissing here keeps a shown dialog from outliving the activity; the field is cleared
		// so that onPostExecute skips it.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Chooses the picture to show and puts it into examImageView. On the Google Play channel the
	 * answer image is used when speaking is required and app_Cd is not "0"; otherwise imagePath is
	 * used. Other channels decode the file straight into the view. Exceptions are only printed,
	 * and the finally block always clears examImageView, so later code must find the view by id.
	 */
	public void loadImage()
	{
		try
		{
            if(EnumSupport.isGooglePlayChannel()) {
                String path = null;
                boolean isSpeakingFromResponse = CameraFeatures.isSpeakingRequired();
                if ("0".equals(SessionUtil.getStringPref("app_Cd")) || !isSpeakingFromResponse) {
                    path = imagePath;
                } else {
                    path = answerImagePath;
                }
                BitmapCache.loadBitmap(path);

                // Corner rings are added only for app_Cd "3" without the speaking flag. Their
                // positions depend on the image view's measured size, so they are computed in a
                // one-time global-layout callback.
                if ("3".equals(SessionUtil.getStringPref("app_Cd"))
                        && !"1".equals(SessionUtil.getStringPref("speaking_flg"))) {
                    examImageView.setBackgroundColor(Color.GRAY);
                    examImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ImageView examImageView = (ImageView) findViewById(R.id.imgExam);
                            final FrameLayout exPreview = (FrameLayout) findViewById(R.id.fmExamPreview);
                            if (examImageView == null || exPreview == null) {
                                return;
                            }
                            // The listener removes itself so the rings are added once, even though
                            // adding them causes further layout passes.
                            examImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // Do not draw rings if an error happened already
                            if (errorShown) {
                                return;
                            }

                            String papersKind = SessionUtil.getStringPref("app_Cd");
                            FrameLayout parent = exPreview;
                            ImageView child = examImageView;
                            int ringColor = Color.argb(255, 255, 0, 255);
                            int index = parent.indexOfChild(child);
                            View imageView = parent.getChildAt(index);
                            if (imageView != null) {
                                DeviceConfig.PaperSize paper = DeviceConfig.PaperSize.fromKozaCode(papersKind);

                                // Fits the paper's full size inside the view while keeping its
                                // aspect ratio. Corners are fractions of that fitted size, and
                                // each becomes a box of the paper border size centred on the
                                // corner. The border height is also scaled by the fitted width.
                                Size size = ImageTransform.fitInside(paper.fullSize, new Size(imageView.getWidth(), imageView.getHeight()));
                                PointF[] paperCorners = paper.corners;
                                RectF[] calculatedLoc = new RectF[paperCorners.length];
                                float borderWidth = paper.borderSize.getWidth() * size.getWidth() * 0.5f;
                                float borderHeight = paper.borderSize.getHeight() * size.getWidth() * 0.5f;
                                for (int i = 0; i < paperCorners.length; i++) {
                                    PointF scaled = new PointF(paperCorners[i].x * size.getWidth(), paperCorners[i].y * size.getHeight());
                                    calculatedLoc[i] = new RectF(scaled.x - borderWidth, scaled.y - borderHeight, scaled.x + borderWidth, scaled.y + borderHeight);
                                }
                                // Centres the fitted paper in the view. For example, a 1000x800
                                // view holding a 600x800 fitted paper gives offsetX 200 and
                                // offsetY 0; the view's own left and top margins are then added.
                                int offsetX = (imageView.getWidth() - size.getWidth()) / 2;
                                int offsetY = (imageView.getHeight() - size.getHeight()) / 2;
                                FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                                // Include the image view's own margins in the offset
                                offsetX += lparams.leftMargin;
                                offsetY += lparams.topMargin;
                                for (int i = 0; i < calculatedLoc.length; i++) {
                                    Rect rr = new Rect();
                                    calculatedLoc[i].round(rr);
                                    // Extends each box by 1.3 times its width, halved. A 40-pixel
                                    // box gives round(52)/2 = 26. For kind "3" only the two sides
                                    // named by the corner index grow outward. Otherwise all four
                                    // sides grow by 26, giving a 92-pixel box.
                                    int ringWidth = Math.round(rr.width() * 1.3f) / 2;
                                    if ("3".equals(papersKind)) {
                                        switch (i) {
                                            case 0:
                                                rr.right += ringWidth; //右下
                                                rr.bottom += ringWidth;
                                                break;
                                            case 1:
                                                rr.right += ringWidth; //右上
                                                rr.top -= ringWidth;
                                                break;
                                            case 3:
                                                rr.left -= ringWidth; //左下
                                                rr.bottom += ringWidth;
                                                break;
                                            case 2:
                                                rr.left -= ringWidth; //左上
                                                rr.top -= ringWidth;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        rr.inset(-ringWidth, -ringWidth);
                                    }
                                    View ring = new View(A03PreviewScreenActivity.this);
                                    GradientDrawable gd = new GradientDrawable();
                                    gd.setColor(Color.TRANSPARENT); // Changes this drawbale to use a single color instead of a gradient
                                    gd.setStroke(3, ringColor);
                                    ring.setBackground(gd);

                                    FrameLayout.LayoutParams ringLayout = new FrameLayout.LayoutParams(rr.width(), rr.height());
                                    ringLayout.topMargin = offsetY + rr.top;
                                    ringLayout.leftMargin = offsetX + rr.left;
                                    // Inserting at index + 1 places each ring just above the
                                    // picture in the FrameLayout's drawing order. Its margins
                                    // place it in the parent's coordinates.
                                    parent.addView(ring, index + 1, ringLayout);
                                }
                            }
                        }
                    });
                }
                // Runs as soon as loadBitmap returns; only the rings wait for layout.
                BitmapCache.showCachedBitmap(examImageView);
            }
			else if (CameraFeatures.isSpeakingRequired())
            {
                // The last argument is 3 only when the screen density is exactly 2, and 4
                // otherwise.
                if(getResources().getDisplayMetrics().density == 2)
                    ImageTransform.loadImageIntoView(answerImagePath, examImageView, 3);
                else
                    ImageTransform.loadImageIntoView(answerImagePath, examImageView, 4);
            }
            else
            {
                if(getResources().getDisplayMetrics().density == 2)
                    ImageTransform.loadImageIntoView(imagePath, examImageView, 3);
                else
                    ImageTransform.loadImageIntoView(imagePath, examImageView, 4);
            }
		}
		catch(Exception localException)
		{
			localException.printStackTrace();
		}
        finally
        {
            examImageView = null;
        }
	}
	
	public void showViewImage(View view)
	{
        if(!DeviceConfig.isPremium)
		    openImageViewer();
	}

    public void openImageViewer()
    {
        // The flag is set before the viewer starts, and both image click paths check it, so a
        // quick second tap does not open the viewer twice. It is a static field shared with other
        // screens.
        DeviceConfig.isPremium = true;
        Intent intent = new Intent(this, ViewImageActivity.class);
		// Shows the same file that loadImage chose on the non-Google Play path: the answer image
		// when speaking is required.
		intent.putExtra("pathImage", CameraFeatures.isSpeakingRequired() ? answerImagePath : imagePath);
        startActivityForResult(intent, 2);
	}

	@Override
	public void openActivity(Class<?> clazz)
	{
		// Every screen change here finishes this activity, and the finish override below releases
		// the cached bitmap.
		Intent intent = new Intent(this, clazz);
		startActivity(intent);
		finish();
	}

    @Override
    public void finish() {
        // Clears the bitmap cache on every finish path, including openActivity, SubmitTask and the
        // retry dialogs.
        BitmapCache.clearCache();
        super.finish();
    }

    public void handlerA04Screen(View view)
	{
		openActivity(A04SubmissionActivity.class);
	}
	
	@Override
	public void onClick(View view)
	{
		try
		{
            if (view == retakeButton)
                confirmRetake();
            else if (view == okButton && !okPending) {
                okPending = true;
                submitPreview();
            }
        }
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
	}
	
	/**
	 * Sets the report context and reports the confirm event, then, when not read-only, copies the
	 * binary image to the name without "_binary" and starts SubmitTask. For example,
	 * "/x/s_binary.jpg" is copied to "/x/s.jpg". For the default kind the destination equals
	 * fullImagePath, so the binary image replaces the original PNG. If the source is missing, the
	 * copy is skipped but the task still runs. In read-only mode it goes straight to the
	 * submission screen.
	 */
	public void submitPreview() {
        ErrorReporter.subjectCode = null;
        ErrorReporter.subjectCode = examCode;
        ErrorReporter.sheetId = null;
        ErrorReporter.sheetId = answerFileName;
        ErrorReporter.pageNo = null;
        ErrorReporter.pageNo = sectionCode + sectionIndex;
        if (subjectCode != null) {
            examCode = subjectCode;
        }
        ErrorReporter.report(A03PreviewScreenActivity.this, ErrorReporter.EventCode.A033.ordinal(), 0, 0);
		try
		{
			if(!readOnly)
			{
				try
				{
					File source = new File(imagePath);
					File destination = new File(imagePath.replace("_binary", ""));
					FileChannel src = null;
					FileChannel dst = null;
					if(source.exists())
					{
						src = new FileInputStream(source).getChannel();
						dst = new FileOutputStream(destination).getChannel();
						try
						{
							// The channels are closed in the finally block even if the transfer
							// throws. Such an exception is caught below, so SubmitTask would not
							// start.
							src.transferTo(0L, src.size(), dst);
						}
						finally
						{
							if(src != null)
								src.close();
							if(dst != null)
								dst.close();
						}
					}
					new SubmitTask().execute("");
				}
				catch(Exception localException4)
				{
					localException4.printStackTrace();
				}
			}
			else
				openActivity(A04SubmissionActivity.class);
		}
		catch (Exception localException1)
		{
			throw localException1;
		}
	}
	
	/**
	 * Runs the database save off the UI thread. onPreExecute shows the modal progress dialog;
	 * doInBackground computes overrideFlag and calls saveAnswer; onPostExecute, back on the UI
	 * thread, dismisses the dialog and opens the web view screen when the speaking flag is "1", or
	 * otherwise the submission screen, then finishes.
	 */
	public class SubmitTask extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPostExecute(String result)
		{
			// onDestroy dismisses and clears the dialog when the screen goes before the save ends.
			if (progressDialog != null)
				progressDialog.dismiss();

            super.onPostExecute(result);

            if("1".equals(SessionUtil.getStringPref("speaking_flg"))){
                startActivityForResult(new Intent(A03PreviewScreenActivity.this, A010WebViewActivity.class), 0);
                finish();
            }else{
                String path = null;
                Object objLocal;
                // The "Override" extra is added only when the page count in doInBackground was
                // non-zero. MaxPapers is always sent.
                if (overrideFlag == 1) path = "Override";
                objLocal = new Intent(A03PreviewScreenActivity.this, A04SubmissionActivity.class);
                if (path != null) ((Intent) objLocal).putExtra("Override", path);
                ((Intent) objLocal).putExtra("MaxPapers", maxPapersReached);
                startActivity((Intent) objLocal);
                finish();
            }
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
            progressDialog.setTitle("処理中");
            progressDialog.setMessage("しばらくお待ちください...");
			// Style 0 is ProgressDialog.STYLE_SPINNER. The dialog can't be cancelled, so it stays
			// until onPostExecute or onDestroy dismisses it.
			progressDialog.setProgressStyle(0);
			progressDialog.setCancelable(false);
            progressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(String... values)
		{
			super.onProgressUpdate(values);
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
                // The count must be taken before saveAnswer inserts the new row. Any non-zero
                // result, positive or negative, becomes 1. If either call throws, the exception is
                // only printed, and onPostExecute still moves on.
                overrideFlag = countSavedAnswers(examCode, sectionCode) == 0 ? 0 : 1;
				saveAnswer(examCode, savedAnswer, zipPath, imageFileName, "3", appCode,
                            answerFileName, sectionCode, sectionIndex, 0);
			}
			catch (Exception localException)
			{
				localException.printStackTrace();
			}
			return null;
		}
	}

    /**
     * Returns whatever deleteExamPage reports for this exam, page and user. The helper is closed
     * in finally whether or not the call throws.
     */
    public int countSavedAnswers(String examCode, String page){
        try {
            dbHelper = new ExamDao(this);
            dbHelper.open();
            return dbHelper.deleteExamPage(examCode, page, SessionUtil.getLongPref("user_Id"));
        } finally {
            dbHelper.helper.close();
        }
    }

    /**
     * The limit is 3 distinct entries for app_Cd "2", 5 for "3" and 10 otherwise. Above the limit,
     * nothing is inserted and maxPapersReached is set. At the limit, the row is inserted only if
     * the user already has rows for this examCode. For example, with app_Cd "3" and five stored
     * codes, a repeat code is saved but a new one sets the flag. Below the limit, the row is
     * always inserted.
     */
    public void saveAnswer(String examCode, String teacherName,
                           String zipPath, String zipName, String saveMode,
                           String appCode, String answerFileName, String sectionCode, String sectionIndex, int overrideFlag) {
        try {
            dbHelper = new ExamDao(this);
            dbHelper.open();

            int maxPapersCount = dbHelper.countDistinctKadai(SessionUtil.getLongPref("user_Id"));

            int maxPapers = 10;
            if("2".equals(SessionUtil.getStringPref("app_Cd"))){
                maxPapers = 3;
            } else if("3".equals(SessionUtil.getStringPref("app_Cd"))){
                maxPapers = 5;
            }
            if(maxPapersCount>maxPapers){
                // Run out of paper slots
                maxPapersReached = true;
                return;
            }
            if(maxPapersCount==maxPapers){
                // Check if it's the same as one of the papers in db
                ArrayList<?> map = (ArrayList<?>) dbHelper.findByUserAndKadai(SessionUtil.getLongPref("user_Id"), examCode);
                if(map.size()>0) {
                    dbHelper.insertExam(examCode, teacherName, zipPath, zipName, SessionUtil.getStringPref("mem_Code"), 1,
                            SessionUtil.getLongPref("user_Id"), saveMode, appCode, answerFileName, sectionCode, sectionIndex, overrideFlag);
                }
                else {
                    // Run out of paper slots
                    maxPapersReached = true;
                }
                return;
            }
            dbHelper.insertExam(examCode, teacherName, zipPath, zipName, SessionUtil.getStringPref("mem_Code"), 1,
                    SessionUtil.getLongPref("user_Id"), saveMode, appCode, answerFileName, sectionCode, sectionIndex, overrideFlag);
        } finally {
            dbHelper.helper.close();
        }
	}
	
	public final void setPaths()
	{
		// Keeps only the part after the last slash, so "/x/s" becomes "s". zipPath swaps the
		// sheet's ".png" for ".zip".
		imageFileName = imageFileName.substring(imageFileName.lastIndexOf("/") + 1, imageFileName.length());
		zipPath = CameraFinder.fileNamesSheet.get(0).replace(".png", ".zip");
		if (subjectCode != null)
		{
			examCode = subjectCode;
			savedAnswer = subjectName;
		}
	}
	
	/**
	 * Reports the retake event, sets mode 3 and shows a two-button confirm dialog. retakeEnabled
	 * is cleared after the dialog is shown, so further taps do nothing until one of its buttons
	 * sets it back to true. The left button only dismisses the dialog; the right one returns to
	 * the camera screen and finishes.
	 */
	public void confirmRetake()
	{
		if (retakeEnabled)
		{
            ErrorReporter.subjectCode = null;
            ErrorReporter.subjectCode = examCode;
            ErrorReporter.sheetId = null;
            ErrorReporter.sheetId = answerFileName;
            ErrorReporter.pageNo = null;
            ErrorReporter.pageNo = sectionCode + sectionIndex;
            if (subjectCode != null) {
                examCode = subjectCode;
            }
            ErrorReporter.report(A03PreviewScreenActivity.this, ErrorReporter.EventCode.A032.ordinal(), 0, 0);
			try
			{
				mode = 3;
                ErrorReporter.report(A03PreviewScreenActivity.this, ErrorReporter.EventCode.A0311.ordinal(), 0, 0);
                DialogUtils.showConfirm(this, null,
                        getString(R.string.d02_a03_01_content),
                        getString(R.string.d02_a03_01_btn_left),
						new DialogInterface.OnClickListener() {

                            @Override
							public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
							{
                                ErrorReporter.report(A03PreviewScreenActivity.this, ErrorReporter.EventCode.A0313.ordinal(), 0, 0);
								paramAnonymousDialogInterface.dismiss();
								retakeEnabled = true;
							}

						}, getString(R.string.d02_a03_01_btn_right),
						new DialogInterface.OnClickListener() {

                            @Override
							public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
							{
								retakeEnabled = true;
								paramAnonymousDialogInterface.dismiss();
                                ErrorReporter.report(A03PreviewScreenActivity.this, ErrorReporter.EventCode.A0312.ordinal(), 0, 0);
								startActivity(new Intent(A03PreviewScreenActivity.this, A02CameraActivity.class));
								finish();
							}

						});
				retakeEnabled = false;
			}
			catch (Exception localException)
			{
				throw localException;
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
        // Skips the header update until permissions are granted and a member code exists, matching
        // the early return in onPermissionsReady.
        if(!getMissingPermissions().isEmpty() || SessionUtil.getStringPref("mem_Code") == null)
            return;

        if (statusReporter != null)
			statusReporter.updateBackgrounds(!hasFocus ? 2 : 1, SessionUtil.getStringPref("app_Cd"));
    }
	
	@Override
	public void onPermissionsPaused()
	{
        // A pause is reported only when the whole app goes to the background; the code depends on
        // whether the retake prompt set the mode. The session receiver is unregistered on every
        // pause.
        if (SessionUtil.isAppInBackground(this))
		{
            if(this.mode==2 || this.mode==3) {
                ErrorReporter.report(A03PreviewScreenActivity.this, ErrorReporter.EventCode.A0315.ordinal(), 0, 0);
            } else
                ErrorReporter.report(A03PreviewScreenActivity.this, ErrorReporter.EventCode.A035.ordinal(), 0, 0);
		}
		unregisterReceiver(sessionReceiver);
	}

	@Override
	public void onBackPressed()
	{
        // In read-only mode it opens the submission screen and finishes, and then still reports
        // the back event below. The superclass back handling is not called.
        if(this.readOnly){
            startActivity(new Intent(this, A04SubmissionActivity.class));
            finish();
        }
        if(this.mode==2 || this.mode==3) {
            ErrorReporter.report(A03PreviewScreenActivity.this, ErrorReporter.EventCode.A0314.ordinal(), 0, 0);
        } else
            ErrorReporter.report(A03PreviewScreenActivity.this, ErrorReporter.EventCode.A034.ordinal(), 0, 0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The Home key is reported and consumed. A long-press Menu is consumed after the
		// superclass has seen it; every other key keeps the superclass result.
		if (keyCode == KeyEvent.KEYCODE_HOME)
		{
            ErrorReporter.report(A03PreviewScreenActivity.this, ErrorReporter.EventCode.A035.ordinal(), 0, 0);
			return true;
		}
		boolean onKeyDown = super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
			return true;
		return onKeyDown;
	}
	
}
