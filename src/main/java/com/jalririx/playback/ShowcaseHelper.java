/*
 * Presents first-run guide overlays that walk the user through a screen, either as a multi-step
 * MaterialShowcaseSequence or as one anchored single-use MaterialShowcaseView. The constructor
 * reads from PrefsManager whether the given shot ID was already shown. Only if it was not does
 * initialize prepare the matching sequence or builder. show then adds the items for that ID in
 * presentShowcaseView, taking each item's text from the guide asset through loadContent.
 * Afterwards show drops all references, so an instance presents at most once. Callers must call
 * setChildIdx before show for the long-tap shot, and setAnchor before show for the logic-editor
 * shot.
 */
package com.jalririx.playback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.jalririx.playback.materialshowcaseview.MaterialShowcaseSequence;
import com.jalririx.playback.materialshowcaseview.MaterialShowcaseView;
import com.jalririx.playback.materialshowcaseview.PrefsManager;
import com.jalririx.playback.materialshowcaseview.ShowcaseConfig;
import com.jalririx.playback.materialshowcaseview.shape.RectangleShape;
import com.jalririx.playback.materialshowcaseview.target.AnchorTarget;
import com.jalririx.playback.materialshowcaseview.target.NoTarget;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

/**
 * A showcase helper facilitates presenting of the showcase views, with built-in support for showcase views that are
 * presented as one sequence and showcase views that are presented in an ad-hoc way.
 */
public class ShowcaseHelper {

    // allows disabling the guide
    public static boolean GUIDE_ENABLED = true;

    // Showcase view unique IDs. Note that showcase views that are presented as a sequence utilize the IDs
    // exclusively for deciding whether or not to present themselves.
    public static final int SHOT_ID_PB = 100;
    public static final int SHOT_ID_PB_LONG_TAP = 101;
    public static final int SHOT_ID_EDITOR = 102;
    public static final int SHOT_ID_SERVICE = 103;
    public static final int SHOT_ID_MARK_FAIL = 104;
    public static final int SHOT_ID_LOGIC_EDITOR = 105;
    public static final int SHOT_ID_RESULTS_VIEWER = 106;

    /**
     * For each of the seven known shot IDs that has not fired, initialize sets exactly one of
     * sequence and builder. Both stay null for a fired shot or an unknown ID.
     */
    private MaterialShowcaseSequence sequence;
    private MaterialShowcaseView.Builder builder;
    private Activity activity;
    private Context context;

    /**
     * Cached once in initialize from stored preferences; reset does not clear it.
     */
    private boolean fired;
    /**
     * Holds the adapter position of the list row targeted by the long-tap shot;
     * presentShowcaseView turns it into a child index in place.
     */
    private int childIdx;
    private int shotId;
    /**
     * Anchor rectangle in window coordinates, supplied by setAnchor for the logic-editor shot and
     * overwritten by the long-tap case.
     */
    private Rect rcAnchor;

    private View targetView;

    /**
     * context aliases the activity here, so both activity-based and context-based shots can run.
     */
    public ShowcaseHelper(final Activity activity, int shotId) {
        this.activity = activity;
        this.context = this.activity;
        this.shotId = shotId;
        initialize();
    }

    /**
     * activity stays null with this form. The service, mark-failure and logic-editor cases read
     * only context, and the first two also need targetView, which only this constructor sets.
     */
    public ShowcaseHelper(final Context context, final View targetView, int shotId) {
        this.context = context;
        this.targetView = targetView;
        this.shotId = shotId;
        initialize();
    }

    public void setChildIdx(int childIdx) {
        this.childIdx = childIdx;
    }

    public void setAnchor(Rect rcAnchor) {
        this.rcAnchor = rcAnchor;
    }

    /**
     * Sequence shots count as fired only when their stored sequence status is finished; single
     * shots use a plain fired flag. The preference key is the shot ID as a decimal string, e.g.
     * 100 becomes "100". The same string is passed as the sequence or single-use ID below.
     */
    private void initialize() {
        fired = false;
        boolean withSequence = shotId == SHOT_ID_PB ||
                shotId == SHOT_ID_EDITOR || shotId == SHOT_ID_RESULTS_VIEWER;

        PrefsManager prefsManager = new PrefsManager(this.context, shotId + "");

        if (withSequence) {
            fired = prefsManager.getSequenceStatus() == PrefsManager.SEQUENCE_FINISHED;
        }
        else {
            fired = prefsManager.hasFired();
        }
        // The manager is needed only for this lookup, so it is closed right away.
        prefsManager.close();

        if (hasFired()) {
            // makes no sense for showcase helper objects to exist if they should never fire/present itself.
            reset();
        }
        else {
            // An ID matching no case leaves both sequence and builder null, so show later presents
            // nothing.
            switch (shotId) {
                case SHOT_ID_PB:
                case SHOT_ID_EDITOR:
                case SHOT_ID_RESULTS_VIEWER:
                    // shot with sequence
                    sequence = new MaterialShowcaseSequence(activity, shotId + "");
                    break;

                case SHOT_ID_PB_LONG_TAP:
                    // The long-tap builder is created from the activity, because its case needs
                    // the activity to find the list.
                    builder = new MaterialShowcaseView.Builder(activity).singleUse(shotId + "");
                    break;

                case SHOT_ID_SERVICE:
                case SHOT_ID_MARK_FAIL:
                case SHOT_ID_LOGIC_EDITOR:
                    builder = new MaterialShowcaseView.Builder(context).singleUse(shotId + "");
                    break;
            }
        }
    }

    /**
     * Only the mark-failure case returns its view; every other case returns null, as does any
     * failure, which is logged under the "Wizard" tag and swallowed. reset runs whether or not
     * anything was presented. A second call therefore finds shot ID 0, matches no case and returns
     * null.
     */
    public MaterialShowcaseView show() {
        MaterialShowcaseView v = null;
        if (!hasFired()) {
            try {
                v = presentShowcaseView();
            }
            catch (Throwable th) {
                Log.e("Wizard", Log.getStackTraceString(th));
            }
        }
        reset();
        return v;
    }

    /**
     * Drops the activity, context, view, builder and sequence references so the helper holds none
     * of them after use.
     */
    private void reset() {
        shotId = 0;
        activity = null;
        context = null;
        targetView = null;
        builder = null;
        sequence = null;
    }

    /**
     * GUIDE_ENABLED is read on every call, so turning it off after construction still makes show
     * skip presentation.
     */
    public boolean hasFired() {
        if (GUIDE_ENABLED) {
            return fired;
        }
        // if GUIDE is disabled, it's as if the showcaseview has already been shown (and dismissed by the user) before
        return true;
    }

    /**
     * Each case re-checks that its sequence or builder exists and has not fired. x and y are
     * reused as screen size or window position, depending on the case.
     */
    private MaterialShowcaseView presentShowcaseView() {
        MaterialShowcaseView view = null;
        int x = 0;
        int y = 0;

        switch (this.shotId) {
            case SHOT_ID_PB:
                if (sequence != null && !sequence.hasFired()) {
                    // getRealSize gives the full display size in pixels, including areas used by
                    // system bars. For example, a 1080x1920 display yields x 1080 and y 1920.
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    Point pt = new Point();
                    display.getRealSize(pt);
                    x = pt.x;
                    y = pt.y;

                    // since the first item is NoTarget, the top-level contents appears in the center
                    // of the screen
                    ShowcaseConfig config = new ShowcaseConfig();
                    // Every case below waits 100 ms before showing.
                    config.setDelay(100);
                    sequence.setConfig(config);
                    sequence.addSequenceItem(
                            new NoTarget(y, x),
                            loadContent(activity, "eula"),
                            activity.getString(R.string.btn_skip), activity.getString(R.string.btn_next));

                    // The navigation-button item is added only when the Toolbar exposes such a
                    // view.
                    View btnNav = getNavButtonView();
                    if (btnNav != null) {
                        sequence.addSequenceItem(btnNav,
                                loadContent(activity, "pb_nav_drawer_btn"),
                                activity.getString(R.string.btn_skip), activity.getString(R.string.btn_next));
                    }

                    sequence.addSequenceItem(activity.findViewById(R.id.project_spinner),
                            loadContent(activity, "pb_project"),
                            activity.getString(R.string.btn_skip), activity.getString(R.string.btn_next),
                            new RectangleShape(activity.findViewById(R.id.project_spinner)));

                    sequence.addSequenceItem(activity.findViewById(R.id.miCloud),
                            loadContent(activity, "pb_cloud"),
                            activity.getString(R.string.btn_skip), activity.getString(R.string.btn_next));

                    sequence.addSequenceItem(activity.findViewById(R.id.miRecord),
                            loadContent(activity, "pb_new_script"),
                            activity.getString(R.string.btn_skip), activity.getString(R.string.btn_next));

                    // Index 2 is the third child of the toolbar's ActionMenuView. The item is
                    // skipped when that child does not exist.
                    View btnOverflow = getOverflowMenuItemView(2);
                    if (btnOverflow != null) {
                        // The final item passes null as the skip label and OK as the dismiss
                        // label, instead of next.
                        sequence.addSequenceItem(btnOverflow,
                                loadContent(activity, "pb_menu_overflow_btn"),
                                null/*btnSkip*/,
                                activity.getString(R.string.btn_ok));
                    }

                    // Started only after every item has been added.
                    sequence.start();

                }
                break;
            case SHOT_ID_PB_LONG_TAP:
                // don't use sequence, building/show the showcase view directly.
                if(builder != null && !builder.hasFired()) {
                    ListView lv = (ListView) activity.findViewById(R.id.listViewPlaybacks);

                    View target = null;
                    // Example: childIdx 12 with first visible position 10 gives child 2. That
                    // child is used only if the list currently has more than two children;
                    // otherwise nothing is shown.
                    childIdx -= lv.getFirstVisiblePosition();
                    if (childIdx >= 0 && lv.getChildCount() > childIdx) {
                        target = lv.getChildAt(childIdx);
                    }
                    if(target != null) {
                        // anchor the showcase view to the rect of the target list item
                        int loc[] = new int[2];
                        // Window coordinates, so the anchor rectangle is window-relative. For
                        // example, location (0, 480) with size 1080x160 gives the rectangle (0,
                        // 480, 1080, 640).
                        target.getLocationInWindow(loc);
                        rcAnchor = new Rect(
                                loc[0], loc[1],
                                loc[0] + target.getWidth(), loc[1] + target.getHeight());

                        builder
                                .setTarget(new AnchorTarget(rcAnchor))
                                .setDismissText(activity.getString(R.string.btn_ok))
                                .setContentText(loadContent(activity, "pb_long_tap"))
                                .setShape(new RectangleShape(rcAnchor))
                                .setDelay(100)
                                .show(activity);
                    }
                }
                break;
            case SHOT_ID_EDITOR:
                if (sequence != null && !sequence.hasFired()) {
                    ShowcaseConfig config = new ShowcaseConfig();
                    config.setDelay(100);
                    sequence.setConfig(config);

                    View btnNav = getNavButtonView();
                    if (btnNav != null) {
                        sequence.addSequenceItem(btnNav,
                                loadContent(activity, "pe_nav_drawer_btn"),
                                activity.getString(R.string.btn_skip), activity.getString(R.string.btn_next));
                    }
                    sequence.addSequenceItem(activity.findViewById(R.id.miRefresh),
                            loadContent(activity, "pe_refresh_btn"),
                            activity.getString(R.string.btn_skip), activity.getString(R.string.btn_next));
                    sequence.addSequenceItem(activity.findViewById(R.id.miLock),
                            loadContent(activity, "pe_lock_btn"),
                            activity.getString(R.string.btn_skip), activity.getString(R.string.btn_next));
                    // The overflow step here targets the customOptions view directly rather than
                    // searching the toolbar.
                    sequence.addSequenceItem(activity.findViewById(R.id.customOptions),
                            loadContent(activity, "pe_menu_overflow_btn"),
                            null/*btnSkip*/,
                            activity.getString(R.string.btn_ok));
                    sequence.start();
                }
                break;
            case SHOT_ID_RESULTS_VIEWER:
                if (sequence != null && !sequence.hasFired()) {
                    ShowcaseConfig config = new ShowcaseConfig();
                    config.setDelay(100);
                    sequence.setConfig(config);

                    // the play mode toggle button is only described when it is visible
                    if(isViewVisible(activity.findViewById(R.id.miPlayMode))) {
                        sequence.addSequenceItem(activity.findViewById(R.id.miPlayMode),
                                loadContent(activity, "rw_screenshot_or_video"),
                                activity.getString(R.string.btn_skip), activity.getString(R.string.btn_next));
                    }

                    sequence.addSequenceItem(activity.findViewById(R.id.miRewind),
                            loadContent(activity, "rw_back"),
                            activity.getString(R.string.btn_skip), activity.getString(R.string.btn_next));
                    sequence.addSequenceItem(activity.findViewById(R.id.miPlay),
                            loadContent(activity, "rw_play"),
                            activity.getString(R.string.btn_skip), activity.getString(R.string.btn_next));
                    sequence.addSequenceItem(activity.findViewById(R.id.miForward),
                            loadContent(activity, "rw_forward"),
                            activity.getString(R.string.btn_skip), activity.getString(R.string.btn_next));
                    // the overflow menu index is shifted by 1 when the play mode toggle button is visible
                    View btnOverflow = getOverflowMenuItemView(isViewVisible(activity.findViewById(R.id.miPlayMode)) ? 4 : 3);
                    if (btnOverflow != null) {
                        sequence.addSequenceItem(btnOverflow,
                                loadContent(activity, "rw_menu_overflow_btn"),
                                activity.getString(R.string.btn_skip), activity.getString(R.string.btn_next));
                    }

                    // The wide content views get a rectangular highlight instead of the default
                    // shape.
                    sequence.addSequenceItem(activity.findViewById(R.id.textViewTime),
                            loadContent(activity, "rw_node_info"),
                            activity.getString(R.string.btn_skip), activity.getString(R.string.btn_next),
                            new RectangleShape(activity.findViewById(R.id.textViewTime))
                    );

                    sequence.addSequenceItem(activity.findViewById(R.id.playbackEditView),
                            loadContent(activity, "rw_chart"),
                            activity.getString(R.string.btn_skip), activity.getString(R.string.btn_next),
                            new RectangleShape(activity.findViewById(R.id.playbackEditView))
                    );

                    sequence.addSequenceItem(activity.findViewById(R.id.linearLayoutImgComp),
                            loadContent(activity, "rw_img_comparison"),
                            null/*btnSkip*/, activity.getString(R.string.btn_ok),
                            new RectangleShape(activity.findViewById(R.id.linearLayoutImgComp))
                    );
                    sequence.start();
                }
                break;

            case SHOT_ID_SERVICE:
                if (builder != null && !builder.hasFired()) {
                    int w = 0;
                    // Only WindowManager.LayoutParams are read, i.e. a view added directly to a
                    // window. Otherwise x, y and w stay 0 and the anchor is an empty rectangle at
                    // the origin.
                    ViewGroup.LayoutParams lp = targetView.getLayoutParams();

                    if (lp instanceof WindowManager.LayoutParams) {
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) lp;
                        x = params.x;
                        y = params.y;
                        w = params.width;
                    }
                    // square anchor sized by the view's width
                    Rect rcService = new Rect(x, y, x + w, y + w);

                    // Example: x 40, y 200, width 60 give the square (40, 200, 100, 260).
                    builder
                            .setTarget(new AnchorTarget(rcService))
                            .setDismissText(context.getString(R.string.btn_ok))
                            .setContentText(loadContent(context, "start_recorder"))
                            .setDelay(100)
                            .show(context);
                }
                break;

            case SHOT_ID_MARK_FAIL:
                if (builder != null && !builder.hasFired()) {
                    int w = 0;
                    int h = 0;
                    ViewGroup.LayoutParams lp = targetView.getLayoutParams();

                    if (lp instanceof WindowManager.LayoutParams) {
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) lp;
                        x = params.x;
                        y = params.y;
                        w = params.width;
                        h = params.height;
                    }
                    // square anchor sized by the view's width, aligned to the view's bottom
                    Rect rcMarkFail = new Rect(x, y + h - w, x + w, y + h);

                    // Example: x 0, y 100, width 50, height 300 give top 100 + 300 - 50 = 350, so
                    // the square is (0, 350, 50, 400) at the view's bottom. This is the only case
                    // that assigns the returned view.
                    view = builder
                            .setTarget(new AnchorTarget(rcMarkFail))
                            .setDismissText(context.getString(R.string.btn_ok))
                            .setContentText(loadContent(context, "mark_failure"))
                            .setDelay(100)
                            .show(context);
                }
                break;

            case SHOT_ID_LOGIC_EDITOR:
                if (builder != null && !builder.hasFired()) {
                    Bitmap bmp = null;
                    try {
                        // If the asset cannot be opened, bmp stays null and the view is shown
                        // without an image.
                        InputStream open = context.getAssets().open("guide/split.png");
                        bmp = BitmapFactory.decodeStream(open);
                        open.close();
                    } catch (IOException e) {
                        // continue without the content image
                    }

                    // rcAnchor comes from setAnchor, which must have been called before show.
                    builder
                            .setTarget(new AnchorTarget(rcAnchor))
                            .setDismissText(context.getString(R.string.btn_ok))
                            .setContentText(loadContent(context, "logic_editor"))
                            .setContentImage(bmp)
                            .setShape(new RectangleShape(rcAnchor))
                            .setDelay(100)
                            .show(context);
                }
                break;
        }
        return view;
    }

    /**
     * A missing view counts as not visible, so a null findViewById result simply drops the
     * optional step.
     */
    private boolean isViewVisible(View view) {
        if (view == null) return false;
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * The Toolbar's private mNavButtonView field is read by reflection. The result is null if the
     * field is missing or inaccessible, or if the button has not been created.
     */
    private View getNavButtonView() {
        Toolbar t = (Toolbar) activity.findViewById(R.id.toolbar);
        View v = null;

        try {
            // the navigation button view is not exposed by the Toolbar API
            Field f = Toolbar.class.getDeclaredField("mNavButtonView");
            f.setAccessible(true);
            v = (View) f.get(t);
        } catch (NoSuchFieldException e) {
            // no navigation button available
        } catch (IllegalAccessException e) {
            // no navigation button available
        }
        return v;
    }

    /**
     * Returns the child at idx of the first ActionMenuView among the toolbar's direct children, or
     * null when there is none. ViewGroup.getChildAt yields null for an out-of-range idx, so the
     * callers' null checks also cover a shorter menu.
     */
    private View getOverflowMenuItemView(int idx) {
        Toolbar t = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < t.getChildCount(); i++) {
            View v = t.getChildAt(i);
            // overflow menu action views are contained in an ActionMenuView
            if (v instanceof ActionMenuView) {
                return ((ActionMenuView) v).getChildAt(idx);
            }
        }
        return null;
    }

    /**
     * Reads guide/guide.txt as UTF-8 line by line. It looks for a header line equal, ignoring
     * case, to "[" + subItem + "]", then appends each following line plus a newline. Example: for
     * "pb_cloud", the lines "[PB_CLOUD]", "Sync", "[next]" yield "Sync\n". A missing section
     * yields an empty string, and any exception returns what was collected so far.
     */
    private String loadContent(final Context context, final String subItem) {
        StringBuilder textStyle = new StringBuilder();
        StringBuilder text = new StringBuilder();

        try {
            InputStream open = context.getAssets().open("guide/guide.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(open, "utf-8"));
            String line;

            final int SEEKING_TEXT_STYLE = 0;
            final int LOADING_TEXT_STYLE = 1;
            final int SEEKING_CONTENT = 2;
            final int LOADING_CONTENT = 3;
            final int DONE = 100;
            int state = SEEKING_CONTENT;

            while ((line = reader.readLine()) != null) {
                switch (state) {
                    case SEEKING_TEXT_STYLE:
                        if (line.equalsIgnoreCase("[template]")) {
                            state = LOADING_TEXT_STYLE;
                        }
                        break;
                    case LOADING_TEXT_STYLE:
                        if (line.startsWith("[")) {
                            if (line.equalsIgnoreCase("[" + subItem + "]")) {
                                state = LOADING_CONTENT;
                            } else {
                                state = SEEKING_CONTENT;
                            }
                        } else {
                            textStyle.append(line).append("\n");
                        }
                        break;
                    case SEEKING_CONTENT:
                        if (line.equalsIgnoreCase("[" + subItem + "]")) {
                            state = LOADING_CONTENT;
                        }
                        break;
                    case LOADING_CONTENT:
                        // Any line starting with "[" ends the section, not only a full header.
                        if (line.startsWith("[")) {
                            state = DONE;
                        } else {
                            text.append(line).append("\n");
                        }
                        break;
                }
                // Stops reading once the section is complete, leaving the rest of the file unread.
                if(state == DONE) {
                    break;
                }
            }
            reader.close();
        } catch (Exception e) {
            // return whatever content has been loaded so far
        }
        return text.toString();
    }
}
