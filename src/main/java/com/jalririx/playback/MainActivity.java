/*
 * Startup screen: shows activity_main, installs minicap on a background thread when needed, then
 * opens PlaybackActivity and finishes, passing on the running mode extra when it is present.
 * Crashlytics is started first, so crash reporting covers the rest of startup.
 */
package com.jalririx.playback;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.jalririx.playback.json.MinicapServerUtil;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends AppCompatActivity {
	private String runningMode;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        runningMode = getIntent().getStringExtra(PrefSettings.KEY_RUNNING_MODE);
        Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
		        long ts = SystemClock.elapsedRealtime();
		        MinicapServerUtil.installMinicapIfNecessary(PlaybackStorage.getInstance().getMinicapFolder());
		
		        // Pads startup to at least one second: an install that takes 300 ms is followed by
		        // a 700 ms sleep, while one over 1000 ms goes straight on.
		        long span = 1000 - (SystemClock.elapsedRealtime() - ts);
		        if (span > 0) {
		        	SystemClock.sleep(span);
		        }
		        transition2PlaybackActivity();
			}
		});
        thread.start();
    }

    private void transition2PlaybackActivity() {
    	// startActivity and finish run on the UI thread, because this method is called from the
    	// worker thread.
    	this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        Intent it = new Intent(MainActivity.this, PlaybackActivity.class);
		        if (!TextUtils.isEmpty(runningMode)) {
		            it.putExtra(PrefSettings.KEY_RUNNING_MODE, runningMode);
		        }
		        startActivity(it);
		        finish();
			}
		});
    }
}
