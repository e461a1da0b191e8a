/*
 * Shows a modal busy dialog with an optional message and either a spinner or, when a positive max
 * is given, a determinate progress bar updated through setProgress. Callers use the static show
 * methods, which set message and max before the fragment is shown, because onCreateView reads them
 * only once. Canceling is allowed only while a cancel listener is set, and that listener runs
 * after the base cancel handling.
 */
package com.jalririx.playback;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class BusyIndicatorDialog extends DialogFragment {
	private String message;
	private int max;

	private ProgressBar progressBarProgress;
	private TextView textViewMsg;
	private ProgressBar progressBarBusy;
	private DialogInterface.OnCancelListener onCancelListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setStyle(STYLE_NO_TITLE, getTheme());
		
		// A non-null saved state means the fragment is being recreated; message and max are not
		// saved, so the recreated dialog is dismissed at once instead of being shown empty.
		if (null != savedInstanceState) {
			super.dismiss();
		}
	}
	
	public void setMessage(String message) {
		this.message = message;
	}

	public void setMax(int max) {
		this.max = max;
	}

	/**
	 * Does nothing before onCreateView has found the bar, and the value is only visible when max
	 * was positive; ProgressBar clamps it to 0..max.
	 */
	public void setProgress(int value) {
		if (progressBarProgress != null) {
			progressBarProgress.setProgress(value);
		}
	}
	
	public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
		this.onCancelListener = onCancelListener;
		// Enable cancel only if onCancelListener not null
		super.setCancelable(onCancelListener != null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_busyindicator, container, false);
		
		this.textViewMsg = view.findViewById(R.id.textViewMsg);
		this.progressBarBusy = view.findViewById(R.id.progressbarBusy);
		this.progressBarProgress = view.findViewById(R.id.progressbarProgress);
		
		if (TextUtils.isEmpty(message)) {
			textViewMsg.setVisibility(View.GONE);
		} else {
			textViewMsg.setText(message);
		}
		
		// For example, max 10 hides the spinner and shows the determinate bar at 0 of 10; max 0 or
		// negative keeps only the spinner.
		if (max > 0) {
			progressBarBusy.setVisibility(View.GONE);
			progressBarProgress.setVisibility(View.VISIBLE);
			progressBarProgress.setIndeterminate(false);
			progressBarProgress.setMax(max);
			progressBarProgress.setProgress(0);
		} else {
			progressBarProgress.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	/**
	 * Any Throwable from the base call is swallowed here, and likewise in dismiss, so these calls
	 * never pass a failure to the caller.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);
		} catch (Throwable e) {}
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Throwable e) {
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (onCancelListener != null) {
			onCancelListener.onCancel(dialog);
		}
	}

	public static BusyIndicatorDialog show(FragmentActivity activity, String message) {
		return show(activity, message, 0);
	}

	public static BusyIndicatorDialog show(FragmentActivity activity, String message, int max) {
		BusyIndicatorDialog fragment = new BusyIndicatorDialog();
		fragment.setMessage(message);
		fragment.setMax(max);
		// Passing null makes the dialog non-cancelable by default.
		fragment.setOnCancelListener(null);
		try {
			// A failed show is logged under the "Playback" tag and the fragment is still returned,
			// so callers must handle a fragment that never appeared.
			fragment.show(activity.getSupportFragmentManager(), "_busy_dlg_");
		} catch (Throwable t) {
			Log.e("Playback", Log.getStackTraceString(t));
		}
		return fragment;
	}
}
