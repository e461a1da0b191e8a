/*
 * Builds the properties dialog for an asset node, whose one editable text field shows and writes
 * the material's extra value rather than its content. updateIf reads the field that onCreateDialog
 * creates, so the dialog must be created first.
 */
package com.jalririx.playback.prop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalririx.playback.R;

public class AssetPropertiesDialog extends MaterialPropertiesDialog {
    private EditText editTextTagValue;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = super.getBuilder();

        View view = getWrappedView(R.string.node_type_asset, R.layout.fragment_asset_properties);
        super.onCreateDlgView(view);
        view.setOnTouchListener(this);

        editTextTagValue = (EditText) view.findViewById(R.id.editTextTagValue);
        editTextTagValue.setText(material.getExtra());
        super.setupAutoCompleteTextView(editTextTagValue);

        builder.setView(view);

        return builder.create();
    }

    @Override
    public boolean updateIf() {
        boolean changed = super.updateMaterialCommonIf();
        // |= instead of || makes sure the extra value is still compared and written even when the
        // common update already reported a change.
        changed |= updateConditionIf(editTextTagValue.getText().toString());
        return changed;
    }

    /**
     * A null stored extra compares as an empty string, so an untouched empty field reports no
     * change; only a real difference writes the text and marks the material modified.
     */
    private boolean updateConditionIf(String condition) {
        boolean changed;
        String sCondition = material.getExtra();
        changed = ! condition.equals(sCondition == null ? "" : sCondition);
        if (changed) {
            material.setExtra(condition);
            material.setModified(true);
        }
        return changed;
    }
}
