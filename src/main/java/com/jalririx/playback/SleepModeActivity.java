/*
 * Shows the sleep-mode layout until wakeUpNow is called. It then finishes with RESULT_OK if the
 * launching intent carried a non-empty license extra, otherwise RESULT_CANCELED. Back presses are
 * ignored, so wakeUpNow is the only way out.
 */
package com.jalririx.playback;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

public class SleepModeActivity extends Activity {

    public static final String KEY_LICENSE = "_license_";

	private String license;

	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);
        super.setContentView(R.layout.layout_sleep_mode);

        this.license = super.getIntent().getStringExtra(KEY_LICENSE);
	}

    public void wakeUpNow(View v) {
        super.setResult(TextUtils.isEmpty(license)? RESULT_CANCELED : RESULT_OK);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // ignore the back key
    }
}
