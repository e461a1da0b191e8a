/*
 * Draws a tooltip bubble on a canvas that describes one element node. For a material node it
 * builds labelled rows from the material's type and options, anchored to the node's display
 * rectangle. For a flow node it shows a title and the measurement, anchored to the flow's curve
 * point or midpoint. draw then measures the rows with a Paint and wraps values with StaticLayout
 * when the box would exceed 90% of the view width. It places the box beside and above or below the
 * node, clamps it to the view, and paints a rounded translucent box, the rows and a triangular
 * pointer toward the node.
 */
package com.jalririx.playback;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.jalririx.playback.img.Filter;

import java.util.ArrayList;

public class PlaybackInfoTips {
    /**
     * Set once by the constructor; draw returns at once when it is null, and every call rebuilds
     * all rows and measurements from it.
     */
    private ElementNode node_;

    /**
     * Horizontal values (LEFT, RIGHT, CENTER) go in nStartMaterialAt and describe where the box
     * sits relative to the node; TOP and BOTTOM go in nPointerAt and say whether the box is above
     * or below it.
     */
    private final int LOCATION_LEFT     = 0;
    private final int LOCATION_RIGHT    = 1;
    private final int LOCATION_CENTER   = 2;
    private final int LOCATION_TOP      = 3;
    private final int LOCATION_BOTTOM   = 4;

    /**
     * One tooltip row. The width fields are filled during measurement in draw, and the line count
     * and line start offsets are set only when the value is wrapped.
     */
    private static class MaterialProperty {
        private String name;
        private String value;
        private int cxName;
        private int cxValue;
        private int valueLines;
        private int[] valueLineStart;

        public MaterialProperty(String name, String value) {
            // Upper-casing does not change the NAME_TITLE marker, which has no letters, so title
            // rows still match it later.
            this.name = name.toUpperCase();
            this.value = value;
            // TextUtils.isEmpty also covers null, so a missing value becomes "/none/" and the
            // measuring and drawing calls always get text.
            if (TextUtils.isEmpty(this.value)) this.value = "/none/";
            this.valueLines = 1;
        }

        public MaterialProperty(String name, int value) {
            // The int is turned into text by concatenation, e.g. 5000 becomes "5000".
            this(name, value + "");
        }

        // For Checked or Unchecked
        public MaterialProperty(boolean success, String value) {
            // The name is a check mark or a cross glyph, and the label text is the value; this
            // constructor keeps the value as given.
            this.name = success ? "\u2713" : "\u2717";
            this.value = value;
            this.valueLines = 1;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public int getCxName() {
            return cxName;
        }

        public void setCxName(int cxName) {
            this.cxName = cxName;
        }

        public int getCxValue() {
            return cxValue;
        }

        public void setCxValue(int cxValue) {
            this.cxValue = cxValue;
        }

        public int getValueLines() {
            return valueLines;
        }

        public void setValueLines(int valueLines) {
            this.valueLines = valueLines;
        }

        public int[] getValueLineStart() {
            // Rows that were never wrapped get a lazily created single offset of 0. draw reads
            // offsets only for rows with more than one line.
            if (this.valueLines <= 1 && this.valueLineStart == null) {
                this.valueLineStart = new int[1];
                this.valueLineStart[0] = 0;
            }
            return valueLineStart;
        }

        public void setValueLineStart(int[] valueLineStart) {
            this.valueLineStart = valueLineStart;
        }
    }

    /**
     * Marks the header row: it is drawn centred with a rule under it, and its name is left out of
     * the name-column width.
     */
    private final String NAME_TITLE = "@@@@";

    public PlaybackInfoTips(ElementNode node) {
        this.node_ = node;
    }

    public void draw(Canvas canvas, View view) {
        if (this.node_ == null) return;

        // Text size and corner radius are converted from dp to pixels, so the bubble scales with
        // screen density.
        final int txtSize = dp2px(view, 12.0f);
        final int rx = dp2px(view, 8.0f);

        ArrayList<MaterialProperty> properties = new ArrayList<MaterialProperty>();
        Rect rect = new Rect();

        if (node_ instanceof  MaterialNode) {
            MaterialNode matnode = (MaterialNode)node_;
            // The display rectangle is the anchor for placement and for the pointer.
            rect = matnode.getRcDisplay();
            int title = 0;
            String extra = null;

            // A screenshot outside the asset segment uses the action label indexed by its OCR
            // option as header. Inside the asset segment it gets the image title, which case 1 of
            // the switch leaves unchanged.
            if (matnode.getMaterial().isScreenshot()) {
                if (!matnode.isWithinAssetSegment()) {
                    String[] arrImgActions = view.getResources().getStringArray(R.array.screenshot_actions);
                    extra = arrImgActions[matnode.getMaterial().getOptionImgRecognitionOcr()];
                } else {
                    title = R.string.node_type_image;
                }
            }

            properties.add(new MaterialProperty(view.getResources().getString(R.string.label_name),
                    matnode.getMaterial().getName()));

            // The section row appears only for non-start-point materials in the main segment.
            if (!matnode.getMaterial().isStartPoint() && matnode.isWithinMainSegment())
                properties.add(new MaterialProperty(view.getResources().getString(R.string.label_section),
                        matnode.getMaterial().getSection()));

            // The material type code picks the header and the extra rows; codes not listed add
            // nothing beyond the name and section rows.
            switch (matnode.getMaterial().getMaterialType()) {
                case 0:  // script
                    title = R.string.node_type_script;
                    break;

                case 1: {  // screenshot
                    if (!matnode.isWithinAssetSegment()) {
                        properties.add(new MaterialProperty(view.getResources().getString(R.string.label_timeout),
                                matnode.getMaterial().getTimeout()));
                        if (matnode.getMaterial().isImgRecognition() || matnode.getMaterial().isImgRecognitionOcr()) {
                            properties.add(new MaterialProperty(matnode.getMaterial().isAllowMultiImg(),
                                    view.getResources().getString(R.string.label_option_multi_img)));
                            properties.add(new MaterialProperty(matnode.getMaterial().isFullScreenScan(),
                                    view.getResources().getString(R.string.label_full_screen_scan)));
                        }
                        if (matnode.getMaterial().isOcr() || matnode.getMaterial().isImgRecognitionOcr()) {
                            String[] arrOcrPsm = view.getResources().getStringArray(R.array.ocr_psm);
                            properties.add(new MaterialProperty(view.getResources().getString(R.string.label_expected_text),
                                    matnode.getMaterial().getExpectedOcrText()));
                            properties.add(new MaterialProperty(view.getResources().getString(R.string.label_psm),
                                    arrOcrPsm[matnode.getMaterial().getPsm()]));
                            properties.add(new MaterialProperty(matnode.getMaterial().isRemoveLnBreaks(),
                                    view.getResources().getString(R.string.label_remove_line_breaks)));
                            properties.add(new MaterialProperty(matnode.getMaterial().isSpellCheck(),
                                    view.getResources().getString(R.string.label_spell_check)));
                            // Each available filter parses the settings string, and the labels of
                            // the enabled ones are joined with ", ", read one entry ahead of the
                            // filter index. With filters 0 and 2 enabled the text is arrFilters[1]
                            // + ", " + arrFilters[3]. With none enabled the hint stays null and
                            // the row shows "/none/".
                            if (!TextUtils.isEmpty(matnode.getMaterial().getFilterSettings())) {
                                Filter[] filters = Filter.getAvailableFilters();
                                String[] arrFilters = view.getResources().getStringArray(R.array.options_filters);
                                String filters_hint = null;
                                for (int nIndex = 0; nIndex < filters.length; nIndex++) {
                                    filters[nIndex].setParameters(matnode.getMaterial().getFilterSettings());
                                    if (filters[nIndex].isEnabled()) {
                                        if (filters_hint == null) {
                                            filters_hint = arrFilters[nIndex + 1];
                                        } else {
                                            filters_hint += ", " + arrFilters[nIndex + 1];
                                        }
                                    }
                                }
                                properties.add(new MaterialProperty(view.getResources().getString(R.string.label_filters),
                                        filters_hint));
                            }
                        }
                        if (matnode.getMaterial().isUIMatch()) {
                            String[] options = view.getResources().getStringArray(R.array.ui_match_methods);
                            properties.add(new MaterialProperty(view.getResources().getString(R.string.label_ui_match_method),
                                    options[matnode.getMaterial().getUIMatchMethod()]));
                            properties.add(new MaterialProperty(view.getResources().getString(R.string.label_um_id),
                                    matnode.getMaterial().getUIResourceId()));
                            properties.add(new MaterialProperty(view.getResources().getString(R.string.label_um_text),
                                    matnode.getMaterial().getUIText()));
                        }
                    }
                }
                break;

                case 3: {  // tap
                    String[] options = view.getResources().getStringArray(R.array.options_tap);
                    title = R.string.node_type_tap_it;
                    properties.add(new MaterialProperty(view.getResources().getString(R.string.label_action),
                            options[matnode.getMaterial().getOption()]));

                    // The hold duration appears only for option 0. The timeout is divided as
                    // integers, so 2500 shows "2s".
                    if (matnode.getMaterial().getOption() == 0) {
                        properties.add(new MaterialProperty(view.getResources().getString(R.string.label_hold_duration),
                                matnode.getMaterial().getTimeout()/1000 + "s"));
                    }
                }
                break;

                case 6: {  // test set
                    // The cycle count falls back to "1" when extra is null.
                    String val_cycle = matnode.getMaterial().getExtra() == null ? "1" : matnode.getMaterial().getExtra();
                    title = R.string.node_type_test_set;
                    properties.add(new MaterialProperty(view.getResources().getString(R.string.label_test_set),
                            matnode.getMaterial().getContent()));
                    properties.add(new MaterialProperty(view.getResources().getString(R.string.label_test_cycles),
                            val_cycle));
                }
                break;

                case 2:  // wait
                    title = R.string.node_type_wait;
                    properties.add(new MaterialProperty(view.getResources().getString(R.string.label_message),
                            matnode.getMaterial().getExtra()));
                    properties.add(new MaterialProperty(view.getResources().getString(R.string.label_timeout),
                            matnode.getMaterial().getTimeoutEx()));
                    properties.add(new MaterialProperty(matnode.getMaterial().isWakeupDevice(),
                            view.getResources().getString(R.string.label_wakeup_device)));
                    break;

                case 110:  // asset
                    title = R.string.node_type_asset;
                    properties.add(new MaterialProperty(view.getResources().getString(R.string.label_condition),
                            matnode.getMaterial().getExtra()));
                    break;

                case 100:  // start point
                    title = R.string.node_type_start_point;
                    break;

                case 4:  // command
                    title = R.string.node_type_cmd;
                    properties.add(new MaterialProperty(view.getResources().getString(R.string.label_command),
                            matnode.getMaterial().getContent()));
                    break;

                case 5:  // decision point
                    title = R.string.node_type_decision_point;
                    properties.add(new MaterialProperty(view.getResources().getString(R.string.label_condition),
                            matnode.getMaterial().getContent()));
                    break;
            }

            // A title resource id, where 0 means none, takes precedence over the screenshot action
            // text. The header is inserted at index 0 so it is drawn first.
            if (title > 0) {
                extra = view.getResources().getString(title);
            }
            if (extra != null) {
                properties.add(0, new MaterialProperty(NAME_TITLE, extra));
            }
        } else if (node_ instanceof FlowNode) {
            Point ptCenter;
            FlowNode flinode = (FlowNode)node_;
            // A flow always gets a header row and a measurement row.
            properties.add(new MaterialProperty(NAME_TITLE, view.getResources().getString(R.string.type_flow)));
            properties.add(new MaterialProperty(view.getResources().getString(R.string.label_measurement),
                    flinode.getFlow().getMeasurement()));

            // The anchor is curve point 1 for curves, otherwise the integer midpoint of the ends,
            // e.g. (0,0) and (100,50) give (50,25).
            if (flinode.isCurve())
                ptCenter = flinode.getPtCurve(1);
            else
                ptCenter = new Point((flinode.getPtStart().x + flinode.getPtEnd().x)/2,
                    (flinode.getPtStart().y + flinode.getPtEnd().y)/2);
            // The anchor becomes a 2x2 rectangle so the placement and pointer code can treat flows
            // like nodes.
            rect.left = ptCenter.x;
            rect.top = ptCenter.y;
            rect.right = rect.left + 2;
            rect.bottom = rect.top + 2;
        }

        if (properties.isEmpty()) return;

        int cxScreen = view.getWidth();
        int cyScreen = view.getHeight();

        // Nothing is drawn when the anchor lies wholly outside the view, either horizontally or
        // vertically.
        if (!(rect.right > 0 && rect.left < cxScreen)) return;
        if (!(rect.bottom > 0 && rect.top < cyScreen)) return;

        Paint paint = new Paint();
        paint.setTextSize(txtSize);
        Rect txtRect = new Rect();
        int cyBottomMax = 0;
        int cxName = 0;
        int cxValue = 0;
        // The loop finds the widest name (header excluded), the widest value and the tallest text
        // height, and stores each row's own widths for alignment.
        for (MaterialProperty property : properties) {
            if (!NAME_TITLE.equals(property.getName())) {
                paint.getTextBounds(property.getName(), 0, property.getName().length(), txtRect);
                property.setCxName(txtRect.width());
                if (txtRect.height() > cyBottomMax) cyBottomMax = txtRect.height();
                if (txtRect.width() > cxName) cxName = txtRect.width();
            }
            paint.getTextBounds(property.getValue(), 0, property.getValue().length(), txtRect);
            property.setCxValue(txtRect.width());
            if (txtRect.height() > cyBottomMax) cyBottomMax = txtRect.height();
            if (txtRect.width() > cxValue) cxValue = txtRect.width();
        }

        // Calculate the size of rectangle container
        int cxName_value_seperator = dp2px(view, 6.0f);
        int cyLineSpace = dp2px(view, 2.0f);
        int cxContainerPadding = dp2px(view, 4.0f);
        int cyContainerPadding = dp2px(view, 4.0f);
        // The box may use at most 90% of the view width, e.g. 972 of 1080 pixels.
        int cxContainer = cxScreen * 9/10;

        int cyBaseHeight = cyBottomMax + cyLineSpace;   // each line's base height for vertical alignment
        // One line needs the name column, a separator, the value column and padding on both sides.
        int cxContentNeeded = cxName + cxValue + cxName_value_seperator + cxContainerPadding * 2;
        int cyContentNeeded = properties.size() * cyBaseHeight + cyContainerPadding * 2;
        // When too wide, the value column takes the width left over, and each value is broken into
        // lines at that width. Each extra line adds one base height, so a 3-line value adds 2. The
        // box then takes exactly the container width.
        if (cxContentNeeded > cxContainer) {  // we have a really long string, need to split into multiple lines
            cxValue = cxContainer - cxName - cxName_value_seperator - cxContainerPadding * 2;
            TextPaint textPaint = new TextPaint(paint);
            for (MaterialProperty property : properties) {
                StaticLayout textlayout = new StaticLayout(property.getValue(), textPaint, cxValue,
                        Layout.Alignment.ALIGN_NORMAL, cyLineSpace, 0.0f, false);
                int textLines = textlayout.getLineCount();
                if (textLines > 1) {
                    int[] offsets = new int[textLines];
                    for (int i=0; i<textLines; i++) {
                        offsets[i] = textlayout.getLineStart(i);
                    }
                    property.setValueLines(textLines);
                    property.setValueLineStart(offsets);
                    // Calculate the height
                    cyContentNeeded += (textLines - 1) * cyBaseHeight;
                }
            }
            cxContentNeeded = cxContainer;
        }

        // Find the best position for the container
        int cxContainerLeft;
        int cyContainerTop;

        Point ptCenterNode = new Point(rect.centerX(), rect.centerY());
        int cntnrOffsetToNode = dp2px(view, 4.0f);
        int cntnrOffsetVertical = dp2px(view, node_ instanceof MaterialNode ? 4.0f : 16.0f);
        // Defaults are box left of and above the node. A node in the left half of the view puts
        // the box on its right, and one in the upper half puts it below.
        int nStartMaterialAt = LOCATION_LEFT;
        int nPointerAt = LOCATION_TOP;

        // Top-Bottom and Left-Right concept of Location strategy
        // [TOP]
        // [LEFT]   <node>    [RIGHT]
        // [BOTTOM]

        if (ptCenterNode.x < (cxScreen >> 1))
            nStartMaterialAt = LOCATION_RIGHT;

        if (ptCenterNode.y < (cyScreen >> 1))
            nPointerAt = LOCATION_BOTTOM;

        // The box is offset from the node edge by a small gap, or by a larger vertical gap for
        // flows.
        if (nStartMaterialAt == LOCATION_RIGHT)
            cxContainerLeft = rect.right + cntnrOffsetToNode;
        else
            cxContainerLeft = rect.left - cxContentNeeded - cntnrOffsetToNode;

        if (nPointerAt == LOCATION_BOTTOM)
            cyContainerTop = rect.bottom + cntnrOffsetVertical;
        else
            cyContainerTop = rect.top - cyContentNeeded - cntnrOffsetVertical;

        int cxContainerRight, cyContainerBottom;

        // Clamping keeps the box inside the view, e.g. a left edge of -40 becomes 0, pulling it
        // over the node if needed.
        if (cxContainerLeft < 0)
            cxContainerLeft = 0;
        else if (cxContainerLeft + cxContentNeeded > cxScreen)
            cxContainerLeft = cxScreen - cxContentNeeded;

        if (cyContainerTop < 0)
            cyContainerTop = 0;
        else if (cyContainerTop + cyContentNeeded > cyScreen)
            cyContainerTop = cyScreen - cyContentNeeded;

        cyContainerBottom = cyContainerTop + cyContentNeeded;
        cxContainerRight = cxContainerLeft + cxContentNeeded;

        // After clamping, both sides are worked out again from the real box position. CENTER means
        // the box overlaps the node horizontally.
        if (cyContainerTop > rect.bottom)
            nPointerAt = LOCATION_BOTTOM;
        else
            nPointerAt = LOCATION_TOP;

        if (cxContainerLeft >= rect.right)
            nStartMaterialAt = LOCATION_RIGHT;
        else if (cxContainerLeft + cxContentNeeded <= rect.left)
            nStartMaterialAt = LOCATION_LEFT;
        else
            nStartMaterialAt = LOCATION_CENTER;

        // The clip to the rounded box is undone by restore, so it affects only the box and its
        // text and not the pointer drawn afterwards.
        canvas.save();
        // Alpha 230 of 255 leaves the node faintly visible behind the box.
        int nMaterialAlpha = 230;
        int nMaterialRgb[] = {100, 149, 237};  // CornFlowerBlue
        int nMaterialColor = Color.argb(nMaterialAlpha, nMaterialRgb[0], nMaterialRgb[1], nMaterialRgb[2]);

        paint.setColor(nMaterialColor);
        Path path = new Path();
        path.addRoundRect(new RectF(cxContainerLeft,cyContainerTop,cxContainerRight,cyContainerBottom), rx, rx, Path.Direction.CW);
        // Clipping keeps row text from spilling past the rounded corners.
        canvas.clipPath(path);
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // cy is a text baseline; the first sits one base height plus padding below the box top.
        int cy = cyContainerTop + cyBaseHeight + cyContainerPadding;
        paint.setColor(Color.WHITE);
        int offset = 0;

        for (MaterialProperty property : properties) {
            if (NAME_TITLE.equals(property.getName())) {
                // The header is centred in the box width and raised by half the line spacing. A
                // one-pixel rule is drawn at its baseline across the full box.
                canvas.drawText(property.getValue(), (cxContentNeeded - property.getCxValue()) / 2 + cxContainerLeft,
                        cy - cyLineSpace/2, paint);
                paint.setStrokeWidth(1.0f);
                canvas.drawLine(cxContainerLeft, cy, cxContainerRight, cy, paint);
                paint.setStrokeWidth(0.0f);
            } else {
                // Names are right-aligned in the name column, e.g. with cxName 80 a 50-pixel name
                // starts 30 pixels into the column.
                canvas.drawText(property.getName(),cxContainerLeft + cxContainerPadding + cxName - property.getCxName(), cy, paint);
                int nValueLine = property.getValueLines();
                if (nValueLine <= 1)
                    canvas.drawText(property.getValue(), cxContainerLeft + cxContainerPadding + cxName + cxName_value_seperator, cy, paint);
                else {
                    // Each line is the value from its start offset to the next line's start, or to
                    // the end for the last. cy moves down for every extra line, matching the
                    // height added when wrapping, so later rows shift down.
                    int[] offsets = property.getValueLineStart();
                    for (int nLineIndex = 0; nLineIndex < nValueLine; nLineIndex ++) {
                        if (nLineIndex > 0) {  // For the First Line, use "cy". For other lines, use "cy + lineheight"
                            cy += cyBaseHeight;
                        }
                        offset = offsets[nLineIndex];
                        int len;
                        if (nLineIndex < nValueLine - 1)
                            len = offsets[nLineIndex + 1] - offset;
                        else
                            len = property.getValue().length() - offset;
                        canvas.drawText(property.getValue().substring(offset, offset + len),
                                cxContainerLeft + cxContainerPadding + cxName + cxName_value_seperator, cy, paint);
                    }
                }
            }
            // Every row, header included, advances one base height.
            cy += cyBaseHeight;
        }
        canvas.restore();

        /////////// Draw the arrow
        int cxArrowLen = cntnrOffsetToNode * 2 / 3;
        // The pointer is a triangle whose base, 2*rx wide, sits on the box edge facing the node
        // and whose tip sits a quarter of the node height off its centre.
        int cyArrowLen = rect.height()/4;
        int triCxBottom = rx*2;
        int triCxLeft = 0, triCxBottom_Left = 0, triCyBottom = 0, triCyTop = 0;

        // A box on the left puts the base near its right end and the tip just left of the node. A
        // box on the right mirrors this, and CENTER picks the side by comparing the box centre
        // with the node centre.
        if (nStartMaterialAt == LOCATION_LEFT) {
            // The base ends rx + triCxBottom inside the right edge, e.g. right 500 and rx 16 give
            // a base from 420 to 452.
            triCxBottom_Left = cxContainerRight - rx - triCxBottom - triCxBottom;
            triCxLeft = rect.left - cxArrowLen;
        }
        else if (nStartMaterialAt == LOCATION_RIGHT) {
            triCxBottom_Left = cxContainerLeft + rx + triCxBottom;
            triCxLeft = rect.right + cxArrowLen;
        } else if (nStartMaterialAt == LOCATION_CENTER) {
            if (cxContainerLeft + cxContentNeeded/2 > rect.centerX()) {
                triCxBottom_Left = rect.right + triCxBottom;
                triCxLeft = rect.right + cxArrowLen;
            } else {
                triCxBottom_Left = rect.left - triCxBottom - triCxBottom;
                triCxLeft = rect.left - cxArrowLen;
            }
        }

        // A box below the node puts the base on its top edge and the tip below the node centre. A
        // box above uses its bottom edge and a tip above the centre.
        if (nPointerAt == LOCATION_BOTTOM) {
            triCyBottom = cyContainerTop;
            triCyTop = rect.centerY() + cyArrowLen;
        } else {
            triCyBottom = cyContainerBottom;
            triCyTop = rect.centerY() - cyArrowLen;
        }

        int triCxBottom_Right = triCxBottom_Left + triCxBottom;

        // Normalize the right edge of arrow bottom
        if (triCxBottom_Right > cxContainerRight - rx) {
            // The base is shifted left to stay clear of the rounded corner, e.g. a right end of
            // 490 with a limit of 484 moves both ends by 6.
            int difference = triCxBottom_Right - (cxContainerRight - rx);
            triCxBottom_Left -= difference;
            triCxBottom_Right -= difference;
        }

        Path pathTrangle = new Path();
        pathTrangle.moveTo(triCxBottom_Left, triCyBottom);
        pathTrangle.lineTo(triCxBottom_Right, triCyBottom);
        pathTrangle.lineTo(triCxLeft, triCyTop);
        pathTrangle.close();

        // The pointer uses the box colour and is filled outside the clip, so it reads as part of
        // the bubble.
        paint.setColor(nMaterialColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(pathTrangle, paint);
        /////////// End arrow
    }

    private int dp2px(View view, float dp) {
        // The density multiplies dp and the result is truncated, e.g. 12dp at density 2.75 gives
        // 33 pixels.
        final float scale = view.getResources().getDisplayMetrics().density;
        return (int)(dp * scale);
    }
}
