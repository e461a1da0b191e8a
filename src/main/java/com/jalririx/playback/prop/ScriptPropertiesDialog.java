/*
 * Property dialog for a script node: it shows the shared name and section fields in the titled
 * wrapper, and its update applies only those shared fields to the material.
 */
package com.jalririx.playback.prop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.jalririx.playback.R;

public class ScriptPropertiesDialog extends MaterialPropertiesDialog {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = super.getBuilder();
		View view = getWrappedView(R.string.node_type_script, R.layout.fragment_script_properties);
		super.onCreateDlgView(view);
		view.setOnTouchListener(this);
		builder.setView(view);
		return builder.create();
	}

	@Override
	public boolean updateIf() {
		return super.updateMaterialCommonIf();
	}
}
