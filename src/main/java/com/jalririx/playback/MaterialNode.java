/*
 * Holds one chart node's layout and traversal state and renders it. The state covers the wrapped
 * Material, its grid row and column, the display rectangle, anchor points for connectors, branch
 * number, traversal flags and per-anchor colour bitmasks. Callers set rcDisplay before calling
 * drawNode; without it nothing is drawn and null is returned. drawNode picks a shape from the
 * material type, sets the face text and, for some types, the anchor points, and may call drawIcon
 * for a small glyph. It then always passes the face text to drawNodeFace, which lays out the
 * label.
 */
package com.jalririx.playback;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.jalririx.playback.dao.Material;

import java.util.HashMap;

public class MaterialNode extends ElementNode {
    /**
     * Dereferenced by the segment checks and by every draw path, so a null material throws there
     * rather than here.
     */
    private Material material;
    /**
     * Grid position; rotate() swaps it with col.
     */
    private int row;
    private int col;
    /**
     * When null, drawNode draws nothing and returns null.
     */
    private Rect rcDisplay;
    /**
     * Cleared at the start of every drawNode and rebuilt there, so it only reflects the most
     * recent draw.
     */
    private String faceText;
    private boolean activeAssetNode;
    /**
     * Connector anchors: drawNode sets top and bottom for type 110 and all four for types 2 and 3;
     * other types leave earlier values untouched.
     */
    private Point ptTop;
    private Point ptBottom;
    private Point ptLeft;
    private Point ptRight;
    private int uTurnAtCol;
    private int uTurnAtRow;
    private int branchNo;
    /**
     * This flag and counted are only read and written through their accessors; this class never
     * changes them on its own.
     */
    private boolean visited;
    private boolean counted;
    public static final int MAIN_BRANCH_NO = 1;
    /**
     * Stored and returned only; nothing in this class uses it.
     */
    private int connectedFlows;
    /**
     * Maps an anchor's "x,y" text to a bitmask of colour indexes already used at that point.
     */
    private HashMap<String, Integer> connectionClrs;
    /**
     * For type 100 this chooses which PlaybackCtx name key supplies the face text, 100 or 110.
     */
    private boolean virtual;
    /**
     * True by default; when false drawIcon returns at once.
     */
    private boolean iconVisible;

    public MaterialNode(Material material) {
        this.material = material;
        this.connectionClrs = new HashMap<String, Integer>();
        this.iconVisible = true;
    }

    public Material getMaterial() {
        return this.material;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public boolean isCounted() {
        return counted;
    }

    public void setCounted(boolean counted) {
        this.counted = counted;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public boolean isIconVisible() {
        return iconVisible;
    }

    public void setIconVisible(boolean iconVisible) {
        this.iconVisible = iconVisible;
    }

    /**
     * Unlike the two checks below, this is decided here: a missing segment counts as isolated, as
     * does the literal "isolated".
     */
    public boolean isWithinIsolatedSegment() {
        return material.getSegment() == null || "isolated".equals(material.getSegment());
    }

    public boolean isWithinAssetSegment() {
        return material.isWithinAssetSegment();
    }

    public boolean isWithinMainSegment() {
        return material.isWithinMainSegment();
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public Rect getRcDisplay() {
        return rcDisplay;
    }

    public void setRcDisplay(Rect rcDisplay) {
        this.rcDisplay = rcDisplay;
    }

    public String getFaceText() {
        return faceText;
    }

    public void setFaceText(String faceText) {
        this.faceText = faceText;
    }

    public boolean isActiveAssetNode() {
        return activeAssetNode;
    }

    public void setActiveAssetNode(boolean activeAssetNode) {
        this.activeAssetNode = activeAssetNode;
    }

    public Point getPtTop() {
        return ptTop;
    }

    public void setPtTop(Point ptTop) {
        this.ptTop = ptTop;
    }

    public Point getPtRight() {
        return ptRight;
    }

    public void setPtRight(Point ptRight) {
        this.ptRight = ptRight;
    }

    public Point getPtBottom() {
        return ptBottom;
    }

    public void setPtBottom(Point ptBottom) {
        this.ptBottom = ptBottom;
    }

    public Point getPtLeft() {
        return ptLeft;
    }

    public void setPtLeft(Point ptLeft) {
        this.ptLeft = ptLeft;
    }

    /**
     * Swaps row and col, mirroring the node across the grid diagonal; nodes whose isVisible() is
     * false keep their position.
     */
    public void rotate() {
        if (!isVisible()) {
            return;
        }
        int i = row;
        row = col;
        col = i;
    }

    /**
     * The key is built from the coordinates, so distinct Point objects at the same spot share one
     * mask. Bits accumulate: using indexes 0 then 2 at the same point stores 1 | 4 = 5. Java masks
     * an int shift count to five bits, so index 32 sets the same bit as 0.
     */
    public void setConnectionClrUsed(Point point, int clrIdx) {
        String key = point.x + "," + point.y;
        Integer when = connectionClrs.get(key);
        int value = when == null ? 0 : when;
        value |= 1 << clrIdx;
        connectionClrs.put(key, value);
    }

    /**
     * Returns 0 for a point never marked, meaning no colour is in use there.
     */
    public int getConnectionClrUsed(Point point) {
        String key = point.x + "," + point.y;
        Integer when = connectionClrs.get(key);
        int value = when == null ? 0 : when;
        return value;
    }

    /**
     * Drops the masks of every point at once.
     */
    public void resetConnections() {
        connectionClrs.clear();
    }

    public int getUTurnAtCol() {
        return uTurnAtCol;
    }

    public void setUTurnAtCol(int uTurnAtCol) {
        this.uTurnAtCol = uTurnAtCol;
    }

    public int getUTurnAtRow() {
        return uTurnAtRow;
    }

    public void setUTurnAtRow(int uTurnAtRow) {
        this.uTurnAtRow = uTurnAtRow;
    }

    public int getBranchNo() {
        return branchNo;
    }

    public void setBranchNo(int branchNo) {
        this.branchNo = branchNo;
    }

    /**
     * branchNo starts at 0, so a new node is not on the main branch until setBranchNo(1) is
     * called.
     */
    public boolean isMainBranch() {
        return branchNo == MAIN_BRANCH_NO;
    }

    public int getConnectedFlows() {
        return connectedFlows;
    }

    public void setConnectedFlows(int connectedFlows) {
        this.connectedFlows = connectedFlows;
    }

    /**
     * Returns the node's outline path (empty for types with no shape), or null when rcDisplay is
     * unset. The Paint is created fresh here, so changes to text size, colour or dash effect made
     * while drawing never carry over to the next call. The outer save and restore undo the
     * clipping that the shape cases apply.
     */
    public Path drawNode(Canvas canvas, PlaybackChartCtx chartCtx, boolean thumbEffect, boolean nameEffect, boolean haloEffect) {
        if (rcDisplay == null) {
            return null;
        }

        canvas.save();
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        if (haloEffect) {
            paint.setColor(chartCtx.getClrHaloBg());
            // The radius is half the width times about the square root of two, which reaches a
            // square's corners: width 100 gives radius 70.7.
            canvas.drawCircle(rcDisplay.centerX(), rcDisplay.centerY(), rcDisplay.width() * 1.414f / 2.0f, paint);
        }
        paint.setStrokeWidth(chartCtx.getStrokeWidth());
        int clr = getClr();
        // A node colour of 0 means none was set, so the material background colour is used.
        paint.setColor(clr == 0 ? chartCtx.getClrMaterialBg() : clr);
        paint.setTypeface(chartCtx.getTypeface());
        paint.setTextSize(chartCtx.getFontSize());
        Path path = new Path();
        boolean valueVisible = false;
        // Reset so a type that sets no text, such as the default case, shows no label from an
        // earlier draw.
        setFaceText(null);

        switch (material.getMaterialType()) {
            // A full circle whose diameter equals the rect width, centred on the rect. No clip is
            // applied, so the label may run past the circle.
            case 100: {
                int w2 = rcDisplay.width() / 2;

                int cx = rcDisplay.centerX();
                int cy = rcDisplay.centerY();
                path.addArc(new RectF(cx - w2, cy - w2,
                        cx + w2, cy + w2), -90f, 360f);
                canvas.drawPath(path, paint);
                setFaceText(PlaybackCtx.getInstance().getName(!virtual ? 100 : 110));
                break;
            }

            // An ellipse spanning the full width, but only two thirds of the width tall, whatever
            // the rect height. Width 90 gives r3 30, so it spans centerY - 30 to centerY + 30, and
            // the top and bottom anchors sit on those ends.
            case 110: {
                int r3 = rcDisplay.width() / 3;

                int x = rcDisplay.centerX();
                int y = rcDisplay.centerY();
                int top = y - r3;
                int bottom = y + r3;

                path.addOval(new RectF(rcDisplay.left, top, rcDisplay.right, bottom), Path.Direction.CCW);
                canvas.drawPath(path, paint);

                String name = material.getName();
                setFaceText(TextUtils.isEmpty(name) ? PlaybackCtx.getInstance().getName(material.getMaterialType()) : name);
                // Clipping after the fill confines the label drawn later to the ellipse.
                canvas.clipPath(path);
                setPtTop(new Point(x, top));
                setPtBottom(new Point(x, bottom));
                break;
            }

            // The rounded-rect clip turns the plain drawRect fill into a rectangle with rounded
            // corners.
            case 0:
            case 4: {
                Path pathRect = new Path();
                pathRect.addRoundRect(new RectF(getRcDisplay()), chartCtx.getRadiusRoundCorner(), chartCtx.getRadiusRoundCorner(), Path.Direction.CW);
                canvas.clipPath(pathRect);
                path.addPath(pathRect);
                canvas.drawRect(rcDisplay, paint);
                paint.setShader(null);
                drawIcon(canvas, paint, chartCtx, 0);

                String name = material.getName();
                setFaceText(TextUtils.isEmpty(name) ? PlaybackCtx.getInstance().getName(material.getMaterialType()) : name);
                break;
            }

            // Same rounded fill as types 0 and 4; the material's bitmap, fetched at the rect
            // width, is then placed inside, or an icon and name are used when there is none.
            case 1: {
                Path pathRect = new Path();
                pathRect.addRoundRect(new RectF(getRcDisplay()), chartCtx.getRadiusRoundCorner(), chartCtx.getRadiusRoundCorner(), Path.Direction.CW);
                canvas.clipPath(pathRect);
                path.addPath(pathRect);
                canvas.drawRect(rcDisplay, paint);
                Bitmap bitmap = material.getBitmap(thumbEffect, rcDisplay.width());
                if (bitmap != null) {
                    Rect rcBitmap = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

                    // scale the bitmap down so it fits inside the rounded corners
                    int delta = (int) chartCtx.getRadiusRoundCorner();
                    int w = rcBitmap.width();
                    int h = rcBitmap.height();

                    float ratio = 1.0f;
                    // Only shrinks, never enlarges, and keeps whichever ratio is smaller so both
                    // sides fit. Example: display 120x80 with radius 10 leaves a 100x60 box. A
                    // 200x100 bitmap gives ratios 0.5 and 0.6, so it is drawn at 100x50, offset dx
                    // 10 and dy 15.
                    if (w > rcDisplay.width() - delta * 2 || h > rcDisplay.height() - delta * 2) {
                        w = rcDisplay.width() - delta * 2;
                        ratio = w * 1.0f / rcBitmap.width();

                        h = rcDisplay.height() - delta * 2;
                        float ratioH = h * 1.0f / rcBitmap.height();

                        if (!(ratio < ratioH)) {
                            ratio = ratioH;
                        }
                    }
                    w = (int) (rcBitmap.width() * ratio);
                    h = (int) (rcBitmap.height() * ratio);
                    int dx = (rcDisplay.width() - w) / 2;
                    int dy = (rcDisplay.height() - h) / 2;

                    dx = rcDisplay.left + dx;
                    dy = rcDisplay.top + dy;
                    // This inner save and restore limits the circular clip to the bitmap, leaving
                    // the outer rounded clip for the label.
                    canvas.save();
                    if (material.isImgRecognition() && material.isRoundShape()) {
                        Path pathRound = new Path();
                        // The circle's diameter is the scaled width, centred on the bitmap, so a
                        // tall bitmap is cropped top and bottom.
                        pathRound.addCircle(dx + w / 2, dy + h / 2, w / 2, Path.Direction.CCW);
                        canvas.clipPath(pathRound);
                    }

                    canvas.drawBitmap(bitmap, rcBitmap, new Rect(dx, dy, dx + w, dy + h), null);
                    canvas.restore();
                } else {
                    drawIcon(canvas, paint, chartCtx, 0);
                    String name = material.getName();
                    setFaceText(TextUtils.isEmpty(name) ? PlaybackCtx.getInstance().getName(material.getMaterialType()) : name);
                }

                // Replaces any fallback text with the raw name, even an empty one, and turns on
                // the shadow pass in drawNodeFace.
                if (nameEffect) {
                    setFaceText(material.getName());
                    valueVisible = true;
                }
                break;
            }

            // Insets the rect by a fourteenth of the width and a sixth of the height, then draws a
            // square left end and a right end rounded by a half-arc. Width 140 gives marginX 10,
            // an inner width of 120 and br 30, so the arc box is 60 wide.
            case 2: {
                int marginX = rcDisplay.width() / 14;
                int marginY = rcDisplay.height() / 6;

                Rect rc = new Rect(rcDisplay.left + marginX, rcDisplay.top + marginY, rcDisplay.right - marginX, rcDisplay.bottom - marginY);
                int br = rc.width() / 4;

                path.moveTo(rc.right - br, rc.bottom);
                path.lineTo(rc.left, rc.bottom);
                path.lineTo(rc.left, rc.top);
                path.lineTo(rc.right - br, rc.top);
                path.addArc(new RectF(rc.right - br - br, rc.top, rc.right, rc.bottom), -90f, 180f);
                canvas.drawPath(path, paint);
                drawIcon(canvas, paint, chartCtx, marginY);

                canvas.clipPath(path);
                String name = material.getName();
                name = TextUtils.isEmpty(name) ? PlaybackCtx.getInstance().getName(material.getMaterialType()) : name;
                String timeoutEx = material.getTimeoutEx();
                // Appends only a run of digits other than exactly "0": "15" gives "Name 15", while
                // "0" or "1.5" add nothing.
                if (!"0".equals(timeoutEx) && timeoutEx.matches("^\\d+$")) {
                    name = name + " " + material.getTimeoutEx();
                }
                setFaceText(name);

                setPtTop(new Point(rc.centerX(), rc.top));
                setPtRight(new Point(rc.right, rc.centerY()));
                setPtBottom(new Point(rc.centerX(), rc.bottom));
                setPtLeft(new Point(rc.left, rc.centerY()));
                break;
            }

            // A parallelogram inset a sixth vertically: the top edge runs from left + marginX to
            // right, and the bottom edge from right - marginX to left. The top and bottom anchors
            // sit on the inset edges; left and right sit on the rect's outer sides.
            case 3: {
                int marginX = rcDisplay.width() / 6;
                int marginY = rcDisplay.height() / 6;

                path.moveTo(rcDisplay.left + marginX, rcDisplay.top + marginY);
                path.lineTo(rcDisplay.right, rcDisplay.top + marginY);
                path.lineTo(rcDisplay.right - marginX, rcDisplay.bottom - marginY);
                path.lineTo(rcDisplay.left, rcDisplay.bottom - marginY);
                path.close();
                canvas.drawPath(path, paint);
                drawIcon(canvas, paint, chartCtx, marginY);

                canvas.clipPath(path);
                String name = material.getName();
                setFaceText(TextUtils.isEmpty(name) ? PlaybackCtx.getInstance().getName(material.getMaterialType()) : name);

                setPtTop(new Point(rcDisplay.centerX(), rcDisplay.top + marginY));
                setPtRight(new Point(rcDisplay.right, rcDisplay.centerY()));
                setPtBottom(new Point(rcDisplay.centerX(), rcDisplay.bottom - marginY));
                setPtLeft(new Point(rcDisplay.left, rcDisplay.centerY()));
                break;
            }

            // A diamond through the midpoints of the four sides, closed by returning to the top
            // point. No anchors are set for this type.
            case 5: {
                path.moveTo(rcDisplay.centerX(), rcDisplay.top);
                path.lineTo(rcDisplay.right, rcDisplay.centerY());
                path.lineTo(rcDisplay.centerX(), rcDisplay.bottom);
                path.lineTo(rcDisplay.left, rcDisplay.centerY());
                path.lineTo(rcDisplay.centerX(), rcDisplay.top);
                canvas.drawPath(path, paint);
                canvas.clipPath(path);

                String name = material.getName();
                String content = material.getContent();
                // append the content only when it is a plain integer
                if (!TextUtils.isEmpty(content) && (content.equals("" + Material.toInteger(content)))) {
                    // With no name, the content alone becomes the label.
                    name = TextUtils.isEmpty(name) ? content : name + " " + content;
                }
                setFaceText(TextUtils.isEmpty(name) ? PlaybackCtx.getInstance().getName(material.getMaterialType()) : name);
                break;
            }

            // Unknown types draw nothing and return an empty path; faceText stays null, so
            // drawNodeFace draws nothing either.
            default:
                break;
        }

        // Runs while the shape clip is still active, so the text is cut at the outline.
        drawNodeFace(canvas, paint, chartCtx.getClrLabel(), chartCtx.getClrMaterialBg(), getFaceText(), rcDisplay, valueVisible);

        canvas.restore();

        return path;
    }

    /**
     * Sizes the glyph from side, a quarter of the rect height. margin pushes it down for types 2
     * and 3 so it sits inside their inset shapes. It changes the shared paint's colour, style and,
     * for type 1, its path effect; drawNodeFace resets colour and style itself.
     */
    private void drawIcon(Canvas canvas, Paint paint, PlaybackChartCtx chartCtx, int margin) {
        if (!iconVisible) {
            return;
        }

        int side = rcDisplay.height() / 4;
        switch (material.getMaterialType()) {
            // Three circles in a row, one per fifth of the width starting one fifth in. The radius
            // comes from the smaller of the gap and side, less 4. Width 100 and height 80 give gap
            // 20, side 20 and r 6, with centres at 30, 50 and 70 from the left.
            case 0: {
                paint.setColor(chartCtx.getClrMaterialBg2());
                paint.setStyle(Paint.Style.STROKE);
                int gap = rcDisplay.width() / 5;
                int x = rcDisplay.left + gap;
                int r = side / 2 - 4;
                if (gap < side) {
                    r = gap / 2 - 4;
                }
                if (r > 0) {
                    for (int i = 0; i < 3; i++) {
                        int ix = x + gap * i + gap / 2;
                        int iy = rcDisplay.top + side / 2;
                        canvas.drawArc(new RectF(ix - r, iy - r, ix + r, iy + r), 0f, 360f, false, paint);
                    }
                }
                break;
            }
            // A dashed outline three quarters of side wide and side tall, centred horizontally and
            // pushed below the top by the stroke width; dashes are 12 on and 6 off.
            case 1: {
                int width = side * 3 / 4;
                int left = rcDisplay.centerX() - width / 2;
                int top = rcDisplay.top + (int) paint.getStrokeWidth();
                if (width > 0) {
                    paint.setColor(chartCtx.getClrMaterialBg2());
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setPathEffect(new DashPathEffect(new float[]{12, 6}, 0));
                    canvas.drawRect(new Rect(left, top, left + width, top + side), paint);
                }
                break;
            }
            // A clock face: a ring plus two hands meeting at its centre, one up to 4 below the rim
            // and one right to 6 short of it. The hands are drawn only when both would have
            // positive length.
            case 2: {
                int cx = rcDisplay.centerX();
                int cy = rcDisplay.top + side / 2 + margin;
                int r = side / 2 - (int) paint.getStrokeWidth();
                if (r > 0) {
                    paint.setColor(chartCtx.getClrMaterialBg2());
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 0f, 360f, false, paint);

                    int cx1 = cx + r - 6;
                    int cx2 = cx;

                    int cy1 = cy - r + 4;
                    int cy2 = cy;
                    if (cx1 > cx2 && cy1 < cy2) {
                        Path path = new Path();
                        path.moveTo(cx2, cy1);
                        path.lineTo(cx2, cy2);
                        path.lineTo(cx1, cy2);
                        canvas.drawPath(path, paint);
                    }
                }
                break;
            }
            // A ring with a filled dot of half its radius; r must exceed 2 so the dot keeps a
            // radius of at least 1.
            case 3: {
                int cx = rcDisplay.centerX();
                int cy = rcDisplay.top + side / 2 + margin;
                int r = side / 2 - (int) paint.getStrokeWidth();
                if (r > 2) {
                    paint.setColor(chartCtx.getClrMaterialBg2());
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 0f, 360f, false, paint);

                    paint.setStyle(Paint.Style.FILL);
                    r = r / 2;
                    canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 0f, 360f, false, paint);
                }
                break;
            }
            // Four half-circles of radius r whose centres lie r above, below, right and left of
            // the middle. The start angles, clockwise from three o'clock, pick the half facing
            // inward: the upper circle starts at 0 and sweeps its lower half. So all four arcs
            // meet at (cx, cy).
            case 4: {
                paint.setColor(chartCtx.getClrMaterialBg2());
                paint.setStyle(Paint.Style.STROKE);
                int cx = rcDisplay.centerX();
                int cy = rcDisplay.top + side / 2;
                int r = side / 2 - (int) paint.getStrokeWidth();
                if (r > 0) {
                    for (int i = 0; i < 4; i++) {
                        int start;
                        int cxCircle;
                        int cyCircle;
                        switch (i) {
                            case 0:
                                start = 0;
                                cxCircle = cx;
                                cyCircle = cy - r;
                                break;
                            case 1:
                                start = 180;
                                cxCircle = cx;
                                cyCircle = cy + r;
                                break;
                            case 2:
                                start = 90;
                                cxCircle = cx + r;
                                cyCircle = cy;
                                break;
                            case 3:
                                start = -90;
                                cxCircle = cx - r;
                                cyCircle = cy;
                                break;
                            default:
                                start = 0;
                                cxCircle = 0;
                                cyCircle = 0;
                                break;
                        }
                        canvas.drawArc(new RectF(cxCircle - r, cyCircle - r, cxCircle + r, cyCircle + r), start, 180f, false, paint);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws one word per line, splitting on single spaces, centred horizontally. Line height is
     * the bounds height of the whole text plus 4. Only a single-word label is shrunk, 2 units at a
     * time, until it fits the rect width; multi-word labels keep their size.
     */
    private void drawNodeFace(Canvas canvas, Paint paint, int clrText, int clrShadow, String faceText, Rect rcDisplay, boolean valueVisible) {
        if (TextUtils.isEmpty(faceText)) {
            return;
        }

        paint.setColor(clrText);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect rectBounds = new Rect(0, 0, 0, 0);
        paint.setStyle(Paint.Style.FILL);

        paint.getTextBounds(faceText, 0, faceText.length(), rectBounds);

        String[] words = faceText.split(" ");
        if (words.length == 1) {
            while (rectBounds.width() > rcDisplay.width()) {
                paint.setTextSize(paint.getTextSize() - 2.0f);
                paint.getTextBounds(faceText, 0, faceText.length(), rectBounds);
            }
        }

        // Centres the block of lines vertically and gives the first baseline. Rect top 0, height
        // 100, bounds height 20 and two words give (100 - 48) / 2 + 20 = 46, then 70 for the
        // second line.
        int y = rcDisplay.top + (rcDisplay.height() - (rectBounds.height() + 4) * words.length) / 2 + rectBounds.height();
        // The shadow copy is drawn first, one pixel up and left in the shadow colour, so the main
        // text lands on top of it.
        if (valueVisible) {
            paint.setColor(clrShadow);
            int yTemp = y;
            for (int i = 0; i < words.length; i++) {
                canvas.drawText(words[i], rcDisplay.centerX() - 1, yTemp - 1, paint);
                yTemp += rectBounds.height() + 4;
            }
            paint.setColor(clrText);
        }
        for (int i = 0; i < words.length; i++) {
            canvas.drawText(words[i], rcDisplay.centerX(), y, paint);
            y += rectBounds.height() + 4;
        }
    }
}
