/*
 * Property dialog for a tap node. Besides the shared name and section, it edits an action option
 * chosen from options_tap and, for option 0 only, a duration. The spinner selection shows or hides
 * the duration row. updateIf copies the option, the clamped duration and the shared fields into
 * the material, marking it modified on any change.
 */
package com.jalririx.playback.prop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jalririx.playback.R;

public class TapPropertiesDialog extends MaterialPropertiesDialog {
	private Spinner spinnerAction;
	private LinearLayout layoutDuration;
	private EditText editTextDuration;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = super.getBuilder();
		View view = getWrappedView(R.string.node_type_tap_it, R.layout.fragment_tap_properties);
		super.onCreateDlgView(view);
		view.setOnTouchListener(this);

		// Spinner for the tap action
		spinnerAction = (Spinner) view.findViewById(R.id.spinnerAction);
		String[] actions = getResources().getStringArray(R.array.options_tap);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(super.getContext(), android.R.layout.simple_spinner_item, actions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAction.setAdapter(adapter);
		spinnerAction.setSelection(material.getOption());
		spinnerAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Duration applies only to option 0
				refreshOptions(position == 0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Duration in seconds
		editTextDuration = (EditText) view.findViewById(R.id.editTextDuration);
		// Timeout is stored in milliseconds and shown in whole seconds through integer division,
		// so 2500 ms shows as 2.
		editTextDuration.setText("" + material.getTimeout() / 1000);
		layoutDuration = (LinearLayout) view.findViewById(R.id.layoutDuration);
		// Sets the initial row visibility directly instead of relying on the spinner callback.
		refreshOptions(material.getOption() == 0);

		builder.setView(view);
		return builder.create();
	}

	@Override
	public boolean updateIf() {
		boolean changed = false;
		int option = spinnerAction.getSelectedItemPosition();
		if (option != material.getOption()) {
			changed = true;
		}
		// The option is written even when unchanged; only a differing value counts as a change.
		material.setOption(option);

		if (option == 0) { // Option with duration
			// Duration
			int timeout = 0;
			// Input is clamped to 0..1000 seconds, and unparsable text leaves 0. Example: "5"
			// becomes 5000 ms, and "2000" becomes 1000000 ms.
			try {
				timeout = Integer.parseInt(editTextDuration.getText().toString());
				if (timeout < 0) {
					timeout = 0;
				} else if (timeout > 1000) { // 1000s
					timeout = 1000;
				}
			} catch (Throwable ex) {}
			timeout *= 1000; // Integer format in ms
			if (timeout != material.getTimeout()) {
				material.setTimeout(timeout);
				changed = true;
			}
		}

		changed |= super.updateMaterialCommonIf();
		if (changed) {
			material.setModified(true);
		}
		return changed;
	}

	private void refreshOptions(boolean isTap) {
		// INVISIBLE keeps the row's space, so the layout does not shift when it toggles.
		layoutDuration.setVisibility(isTap ? View.VISIBLE : View.INVISIBLE);
	}
}
