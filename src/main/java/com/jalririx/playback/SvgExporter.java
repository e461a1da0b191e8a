/*
 * Writes a chart of material nodes and the flows between them to an SVG file, streaming tags to
 * disk as it goes instead of building a full document tree. export2svg works in passes. It finds
 * the grid extent, then writes each node's outline into defs as a clip path. A second node pass
 * reuses those same outline objects as the visible filled shapes, together with icon overlays, an
 * embedded PNG for image nodes, and a label. It then draws the flows with arrow heads and markers,
 * and finally a selector shape. SvgElement and SvgAttr build the markup, and inline mouse handlers
 * depend on the x:clickable flag and each node group's x:x0/x:y0 attributes.
 */
package com.jalririx.playback;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;

import com.jalririx.playback.dao.Material;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SvgExporter {
    /**
     * Node order sets both the clip path order in defs and the paint order, and the first node
     * also supplies the root id.
     */
    private ArrayList<MaterialNode> materialNodes = new ArrayList<MaterialNode>();
    private ArrayList<FlowNode> flowNodes;

    public SvgExporter(ArrayList<MaterialNode> materialNodes, ArrayList<FlowNode> flowNodes){
        // Both lists are copied into new ArrayLists, so later changes to the caller's lists do not
        // affect an export; the node and flow objects themselves are shared.
        this.materialNodes.addAll(materialNodes);
        this.flowNodes = new ArrayList<>();
        this.flowNodes.addAll(flowNodes);
    }

    /**
     * Writes the whole chart to strSvgName, replacing any existing file, and returns true once
     * done. I/O failures surface as IOException. Node positions come from each node's rcDisplay in
     * display pixels, and the main group scales them later.
     */
    public boolean export2svg(String strSvgName, PlaybackChartCtx pbChartCtx) throws IOException {
        // The root id is the first node's pb rid; with no nodes it stays null.
        String rootTxnRid = null;
        if (!materialNodes.isEmpty()) {
            rootTxnRid = materialNodes.get(0).getMaterial().getPbRid();
        }

        // Starting both maxima at 0 means an empty node list still gives a canvas two cells wide
        // and high.
        int maxRow = 0, maxCol = 0;
        for (MaterialNode node : this.materialNodes) {
            if (node.getRow() > maxRow) {
                maxRow = node.getRow();
            }
            if (node.getCol() > maxCol) {
                maxCol = node.getCol();
            }
        }

        File svgFile = new File(strSvgName);
        // The stream is opened before the try block, so a failure to open throws straight out with
        // nothing to close.
        FileOutputStream os = new FileOutputStream(svgFile);
        try {

        // nodeSize must be positive: 50 gives zoom 2.0, while 0 would make this double division
        // yield Infinity.
        double zoom = 100.0 /pbChartCtx.getNodeSize();    // zooming factor to restore to the original size of nodes

        // use svg to draw the chart. coordinates are all relative to the hosting canvas
        SvgElement root = new SvgElement("svg");
        // The x namespace carries the custom attributes used below (x:clickable, x:x0, x:type and
        // the like), and xlink carries the image data reference.
        root.addAttr(new SvgAttr("xmlns", "http://www.w3.org/2000/svg"));
        root.addAttr(new SvgAttr("xmlns:xlink", "http://www.w3.org/1999/xlink"));
        root.addAttr(new SvgAttr("xmlns:x", "http://www.jalririx.com/DatumUnifiedClient"));
        // Because nodeSize times zoom is 100, the width is about (maxCol+2)*100 units; maxCol 4
        // gives 600.
        int w = (int)((maxCol+2) * pbChartCtx.getNodeSize() * zoom);    // reserve 1 space before and after
        root.addAttr(new SvgAttr("width", w));
        int h = (int)((maxRow+2) * pbChartCtx.getNodeSize() * zoom);    // reserve 1 space before and after
        root.addAttr(new SvgAttr("height", h));
        root.addAttr(new SvgAttr("style", "background: black"));
        root.addAttr(new SvgAttr("id", rootTxnRid));
        // toStringOpen writes only the start tag and empties the element's attributes, so the
        // matching toStringClose at the end writes just the end tag while everything between is
        // streamed as children.
        os.write(root.toStringOpen(true).getBytes());
        os.flush();

        SvgElement defs = new SvgElement("defs");
        os.write(defs.toStringOpen(true).getBytes());
        os.flush();
        // Keyed by material rid, so each node needs a distinct rid: a repeated rid keeps only the
        // last shape, and the second pass removes each entry after its first use.
        HashMap<String, SvgElement> hmClipPath = new HashMap<>();
        // First node pass: builds each outline from the display rect and writes it into defs as a
        // clipPath with id clip-<rid>, keeping the same element object for the second pass.
        for (MaterialNode node : this.materialNodes) {
            Rect rect = node.getRcDisplay();
            SvgElement item = null;
            switch (node.getMaterial().getMaterialType()) {
                case Material.MT_DECISION_POINT:
                    // Diamond through the midpoints of the rect's edges, going clockwise from top
                    // centre; rect (0,0,100,60) gives M50,0 L100,30 L50,60 L0,30 L50,0 Z.
                    String strPath = "M" + rect.centerX() + "," + rect.top;
                    strPath += " L" + rect.right + "," + rect.centerY();
                    strPath += " L" + rect.centerX() + "," + rect.bottom;
                    strPath += " L" + rect.left + "," + rect.centerY();
                    strPath += " L" + rect.centerX() + "," + rect.top;
                    strPath += " Z";
                    item = new SvgElement("path");
                    item.addAttr(new SvgAttr("d", strPath));
                    break;
                case Material.MT_START_POINT: // circle
                    item = new SvgElement("circle");
                    item.addAttr(new SvgAttr("cx", rect.centerX()));
                    item.addAttr(new SvgAttr("cy", rect.centerY()));
                    // The radius comes from the width only and uses integer division, so width 75
                    // gives r 37.
                    item.addAttr(new SvgAttr("r", (rect.width() / 2)));
                    break;
                case Material.MT_ASSET_SEGMENT: // ellipse
                    item = new SvgElement("ellipse");
                    item.addAttr(new SvgAttr("cx", rect.centerX()));
                    item.addAttr(new SvgAttr("cy", rect.centerY()));
                    item.addAttr(new SvgAttr("rx", (rect.width() / 2)));
                    // ry is a third of the height, so the ellipse is flatter than its rect: a
                    // 100x90 rect gives rx 50 and ry 30.
                    item.addAttr(new SvgAttr("ry", (rect.height() / 3)));
                    break;
                default:
                    item = new SvgElement("rect");
                    item.addAttr(new SvgAttr("x", rect.left));
                    item.addAttr(new SvgAttr("y", rect.top));
                    item.addAttr(new SvgAttr("width", rect.width()));
                    item.addAttr(new SvgAttr("height", rect.height()));
                    // The corner radius is truncated to int, so 7.8 becomes 7.
                    item.addAttr(new SvgAttr("rx", (int)pbChartCtx.getRadiusRoundCorner()));
                    item.addAttr(new SvgAttr("ry", (int)pbChartCtx.getRadiusRoundCorner()));
                    break;
            }

            if (item != null) {
                SvgElement clipPath = new SvgElement("clipPath");
                String clipId = "clip-" + node.getMaterial().getRid();
                clipPath.addAttr(new SvgAttr("id", clipId));
                clipPath.addChild(item);
                // The clipPath is serialised now, so attributes added to item later (fill, id,
                // clickable) appear only in the visible shape written in the second pass.
                os.write(clipPath.toString().getBytes());
                os.flush();
                hmClipPath.put(node.getMaterial().getRid(), item);
            }
        }
        // defs must close before any drawing group opens.
        os.write(defs.toStringClose().getBytes());
        os.flush();

        SvgElement c1 = new SvgElement("g");
        // Scales every display-pixel coordinate in the main container by zoom, so each grid cell
        // spans 100 units to match the root's width and height.
        String strTransform = "scale(" + zoom + ")";
        c1.addAttr(new SvgAttr("transform", strTransform));
        c1.addAttr(new SvgAttr("id", "main-container"));
        os.write(c1.toStringOpen(true).getBytes());
        os.flush();

        SvgElement c2 = new SvgElement("g");
        c2.addAttr(new SvgAttr("id", "element-container"));
        // The handlers sit on the container and act on whichever child was hit; only children
        // carrying x:clickable react, dimming on press.
        String strMouseDown = "if (evt.target.getAttribute('x:clickable') == null) return; evt.target.setAttribute('fill-opacity', '0.5');";
        c2.addAttr(new SvgAttr("onmousedown", strMouseDown));
        String strMouseUp = "if (evt.target.getAttribute('x:clickable') == null) return; evt.target.setAttribute('fill-opacity', '1.0');";
        // On release the fill is restored and the element with id selector moves to the x:x0/x:y0
        // of the hit element's parent. That parent is the node group written below, so clickable
        // elements must be direct children of it.
        strMouseUp += "document.getElementById('selector').setAttribute('transform', 'translate('+evt.target.parentNode.getAttribute('x:x0')+','+evt.target.parentNode.getAttribute('x:y0')+')');";
        c2.addAttr(new SvgAttr("onmouseup", strMouseUp));
        os.write(c2.toStringOpen(true).getBytes());
        os.flush();
        // Holds the extra elements for the current node; they are drawn after the node shape and
        // cleared at the end of each iteration.
        ArrayList<SvgElement> alOverlapped = new ArrayList<>();
        // Second node pass: each node gets a group holding its filled shape, then its icon
        // overlays or image, then its label, in that paint order.
        for (MaterialNode node : this.materialNodes) {
            SvgElement item = hmClipPath.get(node.getMaterial().getRid());
            // formatColor drops alpha, so a node colour's alpha has no effect on its fill.
            String strColor = this.formatColor(node.getClr());
            item.addAttr(new SvgAttr("fill", strColor));
            Rect rect = node.getRcDisplay();
            int materialType = node.getMaterial().getMaterialType();
            // Type 1 and the three shaped types get no icon. Every other type gets at most one
            // icon, chosen by the first matching is-check below.
            switch (materialType) {
                case 1: // image recognition
                case Material.MT_DECISION_POINT:
                case Material.MT_START_POINT: // circle
                case Material.MT_ASSET_SEGMENT: // ellipse
                    break;
                default:
                    // Icons sit in the top quarter of the rect, centred vertically at top + qt/2;
                    // a 100-high rect gives qt 25 and a centre at top+12.
                    int qt = rect.height() / 4;
                    if (node.getMaterial().isScript()) {
                        int ttlSize = node.getRcDisplay().width();
                        // Three circles spaced a fifth of the width apart, starting a fifth in,
                        // with radius half the smaller of that fifth and qt, minus 4. For a
                        // 100x100 rect: padSize 20, r 6, centres at left+30, +50 and +70. No
                        // circles are drawn when r is not positive.
                        int padSize = ttlSize / 5;
                        int x0 = node.getRcDisplay().left + padSize;
                        int r = padSize < qt ? padSize : qt;
                        r = r / 2 - 4;
                        if (r > 0) {
                            for (int i = 0; i < 3; i++) {
                                int x = x0 + padSize * i + padSize / 2;
                                int y = node.getRcDisplay().top + qt / 2;
                                SvgElement item2 = new SvgElement("circle");
                                item2.addAttr(new SvgAttr("cx", x));
                                item2.addAttr(new SvgAttr("cy", y));
                                item2.addAttr(new SvgAttr("r", r));
                                strColor = this.formatColor(pbChartCtx.getClrMaterialBg2());
                                item2.addAttr(new SvgAttr("stroke", strColor));
                                item2.addAttr(new SvgAttr("stroke-width", pbChartCtx.getStrokeWidth()));
                                item2.addAttr(new SvgAttr("fill", "none"));
                                alOverlapped.add(item2);
                            }
                        }
                    } else if (node.getMaterial().isWait()) {
                        int cx = node.getRcDisplay().centerX();
                        int cy = node.getRcDisplay().top + qt/2;
                        // The ring radius is half the icon band minus the stroke width, so qt 25
                        // with stroke 2 gives r 10.
                        int r = qt/2 - pbChartCtx.getStrokeWidth();
                        if (r > 0) {
                            SvgElement item2 = new SvgElement("circle");
                            item2.addAttr(new SvgAttr("cx", cx));
                            item2.addAttr(new SvgAttr("cy", cy));
                            item2.addAttr(new SvgAttr("r", r));
                            strColor = this.formatColor(pbChartCtx.getClrMaterialBg2());
                            item2.addAttr(new SvgAttr("stroke", strColor));
                            item2.addAttr(new SvgAttr("stroke-width", pbChartCtx.getStrokeWidth()));
                            item2.addAttr(new SvgAttr("fill", "none"));
                            // Only the ring of a wait icon is clickable, not the hands.
                            item2.makeClickable();
                            alOverlapped.add(item2);

                            // The hands run from above the centre down to it and then right.
                            // Drawing them needs r above 6 (xClock > cx needs r > 6, yClock < cy
                            // needs r > 4); with r 10 they end 6 above and 4 right of the centre.
                            int xClock = cx + r - 6;
                            int yClock = cy - r + 4;
                            if (xClock > cx && yClock < cy) {
                                String path = "M" + cx + "," + yClock + " L" + cx + "," + cy + " " + xClock + "," + cy;
                                item2 = new SvgElement("path");
                                item2.addAttr(new SvgAttr("d", path));
                                strColor = this.formatColor(pbChartCtx.getClrMaterialBg2());
                                item2.addAttr(new SvgAttr("stroke", strColor));
                                item2.addAttr(new SvgAttr("stroke-width", pbChartCtx.getStrokeWidth()));
                                item2.addAttr(new SvgAttr("fill", "none"));
                                alOverlapped.add(item2);
                            }
                        }
                    } else if (node.getMaterial().isTap()) {
                        int cx = node.getRcDisplay().centerX();
                        int cy = node.getRcDisplay().top + qt/2;
                        int r = qt/2 - pbChartCtx.getStrokeWidth();
                        // The tap icon needs r above 2 and draws an outlined ring plus a filled
                        // dot of half that radius; only the dot is clickable.
                        if (r > 2) {
                            SvgElement item2 = new SvgElement("circle");
                            item2.addAttr(new SvgAttr("cx", cx));
                            item2.addAttr(new SvgAttr("cy", cy));
                            item2.addAttr(new SvgAttr("r", r));
                            strColor = this.formatColor(pbChartCtx.getClrMaterialBg2());
                            item2.addAttr(new SvgAttr("stroke", strColor));
                            item2.addAttr(new SvgAttr("stroke-width", pbChartCtx.getStrokeWidth()));
                            item2.addAttr(new SvgAttr("fill", "none"));
                            alOverlapped.add(item2);

                            int r1 = r/2;
                            item2 = new SvgElement("circle");
                            item2.addAttr(new SvgAttr("cx", cx));
                            item2.addAttr(new SvgAttr("cy", cy));
                            item2.addAttr(new SvgAttr("r", r1));
                            strColor = this.formatColor(pbChartCtx.getClrMaterialBg2());
                            item2.addAttr(new SvgAttr("fill", strColor));
                            item2.makeClickable();
                            alOverlapped.add(item2);
                        }
                    } else if (node.getMaterial().isDatumTestSet()) {
                        int ttlSize = node.getRcDisplay().width();
                        // A flat line with one spike. It starts a sixth of the width in, dips r
                        // below cy (SVG y grows downward), rises r above it, returns to cy and
                        // runs to a sixth from the right edge. For width 120 and height 100:
                        // padSize 20 and r 8, giving x points left+20, +40, +50, +63, +73, then
                        // right-20, because padSize*2/3 is 13 in integer math.
                        int padSize = ttlSize / 6;
                        int x0 = node.getRcDisplay().left + padSize;
                        int cy = node.getRcDisplay().top + qt/2;
                        int r = qt/3;
                        String strPath = "M" + x0 + "," + cy + " L";
                        strPath += (x0+padSize) + "," + cy + " ";
                        strPath += (x0+padSize+padSize/2) + "," + (cy+r) + " ";
                        strPath += (x0+padSize+padSize/2+padSize*2/3) + "," + (cy-r) + " ";
                        strPath += (x0+padSize+padSize/2+padSize*2/3+padSize/2) + "," + cy + " ";
                        strPath += (rect.right-padSize) + "," + cy;

                        SvgElement item2 = new SvgElement("path");
                        item2.addAttr(new SvgAttr("d", strPath));
                        strColor = this.formatColor(pbChartCtx.getClrMaterialBg2());
                        item2.addAttr(new SvgAttr("stroke", strColor));
                        item2.addAttr(new SvgAttr("stroke-width", pbChartCtx.getStrokeWidth()));
                        item2.addAttr(new SvgAttr("fill", "none"));
                        alOverlapped.add(item2);
                    } else if (node.getMaterial().isCmd()) {
                        int cx = node.getRcDisplay().centerX();
                        int cy = node.getRcDisplay().top + qt/2;
                        int r = qt/2 - pbChartCtx.getStrokeWidth();
                        if (r > 0) {
                            // Four arcs of radius r, each joining two adjacent corners of the
                            // square of half-side r around (cx, cy): top, bottom, right side, left
                            // side. The corners are 2r apart, so each arc is a half circle, and
                            // sweep flag 1 picks which side it bulges to.
                            for (int i = 0; i < 4; i++) {
                                int x = 0, y = 0;
                                int xTo = 0, yTo = 0;
                                switch (i) {
                                    case 0:
                                        x = cx + r; y = cy - r; xTo = cx - r; yTo = y;
                                        break;
                                    case 1:
                                        x = cx - r; y = cy + r; xTo = cx + r; yTo = y;
                                        break;
                                    case 2:
                                        x = cx + r; y = cy + r; xTo = x; yTo = cy - r;
                                        break;
                                    case 3:
                                        x = cx - r; y = cy - r; xTo = x; yTo = cy + r;
                                        break;
                                    default:
                                        break;
                                }

                                String path = "M" + x + "," + y + " A" + r + "," + r + " 0 0 1 "+ xTo + "," + yTo;
                                SvgElement item2 = new SvgElement("path");
                                item2.addAttr(new SvgAttr("d", path));
                                strColor = this.formatColor(pbChartCtx.getClrMaterialBg2());
                                item2.addAttr(new SvgAttr("stroke", strColor));
                                item2.addAttr(new SvgAttr("stroke-width", pbChartCtx.getStrokeWidth()));
                                item2.addAttr(new SvgAttr("fill", "none"));
                                alOverlapped.add(item2);
                            }
                        }
                    }
                    break;
            }

            // process image
            if (materialType == 1) {
                // A missing crop area means the whole bitmap is used; a node whose bitmap is null
                // gets no image at all.
                Rect rectCropped = node.getMaterial().getCropArea();
                Bitmap bmp = node.getMaterial().getBitmap(true, 0);
                if (bmp != null) {
                    if (rectCropped == null) {
                        rectCropped = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                    }
                    // resize it to fit in the node, if it is larger
                    int nodeSize = pbChartCtx.getNodeSize();
                    int w4Svg = rectCropped.width();
                    int h4Svg = rectCropped.height();
                    // Only a crop larger than nodeSize on some axis is shrunk, keeping its aspect
                    // ratio with the smaller factor. A 400x200 crop with nodeSize 100 gets factor
                    // 0.25 and becomes a 100x50 bitmap.
                    if ((w4Svg > nodeSize) || (h4Svg > nodeSize)) {
                        float zoom4Svg = nodeSize*1.0f/rectCropped.width();
                        float zoomTmp = nodeSize*1.0f/rectCropped.height();
                        if (zoom4Svg >= zoomTmp) {
                            zoom4Svg = zoomTmp;
                        }
                        w4Svg = (int)(rectCropped.width()*zoom4Svg);
                        h4Svg = (int)(rectCropped.height()*zoom4Svg);
                    }
                    Bitmap bmp4Svg = Bitmap.createBitmap(w4Svg, h4Svg, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bmp4Svg);
                    if (node.getMaterial().isImgRecognition() && node.getMaterial().isRoundShape()) {
                        Path path = new Path();
                        // Clips drawing to a circle centred in the bitmap with radius half its
                        // width, so pixels outside it keep the new bitmap's transparent fill.
                        path.addCircle(w4Svg/2, h4Svg/2, w4Svg/2, Path.Direction.CCW);
                        c.clipPath(path);
                    }
                    // Draws the crop region of the source scaled into the whole new bitmap.
                    c.drawBitmap(bmp, rectCropped, new Rect(0, 0, w4Svg, h4Svg), null);
                    ByteArrayOutputStream svgBaos = new ByteArrayOutputStream();
                    // PNG keeps the transparency left by the round clip; the Base64 text then
                    // forms the data URI below.
                    bmp4Svg.compress(Bitmap.CompressFormat.PNG, 100, svgBaos);
                    String strImg = Base64.encodeToString(svgBaos.toByteArray(), Base64.DEFAULT);

                    // calculate width and height of the cropped original bmp in this node, aiming for white space of 1 corner radius all around
                    int radius = (int)pbChartCtx.getRadiusRoundCorner();
                    float zoomImg;
                    if ((rectCropped.width() <= node.getRcDisplay().width() - 2*radius) && (rectCropped.height() <= node.getRcDisplay().height() - 2*radius)) {
                        zoomImg = 1.0f;
                    } else {
                        // The crop is fitted into the node minus one corner radius on each side,
                        // using the smaller factor. The factor is applied to the crop size.
                        float zoomX = (node.getRcDisplay().width()-2*radius) * 1.0f / rectCropped.width();
                        float zoomY = (node.getRcDisplay().height()-2*radius) * 1.0f / rectCropped.height();
                        zoomImg = zoomX < zoomY ? zoomX : zoomY;
                    }
                    // The displayed size comes from the crop size, not the PNG size, and the
                    // viewer scales the embedded PNG to it. Example: rect 100x100, radius 10, crop
                    // 400x200 gives zoomX 0.2 and zoomY 0.4, so 80x40, centred at left+10, top+30.
                    w4Svg = (int)(rectCropped.width()*zoomImg);
                    h4Svg = (int)(rectCropped.height()*zoomImg);
                    int x = rect.left + (rect.width() - w4Svg)/2;
                    int y = rect.top + (rect.height() - h4Svg)/2;

                    SvgElement image = new SvgElement("image");
                    image.addAttr(new SvgAttr("x", x));
                    image.addAttr(new SvgAttr("y", y));
                    image.addAttr(new SvgAttr("width", w4Svg));
                    image.addAttr(new SvgAttr("height", h4Svg));
                    String strClipRef = "url(#clip-" + node.getMaterial().getRid() + ")";
                    // Clipping to the node's outline keeps the image inside the node's shape.
                    image.addAttr(new SvgAttr("clip-path", strClipRef));
                    String strImageB64 = "data:image/png;base64," + strImg;
                    image.addAttr(new SvgAttr("xlink:href", strImageB64));
                    if (node.isWithinMainSegment()) {
                        image.makeClickable();
                    }
                    alOverlapped.add(image);
                }
            }

            if (item != null) {  // added clip-path earlier
                SvgElement itemGroup = new SvgElement("g");
                String strGroup = "g-" + node.getMaterial().getRid();
                itemGroup.addAttr(new SvgAttr("id", strGroup));
                itemGroup.addAttr(new SvgAttr("x:type", node.getMaterial().getMaterialType()));
                itemGroup.addAttr(new SvgAttr("x:col", node.getCol()));
                itemGroup.addAttr(new SvgAttr("x:row", node.getRow()));
                // x:x0/x:y0 give the top-left of the node's grid cell in display pixels, as column
                // or row times node size plus padding; col 2, nodeSize 50 and paddingLeft 10 give
                // 110. The mouse-up handler moves the selector there.
                itemGroup.addAttr(new SvgAttr("x:x0", (node.getCol()*pbChartCtx.getNodeSize() + pbChartCtx.getPaddingLeft())));
                itemGroup.addAttr(new SvgAttr("x:y0", (node.getRow()*pbChartCtx.getNodeSize() + pbChartCtx.getPaddingTop())));
                os.write(itemGroup.toStringOpen(true).getBytes());

                // The id is added only now, so the copy inside the clipPath has no id and only the
                // visible shape carries the material rid.
                item.addAttr(new SvgAttr("id", node.getMaterial().getRid()));
                // Nodes outside the main segment, and start points, never get a clickable shape or
                // label.
                if (node.isWithinMainSegment() && !node.getMaterial().isStartPoint()) {  // make it clickable
                    item.makeClickable();
                }
                os.write(item.toString().getBytes());
                os.flush();

                // Overlays are written after the shape so they paint on top of it, inside the same
                // group.
                for (SvgElement overlappedItem : alOverlapped) {
                    os.write(overlappedItem.toString().getBytes());
                    os.flush();
                }

                // text in center
                if (node.getFaceText() != null) {
                    SvgElement text = new SvgElement("text");
                    // SVG places y at the text baseline, so the label sits just above the node's
                    // vertical centre while text-anchor centres it horizontally.
                    text.addAttr(new SvgAttr("text-anchor", "middle"));
                    text.addAttr(new SvgAttr("font-family", "sans-serif"));
                    text.addAttr(new SvgAttr("font-size", 24));
                    text.addAttr(new SvgAttr("x", rect.centerX()));
                    text.addAttr(new SvgAttr("y", rect.centerY()));
                    String strClipRef = "url(#clip-" + node.getMaterial().getRid() + ")";
                    text.addAttr(new SvgAttr("clip-path", strClipRef));
                    if (node.isWithinMainSegment() && !node.getMaterial().isStartPoint()) {
                        text.makeClickable();
                    }
                    // false adds no line break after the start tag, so the label text follows it
                    // directly.
                    os.write(text.toStringOpen(false).getBytes());
                    // escape markup characters so the text stays text
                    String strFaceText = node.getFaceText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                    os.write(strFaceText.getBytes());
                    os.write(text.toStringClose().getBytes());
                    os.flush();
                }

                os.write(itemGroup.toStringClose().getBytes());
                os.flush();
            }

            // Removing the map entry and clearing the overlays leaves nothing from this node for
            // the next one.
            hmClipPath.remove(node.getMaterial().getRid());
            alOverlapped.clear();
        }
        os.write(c2.toStringClose().getBytes());
        os.flush();

        // Flows are written after all nodes so they paint above them; the stroke width and fill
        // none set here are inherited by every flow path.
        SvgElement c3 = new SvgElement("g");
        c3.addAttr(new SvgAttr("id", "flow-container"));
        c3.addAttr(new SvgAttr("stroke-width", pbChartCtx.getStrokeWidth()));
        c3.addAttr(new SvgAttr("fill", "none"));
        os.write(c3.toStringOpen(true).getBytes());
        os.flush();
        for (FlowNode flowNode : this.flowNodes) {
            SvgElement flowGroup = new SvgElement("g");
            String strGroup = "g-" + flowNode.getFlow().getRid();
            flowGroup.addAttr(new SvgAttr("id", strGroup));
            flowGroup.addAttr(new SvgAttr("x:type", "789"));
            flowGroup.addAttr(new SvgAttr("x:from", flowNode.getFlow().getFromMaterialRid()));
            flowGroup.addAttr(new SvgAttr("x:to", flowNode.getFlow().getToMaterialRid()));
            // begin coloring
            String strColor = this.formatColor(flowNode.getClr());
            flowGroup.addAttr(new SvgAttr("stroke", strColor));
            // Unlike node fills, flows keep their colour's alpha as stroke-opacity: alpha 0x80
            // gives "0.50".
            String strOpacity = this.formatOpacity(flowNode.getClr());
            flowGroup.addAttr(new SvgAttr("stroke-opacity", strOpacity));
            os.write(flowGroup.toStringOpen(true).getBytes());

            SvgElement pathFlow = new SvgElement("path");
            int[] arrowHead = null;
            // A curved flow is a quadratic Bezier from the start point through the control point
            // to the end point.
            if (flowNode.isCurve()) {
                String strPath = "M" + flowNode.getPtStart().x + "," + flowNode.getPtStart().y;
                strPath += " Q" + flowNode.getPtCtr().x + "," + flowNode.getPtCtr().y + " " + flowNode.getPtEnd().x + "," + flowNode.getPtEnd().y;
                pathFlow.addAttr(new SvgAttr("d", strPath));
                // arrow head follows the direction from the control point to the end point
                arrowHead = getArrowHead(flowNode.getPtEnd(), flowNode.getPtCtr(), pbChartCtx.getNodePadding(), 0.0d);
            } else {
                String strPath = "M" + flowNode.getPtStart().x + "," + flowNode.getPtStart().y;
                strPath += " L" + flowNode.getPtEnd().x + "," + flowNode.getPtEnd().y;
                pathFlow.addAttr(new SvgAttr("d", strPath));
                // For straight flows the arrow head follows the start-to-end direction. Arrow
                // lines are nodePadding long, and 0.0 selects the default angle in getArrowHead.
                arrowHead = getArrowHead(flowNode.getPtEnd(), flowNode.getPtStart(), pbChartCtx.getNodePadding(), 0.0d);
            }
            pathFlow.addAttr(new SvgAttr("id", flowNode.getFlow().getRid()));
            if (flowNode.getFlow().isOtherwiseCondition()) {
                // Flows with an otherwise condition are dashed, 8 units drawn and 4 skipped.
                pathFlow.addAttr(new SvgAttr("stroke-dasharray", "8,4"));
            }
            os.write(pathFlow.toString().getBytes());
            os.flush();

            // Two short lines from the end point, to the pairs at indices 0,1 and 2,3 of
            // arrowHead.
            for (int i = 0; i < 2; i++) {
                SvgElement pathArrowLine = new SvgElement("path");
                String strPath = "M" + flowNode.getPtEnd().x + "," + flowNode.getPtEnd().y + " L" + arrowHead[i*2] + "," + arrowHead[i*2+1];
                pathArrowLine.addAttr(new SvgAttr("d", strPath));
                os.write(pathArrowLine.toString().getBytes());
                os.flush();
            }

            // mark the flow with star when measurement data exists
            String strErrorMessage = flowNode.getFlow().getMeasurement();
            // The star appears only for non-empty measurement text, drawn in the first flow colour
            // at the flow's error marker point.
            if (strErrorMessage != null && !strErrorMessage.isEmpty()) {
                SvgElement text3 = new SvgElement("text");
                String strColor3 = this.formatColor(pbChartCtx.getFirstClrFlow());
                text3.addAttr(new SvgAttr("fill", strColor3));
                text3.addAttr(new SvgAttr("text-anchor", "middle"));
                text3.addAttr(new SvgAttr("font-family", "sans-serif"));
                text3.addAttr(new SvgAttr("font-size", 24));
                text3.addAttr(new SvgAttr("x", flowNode.getPtErrMarker().x));
                text3.addAttr(new SvgAttr("y", flowNode.getPtErrMarker().y));
                os.write(text3.toStringOpen(false).getBytes());
                os.write("*".getBytes());
                os.write(text3.toStringClose().getBytes());
                os.flush();
            }

            os.write(flowGroup.toStringClose().getBytes());
            os.flush();
        }
        os.write(c3.toStringClose().getBytes());
        os.flush();

        // The selector shape uses node-local coordinates with its centre at (xc, xc), half the
        // node size, and five points on a circle of radius nodeBodySize/4; yc is only the top
        // point, directly above the centre.
        int xc = pbChartCtx.getNodeSize()/2;
        int radius = pbChartCtx.getNodeBodySize()/4;
        int yc = xc - radius;
        int xLeft = (int)(xc + radius*Math.cos(0.31400000000000006));
        int yLeft = (int)(xc - radius*Math.sin(0.31400000000000006));
        int xRight = (int)(xc + radius*Math.cos(0.942));
        int yRight = (int)(xc + radius*Math.sin(0.942));
        int xRight1 = (int)(xc - radius*Math.cos(0.942));
        int xLeft1 = (int)(xc - radius*Math.cos(0.31400000000000006));
        SvgElement selector = new SvgElement("path");
        selector.addAttr(new SvgAttr("id", "selector"));
        selector.addAttr(new SvgAttr("fill", formatColor(Color.argb(0xFF, 0x00, 0xFF, 0xFF))));
        selector.addAttr(new SvgAttr("fill-opacity", "0.85"));
        String strTranslate;
        // It starts in the cell one node below the padding origin in vertical layouts, and one
        // node to the right otherwise; the mouse-up handler later replaces this transform with a
        // clicked node's x0/y0.
        if (pbChartCtx.isLayoutOrientationVertical()) {
            strTranslate = "translate(" + pbChartCtx.getPaddingLeft() + "," + (pbChartCtx.getNodeSize() + pbChartCtx.getPaddingTop()) + ")";
        } else {
            strTranslate = "translate(" + (pbChartCtx.getNodeSize() + pbChartCtx.getPaddingLeft()) + "," + pbChartCtx.getPaddingTop() + ")";
        }
        selector.addAttr(new SvgAttr("transform", strTranslate));
        // Points are visited top, lower right, upper left, upper right, lower left, then closed,
        // so the outline crosses itself.
        String strPath = "M" + xc + "," + yc;
        strPath += " L" + xRight + "," + yRight;
        strPath += " L" + xLeft1 + "," + yLeft;
        strPath += " L" + xLeft + "," + yLeft;
        strPath += " L" + xRight1 + "," + yRight;
        strPath += "z";
        selector.addAttr(new SvgAttr("d", strPath));
        // Written last inside the main container, so it is scaled with the chart and paints over
        // nodes and flows.
        os.write(selector.toString().getBytes());

        if (c1 != null) {   // main container
            os.write(c1.toStringClose().getBytes());
        }

        os.write(root.toStringClose().getBytes());
        os.flush();
        os.close();

        return true;
        } finally {
            // Runs on every exit, including an exception thrown mid-write, so the file handle is
            // released; in that case the partly written file stays on disk.
            os.close();
        }
    }

    private String formatColor(int clr) {
        // Keeps only the RGB bits as six lowercase hex digits: 0x80336699 gives "#336699".
        return String.format("#%06x", clr & 0x00FFFFFF);
    }

    private String formatOpacity(int clr) {
        // The alpha byte as a fraction with two decimals; Locale.US keeps a dot as the decimal
        // point in any device locale. 0xFF gives "1.00".
        return String.format(Locale.US, "%.2f", ((clr >> 24) & 0x000000FF)*1.0f/255);
    }

    /**
     * Minimal markup builder holding a tag name, ordered attributes and child elements.
     */
    private static class SvgElement {
        private final String linefeed = "\r\n";
        private String name;
        private ArrayList<SvgAttr> attributes;
        private ArrayList<SvgElement> children;

        public SvgElement(String strName) {
            this.attributes = new ArrayList<>();
            this.children = new ArrayList<>();
            this.name = strName;
        }

        public void addAttr(SvgAttr attribute) {
            this.attributes.add(attribute);
        }

        public void addChild(SvgElement child) {
            this.children.add(child);
        }

        /**
         * The handlers only test whether x:clickable is present, so its value does not matter to
         * them.
         */
        public void makeClickable() {
            this.addAttr(new SvgAttr("x:clickable", "y"));
        }

        /**
         * Writes the complete element, recursing into children; with no children it self-closes.
         * Every element ends with CRLF, nested ones included.
         */
        public String toString() {
            String strResult = "<" + this.name;
            for (SvgAttr attr : attributes) {
                strResult += " " + attr.toString();
            }
            if (children.isEmpty()) {
                strResult += "/>";
            } else {
                strResult += ">";
                for (SvgElement child : children) {
                    strResult += child.toString();
                }
                strResult += "</" + this.name + ">";
            }
            strResult += linefeed;
            return strResult;
        }

        /**
         * Writes the start tag only; children are not written, as the caller streams them. It then
         * clears the attributes, so each element should be opened once: a later toString or
         * toStringOpen would produce a bare tag.
         */
        public String toStringOpen(boolean bLineFeedNeeded) {
            String strResult = "<" + this.name;
            for (SvgAttr attr : attributes) {
                strResult += " " + attr.toString();
            }
            strResult += ">";
            attributes.clear();
            if (bLineFeedNeeded) {
                strResult += linefeed;
            }
            return strResult;
        }

        /**
         * Writes only the end tag, to pair with an earlier toStringOpen.
         */
        public String toStringClose() {
            return "</" + this.name + ">" + linefeed;
        }
    }

    private static class SvgAttr {
        private String name;
        private String value;

        public SvgAttr(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Stores the int as its decimal text.
         */
        public SvgAttr(String name, int value) {
            this.name = name;
            this.value = "" + value;
        }

        public String toString() {
            return name + "=\"" + value + "\"";
        }
    }

    // end points of the two arrow head lines at the end point, pointing back towards the start point
    private int[] getArrowHead(Point end, Point start, int length, double radian) {
        // Returns {x1, y1, x2, y2}, the far ends of the two head lines.
        int[] arrowHead = new int[4];

        // A non-positive radian selects the default angle; both calls here pass 0.0.
        if (radian <= 0.0d) {
            radian = 0.26166666666666666;   // about 15 degrees
        }

        // direction vector of the main arrow line
        double dyVector = end.y - start.y;
        double dxVector = end.x - start.x;
        double radianMainArrow = Math.atan2(dyVector, dxVector);

        double radianArrowLine = radianMainArrow + radian;
        for (int i = 0; i < 2; i++) {
            // Subtracting steps back from end toward start along the direction rotated by the
            // current angle.
            double x = end.x - length * Math.cos(radianArrowLine);
            double y = end.y - length * Math.sin(radianArrowLine);
            arrowHead[i*2] = (int)x;
            arrowHead[i*2+1] = (int)y;
            radianArrowLine = radianMainArrow - radian;   // the 2nd arrow line
        }

        return arrowHead;
    }
}
