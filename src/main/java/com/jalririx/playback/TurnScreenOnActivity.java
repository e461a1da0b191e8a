/*
 * Shows a half-transparent black full-screen window that turns the screen on and appears over the
 * lock screen. A background thread polls the power manager every 200 ms until the device is
 * interactive, then sets RESULT_OK and finishes. Callers that start it for a result learn when the
 * screen is on.
 */
package com.jalririx.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class TurnScreenOnActivity extends Activity {
	
	public TurnScreenOnActivity() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundColor(Color.argb(128, 0, 0, 0));
		// -1 in both dimensions is MATCH_PARENT, so the dim background covers the whole window.
		ll.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		setContentView(ll);
		
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				while (!pm.isInteractive()) {
					SystemClock.sleep(200);
				}
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}).start();
	}
}
