/*
 * Shows the session-full screen in the orientation chosen for tablet or phone; backClicked reports
 * RESULT_OK and closes it.
 */
package com.belrinex.kantech2in1.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.StaticDatas;
import com.belrinex.kantech2in1.utils.Utils;

public class SessionFullActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Utils.setScreenOrientation(StaticDatas.isTabletDevice, SessionFullActivity.this);
		
	    setContentView(R.layout.session_full_view);
	}
	
	public void backClicked(View v)
	{
		setResult(RESULT_OK);
		finish();
	}
}
