/*
 * Shows a full-screen dialog in which a UIElementView lets the user pick an element or an area
 * over a screenshot and its UI hierarchy. Callers must call setElements before the view is
 * created, because onCreateView hands the stored screenshot path, hierarchy path and template
 * straight to the editor. Save dismisses with BUTTON_POSITIVE and Cancel with 0, and the getters
 * then delegate to the editor, so they only work once onCreateView has run.
 */
package com.jalririx.playback.prop;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalririx.playback.R;
import com.jalririx.playback.uimatch.UIElementNode;
import com.jalririx.playback.uimatch.UIElementView;
import com.jalririx.playback.utils.ToastUtil;

public class UIElementEditorDialog extends ImgEditorBaseDialog {
    private TextView textViewElementInfo;
    private UIElementView editor;
    private String uiHierarchyFile;
    private UIElementNode template;

    @Override
    public void onStart() {
        super.onStart();
        // Without a dialog there is no window to size and nothing to attach a key listener to.
        if (super.getDialog() == null) {
            return;
        }

        // The window is resized here, after the base class has shown it, so the editor fills the
        // whole screen.
        super.getDialog().getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

        super.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed for both down and up events, so the default handling never
                // dismisses the dialog. Only ACTION_DOWN acts: it closes when nothing changed, and
                // otherwise tells the user to choose Save or Cancel.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (!isModified()) {
                            dialog.dismiss();
                        } else {
                            ToastUtil.longMessage(getActivity(), "Crop Area Changed. Save or Cancel");
                        }
                    }
                    return true;
                }
                // Other keys fall through to the dialog's normal handling.
                return false;
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Frees the editor's bitmap before the base class finishes the dismissal.
        editor.releaseBitmapIf();  // release memory
        super.onDismiss(dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ui_element_editor, container, false);

        textViewElementInfo = (TextView) view.findViewById(R.id.textViewElementInfo);

        editor = (UIElementView) view.findViewById(R.id.uiElementView);
        editor.setTextViewElementInfo(textViewElementInfo);
        // These values come from setElements, so they must already be set when the fragment's view
        // is inflated.
        editor.setElements(true, screenshotFile, uiHierarchyFile, template);

        View buttonSave = view.findViewById(R.id.save_button);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissNow(DialogInterface.BUTTON_POSITIVE);
            }
        });

        View buttonCancel = view.findViewById(R.id.cancel_button);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A code of 0 rather than BUTTON_POSITIVE is how the Cancel path is told apart
                // from Save.
                dismissNow(0);
            }
        });

        return view;
    }

    /**
     * Stored by setElements and read by onCreateView, like the other editor inputs.
     */
    private String screenshotFile;

    public void setElements(String screenshotFile, String uiHierarchyFile, UIElementNode template) {
        this.screenshotFile = screenshotFile;
        this.uiHierarchyFile = uiHierarchyFile;
        this.template = template;
    }

    public UIElementNode getSelected() {
        return editor.getSelected();
    }

    public Rect getSelectedArea() {
        return editor.getSelectedArea();
    }

    /**
     * Also consulted by the Back key handler to decide between closing and warning.
     */
    public boolean isModified() {
        return editor.isModified();
    }
}
