/*
 * Builds the properties dialog for a command node: a text field holding the material's content and
 * a spinner of predefined commands read from a string-array resource. Picking any spinner entry
 * after the first copies its value into the field and resets the spinner to the first entry, so
 * the spinner works as a one-shot picker rather than a stored setting. updateIf later compares the
 * field with the stored content and writes it back only on a difference, and needs onCreateDialog
 * to have created the field.
 */
package com.jalririx.playback.prop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalririx.playback.R;

import java.util.ArrayList;
import java.util.List;

public class CommandPropertiesDialog extends MaterialPropertiesDialog {
    private EditText editTextTagValue;
    private Spinner spinnerPredefined;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = super.getBuilder();

        View view = getWrappedView(R.string.node_type_cmd, R.layout.fragment_command_properties);
        super.onCreateDlgView(view);
        view.setOnTouchListener(this);

        editTextTagValue = (EditText) view.findViewById(R.id.editTextTagValue);
        editTextTagValue.setText(material.getContent());
        super.setupAutoCompleteTextView(editTextTagValue);

        // predefined commands are stored as "name|value" entries
        spinnerPredefined = (Spinner) view.findViewById(R.id.spinnerPredefined);
        String[] strArray = super.getContext().getResources().getStringArray(R.array.predefined_commands);
        List<NameValue> nvPair = new ArrayList<NameValue>();
        for (String str : strArray) {
            // Each entry is split at its first '|'; an entry with no '|' (index -1) or starting
            // with one (index 0) is skipped. For "a|b|c" the name is "a" and the value "b|c".
            int reper = str.indexOf("|");
            if (reper > 0)
                nvPair.add(new NameValue(str.substring(0, reper), str.substring(++reper)));
        }
        ArrayAdapter<NameValue> dataAdapter = new ArrayAdapter<NameValue>(super.getContext(), android.R.layout.simple_spinner_item, nvPair);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPredefined.setAdapter(dataAdapter);
        spinnerPredefined.setSelection(0);

        spinnerPredefined.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView,
                                       int position, long id) {
                // Position 0 is never copied into the field; resetting to 0 lets the same entry be
                // chosen again, and any callback for position 0 does nothing.
                if (position > 0) {
                    NameValue nameValue = (NameValue) spinnerPredefined.getSelectedItem();
                    editTextTagValue.setText(nameValue.getValue());
                    spinnerPredefined.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        builder.setView(view);

        return builder.create();
    }

    @Override
    public boolean updateIf() {
        boolean changed = super.updateMaterialCommonIf();
        changed |= updateCommandIf(editTextTagValue.getText().toString());
        return changed;
    }

    private boolean updateCommandIf(String command) {
        boolean changed;
        String sCommand = material.getContent();
        changed = ! command.equals(sCommand == null ? "" : sCommand);
        if (changed) {
            material.setContent(command);
            material.setModified(true);
        }
        return changed;
    }

    /**
     * Spinner item pairing a label with the command text it inserts; ArrayAdapter shows
     * toString(), so the list displays only the name.
     */
    private static class NameValue {
        private String name;
        private String value;
        public NameValue(String name, String value) {
            this.name = name;
            this.value = value;
        }
        public String getValue() {
            return value;
        }
        @Override
        public String toString() {
            return name;
        }
    }
}
