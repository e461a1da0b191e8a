/*
 * Reads the workspace and current project ids from its intent, shows a single-choice list and
 * fills it from a background load. A tap on a row saves the company and project to WorkspaceInfo,
 * returns the project's rid and finishes. The projects field is replaced in the same UI-thread
 * step that sets the adapter, so click positions index the list the adapter shows.
 */
package com.jalririx.playback.server;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalririx.playback.dao.Project;
import com.jalririx.playback.json.ServerUtil;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.utils.ToastUtil;

import java.util.ArrayList;

/**
 * Lists the projects of a server workspace. A pick makes it the current workspace and project,
 * returns it as project_extra and, unless the script listing asked, opens that listing.
 */
public class SelectServerProjectActivity extends AppCompatActivity {

    private String companyId;
    private String projectId;
    private ListView listView;
    /**
     * Empty until the load finishes, so no row can be tapped before then.
     */
    private ArrayList<Project> projects = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        companyId = getIntent().getStringExtra("workspace_extra");
        projectId = getIntent().getStringExtra("project_extra");
        listView = new ListView(this);
        // Single choice lets the incoming project show as checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectProject(projects.get(position));
            }
        });
        setContentView(listView);
        loadProjects();
    }

    /**
     * Syncs the company's projects from the server on a worker thread, then shows the local list.
     */
    private void loadProjects() {
        new Thread() {
            public void run() {
                // The server sync runs before the local query, so findAllByCompany reads the
                // refreshed cache; both run on this worker thread, not the UI thread.
                ServerUtil.updateAccessibleProjectsCache(companyId);
                final ArrayList<Project> list = Project.findAllByCompany(companyId);
                // A missing licence token is reported as a refused sync, but the list is still
                // shown from the local cache; ToastUtil posts the toast to the main looper, so
                // this call works from the worker.
                if (WorkspaceInfo.getLicenseToken(companyId) == null) {
                    ToastUtil.longMessage(SelectServerProjectActivity.this, "ERROR:No licence for this workspace; the server refused access");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        projects = list;
                        listView.setAdapter(new ArrayAdapter<Project>(SelectServerProjectActivity.this,
                                android.R.layout.simple_list_item_single_choice, projects));
                        for (int i = 0; i < projects.size(); i++) {
                            // Checks the row whose rid equals the incoming project id; with no
                            // match, nothing is checked.
                            if (projects.get(i).getRid().equals(projectId)) {
                                listView.setItemChecked(i, true);
                                break;
                            }
                        }
                    }
                });
            }
        }.start();
    }

    private void selectProject(Project project) {
        // Saved before finishing, so the next screen reads the new workspace and project.
        WorkspaceInfo.setCompanyId(companyId);
        WorkspaceInfo.setProjectId(project.getRid());
        WorkspaceInfo.saveToPreferences();

        Intent data = new Intent();
        data.putExtra("project_extra", project.getRid());
        setResult(RESULT_OK, data);
        // The script listing restarts itself on this result, so it gets no second listing.
        if (getCallingActivity() == null
                || !ScriptServerDirectoryListingActivity.class.getName().equals(getCallingActivity().getClassName())) {
            // Also reached when getCallingActivity is null, that is, when this activity was not
            // started for a result.
            Intent intent = new Intent(this, ScriptServerDirectoryListingActivity.class);
            intent.putExtra("workspace_extra", companyId);
            intent.putExtra("project_extra", project.getRid());
            startActivity(intent);
        }
        finish();
    }
}
