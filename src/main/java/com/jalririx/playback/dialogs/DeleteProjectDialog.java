/*
 * Builds a confirmation dialog for the project whose rid WorkspaceInfo holds as current. On OK it
 * destroys that project if it was found, points the workspace at LOCAL_COMPANY_PROJECT_RID, saves
 * preferences and then posts RefreshProjectsEvent. The project is looked up once, when the dialog
 * is created, and the OK listener uses that captured reference.
 */
package com.jalririx.playback.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.jalririx.playback.PlaybackApplication;
import com.jalririx.playback.RefreshProjectsEvent;
import com.jalririx.playback.dao.Project;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.utils.ToastUtil;

/**
 * Asks before deleting the current (local) project with its scripts, then selects Scratchpad.
 */
public class DeleteProjectDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null result still shows the dialog, with an empty name between the quotes; OK then
        // only resets the current project.
        final Project project = Project.findByRid(WorkspaceInfo.getProjectId());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Delete Project")
                .setMessage("Delete the project \"" + (project == null ? "" : project.getName()) + "\" and all its scripts?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any exception from destroy or from saving is shown as a long toast
                        // instead of escaping the click handler.
                        try {
                            if (project != null) {
                                project.destroy();
                            }
                            // Runs even when no project was found, so the workspace never keeps
                            // pointing at a missing rid.
                            WorkspaceInfo.setProjectId(Project.LOCAL_COMPANY_PROJECT_RID);
                            WorkspaceInfo.saveToPreferences();
                        } catch (Exception e) {
                            ToastUtil.longMessage(getActivity(), "ERROR:" + e.getMessage());
                        } finally {
                            // Posted in finally, so the project list refreshes whether or not the
                            // delete succeeded.
                            PlaybackApplication.postToOttoBus(new RefreshProjectsEvent());
                        }
                    }
                });
        return builder.create();
    }
}
