/*
 * Renders a playback as a grid chart of material nodes joined by flow arrows, and lets the user
 * edit it by touch: add, connect, re-target, drag, swap and delete elements, with grouped undo and
 * redo. setPlaybackInf builds the node lists on a worker thread and sets ready. From then on, a
 * render thread started in init polls every 100 ms. When scheduleRedraw has marked the view dirty,
 * it takes all semaphore permits, re-runs layout if asked, draws into an offscreen bitmap and
 * posts an invalidate. onDraw only copies that bitmap to the screen. The editing methods take one
 * permit of the same semaphore, so a layout or draw pass does not run while one of them holds it.
 */
package com.jalririx.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.jalririx.playback.dao.ActiveRecord;
import com.jalririx.playback.dao.Flow;
import com.jalririx.playback.dao.Material;
import com.jalririx.playback.dao.Playback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This view displays the media playback chart as well as supports editing.
 * 组织playback flow chart
 */
public class PlaybackEditView extends View implements Runnable {

	/**
	 * Redraw strengths, ordered so a larger value includes the smaller ones; scheduleRedraw keeps
	 * the largest pending value, and the render loop runs a full relayout only for 2, while 1
	 * re-walks the graph to refresh segments and branch numbers without moving any node.
	 */
	public static final int VRO_NO_REFRESH = 0;
	public static final int VRO_REFRESH_WO_RELAYOUT = 1;
	public static final int VRO_REFRESH_N_RELAYOUT = 2;
	
	private static final int DIR_ANY = 0;
	private static final int DIR_FORWARD = 1;
	private static final int DIR_BACKWARD = -1;
	private static final int DIR_NA = 2;

	/**
	 * Sentinel highlight value meaning every section is drawn in its section color; several
	 * methods compare against the same literal instead of this constant, so the two must stay
	 * equal.
	 */
	public static final String HIGHLIGHT_SECTION_ALL = "**********";
	
	/**
	 * Every constructor goes through init, which also starts the render thread, so each instance
	 * keeps a polling thread alive until setShuttingDown(true) is called.
	 */
	public PlaybackEditView(Context context) {
		super(context);
		init(context);
	}

	public PlaybackEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PlaybackEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Callbacks for the hosting screen; onElementSelected receives null for a cleared selection or
	 * a virtual node, and REASON_EDITOR_READY is sent once, after the first frame has been
	 * composed.
	 */
	public interface SelectionListener {
		static final int REASON_NA = -1;
		
		static final int REASON_USER = 0;
		static final int REASON_UPDATE = 1;
		static final int REASON_RELOAD = 2;
		static final int REASON_DISMISS = 3;
		static final int REASON_MULTI_SELECTION = 4;

		static final int REASON_EDITOR_READY = 100;
		
		void onElementSelected(ActiveRecord newSelection, int reason);
		void onLongTap(ActiveRecord newSelection, Rect drawnRect);
		void onDoubleTap(ActiveRecord newSelection);
	}
	
	// VM_ALL_ is only for private use
	public static final int VM_FLOW = 1;
	/**
	 * View mode bits, combined in viewMode: 1 shows the flow chart, 2 the active asset only, 4
	 * every asset; toggleViewMode keeps 2 and 4 from being set together.
	 */
	public static final int VM_ACTIVE_ASSET = 2;
	public static final int VM_ALL_ASSET = 4; 
	/**
	 * Value 5, flow chart plus all assets; export forces it and setPlaybackInf uses it for edit
	 * mode 0.
	 */
	private final int VM_ALL_ = VM_FLOW | VM_ALL_ASSET;
	
	/**
	 * isEditingPlayback is true for modes 1 and 2, isLocked only for 2, and isReviewingResult only
	 * for 0.
	 */
	public static final int EM_REVIEWING_RESULT = 0;
	public static final int EM_EDIT_UNLOCKED = 1;
	public static final int EM_EDIT_LOCKED = 2;
	
	/**
	 * Gesture states for userGesture; the touch handlers mostly compare against the raw numbers,
	 * and a pressed halo button is stored as 1000 plus its action until the finger lifts.
	 */
	private final int UG_NONE = 0;
	private final int UG_TBD = 1;
	private final int UG_CONNECTING = 2;
	private final int UG_FLOW_SELECTING = 3;
	private final int UG_FLOW_DRAGGING = 4;
	private final int UG_SCROLLING_VIEW = 6;
	private final int UG_NODE_DRAGGING = 7;
	private final int UG_HALO_BTN = 1000;
	
	/**
	 * Bit set built from the VM_ values; the layout reads it to decide which segments get grid
	 * positions.
	 */
	private int viewMode;
	/**
	 * One of the EM_ values; it selects node sizes in initMore and whether touches edit or only
	 * select and pan.
	 */
	private int editMode;
	// 0 none, 1 selection, 2 connect, 3 flow touched, 4 flow re-targeting,
	// 6 scroll, 7 node drag, 1000 + action for a pressed halo button
	private int userGesture;
	private Context context;
	/**
	 * Set by the loader thread once the node lists exist; touches and render passes are ignored
	 * until then.
	 */
	private boolean ready;
	/**
	 * Only changes the background color painted before each frame.
	 */
	private boolean recoveryMode;
	/**
	 * Ends the render loop; the loop releases the offscreen bitmap on exit.
	 */
	private boolean shuttingDown;
	/**
	 * Makes sure REASON_EDITOR_READY is sent only after the first successful frame.
	 */
	private boolean readyEventFired;
	/**
	 * True while the render thread draws into canvasBitmap, so onDraw does not copy a half-drawn
	 * frame.
	 */
	private boolean composing;
	/**
	 * While true, onDraw returns at once and the render loop frees the bitmap and screenshot
	 * images instead of drawing.
	 */
	private boolean disableRedraw;
	
	/**
	 * Set by scheduleRedraw and cleared by the render loop just before it composes, so requests
	 * made during a pass trigger one more pass.
	 */
	private boolean dirty;
	// Segment of the active asset.
	private String activeAssetSegment;
	
	/**
	 * Records user actions as numbered codes (0 add material, 1 delete material, 2 add flow, 3
	 * delete flow, 4 and 5 changed material or flow, 6 swap), grouped so one undo reverts a whole
	 * gesture.
	 */
	private UndoManager undoManager;
	
	/**
	 * Holds node size, paddings, fonts, colors and orientation; initMore resets its sizes whenever
	 * the edit mode or zoom changes.
	 */
	private PlaybackChartCtx chartCtx;
	/**
	 * Offscreen RGB_565 bitmap the size of the view, written by the render thread and copied by
	 * onDraw; it is recreated when the view size changes.
	 */
	private Bitmap canvasBitmap;
	
	/**
	 * Flow nodes for non-deleted flows; sortFlows reorders them by traversal sequence, and that
	 * order decides which of two opposite flows is drawn as a curve.
	 */
	private ArrayList<FlowNode> flowNodes;
	/**
	 * Counter handed out to flows in traversal order during a full layout.
	 */
	private int flowSequence;
	private Playback playback;
	private boolean hideTipsPopup;
	private boolean hideHaloBtns;
	/**
	 * Material nodes for non-deleted materials; list order matters for hit testing, since the
	 * first node containing a point wins.
	 */
	private ArrayList<MaterialNode> materialNodes;
	/**
	 * The halo buttons, whose list order fixes their angle around a selected material node.
	 */
	private ArrayList<HaloButton> haloButtons;
	/**
	 * Copies of localizable and start-point materials drawn on the asset lane; rebuilt on each
	 * draw pass, and isFreeLot treats their cells as taken.
	 */
	private ArrayList<MaterialNode> virtualNodes;
	
	/**
	 * Element under the finger during a gesture, drawn with an overlay, and the drop target for
	 * connect and re-target gestures.
	 */
	private ElementNode hoveringOverNode; 
	
	/**
	 * Receiver of selection, long-tap and double-tap events; null is allowed and suppresses them.
	 */
	private SelectionListener listener;
	/**
	 * Fair semaphore with MAX_PERMITS permits: editors take one, the render thread takes all of
	 * them at once.
	 */
	private Semaphore semaphore;
	
	// gesture animation variables
	private int startOffsetX;
	/**
	 * View offset captured at touch-down; panning adds the finger delta to it.
	 */
	private int startOffsetY;
	private int startNodeX;
	private int startNodeY;
	/**
	 * Touch-down point in view pixels, the anchor for pan and drag deltas.
	 */
	private int dragStartX;
	private int dragStartY;
	/**
	 * Latest finger position, also used as the end of the rubber-band line and by the long-press
	 * hit test.
	 */
	private int dragEndX;
	private int dragEndY;
	/**
	 * Position where movement last exceeded doubleTapSlop; later moves are measured from here, not
	 * from touch-down.
	 */
	private int lastMovementX;
	private int lastMovementY;
	/**
	 * Node grabbed at touch-down: a material being dragged, a flow being re-targeted, or the
	 * source of a new connection.
	 */
	private ElementNode draggingNode;

	/**
	 * Time and place of the previous finger release, used to detect a double tap.
	 */
	private long lastTapMs;
	private int lastTapX;
	private int lastTapY;
	/**
	 * Delay before mLongPressed fires; init sets 750 ms, and doubleTapMs is set to 300 ms.
	 */
	private long longTapMs;
	private long doubleTapMs;
	/**
	 * Pixel tolerance from 14 dp, used both for the double-tap distance and as the movement
	 * threshold that turns a tap into a drag.
	 */
	private int doubleTapSlop;
	/**
	 * Current single selection; it may also be a virtual node, which notifySelectionChange reports
	 * as null.
	 */
	private ElementNode selectedNode; 
	private int strokeWidthSelection;
	
	/**
	 * Zoom factor, kept between 0.2 and 1.0 by the scale listener and passed to chartCtx in
	 * initMore.
	 */
	private float zoomLevel;
	// Display offset added to the node bounds.
	private int viewOffsetX;
	/**
	 * Together with viewOffsetX, this is added to every node position; clipView keeps both between
	 * a negative limit and zero.
	 */
	private int viewOffsetY;
	// Largest row and column used by visible nodes.
	private int maxScrCol;
	/**
	 * Largest visible row and column after calculateLayout, widened for the asset lane; clipView
	 * uses them as the chart size.
	 */
	private int maxScrRow;
	/**
	 * Right edge used by the layout when it turns rows back; starts at NODES_PER_ROW_FLOOR and
	 * grows up to 12 as nodes are placed.
	 */
	private int maxNodesPerRow;
	
	// Reference to the material node to be shown when preparing to display the chart. Auto-scroll
	// to this node.
	private MaterialNode node2BeVisible;
	/**
	 * Set once the finger has moved beyond the slop during a gesture, so lifting a dragged node
	 * snaps it instead of selecting it.
	 */
	private boolean moved;

	/**
	 * Largest pending VRO_ value since the last pass; the render loop reads and clears it.
	 */
	private int mViewRefreshOption;
	
	/**
	 * Created on the constructing thread, so the long-press runnable runs there.
	 */
	private final Handler handler = new Handler();

	// Index of the lane separating the main and isolated nodes from the asset nodes.
	private int separatorIndex;
	/**
	 * Counter for node sequences; it restarts for each segment walked.
	 */
	private int nodeSequence;
	
	/**
	 * Bounds for maxNodesPerRow; refreshViewNow and assignNodeLocation use the literals 10 and 12
	 * that equal these values.
	 */
	private final int NODES_PER_ROW_FLOOR = 10;
	private final int NODES_PER_ROW_CEILING = 12;
	
	/**
	 * Selection color for review mode, translucent and used as a fill; the edit color is opaque
	 * and used as an outline.
	 */
	private final int SELECTION_COLOR_REVIEW = Color.argb(128, 0, 0, 205);	
	private final int SELECTION_COLOR_EDIT = Color.argb(255, 0, 255, 255);	
	private int clrSelection;
	
	/**
	 * The render thread needs all 256 permits, so it waits until no editor holds one, while an
	 * editor that calls acquire blocks during a render pass.
	 */
	private final int MAX_PERMITS = 256;
	
	// Number of rows in use in each column. Used to find space for new nodes.
	private int[] rowMax = new int[255];
	
	/**
	 * Overlay for hovered or multi-selected nodes and hovered flows; the other colors mark the
	 * rubber-band line and errors.
	 */
	private int clrMaterialHoverOver;
	private int clrConnectingLine;
	private int clrErrMarker;
	/**
	 * Texts drawn by drawMarker at a node center or a flow midpoint: error, possible infinite
	 * loop, and flow with a measurement.
	 */
	private String errMarker;
	private String infiniteLoopMarker;
	private String measurementMarker;
	/**
	 * The section whose nodes get section colors; HIGHLIGHT_SECTION_ALL colors every section and
	 * null colors none.
	 */
	private String highlightSection; 
	
	/**
	 * Posted on touch-down over a material or flow; when it fires and the gesture is still an
	 * unmoved node press or flow press, it reports a long tap on the element under the finger and
	 * ends the gesture.
	 */
	private Runnable mLongPressed = new Runnable() {
		public void run() {
			// onActionMove removes this callback once the finger moves beyond the slop, so a
			// dragged node never gets here.
			if (userGesture == UG_FLOW_SELECTING || userGesture == UG_NODE_DRAGGING) {
				handleLongTap(hitTest(dragEndX, dragEndY));
				userGesture = UG_NONE;
				
				scheduleRedraw(VRO_NO_REFRESH);
			} 
		}
	};
	
	/**
	 * Pinch zoom, fed every touch event in edit modes; it rescales the chart and keeps the same
	 * chart point under the view center.
	 */
	private ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getContext(),
			new ScaleGestureDetector.OnScaleGestureListener() {
		// flow coordinates of the view center, kept in place while zooming
		private int flowCenterX;
		private int flowCenterY;
		// False when the view is not scrolled, so zooming then stays anchored at the top-left,
		// because initMore resets the offsets to zero.
		private boolean keepCentered;
		// Minimum span change in pixels between two events for a pinch step to count.
		private final int SPAN_SLOP = 7;

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			scheduleRedraw(VRO_NO_REFRESH);
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Records which unzoomed chart point sits at the view center, for example width 1000,
			// offsetX -300 and zoom 0.5 give flowCenterX (500 + 300) / 0.5 = 1600.
			if (viewOffsetX == 0 && viewOffsetY == 0) {
				keepCentered = false;
			} else {
				flowCenterX = (int) ((getWidth() / 2 - viewOffsetX) / zoomLevel);
				flowCenterY = (int) ((getHeight() / 2 - viewOffsetY) / zoomLevel);
				keepCentered = true;
			}
			scheduleRedraw(VRO_NO_REFRESH);
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (!gestureTolerance(detector)) {
				return false;
			}
			// The factor is applied cumulatively; a result above 1.0 becomes 1.0 and one below 0.2
			// becomes 0.2.
			float newZoom = zoomLevel * detector.getScaleFactor();
			// zoom is kept between 0.2 and 1.0
			float clamped = 1.0f;
			if (!(newZoom > 1.0f)) {
				if (newZoom < 0.2f) {
					clamped = 0.2f;
				} else {
					clamped = newZoom;
				}
			}
			zoomLevel = clamped;
			// initMore resizes chartCtx for the new zoom but also zeroes the offsets, which is why
			// the center offsets are recomputed right after.
			initMore();
			// Puts the recorded chart point back at the center, for example flowCenterX 1600 at
			// zoom 0.6 in a 1000-pixel view gives offsetX 500 - 960 = -460, before clipView bounds
			// it.
			if (keepCentered) {
				viewOffsetX = (int) (getWidth() / 2 - flowCenterX * clamped);
				viewOffsetY = (int) (getHeight() / 2 - flowCenterY * clamped);
			}
			clipView();
			scheduleRedraw(VRO_NO_REFRESH);
			return true;
		}

		// ignore span changes too small to be a real pinch
		private boolean gestureTolerance(ScaleGestureDetector detector) {
			// Returning false from onScale tells the detector not to consume the step, so small
			// changes add up until they pass the slop.
			return Math.abs(detector.getCurrentSpan() - detector.getPreviousSpan()) > SPAN_SLOP;
		}
	});
	
    /**
     * Sets defaults, creates the three halo buttons and the undo manager, and starts the render
     * thread; nothing is drawn until setPlaybackInf sets ready.
     */
    private void init(Context con) {
    	context = con;

    	// Fairness makes waiting callers get permits in arrival order, so a render pass asking for
    	// all 256 is not passed by later single-permit requests.
    	semaphore = new Semaphore(MAX_PERMITS, true);
    	
    	readyEventFired = false;
    	ready = false;
    	
    	// create halo buttons:
    	haloButtons = new ArrayList<HaloButton>();
    	// drawHalos places buttons by list index, clockwise from the top at 60, 180 and 300
    	// degrees for three buttons, so this order puts action 1 upper right, action 0 at the
    	// bottom and action 2 upper left.
    	haloButtons.add(new HaloButton(1));
    	haloButtons.add(new HaloButton(0));
    	haloButtons.add(new HaloButton(2));
    
    	undoManager = new UndoManager();
    	chartCtx = new PlaybackChartCtx(0);
    	viewMode = VM_FLOW;
    	hideTipsPopup = true;
    	
    	materialNodes = new ArrayList<MaterialNode>();
    	flowNodes = new ArrayList<FlowNode>();
    	virtualNodes = new ArrayList<MaterialNode>();
		
    	// Gesture timings in milliseconds and slops converted from dp with the current display
    	// density.
    	longTapMs = 750;
    	doubleTapMs = 300;
    	lastTapMs = 0;
    	doubleTapSlop = dp2px(14);
    	
    	strokeWidthSelection = dp2px(3);  
    	
    	zoomLevel = 1.0f;

    	maxNodesPerRow = NODES_PER_ROW_FLOOR;

    	highlightSection = HIGHLIGHT_SECTION_ALL;

    	clrMaterialHoverOver = Color.argb(100, 0, 0, 255);
    	clrConnectingLine = Color.BLUE;
    	clrErrMarker = Color.RED;
    	errMarker = "?";

    	infiniteLoopMarker = "\u221e?";

    	measurementMarker = "*";
		// Layout starts horizontal; setLayoutOrientationVertical rotates existing nodes when it is
		// changed later.
		chartCtx.setLayoutOrientationVertical(false);
    	
		dirty = false;
		// The thread starts before the view is attached; its loop does nothing until ready is set
		// and the view has a size.
		new Thread(this).start();
		
		// Applies the mode-dependent sizes once so chartCtx is usable before the playback is
		// loaded.
		initMore();
    }
    
    /**
     * Picks the selection color and node metrics for the current edit mode, then gives the zoom to
     * chartCtx; it resets the view offsets to zero, so callers that keep a position must restore
     * them afterwards.
     */
    private void initMore() {
    	clrSelection = isEditingPlayback()? SELECTION_COLOR_EDIT:SELECTION_COLOR_REVIEW;
    	
    	viewOffsetX = viewOffsetY = 0;

		// Editing uses larger nodes, 106 dp with 20 dp padding, than reviewing, 64 dp with 8 dp
		// padding.
		if (isEditingPlayback()) {
			chartCtx.setNodeSize(dp2px(106));
			chartCtx.setNodePadding(dp2px(20));
			chartCtx.setFontSize(dp2px(12));
			chartCtx.setStrokeWidth(dp2px(2));
		} else {
			chartCtx.setNodeSize(dp2px(64));
			chartCtx.setNodePadding(dp2px(8));
			chartCtx.setFontSize(dp2px(10));
			chartCtx.setStrokeWidth(dp2px(1.5f));
		}
		
    	chartCtx.zoomTo(zoomLevel);
	}
    
    /**
     * Counts visible material nodes strictly between two nodes that share a row or a column,
     * ignoring the two ends; it returns 0 when they share neither, for example nodes in row 2 at
     * columns 2 and 5 with others at columns 3 and 4 give 2.
     */
    private int anyNodesBetween(MaterialNode n1, MaterialNode n2) {
    	// only count MaterialNode as peers, in same Row/chain or same Column; rely on reference equality
    	int ans = 0;
    	
    	// The row case is tested first, so for two nodes in the same cell only the column range,
    	// which is empty, is scanned.
    	if (n1.getRow() == n2.getRow()) {
			// deal with MaterialNode^_^s in same row
			int minIndex, maxIndex;
			if (n1.getCol() <= n2.getCol()) {
				minIndex = n1.getCol();
				maxIndex = n2.getCol();
			} else {
				minIndex = n2.getCol();
				maxIndex = n1.getCol();
			}
			for (int i = 0; i < materialNodes.size(); i++) {
				MaterialNode n = materialNodes.get(i);
				if (n.isVisible() 
						&& n != n1 
						&& n != n2
						&& n.getRow() == n1.getRow() 
						&& n.getCol() > minIndex && n.getCol() < maxIndex){
					++ans;
				}
			}
		}else {
			// Same count along a column, with rows as the bounds.
			if (n1.getCol() == n2.getCol()) { // vertical
				// deal with MaterialNode^_^s in same column
				int minIndex, maxIndex;
				if (n1.getRow() <= n2.getRow()) {
					minIndex = n1.getRow();
					maxIndex = n2.getRow();
				} else {
					minIndex = n2.getRow();
					maxIndex = n1.getRow();
				}
				for (int i = 0; i < materialNodes.size(); i++) {
					MaterialNode n = materialNodes.get(i);
					if (n.isVisible() 
							&& n != n1 
							&& n != n2
							&& n.getCol() == n1.getCol() 
							&& n.getRow() > minIndex && n.getRow() < maxIndex){
						++ans;
					}
				}
			}
		}
    	
    	return ans;
    }
  
    // Return true if SVG file generated successfully otherwise return false
    public boolean export(String path) {
// Temporarily shows the flow chart with all assets at zoom 1 and all sections highlighted, lays
// out and draws once so every node has its display rectangle and color, then hands both node lists
// to SvgExporter; an IOException gives false.
Log.d("SVG", path);    	
    	// The settings saved here are put back in the finally block.
    	boolean saveDisableRedraw = disableRedraw;
    	int oldViewMode = viewMode;
    	float oldViewZoomLevel = zoomLevel;
    	String oldSection = highlightSection;
    	
    	// Keeps onDraw from painting while the view state is switched for the export.
    	disableRedraw = true;
    	
    	boolean needRestore = false; 
    	// needRestore tracks whether any setting changed; when none did, the current layout and
    	// colors are exported as they are.
    	if (viewMode != VM_ALL_) {
    		viewMode = VM_ALL_;
    		needRestore = true;
    	}
    	
    	if (zoomLevel != 1.0f) {
    		zoomLevel = 1f;
    		initMore();
    		needRestore = true;
    	}

		if (!HIGHLIGHT_SECTION_ALL.equals(highlightSection)) {
			highlightSection = HIGHLIGHT_SECTION_ALL;
			needRestore = true;
		}
    	
		if (needRestore) {
	    	// A full relayout on the calling thread, because the new view mode changes which nodes
	    	// get grid positions.
	    	refreshViewNow(true);
	    
	    	// below new bitmap is not used at all except the coming canvas needed for drawing
	    	Bitmap bmp = Bitmap.createBitmap(chartCtx.getNodeSize(), chartCtx.getNodeSize(), Bitmap.Config.ARGB_8888);
	    	Canvas c = new Canvas(bmp);
	    	drawPlaybackChart(c, true, 0, 0);
		}
		
		// The exporter reads the node state left by the drawing pass above.
		SvgExporter exp = new SvgExporter(materialNodes, flowNodes);
		try {
			return exp.export2svg(path, chartCtx);
		} catch (IOException e) {
			return false;
		} finally {
			// Restores the redraw flag first; settings are restored only if something was changed
			// and the saved flag allowed drawing.
			disableRedraw = saveDisableRedraw;
			
			// The relayout here undoes the export layout so that the on-screen chart matches the
			// restored view mode.
			if (needRestore && !disableRedraw) {
				viewMode = oldViewMode;
				
				highlightSection = oldSection;
				
				if (zoomLevel != oldViewZoomLevel) {
					zoomLevel = oldViewZoomLevel;
					initMore();
				}
				
		    	refreshViewNow(true);
			}
		}
    }
    
    /**
     * Copies the finished frame when its size matches the canvas, otherwise asks the render thread
     * for a new one; before loading ends it shows a centered loading text.
     */
    @SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) {
    	if (disableRedraw)
    		return;
    	if (composing)
    		return; // our composing of internal MaterialNodes is not completed yet
    	
    	// A size mismatch, such as after rotation, skips this frame and schedules a pass that
    	// recreates the bitmap at the new size.
    	if (ready && canvasBitmap != null) {
    		if ((canvasBitmap.getWidth() == canvas.getWidth()) && (canvasBitmap.getHeight() == canvas.getHeight()))
    			canvas.drawBitmap(canvasBitmap, 0, 0, null);
    		else 
    			scheduleRedraw(VRO_NO_REFRESH);
    		return;
    	} // else
		// Reached only before ready is set or while no bitmap exists yet.
		super.onDraw(canvas);
    	
    	Paint pnt = new Paint();

		pnt.setColor(Color.WHITE);
		pnt.setTextSize(dp2px(24));
		pnt.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(getResources().getString(R.string.msg_loading), getWidth() / 2, getHeight() / 2, pnt);
    }
    
    private boolean showGrid = false;
	/**
	 * Turns the dashed grid on or off; when on, a flow under the point becomes the hover target,
	 * while material nodes there are ignored.
	 */
	public void showGrid(boolean yes, float x, float y) {
		showGrid = yes;
		
		hoveringOverNode = null;
		// Turning the grid off also clears any hover highlight.
		if (yes) {
			ElementNode e = hitTest((int)x, (int)y);
			if (e instanceof FlowNode) {
				hoveringOverNode = e;
			}
		}
		
		scheduleRedraw(PlaybackEditView.VRO_NO_REFRESH);
	}
	
	/**
	 * Collects the distinct, non-empty sections of main-segment materials, sorted
	 * case-insensitively; the index in this list decides a section's color.
	 */
	public ArrayList<String> getAllSections() {
    	ArrayList<String> sectArray = new ArrayList<String>();
    	int sz = materialNodes.size();
    	for (int i = 0; i < sz; i++) {
    		MaterialNode matnode = materialNodes.get(i);
    		// Materials outside the main segment never count as sections.
    		if (matnode.isWithinMainSegment()) {
    			String theSec = (matnode.getMaterial().getSection());
    	    	if (!TextUtils.isEmpty(theSec) &&
    	    			!sectArray.contains(theSec)) {
    	    		sectArray.add(theSec);
    	    	}    		
    		}
    	}
    	// Sorting makes section colors independent of node order, so a section keeps its color
    	// until sections are added or renamed before it.
    	Collections.sort(sectArray, String.CASE_INSENSITIVE_ORDER);
    	return sectArray;  	
    }

	/**
	 * Maps a section to a color from the chart's section scheme by its sorted index, cycling
	 * through the scheme, for example with a scheme of 5 colors the sixth section, index 5, gets
	 * schema[0]; unknown or empty names get defaultColor.
	 */
	public int getColor4Section(String sectionName, int defaultColor) {
		int color = defaultColor;
		if (!TextUtils.isEmpty(sectionName)) {
			ArrayList<String> allSections = getAllSections();
			int idx = allSections.indexOf(sectionName);
			if (idx >= 0) {
				int[] schema = chartCtx.getClrSchemaSection();
				// getAllSections is rebuilt on every call, so coloring one node costs a scan of
				// all nodes.
				color = schema[idx % schema.length];
			}
		}
		return color;
	}

	/**
	 * Returns the materials of main-segment nodes whose section equals sectionName, in node list
	 * order; sectionName must not be null.
	 */
	public ArrayList<Material> getMaterialsInSection(String sectionName) {
		ArrayList<Material> materials = new ArrayList<Material>();
		for (int i = 0; i < materialNodes.size(); i++) {
			MaterialNode mNode = materialNodes.get(i);
			if (mNode.isWithinMainSegment()) {
				Material tmpMat = mNode.getMaterial();
				String tmpSec   = tmpMat.getSection();
				if (!TextUtils.isEmpty(tmpSec) && sectionName.equals(tmpSec)) {
					materials.add(mNode.getMaterial());
				}
			}
		}
		return materials;
	}
	
	/**
	 * Returns the flows whose source and target materials are both in the given set, compared by
	 * rid.
	 */
	public ArrayList<Flow> getFlowsAmong(ArrayList<Material> setOfMaterials) {
		ArrayList<Flow> flows = new ArrayList<Flow>();
		// Fewer than two materials cannot hold both ends of a flow, so the result is empty.
		if (setOfMaterials.size() > 1) {
			for (int i = 0; i < flowNodes.size(); i++) {
				FlowNode fNode      = flowNodes.get(i);
				String   fromId     = fNode.getFlow().getFromMaterialRid();
				String   toId       = fNode.getFlow().getToMaterialRid();
				boolean  isSrcOk    = false;
				boolean  isTarOk    = false;
				Iterator<Material> iter = setOfMaterials.iterator();
				while (iter.hasNext()) {
					Material mat = iter.next();
					if ( mat.getRid().equals(fromId)) {
						isSrcOk = true;
					}
					else if ( mat.getRid().equals(toId)) {
						isTarOk = true;
					}
				}
				if (isSrcOk && isTarOk) {
					flows.add(fNode.getFlow());
				}
			}
		}
		return flows;
	}
	
	/**
	 * Converts a pixel point into fractional grid coordinates and counts how many of the four
	 * surrounding cells are free, 0 to 4; a cell with a negative coordinate counts as free.
	 */
	private int countFreeSpaceAt(int x, int y) {
		double fx = (x - chartCtx.getPaddingLeft() - viewOffsetX) * 1.0 // coercion
				/ chartCtx.getNodeSize();
		double fy = (y - chartCtx.getPaddingTop()  - viewOffsetY) * 1.0
				/ chartCtx.getNodeSize();

		// Floor and ceiling pick the neighbouring cells, for example fx 2.4 and fy 1.0 give
		// columns 2 and 3 and rows 1 and 1, so the two cells of row 1 are each checked twice.
		int gx0 = (fx < 0.0) ? -1 : (int) (fx);
		int gy0 = (fy < 0.0) ? -1 : (int) (fy);
		int gx1 = (fx < 0.0) ? -1 : (int) Math.ceil(fx);
		int gy1 = (fy < 0.0) ? -1 : (int) Math.ceil(fy);
		int countFree = 0;
		// Grid order is row then column, so isFreeLot gets the y index first.
		if (gx0 < 0 || gy0 < 0 || isFreeLot(gy0, gx0)) {
			countFree += 1;
		}
		if (gx1 < 0 || gy0 < 0 || isFreeLot(gy0, gx1)) {
			countFree += 1;
		}
		if (gx0 < 0 || gy1 < 0 || isFreeLot(gy1, gx0)) {
			countFree += 1;
		}
		if (gx1 < 0 || gy1 < 0 || isFreeLot(gy1, gx1)) {
			countFree += 1;
		}
		return countFree;
	}

	/**
	 * Picks the control point y, above or below a straight run, that has more free cells around
	 * it; ties go to the smaller y, and wantFreeSpace skips the counting, which always gives the
	 * smaller y.
	 */
	private int chooseFreePoint2Y(int x, int y0, int y1, boolean wantFreeSpace) {
		int cf0 = wantFreeSpace ? 0 : countFreeSpaceAt(x, y0);
		int cf1 = wantFreeSpace ? 0 : countFreeSpaceAt(x, y1);
		if (cf0 == cf1) {
			return (y0 < y1) ? y0 : y1;
		}
		else if (cf0 < cf1) {
			return y1;   // the greater, the better
		}
		else {
			return y0;
		}
	}

	/**
	 * Same choice horizontally for flows within one column, with ties going to the smaller x.
	 */
	private int chooseFreePoint2X(int x0, int x1, int y, boolean wantFreeSpace) {
		int cf0 = wantFreeSpace ? 0 : countFreeSpaceAt(x0, y);
		int cf1 = wantFreeSpace ? 0 : countFreeSpaceAt(x1, y);
		if (cf0 == cf1) {
			return (x0 < x1) ? x0 : x1;
		}
		else if (cf0 < cf1) {
			return x1;   // the greater, the better
		}
		else {
			return x0;
		}
	}
	
	/**
	 * When any edge of the rectangle is outside the view, it scrolls so the rectangle's top-left
	 * lands a quarter of the view from the top-left corner and returns true; otherwise it changes
	 * nothing and returns false.
	 */
	public boolean scrollTo(Rect area) {
		int cX = PlaybackEditView.super.getWidth();
		int cY = PlaybackEditView.super.getHeight();
		
		// An edge exactly on the right or bottom border already counts as outside.
		if (area.left < 0 || area.right >= cX || area.top <0 || area.bottom >= cY) {
			int deltaX = area.left - viewOffsetX;
			int deltaY = area.top  - viewOffsetY;
			// For example a view 800 wide with offsetX -100 and area.left 900 gives deltaX 1000, a
			// chart position, and a new offsetX of 200 - 1000 = -800, so the node's left edge ends
			// at 200; clipView may shift that at the chart borders.
			viewOffsetX = cX / 4 - deltaX;
			viewOffsetY = cY / 4 - deltaY;
			clipView();
			scheduleRedraw(VRO_NO_REFRESH);
			
			return true;
		}
			
		return false;
	}

	/**
	 * Paint the playback chart.
	 * <br>Unless showAll is set, only the nodes within the current screen are drawn.
	 * 
	 * @param g canvas to draw on
	 * @param showAll draw all nodes regardless of the screen bounds
	 * @param scrollX horizontal offset added to the node positions
	 * @param scrollY vertical offset added to the node positions
	 */
	private void drawPlaybackChart(Canvas g, boolean showAll, int scrollX, int scrollY){
		// Draws, in order, the grid, nodes, flows, virtual asset lane, gesture feedback, halo
		// buttons, host lines and tips, and stores on each node the rectangles and points that hit
		// testing and the halo buttons use later.
		Path p;
		Paint paint = new Paint();
		int screenW = g.getWidth();
		int screenH = g.getHeight();

		// Hide all halo buttons; keep them hidden while locked
		for (HaloButton haloBtn : haloButtons)
			haloBtn.setVisible(false);
		// A locked view shows no halo buttons, and hideHaloBtns stays true after this until a new
		// selection in an unlocked view clears it.
		if (isLocked())
		{
			hideHaloBtns = true;
		}

		// #0 grid
		if (showGrid) {
			// Dash and gap are five stroke widths each, so the grid scales with the node metrics.
			paint.setPathEffect(new DashPathEffect(new float[] {5 * chartCtx.getStrokeWidth(), 5 * chartCtx.getStrokeWidth()}, 0));
			paint.setColor(Color.rgb(220,220,220));
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(chartCtx.getStrokeWidth() / 2);
			Path pathGrid = new Path();
			// Lines are drawn for the larger of the used extent and what fits in the view; despite
			// the names, rows counts vertical lines and cols horizontal ones.
			int rows = Math.max(maxScrCol, this.getWidth() / chartCtx.getNodeSize());
			int cols = Math.max(maxScrRow, this.getHeight() / chartCtx.getNodeSize());
			for (int i=0; i<=rows;i++) {
				// Lines off the canvas are skipped, but each kept line spans the whole grid.
				int x = i * chartCtx.getNodeSize() + chartCtx.getPaddingLeft() + scrollX;
				if (x >= 0 && x <= screenW) {
					int y1 = chartCtx.getPaddingTop() + scrollY;
					int y2 = y1 + (cols + 1) * chartCtx.getNodeSize();
					pathGrid.moveTo(x, y1);
					pathGrid.lineTo(x, y2);
				}
			}
			for (int i=0; i<=cols;i++) {
				int y = i * chartCtx.getNodeSize() + chartCtx.getPaddingTop() + scrollY;
				if (y >= 0 && y <= screenH) {
					int x1 = chartCtx.getPaddingLeft() + scrollX;
					int x2 = x1 + (rows + 1) * chartCtx.getNodeSize();
					pathGrid.moveTo(x1, y);
					pathGrid.lineTo(x2, y);
				}
			}
			g.drawPath(pathGrid, paint);
			
			paint.setPathEffect(null);
		}

        // Reused for each node; x and y include the cell padding, so the body sits inside its grid
        // cell.
        int x, y;// top-left corner of the node in display coordinates
        int x2, y2;// right-bottom corner of this node in display coordinates
        int color;// color to fill this node
        // Step #1, draw the nodes
		for (int i=0;i<materialNodes.size();i++) {
			MaterialNode nodeMaterial = materialNodes.get(i);
			if (!nodeMaterial.isVisible())
				continue;
			// Connection points are cleared before drawNode; when they stay null,
			// getNearestIntersection falls back to the midpoints of the rectangle's sides.
			nodeMaterial.setPtTop(null);
			nodeMaterial.setPtRight(null);
			nodeMaterial.setPtBottom(null);
			nodeMaterial.setPtLeft(null);
			// Cell origin plus paddings plus scroll, for example column 3, node size 100, left
			// padding 10, node padding 20 and scrollX -50 give x = 300 + 10 + 20 - 50 = 280.
			x = nodeMaterial.getCol() * chartCtx.getNodeSize() + chartCtx.getPaddingLeft() + chartCtx.getNodePadding() + scrollX; // top-left corner of the node
			y = nodeMaterial.getRow() * chartCtx.getNodeSize() + chartCtx.getPaddingTop() + chartCtx.getNodePadding() + scrollY;
			x2 = x + chartCtx.getNodeBodySize();
			y2 = y + chartCtx.getNodeBodySize();
			// the node being dragged keeps its current display rectangle
			if (userGesture == 7 && draggingNode == nodeMaterial) {
				x = nodeMaterial.getRcDisplay().left;
				y = nodeMaterial.getRcDisplay().top;
				x2 = nodeMaterial.getRcDisplay().right;
				y2 = nodeMaterial.getRcDisplay().bottom;
			} else
				nodeMaterial.setRcDisplay(new Rect(x, y, x2, y2));
			// Off-screen nodes still get a rectangle above, so flows to them keep valid end
			// points, but their drawing is skipped.
			if (!showAll && !(x < screenW && x2 > 0 && y < screenH && y2 > 0))
				continue; // not visible
			// Asset start points get the second background color, asset nodes without a host node
			// are marked in the error color, and main-segment nodes take their section color when
			// highlighted.
			color = chartCtx.getClrMaterialBg();
	        if (nodeMaterial.getMaterial().isAssetSegmentStartPoint())
	        	color = chartCtx.getClrMaterialBg2();
	        else if (nodeMaterial.isWithinAssetSegment()) {
	        	// material within the 'segment', we need to check whether
	        	// has one 'host-node' in the main line?
	        	if (findHostNode(nodeMaterial) == null)
	        		color = clrErrMarker;
	        }
			else if (nodeMaterial.getMaterial().isWithinMainSegment()) {
                String section = nodeMaterial.getMaterial().getSection();
                // use the section color when all sections or this section is highlighted
                if (!TextUtils.isEmpty(section) && ("**********".equals(highlightSection) || 
                		section.equals(highlightSection)))
                    color = getColor4Section(section, color);
			}
	        nodeMaterial.setClr(color);
            // The last argument is true only for the selected node while halo buttons are shown in
            // an edit mode.
            p = nodeMaterial.drawNode(g, chartCtx, isEditingPlayback(), false, !hideHaloBtns && isEditingPlayback() && selectedNode == nodeMaterial);
            // The returned path is the node outline, reused for the hover overlay and the
            // selection border.
            if (hoveringOverNode == nodeMaterial || nodeMaterial.isSelected()) {
                // fill overlay-mask on it
                paint.setStyle(Style.FILL);
                paint.setColor(clrMaterialHoverOver);
                g.drawPath(p, paint);
            }
            // Error codes come from isPlaybackValid and are drawn as a marker over the node
            // center.
            if (nodeMaterial.getErrCode() != 0)
            	drawMarker(g, paint, errMarker, clrErrMarker, nodeMaterial.getRcDisplay().centerX(), nodeMaterial.getRcDisplay().centerY());
	        // draw the border of the selected node
	        if (selectedNode == nodeMaterial) {
	            // Editing outlines the selection, reviewing fills it with the translucent review
	            // color.
	            paint.setColor(clrSelection);
	            paint.setStyle(isEditingPlayback() ? Style.STROKE : Style.FILL);
	            paint.setStrokeWidth(strokeWidthSelection);
	            g.drawPath(p, paint);
	        }
		}
		
        // Connection color bookkeeping restarts each frame, before any flow claims a color.
        for (int i = 0; i < materialNodes.size(); i++)
        	materialNodes.get(i).resetConnections();// set all connections to 0

        // Flows are drawn after all nodes so arrows stay visible over node bodies.
        paint.setStyle(Style.STROKE);
        // Step #2, draw the connections
        for (int i=0;i<flowNodes.size();i++) {
        	FlowNode nodeFlow = flowNodes.get(i);
        	if (!nodeFlow.isVisible())
        		continue;
            MaterialNode ndFrom = getMaterialNode(nodeFlow.getFlow().getFromMaterialRid());
            MaterialNode ndTo = getMaterialNode(nodeFlow.getFlow().getToMaterialRid());
            // Check if there is reverse too.
            String strToRid = nodeFlow.getFlow().getToMaterialRid();
            String strFromRid = nodeFlow.getFlow().getFromMaterialRid();
            boolean hasReverse = false;
            // Only earlier flows in the list are compared, so of two opposite flows only the later
            // one becomes a curve, and the earlier one can stay straight.
            for (int k = 0; k < i; k++) {
            	FlowNode nodeFlowk = flowNodes.get(k);
            	if (!nodeFlowk.isVisible())
            		continue;
                if (nodeFlowk.getFlow().getFromMaterialRid().equals(strToRid)
                        && nodeFlowk.getFlow().getToMaterialRid().equals(strFromRid)) {
                    hasReverse = true;
                    break;
                }
            }

            // Both ends need a rectangle from the node pass above; nodes that were never laid out
            // have none.
            Rect rcTo = ndTo.getRcDisplay();
            Rect rcFrom = ndFrom.getRcDisplay();
            
            if (rcTo == null || rcFrom == null) //means material not on screen currently
            	continue;

            // Each end attaches to the side of its node that faces the other node's center.
            Point ptInner = new Point(rcTo.centerX(), rcTo.centerY());
            Point ptFrom = getNearestIntersection(ptInner, ndFrom);

            ptInner = new Point(rcFrom.centerX(), rcFrom.centerY());
            Point ptTo = getNearestIntersection(ptInner, ndTo);

            paint.setStyle(Style.STROKE);
            // The flow being re-targeted is drawn with a thin stroke while a rubber-band line
            // shows its new end.
            paint.setStrokeWidth( (userGesture==4 && nodeFlow == draggingNode) ? 1 : chartCtx.getStrokeWidth());

            // Otherwise flows are dashed, except those leaving an asset node.
            if (nodeFlow.getFlow().isOtherwiseCondition() && !ndFrom.isWithinAssetSegment())
            	paint.setPathEffect(new DashPathEffect(new float[] {8, 4}, 0));
            else
            	paint.setPathEffect(null);
            
            // allocate color for the flow
            int usedColorFrom = ndFrom.getConnectionClrUsed(ptFrom);
            int usedColorTo = ndTo.getConnectionClrUsed(ptTo);
            int[] clrFlows = chartCtx.getClrFlow();
            int pos = -1;
            for (int m = 0; m < clrFlows.length; m++)
            	if ((((usedColorFrom >> m) & 1) == 0) && (((usedColorTo >> m) & 1) == 0)){
            		pos = m;
            		break;
            	}
            // With every color taken, the random choice can differ between frames.
            if (pos < 0) {
        		Random rnd = new Random();
        		pos = rnd.nextInt(clrFlows.length);
            }
            nodeFlow.setClr(clrFlows[pos]);
            ndFrom.setConnectionClrUsed(ptFrom, pos);
            ndTo.setConnectionClrUsed(ptTo, pos);
            
            // draw the line or curve
            int midX = 0, midY = 0;
            // Hover wins over selection, which wins over the flow's own color.
            if (hoveringOverNode == nodeFlow)
            	paint.setColor(clrMaterialHoverOver);
            else if (selectedNode == nodeFlow)
            	paint.setColor(clrSelection);
            else
            	paint.setColor(nodeFlow.getClr());
            
            // A curve is drawn when an opposite flow exists or nodes sit between the ends, so the
            // line does not run through them.
            int nodes = anyNodesBetween(ndFrom, ndTo);
            if (hasReverse || nodes > 0 ) {
            	nodeFlow.setCurve(true);
                // Bezier curve
                Path path = new Path();
                path.moveTo(ptFrom.x, ptFrom.y);

                // Opposite pairs bow by half a node, curves around nodes by half a node plus two
                // paddings, for example 50 or 90 pixels for node size 100 and padding 20.
                int nPixelsMove = hasReverse ? chartCtx.getNodeSize()/2 : chartCtx.getNodeSize()/2+chartCtx.getNodePadding()*2;

                int xDest2, yDest2; // destination of 2nd point
                // For ends in one row the control point sits above or below the midpoint.
                if (ndFrom.getRow() == ndTo.getRow()) {

                    xDest2 = (ptFrom.x + ptTo.x) / 2;
                    // hasReverse is passed as wantFreeSpace, so a reversed flow takes the upper
                    // side without counting free cells.
                    yDest2 = chooseFreePoint2Y(xDest2, ptFrom.y - nPixelsMove, ptFrom.y + nPixelsMove, hasReverse);
                } else if (ndFrom.getCol() == ndTo.getCol()) {
                    yDest2 = (ptFrom.y + ptTo.y) / 2;
                    xDest2 = chooseFreePoint2X(ptFrom.x - nPixelsMove, ptFrom.x
                            + nPixelsMove, yDest2, hasReverse);
                }else {// can be any way
                    // For diagonal ends the control point lies a quarter of the way from the
                    // corner (from x, to y) toward the opposite corner, for example ends (0,0) and
                    // (100,200) give corners (0,200) and (100,0) and control (25,150).
                    Point pi1 = new Point(ptFrom.x, ptTo.y);
                    Point pi2 = new Point(ptTo.x, ptFrom.y);
                    xDest2 = (pi1.x + pi2.x) / 2;
                    yDest2 = (pi1.y + pi2.y) / 2;
                    xDest2 = (pi1.x + xDest2) / 2;
                    yDest2 = (pi1.y + yDest2) / 2;
                }

                path.quadTo(xDest2, yDest2, ptTo.x, ptTo.y);
                g.drawPath(path, paint);
                Point ptControl = new Point(xDest2, yDest2);
                // The arrowhead is aligned with the tangent at the end, which for a quadratic
                // curve points from the control point.
                drawArrowHead(g, paint, ptTo, ptControl, 0, 0d);
                
                // Points at a quarter, half and three quarters of the curve are kept for hit
                // testing, long-tap placement and halo buttons.
                Point pt1 = getPointOnQuad(ptFrom, ptControl, ptTo, 0.25f);
                Point pt2 = getPointOnQuad(ptFrom, ptControl, ptTo, 0.5f);
                Point pt3 = getPointOnQuad(ptFrom, ptControl, ptTo, 0.75f);
                nodeFlow.setPtCurve(pt1, 0);
                nodeFlow.setPtCurve(pt2, 1);
                nodeFlow.setPtCurve(pt3, 2);
                // The control point is kept so other code can rebuild the curve.
                nodeFlow.setPtCtr(new Point(xDest2, yDest2));

                midX = pt2.x;
                midY = pt2.y;
            } else {
            	nodeFlow.setCurve(false);
	            // A hovered straight flow is drawn extended past both end points by two thirds of
	            // the node body, for example ends at x 100 and 300 with body 90 become 40 and 360.
	            if (hoveringOverNode == nodeFlow) {
	            	// Only row- or column-aligned flows are extended; diagonal ones keep their
	            	// length.
	            	int iOneThird = chartCtx.getNodeBodySize() * 2/3;
	            	if (ptFrom.y == ptTo.y) { // in a row
	            		ptFrom.x += (ptFrom.x < ptTo.x ? (0 - iOneThird) : iOneThird); 
	            		ptTo.x += (ptTo.x < ptFrom.x ? (0 - iOneThird) : iOneThird); 
	            	} else if (ptFrom.x == ptTo.x){ // in a column
	            		ptFrom.y += (ptFrom.y < ptTo.y ? (0 - iOneThird) : iOneThird); 
	            		ptTo.y += (ptTo.y < ptFrom.y ? (0 - iOneThird) : iOneThird); 
	            	}
	            }
                Path path = new Path();
                path.moveTo(ptFrom.x, ptFrom.y);
                path.lineTo(ptTo.x, ptTo.y);
                g.drawPath(path, paint);
                paint.setPathEffect(null);
                drawArrowHead(g, paint, ptTo, ptFrom, 0, 0d);

                midX = (ptFrom.x + ptTo.x) / 2;
                midY = (ptFrom.y + ptTo.y) / 2;
            }
            // save the path positions on nodeFlow
            nodeFlow.setPtStart(ptFrom);
            nodeFlow.setPtEnd(ptTo);
            nodeFlow.setPtErrMarker(new Point(midX, midY));

            // Only one marker is drawn per flow: error first, then loop warning, then measurement,
            // then the curve dot.
            if (nodeFlow.getErrCode() != 0)
            	drawMarker(g, paint, errMarker, clrErrMarker, midX, midY);
            else if (nodeFlow.isPossibleInfiniteLoop())
            	drawMarker(g, paint, infiniteLoopMarker, clrErrMarker, midX, midY);
            else {
            	// has measurement inside
            	String meas = nodeFlow.getFlow().getMeasurement();
            	
            	// drawMarker changes the paint style and path effect, which the loop sets again at
            	// the top of each iteration.
            	if (meas != null && meas.length() > 0)
            		drawMarker(g, paint, measurementMarker, chartCtx.getFirstClrFlow(), midX, midY);
            	else if (isEditingPlayback() && nodeFlow.isCurve() && 
            			(Math.abs(ndFrom.getCol()-ndTo.getCol()) + Math.abs(ndFrom.getRow()-ndTo.getRow()))>1) {
            		// draw a dot on the curve
                    paint.setColor(clrSelection);
                    paint.setStyle(Style.FILL);
            		float fR = chartCtx.getStrokeWidth();
            		g.drawArc(new RectF(midX - fR, midY - fR, midX + fR, midY + fR), -90f, 360f, false, paint);
            	}
            }
        }
		
        // Draw the virtual nodes for assets
        ElementNode backElementNode = selectedNode;
        String rid = null;
        // When locked and a virtual node is selected, its matching lane copy is drawn white and
        // the others light gray.
        if (isLocked() && selectedNode instanceof MaterialNode && ((MaterialNode)selectedNode).isVirtual()) {
        	rid = ((MaterialNode)selectedNode).getMaterial().getRid();
        }
		// The lane is rebuilt every pass from main-segment nodes that are localizable or start
		// points, as fresh node copies.
		virtualNodes.clear();
		if (isAnyAssetVisible() && isEditingPlayback()) {
			// build virtual nodes from material nodes
			for (int i = 0; i < materialNodes.size(); i++) {
				MaterialNode node = materialNodes.get(i);
				// Copies carry the original's sequence so sorting follows traversal order.
				if (node.isWithinMainSegment() &&
						(node.getMaterial().isLocalizable() || node.getMaterial().isStartPoint())) {
					MaterialNode nodeVirtual = new MaterialNode(node.getMaterial());
					nodeVirtual.setSequence(node.getSequence());
					nodeVirtual.setVirtual(true);
					virtualNodes.add(nodeVirtual);
				}
			}

			//Sort virtual nodes by their sequencing values to display a much more logical picture
			sortOnSequences(virtualNodes);
			
			for (int i = 0; i < virtualNodes.size(); i++) {
				MaterialNode nodeVirtualMaterial = virtualNodes.get(i);
				// In horizontal layout the lane is row separatorIndex with one column per copy;
				// vertical layout swaps the two.
				int r = isLayoutOrientationVertical() ? i : separatorIndex;
				int c = isLayoutOrientationVertical() ? separatorIndex : i;
				nodeVirtualMaterial.setRow(r);
				nodeVirtualMaterial.setCol(c);
				x = nodeVirtualMaterial.getCol() * chartCtx.getNodeSize() + chartCtx.getPaddingLeft() + chartCtx.getNodePadding() + scrollX; // top-left corner of the node
				y = nodeVirtualMaterial.getRow() * chartCtx.getNodeSize() + chartCtx.getPaddingTop() + chartCtx.getNodePadding() + scrollY;
				x2 = x + chartCtx.getNodeBodySize();
				y2 = y + chartCtx.getNodeBodySize();
				nodeVirtualMaterial.setRcDisplay(new Rect(x, y, x2, y2));
				nodeVirtualMaterial.setClr(nodeVirtualMaterial.getMaterial().getRid().equals(rid) ? Color.WHITE : Color.LTGRAY);
				if (!((x < screenW && x2 > 0 && y < screenH && y2 > 0)))
					continue; // not visible
				nodeVirtualMaterial.drawNode(g, chartCtx, isEditingPlayback(), false, false);
			}
			
			// connection lines
	        paint.setColor(chartCtx.getFirstClrFlow());
	        paint.setStyle(Style.STROKE);
			// Consecutive lane nodes are joined by plain lines, so n nodes give n - 1 lines.
			for (int i = 0; i < virtualNodes.size()-1; i++) {
				MaterialNode nodeVirtualFrom = virtualNodes.get(i);
				MaterialNode nodeVirtualTo = virtualNodes.get(i+1);
                Point ptInner = new Point(nodeVirtualTo.getRcDisplay().centerX(), nodeVirtualTo.getRcDisplay().centerY());
                Point ptFrom = getNearestIntersection(ptInner, nodeVirtualFrom);
                ptInner = new Point(nodeVirtualFrom.getRcDisplay().centerX(), nodeVirtualFrom.getRcDisplay().centerY());
                Point ptTo = getNearestIntersection(ptInner, nodeVirtualTo);
                g.drawLine(ptFrom.x, ptFrom.y, ptTo.x, ptTo.y, paint);
			}
		}
		
		// If it is in creating link gesture, then draw a temporary path between the source node and current location.
		if (userGesture == 2) {
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(chartCtx.getStrokeWidth());
			paint.setColor(clrConnectingLine);
			g.drawLine(dragStartX, dragStartY, dragEndX, dragEndY, paint);
		} else if (userGesture == 4) {
			FlowNode nodeFlow = (FlowNode) draggingNode;
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(chartCtx.getStrokeWidth());
			paint.setColor(clrConnectingLine);
			g.drawLine(nodeFlow.getPtStart().x, nodeFlow.getPtStart().y, dragEndX, dragEndY, paint);
			drawArrowHead(g, paint, new Point(dragEndX, dragEndY), new Point(nodeFlow.getPtStart().x, nodeFlow.getPtStart().y), 0, 0d);
		}
		
		// Draw the halo Buttons when all conditions met
		if (!hideHaloBtns && isEditingPlayback() && backElementNode != null && backElementNode.isVisible()) {
			if (backElementNode instanceof MaterialNode) {
				MaterialNode nodeMaterial = (MaterialNode) backElementNode;
				for (HaloButton haloBtn : haloButtons)
					haloBtn.setVisible(haloBtn.getAction() != 1 || !nodeMaterial.getMaterial().isStartPoint());
				drawHalos(g, backElementNode);
			} else if (backElementNode instanceof FlowNode) {
				// A selected flow shows only the action 2 button.
				for (HaloButton haloBtn : haloButtons)
					haloBtn.setVisible(haloBtn.getAction() == 2);
				drawHalos(g, backElementNode);
			}
		}

        // reset the status of the material and flow nodes back to unvisited
        resetMaterialFlowNodesStatus(true, true, false);
        //For interactivity between asset display and their corresponding host
        //These are drawn after all flowNodes, MaterialNodes and virtual nodes have been drawn
        if (isLocked() && backElementNode instanceof MaterialNode) {
			MaterialNode virtualMaterialNode = (MaterialNode) backElementNode;
			if (virtualMaterialNode.isVirtual()) {
				Material virtualNodeMaterial = virtualMaterialNode.getMaterial();
				
				paint.setStyle(Style.STROKE);
				paint.setStrokeWidth(chartCtx.getStrokeWidth());
				paint.setColor(chartCtx.getClrMaterialBg2());
				
				MaterialNode virtualNode = null;
				int count = 0;
				for (Iterator<MaterialNode> i = virtualNodes.iterator(); i.hasNext();) {
					virtualNode = i.next();
					Material material = virtualNode.getMaterial();
					if (material.equals(virtualNodeMaterial)) {
						break;
					}
					virtualNode = null;
				}

				if (virtualNode != null) {
					for (int i = 0; i < materialNodes.size(); i++) {
						MaterialNode assetNode = materialNodes.get(i);
						if (assetNode.isVisible() &&
								assetNode.isWithinAssetSegment() && 
								virtualNode.getMaterial().getRid().equals(assetNode.getMaterial().getAssociatedRid())) {
							int fx = virtualNode.getRcDisplay().centerX();
							int fy = virtualNode.getRcDisplay().centerY();
							int tx = assetNode.getRcDisplay().centerX();
							int ty = assetNode.getRcDisplay().centerY();
	                        if (chartCtx.isLayoutOrientationVertical()) {
	                        	boolean curve = false;
	                        	// In vertical layout, the second and later targets at the same y
	                        	// as the lane node get a curve bowed upward by half a node so they
	                        	// do not overlap.
	                        	if (fy == ty && ++count > 1) {
		                        	curve = true;
	                        	}
	                        	if (curve) {
			                        Path path = new Path();
			                        path.moveTo(fx, fy);
			                        int mid = chartCtx.getNodeSize()/2;
			                        path.quadTo((fx + tx)/2, fy-mid, tx, ty);
			                        g.drawPath(path, paint);
	                        	} else{
	                                g.drawLine(fx, fy, tx, ty, paint);
	                        	}
	                        } else {
	                        	boolean curve = false;
	                        	// In horizontal layout, the same applies to targets in the lane
	                        	// node's column, bowed to the left.
	                        	if (fx == tx && ++count > 1) {
		                        	curve = true;
	                        	}
	                        	if (curve) {
			                        Path path = new Path();
			                        path.moveTo(fx, fy);
			                        path.quadTo(fx-chartCtx.getNodeSize()/2, (fy + ty)/2, tx, ty);
			                        g.drawPath(path, paint);
	                        	} else {
	                                g.drawLine(fx, fy, tx, ty, paint);
	                        	}
	                        }
						}
					}
				}
			}
				
		}
        
        // display tips popup if available
		if (!hideTipsPopup) {
			// Before the tips are drawn, a selected asset node with a host node gets a line from
			// the host's lane copy to itself.
			if (!showAll && isEditingPlayback() && backElementNode instanceof MaterialNode) {
	            MaterialNode virtualMaterialNode = (MaterialNode) backElementNode;
	            if (virtualMaterialNode.isWithinAssetSegment() && !virtualMaterialNode.getMaterial().isAssetSegmentStartPoint() && virtualMaterialNode.isVisible()) {
			        paint.setStyle(Style.STROKE);
			        paint.setStrokeWidth(chartCtx.getStrokeWidth());
			        paint.setColor(chartCtx.getClrMaterialBg2());
	            	MaterialNode nodeHost = findHostNode(virtualMaterialNode);
					if (nodeHost != null) {
						// search the corresponding virtual node and draw the line
						for (Iterator<MaterialNode> i = virtualNodes.iterator(); i.hasNext();) {
							MaterialNode virtualNode = i.next();
							if (!virtualNode.getMaterial().equals(nodeHost.getMaterial()))
								continue;
							g.drawLine(virtualNode.getRcDisplay().centerX(), virtualNode.getRcDisplay().centerY(), virtualMaterialNode.getRcDisplay().centerX(), virtualMaterialNode.getRcDisplay().centerY(), paint);
							break;
						}
					}
	            }
			}
			// Tips are drawn for any visible selection once showInfo or a locked selection clears
			// hideTipsPopup.
			popupTips(g, backElementNode);
        }
	}

	/**
	 * Places visible halo buttons around a material node on a circle, or stacked on a flow's
	 * midpoint, and stores each button's center and radius for its contains check.
	 */
	private void drawHalos(Canvas canvas, ElementNode n) {
		if (haloButtons.isEmpty()) return;
		if (n == null || !n.isVisible()) return;
		
		float radius = chartCtx.getHaloButtonRadius();
		
		Paint pt = new Paint();
		pt.setStyle(Paint.Style.FILL);
		pt.setTextAlign(Paint.Align.CENTER);
		
		pt.setTextSize(radius * 4 / 3);
		// A third of the text size is added to y so the face text sits roughly centered on the
		// circle.
		float height = pt.getTextSize() / 3; // used as an estimate for text height below
		
		if (n instanceof MaterialNode) {
			// Slots are split over all buttons, hidden ones included, so a hidden button leaves
			// its angle empty instead of moving the others.
			int stripa = 360 / haloButtons.size();
			int ia = stripa / 2;
			MaterialNode m = (MaterialNode)n; 
			double ta = 0;
			// The circle radius is 0.9 of half the node width scaled by about the square root of
			// two, so buttons sit near the corners of the body.
			double r = (m.getRcDisplay().width() / 2) * 0.9d;
		
			for (int i = 0; i < haloButtons.size(); i++, ia += stripa) {
				HaloButton hb = haloButtons.get(i);
				if (!hb.isVisible()) continue;
				
				ta = (double)ia * 3.14d / 180;
				// Angles run clockwise from straight up because x uses the sine and y subtracts
				// the cosine.
				float fx = m.getRcDisplay().centerX() + (float)(1.414d * r * Math.sin(ta));
				float fy = (float)m.getRcDisplay().centerY() - (float)(1.414d * r * Math.cos(ta));
				
				hb.setCx(fx);
				hb.setCy(fy);
				hb.setRadius(radius);
				
				pt.setColor(chartCtx.getClrHaloBg());
				canvas.drawCircle(fx, fy, radius, pt);
				pt.setColor(hb.isSelected() ? chartCtx.getClrMaterialBg() : chartCtx.getClrHaloTxt());
				canvas.drawText(hb.getFaceText(), fx, fy + height, pt);
			}
		} else if (n instanceof FlowNode) {
			float fx, fy;
			FlowNode f = (FlowNode)n;
			// Curves use the middle sample point, straight flows the midpoint of their stored
			// ends.
			if (f.isCurve()) {
				Point pc = f.getPtCurve(1);
				fx = pc.x; fy = pc.y;
			} else {
				fx = (f.getPtStart().x + f.getPtEnd().x) / 2;
				fy = (f.getPtStart().y + f.getPtEnd().y) / 2;
			}
			
			for (int i = 0; i < haloButtons.size(); i++) {
				HaloButton hb = haloButtons.get(i);
				if (!hb.isVisible()) continue;
				
				hb.setCx(fx); hb.setCy(fy); hb.setRadius(radius);
				
				pt.setColor(chartCtx.getClrHaloBg());
				canvas.drawCircle(fx, fy, radius, pt);
				pt.setColor(hb.isSelected() ? chartCtx.getClrMaterialBg() : chartCtx.getClrHaloTxt());
				canvas.drawText(hb.getFaceText(), fx, fy + height, pt);
			}
		}
	}
	
	/**
	 * De Casteljau step for one parameter value, for example (0,0), (100,0), (100,100) at 0.5
	 * gives (75,25); the result is truncated to whole pixels.
	 */
	private Point getPointOnQuad(Point pt1, Point pt2, Point pt3, float part) {
		// point at parameter "part" on the quadratic Bezier curve pt1 -> pt2 -> pt3

		float ox1 = pt1.x + ((pt2.x - pt1.x) * part);	
		float oy1 = pt1.y + ((pt2.y - pt1.y) * part);
			
		float ox2 = pt2.x + ((pt3.x - pt2.x) * part);	
		float oy2 = pt2.y + ((pt3.y - pt2.y) * part);
			
		float x = ox1 + ((ox2 - ox1) * part);	
		float y = oy1 + ((oy2 - oy1) * part);
		
		return new Point((int)x, (int)y);
	}
	
	/**
	 * Draws centered marker text 16 dp high, lowered by half its size so it sits roughly on the
	 * point; it changes the caller's paint.
	 */
	private void drawMarker(Canvas canvas, Paint pt, String s, int clr, int x, int y) {
		pt.setColor(clr);
		pt.setStyle(Paint.Style.FILL);
		pt.setPathEffect(null);
		int n = dp2px(16);
		pt.setTextSize(n);
		pt.setTextAlign(Paint.Align.CENTER);
		pt.setTypeface(chartCtx.getTypeface());
		y += (n / 2);
		canvas.drawText(s, x, y, pt);
	}
	
	/**
	 * Chooses which side point of the node to attach a flow to, based on where pt lies relative to
	 * the node center: same height gives left or right, and above or below gives top or bottom
	 * when aligned or in vertical layout, else left or right.
	 */
	private Point getNearestIntersection(Point pt, MaterialNode m) {
		Point cb;
		Rect rcM = m.getRcDisplay();
		Point ptTop = m.getPtTop();
		Point ptRight = m.getPtRight();
		Point ptBottom = m.getPtBottom();
		Point ptLeft = m.getPtLeft();
		
		if (ptTop == null) ptTop = new Point(rcM.centerX(), rcM.top);
		if (ptRight == null) ptRight = new Point(rcM.right, rcM.centerY());
		if (ptBottom == null) ptBottom = new Point(rcM.centerX(), rcM.bottom);
		if (ptLeft == null) ptLeft = new Point(rcM.left, rcM.centerY());
		
		// Exact equality with the center decides the side, for example pt (50, 200) against a
		// center of (300, 200) gives the left point.
		if (pt.y == rcM.centerY()) {
			if (pt.x < rcM.centerX()) cb = ptLeft; else cb = ptRight;
		} else if (pt.y < rcM.centerY()) 
			if (pt.x == rcM.centerX() || isLayoutOrientationVertical()) cb = ptTop; else if (pt.x < rcM.centerX()) cb = ptLeft; else cb = ptRight;
		else 
			if (pt.x == rcM.centerX() || isLayoutOrientationVertical()) cb = ptBottom; else if (pt.x < rcM.centerX()) cb = ptLeft; else cb = ptRight;
				
		return cb;
	}
	
	/**
	 * Returns the two back points of an arrowhead at ptStart, rotated by plus and minus the angle
	 * from the direction pointing at ptEnd, packed as x0, y0, x1, y1.
	 */
	private int[] getArrowHead(Point ptStart, Point ptEnd, int length, double angle) {
			int[] pt = new int[4];
			double cosAngle, sinAngle;
			// Zero or negative length defaults to two thirds of the node padding, for example 20
			// pixels for padding 30.
			int len = length <= 0 ? chartCtx.getNodePadding() * 2 / 3 : length;
			double ang = angle <= 0 ? 0.26166666666666666d : angle;

		    float x1 = ptStart.x, y1 = ptStart.y;
		    float x2 = ptEnd.x, y2 = ptEnd.y;

		    // The direction points from ptEnd to ptStart; subtracting it from the tip moves the
		    // points back toward ptEnd.
		    double dx = x1 - x2, dy = y1 - y2;
		    double rotate = Math.atan2(dy, dx);
		    
		    for (int i = 0; i < 2; i++) {
		    	
		        cosAngle = Math.cos(rotate + ang);
		        sinAngle = Math.sin(rotate + ang);

		        // The angle is added in radians, so the two points lie on either side of the line.
		        pt[i * 2] = (int) (ptStart.x - len * cosAngle);
		        pt[i * 2 + 1] = (int) (ptStart.y - len * sinAngle);
		        
		        // Negated after the first point so the second lies on the other side.
		        if (i == 0) ang = -ang;
		    }
		    
		    return pt;
	}
	
	/**
	 * Draws the two arrowhead strokes from the tip at ptStart.
	 */
	private void drawArrowHead(Canvas canvas, Paint pt, Point ptStart, Point ptEnd, int length, double angle) {
		int[] head = getArrowHead(ptStart, ptEnd, length, angle);
		for (int i = 0; i < 2; i++)
			canvas.drawLine(ptStart.x, ptStart.y, head[i * 2], head[i * 2 + 1], pt);
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}
	
	public boolean isLayoutOrientationVertical() {
		return chartCtx.isLayoutOrientationVertical();
	}
	
	/**
	 * Rotates all existing node positions for the new orientation and recomputes the chart
	 * extents; no relayout runs, so positions are rotated, not rebuilt.
	 */
	public void setLayoutOrientationVertical(boolean isVertical) {
		chartCtx.setLayoutOrientationVertical(isVertical);
		// Every node is rotated, hidden ones included.
		for (int i = 0; i < materialNodes.size(); i++) materialNodes.get(i).rotate();
		calculateLayout();
		scheduleRedraw(VRO_REFRESH_WO_RELAYOUT);
	}
	
	/**
	 * Null and the all-sections value are taken as they are; any other name is accepted only if it
	 * is a current section, else the highlight stays unchanged, and a redraw is scheduled either
	 * way.
	 */
	public void setHighlightSection(String s) {
		if (s == null || s.equals("**********")) highlightSection = s;
		else
			if (getAllSections().contains(s)) highlightSection = s;
		scheduleRedraw(VRO_NO_REFRESH);
	}
	
	/**
	 * Resets a highlight to null once its section no longer exists, for example after the last
	 * node of that section was deleted.
	 */
	public String getHighlightSection() {
		if ("**********".equals(highlightSection) || highlightSection == null) return highlightSection;
		// Checked on read because sections can disappear through edits without setHighlightSection
		// being called.
		if (!getAllSections().contains(highlightSection)) highlightSection = null; // reset, just for good karma..
		return highlightSection;
	}
	
	/**
	 * Setting true also disables drawing; the render loop exits within about 100 ms.
	 */
	public void setShuttingDown(boolean b) {
		shuttingDown = b;
		if (shuttingDown) disableRedraw = true;
	}

	// view mode bits: 1 = flow chart, 2 = active asset, 4 = all assets
	public void toggleViewMode(int mode) {
		// Turning a bit on clears its opposite between the active asset (2) and all assets (4),
		// for example mode 3 with 4 toggled becomes 5; turning a bit off just clears it.
		boolean b = (viewMode & mode) != 0;
		if (!b) {
			viewMode |= mode;
			if (mode == 2) 
				viewMode &= ~4;
			else if (mode == 4)
				viewMode &= ~2;
		} else {
			viewMode &= ~mode;
		}
		// An empty mode falls back to the flow chart, so something is always shown, for example
		// mode 1 with 1 toggled stays 1.
		if (viewMode == 0) viewMode = 1;
		// b is true when a bit was turned off, which moves the selection to the start node, or to
		// none when the flow chart is hidden.
		viewModeChanged(b);
	}
	
	public boolean isFlowChartVisible() {
		return (viewMode & 1) != 0;
	}
	
	public boolean isActiveAssetVisible() {
		return (viewMode & 2) != 0;
	}
	
	public boolean isAllAssetVisible() {
		return (viewMode & 4) != 0;
	}
	
	public boolean isAnyAssetVisible() {
		return (viewMode & 2) != 0 || (viewMode & 4) != 0;
	}
	
	/**
	 * A single asset node is shown under all-assets mode always, under active-asset mode only if
	 * it belongs to the active asset, and never in flow-only mode.
	 */
	private boolean isAssetNodeVisible(boolean assetSegmentStartPointMatch) {
		if ((viewMode & 4) != 0) return true;
		if ((viewMode & 2) != 0) return assetSegmentStartPointMatch;

		return false;
	}
	
	/**
	 * Any view mode change hides tips and halos and schedules a full relayout, since node
	 * visibility changes.
	 */
	private void viewModeChanged(boolean dismiss) {
		hideTipsPopup = true;
		hideHaloBtns = true;
		// Selection is reset only when something was hidden, so a node that just became invisible
		// does not stay selected.
		if (dismiss)
			switchSelection(isFlowChartVisible() ? getStartPointNode() : null, SelectionListener.REASON_DISMISS);
		scheduleRedraw(VRO_REFRESH_N_RELAYOUT);
	}
	
	public int getViewMode() {
		return viewMode;
	}
	
	/**
	 * Stores the playback and mode, picks view mode 5 for reviewing and 1 for editing, then builds
	 * the node lists on a worker thread; the view becomes ready only when that thread finishes.
	 */
	public void setPlaybackInf(final Playback pb, int emode) {
		playback = pb;
		editMode = emode;
		// edit mode 0 shows the flow chart together with all assets
		viewMode = editMode == 0 ? 5 : 1;
		
		// The worker rebuilds both lists under one permit, marks asset segments in edit modes,
		// selects the start node, reports reason 3, resets undo, sets ready and asks for a full
		// relayout.
		new Thread(new Runnable(){

			@Override
			public void run() {
				// initMore runs on the worker thread, before the lists are rebuilt.
				initMore();

				acquireScriptMutualAccess();
				materialNodes.clear();
				// Deleted materials and flows are skipped, so undo can later restore them from the
				// playback's lists.
				for (Material r : pb.getMaterials()) {
					if (r.isDeleted())
						continue;
					MaterialNode n = new MaterialNode(r);
					materialNodes.add(n);
				}
				flowNodes.clear();
				for (Flow f : pb.getFlows()) {
					if (f.isDeleted())
						continue;
					FlowNode fn = new FlowNode(f);
					flowNodes.add(fn);
				}
				
				// Asset segments are named "asset_" plus the start rid, the same naming
				// refreshViewNow and deleteSelection use to find segment members.
				if (isEditingPlayback()) {
					String s;
					ArrayList<MaterialNode> sps = getAssetSegmentStartPointNodes();
					
					for (MaterialNode sp : sps) {
						s = "asset_" + sp.getMaterial().getRid();
						markAssetNodes(sp, s);
					}
					// Screenshot bitmaps of non-asset nodes are loaded ahead, off the UI thread.
					for (MaterialNode m : materialNodes) {
						if (m.getMaterial().isScreenshot() && !m.isWithinAssetSegment()) {
							m.getMaterial().getBitmap(true, 0);
						}
					}
				}
				// Selection is set directly, without notification, while the permit is held; the
				// notification follows after release.
				selectedNode = getStartPointNode();
				releaseScriptMutualAccess();
				notifySelectionChange(3);
				undoManager.reset();
				ready = true;
				hideHaloBtns = true;
				scheduleRedraw(VRO_REFRESH_N_RELAYOUT);
			}			
		}).start();
	}
	
	/**
	 * The new mode applies to drawing and touch at once, but node sizes change only at the next
	 * initMore, such as the next zoom step or setPlaybackInf.
	 */
	public void setEditMode(int mode) {
		editMode = mode;
		scheduleRedraw(VRO_NO_REFRESH);
	}
	
	public void setRecoveryMode(boolean recoveryModeEnabled) {
		this.recoveryMode = recoveryModeEnabled;
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public void resetUndoManager() {
		undoManager.reset();
	}
	
	/**
	 * Records an edit to a material (action 4) or flow (action 5), with undoBuf as the serialized
	 * state before the change and the current serialization as redo data; groupComplete closes the
	 * undo group, and a null record with groupComplete only closes it.
	 */
	public void elementModified(ActiveRecord ar, String undoBuf, boolean groupComplete) {
		if (ar instanceof Material) {
			Material mi = (Material)ar;
			String redoBuf = mi.serialize();
			undoManager.addAction(new UndoManager.UserAction(4, mi.getRid(), undoBuf, redoBuf, undoManager.getGroup(), true));
			if (groupComplete) undoManager.nextGroup();
		} else if (ar instanceof Flow) { 
			Flow f = (Flow)ar;
			String redoBuf = f.serialize();
			undoManager.addAction(new UndoManager.UserAction(5, f.getRid(), undoBuf, redoBuf, undoManager.getGroup(), true));
			if (groupComplete) undoManager.nextGroup();
		} else if (ar == null && groupComplete)
			undoManager.nextGroup();
	}
	
	/**
	 * Renames sections of main-segment materials according to map, recording each change in one
	 * undo group, and keeps the highlight on a renamed section; the playback is marked modified
	 * even if no name matched.
	 */
	public void modifyGroupNames(HashMap<String, String> map) {
		String undoBuf;
	
		acquireScriptMutualAccess();
		
		for (int i = 0; i < materialNodes.size(); i++) {
			MaterialNode node = materialNodes.get(i);
			if (node.isWithinMainSegment()) {
				Material m = node.getMaterial();
				String s = m.getSection();
				if (!TextUtils.isEmpty(s)) {
					String s2 = map.get(s);
					if (s2 != null) {
						undoBuf = m.serialize();
						m.setSection(s2);
						m.setModified(true);
						elementModified(m, undoBuf, false);
						if (s.equals(highlightSection)) highlightSection = s2;
					}
				}
			}
		}
		
		undoManager.nextGroup();
		playback.setModified(true);
		
		releaseScriptMutualAccess();
			
		scheduleRedraw(VRO_REFRESH_WO_RELAYOUT);
	}
	
	public boolean isPlaybackModified() {
		return playback.isModified();
	}
	
	public void setPlaybackModified(boolean modified) {
		playback.setModified(modified);
	}
	
	/**
	 * Clears error codes, loop flags and multi-selection flags as requested and returns how many
	 * were cleared, which finalizeUserAction uses to decide whether a redraw is needed.
	 */
	private int resetMaterialFlowNodesStatus(boolean resetNodeTypes, boolean resetAssetNodeTypes, boolean clearMultiNodeSelection) {
		int n = 0;
		MaterialNode m;
		FlowNode f;
		
		for (int i = 0; i < materialNodes.size(); i++) {
			// Material nodes get all three kinds of reset; flow nodes have no selection flag.
			m = materialNodes.get(i);
			if (resetNodeTypes)
				if (m.getErrCode() != 0) {
					m.setErrCode(0);
					n++;
				}
			if (resetAssetNodeTypes)
				if (m.isPossibleInfiniteLoop()) {
					m.setPossibleInfiniteLoop(false);
					n++;
				}
			if (clearMultiNodeSelection)
				if (m.isSelected()) {
					m.setSelected(false);
					n++;
				}
		}
		for (int i = 0; i < flowNodes.size(); i++) {
			f = flowNodes.get(i);
			if (resetNodeTypes)
				if (f.getErrCode() != 0) {
					f.setErrCode(0);
					n++;
				}
			if (resetAssetNodeTypes)
				if (f.isPossibleInfiniteLoop()) {
					f.setPossibleInfiniteLoop(false);
					n++;
				}
		}
		
		return n;
	}
	
	public int isPlaybackValid(boolean autoRemoveInvalidFlows) {
		int rc = 0;
		
		// Old error codes are cleared first, so only problems found by this run are marked.
		resetMaterialFlowNodesStatus(true, false, false);
		
		MaterialNode startPointNode = getStartPointNode();
		ArrayList<MaterialNode> ms = getReachableMaterialNodes(startPointNode);
		// The start node must have exactly one successor; a start node must exist, since it is
		// read without a null check.
		if (ms.size() != 1) {
			rc = 1; 
			startPointNode.setErrCode(1);
		}
		
		MaterialNode m;
		ArrayList<FlowNode> outgoing, incoming;
		int mainConditions, otherConditions;
		
		for (int i = 0; i < materialNodes.size(); i++) {
			m = materialNodes.get(i);
			outgoing = getOutgoingFlowNodes(m);
				
			// Script, start point and asset start materials may have at most one outgoing flow;
			// all of their flows are flagged.
			if (m.getMaterial().isScriptEx() || m.getMaterial().isStartPoint() || m.getMaterial().isAssetSegmentStartPoint()) {
				if (outgoing.size() > 1) {
					for (FlowNode f : outgoing) f.setErrCode(2);
					rc = 2;
				}
			} else if (m.getMaterial().isDecisionPointEx()) {
				// A decision point may have at most two outgoing flows, and at most one otherwise
				// flow and one other flow.
				if (outgoing.size() > 2) {
					for (FlowNode f : outgoing) f.setErrCode(3);
					rc = 3;
				}
				
				mainConditions = otherConditions = 0;
				for (FlowNode f : outgoing)
					if (f.getFlow().isOtherwiseCondition()) otherConditions++; else mainConditions++;
				// Several main flows flag those with condition 0, several otherwise flows flag
				// those with condition 1.
				if (mainConditions > 1) {
					for (FlowNode f : outgoing)
						if (f.getFlow().getCondition() == 0)
							f.setErrCode(4);
					rc = 4;
				}
				// rc holds the code of the last failed check, so a later rule overwrites an
				// earlier one, and 0 means every check passed.
				if (otherConditions > 1) {
					for (FlowNode f : outgoing)
						if (f.getFlow().getCondition() == 1)
							f.setErrCode(4);
					rc = 4;
				}
			}
			
			// Asset nodes allow at most one incoming flow, which keeps each asset a simple chain.
			if (m.isWithinAssetSegment()) {
				incoming = getIncomingFlowNodes(m);
				if (incoming.size() > 1) {
					for (FlowNode f : incoming) f.setErrCode(6);
					rc = 6;
				}
			}
		}
		
		FlowNode f;
		MaterialNode mNode0;
		// Flows into a tap material with option 0 must come straight from a screenshot on a
		// non-otherwise flow (code 50), or from a node reachable from some screenshot (code 51).
		for (int i = 0; i < flowNodes.size(); i++) {
			f = flowNodes.get(i);
			MaterialNode mTo = getMaterialNode(f.getFlow().getToMaterialRid());
			// Both ends are looked up by rid, so each flow must point at existing material nodes.
			if (mTo.getMaterial().isTap() && mTo.getMaterial().getOption() == 0) {
				mNode0 = getMaterialNode(f.getFlow().getFromMaterialRid());
				if (mNode0.getMaterial().isScreenshot()) {
					if (f.getFlow().isOtherwiseCondition()) {
						rc = 50;
						f.setErrCode(50);
					}
				} else {
					if (!reachableFromScreenshot(mNode0)) {
						rc = 51;
						f.setErrCode(51);
					}
				}
			}
		}
		
		// Flows must stay within one segment (code 100), and flows leaving an asset node must end
		// at a localizable material (code 102); flows leaving an isolated node are not checked.
		for (int i = 0; i < flowNodes.size(); i++) {
			f = flowNodes.get(i);
			mNode0 = getMaterialNode(f.getFlow().getFromMaterialRid());
			if (!mNode0.isWithinIsolatedSegment()) {
				MaterialNode mNode = getMaterialNode(f.getFlow().getToMaterialRid());
				if (!mNode0.getMaterial().getSegment().equals(mNode.getMaterial().getSegment())) {
					f.setErrCode(100);
					rc = 100;
				} else if (mNode0.isWithinAssetSegment() && !mNode.getMaterial().isLocalizable()) {
					f.setErrCode(102);
					rc = 102;
				}
			}
		}
		
		return rc;
	}
	
	private MaterialNode findHostNode(MaterialNode mNode) {
		// Only non-start asset nodes have a host; others give null.
		if (!mNode.isWithinAssetSegment() || mNode.getMaterial().isAssetSegmentStartPoint()) return null;
		
		String srcRID = mNode.getMaterial().getAssociatedRid();
		// The host link is the associated rid, set when a virtual node is connected to an asset
		// node in handleConnection.
		if (TextUtils.isEmpty(srcRID)) return null;
		
		// The host must also have the same material type and sit in the main segment, so a stale
		// rid to another kind of material gives null.
		int srcClass = mNode.getMaterial().getMaterialType();
		
		for (int i = 0; i < materialNodes.size(); i++) {
			MaterialNode mNode2 = materialNodes.get(i);
			if (!mNode2.isWithinMainSegment()) continue;
			if (mNode2.getMaterial().getMaterialType() != srcClass) continue;
			if (mNode2.getMaterial().getRid().equals(srcRID)) return mNode2;
		}
		
		return null;
	}
	
	/**
	 * Reorders an asset chain to follow its hosts: it walks the condition-0 chain from the asset
	 * start, sorts the nodes by their host's sequence, and, if the order changed, rebuilds the
	 * links in that order, reusing matching flows and deleting the rest in one undo group.
	 */
	public void normalizeAsset(Material sp) {
		MaterialNode startPoint;
		Flow f_temp;
		boolean selectionChanged = false;
		int group;
		
		// Null or non-asset-start input returns before the permit is taken.
		if (sp == null || !sp.isAssetSegmentStartPoint()) return;
		acquireScriptMutualAccess();
		
		ArrayList<MaterialNode> ms = new ArrayList<MaterialNode>();
		ArrayList<FlowNode> fs = new ArrayList<FlowNode>();
		f_temp = new Flow();
		
		startPoint = getMaterialNode(sp.getRid());
		
		// getReachableMaterialNode writes the rid of the flow it used into f_temp, which is how
		// the chain's flows are collected alongside its nodes.
		for (MaterialNode m = getReachableMaterialNode(startPoint, 0, f_temp); m != null; ) {
			m.setSequence(65535);
			ms.add(m);
			fs.add(getFlowNode(f_temp.getRid()));
			
			MaterialNode mParent = findHostNode(m);
			// Nodes without a host keep 65535, so they sort after all hosted nodes.
			if (mParent != null) m.setSequence(mParent.getSequence());
			
			m = getReachableMaterialNode(m, 0, f_temp);
		}
		
		// bubble sort the asset nodes by the sequence of their host nodes
		boolean again = ms.size() > 1, ordered = false;
		
		// A stable bubble sort; ordered records whether any swap happened.
		while (again) {
			again = false;
			for (int i = 0; i < ms.size() - 1; i++) {
				MaterialNode m1 = ms.get(i);
				MaterialNode m2 = ms.get(i + 1);
				if (m1.getSequence() > m2.getSequence()) {
					ms.remove(i + 1);
					ms.add(i, m2);
					again = true;
					ordered = true;
				}
			}
		}
		
		// Nothing moved, so the chain is already in host order and no undo group is used.
		if (!ordered) {
			releaseScriptMutualAccess();
			return;
		}
		
		// All flow changes below share this group, so one undo restores the old chain.
		group = undoManager.getGroup();
		
		String fromRid, toRid;
		Flow f;
		
		// relink the chain in sorted order, reusing existing flows where possible
		for (int i = 0; i < ms.size(); i++) {
			MaterialNode m = ms.get(i);
			
			// Links are rebuilt pairwise from the asset start, for example with S→A→B and B's host
			// earlier than A's, the wanted links are S→B and B→A.
			fromRid = startPoint.getMaterial().getRid();
			toRid = m.getMaterial().getRid();
			
			int idx = -1;
			
			// An existing flow with the same ends is kept and struck from the leftover list.
			for (int k = 0; k < fs.size(); k++) {
				f = fs.get(k).getFlow();
				if (f.getFromMaterialRid().equals(fromRid) && f.getToMaterialRid().equals(toRid)) {
					idx = k;
					break;
				}
			}
			
			// In the S→A→B example neither S→B nor B→A exists, so both are created here.
			if (idx >= 0) {
				fs.remove(idx);
			} else {
				f = createNewFlow(fromRid, toRid);
				FlowNode fn = new FlowNode(f);
				flowNodes.add(fn);
				undoManager.addAction(new UndoManager.UserAction(2, f.getRid(), group));
			}
			// The node just linked becomes the source of the next link.
			startPoint = m;
		}
		
		// flows left over are no longer part of the chain
		for (FlowNode fn : fs) {
			// Whatever was not reused is deleted, S→A and A→B in the example.
			flowNodes.remove(fn);
			fn.getFlow().setDeleted(true);
			undoManager.addAction(new UndoManager.UserAction(3, fn.getFlow().getRid(), group));
			
			// A deleted flow must not stay selected, so the selection is cleared after the permit
			// is released.
			if (selectedNode == fn) selectionChanged = true;
		}
		
		undoManager.nextGroup();
		playback.setModified(true);
		
		releaseScriptMutualAccess();
		
		if (selectionChanged) switchSelection(null, SelectionListener.REASON_DISMISS);
		
		scheduleRedraw(VRO_REFRESH_N_RELAYOUT);
	}

	/**
	 * Outcome of one undo or redo step: the node or flow it touched, whether a full relayout is
	 * needed, and whether the selected element was removed.
	 */
	private static class UndoRedoActResult {
		
		private MaterialNode node;
		private FlowNode flow;
		private boolean relayout;
		private boolean resetSelection;
		
		public UndoRedoActResult(MaterialNode node, boolean relayout) {
			this.node = node;
			this.flow = null;
			this.relayout = relayout;
		}
		
		public UndoRedoActResult(FlowNode flow, boolean relayout) {
			this.node = null;
			this.flow = flow;
			this.relayout = relayout;
		}
		
		public MaterialNode getNode() {
			return node;
		}
		
		public FlowNode getFlow() {
			return flow;
		}
		
		public boolean isRelayout() {
			return relayout;
		}
		
		public boolean isNode() {
			return node != null;
		}
		
		public boolean isResetSelection() {
			return resetSelection;
		}
		
		public void setResetSelection(boolean resetSelection) {
			this.resetSelection = resetSelection;
		}
		
	}

	/**
	 * Creates a new flow with a random UUID rid and appends it to the playback's flow list; the
	 * caller must still add a FlowNode to show it.
	 */
	private Flow createNewFlow(String fromRid, String toRid) {
		Flow flow = new Flow();
		flow.setNewRecord(true);
		// A random UUID keeps new rids distinct from existing ones, which lookups by rid rely on.
		flow.setRid(UUID.randomUUID().toString());
		flow.setFromMaterialRid(fromRid);
		flow.setToMaterialRid(toRid);

		// Adding it to the playback list is what lets undo restore the flow later by rid.
		playback.getFlows().add(flow);
		return flow;
	}

	/**
	 * Tries a depth-first search from each screenshot node in turn, clearing the visited flags
	 * before each one, and returns true when toNode is reached.
	 */
	private boolean reachableFromScreenshot(MaterialNode toNode) {
		for (int i = 0; i < materialNodes.size(); i++) {
			MaterialNode materialNode = materialNodes.get(i);
			if (materialNode.getMaterial().isScreenshot()) {
				for (int j = 0; j < materialNodes.size(); j++) {
					materialNodes.get(j).setVisited(false);
				}
				
				if (reachableFromScreenshot(materialNode, toNode)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean reachableFromScreenshot(MaterialNode fromNode, MaterialNode toNode) {
		// Reaching the target is checked before the visited test, so a node reached again can
		// still match.
		if (fromNode == toNode) {
			return true;
		}
		// A null successor, from a flow whose target node is missing, ends that path.
		if (fromNode == null || fromNode.isVisited()) {
			return false;
		}
		fromNode.setVisited(true);
		ArrayList<MaterialNode> outGoingNodes = null;
		// From a screenshot only its condition-0 successor is followed; from other nodes every
		// successor is followed.
		if (fromNode.getMaterial().isScreenshot()) {
			outGoingNodes = new ArrayList<MaterialNode>();
			outGoingNodes.add(getReachableMaterialNode(fromNode, 0, null));
		} else {
			outGoingNodes = getReachableMaterialNodes(fromNode);
		}
		if (outGoingNodes.isEmpty()) {
			return false;
		}
		Iterator<MaterialNode> i = outGoingNodes.iterator();
		while (i.hasNext()) {
			if (reachableFromScreenshot(i.next(), toNode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reports the current selection to the listener, as a material, a flow, or null for no
	 * selection, a virtual node, or reason 100.
	 */
	private void notifySelectionChange(int selectionChange) {
		if (listener == null) {
			// we do not have listeners
			return;
		}
		// Reason 100 forces a null report whatever is selected.
		if (this.selectedNode == null || selectionChange == 100) {
			listener.onElementSelected(null, selectionChange);
			return;
		}
		if (this.selectedNode instanceof MaterialNode) {
			MaterialNode selectedNode = (MaterialNode) this.selectedNode;
			// Virtual lane nodes are copies, so they are reported as null instead of exposing a
			// second node for the same material.
			listener.onElementSelected(selectedNode.isVirtual() ? null : selectedNode.getMaterial(), selectionChange);
		} else if (this.selectedNode instanceof FlowNode) {
			FlowNode selectedNode = (FlowNode) this.selectedNode;
			MaterialNode srcMaterialNode = getMaterialNode(selectedNode.getFlow().getFromMaterialRid());
			// Before reporting a flow, it records its source material if that is a decision point
			// outside an asset, and whether measurements apply, which holds when the source is
			// outside an asset.
			selectedNode.getFlow().setSrcMaterial(srcMaterialNode != null && !srcMaterialNode.isWithinAssetSegment() && srcMaterialNode.getMaterial().isDecisionPointEx() ? srcMaterialNode.getMaterial() : null);
			selectedNode.getFlow().setMeasurementsApplicable(srcMaterialNode != null && !srcMaterialNode.isWithinAssetSegment());
			listener.onElementSelected(selectedNode.getFlow(), selectionChange);
		}
	}

	private ArrayList<Integer> findFreeCells(int row, int col, int count) {
		// Negative start cells are moved to 0, so the search begins at the grid edge.
		if (row < 0) row = 0;
		if (col < 0) col = 0;
		ArrayList<Integer> freeCells = new ArrayList<Integer>();
		// Two lanes are tried, the given row and the next (columns in vertical layout); in each,
		// up to count + 1 cells are scanned, leading occupied cells are skipped, and the run stops
		// at the first occupied cell after a free one.
		for (int align = 0; align < 2; align++) {
			freeCells.clear();
			for (int span = 0; span < count + 1; span++) {
				int r, c;
				// Horizontal layout walks along the row, vertical layout along the column.
				if (chartCtx.isLayoutOrientationVertical()) {
					r = row + span;
				} else {
					r = row + align;
				}
				if (chartCtx.isLayoutOrientationVertical()) {
					c = col + align;
				} else {
					c = col + span;
				}
				// Each free cell is packed as row << 16 | column, so both values must stay within
				// 16 bits; for example row 2 and column 5 give 131077.
				if (this.isFreeLot(r, c)) {
					// row in the upper 16 bits, column in the lower 16 bits
					freeCells.add(new Integer(r << 16 | c));
				} else if (!freeCells.isEmpty()) {
					break;
				}
			}
			// For example row 2, column 4, count 2, with only (2,4) taken, gives cells (2,5) and
			// (2,6) from the first lane; a lane with fewer than count cells falls through to the
			// next, and the last list is returned even if short.
			if (freeCells.size() >= count) {
				break;
			}
		}
		return freeCells;
	}

	/**
	 * Places a single material; the point is in view pixels, and NaN places it beside the current
	 * selection.
	 */
	public void addMaterial(Material material, float px, float py) {
		addMaterial(material, px, py, false);
	}

	/**
	 * With toggleConnectionFlag, a material dropped on a flow is inserted into that flow.
	 */
	public void addMaterial(Material material, float px, float py, boolean toggleConnectionFlag) {
		ArrayList<ActiveRecord> materials = new ArrayList<ActiveRecord>();
		materials.add(material);
		addMaterialFlow(materials, px, py, toggleConnectionFlag);
	}

	/**
	 * Adds several records at once, for example pasted materials with their flows, in one undo
	 * group.
	 */
	public void addMaterialFlow(ArrayList<ActiveRecord> materials, float px, float py) {
		addMaterialFlow(materials, px, py, false);
	}

	/**
	 * Adds materials and flows in one undo group, placing new materials in free cells near the
	 * drop point or the selection; when no cells are found the new nodes wait for a full relayout.
	 */
	private void addMaterialFlow(ArrayList<ActiveRecord> records, float px, float py, boolean toggleConnectionFlag) {
		acquireScriptMutualAccess();
		
		// Asset start materials and flows leaving an asset node must not get a manual position, so
		// any such record makes the whole batch wait for the layout.
		boolean forbidden = false;
		for (ActiveRecord record : records) {
			if (record instanceof Material && ((Material) record).isAssetSegmentStartPoint()) {
				forbidden = true;
			} else if (record instanceof Flow) {
				MaterialNode fromMatNode = getMaterialNode(((Flow) record).getFromMaterialRid());
				if (fromMatNode != null && fromMatNode.isWithinAssetSegment()) {
					forbidden = true;
				}
			}
			if (forbidden) {
				break;
			}
		}
		
		int row, col;
		if (forbidden) {
			row = col = -1;
		} else if (Float.isNaN(px)) {
			// No drop point: the new nodes go next to the selected node, or the target of the
			// selected flow, and no connection is made.
			toggleConnectionFlag = false;
			MaterialNode selectedToMaterialNode = null;
			if (this.selectedNode instanceof MaterialNode) {
				selectedToMaterialNode = (MaterialNode) this.selectedNode;
			} else if (this.selectedNode instanceof FlowNode) {
				FlowNode selectedFlowNode = (FlowNode) this.selectedNode;
				selectedToMaterialNode = getMaterialNode(selectedFlowNode.getFlow().getToMaterialRid());
			}
			if (selectedToMaterialNode != null) {
				row = selectedToMaterialNode.getRow();
				col = selectedToMaterialNode.getCol();
			} else {
				row = col = -1;
			}
		} else {
			// Pixel to cell, for example py 350, offsetY -100, top padding 10 and node size 100
			// give row (350 + 100 - 10) / 100 = 4.
			row = (int) (py - this.viewOffsetY - this.chartCtx.getPaddingTop()) / this.chartCtx.getNodeSize();
			col = (int) (px - this.viewOffsetX - this.chartCtx.getPaddingLeft()) / this.chartCtx.getNodeSize();
		}

		FlowNode flow = null;
		// Inserting into a flow is only done for a single record, and only if a flow lies under
		// the drop point.
		if (toggleConnectionFlag) {
			if (records.size() != 1) {
				toggleConnectionFlag = false;
			} else {
				// hitTest tries materials first, so a drop onto a node does not insert into a
				// flow.
				ElementNode sel = hitTest((int) px, (int) py);
				if (sel instanceof FlowNode) {
					flow = (FlowNode) sel;
				}
			}
		}

		ArrayList<Integer> lots = new ArrayList<Integer>();
		boolean relayout = false;
		// Cells are used only if there is one for every new material; otherwise none are used.
		if (row >=0 && col >= 0) {
			int matNodeCount = 0;
			for (ActiveRecord record : records) {
				if (record instanceof Material) matNodeCount++;
			}
			if (matNodeCount > 0) {
				lots = findFreeCells(row, col, matNodeCount);
				// With enough cells the positions are final and only calculateLayout is needed;
				// otherwise a full relayout places the nodes.
				if (lots.size() < matNodeCount) {
					lots.clear();
				} else {
					relayout = true;
				}
			}
		}

		int groupIndex = undoManager.getGroup();
		boolean flowAdded = false;
		for (ActiveRecord record : records) {
			if (record instanceof Material) {
				MaterialNode materialNode = new MaterialNode((Material) record);
				// Cells are handed out in search order, one per material record.
				if (!lots.isEmpty()) {
					int lot = lots.remove(0).intValue();
					materialNode.setRow((lot >> 16) & 0xffff);
					materialNode.setCol(lot & 0xffff);
				}
				materialNodes.add(materialNode);
				String lotInfo = null;
				// The cell is stored as column x row for redo, but only when both are above 0, so
				// nodes in row or column 0 come back through a full relayout.
				if (materialNode.getCol() > 0 && materialNode.getRow() > 0) {
					lotInfo = materialNode.getCol() + "x" + materialNode.getRow();
				}
				// Action 0 carries the cell as redo data; undo of it is a delete.
				undoManager.addAction(new UndoManager.UserAction(0, materialNode.getMaterial().getRid(), null, lotInfo, groupIndex, false));
				// try to create flow on top but do not change the selection
				// during the process
				if (toggleConnectionFlag && flow != null) {
					// handleConnection's first argument is the source, so the old source connects
					// to the new node, and because the new node has no flows it also connects the
					// new node to the old target.
					FlowNode newFlowNode = handleConnection(getMaterialNode(flow.getFlow().getFromMaterialRid()), materialNode, flow, false);
					if (newFlowNode != null && flow == this.selectedNode) {
						flowAdded = true;
					}
				}
			} else if (record instanceof Flow) {
				Flow newFlow = (Flow) record;
				// Flow records are shown as they are; their ends must already be material nodes.
				this.flowNodes.add(new FlowNode(newFlow));
				undoManager.addAction(new UndoManager.UserAction(2, newFlow.getRid(), groupIndex));
			}
		}

		undoManager.nextGroup();
		this.playback.setModified(true);
		
		releaseScriptMutualAccess();
		
		// If the selected flow was replaced by the insertion, the selection is cleared without
		// notifying the listener.
		if (flowAdded) {
			switchSelection(null, -1);
		}
		// Cell placement needs only new extents; other cases need the layout to place the nodes.
		if (relayout) {
			calculateLayout();
			scheduleRedraw(VRO_REFRESH_WO_RELAYOUT);
		} else {
			scheduleRedraw(VRO_REFRESH_N_RELAYOUT);
		}
	}

	/**
	 * True when any asset start node is flagged active by the last layout pass.
	 */
	public boolean isActiveAssetAvailable() {
		for (int i = 0; i < this.materialNodes.size(); i++) {
			MaterialNode materialNode = this.materialNodes.get(i);
			if (materialNode.getMaterial().isAssetSegmentStartPoint() && materialNode.isActiveAssetNode()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns main-segment localizable materials in traversal order, the same set the asset lane
	 * shows minus start points.
	 */
	public ArrayList<Material> findAllAssetMaterials() {
		ArrayList<MaterialNode> assetSegmentMatNodes = new ArrayList<MaterialNode>();
		for (int i = 0; i < this.materialNodes.size(); i++) {
			MaterialNode materialNode = this.materialNodes.get(i);
			if (materialNode.isWithinMainSegment() && materialNode.getMaterial().isLocalizable()) {
				assetSegmentMatNodes.add(materialNode);
			}
		}

		sortOnSequences(assetSegmentMatNodes);

		ArrayList<Material> assetSegmentMats = new ArrayList<Material>();
		for (MaterialNode materialNode : assetSegmentMatNodes) {
			assetSegmentMats.add(materialNode.getMaterial());
		}

		return assetSegmentMats;
	}

	private void sortOnSequences(ArrayList<MaterialNode> assetSegmentMats) {
		// Stable bubble sort on sequence, in place; it moves the smaller item left on each swap.
		boolean reLoop = assetSegmentMats.size() > 1;
		while (reLoop) {
			reLoop = false;
			for (int i = 0; i < assetSegmentMats.size() - 1; i++) {
				MaterialNode m1 = assetSegmentMats.get(i);
				MaterialNode m2 = assetSegmentMats.get(i+1);
				// Only a strict greater-than swaps, so equal sequences keep their order.
				if (m1.getSequence() > m2.getSequence()) {
					assetSegmentMats.remove(i+1);
					assetSegmentMats.add(i, m2);
					reLoop = true;
				}
			}
		}
	}

	public boolean deleteSelection(boolean forced) {
		// Returns true only when deleting an asset start would also remove other nodes and forced
		// is false, so the caller can ask first; other paths return false.
		if (this.selectedNode == null) {
			return false;
		}
		if (this.selectedNode instanceof MaterialNode) {
			MaterialNode materialNode = (MaterialNode) this.selectedNode;
			// The start point cannot be deleted and nothing changes.
			if (materialNode.getMaterial().isStartPoint()) {
				// start points cannot be deleted
				return false;
			}
			ArrayList<MaterialNode> nodes2Delete = new ArrayList<MaterialNode>();
			nodes2Delete.add(materialNode);
			// Deleting an asset start removes the whole segment, found by the "asset_" plus rid
			// segment name.
			if (materialNode.getMaterial().isAssetSegmentStartPoint()) {
				// the start point of asset segment
				// we will delete all materials in the asset segment
				String segment = "asset_" + materialNode.getMaterial().getRid();
				// Members are collected before anything is removed, so later checks see the full
				// segment.
				for (int i = 0; i < this.materialNodes.size(); i++) {
					MaterialNode mn = this.materialNodes.get(i);
					if (segment.equals(mn.getMaterial().getSegment()) && !nodes2Delete.contains(mn)) {
						nodes2Delete.add(mn);
					}
				}
				// Nothing has been changed yet when confirmation is needed, so returning here is
				// side-effect free.
				if (nodes2Delete.size() > 1 && !forced) {
					return true;
				}
			}
			// All removals share one undo group, so undo restores the segment and its flows
			// together.
			acquireScriptMutualAccess();
			int groupIndex = undoManager.getGroup();
			Iterator<MaterialNode> iter = nodes2Delete.iterator();
			while (iter.hasNext()) {
				materialNode = iter.next();
				// Removed from the view list but kept in the playback with a deleted flag, which
				// is how undo finds it again.
				this.materialNodes.remove(materialNode);

				if (materialNode.getMaterial().isScreenshot()) {
					// release the bitmap for the screenshot
					materialNode.getMaterial().releaseBitmap();
				}

				// The cell is always recorded here, as column x row, so undo can put the node back
				// where it was.
				String lotInfo = materialNode.getCol() + "x" + materialNode.getRow();
				undoManager.addAction(new UndoManager.UserAction(1, materialNode.getMaterial().getRid(), null, lotInfo, groupIndex, false));

				// mark material as deleted
				Material material = materialNode.getMaterial();
				material.setDeleted(true);

				// remove the flow nodes related to the material node
				for (int index = this.flowNodes.size() - 1; index >= 0; index--) {
					// The list is walked backward so removing by index does not skip the next
					// flow.
					FlowNode flowNode = this.flowNodes.get(index);
					boolean srcMatch = flowNode.getFlow().getFromMaterialRid().equals(material.getRid());
					boolean tgtMatch = flowNode.getFlow().getToMaterialRid().equals(material.getRid());
					if (srcMatch || tgtMatch) {
						this.flowNodes.remove(index);
						flowNode.getFlow().setDeleted(true);
						undoManager.addAction(new UndoManager.UserAction(3, flowNode.getFlow().getRid(), groupIndex));
					}
				}
			}
			// One group covers the nodes and all their flows.
			undoManager.nextGroup();
			
			releaseScriptMutualAccess();
		} else if (this.selectedNode instanceof FlowNode) {
			acquireScriptMutualAccess();
			
			FlowNode flowNode = (FlowNode) this.selectedNode;
			// Deleting a flow leaves both its end nodes in place.
			this.flowNodes.remove(flowNode);

			flowNode.getFlow().setDeleted(true);
			undoManager.addAction(new UndoManager.UserAction(3, flowNode.getFlow().getRid(), undoManager.getGroup()));
			undoManager.nextGroup();
			
			releaseScriptMutualAccess();
		}
		// Selection is cleared with reason 0 after the permit is released, since switchSelection
		// takes its own permit.
		switchSelection(null, 0);
		this.playback.setModified(true);
		scheduleRedraw(VRO_REFRESH_WO_RELAYOUT);
		return false;
	}

	/**
	 * Reverts the last undo group by applying the inverse of each action, then lets afterUndoRedo
	 * choose what to show and select.
	 */
	public void performUndo() {
		ArrayList<UndoManager.UserAction> actions = undoManager.undo();
		if (actions.isEmpty()) {
			return;
		}
		acquireScriptMutualAccess();
		MaterialNode lastMatNode = null;
		FlowNode lastFlowNode = null;
		boolean relayout = false;
		boolean resetSelection = false;
		for (UndoManager.UserAction action : actions) {
			// undoing an action performs its inverse
			int act;
			String data;
			// Add and delete swap roles, re-adding a material uses its stored cell, and
			// modifications go back to the before-state in fromData; swap is its own inverse.
			switch (action.getAct()) {
			case 0:
				act = 1;
				data = null;
				break;
			case 1:
				act = 0;
				data = action.getToData();
				break;
			case 2:
				act = 3;
				data = null;
				break;
			case 3:
				act = 2;
				data = null;
				break;
			case 4:
				act = 4;
				data = action.getFromData();
				break;
			case 5:
				act = 5;
				data = action.getFromData();
				break;
			case 6:
				act = 6;
				data = null;
				break;
			default:
				act = -1;
				data = null;
			}
			UndoRedoActResult undoRedoActResult = performUndoRedoAction(act, action, data);
			if (undoRedoActResult != null) {
				relayout |= undoRedoActResult.isRelayout();
				resetSelection |= undoRedoActResult.isResetSelection();
				// The first node and the first flow touched are kept for selection and scrolling.
				if (undoRedoActResult.isNode()) {
					if (lastMatNode == null) lastMatNode = undoRedoActResult.getNode();
				} else {
					if (lastFlowNode == null) lastFlowNode = undoRedoActResult.getFlow();
				}
			}
		}
		this.playback.setModified(true);
		
		// afterUndoRedo runs after release because it may select, which takes a permit.
		releaseScriptMutualAccess();

		afterUndoRedo(lastMatNode, lastFlowNode, relayout, resetSelection);
	}

	/**
	 * Replays the next undone group with the same action codes, then shows and selects as undo
	 * does.
	 */
	public void performRedo() {
		ArrayList<UndoManager.UserAction> actions = undoManager.redo();
		if (actions.isEmpty()) {
			return;
		}
		acquireScriptMutualAccess();
		MaterialNode lastMatNode = null;
		FlowNode lastFlowNode = null;
		boolean relayout = false;
		boolean resetSelection = false;
		for (UndoManager.UserAction action : actions) {
			String data = null;
			// Redo replays the same action; data changes use the new state in toData, an added node its lot.
			if (action.getAct() == 0 || action.getAct() == 4 || action.getAct() == 5) {
				// Redo of an added material uses its stored cell, and redo of a modification uses
				// the after-state in toData.
				data = action.getToData();
			}
			UndoRedoActResult undoRedoActResult = performUndoRedoAction(action.getAct(), action, data);
			if (undoRedoActResult != null) {
				relayout |= undoRedoActResult.isRelayout();
				resetSelection |= undoRedoActResult.isResetSelection();
				if (undoRedoActResult.isNode()) {
					if (lastMatNode == null) lastMatNode = undoRedoActResult.getNode();
				} else {
					if (lastFlowNode == null) lastFlowNode = undoRedoActResult.getFlow();
				}
			}
		}
		this.playback.setModified(true);
		
		releaseScriptMutualAccess();

		afterUndoRedo(lastMatNode, lastFlowNode, relayout, resetSelection);
	}

	/**
	 * Makes the element touched by undo or redo visible and selected: a node, or the source node
	 * of a flow; it turns on the view bits its segment needs and then relayouts, or scrolls to it.
	 */
	private void afterUndoRedo(MaterialNode lastNode, FlowNode lastFlow, boolean relayout, boolean resetSelection) {
		MaterialNode materialNode = null;
		// A flow alone is shown through its source node, since flows have no position of their
		// own.
		if (lastNode == null && lastFlow != null) {
			materialNode = getMaterialNode(lastFlow.getFlow().getFromMaterialRid());
		} else {
			materialNode = lastNode;
		}
		if (materialNode != null) {
			// Main and isolated nodes need the flow chart bit.
			if (materialNode.isWithinMainSegment() || materialNode.isWithinIsolatedSegment()) {
				if (!isFlowChartVisible()) {
					viewMode |= 1;
					relayout = true;
				}
			} else if (materialNode.isWithinAssetSegment()) {
				// Nodes of the active asset need bit 2 or 4; other asset nodes need bit 4.
				if (materialNode.getMaterial().getSegment().equals(activeAssetSegment)) {
					if (!isActiveAssetVisible() && !isAllAssetVisible()) {
						viewMode |= 2;    // if the associated config set was previously hidden, bring it back
						relayout = true;
					}
				} else {
					if (!isAllAssetVisible()) {
						viewMode |= 4;      // if all asset view mode was turned off, bring it back
						relayout = true;
					}
				}
			}
			ElementNode newSelection = null;
			// A deleted node is not selected; the flow is chosen instead if it still exists.
			if (lastNode == null || lastNode.getMaterial().isDeleted()) {
				if (lastFlow != null && !lastFlow.getFlow().isDeleted()) {
					newSelection = lastFlow;
				}
			} else {
				newSelection = lastNode;
			}
			// When nothing new can be selected but the old selection was removed, selection still
			// goes to null.
			if (newSelection != null || resetSelection) {
				switchSelection(newSelection, 3);
			}
		}
		// node2BeVisible makes calculateLayout scroll to the node once the relayout has placed it.
		if (relayout) {
			this.node2BeVisible = materialNode;
			// there will be relayout followed by repaint
			scheduleRedraw(VRO_REFRESH_N_RELAYOUT);
		} else {
			// there will be repaint only
			calculateLayout();
			initDisplayBounds(materialNode);
			// scrollTo schedules its own redraw when it moves the view, so a second one is needed
			// only when it does not.
			if (scrollTo(materialNode.getRcDisplay())) {
				// there will be view offset change
			} else {
				scheduleRedraw(VRO_REFRESH_WO_RELAYOUT);
			}
		}
	}

	/**
	 * Applies one action code; act 0 re-adds a material and reports whether it still needs layout,
	 * while the other codes report that no relayout is needed.
	 */
	private UndoRedoActResult performUndoRedoAction(int act, UndoManager.UserAction action, String data) {
		UndoRedoActResult undoRedoActResult = null;
		// Starts true so a re-added material without a usable cell waits for a full relayout.
		boolean relayout = true;
		boolean resetSelection = false;
		switch (act) {
		case 0:
			Material material = null;
			// Materials are restored from the playback's own list, where deletion only set a flag.
			Iterator<Material> iterator = this.playback.getMaterials().iterator();
			while (iterator.hasNext()) {
				Material m = iterator.next();
				if (m.getRid().equals(action.getRid())) {
					material = m;
					material.setDeleted(false);
					break;
				}
			}
			if (material != null) {
				MaterialNode materialNode = new MaterialNode(material);
				this.materialNodes.add(materialNode);
				// data holds column x row, for example "3x2" gives column 3 and row 2; a missing
				// or leading separator skips placement.
				int point = data == null ? -1 : data.indexOf("x");
				if (point > 0) {
					int col = Integer.parseInt(data.substring(0, point));
					int row = Integer.parseInt(data.substring(point + 1));
					// The old cell is reused only if it is still free, else the layout places the
					// node.
					if (this.isFreeLot(row, col)) {
						materialNode.setRow(row);
						materialNode.setCol(col);
						relayout = false;
					}
				}
				undoRedoActResult = new UndoRedoActResult(materialNode, relayout);
			} else {
				Log.d("PlaybackEditor", "Unable to find the node with rid=" + action.getRid());
			}
			break;
		case 1:
			MaterialNode materialNode = null;
			for (int mnIndex = 0; mnIndex < this.materialNodes.size(); mnIndex++) {
				materialNode = this.materialNodes.get(mnIndex);
				if (materialNode.getMaterial().getRid().equals(action.getRid())) {
					// If the removed node was selected, the caller must clear the selection.
					resetSelection = this.selectedNode == materialNode;
					materialNodes.remove(mnIndex);
					materialNode.getMaterial().setDeleted(true);
					if (materialNode.getMaterial().isScreenshot()) {
						// release the bitmap for the screenshot
						materialNode.getMaterial().releaseBitmap();
					}
					break;
				}
				materialNode = null;
			}
			if (materialNode != null) {
				undoRedoActResult = new UndoRedoActResult(materialNode, false);
			} else {
				Log.d("PlaybackEditor", "Failed to delete the node with rid=" + action.getRid());
			}
			break;
		case 2:
			Flow flow = null;
			Iterator<Flow> iterator2 = this.playback.getFlows().iterator();
			while (iterator2.hasNext()) {
				Flow f = iterator2.next();
				if (f.getRid().equals(action.getRid())) {
					flow = f;
					flow.setDeleted(false);
					break;
				}
			}
			if (flow != null) {
				FlowNode flowNode = new FlowNode(flow);
				this.flowNodes.add(flowNode);
				undoRedoActResult = new UndoRedoActResult(flowNode, false);
			} else {
				Log.d("PlaybackEditor", "Unable to find the flow with rid=" + action.getRid());
			}
			break;
		case 3:
			FlowNode flowNode = null;
			for (int fnIndex = 0; fnIndex < this.flowNodes.size(); fnIndex++) {
				flowNode = this.flowNodes.get(fnIndex);
				if (flowNode.getFlow().getRid().equals(action.getRid())) {
					resetSelection = this.selectedNode == flowNode;
					this.flowNodes.remove(fnIndex);
					flowNode.getFlow().setDeleted(true);
					break;
				}
				flowNode = null;
			}
			if (flowNode != null) {
				undoRedoActResult = new UndoRedoActResult(flowNode, false);
			} else {
				Log.d("PlaybackEditor", "Failed to delete the flow with rid=" + action.getRid());
			}
			break;
		case 4:
			String rid = action.getRid();
			for (int index = 0; index < this.materialNodes.size(); index++) {
				materialNode = materialNodes.get(index);
				if (materialNode.getMaterial().getRid().equals(rid)) {
					// The node's material is rebuilt from the serialized state; the bitmap is
					// released so a changed screenshot is reloaded.
					materialNode.getMaterial().deserialize(data);
					// Released after deserializing so the next draw loads the image that matches
					// the restored content.
					materialNode.getMaterial().releaseBitmap();
					undoRedoActResult = new UndoRedoActResult(materialNode, false);
					break;
				}
			}
			break;
		case 5:
			rid = action.getRid();
			for (int index = 0; index < this.flowNodes.size(); index++) {
				flowNode = flowNodes.get(index);
				if (flowNode.getFlow().getRid().equals(rid)) {
					flowNode.getFlow().deserialize(data);
					undoRedoActResult = new UndoRedoActResult(flowNode, false);
					break;
				}
			}
			break;
		case 6:
			// Swap data holds the two material rids; swapping again restores both contents without
			// a new undo entry.
			MaterialNode srcNode = getMaterialNode(action.getFromData());
			MaterialNode tgtNode = getMaterialNode(action.getToData());
			handleSwap(srcNode.getMaterial(), tgtNode.getMaterial(), false);
			undoRedoActResult = new UndoRedoActResult(srcNode, false);
			break;
		}
		if (undoRedoActResult != null) {
			undoRedoActResult.setResetSelection(resetSelection);
		}
		return undoRedoActResult;
	}

	// A group of nodes to be placed together, with its preferred direction and start position.
	private static class NodeGroup {
		/**
		 * Node where the group starts; null for groups only used to probe free space.
		 */
		public MaterialNode startNode;
		/**
		 * Horizontal lean: -1 left, 1 right, 0 unknown, 2 both.
		 */
		public int direction;
		/**
		 * The comment on this field lists the same values as direction, but vertically.
		 */
		public int verticalDirection; // -1 for above, 0 for horizontal or unknown, 1 for below, 2 for mixed
		/**
		 * Row chosen for a U-turn branch after probing, or -1 for no preference.
		 */
		public int preferRow;
		/**
		 * Score used to order candidate positions, 0 to 2.
		 */
		public int value;
		/**
		 * Number of nodes the group needs room for, as counted by _tryGroupNodes.
		 */
		public int nodes;
		/**
		 * Starts at 1 and grows when a second unvisited branch is found; more than one skips the
		 * position search.
		 */
		public int branches;
		
		/**
		 * Cell where the group would start; findAvailableSlots may shift startCol.
		 */
		public int startRow;
		public int startCol;
		
		/**
		 * Probe with no direction, used by tryGroupNodes before directions are measured.
		 */
		public NodeGroup(MaterialNode startNd) {
			this(startNd, 0, 0, 0, 0);
		}
		/**
		 * The third int argument becomes startRow, not preferRow; preferRow starts at -1.
		 */
		public NodeGroup(MaterialNode startNd, int direction, int vertDir, int preferRow,
						 int preferCol) {
			this.startNode = startNd;
			this.branches = 1;
			this.preferRow = -1;
			this.direction = direction;
			this.verticalDirection = vertDir;
			
			this.startRow = preferRow;
			this.startCol = preferCol;
		}
	}

	private int getMaxRow_() {
		// Returns the largest in-use row count over all columns, which is the first row below
		// every placed node.
		int maxRow = 0;
		for (int i = 0; i < this.rowMax.length; i++) {
			if (this.rowMax[i] > maxRow) {
				maxRow = this.rowMax[i];
			}
		}
		return maxRow;
	}

	private void refreshViewNow(boolean layoutAll) {
		// Re-walks the graph from the start node: it resets per-pass state, assigns segments and
		// branch numbers, and with layoutAll also assigns rows and columns, visibility and
		// sequences and then sorts flows and computes extents; with no material nodes it does
		// nothing.
		if (this.materialNodes.isEmpty())
			return;

		int i;
		// Reset the traversal state of every material node.
		for (i = 0; i < this.materialNodes.size(); i++) {
			// Every pass clears visited flags and segments, so traversal and markAssetNodes assign
			// segment membership from scratch.
			MaterialNode node = this.materialNodes.get(i);

			node.setVisited(false);
			node.setUTurnAtCol(-1);
			node.setBranchNo(0);
			node.getMaterial().setSegment(null);
			// A full layout also hides every node and clears its cell; traversal restores those
			// that should be shown.
			if (layoutAll) {
				node.setVisible(false);
				node.setRow(-1);
				node.setCol(-1);
			}
		}
		
		if (layoutAll) {
			// Resets to the lower row width; assignNodeLocation widens it again as nodes are
			// placed.
			this.maxNodesPerRow = 10;
			
			// Column fill counts start at zero so placement begins at the top.
			for (i = 0; i < this.rowMax.length; i++) {
				this.rowMax[i] = 0;
			}
			
			for (i = 0; i < this.flowNodes.size(); i++) {
				FlowNode node = this.flowNodes.get(i);

				node.setVisible(false);
				// Flows not reached by the traversal keep the largest sequence, so sortFlows puts
				// them last.
				node.setSequence(Integer.MAX_VALUE);
			}
		}

		// Sequences restart each pass, so they reflect the current graph.
		this.flowSequence = 0;
		this.nodeSequence = 0;

		// Traversal the main branch first.
		traversal(getStartPointNode(), "main", layoutAll, 0, 0);

		// Asset chains are named here, before isolated nodes are collected, so their members are
		// not taken as isolated.
		ArrayList<MaterialNode> assetStartPoints = getAssetSegmentStartPointNodes();
		// Each asset start's extra text is evaluated as a boolean to decide whether it is the
		// active asset; if several are active, the last one in list order sets activeAssetSegment.
		ScriptXRuntime rt = new ScriptXRuntime(this.context);
		
		// Mark the asset nodes reached from each asset start point.
		for (MaterialNode node : assetStartPoints) {
			node.setActiveAssetNode(rt.parseEvaluateBoolean(node.getMaterial().getExtra()));
			markAssetNodes(node, "asset_" + node.getMaterial().getRid());
			
			if (node.isActiveAssetNode())
				this.activeAssetSegment = node.getMaterial().getSegment();
		}

		// Isolated roots are walked after the main branch and placed below the rows already used.
		ArrayList<MaterialNode> isolatedNodes = getIsolatedMaterialNodes();
		
		// Traversal isolated branches.
		for (MaterialNode node : isolatedNodes) {
			// Each isolated root starts below everything placed so far.
			int row = 0;
			
			if (layoutAll)
				row = getMaxRow_();

			// Sequence numbers restart for each isolated root.
			this.nodeSequence = 0;
			traversal(node, "isolated", layoutAll, 0, row);
		}

		if (layoutAll) {
			int gap = 0;
			
			// With no isolated nodes in an edit mode, one empty row is left between the flow chart
			// and the asset lanes.
			if (isFlowChartVisible() && isolatedNodes.isEmpty() && isEditingPlayback()) {
				// Keep an empty lane between the main lane and the asset lanes.
				gap = 1;
			}
			
			// Leave a space column as separator
			this.separatorIndex = getMaxRow_() + gap;
			
			// Asset chains start one row below the lane at separatorIndex; each visible chain
			// pushes the next one below it.
			int traversalRow = layoutAll ? 1 + this.separatorIndex : 1;
			
			// Visible asset chains are laid out in list order of their start nodes.
			for (MaterialNode node : assetStartPoints) {
				this.nodeSequence = 0;
				
				String segment = "asset_" + node.getMaterial().getRid();
				
				traversal(node, segment, layoutAll, 0, traversalRow);
				
				// A hidden asset chain takes no rows, so the next one starts where it would have.
				if (node.isVisible())
					traversalRow = layoutAll ? getMaxRow_() : 0;
			}
		}

		if (layoutAll) {
			// Layout is computed horizontally and then rotated for vertical orientation.
			if (this.chartCtx.isLayoutOrientationVertical()) {
				for (i = 0; i < this.materialNodes.size(); i++) {
					this.materialNodes.get(i).rotate();
				}
			}
			
			// Flows are ordered by traversal sequence and their visibility is set from their end
			// nodes before the extents are computed.
			sortFlows();

			// calculateLayout also runs any pending scroll to node2BeVisible.
			calculateLayout();
		}
	}

	/**
	 * Computes maxScrRow and maxScrCol from visible nodes, widened to fit the asset lane and its
	 * virtual nodes, bounds the offsets, and scrolls to a pending node.
	 */
	private void calculateLayout() {
		this.maxScrRow = 0;
		this.maxScrCol = 0;

		// Hidden nodes do not widen the chart, even if they still hold cells.
		for (int i = 0; i < this.materialNodes.size(); i++) {
			MaterialNode node = this.materialNodes.get(i);
			
			if (node.isVisible()) {
				if (node.getRow() > this.maxScrRow) {
					this.maxScrRow = node.getRow();
				}

				if (node.getCol() > this.maxScrCol) {
					this.maxScrCol = node.getCol();
				}
			}
		}

		// Reserve room for the asset lanes.
		if (isAnyAssetVisible()) {
			// The separator lane must fit even when no node lies beyond it.
			if (this.chartCtx.isLayoutOrientationVertical()) {
				if (this.maxScrCol < this.separatorIndex)
					this.maxScrCol = this.separatorIndex;
			}
			else {
				if (this.maxScrRow < this.separatorIndex)
					this.maxScrRow = this.separatorIndex;
			}
			
			// The lane holds one virtual node per main-segment localizable or start-point
			// material, so its length can exceed the placed columns.
			if (isEditingPlayback()) {
				int length = 0;
				
				// This count uses the same rule drawPlaybackChart uses to build the lane.
				for (int i = 0; i < this.materialNodes.size(); i++) {
					MaterialNode node = this.materialNodes.get(i);
					
					if (node.isWithinMainSegment() &&
						(node.getMaterial().isLocalizable() || node.getMaterial().isStartPoint())) {
						length ++;
					}
				}
				
				if (this.chartCtx.isLayoutOrientationVertical()) {
					if (length > this.maxScrRow)
						this.maxScrRow = length;
				}
				else {
					if (length > this.maxScrCol)
						this.maxScrCol = length;
				}
			}
		}

		// Bounding runs before the pending scroll so scrollTo starts from valid offsets.
		clipView();
		
		// The pending node is scrolled to once and then cleared.
		if (this.node2BeVisible != null) {
			initDisplayBounds(this.node2BeVisible);

			Rect rc = this.node2BeVisible.getRcDisplay();
			this.node2BeVisible = null;

			scrollTo(rc);
		}
	}

	/*
	 * Maps a given material node to display area according the given offset. Equally space is used
	 * between material node bounds.
	 */
	private void initDisplayBounds(MaterialNode node) {
		// Uses the same formula as drawPlaybackChart, for example column 2, row 1, offsetX -50,
		// node size 100, paddings 10 and 20 give left -50 + 200 + 10 + 20 = 180.
		int x = node.getCol();
		int y = node.getRow();

		int left = this.viewOffsetX + (x * this.chartCtx.getNodeSize()) +
			this.chartCtx.getPaddingLeft() + this.chartCtx.getNodePadding();
		int top = this.viewOffsetY + (y * this.chartCtx.getNodeSize()) +
			this.chartCtx.getPaddingTop() + this.chartCtx.getNodePadding();
		int right = left + this.chartCtx.getNodeBodySize();
		int bottom = top + this.chartCtx.getNodeBodySize();

		node.setRcDisplay(new Rect(left, top, right, bottom));
	}

	private void markMainBranchNodes(MaterialNode node) {
		// Walks the lowest-condition flow from the start setting branch number 1; it stops at a
		// node already marked, so loops end.
		if (node == null || node.getBranchNo() >= 1)
			return;
		
		node.setBranchNo(1);
		
		// getConnections sorted by condition, so the first flow is the lowest condition, normally
		// the main one.
		ArrayList<FlowNode> connections = getConnections(node, true);
		
		// A dangling target gives null, which the first check stops on.
		if (!connections.isEmpty())
			markMainBranchNodes(getMaterialNode(connections.get(0).getFlow().getToMaterialRid()));
	}
	
	// Get flows start at the given node. Flows are sorted by the flow condition in ascending order.
	// Repeated sorting is used for few flows.
	private ArrayList<FlowNode> getConnections(MaterialNode node, boolean order) {
		// Returns the flows leaving the node in list order, and with order set sorts them by
		// condition ascending using a stable bubble sort.
		String rid = node.getMaterial().getRid();
		ArrayList<FlowNode> nodes = new ArrayList<FlowNode>();

		for (int i = 0; i < this.flowNodes.size(); i++) {
			FlowNode fnd = this.flowNodes.get(i);

			if (fnd.getFlow().getFromMaterialRid().equals(rid)) {
				nodes.add(fnd);
			}
		}
	
		// Stable sorting keeps list order for equal conditions, which the traversal depends on for
		// placement.
		if (order) {
			// Sort flow by flow conditions
			boolean needSort = (nodes.size() > 1);
			
			while (needSort) {
				needSort  = false;
				
				int i = 0;
				while (i < nodes.size() - 1) {
					FlowNode node0 = nodes.get(i);
					FlowNode node1 = nodes.get(i + 1);
					
					int cond0 = node0.getFlow().getCondition();
					int cond1 = node1.getFlow().getCondition();
					
					// Only a strict greater-than swaps, so equal conditions keep their order.
					if (cond0 > cond1) {
						nodes.remove(i + 1);
						nodes.add(i, node1);
						
						needSort = true;
					}
					
					i ++;
				}
			}
		}

		return nodes;
	}
	
	/*
	 * Places the node in column x: at the preferred row y if that lot is free, otherwise at the
	 * first row in use count of the column, but not above row a.
	 */
	private void assignNodeLocation(MaterialNode node, int x, int a, int y) {
		// rowMax[x] is the first unused row of column x; x must be in 0 to 254 because rowMax has
		// 255 entries.
		int b = this.rowMax[x];

		// A free preferred row wins; otherwise the node goes to the first unused row of the
		// column, but not above a, for example rowMax[x] 3, a 0 and no preferred row give row 3.
		if (y >= 0 && isFreeLot(y, x)) {
			a = y;
		}
		else if (b >= a) {
			a = b;
		}
		
		node.setRow(a);
		node.setCol(x);
		
		// Rows up to the located node are now in use in this column.
		if (a >= this.rowMax[x]) {
			// Placing at or below the fill line moves it; a node placed in a free gap above, for
			// example row 1 with fill 3, leaves it at 3.
			this.rowMax[x] = a + 1;
		}
		
		// Widen the row, up to 12 columns.
		if (x + 1 > this.maxNodesPerRow && this.maxNodesPerRow < 12) {
			// The row width grows with the rightmost column used, but not past 12.
			this.maxNodesPerRow = x + 1;
		}
	}

	/*
	 * Mark the given node and the nodes following it one by one as one asset and assign them the
	 * given asset segment name. Stops where a node has more or less than one reachable node.
	 */
	private void markAssetNodes(MaterialNode node, String segmentName) {
		// Names the start node's segment and then follows single successors, giving them the same
		// name and the start's active flag, until a node has zero or several successors or already
		// carries the name.
		node.getMaterial().setSegment(segmentName);
		
		ArrayList<MaterialNode> next = getReachableMaterialNodes(node);
		
		// A successor is followed only when it is the only one, so a branch ends the chain.
		MaterialNode nd = (next.size() == 1) ? next.get(0) : null;
		
		// Stopping at a node that already has this name keeps a looping chain from running
		// forever.
		while (nd != null &&
			   !segmentName.equals(nd.getMaterial().getSegment())) {
			nd.setActiveAssetNode(node.isActiveAssetNode());
			nd.getMaterial().setSegment(segmentName);

			next = getReachableMaterialNodes(nd);			

			nd = (next.size() == 1) ? next.get(0) : null;
		}
	}

	/*
	 * Traverses the flow from the given start node, then traverses each queued U-turn branch.
	 * Returns the number of queued branches traversed.
	 */
	private int traversal(MaterialNode startNode, String segmentName,
			boolean layoutAll, int startCol, int startRow) {

		// Branch 1 is set along the lowest-condition path first, so the recursive walk can keep
		// later branches from running into the main path.
		markMainBranchNodes(startNode);

		// Start points of branches that turn back at the row edge.
		ArrayList<MaterialNode> branchNodes = new ArrayList<MaterialNode>();

		// The first walk starts at the given cell going right; flows that run off the row are
		// queued in branchNodes.
		traversal(startNode, segmentName, layoutAll, 1, startCol, startRow, -1, 1, branchNodes);

		int total = 0;

		// Queued branches are taken in order; walking one may queue more, which are handled in the
		// same loop.
		while (!branchNodes.isEmpty()) {
			MaterialNode nd = branchNodes.remove(0);

			// Measures the branch's group from the U-turn row and column to see which way it
			// leans.
			NodeGroup ng = tryGroupNodes(nd, nd.getUTurnAtRow(), nd.getUTurnAtCol());
			
			// A branch turned at a column above 0 runs left from there; one turned at column 0
			// runs right.
			ng.direction = (nd.getUTurnAtCol() > 0) ? -1 : 1;
			
			// Prefer a row next to the U-turn row, on the side the group leans to.
			if (ng.branches <= 1) {
				// For a single branch, the row next to the U-turn row is tried on the side the
				// group leans to first, then the other side, and the first row with room becomes
				// preferRow.
				int[] preferRows = new int[2];
				
				// A downward lean tries the row below first; anything else tries above first.
				if (ng.verticalDirection == 1) {
					preferRows[0] = nd.getUTurnAtRow() + 1;
					preferRows[1] = nd.getUTurnAtRow() - 1;
				}
				else {
					preferRows[0] = nd.getUTurnAtRow() - 1;
					preferRows[1] = nd.getUTurnAtRow() + 1;
				}

				// findAvailableSlots with weight 0 needs the full run of free cells.
				for (int j = 0; j < preferRows.length; j ++) {
					ng.startRow = preferRows[j];
					
					if (findAvailableSlots(ng, 0)) {
						ng.preferRow = ng.startRow;
						break;
					}
				}
			}
			
			// The branch continues at the U-turn column, not above the current bottom row,
			// preferring the row found above.
			traversal(nd, segmentName, layoutAll, nd.getBranchNo(), nd.getUTurnAtCol(),
					  getMaxRow_(), ng.preferRow, ng.direction, branchNodes);
			
			total ++;
		}
		
		return total;
	}
	
	/*
	 * Visits the given node, places it on the grid when laying out, and follows its flows. Flows
	 * that run off the row edge are queued in branchOut to be traversed later.
	 */
	private void traversal(MaterialNode startNode, String segmentName,
			boolean layoutAll, int branchNumber, int startCol, int maxRow, int preferStartRow,
			int startDirection, ArrayList<MaterialNode> branchOut) {
		// The visited guard makes each node placed once per pass, so cycles end.
		if (startNode.isVisited())
			return;

		// The node takes the segment and branch number of the walk that reaches it first.
		startNode.setVisited(true);
		startNode.getMaterial().setSegment(segmentName);
		startNode.setBranchNo(branchNumber);

		// Visibility and placement happen only for a full layout; otherwise only segments and
		// branch numbers are refreshed.
		if (layoutAll) {
			// Visibility by segment: main nodes follow the flow chart bit, isolated nodes also
			// need an edit mode, asset nodes follow isAssetNodeVisible.
			if (startNode.isWithinMainSegment()) {
				startNode.setVisible(isFlowChartVisible());
			}
			// In view mode, hide isolated segment.
			else if (startNode.isWithinIsolatedSegment()) {
				// Isolated nodes are hidden while reviewing.
				startNode.setVisible(isEditingPlayback() && isFlowChartVisible());
			}
			else if (startNode.isWithinAssetSegment()) {
				// The active flag set by markAssetNodes decides visibility in active-asset mode.
				startNode.setVisible(isAssetNodeVisible(startNode.isActiveAssetNode()));
			}

			// Hidden nodes get no cell and leave the grid free for others.
			if (startNode.isVisible()) {
				// Only visible nodes get a location on the grid.
				assignNodeLocation(startNode, startCol, maxRow, preferStartRow);
			}

			// Nodes off the main branch are ordered after the main branch nodes.
			int order = (startNode.getBranchNo() == 1) ? 0 : 200;
			
			// Main-branch nodes get 0 upward and others 200 upward from a counter shared within
			// the segment, for example the fifth node visited, if off the main branch, gets 204.
			startNode.setSequence(order + this.nodeSequence ++);
		}
		
		boolean isFirstBranch = true;
		
		ArrayList<FlowNode> connections = getConnections(startNode, true);
		
		// Flows are handled in condition order, so the lowest condition continues the row and the
		// rest branch off.
		for (FlowNode fnd : connections) {
			int x = startCol;
			int y = preferStartRow;
			int row = maxRow;
			
			int dir = startDirection;
			
			// Target node of the flow.
			MaterialNode nd = getMaterialNode(fnd.getFlow().getToMaterialRid());

			// Column to turn back at; a negative value means the target is traversed directly.
			int underTurnX = -1;

			if (layoutAll && startNode.isVisible()) {
				// Flow sequences follow visit order, which sortFlows uses.
				fnd.setSequence(this.flowSequence ++);

				// A node at the edge it is heading to gives its target the next column past the
				// edge, which the U-turn check below then catches.
				if ((startDirection == -1 && startNode.getCol() <= 0) ||
					(startDirection == 1 && startNode.getCol() >= this.maxNodesPerRow)) {

					// The node is at the edge of the row; step past it.
					x += startDirection;
				}
				else {
					// Collect local node group
					NodeGroup ng = tryGroupNodes(nd, startNode.getRow(), startNode.getCol());

					boolean found = false;

					/*
					 * Try candidate start positions around the node, weighted by how well they
					 * match the directions of the group.
					 */
					if (ng.branches <= 1) {
						// For a single-branch group, up to six start cells are tried: above and
						// below only for later flows, and on this row on both sides.
						ArrayList<NodeGroup> groups = new ArrayList<NodeGroup>();
						int total = this.maxNodesPerRow;

						if (!isFirstBranch) {
							groups.add(new NodeGroup(nd, startDirection, -1, startNode.getRow() - 1, startNode.getCol()));
							groups.add(new NodeGroup(nd, (-1) * startDirection, -1, startNode.getRow() - 1, startNode.getCol()));
						}

						// Distance to the row edge in the current direction.
						int quarter = (startDirection == -1) ?
							startNode.getCol() : total - startNode.getCol() - 1;

						// Try the current direction first when the node is nearer the edge it heads to.
						if (quarter < total - quarter - 1) {
							// The side nearer the row edge in the current direction is tried
							// first, for example width 10, rightward, column 7 gives distance 2,
							// less than 7, so rightward comes first.
							groups.add(new NodeGroup(nd, startDirection, 0, 
									   startNode.getRow(), startNode.getCol() + startDirection));
							groups.add(new NodeGroup(nd, (-1) * startDirection, 0, 
									   startNode.getRow(), startNode.getCol() - startDirection));
						}
						else {
							groups.add(new NodeGroup(nd, (-1) * startDirection, 0, startNode.getRow(), startNode.getCol() - startDirection));
							groups.add(new NodeGroup(nd, startDirection, 0, startNode.getRow(),
								startNode.getCol() + startDirection));
						}

						if (!isFirstBranch) {
							groups.add(new NodeGroup(nd, startDirection, 1, startNode.getRow() + 1, startNode.getCol()));
							groups.add(new NodeGroup(nd, (-1) * startDirection, 1, startNode.getRow() + 1, startNode.getCol()));
						}
						
						// Candidates pointing the way the group already leans get a point.
						if (ng.direction == 1 || ng.direction == -1) {
							for (NodeGroup group : groups) {
								if (group.direction == ng.direction)
									group.value ++;
							}
						}
						
						// Candidates on this row or on the side the group leans to get a point.
						if (ng.verticalDirection == 1 || ng.verticalDirection == -1) {
							for (NodeGroup group : groups) {
								if (group.verticalDirection == 0 ||
									group.verticalDirection == ng.verticalDirection) {
									group.value ++;
								}
							}
						}
						
						ArrayList<NodeGroup> allGroups = new ArrayList<NodeGroup>();
						
						// Candidates are tried from score 2 down to 0, keeping their insertion
						// order within a score.
						for (int weight = 2; weight >= 0; weight --) {
							for (NodeGroup group : groups) {
								if (group.value == weight) {
									allGroups.add(group);
								}
							}
						}
						
						groups.clear();
						// Each probe needs room for the whole group, allowing a shortfall of one
						// cell.
						for (NodeGroup group : allGroups) {
							group.nodes = ng.nodes;
							
							if (findAvailableSlots(group, 1)) {
								ng = group;
								
								dir = ng.direction;
								y = ng.startRow;
								x = ng.startCol;
								
								found = true;
								break;
							}
						}
					}

					if (!found) {
						/*
						 * No candidate fits: continue on the current row for the first flow,
						 * otherwise look for room on either side or move to a new row.
						 */
						if (isFirstBranch) {
							// On current line
							x += dir;
						}
						else {
							// Without a fitting candidate, a later flow looks for two thirds of
							// the row width free on either side, for example width 10 needs 6 free
							// cells.
							int width = this.maxNodesPerRow * 2 / 3;							
							NodeGroup group = new NodeGroup(null, dir, 0, startNode.getRow(), startNode.getCol() + dir);
							group.nodes = width;
							
							boolean succ = false;						
							
							// The current direction is tried first, then the opposite one, which
							// also turns the walk around.
							if (findAvailableSlots(group, 0)) {
								x = startNode.getCol() + dir;

								succ = true;
							}
							else {
								// The opposite side is probed with the direction reversed.
								group = new NodeGroup(null, (-1) * dir, 0, startNode.getRow(), startNode.getCol() - dir);
								group.nodes = width;
								
								if (findAvailableSlots(group, 0)) {
									x = startNode.getCol() - dir;
									dir = (-1) * dir;

									succ = true;
								}
							}
								
							if (!succ) {
								// No room on either side: stay in this column on a new row.
								x = startNode.getCol();

								// Cells left ahead in the current direction, for example width 10,
								// rightward from column 7 gives 3.
								int left = (dir == -1) ?
									startNode.getCol() + 1 : this.maxNodesPerRow - x;

								// Reverse the direction when few columns remain ahead.
								if (left < this.maxNodesPerRow / 2) {
									// Fewer than half the width ahead turns the walk around.
									dir = (-1) * dir;
								}
								
								// Continue below the rows in use.
								row = getMaxRow_();
							}
						}
					}
				}

				// Outside asset segments, a flow running off the row edge is queued as a U-turn branch.
				if (!startNode.isWithinAssetSegment()) {
					// Leftward, a target past column 0 is queued as a U-turn at column 0, and one
					// at exactly column 0 only if the target itself has several outgoing flows.
					if (dir == -1) {
						if (x >= 0) {
							if (x == 0) {
								if (getConnections(nd, false).size() > 1) {
									underTurnX = 0;
								}
							}
						}
						else {
							underTurnX = 0;
						}
					}
					else if (x >= this.maxNodesPerRow) {
						// Rightward past the row width, the target is queued to turn at the last
						// column only when the node has a single outgoing flow; otherwise it is
						// walked directly past the edge.
						if (connections.size() == 1) {
							underTurnX = x - 1;
						}
					}
				}
			}
			else {
				// Without a layout there is no position to continue from.
				x = 0;
			}

			// The first followed flow keeps the branch number; later flows get one more.
			int count = isFirstBranch ? branchNumber : branchNumber + 1;
			
			// Follow unvisited targets; secondary branches do not enter the main branch.
			if (!nd.isVisited() && !(count > 1 && nd.isMainBranch())) {
				// A negative U-turn column walks the target now; otherwise it is queued with its
				// U-turn cell.
				if (underTurnX < 0) {
					traversal(nd, segmentName, layoutAll, count, x, row, y, dir, branchOut);
				}
				else {
					// Enqueue a sub-branch start point.
					nd.setUTurnAtCol(underTurnX);
					// The U-turn row is the row of the node the flow leaves from.
					nd.setUTurnAtRow(startNode.getRow());

					branchOut.add(nd);
				}

				isFirstBranch = false;
			}				
		}
	}

	/**
	 * Counts free cells from startCol in the group's direction; it succeeds when the run covers
	 * group.nodes, and with weight above 0 it accepts a shortfall of up to weight cells by also
	 * using free cells behind the start and moving startCol.
	 */
	private boolean findAvailableSlots(NodeGroup group, int weight) {
		boolean fSpaceFound = false;
		int count = 0;
		
		if  (group.direction == -1) {
			int findX = group.startCol;

			// The leftward scan stops at column 0, the rightward one at maxNodesPerRow.
			while (findX >= 0) {
				if (!isFreeLot(group.startRow, findX))
					break;
				
				findX --;
				count ++;
			}		
			
			fSpaceFound = (count >= group.nodes);
			
			// Almost enough free lots to the left: also use free lots to the right of the start.
			if (!fSpaceFound && count > 0 && count < group.nodes && weight > 0 &&
				count >= group.nodes - weight) {
				// Leftward: free cells to the right of the start are added and startCol moves
				// right by that many.
				int total = 0;
				
				for (int i = 0; i < group.nodes - count; i++) {
					if (isFreeLot(group.startRow, group.startCol + i + 1))
						total ++;
					else
						break;
				}
				
				// The shift applies only when the combined run is long enough.
				if (count + total >= group.nodes) {
					group.startCol += total;

					fSpaceFound = true;
				}
			}
		}
		else if (group.direction == 1) {
			int findX = group.startCol;
			
			while (findX < this.maxNodesPerRow) {
				if (!isFreeLot(group.startRow, findX))
					break;
				
				findX++;
				count++;
			}
			
			fSpaceFound = (count >= group.nodes);
			
			// Almost enough free lots to the right: also use free lots to the left of the start.
			if (!fSpaceFound && count > 0 && count < group.nodes && weight > 0 &&
				count >= group.nodes - weight) {
				// Rightward, for example start 8, width 10, 3 nodes and weight 1: cells 8 and 9
				// give 2, cell 7 is free, so startCol becomes 7 and the probe succeeds.
				int toFill = 0;
				
				for (int i = 0; i < group.nodes - count; i++) {
					if (isFreeLot(group.startRow, group.startCol - i - 1))
						toFill++;
					else
						break;
				}
				
				fSpaceFound = (count + toFill >= group.nodes);
				if (fSpaceFound) {
					group.startCol -= toFill;
				}
			}
		}
		else {
			// Without a left or right direction nothing is counted, so the probe succeeds only if
			// the group needs no cells.
			fSpaceFound = (count >= group.nodes);
		}
		
		return fSpaceFound;
	}

	/*
	 * Collects the group of unvisited nodes reachable from the given node, with its directions
	 * measured from the given row and column.
	 */
	private NodeGroup tryGroupNodes(MaterialNode rootNode, int x, int y) {
		// Clears the counted flags, then measures the group from rootNode; the first int argument
		// is stored as startRow and the second as startCol.
		for (int i = 0; i < this.materialNodes.size(); i++) {
			MaterialNode node = this.materialNodes.get(i);

			// Prepare tryGroupNodes for traversal.
			node.setCounted(false);
		}

		NodeGroup group = new NodeGroup(rootNode);
		group.startRow = x;
		group.startCol = y;
		
		_tryGroupNodes(rootNode, group);
		
		return group;
	}
	/*
	 * Counts the nodes of the group and records the direction of already visited nodes it
	 * connects to. Stops descending when a second unvisited branch is found.
	 */
	private void _tryGroupNodes(MaterialNode rootNode, NodeGroup ng) {		
		// Marks the node counted and looks at its successors: already visited ones set the lean,
		// unvisited ones are descended into; the node itself is added to the count at the end.
		rootNode.setCounted(true);
		
		ArrayList<MaterialNode> deps = getReachableMaterialNodes(rootNode);

		int branches = 0;
		// A null successor from a dangling flow would fail here, so every flow's target must
		// exist.
		for (MaterialNode nd : deps) {
			if (nd.isCounted())
				continue; // Visited or checked before.
			
			if (nd.isVisited()) {
				// Determine flow direction and vertical direction.
				int value1 = 0;
				
				if (nd.getCol() > ng.startCol)
					value1 = 1;
				else if (nd.getCol() < ng.startCol)
					value1 = -1;
				else
					value1 = 0;
				
				// The first visited neighbour sets the lean; a later one leaning the other way
				// makes it 2.
				switch (ng.direction) {
					case -1:
					case 1:
						if (value1 != 0 && value1 != ng.direction)
							ng.direction = 2;
						break;
					case 0:
						ng.direction = value1;
						break;
				}
				
				if (nd.getRow() > ng.startRow)
					value1 = 1;
				else if (nd.getRow() < ng.startRow)
					value1 = -1;
				else
					value1 = 0;
				
				switch (ng.verticalDirection) {
					case -1:
					case 1:
						if (value1 != 0 && value1 != ng.verticalDirection)
							ng.verticalDirection = 2;
						break;						
					case 0:
						ng.verticalDirection = value1;
						break;
				}
			}
			else {
				// When finding a new unvisited node, recursively step down.
				branches ++;
				
				// A second unvisited successor raises the branch count and stops this node's scan,
				// for example a root with unvisited A and B counts A, stops at B, and ends with 2
				// nodes and 2 branches.
				if (branches >= 2) {
					// A second unvisited branch: count it and stop.
					ng.branches++;
					break;
				}

				_tryGroupNodes(nd, ng);
			}
		}
		
		// Counted after its descendants, so every node descended into adds one, the root included.
		ng.nodes ++;
	}

	private void sortFlows() {
		// Sort flows by their sequence.
		boolean needSort = (this.flowNodes.size() > 1);

		while (needSort) {
			needSort = false;

			// Stable bubble sort by sequence; flows not reached by the traversal keep the largest
			// value and end up last.
			int i = 0;
			while (i < this.flowNodes.size() - 1) {
				FlowNode node0 = this.flowNodes.get(i);
				FlowNode node1 = this.flowNodes.get(i + 1);

				long val0 = node0.getSequence();
				long val1 = node1.getSequence();

				if (val0 > val1) {
					this.flowNodes.remove(i + 1);
					this.flowNodes.add(i, node1);

					needSort = true;
				}

				i ++;
			}
		}

		// A flow is visible only when both of its ends are visible and not deleted.
		int i = 0;
		// Visibility is set for every flow after sorting, from both end nodes.
		while (i < this.flowNodes.size()) {
			FlowNode polyline = this.flowNodes.get(i);

			MaterialNode from = getMaterialNode(polyline.getFlow().getFromMaterialRid());

			MaterialNode to = getMaterialNode(polyline.getFlow().getToMaterialRid());

			// A flow is hidden if either end is missing, hidden or deleted.
			polyline.setVisible((from != null) && (to != null) && from.isVisible() && to.isVisible() &&
					!from.getMaterial().isDeleted() && !to.getMaterial().isDeleted());
			i ++;
		}
	}

    /*
     * 指定的行列位置上是否没有可见素材或虚拟节点
     */
    private boolean isFreeLot(int nRow, int nCol) {
        // Negative cells count as taken, so searches do not place nodes outside the grid.
        if ((nRow < 0) || (nCol < 0)) {
            return false;
        }

        for (int i = 0; i < materialNodes.size(); i++) {
            MaterialNode mcn = materialNodes.get(i);
            if (mcn.isVisible() && (mcn.getRow() == nRow) && (mcn.getCol() == nCol)) {
                return false;
            }
        }

        // Virtual lane nodes count whether or not they are drawn, using the cells from the last
        // draw pass.
        for (int i = 0; i < virtualNodes.size(); i++) {
            MaterialNode mcn = virtualNodes.get(i);
            if ((mcn.getRow() == nRow) && (mcn.getCol() == nCol)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the target node of each flow leaving mcnFm, in list order; a flow whose target is
     * missing adds null.
     */
    private ArrayList<MaterialNode> getReachableMaterialNodes(MaterialNode mcnFm) {
        ArrayList<MaterialNode> al = new ArrayList<MaterialNode>();

        for (int i = 0; i < flowNodes.size(); i++) {
            FlowNode fcn = flowNodes.get(i);
            if (fcn.getFlow().getFromMaterialRid().equals(mcnFm.getMaterial().getRid())) {
                al.add(getMaterialNode(fcn.getFlow().getToMaterialRid()));
            }
        }

        return al;
    }

    /*
     * 按条件查找下一个素材节点，flow不为空时返回所用连接的rid
     */
    private MaterialNode getReachableMaterialNode(MaterialNode mcnFm, int nCondition, Flow flow) {
        // Returns the target of the first flow from mcnFm with the given condition, or null; when
        // flow is given it is used as an out parameter that receives the used flow's rid, or null
        // when none matches.
        if (null != flow) {
            flow.setRid(null);
        }

        for (int i = 0; i < flowNodes.size(); i++) {
            FlowNode fcn = flowNodes.get(i);
            if (fcn.getFlow().getFromMaterialRid().equals(mcnFm.getMaterial().getRid())
                    && (fcn.getFlow().getCondition() == nCondition)) {
                if (null != flow) {
                    flow.setRid(fcn.getFlow().getRid());
                }
                // The first match in list order wins.
                return getMaterialNode(fcn.getFlow().getToMaterialRid());
            }
        }

        return null;
    }

    private ArrayList<FlowNode> getOutgoingFlowNodes(MaterialNode mcn) {
        ArrayList<FlowNode> al = new ArrayList<FlowNode>();
        String strRid = mcn.getMaterial().getRid();

        for (int i = 0; i < flowNodes.size(); i++) {
            FlowNode fcn = flowNodes.get(i);
            if (fcn.getFlow().getFromMaterialRid().equals(strRid)) {
                al.add(fcn);
            }
        }

        return al;
    }

    private ArrayList<FlowNode> getIncomingFlowNodes(MaterialNode mcn) {
        ArrayList<FlowNode> al = new ArrayList<FlowNode>();
        String strRid = mcn.getMaterial().getRid();

        for (int i = 0; i < flowNodes.size(); i++) {
            FlowNode fcn = flowNodes.get(i);
            if (fcn.getFlow().getToMaterialRid().equals(strRid)) {
                al.add(fcn);
            }
        }

        return al;
    }

    /**
     * Counts flows that start or end at the node; a self-loop counts once.
     */
    private int countConnectedFlows(MaterialNode mcn) {
        String strRid = mcn.getMaterial().getRid();
        int nCnt = 0;

        for (int i = 0; i < flowNodes.size(); i++) {
            FlowNode fcn = flowNodes.get(i);
            if (strRid.equals(fcn.getFlow().getFromMaterialRid())
                    || strRid.equals(fcn.getFlow().getToMaterialRid())) {
                nCnt++;
            }
        }

        return nCnt;
    }

    private ArrayList<MaterialNode> getAssetSegmentStartPointNodes() {
        ArrayList<MaterialNode> al = new ArrayList<MaterialNode>();

        for (int i = 0; i < materialNodes.size(); i++) {
            MaterialNode mcn = materialNodes.get(i);
            if (mcn.getMaterial().isAssetSegmentStartPoint()) {
                al.add(mcn);
            }
        }

        return al;
    }

    /*
     * 返回孤立段中按列排序、且没有来自同一列表中节点的连接的素材节点
     */
    private ArrayList<MaterialNode> getIsolatedMaterialNodes() {
        // Returns the roots of the isolated segment: isolated nodes sorted by column with those
        // removed that have an incoming flow from another node still in the list.
        ArrayList<MaterialNode> al = new ArrayList<MaterialNode>();

        for (int i = 0; i < materialNodes.size(); i++) {
            MaterialNode mcn = materialNodes.get(i);
            if (mcn.isWithinIsolatedSegment()) {
                al.add(mcn);
            }
        }

        //按列冒泡排序
        boolean bSwapped = al.size() > 1;
        // Stable bubble sort by column.
        while (bSwapped) {
            bSwapped = false;
            for (int i = 0; i < al.size() - 1; i++) {
                MaterialNode mcn = al.get(i);
                MaterialNode mcnNext = al.get(i + 1);
                if (mcn.getCol() > mcnNext.getCol()) {
                    al.remove(i + 1);
                    al.add(i, mcnNext);
                    bSwapped = true;
                }
            }
        }

        // Walking backward and removing as it goes means removed nodes no longer count as sources,
        // for example isolated A→B→C keeps only A, and a cycle A→B→A keeps A because B is removed
        // first.
        for (int i = al.size() - 1; i >= 0; i--) {
            MaterialNode mcn = al.get(i);
            boolean bHasIncoming = false;

            for (int j = 0; j < flowNodes.size(); j++) {
                FlowNode fcn = flowNodes.get(j);
                if (fcn.getFlow().getToMaterialRid().equals(mcn.getMaterial().getRid())) {
                    for (MaterialNode mcnFm : al) {
                        if (mcnFm.getMaterial().getRid().equals(fcn.getFlow().getFromMaterialRid())) {
                            // The source must still be in the list; sources outside the isolated
                            // set do not disqualify a root.
                            bHasIncoming = true;
                            break;
                        }
                    }
                }
                if (bHasIncoming) {
                    break;
                }
            }

            // Removing by index is safe because the loop walks down.
            if (bHasIncoming) {
                al.remove(i);
            }
        }

        return al;
    }

    /**
     * The first start-point material in list order, or null when there is none.
     */
    private MaterialNode getStartPointNode() {
        for (int i = 0; i < materialNodes.size(); i++) {
            MaterialNode mcn = materialNodes.get(i);
            if (mcn.getMaterial().isStartPoint()) {
                return mcn;
            }
        }
        return null;
    }

    /**
     * Linear scan by rid; null when no node matches.
     */
    private MaterialNode getMaterialNode(String strMaterialRid) {
        for (int i = 0; i < materialNodes.size(); i++) {
            MaterialNode mcn = materialNodes.get(i);
            if (mcn.getMaterial().getRid().equals(strMaterialRid)) {
                return mcn;
            }
        }
        return null;
    }

    private FlowNode getFlowNode(String strFlowRid) {
        for (int i = 0; i < flowNodes.size(); i++) {
            FlowNode fcn = flowNodes.get(i);
            if (fcn.getFlow().getRid().equals(strFlowRid)) {
                return fcn;
            }
        }
        return null;
    }

    /**
     * Selects the node for a material or flow record, or clears the selection for other or unknown
     * records, reporting reason 3; with bScrollToVisible it scrolls to a material node, or waits
     * for the next layout if the node has no rectangle yet.
     */
    public void switchSelection(ActiveRecord ar, boolean bScrollToVisible) {
        ElementNode selElementNode = null;
        MaterialNode mcn = null;

        if (ar instanceof Material) {
            mcn = getMaterialNode(ar.getRid());
            selElementNode = mcn;
        } else if (ar instanceof Flow) {
            selElementNode = getFlowNode(ar.getRid());
        }

        // Reason 3 is passed regardless of what was found.
        switchSelection(selElementNode, 3);

        if (bScrollToVisible) {
            if (null != mcn) {
                if (null == mcn.getRcDisplay()) {
                    //尚未显示，等待下次绘制后再滚动
                    node2BeVisible = mcn;
                    scheduleRedraw(VRO_REFRESH_N_RELAYOUT);
                } else {
                    scrollTo(mcn.getRcDisplay());
                }
            }
            scheduleRedraw(VRO_NO_REFRESH);
        }
    }

    /**
     * Sets the selection under one permit and clears the hover; a negative state skips the
     * listener.
     */
    private void switchSelection(ElementNode selElementNode, int state) {
        acquireScriptMutualAccess();

        selectedNode = selElementNode;
        hoveringOverNode = null;

        releaseScriptMutualAccess();

        // The listener is called after the permit is released.
        if (state > -1) {
            notifySelectionChange(state);
        }
    }

    /**
     * Shows the tips popup for the current selection and hides halos.
     */
    public void showInfo() {
        hideTipsPopup = false;
        hideHaloBtns = true;
        scheduleRedraw(VRO_NO_REFRESH);
    }

    /*
     * 刷新节点资源
     */
    public void finalizeUserAction() {
        // Ends any gesture: clears multi-selection, hover, gesture state and the grid, and redraws
        // only if something changed.
        boolean dirty = resetMaterialFlowNodesStatus(false, false, true) > 0;

        if (null != hoveringOverNode) {
            hoveringOverNode = null;
            dirty = true;
        }

        if (0 != userGesture) {
            userGesture = 0;
            dirty = true;
        }

        if (showGrid) {
            dirty = true;
            showGrid = false;
        }
        if (dirty) {
            scheduleRedraw(VRO_NO_REFRESH);
        }
    }

    /**
     * Returns the multi-selected materials when b is true, and an empty list otherwise.
     */
    public ArrayList<Material> getSelection(boolean b) {
        ArrayList<Material> ab = new ArrayList<Material>();

        if (!b) {
            return ab;
        }

        for (int i = 0; i < materialNodes.size(); i++) {
            MaterialNode mcn = materialNodes.get(i);
            if (mcn.isSelected()) {
                ab.add(mcn.getMaterial());
            }
        }

        return ab;
    }

    /**
     * 处理选中的素材或连接
     */
    private void handleSelection(ElementNode selElementNode) {
        // Handles a completed tap: null hides halos and tips but keeps the selection; a node is
        // selected, with halos shown unless it is virtual or the view is locked, and reason 3 is
        // reported in both cases.
        if (null == selElementNode) {
            hideHaloBtns = true;
            hideTipsPopup = true;
        } else {
            switchSelection(selElementNode, -1);

            // Virtual lane nodes never show halos or tips.
            if ((selectedNode instanceof MaterialNode) && ((MaterialNode) selectedNode).isVirtual()) {
                hideHaloBtns = true;
                hideTipsPopup = true;
            } else if (isLocked()) {
                hideHaloBtns = true;
                hideTipsPopup = false;
            } else {
                hideHaloBtns = false;
            }
        }

        notifySelectionChange(3);

        scheduleRedraw(VRO_NO_REFRESH);
    }

    /**
     * Reports a long tap with the element's record and a rectangle to anchor a popup; with no
     * listener, or when locked, it only ends the gesture; it returns 0.
     */
    private int handleLongTap(ElementNode selElementNode) {
        if ((null == listener) || isLocked()) {
            finalizeUserAction();
        } else {
            ActiveRecord ar = null;
            Rect rc = null;

            if (selElementNode instanceof MaterialNode) {
                MaterialNode mcn = (MaterialNode) selElementNode;
                ar = mcn.getMaterial();
                rc = mcn.getRcDisplay();
            } else if (selElementNode instanceof FlowNode) {
                FlowNode fcn = (FlowNode) selElementNode;
                ar = fcn.getFlow();

                // Flows report a 2-pixel rectangle at the first curve sample or the midpoint.
                if (fcn.isCurve()) {
                    int nX = fcn.getPtCurve(0).x;
                    int nY = fcn.getPtCurve(0).y;
                    rc = new Rect(nX, nY, nX + 2, nY + 2);
                } else {
                    int nX = (fcn.getPtStart().x + fcn.getPtEnd().x) / 2;
                    int nY = (fcn.getPtStart().y + fcn.getPtEnd().y) / 2;
                    rc = new Rect(nX, nY, nX + 2, nY + 2);
                }
            }
            listener.onLongTap(ar, rc);
        }

        return 0;
    }

    /**
     * Hides halos and reports a double tap, with null for an empty spot; when locked, a tap on an
     * element is not reported.
     */
    private void handleDoubleTap(ElementNode selElementNode) {
        ActiveRecord ar = null;

        hoveringOverNode = null;
        hideHaloBtns = true;
        scheduleRedraw(VRO_NO_REFRESH);

        if (null != listener) {
            if (selElementNode instanceof MaterialNode) {
                ar = ((MaterialNode) selElementNode).getMaterial();
            } else if (selElementNode instanceof FlowNode) {
                ar = ((FlowNode) selElementNode).getFlow();
            }

            // The empty branch leaves locked element taps unreported, while empty spots are still
            // reported as null.
            if ((null != ar) && isLocked()) {
            } else {
                listener.onDoubleTap(ar);
            }
        }
    }

    /*
     * 高亮显示节点
     */
    public Rect highlight(String strMaterialRid) {
        // Highlights a node by rid while reviewing and returns its rectangle; null outside review
        // mode or for a hidden node, and an unknown rid clears the highlight and returns null.
        if (!isReviewingResult()) {
            return null;
        }
        MaterialNode mcn = getMaterialNode(strMaterialRid);
        if ((null != mcn) && !mcn.isVisible()) { //invisible node can't be highlighted
            return null;
        }
        switchSelection(mcn, -1);

        scheduleRedraw(VRO_NO_REFRESH);

        return (mcn != null) ? mcn.getRcDisplay() : null;
    }

    private boolean withinCompatibleSegment(MaterialNode mcnFm, MaterialNode mcnTo) {
        boolean b = true;

        if (!mcnFm.isWithinIsolatedSegment() && !mcnTo.isWithinIsolatedSegment()) {
            // Nodes outside the isolated segment must share a segment to be connected; isolated
            // nodes connect anywhere.
            b = mcnFm.getMaterial().getSegment().equals(mcnTo.getMaterial().getSegment());
        }

        return b;
    }

    //null与空字符串视为相同
    private boolean sameString(String str0, String str1) {
        // Null and empty strings compare equal, for example null and "" give true.
        return ((null == str0) ? "" : str0).equals((null == str1) ? "" : str1);
    }

    private FlowNode handleConnection(ElementNode selElementNodeTo, ElementNode selElementNodeFrom,
                                      FlowNode	fcnToBeReplaced, boolean createUndoGroup) {
        //first check if build new connection
        acquireScriptMutualAccess();

        FlowNode fcn = null;
        // Despite the parameter names, the first element is the source and the second the target;
        // self-connections and non-material ends do nothing and return null.
        if ((selElementNodeTo instanceof MaterialNode)
                && (selElementNodeFrom instanceof MaterialNode)
                && (selElementNodeTo != selElementNodeFrom)) {

            MaterialNode mcnFm = (MaterialNode) selElementNodeTo;
            MaterialNode mcnTo = (MaterialNode) selElementNodeFrom;

            // Dragging from a lane node onto a non-start asset node of the same type links it as
            // that node's host, copying a non-empty name and setting the associated rid, with its
            // own undo group; no flow is created.
            if (mcnFm.isVirtual()) {
                if (!mcnTo.isWithinAssetSegment() || mcnTo.getMaterial().isAssetSegmentStartPoint()) {
                } else {
                    Material bFm = mcnFm.getMaterial();
                    Material bTo = mcnTo.getMaterial();

                    if (bFm.getMaterialType() == bTo.getMaterialType()) {
                        String strOldContent = bTo.serialize();

                        if (!TextUtils.isEmpty(bFm.getName())) {
                            bTo.setName(bFm.getName());
                        }
                        bTo.setAssociatedRid(bFm.getRid());

                        elementModified(bTo, strOldContent, true);

                        bTo.setModified(true);
                        playback.setModified(true);

                        scheduleRedraw(VRO_NO_REFRESH);
                    }
                }
            } else {
                // Rule checks give a negative code to refuse, or the condition for the new flow.
                int c = canConnect(mcnFm, mcnTo, fcnToBeReplaced);
                if (c >= 0) {
                    boolean needToDeleteOne = false;
                    int nOutgoingCnt = 0;
                    int nIncomingCnt = 0;

                    if (null != fcnToBeReplaced) {
                        // When the new target has no flows, it is being inserted into the replaced
                        // flow, so it will also get a flow to the old target.
                        needToDeleteOne = countConnectedFlows(mcnTo) <= 0;
                    }

                    FlowNode fcnToBeDeleted = null;
                    String strToBeMaterialRid;
                    // Otherwise it counts the old target's flows; if that node had one incoming
                    // and one outgoing flow and the outgoing one led to the new target, that flow
                    // is removed too, for example re-targeting A→B onto C in A→B→C leaves A→C and
                    // an unconnected B.
                    if ((null == fcnToBeReplaced) || needToDeleteOne) {
                    } else {
                        strToBeMaterialRid = fcnToBeReplaced.getFlow().getToMaterialRid();

                        for (int i = 0; i < flowNodes.size(); i++) {
                            FlowNode fcnTmp = flowNodes.get(i);

                            if (strToBeMaterialRid.equals(fcnTmp.getFlow().getFromMaterialRid())) {
                                ++nOutgoingCnt;

                                if (fcnTmp.getFlow()
                                        .getToMaterialRid().equals(mcnTo.getMaterial().getRid())) {
                                    fcnToBeDeleted = fcnTmp;
                                }
                            } else if (strToBeMaterialRid.equals(fcnTmp.getFlow().getToMaterialRid())) {
                                ++nIncomingCnt;
                            }
                        }
                    }

                    // A replacement keeps the old flow's measurement and condition; a new flow
                    // takes the condition canConnect returned.
                    Flow b = createNewFlow(mcnFm.getMaterial().getRid(), mcnTo.getMaterial().getRid());

                    if (null != fcnToBeReplaced) {
                        b.setMeasurement(fcnToBeReplaced.getFlow().getMeasurement());
                        b.setCondition(fcnToBeReplaced.getFlow().getCondition());
                    } else {
                        b.setCondition(c);
                    }

                    fcn = new FlowNode(b);
                    flowNodes.add(fcn);

                    // The replaced flow is removed before the add is recorded, so undo handles
                    // both in reverse order.
                    if (null != fcnToBeReplaced) {
                        flowNodes.remove(fcnToBeReplaced);
                        fcnToBeReplaced.getFlow().setDeleted(true);
                        undoManager.addAction(new UndoManager.UserAction(3, fcnToBeReplaced.getFlow().getRid(), undoManager.getGroup()));
                    }
                    undoManager.addAction(new UndoManager.UserAction(2, b.getRid(), undoManager.getGroup()));

                    // Insertion, for example dropping N on A→B gives A→N and then N→B when
                    // canConnect allows it.
                    if (needToDeleteOne) {
                        //把新节点接到原连接的目标节点上
                        MaterialNode mcnNext = getMaterialNode(fcnToBeReplaced.getFlow().getToMaterialRid());

                        if (canConnect(mcnTo, mcnNext, null) >= 0) {
                            Flow bNext = createNewFlow(mcnTo.getMaterial().getRid(), mcnNext.getMaterial().getRid());
                            FlowNode fcnNext = new FlowNode(bNext);
                            flowNodes.add(fcnNext);

                            undoManager.addAction(new UndoManager.UserAction(2, bNext.getRid(), undoManager.getGroup()));
                        }
                    } else if ((fcnToBeDeleted != null)
                            && (nIncomingCnt == 1)
                            && (nOutgoingCnt == 1)) {

                        // Removes the old target's single outgoing flow so no duplicate path
                        // remains.
                        flowNodes.remove(fcnToBeDeleted);
                        fcnToBeDeleted.getFlow().setDeleted(true);
                        undoManager.addAction(new UndoManager.UserAction(3, fcnToBeDeleted.getFlow().getRid(), undoManager.getGroup()));
                    }

                    playback.setModified(true);
                    if (createUndoGroup) {
                        undoManager.nextGroup();
                    }
                } else {
                    Log.e("FLOW", "Could not connect these two nodes. Error code " + c);
                }
            }
        }

        releaseScriptMutualAccess();
        return fcn;
    }

    private int canConnect(MaterialNode mcnFm, MaterialNode mcnTo, FlowNode fcnIgnored) {
        if (mcnTo.getMaterial().isStartPoint()
                || mcnTo.getMaterial().isAssetSegmentStartPoint()) {
            return -10;
        }

        int nCondition = 0;
        boolean bAlreadyExists = false, bHasOtherwiseFlow = false;
        int nOutgoingCnt = 0;

        // Flows from the source are counted, skipping fcnIgnored so a re-targeted flow does not
        // count against its own source.
        for (int i = 0; i < flowNodes.size(); i++) {
            FlowNode fcn = flowNodes.get(i);
            if (fcn == fcnIgnored) {
                continue;
            } else if (fcn.getFlow()
                    .getFromMaterialRid().equals(mcnFm.getMaterial().getRid())) {
                if (fcn.getFlow()
                        .getToMaterialRid().equals(mcnTo.getMaterial().getRid())) {
                    bAlreadyExists = true;
                }

                if (fcn.getFlow().isOtherwiseCondition()) {
                    bHasOtherwiseFlow = true;
                }

                ++nOutgoingCnt;
            }
        }

        if (bAlreadyExists) {
            return -20;
        }
        // Refusals: -10 target is a start, -20 duplicate, -30 script or start already has a flow,
        // -40 decision has two, -70 asset node already has a flow, -80 asset target not
        // localizable, -90 asset target already fed.
        if ((mcnFm.getMaterial().isScriptEx() || mcnFm.getMaterial().isStartPoint())
                && (nOutgoingCnt >= 1)) {
            return -30;
        }
        if (mcnFm.getMaterial().isDecisionPointEx()
                && (nOutgoingCnt >= 2)) {
            return -40;
        }
        // Asset nodes form single chains into localizable materials, one flow in and one out.
        if (mcnFm.isWithinAssetSegment()) {
            if (nOutgoingCnt >= 1) {
                return -70;
            }

            if (!mcnTo.getMaterial().isLocalizable()) {
                return -80;
            }

            if (mcnTo.isWithinAssetSegment() && (getIncomingFlowNodes(mcnTo).size() >= 1)) {
                return -90;
            }
        }

        if (!withinCompatibleSegment(mcnFm, mcnTo)) {
            return -110;
        }
        if (!willNewFlowVisible(mcnFm, mcnTo)) {
            return -120;
        }
        // A decision point with flows but no otherwise flow gets condition 1 for the new one;
        // otherwise 0.
        if (mcnFm.getMaterial().isDecisionPointEx()
                && (nOutgoingCnt > 0) && !bHasOtherwiseFlow) {
            //decision point已有出口连接且没有otherwise连接时，新连接使用条件1
            nCondition = 1;
        }

        return nCondition;
    }

    public void handleSwap(Material bFm, Material bTo) {
        handleSwap(bFm, bTo, true);
    }

    private boolean handleSwap(Material bFm, Material bTo, boolean createUndoGroup) {
        boolean bSuccess = false;

        // Only two different materials of the same type that are scripts or screenshots are
        // swapped; other calls return false without change.
        if (bFm.getMaterialType() != bTo.getMaterialType()) {
        } else if (!bFm.isScript() && !bFm.isScreenshot()) {
        } else if (bFm.equals(bTo)) {
        } else {
            // The listener gets reason 1 before and 2 after the contents change.
            notifySelectionChange(1);

            acquireScriptMutualAccess();

            String strContentTmp = bFm.getContent();
            bFm.setContent(bTo.getContent());
            bTo.setContent(strContentTmp);

            bFm.releaseBitmap();
            bTo.releaseBitmap();

            bFm.setModified(true);
            bTo.setModified(true);

            playback.setModified(true);

            releaseScriptMutualAccess();

            bSuccess = true;

            scheduleRedraw(VRO_NO_REFRESH);

            notifySelectionChange(2);

            if (createUndoGroup) {
                // Action 6 stores both rids, which undo uses to swap them back.
                undoManager.addAction(new UndoManager.UserAction(6, bFm.getRid(), bTo.getRid(), bFm.getRid(), undoManager.getGroup(), false));
                undoManager.nextGroup();
            }
        }

        return bSuccess;
    }

    //点击的点，返回在这个点的素材和连接
    private ElementNode hitTest(int xLoc, int yLoc) {
        // Hits materials first and flows only when no material contains the point.
        return hitTest(xLoc, yLoc, true, true);
    }

    private ElementNode hitTest(int xLoc, int yLoc, boolean includingMatrialNode, boolean includingFlowNode) {
        MaterialNode mcnFound = null;
        FlowNode fcnFound = null;

        if (includingMatrialNode) {
            //find mcn first
            for (int i = 0; i < materialNodes.size(); i++) {
                MaterialNode mcn = materialNodes.get(i);
                if (mcn.isVisible() && (null != mcn.getRcDisplay())) {
                    if (mcn.getRcDisplay().contains(xLoc, yLoc)) {
                        mcnFound = mcn;
                        break;
                    }
                }
            }

            //if mcn found or not to find fcn
            if ((null != mcnFound) || !includingFlowNode) {
                // A material hit ends the search; with flows excluded a miss returns null.
                return mcnFound;
            }
        }

        //if mcn not found, then find fcn
        double dMinDist = 0;
        // The nearest flow within twice the node padding wins, after a range check on the end
        // points.
        for (int i = 0; i < flowNodes.size(); i++) {
            FlowNode fcn = flowNodes.get(i);

            // Undrawn flows have no points and cannot be hit.
            if (fcn.isVisible() && (null != fcn.getPtStart())) {
                if (fcn.getPtStart().y == fcn.getPtEnd().y) {
                    if (!inRange(xLoc, fcn.getPtStart().x, fcn.getPtEnd().x)) {
                        continue;
                    }
                } else if (fcn.getPtStart().x == fcn.getPtEnd().x) {
                    if (!inRange(yLoc, fcn.getPtStart().y, fcn.getPtEnd().y)) {
                        continue;
                    }
                } else {
                    if (!inRange(xLoc, fcn.getPtStart().x, fcn.getPtEnd().x)
                            || !inRange(yLoc, fcn.getPtStart().y, fcn.getPtEnd().y)) {
                        continue;
                    }
                }
            } else {
                continue;
            }

            double dCurDist = 0;
            // Curves are measured to their nearest sample point, straight flows to their line.
            if (fcn.isCurve()) {
                dCurDist = -1;
                for (int j = 0; j < fcn.getMaxCurveSelectionPoints(); j++) {
                    double dTmpDist = pointToPointDistance(new Point(xLoc, yLoc), fcn.getPtCurve(j));
                    if ((dCurDist < 0) || (dTmpDist < dCurDist)) {
                        dCurDist = dTmpDist;
                    }
                }
            } else {
                Point pt = new Point(xLoc, yLoc);
                dCurDist = pointToLineDistance(fcn.getPtStart(), fcn.getPtEnd(), pt);
            }
            // Ties keep the earlier flow in list order.
            if ((dCurDist <= chartCtx.getNodePadding() * 2)
                    && ((fcnFound == null) || (dCurDist < dMinDist))) {
                fcnFound = fcn;
                dMinDist = dCurDist;
            }
        }
        return fcnFound;
    }

    //点到线的距离公式
    private double pointToLineDistance(Point A, Point B, Point P) {
        // Distance from P to the infinite line through A and B, cross product over length, for
        // example A (0,0), B (10,0), P (5,3) gives 30 / 10 = 3.
        double normalLength = Math.sqrt((B.x - A.x) * (B.x - A.x) + (B.y - A.y) * (B.y - A.y));
        return Math.abs((P.x - A.x) * (B.y - A.y) - (P.y - A.y) * (B.x - A.x)) / normalLength;
    }

    //两个点距离
    private double pointToPointDistance(Point pt0, Point pt1) {
        return Math.sqrt((pt0.x - pt1.x) * (pt0.x - pt1.x) + (pt0.y - pt1.y) * (pt0.y - pt1.y));
    }

    private void clipView() {
        // Chart size is cells plus padding on both sides, for example 15 columns of 100 with
        // padding 10 gives 1520.
        final int cxChartWidth = (maxScrCol + 1) * chartCtx.getNodeSize() + (chartCtx.getPaddingLeft() * 2);
        final int cyChartHeight = (maxScrRow + 1) * chartCtx.getNodeSize() + (chartCtx.getPaddingTop() * 2);

        final int cxView = (cxChartWidth < super.getWidth()) ? super.getWidth() : cxChartWidth;
        final int cyView = (cyChartHeight < super.getHeight()) ? super.getHeight() : cyChartHeight;

        final int xLeftOffsetLimit = super.getWidth() - cxView;
        final int yTopOffsetLimit = super.getHeight() - cyView;

        // Offsets stay between the view minus chart size and 0, for example a 1520-pixel chart in
        // an 800-pixel view allows -720 to 0; a smaller chart fixes the offset at 0.
        if (viewOffsetX > 0) {
            viewOffsetX = 0;
        } else if (viewOffsetX < xLeftOffsetLimit) {
            viewOffsetX = xLeftOffsetLimit;
        }

        if (viewOffsetY > 0) {
            viewOffsetY = 0;
        } else if (viewOffsetY < yTopOffsetLimit) {
            viewOffsetY = yTopOffsetLimit;
        }
    }

	public void scheduleRedraw(int reason)
	{
		// The strongest pending option wins until the render loop clears it; callers also pass
		// SelectionListener reason codes, whose values 0 to 2 match the VRO_ values.
		if (reason > mViewRefreshOption)
			mViewRefreshOption = reason;
		
		dirty = true;		
	}
	
	@Override
	public void run() 
	{
		// Polls every 100 ms until shutdown; a pass runs only when dirty, ready and the view has a
		// size.
		while(!shuttingDown)
		{
			// dirty is cleared before drawing, so a request made during the pass runs again on the
			// next poll.
			if (dirty && ready && super.getWidth() > 0 && super.getHeight() > 0)
			{
				dirty = false;
	
				// While paused, memory is freed instead of drawn; a later pass recreates the
				// bitmap and images.
				if (disableRedraw)
				{
					releaseCanvasBitmap();
					unloadScreenshotImages();
				}
				else
				{
					// The bitmap is recreated on size change; if creation fails it stays null and
					// the pass is skipped.
					if (canvasBitmap == null || canvasBitmap.getWidth() != super.getWidth() || canvasBitmap.getHeight() != super.getHeight())
					{
						releaseCanvasBitmap();
						
						try
						{
							canvasBitmap = Bitmap.createBitmap(super.getWidth(), super.getHeight(), Bitmap.Config.RGB_565);
						}
						catch(Exception e)
						{
						}
					}
					
					if (canvasBitmap != null)
					{
						// Taking all permits waits up to 100 ms for editors to finish; if that
						// fails the pass is skipped and runs again only when scheduleRedraw is
						// next called.
						if (tryAcquireScriptMutualAccess(256))
						{
							composing = true;
	
							// A pending option triggers refreshViewNow; only value 2, equal to
							// REASON_RELOAD, moves nodes.
							if (mViewRefreshOption != 0)
							{
								int refreshOption = mViewRefreshOption;
								mViewRefreshOption = 0;
								refreshViewNow(refreshOption == SelectionListener.REASON_RELOAD);
							}
								
							Canvas canvas = new Canvas(canvasBitmap);
							// The background is black, or a fixed color while recovery mode is on.
							canvas.drawColor(recoveryMode ? 0xFFFF8C00 : Color.BLACK);
							drawPlaybackChart(canvas, false, viewOffsetX, viewOffsetY);
							
							releaseScriptMutualAccess(256);
							composing = false;
							
							// postInvalidate is used because this runs off the UI thread.
							super.postInvalidate();
							
							// The ready event is sent after the first complete frame.
							if (!readyEventFired)
							{
								readyEventFired = true;
								notifySelectionChange(SelectionListener.REASON_EDITOR_READY);
							}
						}
						else
						{
							Log.e("PBEditor", "Failed to acquire the lock to draw the chart");
						}
					}
				}
			}
			
			SystemClock.sleep(100);
		}		
		
		releaseCanvasBitmap();			
	}

	private void releaseCanvasBitmap() 
	{
		if (canvasBitmap != null)
		{
			canvasBitmap.recycle();
			canvasBitmap = null;
		}
	}

	private void unloadScreenshotImages()
	{
		for(MaterialNode node : materialNodes)
		{
			if (node.getMaterial().isScreenshot())
				node.getMaterial().releaseBitmap();
		}
	}
	
	/**
	 * Pausing frees drawing memory on the next pass; resuming draws again.
	 */
	public void pauseEditor(boolean freeUI)
	{
		this.disableRedraw = freeUI;
		scheduleRedraw(SelectionListener.REASON_USER);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are consumed without action until loading finishes.
		if(!ready)
			return true;
		
		if (isEditingPlayback())
		{
			// The scale detector sees every event, so a pinch also reaches the handlers below.
			mScaleDetector.onTouchEvent(event);  
	
			int action = event.getAction();
			int actionCode = action & MotionEvent.ACTION_MASK;
			// Only the first pointer drives gestures; a second pointer going down or up ends any
			// gesture.
			if (event.getActionIndex() == 0)
			{
				if(actionCode == MotionEvent.ACTION_DOWN)
				{
					onActionDown((int)event.getX(), (int)event.getY());
				}
				else if(actionCode == MotionEvent.ACTION_MOVE)
				{				
					onActionMove((int)event.getX(), (int)event.getY());
				}
				else if(actionCode == MotionEvent.ACTION_UP)
				{				
					onActionUp((int)event.getX(), (int)event.getY(), event.getEventTime());
				}
				else if(actionCode == MotionEvent.ACTION_CANCEL)
				{
					handler.removeCallbacks(mLongPressed);
					finalizeUserAction();
				}
			}
			else if (event.getActionIndex() == 1)
			{
				// A second finger ends the current gesture so pinching does not also drag or
				// connect.
				finalizeUserAction();
			}
		}
		else if (listener != null)
		{
			// Review mode with a listener: a tap on a material selects it, a drag pans, and
			// nothing is edited.
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
				dragStartX = (int) event.getX();
				dragStartY = (int) event.getY();
				startOffsetX = viewOffsetX;
				startOffsetY = viewOffsetY;
	
				userGesture = 0;
				// A press on an element starts a tap (1), a press on empty space starts panning
				// (6).
				draggingNode = hitTest(dragStartX, dragStartY);
			
				if (draggingNode == null)
				{
					userGesture = 6;
				}
				else
				{
					userGesture = 1;
				}
				break;
			case MotionEvent.ACTION_UP:
				dragEndX = (int) event.getX();
				dragEndY = (int) event.getY();
	
				// Releasing after a pan redraws; releasing a tap on the same material reports it.
				if (userGesture == 6)
				{
					scheduleRedraw(SelectionListener.REASON_USER);
				}
				else if (userGesture == 1)
				{
					ElementNode hover = hitTest(dragEndX, dragEndY);
					
					// Press and release must hit the same material node.
					if (draggingNode instanceof MaterialNode && hover instanceof MaterialNode && draggingNode == hover)
					{
						listener.onElementSelected(((MaterialNode)draggingNode).getMaterial(), SelectionListener.REASON_USER);
					}
				}
	
				userGesture = 0;
				break;
			case MotionEvent.ACTION_MOVE:
			{
				dragEndX = (int) event.getX();
				dragEndY = (int) event.getY();
	
				int deltaX = dragEndX - dragStartX;
				int deltaY = dragEndY - dragStartY;
				
				// Moving beyond the slop turns a tap into a pan.
				if (userGesture == 1)
				{
					int absX = Math.abs(deltaX);
					int absY = Math.abs(deltaY);
					if ((absX > doubleTapSlop) || (absY > doubleTapSlop))
						userGesture = 6;
				}
				
				if (userGesture == 6)
				{
					viewOffsetX = startOffsetX + deltaX;
					viewOffsetY = startOffsetY + deltaY;
					clipView();
					scheduleRedraw(SelectionListener.REASON_USER);
				}
				break;
			}
			}
		}
		
		return true;
	}

	private void onActionDown(int x, int y)
	{
		// Resets gesture state, checks halo buttons first, then hit-tests materials, flows and
		// lane nodes to pick the gesture.
		hoveringOverNode = null;
		moved = false;
		userGesture = 1;
		dragStartX = lastMovementX = dragEndX = x;
		dragStartY = lastMovementY = dragEndY = y;
		startOffsetX = viewOffsetX;
		startOffsetY = viewOffsetY;
		
		ElementNode node = null;
		// A halo hit stores 1000 plus its action; action 0 starts a connection from the selection
		// now, the others run on release.
		for(HaloButton halo : haloButtons)
		{
			if (halo.contains(x, y))
			{
				halo.setSelected(true);
				userGesture = halo.getAction() + 1000;
			}
		}
		
		// If several halos contain the point, the last one in list order sets the gesture.
		if (userGesture >= 1000)
		{
			if (userGesture - 1000 == 0) 
			{
				userGesture = 2;
				node = selectedNode;
			}
		}
		else
		{
			// Materials start a drag and flows a flow press, both with the long-press timer.
			node = hitTest(x, y);
			if (node instanceof MaterialNode)
			{
				userGesture = 7;
				handler.postDelayed(mLongPressed, longTapMs);
			}
			else if (node instanceof FlowNode)
			{
				userGesture = 3;
				handler.postDelayed(mLongPressed, longTapMs);
			}
			else
			{			
				// Lane nodes other than the start start a connection, used to link a host to an
				// asset node.
				for(int idx = 0; idx < virtualNodes.size(); idx++)
				{
					MaterialNode mn = virtualNodes.get(idx);
					if (!mn.getMaterial().isStartPoint() && mn.getRcDisplay() != null && mn.getRcDisplay().contains(x, y))
					{
						node = mn;
						break;
					}
				}
					
				if (node != null)
				{
					userGesture = 2;
				}
			}
		}
		
		// Connections and flow presses remember their element; a drag also makes it the hover
		// target and records its rectangle as the drag origin.
		if (userGesture == 2 || userGesture == 3)
		{
			hideTipsPopup = true;
			draggingNode = node;
		}
		else if (userGesture == 7)
		{
			hideTipsPopup = true;
			draggingNode = hoveringOverNode = node;
			((MaterialNode)hoveringOverNode).setConnectedFlows(countConnectedFlows((MaterialNode)hoveringOverNode));
			// The node's flow count is stored at touch-down, so dropping an unconnected node onto
			// a flow can insert it.
			startNodeX = ((MaterialNode) hoveringOverNode).getRcDisplay().left;
			startNodeY = ((MaterialNode) hoveringOverNode).getRcDisplay().top;
		}
		
		scheduleRedraw(SelectionListener.REASON_USER);
	}

	private void onActionMove(int x, int y)
	{
		// Nothing happens when no gesture is active.
		if (userGesture == 0)
		{
			return;
		}
		
		dragEndX = x;
		dragEndY = y;
		
		// Movement is measured from the last point that passed the slop, so slow drags update only
		// in steps of the slop.
		int deltaX = Math.abs(lastMovementX - dragEndX);
		int deltaY = Math.abs(lastMovementY - dragEndY);
		
		if (deltaX > doubleTapSlop || deltaY > doubleTapSlop)
		{
			handler.removeCallbacks(mLongPressed);
			moved = true;
			lastMovementX = dragEndX;
			lastMovementY = dragEndY;
			
			// When locked, any move becomes a pan and clears the drag target.
			if (isLocked())
			{
				userGesture = 6;
				draggingNode = hoveringOverNode = null;
			}
			else if (userGesture == 3)
			{
				userGesture = 4;
			}
			else if (userGesture == 1)
			{
				userGesture = 6;
			}
			
			// While connecting or re-targeting, only material nodes are hover targets.
			if (userGesture == 2)
			{
				hoveringOverNode = hitTest(dragEndX, dragEndY, true, false);
				if (!(hoveringOverNode instanceof MaterialNode))
					hoveringOverNode = null;
			}
			else if (userGesture == 4)
			{
				hideHaloBtns = true;
	
				hoveringOverNode = hitTest(dragEndX, dragEndY, true, false);
				if (!(hoveringOverNode instanceof MaterialNode))
					hoveringOverNode = null;				
			}
			else if (userGesture == 6)
			{
				// Panning uses the total delta from touch-down, so steps do not add up rounding.
				int deltaX2 = dragEndX - dragStartX;
				int deltaY2 = dragEndY - dragStartY;
				
				viewOffsetX = startOffsetX + deltaX2;
				viewOffsetY = startOffsetY + deltaY2;
				clipView();
			}
			else if (userGesture == 7)
			{
				// Dragging shows the grid and moves the node's rectangle with the finger, keeping
				// its size.
				showGrid = true;
				hideHaloBtns = true;
				
				int deltaX2 = dragEndX - dragStartX;
				int deltaY2 = dragEndY - dragStartY;
				int left = startNodeX + deltaX2;
				int top = startNodeY + deltaY2;
				int right = left + chartCtx.getNodeBodySize();
				int bottom = top + chartCtx.getNodeBodySize();
				
				MaterialNode mn = (MaterialNode) draggingNode;
				mn.setRcDisplay(new Rect(left, top, right, bottom));
				
				// Only a node with no flows can be dropped onto a flow, so only then is a flow
				// highlighted.
				if (mn.getConnectedFlows() <= 0)
				{
					ElementNode exists = hitTest(dragEndX, dragEndY, false, true);
					hoveringOverNode = (exists instanceof FlowNode) ? exists : null;
				}
			}
			
			scheduleRedraw(SelectionListener.REASON_USER);
		}
	}

	private void onActionUp(int x, int y, long eventMs)
	{
		// No gesture means nothing to finish.
		if (userGesture == 0)
			return;
		
		// Lifting cancels the pending long press.
		handler.removeCallbacks(mLongPressed);
		
		for(HaloButton halo : haloButtons)
			halo.setSelected(false);
		
		dragEndX = x;
		dragEndY = y;
		
		switch(userGesture)
		{
		// A tap on empty space hides halos and tips.
		case 1:
		{
			userGesture = 0;
			handleSelection(null);
			break;
		}
		case 2:
		{
			userGesture = 0;
	
			ElementNode hover = null;
			// When locked, a lane node counts as released on itself, so it is selected instead of
			// connected.
			if (isLocked() && draggingNode instanceof MaterialNode && ((MaterialNode)draggingNode).isVirtual())
				hover = draggingNode;
			else
				hover = hitTest(dragEndX, dragEndY);
			
			if (draggingNode == hover)
			{
				handleSelection(hover);
			}
			else
			{
				// Releasing on another element connects the two; the new flow, or null, becomes
				// the selection.
				switchSelection(handleConnection(draggingNode, hover, null, true), SelectionListener.REASON_DISMISS);
				scheduleRedraw(SelectionListener.REASON_UPDATE);
			}
			hoveringOverNode = draggingNode = null;
			scheduleRedraw(SelectionListener.REASON_USER);
			break;
		}
		case 3:
		{
			userGesture = 0;
			hoveringOverNode = null;
			handleSelection(draggingNode);
			break;
		}
		case 4:
		{
			userGesture = 0;
	
			// A flow dropped on a material other than its ends gets that material as its new
			// target.
			if (draggingNode instanceof FlowNode && hoveringOverNode instanceof MaterialNode)
			{
				FlowNode flow = (FlowNode)draggingNode;
				MaterialNode mnNew = (MaterialNode) hoveringOverNode;
				MaterialNode mnFrom = getMaterialNode(flow.getFlow().getFromMaterialRid());
				MaterialNode mnTo = getMaterialNode(flow.getFlow().getToMaterialRid());
	
				// Dropping on either current end changes nothing.
				if (mnFrom != mnNew && mnTo != mnNew)
				{
					switchSelection(handleConnection(mnFrom, mnNew, flow, true), SelectionListener.REASON_DISMISS);
					scheduleRedraw(SelectionListener.REASON_UPDATE);
				}
			}
	
			hoveringOverNode = draggingNode = null;
			scheduleRedraw(SelectionListener.REASON_USER);
			break;
		}
		case 6:
		{
			userGesture = 0;
			break;
		}
		case 7:
		{
			showGrid = false;
			
			// A moved node snaps to a cell, an unmoved one is a tap.
			if (moved)
			{
				MaterialNode mn = (MaterialNode) draggingNode;
				FlowNode extrasFlow = (hoveringOverNode instanceof FlowNode) ? (FlowNode) hoveringOverNode : null;
				
				userGesture = 0;
				hoveringOverNode = null;
				showGrid = false;
			
				// The start point cannot be moved by dragging; the next draw puts it back in its
				// cell.
				if (mn.getMaterial().isStartPoint())
				{
					scheduleRedraw(SelectionListener.REASON_USER);
					break;
				}
				
				// The cell under the node's top-left, for example top 250, offsetY -100, padding
				// 10 and node size 100 give row 3.
				int row = (mn.getRcDisplay().top - viewOffsetY - chartCtx.getPaddingTop()) / chartCtx.getNodeSize();
				int col = (mn.getRcDisplay().left - viewOffsetX - chartCtx.getPaddingLeft()) / chartCtx.getNodeSize();
	
				// When the cell changes, the nearest free cell from findFreeCells is used; if none
				// is found the node keeps its old cell.
				if (row != mn.getRow() || col!= mn.getCol())
				{
					// The result is packed as row << 16 | column, split again below.
					ArrayList<Integer> scopes = findFreeCells(row, col, 1);
					if (!scopes.isEmpty())
					{
						// a free cell is packed as (row << 16) | col
						row = col = scopes.remove(0);
						mn.setRow((row >> 16) & 0xFFFF);
						mn.setCol(col & 0xFFFF);
					}
				}
				
				// An unconnected node dropped on a flow is inserted into it.
				if (mn.getConnectedFlows() <= 0 && extrasFlow != null)
				{
					MaterialNode mnFrom = getMaterialNode(extrasFlow.getFlow().getFromMaterialRid());
					MaterialNode mnTo = mn;
	
					switchSelection(handleConnection(mnFrom, mnTo, extrasFlow, true), SelectionListener.REASON_DISMISS);
					scheduleRedraw(SelectionListener.REASON_UPDATE);
				}
				
				// Extents are recomputed because the node may have moved past them.
				calculateLayout();
				scheduleRedraw(SelectionListener.REASON_USER);
			}
			else
			{
				userGesture = 0;
				hoveringOverNode = null;
				handleSelection(draggingNode);				
			}
			break;
		}
		default:
		{
			// Action 1 deletes the selection without confirmation, action 2 opens the long-tap
			// menu for it.
			if (userGesture >= 1000)
			{
				switch(userGesture - 1000)
				{
				case 1:
				{
					deleteSelection(true);
					break;
				}
				case 2:
				{
					handleLongTap(selectedNode);
					break;
				}
				default:
					break;
				}
				scheduleRedraw(SelectionListener.REASON_USER);
			}
			break;
		}
		}
		
		// Any release within doubleTapMs of the previous one and within the slop of it counts as a
		// double tap on the element under the finger.
		long elapsed = eventMs - lastTapMs;
		if (elapsed >= 0 && elapsed <= doubleTapMs)
		{
			int deltaX4 = Math.abs(dragEndX - lastTapX);
			int deltaY4 = Math.abs(dragEndY - lastTapY);

			if (deltaX4 < doubleTapSlop && deltaY4 < doubleTapSlop)
			{
				ElementNode node = hitTest(dragEndX, dragEndY);
				handleDoubleTap(node);
			}
		}
		
		// The release is recorded after the check, so a third quick tap can pair with the second.
		lastTapMs = eventMs;
		lastTapX = dragEndX;
		lastTapY = dragEndY;		
	}
	
	/**
	 * Scales dp by the display density and truncates, for example 14 dp at density 2 gives 28
	 * pixels.
	 */
	@SuppressWarnings("unused")
	private int dp2px(float dp)
	{
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return (int)(dp * metrics.density);
	}
    
    private boolean isEditingPlayback()
    {
    	// Modes 1 and 2 are both editing; 2 is the locked variant.
    	return editMode == 2 || editMode == 1;
    }
    
    private boolean isReviewingResult()
    {
    	return editMode == 0;
    }
    
    public boolean isLocked()
    {
    	return editMode == 2;
    }

	private void popupTips(Canvas canvas, ElementNode node) 
	{
		if (node != null && node.isVisible())
		{
			// A new tips object is made each time, since tips are drawn on every pass while shown.
			PlaybackInfoTips popupInfo = new PlaybackInfoTips(node);
			popupInfo.draw(canvas, this);
		}		
	}

    public boolean canUndo()
    {
    	return undoManager.canUndo();
    }
    
    public boolean canRedo()
    {
    	return undoManager.canRedo();
    }

	public PlaybackChartCtx getPlaybackChartCtx() 
	{
		return chartCtx;
	}

	public void acquireScriptMutualAccess()
	{
		try 
		{
			// Blocks for one permit; an interruption returns without waiting.
			semaphore.acquire();
		} 
		catch (InterruptedException e) 
		{
		}
	}
	
	public void releaseScriptMutualAccess()
	{
		releaseScriptMutualAccess(1);
	}
	
	private boolean tryAcquireScriptMutualAccess(int permits)
	{
		boolean acquired = false;
		try 
		{
			// Waits up to 100 ms for the permits; interruption gives false.
			acquired = semaphore.tryAcquire(permits, 100, TimeUnit.MILLISECONDS);
		} 
		catch (InterruptedException e) 
		{
		}
		return acquired;
	}

	private void releaseScriptMutualAccess(int permits)
	{
		// Releases the given number of permits; the render loop returns all 256 it took.
		semaphore.release(permits);
	}
	
	private boolean inRange(int value, int limit_a, int limit_b)
	{
		int pStart;
		int pStop;
		
		if (limit_a > limit_b)
		{
			pStart = limit_b;
			pStop = limit_a;
		}
		else
		{
			pStart = limit_a;
			pStop = limit_b;
		}
		
		// Half-open range with the bounds in either order, for example inRange(5, 10, 5) is true
		// and inRange(10, 5, 10) is false.
		return value >= pStart && value < pStop;
	}

	private boolean willNewFlowVisible(MaterialNode mnFrom, MaterialNode mnTo)
	{
		return true;
	}

}
