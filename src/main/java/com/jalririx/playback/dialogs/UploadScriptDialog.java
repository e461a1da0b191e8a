/*
 * Asks the user to confirm uploading one recorded script, then starts that upload. show() stores
 * the current user id and the playback rid as arguments, and onCreate() copies them into fields.
 * onCreateDialog() follows the playback to its server project and to that project's company, shows
 * the three names and keeps the company and project rids, which onClick() uses for the upload.
 * Because those rids are only set in onCreateDialog(), onClick() relies on it having run first.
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

import com.jalririx.playback.R;
import com.jalririx.playback.dao.Company;
import com.jalririx.playback.dao.Playback;
import com.jalririx.playback.dao.Project;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.server.AzureBlobUtil;
import com.jalririx.playback.utils.ToastUtil;

/**
 *<pre>
 * Upload script confirmation.
 * Ask user confirmation before uploading the selected script to server.
 *</pre>
 */
public class UploadScriptDialog extends DialogFragment implements View.OnClickListener {
    private static final String PLAYBACK_ID_KEY = "playbackId";
    private static final String ACCOUNT_ID_KEY = "accountId";

    private String playbackRid;
    private String accountRid;
    private String companyId;
    private String projectId;

    public static void show(AppCompatActivity activity, Playback playback, String companyId, String projectId) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("upload_script_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment = newInstance(WorkspaceInfo.getCurrentUserId(), playback.getRid());
        newFragment.show(ft, "upload_script_dialog");
    }

    private static UploadScriptDialog newInstance(String accountId, String rid) {
        UploadScriptDialog fragment = new UploadScriptDialog();

        // Supply account and playback ids as arguments.
        Bundle args = new Bundle();
        args.putString(ACCOUNT_ID_KEY, accountId);
        args.putString(PLAYBACK_ID_KEY, rid);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Create dialog
     * @param savedInstanceState last saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountRid = getArguments().getString(ACCOUNT_ID_KEY);
        playbackRid = getArguments().getString(PLAYBACK_ID_KEY);

        // Back and taps outside cannot close the dialog, so the user leaves only through Upload or
        // Cancel.
        setCancelable(false);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_upload_script, null);

        // Setup workspace name
        // Setup project name
        // Setup script name
        Playback playback = Playback.findByRid(playbackRid);
        // The project comes from the playback's server project field and the company from that
        // project, so the names shown belong to the script's own project.
        Project project = Project.findByRid(playback.getServerProject());
        Company company = Company.findByRid(project.getCompanyRid());

        projectId = project.getRid();
        companyId = company.getRid();

        ((TextView) rootView.findViewById(R.id.workspace_name)).setText(company.getName());
        ((TextView) rootView.findViewById(R.id.project_name)).setText(project.getName());
        ((TextView) rootView.findViewById(R.id.script_name)).setText(playback.getTestName());

        // Setup upload button
        rootView.findViewById(R.id.btnUpload).setOnClickListener(this);

        // Setup cancel button
        rootView.findViewById(R.id.btnCancel).setOnClickListener(this);

        builder.setView(rootView);

        return builder.create();
    }

    @Override
    public void onClick(View view) {
        // Only the Cancel and Upload buttons have this listener, so any other id means Upload.
        if (view.getId() == R.id.btnCancel) {
            super.dismiss();
            return;
        }

        super.dismiss();

        // The playback is looked up again by rid instead of being kept from onCreateDialog(), so
        // the upload uses the record as it is stored at click time.
        Playback playback = Playback.findByRid(playbackRid);

        // Any exception from the upload, checked or unchecked, is caught and shown as a long toast
        // reading ERROR: followed by its message; the dialog has already been dismissed by then.
        try {
            AzureBlobUtil.uploadPlaybackFileToServer(getActivity(), WorkspaceInfo.getCurrentUserId(), companyId, projectId, playback);
        } catch (Exception e) {
            ToastUtil.longMessage(getActivity(), "ERROR:" + e.getMessage());
        }
    }
}
