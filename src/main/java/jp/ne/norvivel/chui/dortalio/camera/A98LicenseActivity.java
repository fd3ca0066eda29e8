/*
 * Shows the license screen, records screen id "A98" in the session, and closes when its cancel
 * button is pressed.
 */
package jp.ne.norvivel.chui.dortalio.camera;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.dortalio.ui.SessionCheckActivity;
import app.camera.util.SessionUtil;

/**
 *	ライセンス画面
 *
 */
public class A98LicenseActivity extends SessionCheckActivity implements View.OnClickListener{

	@Override
	public boolean isReady()
	{
		return false;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.a98_license );
		SessionUtil.saveScreenId(A98LicenseActivity.this, "A98");
		Button btnCancel = (Button) findViewById( R.id.btnCancel );
		btnCancel.setOnClickListener( this );
	}

	/**
	 * Only the cancel button id calls finish here; other ids are ignored.
	 */
	public void onClick( View v ) {
		switch( v.getId()){
			case R.id.btnCancel:
				finish();
				break;
		}
	}
}
