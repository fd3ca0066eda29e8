/*
 * Lets the user check and correct a 16-character code read by OCR before it is submitted. onCreate
 * pads the "OCROK" extra to 16 characters, fills the cells tvNumber1 to tvNumber16, colours each
 * "?" red and places a SegmentBarView marker at the first "?", or at cell 0 when there is none.
 * The number, next, previous and cell-tap handlers move curPos within 0 to 15 with wraparound and
 * redraw the marker through showPreviewAt. onSubmitClick joins the cells, looks up a name in the
 * exam store, and either opens A03PreviewScreenActivity or shows a camera/retry dialog and sets
 * submitState to 2, which changes the events that pause and back report.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dortalio.ui.CameraReturnListener;
import app.dortalio.ui.RetryListener;
import app.dortalio.ui.SessionCheckActivity;
import app.exam.db.ExamStore;
import app.answer.submit.QuickMenuHeader;
import app.errorreport.ErrorReporter;
import app.camera.util.DialogUtils;
import app.camera.util.ImageTransform;
import app.camera.util.SessionUtil;
import app.view.guide.SegmentBarView;
import app.media.util.AppUtils;

import java.util.ArrayList;

import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;

public class A05PreviewAndFixCodeActivity extends SessionCheckActivity
{

	/** Database object */
	public SQLiteDatabase db;

	public SegmentBarView previewView;
	public RelativeLayout previewLayout;

	public int cellWidth;
	public int cellSize;
	public ImageView numberImg;

	public String code;/* OCR result */
	public int curPos; /* current position of the code. Must be 0 <= curPos < 16*/
	public String subjectCode;
	public String subjectName;

	public int screenWidth;

	public int screenHeight;

	//Save the state submit.
	public int submitState = 1;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When a permission is missing or mem_Code is absent, no layout is set and no field below
		// is initialised.
		if(this.getMissingPermissions().isEmpty() && SessionUtil.getStringPref("mem_Code")!=null){
			setContentView(R.layout.a05_preview_and_fix_code_screen);
			previewLayout = (RelativeLayout) this.findViewById(R.id.rlPriviewCode);
			// The fixed cellSize is passed to every SegmentBarView this screen creates.
			cellSize = 220;

			//init rectangle show code number
			numberImg = (ImageView)findViewById(R.id.imgNumberCode);

			code = getIntent().getStringExtra("OCROK");
			Display display = getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();  // deprecated
			screenHeight = display.getHeight();  // deprecated

			int unit=16;
			//divide into 16 parts
			cellWidth = Math.round(screenWidth/unit) - 1;

			LinearLayout.LayoutParams lpNum = new LinearLayout.LayoutParams(cellWidth, 2*cellWidth);
			TextView tempTV = null;
			Boolean success = true;

			// The loop sizes and centres each of the 16 cells and stops at the first cell that
			// throws.
			for(int i = 0;i < unit;i++)
			{
				try {
					tempTV = getNumberView(i);

					tempTV.setLayoutParams(lpNum);
					tempTV.setGravity(Gravity.CENTER);

				} catch(Exception e) {
					success = false;
					e.printStackTrace();
					break;
				}
			}

			SessionUtil.showHeader(this);

			TextView tempET;
			//Display the OCR result
			boolean isNotNumber = true;
			//Display user code
			String fixedCode = this.padCode(code);

			for ( int i = 0; i < 16; i++ )
			{
				tempET = getNumberView(i);

				// Only "?" counts as an unread digit. The first one both sets curPos and places
				// the marker; any later "?" is only coloured red.
				if( String.valueOf(fixedCode.charAt(i)).equals("?") )
				{
					tempET.setTextColor(Color.RED);

					if(isNotNumber == true)
					{
						//show the preview at the first unread digit
						curPos = i;
						previewView = new SegmentBarView(this, curPos, cellWidth, cellSize);
						previewLayout.addView(previewView);

						isNotNumber = false;
					}
				}
				tempET.setText(String.valueOf(fixedCode.charAt(i)));
			}
			// When the code has no "?", the marker starts at cell 0.
			if(isNotNumber == true)
			{
				curPos = 0;
				previewView = new SegmentBarView(this, curPos, cellWidth, cellSize);
				previewLayout.addView(previewView);
			}

			// The first entry of CameraFinder.fileNamesSheet is used with ".png" replaced by
			// ".bmp". A failure while loading that image is printed and ignored.
			ArrayList<String> mNumberCodes = CameraFinder.fileNamesSheet;
			String numberCodeImagePath = mNumberCodes.get(0);
			numberCodeImagePath= numberCodeImagePath.replace(".png",".bmp");
			try{
				ImageTransform.loadImageIntoView(numberCodeImagePath,numberImg,4);
			} catch (Exception e) {
				e.printStackTrace();
			}

			QuickMenuHeader quickMenuHeader = new QuickMenuHeader(this, SessionUtil.getStringPref("app_Cd"));

			ErrorReporter.subjectCode = padCode(this.code);
			//Output log.
			ErrorReporter.report(this, ErrorReporter.EventCode.A051.ordinal(), 0, 0);
		}
	}



	//Sumbutton Listener
	public void onSubmitClick(View v){
		ErrorReporter.subjectCode = padCode(this.code);
		//Output log.
		ErrorReporter.report(this, ErrorReporter.EventCode.A052.ordinal(), 0, 0);

		//Get again the number from pad view
		String tmpNumber="";
		TextView tempTV=null;
		// The cells are read back rather than using code, so manual edits and any unfixed "?"
		// become part of subjectCode.
		for(int i=0;i<16;i++){
			tempTV = getNumberView(i);

			String tempStr = tempTV.getText().toString();

			tmpNumber = tmpNumber + tempStr;
		}

		this.subjectCode = tmpNumber;

		ExamStore _examStore = AppUtils.openDatabase(this, "0");
		// When the store file is not available, nothing happens: no navigation and no dialog.
		if (_examStore.isFileAvailable())
		{

			_examStore.open();
			db = _examStore.getDatabase();
			//Get name of subject.
			subjectName = _examStore.getNorvivelTangenName(subjectCode,db);

			//If no subject name was found.
			if (subjectName == null||"".equals(subjectName)) {
				//Set code to report.
				ErrorReporter.subjectCode = this.subjectCode;
				//Change submit state.
				this.submitState = 2;
				//Output screen name for reporting.
				ErrorReporter.report(this, ErrorReporter.EventCode.A0511.ordinal(), 0, 0);

				// The dialog offers a return to the camera and a retry. submitState is already 2
				// when it appears.
				try{
					DialogUtils.showConfirm(this, null, getString(R.string.d05_a05_01_content),
							getString(R.string.d05_a05_01_btn_left), new CameraReturnListener(this),
							getString(R.string.d05_a05_01_btn_right), new RetryListener(this));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				}
			
			else {
				// On a name match, the name and the joined code are passed on and this screen
				// finishes.
				Intent mIntent = new Intent(A05PreviewAndFixCodeActivity.this, A03PreviewScreenActivity.class);

				//If subject code ann subject name can be existed.
				mIntent.putExtra("SUBJECT_NAME", subjectName);
				mIntent.putExtra("SUBJECT_CODE", subjectCode);

				startActivity(mIntent);

				finish();
			}

			// The store is closed only in the branch where it was opened.
			_examStore.close();
		}

	}

	@Override
	public void onPermissionsPaused(){
		//Back to other apps, or send to background by home button.
		if(SessionUtil.isAppInBackground(this)){
			if(submitState == 2){
				//Output log.
				ErrorReporter.report(this, ErrorReporter.EventCode.A0515.ordinal(), 0, 0);
			}else {
				//Output log.
				ErrorReporter.report(this, ErrorReporter.EventCode.A054.ordinal(), 0, 0);
			}
		}

		//unregister receiver.
		unregisterReceiver(this.sessionReceiver);
	}


	@Override
	//Override on back key pressed to create log.
	public void onBackPressed() {
		if(submitState == 2){
			//Output log.
			ErrorReporter.report(this, ErrorReporter.EventCode.A0514.ordinal(), 0, 0);
		}else {
			//Output log.
			ErrorReporter.report(this, ErrorReporter.EventCode.A053.ordinal(), 0, 0);
		}
	}

	public void retakePicture(View v){
		try{
			this.startActivity(new Intent(this, A02CameraActivity.class));
			this.finish();
		}catch(Exception e){
			e.printStackTrace();
		}
	}



	//Event Navigation of NextButton.
	public void onNextButtonClick(View v)
	{
		// Moving forward from cell 15 wraps around to 0.
		if(curPos < 15)
		{
			curPos++;

		}
		else
		{
			curPos = 0;

		}
		this.showPreviewAt(curPos, cellWidth);



	}


	/**
	 * Pad submitted code to 16 characters.
	 */
	public final String padCode(String rawCode) {
		// For example, "12345" becomes "12345" followed by eleven "?". Input longer than 16
		// characters is cut to its first 16.
		int lenCodeDisplayed = rawCode.length();
		if (lenCodeDisplayed > 16) {
			rawCode = rawCode.substring(0, 16);
		} else if (lenCodeDisplayed < 16) {
			String tempStr = "";
			for (int i = 0; i < 16 - lenCodeDisplayed; i++) {
				tempStr += "?";
			}
			rawCode += tempStr;
		}

		return rawCode;
	}


	//event OnfixNum
	public void onNumberButtonClick(View v) {
		// The tapped button's label is written into the current cell, turned black, and the marker
		// then moves one cell forward with the same wraparound.
		TextView temp = getNumberView(curPos);
		temp.setText(((Button) v).getText());
		temp.setTextColor(Color.BLACK);

		if(this.curPos < 15)
		{
			curPos++;


		}
		else
		{
			this.curPos = 0;

		}
		this.showPreviewAt(curPos, cellWidth);

	}

	//Event for previous button
	public void onPreviousButtonClick(View v)
	{
		// Moving back from cell 0 wraps around to 15.
		if(this.curPos > 0)
		{
			curPos--;

		}
		else
		{
			this.curPos = 15;

		}
		this.showPreviewAt(curPos, cellWidth);


	}



	/** Event when user taps a number cell **/
	public void onTvNumberClick(View view){
		TextView element =(TextView) view;
		// The hint holds the cell's 1-based number. For example, a hint of "5" gives curPos 4.
		int numberCurrent = Integer.parseInt(String.valueOf(element.getHint()));
		curPos = numberCurrent - 1;
		this.showPreviewAt(curPos, cellWidth);

	}
	public TextView getNumberView(int num)
	{
		// Positions 0 to 15 map to the ids tvNumber1 to tvNumber16, which are looked up by name at
		// runtime.
		String id = "tvNumber" + Integer.toString(num+1);

		int resID = this.getResources().getIdentifier(id, "id", this.getPackageName());

		return (TextView) this.findViewById(resID);
	}



	public void showPreviewAt(int pos,int widthPera)
	{
		// The marker is replaced rather than moved: the old view is removed and a new one is added
		// at pos.
		previewLayout.removeView(this.previewView);
		this.previewView = new SegmentBarView(this, pos, widthPera,cellSize);
		previewLayout.addView(previewView);
	}


	@Override //Override on key pressed action.
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The HOME key is consumed after reporting A054, so super never sees it.
		if(keyCode == KeyEvent.KEYCODE_HOME)
		{
			//Output log.
			ErrorReporter.report(this, ErrorReporter.EventCode.A054.ordinal(), 0, 0);
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}
	//end onKeyDown
}
