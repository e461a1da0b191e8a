/*
 * Lets the user copy a script into a chosen project. It lists the account's companies that have at
 * least one project and fills a project spinner for whichever company is selected. On Copy it
 * sends the chosen project rid and the edited name back through the delegate. The caller sets the
 * account rid, playback rid, project rid, script name and delegate before the dialog is built,
 * because onCreateDialog reads them directly and the class saves none of them in instance state.
 * projectRid serves both as the initial selection and as the reported result.
 */
package com.jalririx.playback.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalririx.playback.IDialogDelegate;
import com.jalririx.playback.R;
import com.jalririx.playback.dao.Company;
import com.jalririx.playback.dao.Project;

import java.util.ArrayList;

public class CopyScriptDialog extends DialogFragment implements
        View.OnClickListener {

    private IDialogDelegate delegate;
    private String playbackRid;
    private String accountRid;
    private String projectRid;
    private String scriptName;
    private ArrayList<Company> companies;
    private ArrayList<Project> projects;
    private EditText editTextName;
    private Spinner spinnerProject;
    private Spinner spinnerWorkspace;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Not cancelable by back or outside touch, so the dialog closes only through its two
        // buttons.
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater li = getActivity().getLayoutInflater();
        View contentView = li.inflate(R.layout.fragment_copy_script, null);

        // Each company costs one count query; companies with no projects are removed so that every
        // workspace entry has a project to select.
        companies = Company.findAllByAccount(accountRid);
        // Loops backwards so that remove(i) does not shift the indices still to be checked.
        for (int i = companies.size() - 1; i >= 0; i--) {
            if (Project.countByCompany(companies.get(i).getRid()) <= 0) {
                companies.remove(i);
            }
        }

        editTextName = (EditText) contentView.findViewById(R.id.editTextName);
        editTextName.setText(scriptName);

        spinnerProject = (Spinner) contentView
                .findViewById(R.id.spinnerProject);
        spinnerWorkspace = (Spinner) contentView
                .findViewById(R.id.spinnerWorkspace);

        ArrayAdapter<Company> adapter = new ArrayAdapter<>(
                super.getContext(),
                android.R.layout.simple_spinner_item, companies);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerWorkspace.setAdapter(adapter);
        spinnerWorkspace
                .setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {

                        refreshProjectList(position);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }// do nothing

                });

        // Selects the company that owns the current project; if the project is not found or its
        // company was filtered out, index 0 is used. For example, companies [A, B] with the
        // current project in B give index 1.
        Project p = projectRid != null ? Project.findByRid(projectRid) : null;
        int selectedWorkspaceIndex = 0;
        if (p != null) {
            for (int i = 0; i < companies.size(); i++) {
                if (companies.get(i).getRid().equals(p.getCompanyRid())) {
                    selectedWorkspaceIndex = i;
                    break;
                }
            }
        }
        spinnerWorkspace.setSelection(selectedWorkspaceIndex);
        // Called directly so the project spinner is filled at once, without waiting for the
        // selection listener, which may fire later and reload the same list.
        refreshProjectList(selectedWorkspaceIndex);

        contentView.findViewById(R.id.btnCopy).setOnClickListener(this);
        contentView.findViewById(R.id.btnCancel).setOnClickListener(this);

        builder.setView(contentView);
        return builder.create();

    }

    /**
     * Replaces both the projects list and the spinner adapter; onClick reads the selected position
     * against this same list, so the two must stay in step. It selects the project matching
     * projectRid, or the first entry when that project belongs to another company.
     */
    private void refreshProjectList(int comapnyIndex) {
        projects = Project.findAllByCompany(companies.get(comapnyIndex).getRid());
        ArrayAdapter<Project> adapter = new ArrayAdapter<>(
                super.getContext(),
                android.R.layout.simple_spinner_item, projects);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProject.setAdapter(adapter);

        int selectedProjectIndex = 0;
        for (int i = 0; i < projects.size(); i++) {
            // projectRid may be null here; equals then returns false and the selection stays at 0.
            if (projects.get(i).getRid().equals(projectRid)) {
                selectedProjectIndex = i;
                break;
            }
        }
        spinnerProject.setSelection(selectedProjectIndex);

    }

    public void setDelegate(IDialogDelegate delegate) {
        this.delegate = delegate;
    }


    public void setPlaybackRid(String rid) {
        this.playbackRid = rid;
    }

    public void setAccountRid(String rid) {
        this.accountRid = rid;
    }

    public void setProjectRid(String rid) {
        this.projectRid = rid;
    }

    public void setScriptName(String name) {
        this.scriptName = name;
    }

    @Override
    public void onClick(View v) {

        // Dismissed first for every button; only Copy with a delegate set goes on to report a
        // result.
        super.dismiss();

        int id = v.getId();
        // Any button other than Copy maps to 0, which is never reported.
        int result = id == R.id.btnCopy ? DialogInterface.BUTTON_POSITIVE
                : 0;

        if (delegate != null && result == DialogInterface.BUTTON_POSITIVE) {
            int pos = spinnerProject.getSelectedItemPosition();
            // Overwrites projectRid and scriptName with the user's choices before they go into the
            // Intent.
            projectRid = projects.get(pos).getRid();
            scriptName = editTextName.getText().toString();

            Intent data = new Intent();
            // The fragment tag lets the delegate tell which dialog produced the result.
            data.putExtra("_tag_", super.getTag());
            data.putExtra("_result_", result);
            data.putExtra("playbackRid", playbackRid);
            data.putExtra("scriptName", scriptName);
            data.putExtra("projectRid", projectRid);

            delegate.onDialogDismissed(data);
        }
    }

}
