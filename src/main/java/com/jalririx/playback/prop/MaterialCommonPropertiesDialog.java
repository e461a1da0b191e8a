/*
 * Small dialog that edits one section string: setSection seeds the text field, and the edited text
 * is kept on dismissal for getSection to return.
 */
package com.jalririx.playback.prop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalririx.playback.R;

public class MaterialCommonPropertiesDialog extends PropertiesDialog {
    private EditText editTextSection;
    private String section;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = super.getBuilder();
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_material_common, null);
        v.setOnTouchListener(this);
        editTextSection = (EditText) v.findViewById(R.id.editTextSection);
        editTextSection.setText(section);
        builder.setView(v);
        return builder.create();
    }

    /**
     * Copied before the base dismissal runs, so getSection already returns the edited text at that
     * point.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        section = editTextSection.getText().toString();
        super.onDismiss(dialog);
    }

    public String getSection() { return section; }

    public void setSection(String section) {
        this.section = section;
    }

    /**
     * Always reports no change; callers read the section through getSection instead.
     */
    @Override
    public boolean updateIf() {
        return false;
    }
}
