/*
 * Draws an expression tree as a horizontal diagram of rounded boxes joined by connector lines,
 * lets the user pan it and select nodes by tapping, and reports taps to a SelectionListener. Each
 * draw rebuilds the whole layout. refreshLayout gives every node a row and a column in a
 * post-order pass, averages operator rows between their children, sizes columns from text widths,
 * mirrors the columns so the root sits at the right, and clamps the scroll offset. drawNode then
 * paints from those positions. Layout data lives on the nodes themselves as tags, and per-column
 * scratch arrays are shared by all passes.
 */
package com.jalririx.playback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;

import com.jalririx.playback.ScriptXParser.BinaryExpr;
import com.jalririx.playback.ScriptXParser.Expr;

import java.util.ArrayList;

public class StmtBuilderView extends View {
	
	public static final String TAG_BOUNDS = "bounds";
	public static final String TAG_PARENT = "parent"; 
	
	public static interface SelectionListener {
		void onSingleTap(Expr item);
		void onLongTap(Expr item);
		void onEditorReady();
	}
	
	private final String TAG_ROW = "row";
	private final String TAG_COL = "col";
	private final String TAG_SEQ = "seq";
	
	private int fontSize;
	private int strokeWidth;
	private int rowHeight;
	private int minColWidth;
	/**
	 * Indexed by column, and each column is one tree level, so trees must stay under 255 levels
	 * deep; refreshLayout resets this array to zero on every layout.
	 */
	private int[] colWidth;
	/**
	 * For each column, the next free row in performTraversal; it is reset to zero before each
	 * layout.
	 */
	private float[] maxRow;
	private float radiusRoundCorner;
	private int xMargin;
	private int yMargin;
	private int xPadding;

	private int clrBgToken;
	private int clrBgOp;
	private int clrTxt;
	
	private Expr root;
	private Expr selected;
	
	private int maxViewWidth;
	private int maxViewHeight;
	private int viewOffsetX;
	private int viewOffsetY;
	
	private SelectionListener listener;
	private Paint paint;
	private boolean readyEventFired;

	private int nodeSequence;
	/**
	 * Pre-order list of every node, filled by resetNode and cleared at the end of refreshLayout,
	 * so it is only valid during a layout pass.
	 */
	private ArrayList<Expr> flattedExprs;

	private boolean reverseView;
	private boolean inlineEditorActive;
	
	public StmtBuilderView(Context context) {
		super(context);
		init();
	}

	public StmtBuilderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public StmtBuilderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	public boolean isInlineEditorActive() {
		return inlineEditorActive;
	}

	public void setInlineEditorActive(boolean inlineEditorActive) {
		this.inlineEditorActive = inlineEditorActive;
		// postInvalidate is used so this setter can also be called from a non-UI thread.
		super.postInvalidate();
	}

	private void init() {
		fontSize = dp2px(18);
		rowHeight = dp2px(36);
		strokeWidth = dp2px(1);
		minColWidth = dp2px(48);
		colWidth = new int[255];
		maxRow = new float[255];
		radiusRoundCorner = dp2px(4);
		xMargin = yMargin = dp2px(4);
		xPadding = xMargin * 2;
		
		paint = new Paint();
		paint.setTextSize(fontSize);
		
		clrBgToken = Color.argb(255, 30, 144, 255);
		clrBgOp = Color.argb(255, 100, 149, 237);
		clrTxt = Color.WHITE; 
		
		reverseView = true;
		flattedExprs = new ArrayList<Expr>();
	}
	
	private int dp2px(float value) {
		final float scale = getResources().getDisplayMetrics().density;
        return (int) (value * scale);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// With no root there is nothing to lay out, and onEditorReady is not fired either.
		if (root == null) {
			return;
		}
		
		// The layout is rebuilt on every draw because node bounds, column widths and the scroll
		// clamp all depend on the current tree and view size.
		refreshLayout();
		drawNode(canvas, root);
		
		// onEditorReady fires only once per view instance, after the first draw that has a root
		// and a listener; setRootExpr does not reset this flag.
		if (!readyEventFired && listener != null) {
			listener.onEditorReady();
			readyEventFired = true;
		}
	}

	private void refreshLayout() {
		for (int x = 0; x < maxRow.length; x++) {
			maxRow[x] = 0;
		}
		for (int x = 0; x < colWidth.length; x++) {
			colWidth[x] = 0;
		}
		nodeSequence = 0;

		flattedExprs.clear();
		// resetNode must run before performTraversal, because it fills flattedExprs and gives
		// every node a high sequence number so the traversal's placed-node check skips it.
		resetNode(root);
		setNodeParent(root, null);
		performTraversal(root, 0);

		// Order matters: rows from the traversal feed the averaging here, and column widths must
		// be known before reverseTheView swaps them.
		normalizeStmtTree(root);
		reverseTheView();
		measureView();
		clipView();
		flattedExprs.clear();
	}
	
	/**
	 * Draws the children first, then the connector and this node's box, and returns the box's left
	 * edge and vertical middle. The parent uses that point to anchor its connector. The box's x
	 * range is the sum of earlier column widths, each plus 2*xMargin. Its y range starts at
	 * row*rowHeight+yMargin, so a fractional row such as 0.5 places an operator halfway between
	 * its children.
	 */
	private PointF drawNode(Canvas canvas, Expr item) {
		PointF pntLeft = null;
		PointF pntRight = null;
		String content = null;
		
		if (item instanceof BinaryExpr) {
			BinaryExpr expr = (BinaryExpr) item;
			pntLeft = drawNode(canvas, expr.getLeft());
			pntRight = drawNode(canvas, expr.getRight());
			// Maps the operator code to its label; leaves show their own toString.
			switch (expr.getOp()) {
			case 1: content = "and"; break;
			case 12: content = "or"; break;
			case 10: content = "!="; break;
			case 4: content = "=="; break;
			case 62: content = ">"; break;
			case 5: content = ">="; break;
			case 60: content = "<"; break;
			case 8: content = "<="; break;
			case 9: content = " like "; break;
			}
		} else {
			content = item.toString();
		}
		
		// Only a single leading '(' and a single trailing ')' are removed from the label.
		if (content.startsWith("(")) {
			content = content.substring(1);
		}
		if (content.endsWith(")")) {
			content = content.substring(0, content.length() - 1);
		}
		
		float row = getNodePositionRow(item);
		int col = getNodePositionCol(item);
		int offsetX = 0;
		
		for (int x = 0; x < col; x++) {
			offsetX += colWidth[x] + xMargin * 2;
		}
		
		float posY = row * rowHeight + yMargin + viewOffsetY;
		float posX = colWidth[col] + offsetX + viewOffsetX;
		RectF rcItem = new RectF(
				offsetX + viewOffsetX, posY, 
				posX, posY + rowHeight - yMargin * 2);
		
		setNodeBounds(item, rcItem);
		
		paint.setColor(clrBgToken);
		paint.setStrokeWidth(strokeWidth);
		
		if (item instanceof BinaryExpr) {
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			float centerX = (rcItem.left + rcItem.right) / 2;
			
			// With the view mirrored, children sit to the left of the parent, so the returned left
			// edges are moved to the children's right edges before the connector is drawn.
			if (reverseView) {
				pntLeft.x += getNodeBounds(((BinaryExpr) item).getLeft()).width();
				pntRight.x += getNodeBounds(((BinaryExpr) item).getRight()).width();
			}
			
			// The connector is drawn before this node's box, so the box fill covers the part of
			// the line that falls inside it.
			canvas.drawLine(pntLeft.x, pntLeft.y, centerX, pntLeft.y, paint);
			canvas.drawLine(centerX, pntLeft.y, centerX, pntRight.y, paint);
			canvas.drawLine(centerX, pntRight.y, pntRight.x, pntRight.y, paint);
		}
		
		// While the inline editor is active, the selected node's box and text are not drawn; its
		// bounds are still recorded for hit testing.
		if (!inlineEditorActive || selected != item) {
			canvas.save();
			{
				Path path = new Path();
				path.addRoundRect(new RectF(rcItem), radiusRoundCorner, radiusRoundCorner, Direction.CW);
				canvas.clipPath(path);
				paint.setStyle(Style.FILL);
				// The selected node is drawn inverted: light fill with text in the node's normal
				// background colour.
				paint.setColor(selected == item ? clrTxt : (item instanceof BinaryExpr ? clrBgOp : clrBgToken));
				canvas.drawPath(path, paint);
				if (content != null) {
					paint.setTextAlign(Align.CENTER);
					paint.setColor(selected == item ? (item instanceof BinaryExpr ? clrBgOp : clrBgToken) : clrTxt);
					canvas.drawText(content, (rcItem.left + rcItem.right) / 2, (posY + rcItem.bottom + fontSize) / 2 - 4, paint);
				}
			}
			canvas.restore();
		}
		
		return new PointF(posX - colWidth[col], (posY + rcItem.bottom) / 2);
	}
	
	/**
	 * Replaces the tree and clears the selection; the new tree is laid out on the next draw.
	 */
	public void setRootExpr(Expr e) {
		this.root = e;
		this.selected = null;
	}
	
	private GestureDetector mGestureDetector = new GestureDetector(super.getContext(), new SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			super.onSingleTapConfirmed(e);
			// A tap on empty space sets selected to null, and the listener receives that null.
			selected = hitTest(root, e.getX(), e.getY());
			postInvalidate();
			if (listener != null) {
				listener.onSingleTap(selected);
			}
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			selected = hitTest(root, e.getX(), e.getY());
			postInvalidate();
			if (listener != null) {
				listener.onLongTap(selected);
			}
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			scrollView(distanceX, distanceY);
			return true;
		}
		
	});
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		// Always returns true so the view keeps receiving the rest of each gesture.
		return true;
	}
	
    /** program flow **/
	
    private boolean isReachable(Expr from, Expr to) {
    	if (from == to) {
    		return true;
    	}
    	if (from instanceof BinaryExpr) {
    		if (isReachable(((BinaryExpr) from).getLeft(), to)) {
    			return true;
    		}
    		if (isReachable(((BinaryExpr) from).getRight(), to)) {
    			return true;
    		}    		
    	}
    	return false;
    }

	private void resetNode(Expr item) {
		setNodeSequence(item, 65535);
		flattedExprs.add(item);
    	if (item instanceof BinaryExpr) {
    		Expr l = ((BinaryExpr) item).getLeft();
    		Expr r = ((BinaryExpr) item).getRight();
    		resetNode(l);
    		resetNode(r);
    	}
	}
	
	/**
	 * Places the children first (post-order) at column col+1, then this node. The node starts at
	 * its column's next free row. Any node already placed, in any column, at or below that row and
	 * outside this subtree pushes it one row past that node. Example for and(a,b): a gets row 0, b
	 * gets row 1 because maxRow[1] is 1, and the root stays at row 0 because both a and b are in
	 * its subtree.
	 */
	private void performTraversal(Expr item, int col) {
    	if (item instanceof BinaryExpr) {
    		Expr l = ((BinaryExpr) item).getLeft();
    		Expr r = ((BinaryExpr) item).getRight();
    		setNodeParent(l, item);
    		setNodeParent(r, item);
    		performTraversal(l, col + 1);
    		performTraversal(r, col + 1);
    	}
    	
    	float rowStartAt = maxRow[col];
    	
    	for (Expr e : flattedExprs) {
    		// Nodes with a sequence at or above the counter have not been placed yet in this pass.
    		if (getNodeSequence(e) >= nodeSequence) {
    			continue;
    		}
    		float vrow = getNodePositionRow(e);
    		if (vrow >= rowStartAt) {
    			if (!isReachable(item, e)) {
    				rowStartAt = vrow + 1;
    			}
    		}
    	}
    	
    	// The next node placed in this column starts at least one row below this one.
    	maxRow[col] = rowStartAt + 1;
    	
		setNodePosition(item, rowStartAt, col);
		setNodeSequence(item, nodeSequence++);
	}
	
	/**
	 * Mirrors columns so the root moves from column 0 to the rightmost column. The width array is
	 * swapped over the used range to match: with maxCol 2, widths {w0,w1,w2} become {w2,w1,w0}.
	 * Passing -1 as the row leaves each node's row unchanged.
	 */
	private void reverseTheView() {
		if (!reverseView) {
			return;
		}
		
		int maxCol = 0;
		for (Expr e : flattedExprs) {
			int col = getNodePositionCol(e);
			if (col > maxCol) {
				maxCol = col;
			}
		}
		
		for (Expr e : flattedExprs) {
			int col = getNodePositionCol(e);
			setNodePosition(e, -1, maxCol - col);
		}
		
		int[] w = new int[maxCol + 1];
		for (int x = 0; x <= maxCol; x++) {
			w[x] = colWidth[x];
		}
		for (int x = 0; x <= maxCol; x++) {
			colWidth[x] = w[maxCol - x];
		}
	}
	
	/**
	 * Content width adds only columns with a positive width. The content size is raised to at
	 * least the view size, which keeps the scroll range computed in clipView at zero or below.
	 */
	private void measureView() {
		maxViewWidth = 0;
		for (int i = 0; i < colWidth.length; i++) {
			if (colWidth[i] > 0) {
				maxViewWidth += colWidth[i] + xMargin * 2;
			}
		}

		float maxRow = 0;
		for (Expr e : flattedExprs) {
			float row = getNodePositionRow(e);
			if (row > maxRow) {
				maxRow = row;
			}
		}
		maxViewHeight = (int) ((maxRow + 1) * rowHeight);
		
		if (maxViewWidth < super.getWidth()) {
			maxViewWidth = super.getWidth();
		}
		
		if (maxViewHeight < super.getHeight()) {
			maxViewHeight = super.getHeight();
		}
	}
	
	/**
	 * Clamps the offsets into [view size - content size, 0]. Example: view width 500 and content
	 * width 800 give viewOffsetX a range of -300 to 0.
	 */
	private void clipView() {
		int minX = super.getWidth() - maxViewWidth;
		int minY = super.getHeight() - maxViewHeight;
		
		if (viewOffsetX > 0) {
			viewOffsetX = 0;
		} else if (viewOffsetX < minX) {
			viewOffsetX = minX;
		}
		if (viewOffsetY > 0) {
			viewOffsetY = 0;
		} else if (viewOffsetY < minY) {
			viewOffsetY = minY;
		}
	}
	
	private void scrollView(float distanceX, float distanceY) {
		int bkOX = viewOffsetX;
		int bkOY = viewOffsetY;
    	// GestureDetector distances are the previous position minus the new one, so subtracting
    	// makes the content follow the finger; the compound assignment truncates the float to int.
    	viewOffsetX -= distanceX;
    	viewOffsetY -= distanceY;
    	clipView();
		// Listeners are notified and a redraw is posted only when clamping left a real change, so
		// panning against an edge does nothing.
		if (bkOX != viewOffsetX || bkOY != viewOffsetY) {
			if (listener != null) {
				listener.onSingleTap(selected);
			}
			super.postInvalidate();
		}
	}
	
	/**
	 * Runs on the rows set by performTraversal. Each operator's row becomes the average of its
	 * children's final rows, computed bottom-up: children at rows 0 and 1 give 0.5. Column widths
	 * also grow here. An operator column is at least minColWidth, and a leaf column is at least
	 * its text width plus 2*xPadding on each side.
	 */
	private void normalizeStmtTree(Expr item) {
		int col = getNodePositionCol(item);

		if (item instanceof BinaryExpr) {
			if (minColWidth > colWidth[col]) {
				colWidth[col] = minColWidth;
			}
    		Expr l = ((BinaryExpr) item).getLeft();
    		Expr r = ((BinaryExpr) item).getRight();
    		normalizeStmtTree(l);
    		normalizeStmtTree(r);
    		float lPos = getNodePositionRow(l);
    		float rPos = getNodePositionRow(r);
    		setNodePosition(item, (lPos + rPos) / 2, -1);
		} else {
			String text = item.toString();
			Rect rc = new Rect(0, 0, 0, 0);
			paint.getTextBounds(text, 0, text.length(), rc);
			int w = rc.width() + 2 * xPadding;
			if (w > colWidth[col]) {
				colWidth[col] = w;
			}
		}
	}
	
	/**
	 * Pre-order search using bounds stored by the last drawNode; a parent's box is tested before
	 * its children, and the left subtree before the right. Returns null before the first draw or
	 * when nothing contains the point.
	 */
	private Expr hitTest(Expr e, float x, float y) {
		RectF rc = getNodeBounds(e);
		
		if (rc != null) {
			if (rc.contains(x, y)) {
				return e;
			}
		}
		
		if (e instanceof BinaryExpr) {
			Expr a = hitTest(((BinaryExpr)e).getLeft(), x, y);
			if (a != null) {
				return a;
			}

			a = hitTest(((BinaryExpr)e).getRight(), x, y);
			if (a != null) {
				return a;
			}
		}
		
		return null;
	}
	
	/* *****************************
	 * Defines with Tag for Expr
	 *  Tag("row"): Position of row
	 *  Tag("col"): Position of column
	 *  Tag("bounds"): Bounding rect of item
	 *  Tag("parent"): Parent expression of the compound expr
	 ***************************** */	
	
	private void setNodePosition(Expr e, float row, int col) {
		// Negative arguments mean 'leave as is', so callers can update only the row or only the
		// column.
		if (row >= 0) {
			e.setTag(TAG_ROW, row);
		}
		if (col >= 0) {
			e.setTag(TAG_COL, col);
		}
	}
	
	private void setNodeBounds(Expr e, RectF rc) {
		e.setTag(TAG_BOUNDS, rc);
	}
	
	private float getNodePositionRow(Expr e) {
		Object o = e.getTag(TAG_ROW);
		if (o instanceof Number) {
			return ((Number) o).floatValue();
		} else {
			return -1;
		}
	}
	
	private int getNodePositionCol(Expr e) {
		Object o = e.getTag(TAG_COL);
		if (o instanceof Number) {
			return ((Number) o).intValue();
		} else {
			return -1;
		}
	}
	
	private RectF getNodeBounds(Expr e) {
		 Object o = e.getTag(TAG_BOUNDS);
		 if (o instanceof RectF) {
			 return (RectF) o;
		 } else {
			 return null;
		 }
	}
	
	private void setNodeParent(Expr e, Expr parent) {
		e.setTag(TAG_PARENT, parent);
	}
	
	public void setNodeSequence(Expr e, int seq) {
		e.setTag(TAG_SEQ, seq);
	}
	
	public int getNodeSequence(Expr e) {
		Number seq = (Number) e.getTag(TAG_SEQ);
		// A node with no sequence tag reads as 0.
		return seq == null ? 0 : seq.intValue();
	}
}
