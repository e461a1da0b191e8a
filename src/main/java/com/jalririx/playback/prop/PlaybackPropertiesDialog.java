/*
 * Modal dialog fragment that edits a playback's name and reports the result through an
 * IDialogDelegate. The name, pbRid and delegate are set before showing, and onCreateDialog fills
 * the text field from name. Both buttons route to onClick, which dismisses the dialog. For OK with
 * a non-empty name, it sends an Intent carrying the fragment tag, the result code, the name and
 * the pbRid.
 */
package com.jalririx.playback.prop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.jalririx.playback.IDialogDelegate;
import com.jalririx.playback.R;

public class PlaybackPropertiesDialog extends DialogFragment implements View.OnClickListener {
	private IDialogDelegate delegate;
	private EditText editTextName;
	private String name;
	private String pbRid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not cancelable, so back presses and outside taps do not close it and only the two
		// buttons do.
		super.setCancelable(false);
		super.setStyle(DialogFragment.STYLE_NO_TITLE, super.getTheme());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(super.getActivity());

        LayoutInflater inflater = super.getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_playback_properties, null);

        editTextName = (EditText) view.findViewById(R.id.editTextName);
        editTextName.setText(this.name);

        view.findViewById(R.id.btnOk).setOnClickListener(this);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);

        builder.setView(view);
        return builder.create();
    }
	
	public void setPbRid(String pbRid) {
		this.pbRid = pbRid;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setDelegate(IDialogDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public void onClick(View arg0) {
		super.dismiss();
		// Read back on Cancel as well, so name keeps whatever was typed.
		this.name = editTextName.getText().toString();
		int id = arg0.getId();
		int retCode = (id == R.id.btnOk) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		if (retCode == Activity.RESULT_OK && TextUtils.isEmpty(this.name)) {
			// Name is required before processing
			return;
		}
		// Cancel never reaches the delegate, so every Intent the delegate receives carries
		// RESULT_OK and a non-empty name.
		if (delegate != null && retCode == Activity.RESULT_OK) {
			Intent intent = new Intent();
			intent.putExtra("_tag_", super.getTag());
			intent.putExtra("_result_", retCode);
			intent.putExtra("name", this.name);
			intent.putExtra("pbrid", this.pbRid);
			delegate.onDialogDismissed(intent);
		}
	}
}
