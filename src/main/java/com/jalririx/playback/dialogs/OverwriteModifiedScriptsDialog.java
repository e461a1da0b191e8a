/*
 * Lists files as checkable rows and downloads each file the user ticks into the given company and
 * project. newInstance stores the account, company and project ids and the file array in the
 * fragment arguments, and onCreate reads them back, so they survive the fragment being recreated.
 * A layout listener caps the height of the list. On Update, the selected files are passed one at a
 * time to the download helper, each with a callback that shows a toast when that download
 * succeeds.
 */
package com.jalririx.playback.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.jalririx.playback.PlaybackApplication;
import com.jalririx.playback.R;
import com.jalririx.playback.event.BusyIndicatorEvent;
import com.jalririx.playback.json.ResponseBase;
import com.jalririx.playback.json.ServerUtil;
import com.jalririx.playback.server.AzureBlobUtil;
import com.jalririx.playback.server.AzureFile;
import com.jalririx.playback.utils.PixelUtil;
import com.jalririx.playback.utils.ToastUtil;

import java.util.ArrayList;

public class OverwriteModifiedScriptsDialog extends DialogFragment implements
        View.OnClickListener {

    private static final String PLAYBACKS_ID_KEY = "playbackId";
    private static final String COMPANY_ID = "companyId";
    private static final String PROJECT_ID = "projectId";
    private static final String ACCOUNT_ID_KEY = "accountId";
    private AzureFile[] playbacks;
    ScriptSelectionAdapter adapter;
    private String companyId;
    private String accountId;
    private String projectId;

    public static @NonNull
    OverwriteModifiedScriptsDialog newInstance(@NonNull String accountID,
                                               @NonNull String companyID,
                                               @NonNull String projectID,
                                               @NonNull ArrayList<AzureFile> files) {
        OverwriteModifiedScriptsDialog rtv = new OverwriteModifiedScriptsDialog();
        Bundle args = new Bundle();
        args.putString(ACCOUNT_ID_KEY, accountID);
        args.putString(COMPANY_ID, companyID);
        args.putString(PROJECT_ID, projectID);
        // Converted to an array for putSerializable; onCreate casts the value back to AzureFile[].
        args.putSerializable(PLAYBACKS_ID_KEY, files.toArray(new AzureFile[files.size()]));
        rtv.setArguments(args);
        return rtv;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountId = getArguments().getString(ACCOUNT_ID_KEY);
        companyId = getArguments().getString(COMPANY_ID);
        projectId = getArguments().getString(PROJECT_ID);
        playbacks = (AzureFile[]) getArguments().getSerializable(PLAYBACKS_ID_KEY);
        // Unlike the other dialogs, this one can be cancelled by back or outside touch, which
        // closes it without starting any download.
        setCancelable(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater li = getActivity().getLayoutInflater();
        View contentView = li.inflate(R.layout.fragment_overwrite_existing_scripts, null);
        final ListView listView = (ListView) contentView.findViewById(R.id.scriptList);
        // Kept in a field because onClick reads the checked files from it.
        adapter = new ScriptSelectionAdapter(getActivity(), playbacks, true);
        listView.setAdapter(adapter);

        // cap the list height at 150dp
        ViewTreeObserver.OnGlobalLayoutListener viewListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            // The pixel value is computed once, when the listener is created.
            private int _150dp = PixelUtil.dp2px(150);

            @Override
            public void onGlobalLayout() {
                // Fires on every layout pass and only ever shrinks the list, so a list shorter
                // than the cap keeps its natural height.
                if (listView.getHeight() > _150dp) {
                    listView.getLayoutParams().height = _150dp;
                }
            }
        };
        listView.getViewTreeObserver()
                .addOnGlobalLayoutListener(viewListener);

        contentView.findViewById(R.id.btnUpdate).setOnClickListener(this);
        contentView.findViewById(R.id.btnCancel).setOnClickListener(this);

        builder.setView(contentView);
        return builder.create();

    }

    @Override
    public void onClick(View v) {
        super.dismiss();
        if (v.getId() == R.id.btnCancel) {
            dismiss();
            return;
        }
        final Activity activity = getActivity();
        // Files come in the adapter's map order, not list order; an empty selection starts no
        // download and posts no busy event.
        for (AzureFile file : adapter.getSelectFiles()) {
            // The busy indicator is posted once per selected file, before that file's download
            // starts.
            PlaybackApplication.postToOttoBus(new BusyIndicatorEvent(true));
            // Each download gets its own callback instance, which shows the toast on success.
            AzureBlobUtil.downloadPlaybackFile(activity, file, companyId, projectId, new ServerUtil.BasicOnActionDoneIntf(activity) {
                @Override
                public void onSuccess(ResponseBase rb) {
                    ToastUtil.longMessage(activity, "Download finished");
                }
            }, null);
        }
    }
}
