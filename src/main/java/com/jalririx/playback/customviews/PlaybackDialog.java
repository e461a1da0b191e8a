/*
 * Builds a dialog whose title, optional message, list of option buttons and up to three bottom
 * buttons all come from a pluggable, serializable initializer object. A caller hands an
 * initializer to newInstance or show. The initializer first packs its data into the fragment
 * arguments, and is then stored in those same arguments. When the view is built, onCreateView
 * reads the initializer back and asks it for each piece of text, using the stored Bundle. Clicks
 * on option buttons go to the initializer's onClick, and clicks on bottom buttons go to
 * onClickBottomOptionButton. Each of these receives the dialog, so handlers can dismiss it or
 * reach its activity.
 */
package com.jalririx.playback.customviews;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalririx.playback.PlaybackActivity;
import com.jalririx.playback.PlaybackApplication;
import com.jalririx.playback.R;
import com.jalririx.playback.dao.Playback;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.utils.PreferencesUtil;

import java.io.Serializable;

/**
 * The dialog holds no state of its own; everything it shows or does is routed through the
 * initializer kept in its arguments.
 */
public class PlaybackDialog extends DialogFragment {

    /**
     * Bundle key under which the initializer itself is stored, next to whatever keys the
     * initializer's own createArgument put there.
     */
    private static final String INITIALIZER_ARG = "PlaybackDialog_initializer";

    /**
     * createArgument must run first because it creates the Bundle; the initializer is then added
     * to that Bundle. Fragment arguments are kept when the fragment is recreated, so the
     * initializer survives too.
     */
    public static PlaybackDialog newInstance(PlaybackDialogInitializer dialogInitializer) {
        Bundle arg = dialogInitializer.createArgument();
        arg.putSerializable(INITIALIZER_ARG, dialogInitializer);

        PlaybackDialog dialog = new PlaybackDialog();
        dialog.setArguments(arg);

        return dialog;
    }

    /**
     * The tag is passed straight to the support fragment manager.
     */
    public static void show(final AppCompatActivity activity,
                            final String dialogTag,
                            PlaybackDialogInitializer dialogInitializer) {
        PlaybackDialog dialog = newInstance(dialogInitializer);
        dialog.show(activity.getSupportFragmentManager(), dialogTag);
    }

    /**
     * Drops the window title, since the layout supplies its own title view; the current theme is
     * kept.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int style = DialogFragment.STYLE_NO_TITLE;
        setStyle(style, getTheme());
    }

    /**
     * Looks up the view by id and casts it to TextView, so the id must name a TextView inside
     * rootView.
     */
    private void setupTextView(View rootView,
                                      int textViewResIdInsideRootView,
                                      String text,
                                      View.OnClickListener clickListenerForTextView) {
        TextView textView = (TextView) rootView.findViewById(textViewResIdInsideRootView);
        setupTextView(textView, text, clickListenerForTextView);
    }

    /**
     * A null listener leaves the view without a click handler, which is how the title is set up.
     */
    private void setupTextView(TextView textView,
                               String text,
                               View.OnClickListener clickListenerForTextView) {
        textView.setText(text);
        if (clickListenerForTextView != null) {
            textView.setOnClickListener(clickListenerForTextView);
        }
    }

    /**
     * Only shows pieces for which the initializer returns text and hides the rest, adjusting
     * dividers so that none is left dangling.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View dialogView = inflater.inflate(R.layout.layout_playback_dialog, container, false);
        final Bundle args = getArguments();
        // Both the initializer and the Bundle are captured as finals by the click listeners below,
        // so every handler sees the same args.
        final PlaybackDialogInitializer initializer = (PlaybackDialogInitializer) args.getSerializable(INITIALIZER_ARG);

        final TextView messageTextView = (TextView) dialogView.findViewById(R.id.message_text_view);

        // A null message hides the message view; the base initializer returns null by default.
        String message = initializer.getMessage(args);
        if (message == null) {
            messageTextView.setVisibility(View.GONE);
        } else {
            messageTextView.setText(message);
        }

        int numberOfOptions = initializer.getNumberOfOptions(args);

        View dividerAboveButtonContainer = dialogView.findViewById(R.id.divider_above_button_container);
        View dividerBelowButtonContainer = dialogView.findViewById(R.id.divider_below_button_container);

        // With a message and no options, the lower divider goes (for example, the delete dialog).
        // With options and no message, the upper divider goes (for example, the rename/copy list).
        // If both exist or neither exists, both dividers stay.
        if (message != null && numberOfOptions == 0) {
            dividerBelowButtonContainer.setVisibility(View.GONE);
        } else if (message == null && numberOfOptions > 0) {
            dividerAboveButtonContainer.setVisibility(View.GONE);
        }

        setupTextView(dialogView, R.id.title, initializer.getTitle(args), null);
        
        //
        // Setup the bottom option buttons. If no bottom option buttons is specified, hide the button
        // container. If there's only one bottom option button, then hide the divider between them.
        //

        ViewGroup bottomOptionButtonContainer = (ViewGroup) dialogView.findViewById(R.id.bottom_option_button_container);

        // A null label means that slot is absent. The Bundle is passed in so that a label can
        // depend on the arguments.
        String bottomOptionButtonLeft = initializer.bottomOptionButtonLeft(args);
        String bottomOptionButtonMiddle = initializer.bottomOptionButtonMiddle(args);
        String bottomOptionButtonRight = initializer.bottomOptionButtonRight(args);

        // Dividers are only touched when at least one slot is empty; with all three labels
        // present, both dividers stay visible.
        if (bottomOptionButtonLeft == null || bottomOptionButtonMiddle == null || bottomOptionButtonRight == null) {
            if (bottomOptionButtonLeft == null && bottomOptionButtonMiddle == null && bottomOptionButtonRight == null) {
                bottomOptionButtonContainer.setVisibility(View.GONE);
            } else if (bottomOptionButtonLeft != null && bottomOptionButtonMiddle == null && bottomOptionButtonRight == null||
                    bottomOptionButtonLeft == null && bottomOptionButtonMiddle != null && bottomOptionButtonRight == null ||
                    bottomOptionButtonLeft == null && bottomOptionButtonMiddle == null && bottomOptionButtonRight != null) {
                // Exactly one button, such as a lone middle Cancel, so neither divider has two
                // neighbours.
                bottomOptionButtonContainer.findViewById(R.id.divider_left_middle).setVisibility(View.GONE);
                bottomOptionButtonContainer.findViewById(R.id.divider_middle_right).setVisibility(View.GONE);
            } else if (bottomOptionButtonLeft != null && bottomOptionButtonMiddle != null && bottomOptionButtonRight == null||
                    bottomOptionButtonLeft != null && bottomOptionButtonMiddle == null && bottomOptionButtonRight != null) {
                // Left+middle or left+right: only the left-middle divider is kept, since it is the
                // one next to the left button.
                bottomOptionButtonContainer.findViewById(R.id.divider_middle_right).setVisibility(View.GONE);
            } else if (bottomOptionButtonLeft == null && bottomOptionButtonMiddle != null && bottomOptionButtonRight != null) {
                // Middle+right, as in the delete and reset dialogs with Cancel and Delete/Reset:
                // only the middle-right divider stays.
                bottomOptionButtonContainer.findViewById(R.id.divider_left_middle).setVisibility(View.GONE);
            }
        }

        TextView buttonLeft = (TextView) bottomOptionButtonContainer.findViewById(R.id.bottom_option_left);
        TextView buttonMiddle = (TextView) bottomOptionButtonContainer.findViewById(R.id.bottom_option_middle);
        TextView buttonRight = (TextView) bottomOptionButtonContainer.findViewById(R.id.bottom_option_right);

        // Hiding is done per button, apart from the divider handling above, so an absent slot
        // takes no space.
        if (bottomOptionButtonLeft == null) {
            buttonLeft.setVisibility(View.GONE);
        }

        if (bottomOptionButtonMiddle == null) {
            buttonMiddle.setVisibility(View.GONE);
        }

        if (bottomOptionButtonRight == null) {
            buttonRight.setVisibility(View.GONE);
        }

        // Bottom buttons report fixed indices: 0 for left, 1 for middle and 2 for right.
        // Initializers test these numbers, for example index == 2 for the right-hand button.
        if (bottomOptionButtonLeft != null) {
            setupTextView(buttonLeft, bottomOptionButtonLeft, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initializer.onClickBottomOptionButton(v, PlaybackDialog.this, args, 0);
                }
            });
        }

        if (bottomOptionButtonMiddle != null) {
            setupTextView(buttonMiddle, bottomOptionButtonMiddle, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initializer.onClickBottomOptionButton(v, PlaybackDialog.this, args, 1);
                }
            });
        }

        if (bottomOptionButtonRight != null) {
            setupTextView(buttonRight, bottomOptionButtonRight, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initializer.onClickBottomOptionButton(v, PlaybackDialog.this, args, 2);
                }
            });
        }

        //
        // Setup top option button container.
        //

        ViewGroup buttonContainer = (ViewGroup) dialogView.findViewById(R.id.button_container);

        // One row is inflated per option; inflating with attachToRoot false and then calling
        // addView gives the row the container's layout params. With 4 options, rows 0 to 2 keep
        // their lower divider and row 3 hides it.
        for (int i = 0; i < numberOfOptions; i++) {
            ViewGroup buttonAndDivider = (ViewGroup) inflater.inflate(R.layout.layout_playback_dialog_option_button_and_divider,
                    buttonContainer, false);
            if (i == numberOfOptions - 1) { // last button, don't show divider below button
                View divider = buttonAndDivider.findViewById(R.id.divider_below_option_button);
                divider.setVisibility(View.GONE);
            }

            // The loop variable is copied to a final so that each listener keeps its own row
            // index.
            final int index = i;
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initializer.onClick(v, PlaybackDialog.this, args, index);
                }
            };

            setupTextView(buttonAndDivider, R.id.option_button,
                    initializer.getTitleForOption(args, i), onClickListener);
            // Rows are added in index order, so the row at position i in the container is option
            // i.
            buttonContainer.addView(buttonAndDivider);
        }

        return dialogView;
    }

    /**
     * Must be Serializable because the instance itself is stored in the fragment arguments; any
     * fields it holds must be serializable as well.
     */
    public static abstract class PlaybackDialogInitializer implements Serializable {
        public abstract Bundle createArgument();
        public abstract String getTitle(final Bundle args);
        /**
         * Default null means no message is shown.
         */
        public String getMessage(final Bundle args) { return null; }
        public abstract int getNumberOfOptions(final Bundle args);

        public abstract String getTitleForOption(final Bundle args, final int index);
        public abstract void onClick(final View v,
                                     final PlaybackDialog dialog,
                                     final Bundle args,
                                     final int index);

        /**
         * Default null for every slot hides the whole bottom button container.
         */
        public String bottomOptionButtonLeft(final Bundle args) { return null; }
        public String bottomOptionButtonMiddle(final Bundle args) { return null; }
        public String bottomOptionButtonRight(final Bundle args) { return null; }

        /**
         * The default does nothing, not even dismiss; subclasses that show bottom buttons override
         * it to close the dialog.
         */
        public void onClickBottomOptionButton(final View v,
                                              final PlaybackDialog dialog,
                                              final Bundle args,
                                              final int index) { }
    }

    /**
     * Action list for one playback: Rename, optional Upload, Copy and Delete, plus a middle Cancel
     * button.
     */
    public static class UploadCopyDelete_PlaybakcDialogInitializer extends PlaybackDialogInitializer {

        private Playback playback;
        private int position;
        private boolean allowUpload;

        /**
         * The position is passed through unchanged to the activity handlers.
         */
        public UploadCopyDelete_PlaybakcDialogInitializer(Playback playback, int position, boolean allowUpload){
            this.playback = playback;
            this.position = position;
            this.allowUpload = allowUpload;
        }

        private static final String RENAME = "Rename";
        private static final String COPY = "Copy";
        private static final String UPLOAD = "Upload";
        private static final String DELETE = "Delete";

        /**
         * Puts the playback, its position and the upload flag into the Bundle under plain string
         * keys, which onClick reads back.
         */
        @Override
        public Bundle createArgument() {
            Bundle bundle = new Bundle();
            bundle.putSerializable("playback", playback);
            bundle.putInt("position", position);
            bundle.putBoolean("allowUpload", allowUpload);
            return bundle;
        }

        @Override
        public String getTitle(final Bundle args) {
            Playback playback = (Playback)args.getSerializable("playback");
            return playback.getTestName();
        }

        /**
         * Reads the field rather than the Bundle, so the count follows allowUpload as held by this
         * instance: 4 with Upload, 3 without.
         */
        @Override
        public int getNumberOfOptions(final Bundle args) {

            if (allowUpload)
                return 4;

            return 3;
        }

        /**
         * Upload takes slot 1 when allowed, pushing later items down. With allowUpload set,
         * indices 0 to 3 give Rename, Upload, Copy, Delete. Without it, indices 0 to 2 give
         * Rename, Copy, Delete.
         */
        @Override
        public String getTitleForOption(final Bundle args, final int index) {
            if (index == 0) {
                return RENAME;
            } else if (index == 1) {
                return allowUpload ? UPLOAD : COPY;
            } else if (index == 2) {
                return allowUpload ? COPY : DELETE;
            } else {
                return DELETE;
            }
        }

        /**
         * Dismisses before dispatching, then casts the host activity to PlaybackActivity. Any
         * exception in this block is caught and its stack trace printed, so it does not reach the
         * click dispatch.
         */
        @Override
        public void onClick(View v, PlaybackDialog dialog, Bundle args, int index) {

            try
            {
                dialog.dismiss();

                Playback playback = (Playback)args.getSerializable("playback");
                int position = args.getInt("position");
                PlaybackActivity playbackActivity = (PlaybackActivity) dialog.getActivity();

                // Switches on the label rather than the index, so the same action runs whether or
                // not the Upload slot shifted the indices.
                switch (getTitleForOption(args, index)) {
                    case RENAME:
                        playbackActivity.btnRenameTouched(position);
                        break;
                    case UPLOAD:
                        playbackActivity.btnUploadTouched(playback.getRid(),position);
                        break;
                    case COPY:
                        playbackActivity.btnCopyTouched(position);
                        break;
                    case DELETE:
                        playbackActivity.btnDeleteTouched(playback);
                        break;
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * A single middle button, so both bottom dividers are hidden.
         */
        @Override
        public String bottomOptionButtonMiddle(Bundle args) {
            return "Cancel";
        }

        /**
         * Every bottom index only closes the dialog.
         */
        @Override
        public void onClickBottomOptionButton(View v, PlaybackDialog dialog, Bundle args, int index) {
            dialog.dismiss();
        }
    }

    /**
     * Lists logging levels from a string array resource and marks the current one; tapping a level
     * saves it.
     */
    public static class ChangeLoggingLevelsDialogInitializer extends PlaybackDialogInitializer {

        /**
         * Index into the levels array that gets the marker; it defaults to 0 unless the setter is
         * called before the view is built.
         */
        private int currentLogLevel;

        public void setCurrentLogLevel(int currentLogLevel) {
            this.currentLogLevel = currentLogLevel;
        }

        /**
         * Resources come from the application instance, not the dialog, because this runs inside
         * newInstance before any fragment exists. A String array is Serializable, so it can be
         * stored with putSerializable.
         */
        @Override
        public Bundle createArgument() {
            Context context = PlaybackApplication.getInstance();

            String levels[] = context.getResources().getStringArray(R.array.logging_levels);
            Bundle bundle = new Bundle();
            bundle.putSerializable("loggingLevels", levels);
            return bundle;
        }

        @Override
        public String getTitle(final Bundle args) {
            return "Change Logging Level";
        }

        @Override
        public int getNumberOfOptions(final Bundle args) {
            // The option count equals the array length, so each index maps to one array entry.
            String[] levels = (String[]) args.getSerializable("loggingLevels");
            return levels.length;
        }

        /**
         * Prefixed, followed by a space, to the label of the currently selected level.
         */
        private static final char selectedCharacter = 0x25C9;

        /**
         * Only the entry whose index equals currentLogLevel gets the prefix; all other entries
         * return the raw label.
         */
        @Override
        public String getTitleForOption(final Bundle args, final int index) {
            String levels[] = (String[]) args.getSerializable("loggingLevels");
            String option = levels[index];

            if (currentLogLevel == index)
                return selectedCharacter + " " + option;

            return option;
        }

        /**
         * The array position is stored as the level for the current user, so the order of the
         * resource array defines the level numbers.
         */
        @Override
        public void onClick(View v, PlaybackDialog dialog, Bundle args, int index) {
            PreferencesUtil.setLoggingLevel(WorkspaceInfo.getCurrentUserId(), index);
            dialog.dismiss();
        }

        @Override
        public String bottomOptionButtonMiddle(Bundle args) {
            return "Cancel";
        }

        @Override
        public void onClickBottomOptionButton(View v, PlaybackDialog dialog, Bundle args, int index) {
            dialog.dismiss();
        }
    }

    /**
     * Confirmation dialog with a fixed message, no options, and Cancel/Delete bottom buttons.
     */
    public static class DeletePlaybackDialogInitializer extends PlaybackDialogInitializer {

        private Playback playback;

        public DeletePlaybackDialogInitializer(Playback playback) {
            this.playback = playback;
        }

        public DeletePlaybackDialogInitializer() {

        }

        /**
         * Stores the playback so that both the title and the delete handler can read it back from
         * the arguments.
         */
        @Override
        public Bundle createArgument() {
            Bundle arg = new Bundle();
            arg.putSerializable("playback", playback);
            return arg;
        }

        @Override
        public String getTitle(final Bundle args) {
            Playback playback = (Playback)args.getSerializable("playback");
            return "DELETE: " + playback.getTestName();
        }

        /**
         * Zero options means the option loop adds nothing, so getTitleForOption and onClick are
         * never called.
         */
        @Override
        public int getNumberOfOptions(final Bundle args) {
            return 0;
        }

        @Override
        public String getTitleForOption(final Bundle args, final int index) {
            return null;
        }

        @Override
        public void onClick(View v, PlaybackDialog dialog, Bundle args, int index) {
        }

        /**
         * Middle and right labels with no left label leave only the middle-right divider visible.
         */
        @Override
        public String bottomOptionButtonMiddle(Bundle args) {
            return "Cancel";
        }

        @Override
        public String bottomOptionButtonRight(Bundle args) {
            return "Delete";
        }

        @Override
        public String getMessage(Bundle args) {
            return "Are you sure you want to delete this script from the device?";
        }

        /**
         * The dialog is always dismissed; only index 2, the right-hand Delete button, goes on to
         * delete. Cancel at index 1 does nothing further.
         */
        @Override
        public void onClickBottomOptionButton(View v, PlaybackDialog dialog, Bundle args, int index) {
            dialog.dismiss();
            if (index == 2) {
                Playback playback = (Playback)args.getSerializable("playback");
                PlaybackActivity playbackActivity = (PlaybackActivity) dialog.getActivity();
                // The playback's rid is passed with true to the activity's deletion routine.
                playbackActivity.performDeletion(playback.getRid(), true);
            }
        }
    }

    /**
     * Confirmation dialog for resetting the application, laid out the same way as the delete
     * dialog.
     */
    public static class ResetAppDialogInitializer extends PlaybackDialogInitializer {

        /**
         * The Bundle is empty because every text here is constant.
         */
        @Override
        public Bundle createArgument() {
            Bundle arg = new Bundle();
            return arg;
        }

        @Override
        public String getTitle(final Bundle args) {
            return "Reset Application";
        }

        @Override
        public int getNumberOfOptions(final Bundle args) {
            return 0;
        }

        @Override
        public String getTitleForOption(final Bundle args, final int index) {
            return null;
        }

        @Override
        public void onClick(View v, PlaybackDialog dialog, Bundle args, int index) {
        }

        @Override
        public String bottomOptionButtonMiddle(Bundle args) {
            return "Cancel";
        }

        @Override
        public String bottomOptionButtonRight(Bundle args) {
            return "Reset";
        }

        @Override
        public String getMessage(Bundle args) {
            return "This will clear all user data from the application. Are you sure?";
        }

        /**
         * As in the delete dialog, only the right-hand button (index 2) calls the activity's reset
         * after the dismiss.
         */
        @Override
        public void onClickBottomOptionButton(View v, PlaybackDialog dialog, Bundle args, int index) {
            dialog.dismiss();
            if (index == 2) {
                PlaybackActivity playbackActivity = (PlaybackActivity) dialog.getActivity();
                playbackActivity.performAppReset();
            }
        }
    }
}
