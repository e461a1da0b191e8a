/*
 * Runs showcase views one at a time in the order they were added. start reads the stored index,
 * showCurrent shows that item and stores its index, and each dismissal advances current and calls
 * showCurrent again. Every method creates a new PrefsManager for the id rather than holding one.
 * Add items, and call setConfig, before start.
 */
package com.jalririx.playback.materialshowcaseview;

import android.app.Activity;
import android.view.View;

import com.jalririx.playback.materialshowcaseview.shape.Shape;
import com.jalririx.playback.materialshowcaseview.target.NoTarget;
import com.jalririx.playback.materialshowcaseview.target.Target;
import com.jalririx.playback.materialshowcaseview.target.ViewTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its items one after another. The index of the next item is kept under the sequence id,
 * so a sequence left half way resumes there; skip or the last dismiss marks it finished.
 */
public class MaterialShowcaseSequence implements IShowcaseListener {

    private final Activity activity;
    private final String id;
    /**
     * The stored index refers to positions in this list, so adding or reordering items between
     * runs shifts where a resumed sequence starts.
     */
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;
    private int current;

    public MaterialShowcaseSequence(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(View view, String content, String skipText, String dismissText) {
        addSequenceItem(view, content, skipText, dismissText, null);
    }

    public void addSequenceItem(View view, String content, String skipText, String dismissText,
                                Shape shape) {
        addItem(new ViewTarget(view), content, skipText, dismissText, shape);
    }

    public void addSequenceItem(NoTarget target, String content, String skipText, String dismissText) {
        addItem(target, content, skipText, dismissText, null);
    }

    private void addItem(Target target, String content, String skipText, String dismissText,
                         Shape shape) {
        MaterialShowcaseView item = new MaterialShowcaseView(activity);
        item.target = target;
        item.shape = shape;
        item.setContentText(content);
        item.setSkipText(skipText);
        item.setDismissText(dismissText);
        // Only the delay is copied, at add time; a later setConfig leaves items already added
        // unchanged.
        if (config != null) {
            item.delay = config.delay;
        }
        // This registration chains the items: each dismissal calls back into onShowcaseDismissed.
        item.addShowcaseListener(this);
        items.add(item);
    }

    public boolean hasFired() {
        return new PrefsManager(activity, id).hasFired();
    }

    public void start() {
        current = new PrefsManager(activity, id).getSequenceStatus();
        showCurrent();
    }

    private void showCurrent() {
        PrefsManager prefs = new PrefsManager(activity, id);
        // A stored SEQUENCE_FINISHED (-1), an index past the end or an empty list marks the
        // sequence finished and shows nothing.
        if (current >= 0 && current < items.size()) {
            prefs.setSequenceStatus(current);
            items.get(current).show(activity);
        }
        else {
            prefs.setSequenceStatus(PrefsManager.SEQUENCE_FINISHED);
        }
    }

    @Override
    public void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView) {
    }

    @Override
    public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
        // Skip sets current to items.size(), so showCurrent stores SEQUENCE_FINISHED. With 3
        // items, dismissing item 1 shows item 2, while skipping item 1 finishes the sequence.
        current = materialShowcaseView.skipped ? items.size() : current + 1;
        showCurrent();
    }
}
