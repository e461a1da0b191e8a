/*
 * A non-cancelable dialog lists a playback and its logs as checkboxes and reports the chosen ones
 * for upload. setPlayback must be called before the dialog is created: it replaces the logs list
 * that onCreateDialog hands to the adapter, and configureView reads the playback. Checkbox changes
 * update each PlaybackLog's modified flag, found by the record id stored as the checkbox tag. The
 * upload button joins the ids of modified records and passes them to the delegate. A legend
 * appears when anything is still not uploaded.
 */
package com.jalririx.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalririx.playback.dao.Playback;
import com.jalririx.playback.dao.PlaybackLog;
import com.jalririx.playback.json.ServerDirectoryContents;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.dao.Project;

import java.util.ArrayList;

public class PreUploadDialog extends DialogFragment implements View.OnClickListener {

    private final static String TAG_NEEDS_LEGEND = "needsLegend";

    private ServerDirectoryContents testResultsDir = null;
    /**
     * True when the playback or any of its logs is not yet uploaded; only this field survives
     * recreation through the saved state.
     */
    private boolean needsLegend = false;

    private ArrayList<PlaybackLog>  logs = new ArrayList<PlaybackLog>();
    private Playback playback;
    private ListView listView;
    private IDialogDelegate delegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside taps don't dismiss the dialog; only the two buttons do.
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    private boolean alreadyUploaded(PlaybackLog log) {
        // Status 1 counts as uploaded here and for the playback in setPlayback and configureView.
        return log.getStatus() == 1;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_pre_upload, null);
        listView = (ListView) view.findViewById(R.id.listView);
        // The adapter keeps this list object, so a later setPlayback that replaces logs would not
        // show in it.
        listView.setAdapter(new ResourcesArrayAdapter(super.getContext(), logs));

        View btnUpload = view.findViewById(R.id.btnUpload);
        btnUpload.setOnClickListener(this);
        View btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        TextView textViewGroup = (TextView) view.findViewById(R.id.textViewGroup);
        final String project = emptyIfNull(WorkspaceInfo.getProject());
        textViewGroup.setText(String.format(super.getString(R.string.label_srv_project), project));

        // The legend flag is restored here; the playback and logs are not saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            needsLegend = savedInstanceState.getBoolean(TAG_NEEDS_LEGEND, false);
        }
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(TAG_NEEDS_LEGEND, needsLegend);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLegendVisibility();
    }

    private String emptyIfNull(Project value) {
        return (value == null) ? "" : value.getName();
    }

    /**
     * Called from onResume, once the dialog view exists; any failure, such as a missing dialog or
     * view, is only printed.
     */
    private void updateLegendVisibility() {
        try {
            Dialog dialog = getDialog();
            View legend = dialog.findViewById(R.id.uploaded_legend);
            final int visibility = needsLegend ? View.VISIBLE : View.GONE;
            legend.setVisibility(visibility);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDelegate(IDialogDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Rebuilds the rows from the playback's logs and decides whether the legend is needed.
     */
    public void setPlayback(Playback playback) {
        this.playback = playback;
        logs = PlaybackLog.findAllByPlayback(this.playback.getRid());

        needsLegend = (this.playback.getStatus() != 1);
        if (!needsLegend) {
            for (PlaybackLog log : logs) {
                if (!alreadyUploaded(log)) {
                    needsLegend = true;
                    break;
                }
            }
        }

        // add artificial record for the playback itself
        PlaybackLog log = new PlaybackLog();
        // The playback row shares the playback's rid, which becomes the first selection id when
        // checked.
        log.setRid(this.playback.getRid());

        logs.add(0, log);
        // With no logs, the playback row is preselected so upload can proceed without a tap.
        if (logs.size() <= 1) {
            log.setModified(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Stays 0 for cancel, so the delegate is not called.
        int result = 0;
        String selections = null;

        if (v.getId() == R.id.btnUpload) {    // Uploading
            result = DialogInterface.BUTTON_POSITIVE;

            for (PlaybackLog log : logs) {
                if (log.isModified()) {
                    if (selections == null) {
                        selections = log.getRid();
                    } else {
                        // Three checked rows with rids p1, l2 and l3 produce "p1@l2@l3", in list
                        // order.
                        selections += "@" + log.getRid();
                    }
                }
            }

            // Upload with nothing checked leaves the dialog open.
            if (selections == null) return;
        }
        super.dismiss();

        // The delegate hears only an upload result, carrying the playback rid and the joined
        // selections.
        if (delegate != null) {
            if (result == DialogInterface.BUTTON_POSITIVE) {
                Intent data = new Intent();
                data.putExtra("_tag_", super.getTag());
                data.putExtra("_result_", result);
                data.putExtra("pb_rid", playback.getRid());
                data.putExtra("selections", selections);
                delegate.onDialogDismissed(data);
            }
        }
    }

    private View configureView(int position, View view) {
        PlaybackLog log = logs.get(position);

        CheckBox cb = (CheckBox) view.findViewById(R.id.selected_for_upload);

        // The old listener is removed first so setChecked on a recycled view doesn't write into
        // the previous row's log.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(log.isModified());

        int color = R.color.colorStatusModified;
        // Row 0 shows the playback's test name; other rows show the log's creation time.
        if (position <= 0) {
            String label = String.format(super.getString(R.string.label_selection_playback), playback.getTestName());
            cb.setText(label);
            cb.setTag(playback.getRid());
            if (playback.getStatus() == 1) color = R.color.colorStatusNormal;
            cb.setTextColor(ContextCompat.getColor(super.getContext(), color));

        } else {
            String label = String.format(super.getString(R.string.label_selection_result),
                    PlaybackUtils.formatDateTimeShort(log.getCreatedAt()));

            // When a log has no comment, the message for its result code is shown in its place.
            if (TextUtils.isEmpty(log.getComment())) {
                int code = log.getResultCode();
                String msg = PlaybackCtx.getInstance().getResultCodeMsg(code);
                label += ("(" + msg + ")");

            } else {
                label += "(" + log.getComment() + ")";
            }

            cb.setText(label);
            cb.setTag(log.getRid());
            if (alreadyUploaded(log)) color = R.color.colorStatusNormal;
            cb.setTextColor(ContextCompat.getColor(super.getContext(), color));
        }

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The log is looked up by the tag's rid, and the first match is updated.
                String rid = (String) buttonView.getTag();
                for(PlaybackLog it : logs) {
                    if (it.getRid().equals(rid)) {
                        it.setModified(isChecked);
                        break;
                    }
                }
            }
        });

        return view;
    }

    private String emptyIfNull(String value) {
        return (value == null) ? "" : value;
    }

    private class ResourcesArrayAdapter extends ArrayAdapter<PlaybackLog> {

        public ResourcesArrayAdapter(Context context, ArrayList<PlaybackLog> list) {
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row view when given one; configureView then resets all its
            // content.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.upload_dialog_row_item, parent, false);
            }
            return configureView(position, view);
        }
    }
}
