/*
 * Shows the saved results of one playback as a checkbox list in a dialog the user cannot dismiss
 * by backing out, and reports the chosen action to a delegate. setPlayback loads the results, and
 * onCreateDialog builds the list and buttons from them. Each result's modified flag is its
 * selection: the checkboxes set it, and it decides whether Review (exactly one selected) and
 * Delete (one or more) are enabled. Delete first opens a confirmation dialog, whose Delete button
 * calls back into btnTouched. Review and a confirmed Delete close this dialog and hand the
 * selected rids, joined by commas, to the delegate in an Intent. Playback and results go into the
 * saved state so a recreated dialog can rebuild itself.
 */
package com.jalririx.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalririx.playback.customviews.PlaybackDialog;
import com.jalririx.playback.dao.Playback;
import com.jalririx.playback.dao.PlaybackLog;
import com.jalririx.playback.utils.AppVersionUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class PlaybackLogDialog extends DialogFragment implements View.OnClickListener, Serializable {

    /**
     * Transient, so serializing this fragment into the confirmation's arguments leaves it out;
     * after recreation onCreate takes the hosting activity instead, and the cast fails if that
     * activity does not implement IDialogDelegate.
     */
    private transient IDialogDelegate delegate;
    /**
     * Results of the playback; each entry's modified flag holds whether its checkbox is ticked and
     * is what btnTouched reads.
     */
    private ArrayList<PlaybackLog> logs;
    private Playback playback;
    /**
     * Kept so the checkbox listener can enable or disable Review and Delete after the dialog is
     * built.
     */
    private transient TextView btnReview;
    private transient TextView btnDelete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated dialog takes its playback and results back from the saved state, and its
        // host screen as the delegate again.
        if (savedInstanceState != null && playback == null) {
            playback = (Playback) savedInstanceState.getSerializable("playback");
            logs = (ArrayList<PlaybackLog>) savedInstanceState.getSerializable("logs");
            delegate = (IDialogDelegate) getActivity();
        }
        // Back presses and outside taps do not close it, so it ends only through its buttons.
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    /**
     * Changes the enabled state and text colour together, and touches the button only when the
     * state really changes; enabling an already enabled button does nothing.
     */
    private void setButtonEnableState(TextView button, boolean enable) {
        if (enable) {
            if (!button.isEnabled()) {
                int c = getResources().getColor(R.color.playback_button_enabled);
                button.setEnabled(true);
                button.setTextColor(c);
            }
        } else {
            if (button.isEnabled()) {
                int c = getResources().getColor(R.color.playback_button_disabled);
                button.setEnabled(false);
                button.setTextColor(c);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_playback_logs, null);

        ListView listView = view.findViewById(R.id.listView);
        // setPlayback must run before the dialog is first created, because logs and playback are
        // read here without a null check. A recreated dialog has them from onCreate.
        listView.setAdapter(new ResourcesArrayAdapter(super.getContext(), logs));

        view.findViewById(R.id.btnCancel).setOnClickListener(this);

        btnDelete = view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        // The starting state depends on the count alone: with exactly one result, which
        // setPlayback preselects, both buttons are enabled, and with any other count both start
        // disabled.
        setButtonEnableState(btnDelete, logs.size() == 1);

        btnReview = view.findViewById(R.id.btnReview);
        btnReview.setOnClickListener(this);
        setButtonEnableState(btnReview, logs.size() == 1);
        builder.setView(view);

        // The legend is only shown when at least one result has a status other than 1
        boolean showLegend = false;
        // With result uploading disabled the loop is skipped and the legend stays hidden whatever
        // the statuses are.
        if (AppVersionUtil.isResultUploadingEnabled()) {
            for (PlaybackLog log : logs) {
                if (log.getStatus() != 1) {
                    showLegend = true;
                    break;
                }
            }
        }

        if (!showLegend) {
            view.findViewById(R.id.uploaded_legend).setVisibility(View.GONE);
        }

        TextView title = view.findViewById(R.id.title);
        title.setText("Results: " + playback.getTestName());
        
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match the ones onCreate reads back.
        outState.putSerializable("playback", playback);
        outState.putSerializable("logs", logs);
    }

    public void setDelegate(IDialogDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Loads the playback's results by its rid; a single result is marked selected up front so
     * Review and Delete can act on it without a tap.
     */
    public void setPlayback(Playback playback) {
        this.playback = playback;
        this.logs = PlaybackLog.findAllByPlayback(this.playback.getRid());
        if (this.logs.size() == 1) {
            this.logs.get(0).setModified(true);
        }
    }

    @Override
    public void onClick(View view) {
        // Delete does not act at once: this fragment is passed to a confirmation dialog whose
        // Delete button later runs btnTouched.
        if (view.getId() == R.id.btnDelete) {
            DeleteResultsDialogInitializer dialogInitializer = new DeleteResultsDialogInitializer(this);

            PlaybackDialog.show((AppCompatActivity) getActivity(), "delete_results_dialog", dialogInitializer);
        } else {
            btnTouched(view.getId());
        }
    }

    /**
     * Collects the rids of every selected result unless Cancel was pressed; rids stays null for
     * Cancel or when nothing is selected.
     */
    private void btnTouched(int id) {
        String rids = null;
        if (id != R.id.btnCancel) {
            for (PlaybackLog p : logs) {
                if (p.isModified()) {
                    // Builds a comma-joined list, e.g. selected results with rids a and c give
                    // "a,c".
                    if (rids == null) rids = p.getRid();
                    else rids += ("," + p.getRid());
                }
            }
        }

        // -1: review, 1: delete, 0: cancelled
        int result = id == R.id.btnReview? 
                -1 : (id == R.id.btnDelete?
                1 : 0 );
        super.dismiss();
        // The delegate hears only about Review or Delete and only when one is set; Cancel just
        // closes the dialog.
        if (delegate != null && result != 0) {
            Intent data = new Intent();
            // The tag lets the receiver tell which dialog produced the result.
            data.putExtra("_tag_", super.getTag());
            data.putExtra("_result_", result);
            data.putExtra("rids", rids);
            delegate.onDialogDismissed(data);
        }
    }
    
    /**
     * Rows are built by the outer getResourceRowView, which reads from the same logs list this
     * adapter was given.
     */
    private class ResourcesArrayAdapter extends ArrayAdapter<PlaybackLog> {
        private LayoutInflater inflater;
        
        public ResourcesArrayAdapter(Context context, ArrayList<PlaybackLog> logs) {
            super(context, R.layout.layout_playback_row, logs);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getResourceRowView(inflater, position, convertView, parent);
        }
    }

    /**
     * Reuses a recycled row when given one and rebinds it to the result at the given position.
     */
    private View getResourceRowView(LayoutInflater inflater, int position, View view, ViewGroup parent) {
        final View v = (view == null ? inflater.inflate(R.layout.list_item_results_review, parent, false) : view);
        final CheckBox checkbox = v.findViewById(R.id.checkbox);

        // The old listener is removed before setChecked, since the tag still holds the previous
        // result's rid and firing it would change that result's selection.
        checkbox.setOnCheckedChangeListener(null);

        PlaybackLog log = logs.get(position);
        String date = PlaybackUtils.formatDateTimeShort(log.getCreatedAt());
        // The label is the short creation time, then the comment in parentheses, or the message
        // for the result code when there is no comment.
        String result = TextUtils.isEmpty(log.getComment())?
                date + "(" + PlaybackCtx.getInstance().getResultCodeMsg(log.getResultCode()) + ")" : date + "(" + log.getComment() + ")";
        checkbox.setChecked(log.isModified());
        checkbox.setText(result);
        // A result is coloured as modified only when uploading is enabled and its status is not 1,
        // matching the legend.
        checkbox.setTextColor(ContextCompat.getColor(super.getContext(), AppVersionUtil.isResultUploadingEnabled() && log.getStatus() != 1?
                R.color.colorStatusModified : R.color.colorStatusNormal));
        // The rid tag lets the listener find its result whatever position this recycled view now
        // shows.
        checkbox.setTag(log.getRid());

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                // Updates the result with the matching rid and counts selected results in the same
                // pass; e.g. ticking a second box gives selected 2, which disables Review and
                // keeps Delete enabled.
                String rid = (String) cb.getTag();
                int selected = 0;
                for (PlaybackLog p : logs) {
                    if (p.getRid().equals(rid)) {
                        p.setModified(isChecked);
                    }
                    if (p.isModified()) selected++;
                }
                setButtonEnableState(btnReview, selected == 1);
                setButtonEnableState(btnDelete, selected > 0);
            }
        });

        return v;
    }

    /**
     * Sets up the confirmation shown before deleting: no option rows, only Cancel and Delete
     * bottom buttons.
     */
    public static class DeleteResultsDialogInitializer extends PlaybackDialog.PlaybackDialogInitializer {
        private PlaybackLogDialog playbackLogDialog;

        public DeleteResultsDialogInitializer(PlaybackLogDialog playbackLogDialog) {
            this.playbackLogDialog = playbackLogDialog;
        }

        @Override
        public String getTitle(Bundle arg) {
            return "Delete Results";
        }

        @Override
        public String getMessage(Bundle arg) {
            return "Are you sure you want to delete the selected results?";
        }

        @Override
        public int getNumberOfOptions(Bundle arg) {
            // There are no list options; the choice is made with the bottom buttons.
            return 0;
        }

        @Override
        public String getTitleForOption(Bundle arg, int index) {
            return null;
        }

        @Override
        public void onClick(View view, PlaybackDialog dialog, Bundle arg, int position) {
        }

        @Override
        public Bundle createArgument() {
            Bundle bundle = new Bundle();
            // The results dialog travels as a Serializable so the confirmation can call back into
            // it; the tag is the fallback used to find the live dialog.
            bundle.putSerializable("playbackLogDialog", playbackLogDialog);
            bundle.putString("playbackLogDialogTag", playbackLogDialog.getTag());
            return bundle;
        }

        @Override
        public String bottomOptionButtonMiddle(Bundle arg) {
            return "Cancel";
        }

        @Override
        public String bottomOptionButtonRight(Bundle arg) {
            return "Delete";
        }

        @Override
        public void onClickBottomOptionButton(View view, PlaybackDialog dialog, Bundle arg, int button) {
            // The confirmation closes for either button; only Delete goes further.
            dialog.dismiss();
            // 2 is the right ("Delete") button
            if (button == 2) {
                PlaybackLogDialog d = (PlaybackLogDialog) arg.getSerializable("playbackLogDialog");
                // A recreated confirmation holds a copy; the results dialog shown is found by its tag.
                if (!d.isAdded())
                    d = (PlaybackLogDialog) dialog.getFragmentManager().findFragmentByTag(arg.getString("playbackLogDialogTag"));
                // Takes the same path as a Delete button press, using the selections held in that
                // dialog's results.
                d.btnTouched(R.id.btnDelete);
            }
        }
    }
}
