/*
 * Lets the user pick between two modes. Each choice writes an app code ("0" or "3") to both the
 * app_Cd preference and the user's record, then opens A012TutorialActivity and finishes. On
 * creation the screen checks the user's first exam: a status of "0" or "3" clicks the matching
 * button at once, and because performClick runs onClick synchronously, the screen can close inside
 * onCreate. Database errors are swallowed throughout.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.dortalio.ui.SessionCheckActivity;
import app.db.dao.ExamDao;
import app.db.dao.UserDao;
import app.exam.db.model.Assignment;
import app.exam.db.model.UserRecord;
import app.camera.util.SessionUtil;

import java.util.ArrayList;

public class A09ModeSelectActivity extends SessionCheckActivity implements View.OnClickListener{
	
	public Context appContext;
	
	@Override
	public boolean isReady()
	{
		return false;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		appContext = getApplicationContext();
		
		setContentView( R.layout.a09_mode_select);
		SessionUtil.saveScreenId(appContext, "A09");
		
		findViewById( R.id.a09_button_dortalio ).setOnClickListener( this );
		findViewById( R.id.a09_button_moshi ).setOnClickListener( this );
		
		//ログインVer表記
		TextView testingVerText = (TextView) findViewById( R.id.testingVerText );
		// The version label is fixed in code.
		String titlebar_text = String.format("Ver.%s", "7.12");
		testingVerText.setText(titlebar_text);
		
		//模試回答状態の取得
		ExamDao examDao = new ExamDao(appContext);
		try {
			examDao.open();
			ArrayList<Assignment> examList = (ArrayList<Assignment>) examDao.findByUser(SessionUtil.getLongPref("user_Id"));
			if (examList.size() > 0) {
				//赤ペンの回答がある場合は赤ペンを選択
				if ("0".equals(examList.get(0).status)) {
					findViewById( R.id.a09_button_dortalio ).performClick();
				}
				//模試の回答がある場合は模試を選択
				else if("3".equals(examList.get(0).status)){
					findViewById( R.id.a09_button_moshi ).performClick();
				}
			}
		} catch (Exception er) {
		} finally {
			examDao.helper.close();
		}
	}

	@Override
	public void onClick(View v) {
		// Any other view id still opens the tutorial without changing the app code. If findById
		// throws, navigation is skipped; a null user only fails the inner update after the
		// preference is written, and the tutorial still opens.
		UserDao userDao = new UserDao(appContext);
		try {
			userDao.open();
			UserRecord user = userDao.findById(SessionUtil.getLongPref("user_Id"));
			
			switch(v.getId()){
			case R.id.a09_button_dortalio:
				try {
					//学年設定更新
					SessionUtil.putStringPref( "app_Cd", "0" );
					userDao.updateNickNameAndAppCd( user.userId, user.nickName, "0" );
				} catch (Exception e) {
				}
				break;
			case R.id.a09_button_moshi:
				try {
					//学年設定更新
					SessionUtil.putStringPref( "app_Cd", "3" );
					userDao.updateNickNameAndAppCd( user.userId, user.nickName, "3" );
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
			startActivity(new Intent(appContext, A012TutorialActivity.class));
			finish();
		} catch (Exception er) {
		}finally {
			userDao.dbHelper.close();
		}
	}
}
