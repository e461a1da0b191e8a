/*
 * Shows a non-cancelable, untitled dialog listing the given account's non-local workspaces in a
 * spinner and, on Select, asks the hosting PlaybackActivity to open the chosen one in the cloud.
 * newInstance stores the account id in the fragment arguments, which onCreateDialog reads back to
 * load and filter the companies. The filtered list is kept in a field so onClick can map the
 * spinner position back to a company. Either button dismisses the dialog first; only Select goes
 * on to act.
 */
package com.jalririx.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.jalririx.playback.dao.Company;

import java.util.ArrayList;

public class SelectWorkspaceAndGoToCloundDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Argument key that newInstance writes and onCreateDialog reads to pass the account id.
     */
    private static final String ACCOUNT_ID_KEY = "accountId";
    private Spinner spinnerWorkspace;
    private ArrayList<Company> companies;

    public static SelectWorkspaceAndGoToCloundDialog newInstance(String accountId) {
        SelectWorkspaceAndGoToCloundDialog frag = new SelectWorkspaceAndGoToCloundDialog();
        Bundle args = new Bundle();
        args.putString(ACCOUNT_ID_KEY, accountId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_select_workspace, null);

        // Only non-local workspaces can be selected
        companies = Company.findAllByAccount(getArguments().getString(ACCOUNT_ID_KEY));
        // Walks the list backward so that removing an entry does not shift the indices still to be
        // visited.
        for(int i = companies.size() - 1; i >= 0; i--){
            if(companies.get(i).isLocal()){
                companies.remove(i);
            }
        }

        spinnerWorkspace = (Spinner) dialogView.findViewById(R.id.spinnerWorkspace);
        SpinnerAdapter adapter = new ArrayAdapter<>(super.getContext(), android.R.layout.simple_spinner_item, companies);
        ((ArrayAdapter) adapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerWorkspace.setAdapter(adapter);
        spinnerWorkspace.setSelection(0);

        dialogView.findViewById(R.id.btnSelect).setOnClickListener(this);
        dialogView.findViewById(R.id.btnCancel).setOnClickListener(this);

        builder.setView(dialogView);

        return builder.create();
    }

    @Override
    public void onClick(View view) {
        super.dismiss();
        if (view.getId() == R.id.btnSelect) {
            int position = spinnerWorkspace.getSelectedItemPosition();
            // Guards against the spinner having no selection, such as position -1 when every
            // workspace was local and the list is empty.
            if(position >= 0 && position < companies.size()){
                ((PlaybackActivity)getActivity()).gotoCloud(companies.get(position).getRid(), true, false);
            }
        }
    }
}
