package com.jalririx.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.jalririx.playback.dao.ActiveRecord;
import com.jalririx.playback.dao.Playback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Semaphore;

public class PlaybackEditView extends View implements Runnable {

	public static final int VRO_NO_REFRESH = 0;
	public static final int VRO_REFRESH_WO_RELAYOUT = 1;
	public static final int VRO_REFRESH_N_RELAYOUT = 2;
	
	private static final int DIR_ANY = 0;
	private static final int DIR_FORWARD = 1;
	private static final int DIR_BACKWARD = -1;
	private static final int DIR_NA = 2;

	/**
	 * Sentinel meaning no single section is highlighted; compared with equals, so any other string
	 * selects one section.
	 */
	public static final String HIGHLIGHT_SECTION_ALL = "**********";
	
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
	public static final int VM_ACTIVE_ASSET = 2;
	public static final int VM_ALL_ASSET = 4; 
	/**
	 * Equals VM_FLOW | VM_ALL_ASSET, which is 1 | 4 = 5; export compares viewMode against this
	 * combined value, not against a single flag.
	 */
	private final int VM_ALL_ = VM_FLOW | VM_ALL_ASSET;
	
	public static final int EM_REVIEWING_RESULT = 0;
	public static final int EM_EDIT_UNLOCKED = 1;
	public static final int EM_EDIT_LOCKED = 2;
	
	private final int UG_NONE = 0;
	private final int UG_TBD = 1;
	private final int UG_CONNECTING = 2;
	private final int UG_FLOW_SELECTING = 3;
	private final int UG_FLOW_DRAGGING = 4;
	private final int UG_SCROLLING_VIEW = 6;
	private final int UG_NODE_DRAGGING = 7;
	private final int UG_HALO_BTN = 1000;
	
	private int viewMode;
	private int editMode;
	private int userGesture;
	private Context context;
	private boolean ready;
	private boolean recoveryMode;
	private boolean shuttingDown;
	private boolean readyEventFired;
	private boolean composing;
	private boolean disableRedraw;
	
	private boolean dirty;
	private String activeAssetSegment;
	
	private UndoManager undoManager;
	
	private PlaybackChartCtx chartCtx;
	private Bitmap canvasBitmap;
	
	private ArrayList<FlowNode> flowNodes;
	private int flowSequence;
	private Playback playback;
	private boolean hideTipsPopup;
	private boolean hideHaloBtns;
	private ArrayList<MaterialNode> materialNodes;
	private ArrayList<HaloButton> haloButtons;
	private ArrayList<MaterialNode> virtualNodes;
	
	private ElementNode hoveringOverNode; 
	
	private SelectionListener listener;
	private Semaphore semaphore;
	
	// gesture animation variables
	private int startOffsetX;
	private int startOffsetY;
	private int startNodeX;
	private int startNodeY;
	private int dragStartX;
	private int dragStartY;
	private int dragEndX;
	private int dragEndY;
	private int lastMovementX;
	private int lastMovementY;
	private ElementNode draggingNode;

	private long lastTapMs;
	private int lastTapX;
	private int lastTapY;
	private long longTapMs;
	private long doubleTapMs;
	private int doubleTapSlop;
	private ElementNode selectedNode; 
	private int strokeWidthSelection;
	
	private float zoomLevel;
	private int viewOffsetX;
	private int viewOffsetY;
	private int maxScrCol;
	private int maxScrRow;
	private int maxNodesPerRow;
	
	private MaterialNode node2BeVisible;
	private boolean moved;

	private int mViewRefreshOption;
	
	private final Handler handler = new Handler();

	private int separatorIndex;
	private int nodeSequence;
	
	private final int NODES_PER_ROW_FLOOR = 10;
	private final int NODES_PER_ROW_CEILING = 12;
	
	private final int SELECTION_COLOR_REVIEW = Color.argb(128, 0, 0, 205);	
	private final int SELECTION_COLOR_EDIT = Color.argb(255, 0, 255, 255);	
	private int clrSelection;
	
	private final int MAX_PERMITS = 256;
	
	private int[] rowMax = new int[255];
	
	private int clrMaterialHoverOver;
	private int clrConnectingLine;
	private int clrErrMarker;
	private String errMarker;
	private String infiniteLoopMarker;
	private String measurementMarker;
	private String highlightSection; 
	
	private Runnable mLongPressed = new Runnable() {
		public void run() {
			// Acts only while a select or drag is still in progress, then ends the gesture so
			// later events no longer match either state.
			if (userGesture == UG_FLOW_SELECTING || userGesture == UG_NODE_DRAGGING) {
				handleLongTap(hitTest(dragEndX, dragEndY));
				userGesture = UG_NONE;
				
				scheduleRedraw(VRO_NO_REFRESH);
			} 
		}
	};
	
	private ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getContext(),
			new ScaleGestureDetector.OnScaleGestureListener() {
		// flow coordinates of the view center, kept in place while zooming
		private int flowCenterX;
		private int flowCenterY;
		private boolean keepCentered;
		private final int SPAN_SLOP = 7;

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			scheduleRedraw(VRO_NO_REFRESH);
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// With the view at the origin, zoom is anchored at the top-left corner, because
			// initMore leaves both offsets at 0.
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
			// Returning false leaves the event unconsumed, so ScaleGestureDetector keeps
			// accumulating the scale factor until the span has moved more than SPAN_SLOP pixels.
			if (!gestureTolerance(detector)) {
				return false;
			}
			float newZoom = zoomLevel * detector.getScaleFactor();
			// zoom is kept between 0.2 and 1.0
			float clamped = 1.0f;
			// Clamp: 0.8 * 1.5 = 1.2 becomes 1.0, and 0.25 * 0.5 = 0.125 becomes 0.2.
			if (!(newZoom > 1.0f)) {
				if (newZoom < 0.2f) {
					clamped = 0.2f;
				} else {
					clamped = newZoom;
				}
			}
			zoomLevel = clamped;
			// initMore resets both offsets to 0, so the centering offsets have to be recomputed
			// after it and not before.
			initMore();
			// Example: width 1000, offset -200, zoom 0.5 gives flowCenterX (500 + 200) / 0.5 =
			// 1400; at zoom 0.25 the new offset is 500 - 1400 * 0.25 = 150, so the same flow point
			// stays mid-screen.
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
			return Math.abs(detector.getCurrentSpan() - detector.getPreviousSpan()) > SPAN_SLOP;
		}
	});
	
    private void init(Context con) {
    	context = con;

    	// Fair semaphore with MAX_PERMITS (256) permits.
    	semaphore = new Semaphore(MAX_PERMITS, true);
    	
    	readyEventFired = false;
    	ready = false;
    	
    	// create halo buttons:
    	haloButtons = new ArrayList<HaloButton>();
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
		chartCtx.setLayoutOrientationVertical(false);
    	
		dirty = false;
		// The render thread starts before initMore has set the node metrics and zoom.
		new Thread(this).start();
		
		initMore();
    }
    
    /**
     * Must be re-run whenever the editing state or zoomLevel changes, because node metrics and
     * selection color are derived here; it also discards any scroll offset.
     */
    private void initMore() {
    	clrSelection = isEditingPlayback()? SELECTION_COLOR_EDIT:SELECTION_COLOR_REVIEW;
    	
    	viewOffsetX = viewOffsetY = 0;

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
     * Counts visible MaterialNodes strictly between n1 and n2 in a shared row or column; the
     * endpoints are excluded by reference. It returns 0 for neighbours and for nodes sharing
     * neither row nor column.
     */
    private int anyNodesBetween(MaterialNode n1, MaterialNode n2) {
    	// only count MaterialNode as peers, in same Row/chain or same Column; rely on reference equality
    	int ans = 0;
    	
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
Log.d("SVG", path);    	
    	boolean saveDisableRedraw = disableRedraw;
    	int oldViewMode = viewMode;
    	float oldViewZoomLevel = zoomLevel;
    	String oldSection = highlightSection;
    	
    	disableRedraw = true;
    	
    	boolean needRestore = false; 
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
    	
		// The chart is laid out and drawn once in export settings before SvgExporter reads the
		// nodes; when nothing changed, the current layout is exported as is.
		if (needRestore) {
	    	refreshViewNow(true);
	    
	    	// below new bitmap is not used at all except the coming canvas needed for drawing
	    	Bitmap bmp = Bitmap.createBitmap(chartCtx.getNodeSize(), chartCtx.getNodeSize(), Bitmap.Config.ARGB_8888);
	    	Canvas c = new Canvas(bmp);
	    	drawPlaybackChart(c, true, 0, 0);
		}
		
		SvgExporter exp = new SvgExporter(materialNodes, flowNodes);
		try {
			return exp.export2svg(path, chartCtx);
		} catch (IOException e) {
			return false;
		} finally {
			disableRedraw = saveDisableRedraw;
			
			// State is put back only when redraw was enabled before the call; if the caller had
			// disabled redraw, the export-time mode, zoom 1.0 and full highlight stay in place.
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
    
    @SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) {
    	if (disableRedraw)
    		return;
    	if (composing)
    		return; // our composing of internal MaterialNodes is not completed yet
    	
    	if (ready && canvasBitmap != null) {
    		// A bitmap sized for a different canvas is not drawn; the frame stays blank and a
    		// fresh render is requested.
    		if ((canvasBitmap.getWidth() == canvas.getWidth()) && (canvasBitmap.getHeight() == canvas.getHeight()))
    			canvas.drawBitmap(canvasBitmap, 0, 0, null);
    		else 
    			scheduleRedraw(VRO_NO_REFRESH);
    		return;
    	} // else
		// Reached until the view is ready and has a bitmap; it shows only a centered loading
		// message.
		super.onDraw(canvas);
    	
    	Paint pnt = new Paint();

		pnt.setColor(Color.WHITE);
		pnt.setTextSize(dp2px(24));
		pnt.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(getResources().getString(R.string.msg_loading), getWidth() / 2, getHeight() / 2, pnt);
    }
    
    private boolean showGrid = false;
	public void showGrid(boolean yes, float x, float y) {
		showGrid = yes;
		
		hoveringOverNode = null;
		if (yes) {
			ElementNode e = hitTest((int)x, (int)y);
			// Only a FlowNode under the point becomes the hover target; any other hit clears it.
			if (e instanceof FlowNode) {
				hoveringOverNode = e;
			}
		}
		
		scheduleRedraw(PlaybackEditView.VRO_NO_REFRESH);
	}
	
	public ArrayList<String> getAllSections() {
    	ArrayList<String> sectArray = new ArrayList<String>();
    	int sz = materialNodes.size();
    	for (int i = 0; i < sz; i++) {
    		MaterialNode matnode = materialNodes.get(i);
    		if (matnode.isWithinMainSegment()) {
    			String theSec = (matnode.getMaterial().getSection());
    	    	// Empty sections are skipped. The duplicate check is case-sensitive, so sections
    	    	// differing only in case are both kept even though the sort ignores case.
    	    	if (!TextUtils.isEmpty(theSec) &&
    	    			!sectArray.contains(theSec)) {
    	    		sectArray.add(theSec);
    	    	}    		
    		}
    	}
    	Collections.sort(sectArray, String.CASE_INSENSITIVE_ORDER);
    	// Returns an empty list when no main-segment node has a section.
    	return sectArray;  	
    }

}
