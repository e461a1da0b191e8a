/*
 * Full-screen crop editor built around a CropImageView. Callers pass the bitmap, the crop
 * rectangles and the shape flags through setBitmap before the view is created, and onCreateView
 * hands them to the editor. Save and Cancel report RESULT_OK or RESULT_CANCELED through
 * dismissNow. Afterwards the getters read the edited values straight from the editor, and
 * isModified compares them with the values first passed in.
 */
package com.jalririx.playback.prop;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalririx.playback.R;
import com.jalririx.playback.img.CropImageView;
import com.jalririx.playback.utils.ToastUtil;

public class ImgEditorDialog extends ImgEditorBaseDialog {
    private CropImageView editor;
    private String rid;
    private Bitmap bitmap;
    private Rect rcCropArea_;
    private Rect rcCropArea2_;
    private boolean shapeEnabled_;
    private boolean roundShape_;

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Stretches the dialog window to fill the screen.
        getDialog().getWindow().setLayout(width, height);
        super.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key is always consumed. On key down it closes the dialog only when
                // nothing changed and otherwise shows a toast, so edits end with Save or Cancel.
                // Closing this way does not go through dismissNow.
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
                return false;
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Frees the editor's bitmap before the base dismissal runs.
        editor.releaseBitmapIf();
        super.onDismiss(dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_img_editor, container, false);
        editor = (CropImageView) view.findViewById(R.id.cropImageView);
        // Relies on setBitmap having been called first; otherwise these fields are still null.
        editor.setBitmap(bitmap, rcCropArea_, rcCropArea2_);
        editor.setRoundShape(roundShape_);
        view.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissNow(Activity.RESULT_OK);
            }
        });
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissNow(Activity.RESULT_CANCELED);
            }
        });
        if (shapeEnabled_) {
            view.findViewById(R.id.shape_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.toggleShape();
                }
            });
        } else {
            view.findViewById(R.id.shape_button).setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Must be called before the view is created. roundShape is forced to false when shapeEnabled
     * is false, so a hidden shape button cannot leave a round crop.
     */
    public void setBitmap(String rid, Bitmap bitmap, Rect rcCropArea, Rect rcCropArea2, boolean shapeEnabled, boolean roundShape) {
        this.rid = rid;
        this.bitmap = bitmap;
        this.rcCropArea_ = rcCropArea;
        this.rcCropArea2_ = rcCropArea2;
        this.shapeEnabled_ = shapeEnabled;
        this.roundShape_ = roundShape;
        if (!this.shapeEnabled_) {
            this.roundShape_ = false;
        }
    }

    /**
     * True when the shape or the first crop area differs from what setBitmap received. The second
     * area counts only when one was passed in; with a null second area, any change to it is
     * ignored.
     */
    public boolean isModified() {
        Rect rcCrop = editor.getCropArea();
        Rect rcCrop2 = editor.getCropArea2();
        return (roundShape_ != editor.isRoundShape() || !rcCropArea_.equals(rcCrop) ||
                rcCropArea2_ != null && !rcCropArea2_.equals(rcCrop2));
    }

    /**
     * Read live from the editor, so it is meaningful only while the view exists.
     */
    public Rect getCropArea() {
        return editor.getCropArea();
    }

    public Rect getCropArea2() {
        return editor.getCropArea2();
    }

    public boolean isRoundShape() {
        return editor.isRoundShape();
    }

    public String getRid() {
        return rid;
    }
}
