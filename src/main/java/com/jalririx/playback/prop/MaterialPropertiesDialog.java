/*
 * Shared base for the node dialogs that edit a Material. It fills the name field and, for
 * materials within the main segment, the section field from the material, and later writes changed
 * text back. Callers set the material, and optionally the existing sections, before the dialog
 * view is built. Subclasses call onCreateDlgView while building their view and call
 * updateMaterialCommonIf from updateIf.
 */
package com.jalririx.playback.prop;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalririx.playback.R;
import com.jalririx.playback.dao.Material;

import java.util.ArrayList;

public abstract class MaterialPropertiesDialog extends PropertiesDialog {
	/**
	 * Must be set before onCreateDlgView runs, which reads it without a null check.
	 */
	protected Material material;
	private EditText editTextName;
	private EditText editTextSection;
	private String[] existingSections;
	
	public void setMaterial(Material material) {
		this.material = material;
	}
	
	protected void onCreateDlgView(View view) {
		// 1. Handle name for all materials.
		editTextName = (EditText) view.findViewById(R.id.editTextName);
		editTextName.setText(material.getName());
		// 2. Section for materials within the main segment
		editTextSection = (EditText) view.findViewById(R.id.editTextSection);
		// The section field is optional in a layout, so a null lookup just skips all section
		// handling.
		if (editTextSection != null) {
			if (material.isWithinMainSegment()) {
				editTextSection.setText(material.getSection());
				if (existingSections != null && existingSections.length > 0) {
					// Suggestions take effect only if this field is a MultiAutoCompleteTextView.
					super.setupAutoCompleteTextView(editTextSection, existingSections);
				}
			} else {
				// Hide the section field and its label
				editTextSection.setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.textViewSection)).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Uses areSame, so a null name and empty text count as unchanged, and each changed field marks
	 * the material modified.
	 */
	protected boolean updateMaterialCommonIf() {
		boolean changed = false;
		String value = editTextName.getText().toString();
		if (!super.areSame(value, material.getName())) {
			material.setName(value);
			material.setModified(true);
			changed = true;
		}
		if (editTextSection != null && material.isWithinMainSegment()) {
			value = editTextSection.getText().toString();
			if (!super.areSame(value, material.getSection())) {
				material.setSection(value);
				material.setModified(true);
				changed = true;
			}			
		}
		return changed;
	}
	
	/**
	 * The list must be non-null; its items are copied into an array in order.
	 */
	public void setExistingSections(ArrayList<String> sections) {
		this.existingSections = new String[sections.size()];
		for (int i = 0; i < this.existingSections.length; i++) {
			this.existingSections[i] = sections.get(i);
		}
	}
}
