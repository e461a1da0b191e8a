/*
 * Shows one editable text field per group name and reports which names the user changed. Each
 * field's tag holds its original name, so on OK the dialog compares each tag with the field's
 * current text and collects the changed pairs into a map from old name to new name. setGroupNames
 * must be called before the dialog is built, and the list is also saved in instance state so it
 * survives recreation.
 */
package com.jalririx.playback.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalririx.playback.IDialogDelegate;
import com.jalririx.playback.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupNamesDialog extends DialogFragment implements
        View.OnClickListener {

    private IDialogDelegate delegate;
    private ArrayList<String> names;
    private ArrayList<EditText> elements;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Restores names only when the fragment is recreated and setGroupNames has not already
        // supplied them.
        if (savedInstanceState != null && names == null) {
            names = savedInstanceState.getStringArrayList("names");
        }

        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater li = getActivity().getLayoutInflater();
        View contentView = li.inflate(R.layout.fragment_group_names, null);

        LinearLayout linearLayout = (LinearLayout) contentView
                .findViewById(R.id.linearLayoutContent);

        elements = new ArrayList<>();
        // names must not be null here, so either setGroupNames or a saved state must supply them
        // before the dialog is built.
        for (String ns : names) {
            EditText et = new EditText(super.getContext());
            et.setText(ns);
            // The tag keeps the original name, which onClick uses as the key of the change map.
            et.setTag(ns);
            et.setSingleLine();
            linearLayout.addView(et, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            elements.add(et);
        }

        contentView.findViewById(R.id.btnOk).setOnClickListener(this);

        contentView.findViewById(R.id.btnCancel).setOnClickListener(this);

        builder.setView(contentView);
        return builder.create();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("names", names);
    }

    public void setDelegate(IDialogDelegate delegate) {
        this.delegate = delegate;
    }

    public void setGroupNames(ArrayList<String> rhsNames) {
        // Copies the caller's list, so later changes to rhsNames do not affect the dialog.
        names = new ArrayList<>();
        names.addAll(rhsNames);
    }

    @Override
    public void onClick(View v) {

        super.dismiss();

        int id = v.getId();

        int resultCode = Activity.RESULT_CANCELED;
        HashMap<String, String> modifications = new HashMap<>();

        if (id == R.id.btnOk) {
            for (EditText et : elements) {
                String org = (String) et.getTag();
                String curr = et.getText().toString();

                // Only fields whose text differs are recorded; for example, names [a, b] edited to
                // [a, c] give {b=c}. Duplicate original names share one key, so the later field
                // wins.
                if (!org.equals(curr)) {
                    modifications.put(org, curr);
                }
            }

            // OK with no edits is treated like Cancel, and nothing is reported.
            resultCode = !modifications.isEmpty() ? Activity.RESULT_OK
                    : Activity.RESULT_CANCELED;
        }

        // The field references are dropped once read; the next onCreateDialog builds a new list.
        elements.clear();
        if (delegate != null && resultCode == Activity.RESULT_OK) {

            Intent data = new Intent();
            data.putExtra("_tag_", super.getTag());
            data.putExtra("_result_", resultCode);
            data.putExtra("modifications", modifications);

            delegate.onDialogDismissed(data);

        }

    }

}
