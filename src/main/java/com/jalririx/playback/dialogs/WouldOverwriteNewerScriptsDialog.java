/*
 * Lists scripts whose upload would overwrite newer copies and lets the user close the list. show()
 * converts the given list to an array and stores it in the fragment arguments with the account,
 * workspace and project rids. onCreate() restores them, and onCreateDialog() binds the array to a
 * ScriptSelectionAdapter inside a ListView whose height is capped at 150dp. Unlike the upload
 * dialogs it can be cancelled, and the OK button only dismisses it.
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
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.jalririx.playback.R;
import com.jalririx.playback.server.AzureFile;
import com.jalririx.playback.utils.PixelUtil;

import java.util.ArrayList;

/**
 *<pre>
 * Would-overwrite-newer-scripts dialog.
 * A dialog that lists the scripts that would overwrite newer scripts.
 *</pre>
 */
public class WouldOverwriteNewerScriptsDialog extends DialogFragment implements View.OnClickListener {
    private static final String PLAYBACKS_ID_KEY = "playbackId";
    private static final String ACCOUNT_ID_KEY = "accountId";
    private static final String COMPANY_ID = "companyId";
    private static final String PROJECT_ID = "projectId";

    ScriptSelectionAdapter adapter;
    private AzureFile[] playbacks;

    private String companyId;
    private String projectId;
    private String accountId;

    public static void show(AppCompatActivity activity, String accountId, String workspaceRid, String projectRid, ArrayList<AzureFile> playbackList) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A dialog already shown under this tag is removed first, so only one is on screen; this
        // tag must match the one given to dialog.show().
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("select_scripts_to_overwrite_newer_scripts");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        WouldOverwriteNewerScriptsDialog dialog = newInstance(accountId, workspaceRid, projectRid, playbackList);
        dialog.show(ft, "select_scripts_to_overwrite_newer_scripts");
    }

    private static WouldOverwriteNewerScriptsDialog newInstance(String accountId, String workspaceId, String projectId, ArrayList<AzureFile> playbacks) {
        WouldOverwriteNewerScriptsDialog fragment = new WouldOverwriteNewerScriptsDialog();

        Bundle args = new Bundle();
        args.putString(ACCOUNT_ID_KEY, accountId);
        args.putString(COMPANY_ID, workspaceId);
        args.putString(PROJECT_ID, projectId);
        // The list becomes an AzureFile array because arrays are Serializable and can go through
        // putSerializable; onCreate() casts it back to AzureFile[], so both sides must use the
        // array type.
        args.putSerializable(PLAYBACKS_ID_KEY, playbacks.toArray(new AzureFile[playbacks.size()]));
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

        accountId = getArguments().getString(ACCOUNT_ID_KEY);
        companyId = getArguments().getString(COMPANY_ID);
        projectId = getArguments().getString(PROJECT_ID);
        playbacks = (AzureFile[]) getArguments().getSerializable(PLAYBACKS_ID_KEY);

        // Back and taps outside may close this dialog, since it only informs and starts no work.
        setCancelable(true);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_overwrite_newer_scripts, null);

        final ListView listView = (ListView) rootView.findViewById(R.id.scriptList);
        adapter = new ScriptSelectionAdapter(getActivity(), playbacks, false);
        listView.setAdapter(adapter);

        // Set height to at most 150dp
        ViewTreeObserver observer = listView.getViewTreeObserver();
        // The listener runs after each layout pass. When the list measures taller than the limit,
        // its layout height is set to the limit: with dp2px(150) giving 300 and a measured height
        // of 420, the height becomes 300, while a list of 200 keeps its own height.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The limit is converted once, when the listener is created, not on each layout pass.
            private int _150dp = PixelUtil.dp2px(150);
            @Override
            public void onGlobalLayout() {
                if (listView.getHeight() > _150dp) {
                    listView.getLayoutParams().height = _150dp;
                }
            }
        });

        //Setup OK button
        rootView.findViewById(R.id.btnOk).setOnClickListener(this);

        builder.setView(rootView);

        return builder.create();
    }

    @Override
    public void onClick(View view) {
        super.dismiss();
    }
}
