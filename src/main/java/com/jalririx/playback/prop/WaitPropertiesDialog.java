/*
 * Builds the properties dialog for a wait node, filling a tag field, a timeout field, a quick-pick
 * timeout spinner and a wake-device checkbox from the shared material. updateIf later compares
 * each widget with the material, writes back only the values that differ and marks the material
 * modified, then reports whether anything changed. The spinner never keeps a value of its own:
 * choosing an entry copies its seconds into the timeout text and snaps back to the placeholder.
 */
package com.jalririx.playback.prop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalririx.playback.R;

public class WaitPropertiesDialog extends MaterialPropertiesDialog {
    private EditText editTextTagValue;
    private EditText editTextTimeout;
    private Spinner spinnerTimeout;
    private CheckBox checkBoxWakeupDevice;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = super.getBuilder();

        View root = getWrappedView(R.string.node_type_wait, R.layout.fragment_wait_properties);
        super.onCreateDlgView(root);
        root.setOnTouchListener(this);

        editTextTagValue = (EditText) root.findViewById(R.id.editTextTagValue);
        editTextTagValue.setText(material.getExtra());
        setupAutoCompleteTextView(editTextTagValue);

        editTextTimeout = (EditText) root.findViewById(R.id.editTextTimeout);
        editTextTimeout.setText(material.getTimeoutEx());

        spinnerTimeout = (Spinner) root.findViewById(R.id.spinnerTimeout);

        // Twenty-one entries: index 0 is the "----" placeholder and indices 1 to 20 read "1s" to
        // "20s", so an entry's index equals its number of seconds.
        String[] items = new String[21];
        for (int i = 0; i < items.length; i++) {
            items[i] = i <= 0 ? "----" : i + "s";
        }
        ArrayAdapter<String> spinnerTimeoutAdapter = new ArrayAdapter<String>(super.getContext(), android.R.layout.simple_spinner_item, items);
        spinnerTimeoutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTimeout.setAdapter(spinnerTimeoutAdapter);
        spinnerTimeout.setSelection(0);
        spinnerTimeout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 0 is ignored, which also stops the setSelection(0) below from looping back
                // in. Example: picking "5s" (index 5) writes "5" into the timeout field and resets
                // the spinner, so the same entry can be picked again later.
                if (i > 0) {
                    editTextTimeout.setText("" + i);
                    spinnerTimeout.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        checkBoxWakeupDevice = (CheckBox) root.findViewById(R.id.checkBoxWakeupDevice);
        checkBoxWakeupDevice.setChecked(material.isWakeupDevice());

        builder.setView(root);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public boolean updateIf() {
        // The non-short-circuit |= makes every helper run, so all changed fields are written even
        // after one has already reported a change.
        boolean bDirty = false;

        bDirty |= updateMaterialCommonIf();
        bDirty |= updateMessageIf(editTextTagValue.getText().toString());
        bDirty |= updateTimeoutIf(editTextTimeout.getText().toString());
        bDirty |= updateWakeupIf(checkBoxWakeupDevice.isChecked());

        return bDirty;
    }

    private boolean updateMessageIf(String value) {
        boolean bDirty = false;

        String str = material.getExtra();
        // A null extra counts as an empty string, so an empty field against an unset extra is not
        // a change.
        bDirty = !value.equals(str == null ? "" : str);
        if (bDirty) {
            material.setExtra(value);
            material.setModified(true);
        }

        return bDirty;
    }

    private boolean updateTimeoutIf(String value) {
        boolean bDirty = false;

        // The field is compared against getTimeoutEx, and a differing value is stored through
        // setContent.
        bDirty = !material.getTimeoutEx().equals(value);
        if (bDirty) {
            material.setContent(value);
            material.setModified(true);
        }

        return bDirty;
    }

    private boolean updateWakeupIf(boolean isChecked) {
        boolean bDirty = false;

        // The material is written only when the checkbox differs from its stored flag.
        bDirty = isChecked != material.isWakeupDevice();
        if (bDirty) {
            material.setWakeupDevice(isChecked);
            material.setModified(true);
        }

        return bDirty;
    }
}
