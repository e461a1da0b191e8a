/*
 * Builds the properties dialog for a flow, with two optional parts: a measurement text field,
 * shown only when the flow accepts measurements, and a two-entry condition spinner, shown only
 * when the flow has a source material. A spinner pick is written to the flow at once and reported
 * to the listener, while the measurement is written only when updateIf runs. The condition read at
 * creation is kept so restore can put it back after such immediate writes. setFlow must be called
 * before the dialog is created.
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
import com.jalririx.playback.dao.Flow;
import com.jalririx.playback.dao.Material;

public class FlowPropertiesDialog extends PropertiesDialog {

    private Flow flow;
    private EditText editTextTagValue;
    private Spinner spinnerCondition;
    private int conditionSaved;

    public void setFlow(Flow flow) {
        this.flow = flow;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = super.getBuilder();

        View view = getWrappedView(R.string.type_flow, R.layout.fragment_flow_properties);
        view.setOnTouchListener(this);

        editTextTagValue = (EditText) view.findViewById(R.id.editTextTagValue);
        if (flow.isMeasurementsApplicable()) {
            editTextTagValue.setText(flow.getMeasurement());
            super.setupAutoCompleteTextView(editTextTagValue);
        } else {
            editTextTagValue.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.textViewTagName).setVisibility(View.INVISIBLE);
        }

        conditionSaved = flow.getCondition();
        spinnerCondition = (Spinner) view.findViewById(R.id.spinnerCondition);
        Material material = flow.getSrcMaterial();
        if (material != null) {
            // Index 0 and 1 are the condition values stored on the flow; for a decision point, 0
            // carries the true label and 1 the false label.
            String[] condArray = new String[2];

            if (material.isDecisionPoint()) {
                condArray[0] = super.getString(R.string.label_true);
                condArray[1] = super.getString(R.string.label_false);
            }
            else if (material.isScreenshot() && (material.isImgRecognition() || material.isUIMatch())) {
                condArray[0] = super.getString(R.string.label_match);
                condArray[1] = super.getString(R.string.label_not_match);
            }
            else if (material.isScreenshot() && (material.isOcr() || material.isImgRecognitionOcr())) {
                condArray[0] = super.getString(R.string.label_ocr_text_recognized);
                condArray[1] = super.getString(R.string.label_ocr_no_text);
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(super.getContext(), android.R.layout.simple_spinner_item, condArray);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCondition.setAdapter(dataAdapter);
            // The stored condition is used directly as the spinner position, so it has to be 0 or
            // 1 to select an entry.
            spinnerCondition.setSelection(flow.getCondition());
            spinnerCondition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    // Writing here, before updateIf, lets the listener see the new condition; if
                    // this fires for the initial selection, the condition is unchanged but the
                    // listener is still notified.
                    updateConditionIf();
                    if (listener != null)
                        listener.onPropertyChange(flow.getRid(), "condition");
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        } else {
            view.findViewById(R.id.textViewCondition).setVisibility(View.INVISIBLE);
            spinnerCondition.setVisibility(View.INVISIBLE);
        }
        // end of setup condition

        builder.setView(view);

        return builder.create();
    }

    @Override
    public boolean updateIf() {
        boolean changed = updateMeasurementIf();
        changed |= updateConditionIf();
        return changed;
    }

    public void restore() {
        flow.setCondition(conditionSaved);
    }

    /**
     * Returns false without reading the field when measurements don't apply, since the field is
     * then hidden; a null stored measurement compares as empty.
     */
    private boolean updateMeasurementIf() {
        if (! flow.isMeasurementsApplicable())
            return false;

        boolean changed;
        String measurement = editTextTagValue.getText().toString();
        String smeasurement = flow.getMeasurement();
        changed = ! measurement.equals(smeasurement == null ? "" : smeasurement);
        if (changed) {
            flow.setMeasurement(measurement);
            flow.setModified(true);
        }
        return changed;
    }

    private boolean updateConditionIf() {
        boolean changed = false;
        // A hidden spinner means the flow has no source material, so the condition stays as it is;
        // otherwise the selected position becomes the condition number.
        if (spinnerCondition.getVisibility() == View.VISIBLE) {
            int condition = spinnerCondition.getSelectedItemPosition();
            changed = condition != flow.getCondition();
            if (changed) {
                flow.setCondition(condition);
                flow.setModified(true);
            }
        }
        return changed;
    }
}
