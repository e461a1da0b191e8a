/*
 * Asks the user for a script name, a workspace (company) and a project in a dialog that cannot be
 * cancelled, then reports the choice to a delegate. Callers set the account rid, an optional
 * project rid and the delegate before the dialog is created. onCreateDialog loads the account's
 * companies, drops those with no projects, and preselects the company that owns the given project.
 * Choosing a company reloads the project spinner through refreshProjectList, which preselects the
 * project matching projectRid. Ok or Create sends the tag, result code, name and chosen project
 * rid to the delegate in an Intent; Cancel only dismisses.
 */
package com.jalririx.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalririx.playback.dao.Company;
import com.jalririx.playback.dao.Project;

import java.util.ArrayList;

public class StartRecordDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Receives the result Intent; while it is null, every button only dismisses the dialog.
     */
    private IDialogDelegate delegate;
    private EditText editTextName;
    private Spinner spinnerProject;
    private Spinner spinnerWorkspace;
    /**
     * Must be set before the dialog is created, because onCreateDialog reads it to load the
     * companies.
     */
    private String accountRid;
    /**
     * Optional input used only for preselection; onClick overwrites it with the project the user
     * actually picked.
     */
    private String projectRid;
    private String name;
    /**
     * Filtered list behind the workspace spinner, so spinner positions index it directly, which
     * refreshProjectList relies on.
     */
    private ArrayList<Company> companies;
    private ArrayList<Project> projects;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back button and outside touches cannot close the dialog, so one of the three buttons
        // has to be used.
        setCancelable(false);
        int style = DialogFragment.STYLE_NO_TITLE;
        setStyle(style, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_start_recorder, null);

        companies = Company.findAllByAccount(accountRid);
        // Walks backwards so a removal does not shift indices still to be visited; with project
        // counts [2, 0, 3], index 1 is removed and the first and third companies remain.
        for (int i = companies.size() - 1; i >= 0; --i) {
            Company c = companies.get(i);
            long count = Project.countByCompany(c.getRid());
            if (count <= 0)
                companies.remove(i);
        }

        editTextName = (EditText) view.findViewById(R.id.editTextName);
        spinnerProject = (Spinner) view.findViewById(R.id.spinnerProject);
        spinnerWorkspace = (Spinner) view.findViewById(R.id.spinnerWorkspace);

        ArrayAdapter<Company> adapterCompanies =
                new ArrayAdapter<Company>(super.getContext(), android.R.layout.simple_spinner_item, companies);
        adapterCompanies.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerWorkspace.setAdapter(adapterCompanies);
        spinnerWorkspace.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                refreshProjectList(selectedItemPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // companyIdx stays 0 when no project rid was given, the project is not found, or its
        // company was filtered out above.
        Project project = (projectRid != null) ? Project.findByRid(projectRid) : null;
        int companyIdx = 0;
        if (project != null)
        for (int i = 0; i < companies.size(); i++) {
            Company company = companies.get(i);
            if (company.getRid().equals(project.getCompanyRid())) {
                companyIdx = i;
                break;
            }
        }
        spinnerWorkspace.setSelection(companyIdx);
        // Fills the project spinner directly for the initial company instead of waiting on the
        // selection listener.
        refreshProjectList(companyIdx);


        view.findViewById(R.id.btnCreate).setOnClickListener(this);
        view.findViewById(R.id.btnOk).setOnClickListener(this);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        builder.setView(view);

        return builder.create();
    }

    private void refreshProjectList(int selectedItemPosition) {
        // The position indexes the filtered companies list, which has the same order as the
        // workspace adapter.
        Company company = companies.get(selectedItemPosition);
        projects = Project.findAllByCompany(company.getRid());
        ArrayAdapter<Project> adapterProjects =
                new ArrayAdapter<Project>(super.getContext(), android.R.layout.simple_spinner_item, projects);
        adapterProjects.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProject.setAdapter(adapterProjects);

        // Falls back to the first project when projectRid is null or does not belong to this
        // company.
        int projectIdx = 0;
        for (int i = 0; i < projects.size(); i++) {
            Project project = projects.get(i);
            if (project.getRid().equals(projectRid)) {
                projectIdx = i;
                break;
            }
        }
        spinnerProject.setSelection(projectIdx);
    }

    public void setDelegate(IDialogDelegate delegate) {
        this.delegate = delegate;
    }

    public void setAccountRid(String accountRid) {
        this.accountRid = accountRid;
    }

    public void setProjectRid(String projectRid) {
        this.projectRid = projectRid;
    }

    @Override
    public void onClick(View view) {

        // Dismisses for every button, but the text field and project spinner are still read
        // afterwards.
        super.dismiss();

        name = editTextName.getText().toString();

        // -1: ok, 1: create, 0: cancel
        int result = 0;
        if (view.getId() == R.id.btnOk) {
            result = -1;
        } else if (view.getId() == R.id.btnCreate) {
            result = 1;
        }

        // Only Ok (-1) and Create (1) notify, passing the project under the spinner's current
        // selection.
        if ((delegate != null) && ((result == -1) || (result == 1))) {
            int selectedRow = spinnerProject.getSelectedItemPosition();
            Project project = projects.get(selectedRow);
            projectRid = project.getRid();

            Intent intent = new Intent();
            intent.putExtra("_tag_", super.getTag());
            intent.putExtra("_result_", result);
            intent.putExtra("scriptName", name);
            intent.putExtra("projectRid", projectRid);

            delegate.onDialogDismissed(intent);
        }
    }
}
