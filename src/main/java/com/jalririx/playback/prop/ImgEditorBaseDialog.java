/*
 * Base for frameless image editor dialogs that report their outcome to a delegate through an
 * Intent.
 */
package com.jalririx.playback.prop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.jalririx.playback.IDialogDelegate;

public abstract class ImgEditorBaseDialog extends DialogFragment {
    private IDialogDelegate delegate;
    private String nextAction;

    /**
     * Not cancelable, so the dialog closes only through its own handling; it uses the frameless
     * style.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());
    }

    /**
     * Dismisses first. Then, if a delegate is set, it sends the fragment tag as "_tag_", the
     * result code as "_result_" and, only when one was set, the next action as "_next_".
     */
    protected void dismissNow(int result) {
        getDialog().dismiss();
        if (delegate != null) {
            Intent intent = new Intent();
            intent.putExtra("_tag_", getTag());
            intent.putExtra("_result_", result);
            if (nextAction != null) {
                intent.putExtra("_next_", nextAction);
            }
            delegate.onDialogDismissed(intent);
        }
    }

    public void setDelegate(IDialogDelegate delegate) {
        this.delegate = delegate;
    }

    public void setNextAction(String nextAction) {
        this.nextAction = nextAction;
    }
}
