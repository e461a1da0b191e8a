/*
 * Shows one script's metadata, lets a permitted user delete the script on the server, and loads
 * the script's test result files to decide whether the results button is visible. onCreate copies
 * the arguments into fields, onCreateView fills the text views and wires the delete button, and
 * onViewCreated puts the script name on the host's collapsing toolbar. Network calls run
 * synchronously on plain background threads and post their view changes back with runOnUiThread.
 * Around that work they show and hide the host activity's busy_overlay. Fetched results are also
 * stored in the arguments under TEST_RESULT_FILES, so a recreated fragment can begin with them and
 * onResume can skip the reload.
 */
package com.jalririx.playback.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalririx.playback.R;
import com.jalririx.playback.json.ScriptMetaData;
import com.jalririx.playback.json.ServerDirectoryContents;
import com.jalririx.playback.json.ServerPermission;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.utils.AppVersionUtil;
import com.jalririx.playback.utils.ServerErrorUtil;
import com.jalririx.playback.utils.ToastUtil;
import com.jalririx.playback.utils.UIUtil;

import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Response;

/**
 * A fragment representing a single ProjectItem detail screen.
 */
public class ScriptDetailFragment extends Fragment implements ServerViewConstants {
    /**
     * The fragment argument holding the script this fragment represents.
     */
    public static final String SCRIPT = "script";
    /**
     * Argument key for the slash-separated folder path that holds the script.
     */
    public static final String PARENT_FOLDER = "parent_folder";
    /**
     * Key, used in both arguments and intents, for whether the script is already installed
     * locally.
     */
    public static final String ALREADY_DOWNLOADED = "already_downloaded";
    /**
     * Argument key under which refreshResultsList caches the fetched result files.
     */
    private static final String TEST_RESULT_FILES = "test_results_files";
    /**
     * The script this fragment is presenting.
     */
    private AzureFile mItem;
    /**
     * Taken from the workspace_extra and project_extra arguments; both are sent with every server
     * request.
     */
    private String projectId, companyId;
    private String parentFolder;
    private boolean alreadyDownloaded;
    /**
     * Null until it is restored from the arguments or set by a 200 results response; when it holds
     * files, they are sorted newest first.
     */
    private AzureFile[] resultFiles;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ScriptDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fields are filled only when a SCRIPT argument exists; getArguments() must be non-null or
        // this line throws.
        if (getArguments().containsKey(SCRIPT)) {
            companyId = getArguments().getString("workspace_extra");
            projectId = getArguments().getString("project_extra");
            mItem = (AzureFile)getArguments().getSerializable(SCRIPT);
            parentFolder = getArguments().getString(PARENT_FOLDER);
            alreadyDownloaded = getArguments().getBoolean(ALREADY_DOWNLOADED);
            // Restores results cached by an earlier fetch; it is null on first creation, which
            // lets onResume fetch them.
            resultFiles = (AzureFile[])getArguments().getSerializable(TEST_RESULT_FILES);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = this.getActivity();
        // The collapsing toolbar lives in the host activity's layout, so it is looked up there,
        // and a host without it keeps its own title.
        CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout);
        if (appBarLayout != null) {
            appBarLayout.setTitle(mItem.getMetadata().getTestName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.item_detail, container, false);

        // Show the script metadata as text.
        if (mItem != null && mItem.getMetadata() != null) {
            // Each label is built as HTML so its caption renders bold; the metadata values are
            // inserted without escaping.
            ScriptMetaData metaData = mItem.getMetadata();
            ((TextView) rootView.findViewById(R.id.created_on)).setText(Html.fromHtml("<b>Created At:</b> " + metaData.getCreatedAtString()));
            ((TextView) rootView.findViewById(R.id.device_model)).setText(Html.fromHtml("<b>Device Model:</b> " + metaData.getDeviceModel()));
            ((TextView) rootView.findViewById(R.id.os_version)).setText(Html.fromHtml("<b>OS Version:</b> " + metaData.getOsVersion()));
            ((TextView) rootView.findViewById(R.id.device_serialnumber)).setText(Html.fromHtml("<b>Device Serial #:</b> " + metaData.getDeviceSerialNumber()));
            ((TextView) rootView.findViewById(R.id.r_id)).setText(Html.fromHtml("<b>Resource Id:</b> " + mItem.getId()));
            ((TextView) rootView.findViewById(R.id.version_number)).setText(Html.fromHtml("<b>Script Version:</b> " + metaData.getScriptVersion()));

            // Delete is wired only when the user holds the given permission in this fragment's
            // company; otherwise the button is hidden.
            if (ServerPermission.currentUserHasPermssion(companyId, "c9a537d3-26d9-485d-ba57-1b6938f73611")) {
                rootView.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for confirmation first; only the positive button starts the delete,
                        // and cancel just dismisses the dialog.
                        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("DELETE ON SERVER?")
                                .setMessage(R.string.msg_confirm_sure)
                                .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // The overlay is shown on the UI thread before the
                                            // request starts, and each outcome path below hides it
                                            // again.
                                            final View busy_overlay = getActivity().findViewById(R.id.busy_overlay);
                                            busy_overlay.setVisibility(View.VISIBLE);
                                            // Retrofit's execute() blocks until the response
                                            // arrives, so the request runs on its own thread, not
                                            // the UI thread.
                                            new Thread() {
                                                public void run() {
                                                    try {
                                                        final Response response =
                                                                MetadataServerUtil.getAPI().deleteScript(WorkspaceInfo.getLicenseToken(companyId), companyId, projectId, mItem.getId()).execute();
                                                        // Only HTTP 200 counts as success; any other code
                                                        // shows the server's message in a snackbar.
                                                        if (response.code() == 200) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    try {
                                                                        busy_overlay.setVisibility(View.GONE);
                                                                        // Under any other host, success only hides the
                                                                        // overlay; nothing is closed or refreshed.
                                                                        if (getActivity() instanceof ScriptDetailActivity) {
                                                                            // When hosted by the detail activity, close it and request a full refresh.
                                                                            Intent intent = new Intent();
                                                                            intent.putExtra(ScriptServerDirectoryListingActivity.NEEDS_FULL_REFRESH_KEY, Boolean.TRUE);
                                                                            getActivity().setResult(Activity.RESULT_OK, intent);
                                                                            getActivity().finish();
                                                                        }
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    try {
                                                                        busy_overlay.setVisibility(View.GONE);
                                                                        // Prefixing "" makes the text a String even when
                                                                        // getServerMessage returns null.
                                                                        UIUtil.displaySnackBar(getActivity(), "" + ServerErrorUtil.getServerMessage(response), 1);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    } catch (final Exception ex) {
                                                        // The fragment may have been detached while the
                                                        // request ran; getActivity() is then null and the UI
                                                        // update is skipped.
                                                        if (getActivity() != null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    try {
                                                                        ToastUtil.longMessage(getActivity(), "ERROR:" + ex.getMessage());
                                                                        busy_overlay.setVisibility(View.GONE);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }.start();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.btn_cancel, null).show();
                    }
                });
            } else {
                rootView.findViewById(R.id.delete_button).setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches only when result uploading is enabled and nothing is cached, so coming back
        // after a successful load does not fetch again.
        if (AppVersionUtil.isResultUploadingEnabled() && resultFiles == null) {
            try {
                refreshResultsList();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fetches the script's result files and shows the results button only when at least one file
     * exists. It needs the fragment's view to exist, because it uses getView(). The outcome is
     * stored in both the field and the arguments, always on the UI thread.
     */
    void refreshResultsList() {
        try {
            final View resultsButtons = getView().findViewById(R.id.results_button);
            final String scriptUUID = mItem.getId();

            // The AtomicReference lets the background thread and the runnables share the overlay;
            // it stays empty if the activity lookup fails.
            final AtomicReference<View> busy_overlay = new AtomicReference<>();
            try {
                busy_overlay.set(getActivity().findViewById(R.id.busy_overlay));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (busy_overlay.get() != null) {
                busy_overlay.get().setVisibility(View.VISIBLE);
            }
            new Thread() {
                public void run() {
                    try {
                        final Response resultsResponse = MetadataServerUtil.getAPI().getResults(WorkspaceInfo.getLicenseToken(companyId), companyId, projectId, scriptUUID).execute();
                        if (resultsResponse != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        if (resultsResponse.code() != 200) {
                                            // A non-200 code clears the cached argument but leaves
                                            // the field and the button unchanged.
                                            getArguments().putSerializable(TEST_RESULT_FILES, null);
                                        } else {
                                            resultFiles = (AzureFile[]) resultsResponse.body();
                                            getArguments().putSerializable(TEST_RESULT_FILES, resultFiles);
                                            if (resultFiles != null && resultFiles.length > 0) {
                                                // Sorts the same array that was just cached, newest
                                                // first; a null or empty body hides the button
                                                // instead.
                                                ServerDirectoryContents.sortFilesDescendingInTime(resultFiles);
                                                resultsButtons.setVisibility(View.VISIBLE);
                                            } else {
                                                resultsButtons.setVisibility(View.GONE);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.longMessage(getActivity(), "ERROR:" + e.getMessage());
                    } finally {
                        // The finally block hides the overlay whatever happened above, provided
                        // getActivity() still returns an activity.
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    if (busy_overlay.get() != null) {
                                        busy_overlay.get().setVisibility(View.GONE);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        } catch (Exception e) {
            try {
                // Reports synchronous failures as a toast; one example is getView() returning null
                // before the view exists.
                e.printStackTrace();
                ToastUtil.longMessage(getActivity(), "ERROR:" + e.getMessage());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
