/*
 * Shows each file as a row with an optional checkbox and the file's test name, and tracks which
 * files are checked in a map keyed by the file object. Rows are recycled: listeners are attached
 * once when a row is inflated, and each bind stores the current file in the checkbox tag, so the
 * listener always updates the file now shown. Tapping the name toggles the checkbox, which goes
 * through the same listener.
 */
package com.jalririx.playback.dialogs;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalririx.playback.R;
import com.jalririx.playback.server.AzureFile;

import java.util.ArrayList;
import java.util.HashMap;

public class ScriptSelectionAdapter extends ArrayAdapter<AzureFile> {

    private LayoutInflater inflater;
    private boolean showCheckboxes;
    /**
     * Keyed by the AzureFile objects themselves, so lookups depend on AzureFile's equals and
     * hashCode.
     */
    private HashMap<AzureFile, Boolean> checkedMap = new HashMap<>();

    public ScriptSelectionAdapter(@NonNull Context context, AzureFile[] container,
                                  boolean showCheckboxes) {
        super(context, R.layout.script_selection_row, container);
        // The context must be an Activity, since it is cast to get the layout inflater.
        inflater = ((Activity) context).getLayoutInflater();
        this.showCheckboxes = showCheckboxes;
    }

    /**
     * Files never toggled may be missing from the map, and unchecked ones map to false; both are
     * skipped. The result follows HashMap order, not list order.
     */
    public ArrayList<AzureFile> getSelectFiles() {
        ArrayList<AzureFile> files = new ArrayList<>();
        for (AzureFile af : checkedMap.keySet()) {
            if (checkedMap.get(af)) {
                files.add(af);
            }
        }
        return files;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.script_selection_row, parent, false);
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            TextView textView = (TextView) convertView.findViewById(R.id.textView);
            // Reads the file from the tag rather than from a position, because this view is reused
            // for other positions.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AzureFile af = (AzureFile) buttonView.getTag();
                    checkedMap.put(af, isChecked);
                }
            });
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling through setChecked fires the listener above, so tapping the label
                    // updates the map too.
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
        }
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
        TextView textView = (TextView) convertView.findViewById(R.id.textView);
        // Hiding the checkbox leaves its tag and checked state set, so the map still gets updated
        // on bind.
        if (!showCheckboxes) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
        }
        AzureFile af = getItem(position);
        // The tag is set before setChecked, so the listener fired by setChecked writes the state
        // of this row's file, not the one shown before. For example, a recycled row that showed
        // checked X and now binds unchecked Y stores Y=false and leaves X=true.
        checkBox.setTag(af);
        Boolean checked = checkedMap.get(af);
        // A file missing from the map shows as unchecked.
        checkBox.setChecked(checked != null && checked);
        textView.setText(af.getMetadata().getTestName());
        return convertView;
    }
}
