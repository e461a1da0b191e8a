/*
 * Shows a cancelable, untitled About dialog from layout_about with the app's version in its
 * version text view; onCreate sets style and cancel behavior before onCreateDialog builds the
 * AlertDialog.
 */
package com.jalririx.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class AboutDialog extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setCancelable(true);
		this.setStyle(STYLE_NO_TITLE, getTheme());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.layout_about, null);
		((TextView)view.findViewById(R.id.textview_about_version)).setText(getVersionName());
		builder.setView(view);
		return builder.create();
	}

	/**
	 * Any failure or a null versionName gives "NA"; otherwise a name such as "1.2" becomes
	 * "Version 1.2". It needs an attached activity.
	 */
	private String getVersionName() {
        String ret = null;
        try {
            ret = super.getActivity().getPackageManager().getPackageInfo(super.getActivity().getPackageName(), 0).versionName;
        } catch (Throwable t) {}
        return ret == null ? "NA" : "Version " +ret;
	}
}
