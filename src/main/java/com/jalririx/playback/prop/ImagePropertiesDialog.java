/*
 * Builds and applies the properties dialog for an image node, and shows a live preview of the
 * chosen filters. onCreateDialog loads the material's values into the widgets and starts this
 * object on a background thread. Later, updateIf writes any changed widget values back to the
 * material and reports whether anything changed. The action spinner decides which option groups
 * are shown, and it also sets the volatile ocrActive flag that the preview thread polls; the
 * volatile done flag, set in onDismiss, ends that thread. Both threads call getFilterSettings,
 * which turns the two filter spinners and sliders into one settings string.
 */
package com.jalririx.playback.prop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalririx.playback.PlaybackStorage;
import com.jalririx.playback.R;
import com.jalririx.playback.cmd.CommonResponse;
import com.jalririx.playback.cmd.CommonServer;
import com.jalririx.playback.cmd.FilterCommand;
import com.jalririx.playback.img.CropImageView;
import com.jalririx.playback.img.Filter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs as its own Runnable: run is the preview loop, which onCreateDialog starts on a new thread.
 */
public class ImagePropertiesDialog extends MaterialPropertiesDialog implements Runnable {
    private CheckBox checkBoxMultiImg;
    private CheckBox checkBoxFullScreenScan;
    private EditText editTextExpectedText;
    private Spinner spinnerOcrImgRec;
    private Spinner spinnerTimeout;
    private Spinner spinnerPsm;
    private CheckBox checkBoxRemoveLineBreaks;
    private CheckBox checkBoxSpellCheck;
    private Spinner spinnerUIMatchMethod;
    private TextView textViewUIMatchInfo;
    /**
     * Two spinner and slider pairs at index 0 and 1; a spinner position p above 0 picks mFilters[p
     * - 1], and position 0 means no filter.
     */
    private Spinner[] spinnerFilters;
    private SeekBar[] seekBarFilters;
    /**
     * Filter objects from Filter.getAvailableFilters, first loaded from the material's filter
     * settings and later re-sequenced by getFilterSettings.
     */
    private Filter[] mFilters;
    private LinearLayout layoutIR;
    private LinearLayout layoutOCR;
    private LinearLayout layoutUIMatch;

    private ImageView imgButton;
    private CropImageView imageView;
    /**
     * Written on the UI thread by refreshOptions and read by the preview thread; it is volatile so
     * the loop sees each change.
     */
    private volatile boolean ocrActive;
    /**
     * Maps each PSM spinner position to its index in the full ocr_psm array, because hidden
     * entries are left out of the spinner.
     */
    private int[] psmOptions;

    /**
     * The widgets are filled from material before refreshOptions and refreshFilterOptions run, so
     * visibility matches the stored choices. The preview thread is started last, once imageView
     * and the filter widgets exist, because run and getFilterSettings read them.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = super.getBuilder();
        View v = getWrappedView(R.string.node_type_image, R.layout.fragment_image_properties);
        super.onCreateDlgView(v);
        v.setOnTouchListener(this);
        layoutIR = (LinearLayout) v.findViewById(R.id.layoutIR);
        layoutOCR = (LinearLayout) v.findViewById(R.id.layoutOCR);
        layoutUIMatch = (LinearLayout) v.findViewById(R.id.layoutUIMatch);
        checkBoxMultiImg = (CheckBox) v.findViewById(R.id.checkBoxMultiImg);
        checkBoxFullScreenScan = (CheckBox) v.findViewById(R.id.checkBoxFullScreenScan);
        editTextExpectedText = (EditText) v.findViewById(R.id.editTextExpectedText);
        imgButton = (ImageView) v.findViewById(R.id.btnImg);
        imgButton.setVisibility(View.VISIBLE);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismissing so the value is already in place when the dismissal is
                // handled.
                act = 4;
                getDialog().dismiss();
            }
        });
        imgButton.setImageBitmap(material.getBitmap(true, 160));

        spinnerTimeout = (Spinner) v.findViewById(R.id.spinnerTimeout);
        // The spinner position equals the seconds, from "0s" at position 0 to "99s" at position
        // 99, so the stored timeout is used directly as the selection and written back unchanged.
        String[] timeouts = new String[100];
        for (int i = 0; i < timeouts.length; i++) {
            timeouts[i] = i + "s";
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(super.getContext(), android.R.layout.simple_spinner_item, timeouts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTimeout.setAdapter(adapter);
        spinnerTimeout.setSelection(material.getTimeout());

        spinnerOcrImgRec = (Spinner) v.findViewById(R.id.spinnerOcrImgReg);
        String[] actions = super.getResources().getStringArray(R.array.screenshot_actions);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(super.getContext(), android.R.layout.simple_spinner_item, actions);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOcrImgRec.setAdapter(adapter2);
        spinnerOcrImgRec.setSelection(material.getOptionImgRecognitionOcr());
        // Changing the action reshows the option groups at once; the new value is saved only in
        // updateIf.
        spinnerOcrImgRec.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                refreshOptions(position);
            }
            public void onNothingSelected(AdapterView<?> arg0) {
                // NONE
            }
        });

        spinnerPsm = (Spinner) v.findViewById(R.id.spinnerPsm);
        String[] items = super.getResources().getStringArray(R.array.ocr_psm);
        List<Integer> psm = new ArrayList<Integer>();
        List<String> names = new ArrayList<String>();
        int Psm = material.getPsm();
        int selection = -1;
        // Example: items {"A", "~B", "C"} with stored PSM 2 give names {A, C}, psmOptions {0, 2}
        // and selection 1. If the stored PSM is a hidden entry, selection stays -1 and the spinner
        // keeps its default.
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            // entries starting with "~" are hidden from the selection
            if (item.startsWith("~")) {
                continue;
            }
            names.add(item);
            psm.add(new Integer(i));
            if (Psm == i) {
                selection = psm.size() - 1;
            }
        }
        ArrayAdapter<String> adapterPsm = new ArrayAdapter<String>(super.getContext(), android.R.layout.simple_spinner_item, names);
        adapterPsm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPsm.setAdapter(adapterPsm);
        if (selection >= 0) {
            spinnerPsm.setSelection(selection);
        }
        psmOptions = new int[psm.size()];
        for (int j = 0; j < psmOptions.length; j++) {
            psmOptions[j] = psm.get(j).intValue();
        }

        checkBoxRemoveLineBreaks = (CheckBox) v.findViewById(R.id.checkBoxRemoveLineBreaks);
        checkBoxSpellCheck = (CheckBox) v.findViewById(R.id.checkBoxSpellCheck);
        spinnerFilters = new Spinner[2];
        seekBarFilters = new SeekBar[2];
        spinnerFilters[0] = (Spinner) v.findViewById(R.id.spinnerFilter1);
        seekBarFilters[0] = (SeekBar) v.findViewById(R.id.seekBarFilter1);
        // Slider range is 0..100; the value is handed to the chosen filter's editable parameter.
        seekBarFilters[0].setMax(100);
        spinnerFilters[1] = (Spinner) v.findViewById(R.id.spinnerFilter2);
        seekBarFilters[1] = (SeekBar) v.findViewById(R.id.seekBarFilter2);
        seekBarFilters[1].setMax(100);
        // Both spinners share one adapter over options_filters; position 0 stands for no filter,
        // so entry i + 1 is mFilters[i].
        items = super.getResources().getStringArray(R.array.options_filters);
        adapter = new ArrayAdapter<String>(super.getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFilters[0].setAdapter(adapter);
        spinnerFilters[1].setAdapter(adapter);
        spinnerFilters[0].setOnItemSelectedListener(mFilterSelectionListener);
        spinnerFilters[1].setOnItemSelectedListener(mFilterSelectionListener);
        mFilters = com.jalririx.playback.img.Filter.getAvailableFilters();
        // Each filter reads its state from the stored settings string; a non-negative seq picks
        // which spinner slot shows it, selecting entry i + 1 and restoring its slider value.
        for (int i = 0; i < mFilters.length; i++) {
            mFilters[i].setParameters(material.getFilterSettings());
            int seq = mFilters[i].getSeq();
            if (seq >= 0) {
                spinnerFilters[seq].setSelection(i + 1);
                seekBarFilters[seq].setProgress(mFilters[i].getEditableParameter());
            }
        }

        imageView = (CropImageView) v.findViewById(R.id.imageView);
        layoutUIMatch = (LinearLayout) v.findViewById(R.id.layoutUIMatch);
        spinnerUIMatchMethod = (Spinner) v.findViewById(R.id.spinnerUIMatchMethod);
        items = super.getResources().getStringArray(R.array.ui_match_methods);
        adapter = new ArrayAdapter<String>(super.getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUIMatchMethod.setAdapter(adapter);
        spinnerUIMatchMethod.setSelection(material.getUIMatchMethod());
        textViewUIMatchInfo = (TextView) v.findViewById(R.id.textViewUIMatchInfo);
        String strText = material.getUIText();
        // Example: resource id "pkg:id/ok" and text "OK" show "Id: ok" above "Text: OK". An id
        // with no slash, or with the slash first, is shown whole, and an empty value leaves its
        // line blank.
        strText = TextUtils.isEmpty(strText) ? "" : "Text: " + strText;
        String strId = material.getUIResourceId();
        String strOn;
        if (TextUtils.isEmpty(strId)) {
            strOn = "";
        } else {
            int n = strId.indexOf("/");
            strOn = "Id: " + (n > 0 ? strId.substring(n + 1) : strId);
        }
        textViewUIMatchInfo.setText(strOn + "\n" + strText);

        // Applies visibility for the stored action now, before the dialog is shown.
        refreshOptions(material.getOptionImgRecognitionOcr());
        refreshFilterOptions();
        // Inside an asset segment, the timeout, the action and all option groups are hidden, and
        // the checkboxes and expected text are left unfilled. refreshOptions and both update
        // helpers return early in this case, so those widgets are not read back.
        if (material.isWithinAssetSegment()) {
            v.findViewById(R.id.textViewTimeout).setVisibility(View.GONE);
            spinnerTimeout.setVisibility(View.GONE);
            v.findViewById(R.id.textViewAction).setVisibility(View.GONE);
            spinnerOcrImgRec.setVisibility(View.GONE);
            layoutIR.setVisibility(View.GONE);
            layoutOCR.setVisibility(View.GONE);
            layoutUIMatch.setVisibility(View.GONE);
        } else {
            checkBoxMultiImg.setChecked(material.isAllowMultiImg());
            checkBoxFullScreenScan.setChecked(material.isFullScreenScan());
            checkBoxRemoveLineBreaks.setChecked(material.isRemoveLnBreaks());
            checkBoxSpellCheck.setChecked(material.isSpellCheck());
            editTextExpectedText.setText(material.getExpectedOcrText());
        }

        builder.setView(v);

        new Thread(this).start();
        return builder.create();
    }

    /**
     * Set in onDismiss and polled by the preview loop to end it; it is volatile because the two
     * run on different threads.
     */
    private volatile boolean done;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        done = true;
    }

    /**
     * Uses |= rather than || so every helper runs even after an earlier one reports a change.
     * updateOcrImgRec runs before updateImageOptionsIf, so the mode checks there see the newly
     * chosen action.
     */
    @Override
    public boolean updateIf() {
        boolean modified = super.updateMaterialCommonIf();
        modified |= updateOcrImgRec();
        modified |= updateTimeoutIf(spinnerTimeout.getSelectedItemPosition());
        modified |= updateImageOptionsIf();
        return modified;
    }

    /**
     * Stores the action spinner position as the recognition option. This also runs inside an asset
     * segment, where the spinner is hidden but still holds the stored selection.
     */
    private boolean updateOcrImgRec() {
        int pos = spinnerOcrImgRec.getSelectedItemPosition();
        boolean modified = (pos != material.getOptionImgRecognitionOcr());
        if (modified) {
            material.setOptionImgRecognitionOcr(pos);
            material.setModified(true);
        }
        return modified;
    }

    /**
     * sel is a timeout spinner position, which equals the seconds.
     */
    private boolean updateTimeoutIf(int sel) {
        boolean modified = false;
        if (!material.isWithinAssetSegment()) {
            modified = (material.getTimeout() != sel);
            if (modified) {
                material.setTimeout(sel);
                material.setModified(true);
            }
        }
        return modified;
    }

    /**
     * Only the groups that match the material's current mode are compared: recognition settings
     * for the recognition modes, OCR settings for the OCR modes and the match method for UI match.
     * setModified is called at the end when modified is true.
     */
    private boolean updateImageOptionsIf() {
        if (material.isWithinAssetSegment()) {
            return false;
        }
        boolean modified = false;
        if (material.isImgRecognition() || material.isImgRecognitionOcr()) {
            boolean b = checkBoxMultiImg.isChecked();
            if (b != material.isAllowMultiImg()) {
                material.setAllowMultiImg(b);
                modified = true;
            }
            b = checkBoxFullScreenScan.isChecked();
            if (b != material.isFullScreenScan()) {
                material.setFullScreenScan(b);
                modified = true;
            }
        }
        if (material.isOcr() || material.isImgRecognitionOcr()) {
            String str1 = material.getExpectedOcrText();
            String str2 = editTextExpectedText.getText().toString();
            if (!super.areSame(str1, str2)) {
                material.setExpectedOcrText(str2);
                modified = true;
            }
            int n1 = material.getPsm();
            // Turns the spinner position back into the full ocr_psm index through psmOptions.
            int n2 = psmOptions[spinnerPsm.getSelectedItemPosition()];
            if (n1 != n2) {
                material.setPsm(n2);
                modified = true;
            }
            boolean b = checkBoxRemoveLineBreaks.isChecked();
            if (b != material.isRemoveLnBreaks()) {
                material.setRemoveLnBreaks(b);
                modified = true;
            }
            b = checkBoxSpellCheck.isChecked();
            if (b != material.isSpellCheck()) {
                material.setSpellCheck(b);
                modified = true;
            }
            // Rebuilt from the widgets each time and compared as a string with the stored
            // settings.
            str1 = getFilterSettings();
            if (!str1.equals(material.getFilterSettings())) {
                material.setFilterSettings(str1);
                modified = true;
            }
        }
        if (material.isUIMatch()) {
            int n1 = material.getUIMatchMethod();
            int n2 = spinnerUIMatchMethod.getSelectedItemPosition();
            modified = (n1 != n2);
            if (modified) {
                material.setUIMatchMethod(n2);
            }
        }
        if (modified) {
            material.setModified(true);
        }
        return modified;
    }

    /**
     * Position 0 shows layoutIR, 1 shows layoutOCR, 2 shows both, and 3 shows layoutUIMatch; any
     * other position shows none. ocrActive is true only for 1 and 2, which lets the preview loop
     * render filters.
     */
    private void refreshOptions(int position) {
        if (material.isWithinAssetSegment()) {
            return;
        }
        ocrActive = (position == 1 || position == 2);
        layoutIR.setVisibility((position == 0 || position == 2) ? View.VISIBLE : View.GONE);
        layoutOCR.setVisibility(ocrActive ? View.VISIBLE : View.GONE);
        layoutUIMatch.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
    }

    private AdapterView.OnItemSelectedListener mFilterSelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            refreshFilterOptions();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // NONE
        }
    };

    /**
     * A slider is shown only when its spinner picks a filter; INVISIBLE rather than GONE keeps the
     * slider's space in the layout.
     */
    private void refreshFilterOptions() {
        for (int i = 0; i < spinnerFilters.length; i++) {
            int position = spinnerFilters[i].getSelectedItemPosition();
            seekBarFilters[i].setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Synchronized because the preview thread and updateIf both call it, and it changes the shared
     * mFilters state. Every seq is first reset to -1. Then, in spinner order, each spinner whose
     * chosen filter does not yet report enabled gives that filter the next seq and its slider
     * value. Enabled filters are joined with ";" in mFilters order.
     */
    private synchronized String getFilterSettings() {
        for (int i = 0; i < mFilters.length; i++) {
            mFilters[i].setSeq(-1);
        }
        int seq = 0;
        for (int i = 0; i < spinnerFilters.length; i++) {
            int position = spinnerFilters[i].getSelectedItemPosition();
            if (position > 0 && !mFilters[position - 1].isEnabled()) {
                mFilters[position - 1].setSeq(seq++);
                mFilters[position - 1].setEditableParameter(seekBarFilters[i].getProgress());
            }
        }
        // Stays empty when no filter is enabled, which run treats as showing the unfiltered image.
        String str = "";
        for (int i = 0; i < mFilters.length; i++) {
            if (mFilters[i].isEnabled()) {
                String s = mFilters[i].toString();
                if (str.isEmpty()) {
                    str = s;
                } else {
                    str += ";" + s;
                }
            }
        }
        return str;
    }

    // Refreshes the filtered preview while the dialog is open and OCR is active.
    @Override
    public void run() {
        // Writes the original image once to filter_in.png. Then, every 2 seconds, it filters it
        // into filter_out.png, but only while the OCR options are showing and the settings string
        // differs from the last one rendered. strSettings1 starts null, so the first active pass
        // always renders.
        Bitmap bitmapOrg = material.getBitmap(true, 0);
        if (bitmapOrg == null) {
            return;
        }
        String fileIn = PlaybackStorage.getInstance().getTmpFile("filter_in.png");
        String fileOut = PlaybackStorage.getInstance().getTmpFile("filter_out.png");
        dumpImage(bitmapOrg, fileIn);
        String strSettings1 = null;
        boolean displayImage = false;
        while (!done) {
            SystemClock.sleep(2000);
            if (!ocrActive) {
                continue;
            }
            String strSettings2 = getFilterSettings();
            if (strSettings1 != null && strSettings1.equals(strSettings2)) {
                continue;
            }
            strSettings1 = strSettings2;
            bitmapOrg = null;
            if (!TextUtils.isEmpty(strSettings1)) {
                (new File(fileOut)).delete();
                filter(fileIn, fileOut, strSettings1);
                bitmapOrg = BitmapFactory.decodeFile(fileOut);
            }
            if (bitmapOrg == null) {
                bitmapOrg = BitmapFactory.decodeFile(fileIn);
            }
            // The first non-null image goes through setBitmap and later ones use replaceBitmap; a
            // null result leaves displayImage false.
            if (displayImage) {
                imageView.replaceBitmap(bitmapOrg);
            } else {
                imageView.setBitmap(bitmapOrg, null, null);
            }
            if (bitmapOrg != null) {
                displayImage = true;
            }
        }
        // Reached after done is set; frees the preview bitmap held by the view.
        imageView.releaseBitmapIf();
    }

    /**
     * Writes the bitmap as PNG, where the quality value is ignored because PNG is lossless.
     * Returns false if opening, compressing or closing throws.
     */
    private boolean dumpImage(Bitmap bitmap, String file) {
        boolean rc = false;
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            rc = true;
        } catch (Exception e) {
            // NONE
        }
        return rc;
    }

    /**
     * Sends a FilterCommand to CommonServer with a limit of 3000 and counts only a non-null
     * response with return code 0 as success; exceptions are printed and count as failure.
     */
    private boolean filter(String fileIn, String fileOut, String strSettings) {
        CommonResponse response = null;
        try {
            FilterCommand cmd = new FilterCommand(fileIn, fileOut, strSettings);
            response = CommonServer.send(cmd, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response != null && response.getReturnCode() == 0;
    }
}
