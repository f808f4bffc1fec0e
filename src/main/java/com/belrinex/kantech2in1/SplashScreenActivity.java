/*
 * Shows a full-screen splash image for about one second on a background thread, then sets
 * RESULT_OK for its caller and finishes.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

public class SplashScreenActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, which follows below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundResource(R.drawable.bg_splash);
		setContentView(layout);
		Thread welcomeThread = new Thread() {
            @Override
            public void run() {
                super.run();
            	try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // An interrupted sleep only prints the trace, so the result is set and the
                // activity finishes either way.
                setResult(Activity.RESULT_OK);
                finish();
            }
        };
        welcomeThread.start();
    }
}
