/*
 * Builds the properties dialog for a decision-point node, where the text field edits the
 * material's content as its condition. Tapping the advance view sets the inherited act field to 3
 * and dismisses the dialog, leaving what act means to the code that reads it. updateIf writes the
 * field back only when it differs from the stored content.
 */
package com.jalririx.playback.prop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalririx.playback.R;

public class DecisionPointPropertiesDialog extends MaterialPropertiesDialog {
    private EditText editTextTagValue;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = super.getBuilder();

        View view = getWrappedView(R.string.node_type_decision_point, R.layout.fragment_decision_point_properties);
        super.onCreateDlgView(view);
        view.setOnTouchListener(this);

        editTextTagValue = (EditText) view.findViewById(R.id.editTextTagValue);
        editTextTagValue.setText(material.getContent());
        super.setupAutoCompleteTextView(editTextTagValue);
        view.findViewById(R.id.textViewAdvance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act = 3;
                getDialog().dismiss();
            }
        });

        builder.setView(view);

        return builder.create();
    }

    @Override
    public boolean updateIf() {
        boolean changed = super.updateMaterialCommonIf();
        changed |= updateConditionIf(editTextTagValue.getText().toString());
        return changed;
    }

    /**
     * A null stored content compares as an empty string, so leaving an empty field alone reports
     * no change and leaves the modified flag untouched.
     */
    private boolean updateConditionIf(String condition) {
        boolean changed;
        String sCondition = material.getContent();
        changed = ! condition.equals(sCondition == null ? "" : sCondition);
        if (changed) {
            material.setContent(condition);
            material.setModified(true);
        }
        return changed;
    }
}
