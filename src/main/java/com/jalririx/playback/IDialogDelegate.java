/*
 * Receives a dialog's result Intent when it is dismissed; the constants are shared extra keys,
 * plus result code 11 for create.
 */
package com.jalririx.playback;

import android.content.Intent;

public interface IDialogDelegate {
	int RESULT_CREATE = 11;
	
	String KEY_TAG = "_tag_";
	String KEY_NEXT = "_next_";
	String KEY_RESULT = "_result_";
	String KEY_DATA = "_data_";
	
	void onDialogDismissed(Intent result);
}
