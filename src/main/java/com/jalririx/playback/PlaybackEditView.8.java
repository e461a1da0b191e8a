package com.jalririx.playback;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.jalririx.playback.dao.ActiveRecord;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class PlaybackEditView extends View implements Runnable 
{
	public interface SelectionListener 
	{
		public static final int REASON_EDITOR_READY = 100;
		
		public static final int REASON_NA = -1;
		public static final int REASON_USER = 0;
		public static final int REASON_UPDATE = 1;
		public static final int REASON_RELOAD = 2;
		public static final int REASON_DISMISS = 3;
		public static final int REASON_MULTI_SELECTION = 4;

		public void onElementSelected(ActiveRecord record, int reason);
		public void onLongTap(ActiveRecord record, Rect rcSource);
		public void onDoubleTap(ActiveRecord record);
	}

	/**
	 * Holds either a material node or a flow, never both; isNode tells which one was set, and
	 * resetSelection starts false.
	 */
	private static class UndoRedoActResult
	{
		private MaterialNode node;
		private FlowNode flow;
		private boolean relayout;
		private boolean resetSelection;
		
		public UndoRedoActResult(MaterialNode node, boolean relayout) 
		{
			super();
			
			this.node = node;
			this.flow = null;
			this.relayout = relayout;
		}

		public UndoRedoActResult(FlowNode flow, boolean relayout) 
		{
			super();
			
			this.node = null;
			this.flow = flow;
			this.relayout = relayout;
		}

		public MaterialNode getNode() 
		{
			return node;
		}

		public FlowNode getFlow() 
		{
			return flow;
		}

		public boolean isRelayout() 
		{
			return relayout;
		}

		public boolean isNode() 
		{
			return node != null;
		}

		public boolean isResetSelection() 
		{
			return resetSelection;
		}

		public void setResetSelection(boolean resetSelection) 
		{
			this.resetSelection = resetSelection;
		}
	}
	
	private ArrayList<MaterialNode> materialNodes;
	private ArrayList<MaterialNode> virtualNodes;

	private PlaybackChartCtx chartCtx;
	
	private Bitmap canvasBitmap;

	private int mViewRefreshOption;
	
	private boolean composing;
	
	private boolean dirty;
	private boolean shuttingDown;
	private boolean ready;
	private boolean readyEventFired;
	private boolean disableRedraw;
	private boolean recoveryMode;
	private int editMode;
	
	private int viewOffsetX;
	private int viewOffsetY;
	
	private ElementNode hoveringOverNode;
	private ElementNode selectedNode;

	private boolean showGrid;
	private boolean hideHaloBtns;
	private boolean hideTipsPopup;
	
	private ElementNode draggingNode;
	private boolean moved;
	
	private long lastTapMs;
	private int lastTapX;
	private int lastTapY;
	
	private int dragStartX;
	private int dragStartY;
	private int dragEndX;
	private int dragEndY;
	private int startOffsetX;
	private int startOffsetY;
	private int startNodeX;
	private int startNodeY;	
	// 0 none, 1 selection, 2 connect, 3 flow touched, 4 flow re-targeting,
	// 6 scroll, 7 node drag, 1000 + action for a pressed halo button
	private int userGesture;

	private int lastMovementX;
	private int lastMovementY;
	
	private int doubleTapSlop;
	private long doubleTapMs;
	private long longTapMs;
	
	private final Handler handler;
	private Runnable mLongPressed;   
	private ScaleGestureDetector mScaleDetector;
	private Semaphore semaphore;
	
	private ArrayList<HaloButton> haloButtons;

	private SelectionListener listener;

	private UndoManager undoManager;
	
	public void scheduleRedraw(int reason)
	{
		// Keeps the strongest pending reason until the render thread consumes it: RELOAD (2) beats
		// UPDATE (1), and USER (0) never raises it, so a USER-only redraw repaints without calling
		// refreshViewNow.
		if (reason > mViewRefreshOption)
			mViewRefreshOption = reason;
		
		dirty = true;		
	}
	
	@Override
	public void run() 
	{
		while(!shuttingDown)
		{
			if (dirty && ready && super.getWidth() > 0 && super.getHeight() > 0)
			{
				// Cleared before drawing so a scheduleRedraw made while composing triggers another
				// pass on the next 100 ms poll.
				dirty = false;
	
				if (disableRedraw)
				{
					// While paused, the back buffer and screenshot bitmaps are released to free
					// memory; they are recreated once redraw is enabled again.
					releaseCanvasBitmap();
					unloadScreenshotImages();
				}
				else
				{
					if (canvasBitmap == null || canvasBitmap.getWidth() != super.getWidth() || canvasBitmap.getHeight() != super.getHeight())
					{
						releaseCanvasBitmap();
						
						try
						{
							// The bitmap is rebuilt whenever the view size changes; if allocation
							// throws, it stays null and this pass draws nothing.
							canvasBitmap = Bitmap.createBitmap(super.getWidth(), super.getHeight(), Bitmap.Config.RGB_565);
						}
						catch(Exception e)
						{
						}
					}
					
					if (canvasBitmap != null)
					{
						// Drawing takes 256 permits at once while script access takes one, so a
						// frame is composed only when 256 permits are free together; after a 100
						// ms wait it gives up and logs.
						if (tryAcquireScriptMutualAccess(256))
						{
							composing = true;
	
							if (mViewRefreshOption != 0)
							{
								refreshViewNow(mViewRefreshOption == SelectionListener.REASON_RELOAD);
								mViewRefreshOption = 0;
							}
								
							Canvas canvas = new Canvas(canvasBitmap);
							// Recovery mode paints an orange background instead of black.
							canvas.drawColor(recoveryMode ? 0xFFFF8C00 : Color.BLACK);
							drawPlaybackChart(canvas, false, viewOffsetX, viewOffsetY);
							
							releaseScriptMutualAccess(256);
							composing = false;
							
							super.postInvalidate();
							
							// The ready event is sent once, after the first frame that is actually
							// composed.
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
	
	public void pauseEditor(boolean freeUI)
	{
		this.disableRedraw = freeUI;
		scheduleRedraw(SelectionListener.REASON_USER);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(!ready)
			return true;
		
		if (isEditingPlayback())
		{
			mScaleDetector.onTouchEvent(event);  
	
			int action = event.getAction();
			int actionCode = action & MotionEvent.ACTION_MASK;
			// Only the first pointer drives gestures; when a second pointer goes up or down, the
			// current gesture is ended and pinching is left to the scale detector.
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
				finalizeUserAction();
			}
		}
		else if (listener != null)
		{
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
				dragStartX = (int) event.getX();
				dragStartY = (int) event.getY();
				startOffsetX = viewOffsetX;
				startOffsetY = viewOffsetY;
	
				userGesture = 0;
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
	
				if (userGesture == 6)
				{
					scheduleRedraw(SelectionListener.REASON_USER);
				}
				else if (userGesture == 1)
				{
					ElementNode hover = hitTest(dragEndX, dragEndY);
					
					// In review mode a tap selects only when it goes down and up on the same
					// material node.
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
				
				if (userGesture == 1)
				{
					int absX = Math.abs(deltaX);
					int absY = Math.abs(deltaY);
					// Moving beyond the slop turns a pending tap into a pan.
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
		
		// Always consumed, even before the editor is ready, so the view keeps receiving the rest
		// of the gesture.
		return true;
	}

	private void onActionDown(int x, int y)
	{
		hoveringOverNode = null;
		moved = false;
		userGesture = 1;
		dragStartX = lastMovementX = dragEndX = x;
		dragStartY = lastMovementY = dragEndY = y;
		startOffsetX = viewOffsetX;
		startOffsetY = viewOffsetY;
		
		ElementNode node = null;
		for(HaloButton halo : haloButtons)
		{
			if (halo.contains(x, y))
			{
				halo.setSelected(true);
				userGesture = halo.getAction() + 1000;
			}
		}
		
		if (userGesture >= 1000)
		{
			// Halo action 0 starts a connection from the current selection instead of acting on
			// release.
			if (userGesture - 1000 == 0) 
			{
				userGesture = 2;
				node = selectedNode;
			}
		}
		else
		{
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
				// Virtual nodes are hit-tested only when no real node is hit, and a start point
				// never starts a connection.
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
			startNodeX = ((MaterialNode) hoveringOverNode).getRcDisplay().left;
			startNodeY = ((MaterialNode) hoveringOverNode).getRcDisplay().top;
		}
		
		scheduleRedraw(SelectionListener.REASON_USER);
	}

	private void onActionMove(int x, int y)
	{
		if (userGesture == 0)
		{
			return;
		}
		
		dragEndX = x;
		dragEndY = y;
		
		// Slop is measured from the last accepted movement point, not from the touch-down point;
		// any such movement cancels the pending long press.
		int deltaX = Math.abs(lastMovementX - dragEndX);
		int deltaY = Math.abs(lastMovementY - dragEndY);
		
		if (deltaX > doubleTapSlop || deltaY > doubleTapSlop)
		{
			handler.removeCallbacks(mLongPressed);
			moved = true;
			lastMovementX = dragEndX;
			lastMovementY = dragEndY;
			
			// In locked mode any real movement becomes a pan and drops the dragged node.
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
				int deltaX2 = dragEndX - dragStartX;
				int deltaY2 = dragEndY - dragStartY;
				
				viewOffsetX = startOffsetX + deltaX2;
				viewOffsetY = startOffsetY + deltaY2;
				clipView();
			}
			else if (userGesture == 7)
			{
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
				
				// Only a node with no flows highlights a flow under the finger as a drop target.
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
		if (userGesture == 0)
			return;
		
		handler.removeCallbacks(mLongPressed);
		
		for(HaloButton halo : haloButtons)
			halo.setSelected(false);
		
		dragEndX = x;
		dragEndY = y;
		
		switch(userGesture)
		{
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
			// In locked mode a virtual node is treated as released on itself, so no connection is
			// made and it is only selected.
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
	
			if (draggingNode instanceof FlowNode && hoveringOverNode instanceof MaterialNode)
			{
				FlowNode flow = (FlowNode)draggingNode;
				MaterialNode mnNew = (MaterialNode) hoveringOverNode;
				MaterialNode mnFrom = getMaterialNode(flow.getFlow().getFromMaterialRid());
				MaterialNode mnTo = getMaterialNode(flow.getFlow().getToMaterialRid());
	
				// Retargeting onto either end that the flow already has is ignored.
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
			
			if (moved)
			{
				MaterialNode mn = (MaterialNode) draggingNode;
				FlowNode extrasFlow = (hoveringOverNode instanceof FlowNode) ? (FlowNode) hoveringOverNode : null;
				
				userGesture = 0;
				hoveringOverNode = null;
				showGrid = false;
			
				// A start point may be dragged, but its row and column are never changed.
				if (mn.getMaterial().isStartPoint())
				{
					scheduleRedraw(SelectionListener.REASON_USER);
					break;
				}
				
				// Maps the dragged rectangle back to a grid cell, e.g. top 250, offset 10, padding
				// 40, node size 100 gives row (250-10-40)/100 = 2; integer division truncates
				// toward zero, so up to one cell above the padding still yields row 0.
				int row = (mn.getRcDisplay().top - viewOffsetY - chartCtx.getPaddingTop()) / chartCtx.getNodeSize();
				int col = (mn.getRcDisplay().left - viewOffsetX - chartCtx.getPaddingLeft()) / chartCtx.getNodeSize();
	
				if (row != mn.getRow() || col!= mn.getCol())
				{
					ArrayList<Integer> scopes = findFreeCells(row, col, 1);
					if (!scopes.isEmpty())
					{
						// a free cell is packed as (row << 16) | col
						row = col = scopes.remove(0);
						mn.setRow((row >> 16) & 0xFFFF);
						mn.setCol(col & 0xFFFF);
					}
				}
				
				// Dropping a node with no flows onto a flow connects it from that flow's source.
				if (mn.getConnectedFlows() <= 0 && extrasFlow != null)
				{
					MaterialNode mnFrom = getMaterialNode(extrasFlow.getFlow().getFromMaterialRid());
					MaterialNode mnTo = mn;
	
					switchSelection(handleConnection(mnFrom, mnTo, extrasFlow, true), SelectionListener.REASON_DISMISS);
					scheduleRedraw(SelectionListener.REASON_UPDATE);
				}
				
				calculateLayout();
				scheduleRedraw(SelectionListener.REASON_USER);
			}
			else
			{
				hoveringOverNode = null;
				handleSelection(draggingNode);				
			}
			break;
		}
		default:
		{
			if (userGesture >= 1000)
			{
				switch(userGesture - 1000)
				{
				// Halo action 1 deletes the selection and action 2 acts as a long tap on it; other
				// actions do nothing on release.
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
		
		// Runs after every gesture: a second release within doubleTapMs and strictly inside the
		// slop of the previous one counts as a double tap; a negative elapsed time is ignored.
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
		
		lastTapMs = eventMs;
		lastTapX = dragEndX;
		lastTapY = dragEndY;		
	}
	
	@SuppressWarnings("unused")
	private int dp2px(float dp)
	{
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Truncates, e.g. 8 dp at density 2.0 gives 16 px.
		return (int)(dp * metrics.density);
	}
    
    private boolean isEditingPlayback()
    {
    	// Modes 1 and 2 edit, 2 being locked; mode 0 reviews results.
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

	/**
	 * Blocks until one permit is free; pair each call with releaseScriptMutualAccess.
	 */
	public void acquireScriptMutualAccess()
	{
		try 
		{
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
			acquired = semaphore.tryAcquire(permits, 100, TimeUnit.MILLISECONDS);
		} 
		catch (InterruptedException e) 
		{
		}
		return acquired;
	}

	private void releaseScriptMutualAccess(int permits)
	{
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
		
		// Half-open and order-insensitive: inRange(5, 10, 5) is true, inRange(10, 5, 10) is false.
		return value >= pStart && value < pStop;
	}

	private boolean willNewFlowVisible(MaterialNode mnFrom, MaterialNode mnTo)
	{
		return true;
	}

	private static class NodeGroup
	{
		public MaterialNode startNode;
		public int branches;
		public int nodes;
		public int value;
		public int preferRow;
		
		public int direction;
		public int startRow;
		public int startCol;
		
		public int verticalDirection;
		
		public NodeGroup(MaterialNode startingNode)
		{
			this(startingNode, 0, 0, 0, 0);
		}

		public NodeGroup(MaterialNode startingNode, int direction, int verticalDirection, int startingRow, int startingCol)
		{
			super();
			
			this.startNode = startingNode;
			// A group starts with one branch, and a preferRow of -1 means none is set.
			this.branches = 1;
			this.preferRow = -1;
			
			this.direction = direction;
			this.verticalDirection = verticalDirection;
			this.startRow = startingRow;
			this.startCol = startingCol;
		}
	}
}
