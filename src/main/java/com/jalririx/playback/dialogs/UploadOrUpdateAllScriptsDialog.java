/*
 * Shows a non-cancelable confirmation dialog for uploading or updating all scripts of one project,
 * with the mode chosen by a boolean. The static show() packs the mode and three rids into the
 * fragment arguments. onCreateDialog() reads them back, looks up the account, company and project
 * records, and fills the title, message, names and button text. A click on the main button then
 * hands the three rids to the hosting PlaybackActivity, so onCreateDialog() must have run before
 * onClick(), and the host must be a PlaybackActivity.
 */
package com.jalririx.playback.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.jalririx.playback.PlaybackActivity;
import com.jalririx.playback.R;
import com.jalririx.playback.dao.Account;
import com.jalririx.playback.dao.Company;
import com.jalririx.playback.dao.Project;

public class UploadOrUpdateAllScriptsDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Argument keys that show() writes and onCreateDialog() reads, so changing a constant on one
     * side only breaks the lookup.
     */
    private static final String UPDATE_KEY = "update";
    private static final String ACCOUNT_ID_KEY = "accountId";
    private static final String WORKSPACE_ID_KEY = "workspaceId";
    private static final String PROJECT_ID_KEY = "projectId";

    private boolean update;
    private Account account;
    private Company company;
    private Project project;

    private TextView workspaceName;
    private TextView projectName;

    public static void show(AppCompatActivity activity, String accountId, String workspaceId, String projectId, boolean update) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any dialog still showing under this tag is removed in the same transaction, so repeated
        // calls leave only one on screen; this tag literal must match the one passed to
        // dialog.show() below.
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("upload_all_scripts_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        UploadOrUpdateAllScriptsDialog dialog = new UploadOrUpdateAllScriptsDialog();

        Bundle bundle = new Bundle();
        bundle.putBoolean(UPDATE_KEY, update);
        bundle.putString(ACCOUNT_ID_KEY, accountId);
        bundle.putString(WORKSPACE_ID_KEY, workspaceId);
        bundle.putString(PROJECT_ID_KEY, projectId);
        dialog.setArguments(bundle);
        dialog.show(ft, "upload_all_scripts_dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The user can leave only through the two buttons, because Back and taps outside do not
        // close the dialog.
        setCancelable(false);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_upload_or_update_all_scripts, null);

        // Arguments survive fragment re-creation, so reading them here rebuilds these fields after
        // a rotation as well as on the first show.
        update = getArguments().getBoolean(UPDATE_KEY);
        account = Account.findByRid(getArguments().getString(ACCOUNT_ID_KEY));
        company = Company.findByRid(getArguments().getString(WORKSPACE_ID_KEY));
        project = Project.findByRid(getArguments().getString(PROJECT_ID_KEY));

        // Title
        TextView title = (TextView) rootView.findViewById(R.id.title);
        // Each text is picked from two resources by the flag: with update true, the title, message
        // and button read update_all_scripts, update_all_scripts_message and btn_update; otherwise
        // they use the upload variants.
        title.setText(update ?
                getResources().getText(R.string.update_all_scripts) :
                getResources().getText(R.string.upload_all_sripts));

        // Message
        TextView message = (TextView) rootView.findViewById(R.id.message);
        message.setText(update ?
                getResources().getText(R.string.update_all_scripts_message) :
                getResources().getText(R.string.upload_all_scripts_message));

        workspaceName = (TextView) rootView.findViewById(R.id.workspace_name);
        projectName = (TextView) rootView.findViewById(R.id.project_name);

        // Setup workspace name
        workspaceName.setText(company.getName());

        // Setup project name
        projectName.setText(project.getName());

        // Setup upload button
        TextView btnUploadOrUpdate = (TextView) rootView.findViewById(R.id.btnUploadOrUpdate);
        btnUploadOrUpdate.setText(update ?
                getResources().getText(R.string.btn_update) :
                getResources().getText(R.string.btn_upload));
        btnUploadOrUpdate.setOnClickListener(this);

        // Setup cancel button
        rootView.findViewById(R.id.btnCancel).setOnClickListener(this);

        builder.setView(rootView);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            dismiss();
            return;
        }

        // Any click other than cancel comes from btnUploadOrUpdate, the only other view given this
        // listener; the dialog closes before the activity starts the work.
        dismiss();
        if (update) {
            ((PlaybackActivity) getActivity()).updateAllScripts(account.getRid(),
                    company.getRid(), project.getRid());
        } else {
            ((PlaybackActivity) getActivity()).uploadAllScripts(account.getRid(),
                    company.getRid(), project.getRid());
        }
    }
}
