/*
 * Property dialog for a test-set node. Besides the shared fields, it picks a test-set name stored
 * as the material's content and a cycle count stored under the Cycles key of the material's extra.
 * The name spinner lists testSetNames, with an empty first entry when the current content is not
 * listed. The cycles spinner position is the count itself. updateIf applies the shared fields,
 * then the name, then the cycles, each marking the material modified when it changes.
 */
package com.jalririx.playback.prop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jalririx.playback.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TestSetPropertiesDialog extends MaterialPropertiesDialog {
	private Spinner spinnerTestSet;
	private Spinner spinnerTestCycles;
	/**
	 * Backs the name spinner so that updateIf can map a selected position back to its name.
	 */
	private ArrayList<String> testSetNames;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = super.getBuilder();
		View view = getWrappedView(R.string.node_type_test_set, R.layout.fragment_test_set_properties);
		super.onCreateDlgView(view);
		view.setOnTouchListener(this);
		spinnerTestSet = (Spinner) view.findViewById(R.id.spinnerTestSet);
		testSetNames = new ArrayList<String>();
		String[] testSets = new String[0];
		if (testSets != null) {
			for(String name : testSets) {
				testSetNames.add(name);
			}
		}
		int selection = -1;
		if (material.getContent() != null && !material.getContent().isEmpty()) {
			for (int i = 0; i < testSetNames.size(); i++) {
				if (testSetNames.get(i).equals(material.getContent())) {
					selection = i;
					break;
				}
			}
			// When the stored name is not listed, an empty entry is put first and selected;
			// updateTestSetNameIf ignores it, so the stored name is kept.
			if (selection < 0) {
				testSetNames.add(0, "");
				selection = 0;
			}
		}
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(super.getContext(), android.R.layout.simple_spinner_item, testSetNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTestSet.setAdapter(adapter);
        if (selection >= 0) {
        	spinnerTestSet.setSelection(selection);
        }
        
        // Test cycles
        spinnerTestCycles = (Spinner) view.findViewById(R.id.spinnerTestCycles);
        // The position equals the cycle count, so the selected index is the value stored under
        // Cycles.
        String[] cstrs = new String[21];
        for (int i = 0; i < cstrs.length; i++) {
        	if (i <= 0) {
        		cstrs[i] = super.getString(R.string.label_test_cycle_forever); // 0: forever
        	} else {
        		cstrs[i] = "" + i;
        	}
        }
        ArrayAdapter<String> adapterCycles = new ArrayAdapter<String>(super.getContext(), android.R.layout.simple_spinner_item, cstrs);
        adapterCycles.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTestCycles.setAdapter(adapterCycles);
		HashMap keyValuePairs = material.decodeContext(material.getExtra());
		String cstr = (String) keyValuePairs.get("Cycles");
		// A missing Cycles entry means 1; values outside 0..20 leave the spinner at its default
		// position.
		int cycles = (cstr == null) ? 1 : Integer.parseInt(cstr);
		if (cycles >= 0 && cycles < cstrs.length) {
			spinnerTestCycles.setSelection(cycles);
		}
        builder.setView(view);
		return builder.create();
	}

	@Override
	public boolean updateIf() {
		boolean changed = super.updateMaterialCommonIf();
		String value = (spinnerTestSet.getSelectedItemPosition() < 0) ? null : testSetNames.get(spinnerTestSet.getSelectedItemPosition());
		changed |= updateTestSetNameIf(value);
		int cycles = spinnerTestCycles.getSelectedItemPosition();
		changed |= updateTestCyclesIf(cycles);
		return changed;
	}
	
	private boolean updateTestSetNameIf(String content) {
		// Null or empty leaves the content as it is, so this method never clears the name.
		if (content == null || "".equals(content)) {
			return false;
		}
		String curText = material.getContent();
		if (curText == null) {
			curText = "";
		}
		if (!content.equals(curText)) {
			material.setContent(content);
			material.setModified(true);
			return true;
		}
		return false;
	}

	private boolean updateTestCyclesIf(int cycles) {
		boolean changed = false;
		HashMap keyValuePairs = material.decodeContext(material.getExtra());
		String cstr = (String) keyValuePairs.get("Cycles");
		// A missing Cycles entry counts as 1, matching the dialog's default, so picking 1 on a
		// fresh material records no change.
		int current = (cstr == null) ? 1 : Integer.parseInt(cstr);
		if (current != cycles) {
			changed = true;
		}
		if (changed) {
			keyValuePairs.put("Cycles", "" + cycles);
			material.setExtra(material.serializeContext(keyValuePairs));
			material.setModified(true);
		}
		return changed;		
	}
}
