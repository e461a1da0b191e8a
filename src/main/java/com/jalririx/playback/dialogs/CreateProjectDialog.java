/*
 * Asks for a project name in the current workspace and creates the project either locally or on
 * the server, depending on whether that workspace's company is local. The name is trimmed and
 * rejected with a toast, leaving the dialog open, when it is empty or contains any of eight
 * reserved characters. Local creation inserts a Project row at once. Server creation dismisses the
 * dialog, shows a busy indicator, and on a background thread posts the create request, refetches
 * the project list and syncs it into the database. Outcomes reach the rest of the app as event-bus
 * events: a refresh event, alerts on server failure, and busy-indicator on and off around the
 * server call.
 */
package com.jalririx.playback.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalririx.playback.PlaybackApplication;
import com.jalririx.playback.R;
import com.jalririx.playback.RefreshProjectsEvent;
import com.jalririx.playback.dao.Company;
import com.jalririx.playback.dao.Project;
import com.jalririx.playback.event.AlertDialogEvent;
import com.jalririx.playback.event.BusyIndicatorEvent;
import com.jalririx.playback.json.ServerUtil;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.server.MetadataServerUtil;
import com.jalririx.playback.server.ProjectCreationRequestBody;
import com.jalririx.playback.utils.ServerErrorUtil;
import com.jalririx.playback.utils.ToastUtil;

import java.net.HttpURLConnection;

import retrofit2.Response;

public class CreateProjectDialog extends DialogFragment implements View.OnClickListener {

    private EditText editTextName;
    private TextView workspaceName;
    private Company company;
    private String accountRid;
    private boolean isLocal;
    private String name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater li = getActivity().getLayoutInflater();
        View contentView = li.inflate(R.layout.fragment_create_new_project, null);
        // The company comes from the globally selected workspace and is read once when the dialog
        // is built; its local flag decides which path onClick takes.
        company = Company.findByRid(WorkspaceInfo.getCompanyId());
        isLocal = company.isLocal();
        editTextName = (EditText) contentView.findViewById(R.id.editTextName);
        workspaceName = (TextView) contentView.findViewById(R.id.workspace_name);
        workspaceName.setText(company.getName());
        contentView.findViewById(R.id.btnCreate).setOnClickListener(this);
        contentView.findViewById(R.id.btnCancel).setOnClickListener(this);
        builder.setView(contentView);
        return builder.create();
    }

    /**
     * Returns true at the first forbidden character; for example, "A/B" stops at index 1. An empty
     * string returns false, but onClick rejects empty names before this check.
     */
    private static boolean containsInvalidCharacters(String str) {
        for (int i = 0; i < str.length(); i++) {
            switch (str.charAt(i)) {
                case '"':
                case '\'':
                case '/':
                case '\\':
                case '%':
                case '~':
                case '!':
                case '*':
                    return true;
            }
        }
        return false;
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            dismiss();
            return;
        }
        // Captured once so the background thread and its UI callbacks use this reference instead
        // of asking the fragment again.
        final Activity activity = getActivity();
        // Trimmed so that a name made only of spaces counts as empty.
        name = editTextName.getText().toString().trim();
        if (name == null || name.length() == 0) {
            ToastUtil.shortMessage(activity, "Empty Project Name");
            return;
        }
        if (containsInvalidCharacters(name)) {
            ToastUtil.shortMessage(activity, "Invalid character in name");
            return;
        }
        // The refresh and dismiss run in finally, so the list is refreshed and the dialog closed
        // even when the insert throws, after the error toast.
        if (isLocal) {
            try {
                Project project = new Project();
                project.setCompanyRid(company.getRid());
                project.setName(name);
                project.setLocal(true);
                // The new project has no rid, so insertOrUpdate takes the insert path.
                project.insertOrUpdate();
            } catch (Exception e) {
                ToastUtil.longMessage(activity, "ERROR:" + e.getMessage());
            } finally {
                PlaybackApplication.postToOttoBus(new RefreshProjectsEvent());
                dismiss();
            }
        } else {
            dismiss();
            if (activity != null) {
                PlaybackApplication.postToOttoBus(new BusyIndicatorEvent(true));
            }
            new Thread() {
                public void run() {
                    try {
                        ProjectCreationRequestBody body = new ProjectCreationRequestBody(name);
                        String tokenStr = WorkspaceInfo.getLicenseToken(company.getRid());
                        // execute() runs the call synchronously on this background thread; both
                        // 201 Created and 200 OK count as success.
                        Response response = MetadataServerUtil.getAPI().createProject(tokenStr, company.getRid(), body).execute();
                        if (response.code() == HttpURLConnection.HTTP_CREATED || response.code() == HttpURLConnection.HTTP_OK) {
                            // A refetch that does not return 200 skips the sync, but the success
                            // toast and refresh below still run.
                            Response projectsResponse = MetadataServerUtil.getAPI().getProjects(WorkspaceInfo.getLicenseToken(WorkspaceInfo.getCompanyId()), WorkspaceInfo.getCompanyId()).execute();
                            if (projectsResponse.code() == HttpURLConnection.HTTP_OK) {
                                ServerUtil.syncProjectsWithServer(company.getRid(), (com.jalririx.playback.server.Project[]) projectsResponse.body());
                            }
                            // The refresh event and toast are sent on the UI thread; exceptions
                            // there are only printed.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        PlaybackApplication.postToOttoBus(new RefreshProjectsEvent());
                                        ToastUtil.longMessage(activity, "Project Created");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // Any other status becomes an alert event carrying the server's
                            // message, posted from this background thread.
                            PlaybackApplication.postToOttoBus(new AlertDialogEvent("Failed to create project", "Error: " + ServerErrorUtil.getServerMessage(response)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception from the steps above, including connection errors, ends
                        // here with an alert carrying the exception message.
                        PlaybackApplication.postToOttoBus(new AlertDialogEvent("Failed to create project", "Error connecting to the server: " + e.getMessage()));
                    } finally {
                        // The busy indicator is turned off on the UI thread for every outcome of
                        // the server path.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    PlaybackApplication.postToOttoBus(new BusyIndicatorEvent(false));
                                }
                            });
                        }
                    }
                }

            }.start();
        }
    }
}
