package com.jalririx.playback;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import com.jalririx.playback.dao.ActiveRecord;
import com.jalririx.playback.dao.Flow;
import com.jalririx.playback.dao.Material;
import com.jalririx.playback.dao.Playback;
import java.util.ArrayList;
import java.util.HashMap;

public class PlaybackEditView extends View implements Runnable {

	private boolean recoveryMode;
	
	public interface SelectionListener {
		public static final int REASON_NA = -1;
		public static final int REASON_USER = 0; 
		public static final int REASON_UPDATE = 1;
		public static final int REASON_RELOAD = 2;
		public static final int REASON_DISMISS = 3;
		public static final int REASON_MULTI_SELECTION = 4;
		public static final int REASON_EDITOR_READY = 100;
		
		public void onElementSelected(ActiveRecord a, int reason);
		public void onLongTap(ActiveRecord a, Rect rcScreen);
		public void onDoubleTap(ActiveRecord a);
	}
	
	private ArrayList<HaloButton> haloButtons;
	
	private void drawHalos(Canvas canvas, ElementNode n) {
		if (haloButtons.isEmpty()) return;
		if (n == null || !n.isVisible()) return;
		
		float radius = chartCtx.getHaloButtonRadius();
		
		Paint pt = new Paint();
		pt.setStyle(Paint.Style.FILL);
		pt.setTextAlign(Paint.Align.CENTER);
		
		pt.setTextSize(radius * 4 / 3);
		float height = pt.getTextSize() / 3; // used as an estimate for text height below
		
		if (n instanceof MaterialNode) {
			// One angular strip per button, with each button centred in its strip. With 4 buttons,
			// stripa is 90 and the angles are 45, 135, 225 and 315 degrees. The isEmpty check
			// above prevents division by zero. Hidden buttons still use up their strip.
			int stripa = 360 / haloButtons.size();
			int ia = stripa / 2;
			MaterialNode m = (MaterialNode)n; 
			double ta = 0;
			double r = (m.getRcDisplay().width() / 2) * 0.9d;
		
			for (int i = 0; i < haloButtons.size(); i++, ia += stripa) {
				HaloButton hb = haloButtons.get(i);
				if (!hb.isVisible()) continue;
				
				// Degrees to radians with pi taken as 3.14. Since y uses minus cos, 0 degrees
				// points up and angles grow clockwise. At 45 degrees, 1.414 * sin is about 1, so
				// the button sits at (cx + r, cy - r), near the corner.
				ta = (double)ia * 3.14d / 180;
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
			if (f.isCurve()) {
				Point pc = f.getPtCurve(1);
				fx = pc.x; fy = pc.y;
			} else {
				fx = (f.getPtStart().x + f.getPtEnd().x) / 2;
				fy = (f.getPtStart().y + f.getPtEnd().y) / 2;
			}
			
			// On a flow, every visible button is placed at the same point: the curve's control
			// point or the segment midpoint.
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
	 * Example: (0,0), (10,10), (20,0) at part 0.5 gives (10,5). The result is truncated to int.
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
	
	private void drawMarker(Canvas canvas, Paint pt, String s, int clr, int x, int y) {
		pt.setColor(clr);
		pt.setStyle(Paint.Style.FILL);
		pt.setPathEffect(null);
		int n = dp2px(16);
		pt.setTextSize(n);
		pt.setTextAlign(Paint.Align.CENTER);
		pt.setTypeface(chartCtx.getTypeface());
		// Moves the baseline down by half the text size so the glyphs sit roughly centred on y.
		// The shared Paint stays changed afterwards.
		y += (n / 2);
		canvas.drawText(s, x, y, pt);
	}
	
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
		
		// Anchor choice: on the centre line, use left or right. Above or below centre, use top or
		// bottom when the point is exactly centred or the layout is vertical; otherwise use the
		// side the point lies on. A missing anchor falls back to the midpoint of that rect edge.
		if (pt.y == rcM.centerY()) {
			if (pt.x < rcM.centerX()) cb = ptLeft; else cb = ptRight;
		} else if (pt.y < rcM.centerY()) 
			if (pt.x == rcM.centerX() || isLayoutOrientationVertical()) cb = ptTop; else if (pt.x < rcM.centerX()) cb = ptLeft; else cb = ptRight;
		else 
			if (pt.x == rcM.centerX() || isLayoutOrientationVertical()) cb = ptBottom; else if (pt.x < rcM.centerX()) cb = ptLeft; else cb = ptRight;
				
		return cb;
	}
	
	private int[] getArrowHead(Point ptStart, Point ptEnd, int length, double angle) {
			int[] pt = new int[4];
			double cosAngle, sinAngle;
			int len = length <= 0 ? chartCtx.getNodePadding() * 2 / 3 : length;
			// The default angle 0.26166... is 15 degrees in radians, using 3.14 for pi. The
			// default length is two thirds of the node padding.
			double ang = angle <= 0 ? 0.26166666666666666d : angle;

		    float x1 = ptStart.x, y1 = ptStart.y;
		    float x2 = ptEnd.x, y2 = ptEnd.y;

		    double dx = x1 - x2, dy = y1 - y2;
		    // This is the direction from ptEnd to ptStart. Subtracting it from ptStart puts both
		    // barbs on the ptEnd side, so the tip is at ptStart. The result is {x1, y1, x2, y2}:
		    // one barb at +ang and one at -ang.
		    double rotate = Math.atan2(dy, dx);
		    
		    for (int i = 0; i < 2; i++) {
		    	
		        cosAngle = Math.cos(rotate + ang);
		        sinAngle = Math.sin(rotate + ang);

		        pt[i * 2] = (int) (ptStart.x - len * cosAngle);
		        pt[i * 2 + 1] = (int) (ptStart.y - len * sinAngle);
		        
		        if (i == 0) ang = -ang;
		    }
		    
		    return pt;
	}
	
	private void drawArrowHead(Canvas canvas, Paint pt, Point ptStart, Point ptEnd, int length, double angle) {
		int[] head = getArrowHead(ptStart, ptEnd, length, angle);
		for (int i = 0; i < 2; i++)
			canvas.drawLine(ptStart.x, ptStart.y, head[i * 2], head[i * 2 + 1], pt);
	}

	private int editMode;
	private Playback playback;
	private ArrayList<MaterialNode> materialNodes;
	private ArrayList<FlowNode> flowNodes;
	private boolean ready, disableRedraw, shuttingDown;
	
	private PlaybackChartCtx chartCtx;
	private UndoManager undoManager;
	private SelectionListener listener;
	private ElementNode selectedNode;
	
	private int viewMode;
	private boolean hideHaloBtns;
	private boolean hideTipsPopup;
	private String highlightSection;
	
	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}
	
	public boolean isLayoutOrientationVertical() {
		return chartCtx.isLayoutOrientationVertical();
	}
	
	public void setLayoutOrientationVertical(boolean isVertical) {
		chartCtx.setLayoutOrientationVertical(isVertical);
		for (int i = 0; i < materialNodes.size(); i++) materialNodes.get(i).rotate();
		calculateLayout();
		scheduleRedraw(1);
	}
	
	public void setHighlightSection(String s) {
		// "**********" and null are stored as given. Any other value is stored only if it names an
		// existing section; otherwise the old value is kept. A redraw happens either way.
		if (s == null || s.equals("**********")) highlightSection = s;
		else
			if (getAllSections().contains(s)) highlightSection = s;
		scheduleRedraw(0);
	}
	
	public String getHighlightSection() {
		if ("**********".equals(highlightSection) || highlightSection == null) return highlightSection;
		if (!getAllSections().contains(highlightSection)) highlightSection = null; // reset, just for good karma..
		return highlightSection;
	}
	
	public void setShuttingDown(boolean b) {
		shuttingDown = b;
		if (shuttingDown) disableRedraw = true;
	}

	// view mode bits: 1 = flow chart, 2 = active asset, 4 = all assets
	public void toggleViewMode(int mode) {
		// Bits 2 and 4 exclude each other. Example: 5 toggled with 2 gives 3. If clearing a bit
		// leaves 0, the mode falls back to 1. The selection is dismissed only when a bit was
		// cleared.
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
		if (viewMode == 0) viewMode = 1;
		viewModeChanged(b ? true : false);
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
	
	private boolean isAssetNodeVisible(boolean assetSegmentStartPointMatch) {
		if ((viewMode & 4) != 0) return true;
		if ((viewMode & 2) != 0) return assetSegmentStartPointMatch;

		return false;
	}
	
	private void viewModeChanged(boolean dismiss) {
		hideTipsPopup = true;
		hideHaloBtns = true;
		if (dismiss)
			switchSelection(isFlowChartVisible() ? getStartPointNode() : null, SelectionListener.REASON_DISMISS);
		scheduleRedraw(2);
	}
	
	public int getViewMode() {
		return viewMode;
	}
	
	public void setPlaybackInf(final Playback pb, int emode) {
		playback = pb;
		editMode = emode;
		// edit mode 0 shows the flow chart together with all assets
		viewMode = editMode == 0 ? 5 : 1;
		
		// Loading runs on a new thread. ready is set only after the node lists, asset marks and
		// start-point selection are in place, so callers check isReady first. Deleted records are
		// skipped.
		new Thread(new Runnable(){

			@Override
			public void run() {
				initMore();

				materialNodes.clear();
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
				
				if (isEditingPlayback()) {
					String s;
					ArrayList<MaterialNode> sps = getAssetSegmentStartPointNodes();
					
					for (MaterialNode sp : sps) {
						s = "asset_" + sp.getMaterial().getRid();
						markAssetNodes(sp, s);
					}
					for (MaterialNode m : materialNodes) {
						if (m.getMaterial().isScreenshot() && !m.isWithinAssetSegment()) {
							m.getMaterial().getBitmap(true, 0);
						}
					}
				}
				selectedNode = getStartPointNode();
				notifySelectionChange(3);
				undoManager.reset();
				ready = true;
				hideHaloBtns = true;
				scheduleRedraw(2);
			}			
		}).start();
	}
	
	public void setEditMode(int mode) {
		editMode = mode;
		scheduleRedraw(0);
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
	 * undoBuf holds the state before the change. The redo state is serialized here, so call this
	 * after modifying the record. Passing null with groupComplete only closes the current undo
	 * group.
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
	
	public void modifyGroupNames(HashMap<String, String> map) {
		String undoBuf;
	
		acquireScriptMutualAccess();
		
		// Only sections of main-segment nodes are renamed. All renames share one undo group, which
		// is closed after the loop. The highlighted section follows its rename.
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
			
		scheduleRedraw(1);
	}
	
	public boolean isPlaybackModified() {
		return playback.isModified();
	}
	
	public void setPlaybackModified(boolean modified) {
		playback.setModified(modified);
	}
	
	/**
	 * Returns how many flags were actually changed. Clearing the multi-selection applies to
	 * material nodes only.
	 */
	private int resetMaterialFlowNodesStatus(boolean resetNodeTypes, boolean resetAssetNodeTypes, boolean clearMultiNodeSelection) {
		int n = 0;
		MaterialNode m;
		FlowNode f;
		
		for (int i = 0; i < materialNodes.size(); i++) {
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
	
	/**
	 * Error codes are reset first. rc ends as the code of the last failing check in this order,
	 * not the most serious one. A flow failing several checks keeps the last code set.
	 */
	public int isPlaybackValid(boolean autoRemoveInvalidFlows) {
		int rc = 0;
		
		resetMaterialFlowNodesStatus(true, false, false);
		
		MaterialNode startPointNode = getStartPointNode();
		ArrayList<MaterialNode> ms = getReachableMaterialNodes(startPointNode);
		// Anything other than exactly one reachable node flags the start point with code 1.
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
				
			if (m.getMaterial().isScriptEx() || m.getMaterial().isStartPoint() || m.getMaterial().isAssetSegmentStartPoint()) {
				if (outgoing.size() > 1) {
					for (FlowNode f : outgoing) f.setErrCode(2);
					rc = 2;
				}
			} else if (m.getMaterial().isDecisionPointEx()) {
				if (outgoing.size() > 2) {
					for (FlowNode f : outgoing) f.setErrCode(3);
					rc = 3;
				}
				
				mainConditions = otherConditions = 0;
				for (FlowNode f : outgoing)
					if (f.getFlow().isOtherwiseCondition()) otherConditions++; else mainConditions++;
				if (mainConditions > 1) {
					for (FlowNode f : outgoing)
						if (f.getFlow().getCondition() == 0)
							f.setErrCode(4);
					rc = 4;
				}
				if (otherConditions > 1) {
					for (FlowNode f : outgoing)
						if (f.getFlow().getCondition() == 1)
							f.setErrCode(4);
					rc = 4;
				}
			}
			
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
		for (int i = 0; i < flowNodes.size(); i++) {
			f = flowNodes.get(i);
			MaterialNode mTo = getMaterialNode(f.getFlow().getToMaterialRid());
			// Flows into a tap with option 0: a direct flow from a screenshot may not be an
			// otherwise condition, and any other source must be reachable from a screenshot.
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
		
		for (int i = 0; i < flowNodes.size(); i++) {
			f = flowNodes.get(i);
			mNode0 = getMaterialNode(f.getFlow().getFromMaterialRid());
			// Flows from an isolated segment are exempt from these checks. Other flows must stay
			// inside one segment, and inside an asset segment they must lead to localizable
			// material.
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
		// Asset start points and nodes without an associated rid have no host. A host is a
		// main-segment node with that rid and the same material type.
		if (!mNode.isWithinAssetSegment() || mNode.getMaterial().isAssetSegmentStartPoint()) return null;
		
		String srcRID = mNode.getMaterial().getAssociatedRid();
		if (TextUtils.isEmpty(srcRID)) return null;
		
		int srcClass = mNode.getMaterial().getMaterialType();
		
		for (int i = 0; i < materialNodes.size(); i++) {
			MaterialNode mNode2 = materialNodes.get(i);
			if (!mNode2.isWithinMainSegment()) continue;
			if (mNode2.getMaterial().getMaterialType() != srcClass) continue;
			if (mNode2.getMaterial().getRid().equals(srcRID)) return mNode2;
		}
		
		return null;
	}
	
	public void normalizeAsset(Material sp) {
		MaterialNode startPoint;
		Flow f_temp;
		boolean selectionChanged = false;
		int group;
		
		if (sp == null || !sp.isAssetSegmentStartPoint()) return;
		acquireScriptMutualAccess();
		
		ArrayList<MaterialNode> ms = new ArrayList<MaterialNode>();
		ArrayList<FlowNode> fs = new ArrayList<FlowNode>();
		f_temp = new Flow();
		
		startPoint = getMaterialNode(sp.getRid());
		
		// Walks the chain from the asset start point one step at a time. f_temp is passed in and
		// its rid is read afterwards to look up the flow just followed, so ms and fs line up.
		for (MaterialNode m = getReachableMaterialNode(startPoint, 0, f_temp); m != null; ) {
			m.setSequence(65535);
			ms.add(m);
			fs.add(getFlowNode(f_temp.getRid()));
			
			MaterialNode mParent = findHostNode(m);
			if (mParent != null) m.setSequence(mParent.getSequence());
			
			m = getReachableMaterialNode(m, 0, f_temp);
		}
		
		// bubble sort the asset nodes by the sequence of their host nodes
		boolean again = ms.size() > 1, ordered = false;
		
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
		
		// Nothing moved, so the chain is already in order: release the lock and return without
		// touching flows or undo.
		if (!ordered) {
			releaseScriptMutualAccess();
			return;
		}
		
		group = undoManager.getGroup();
		
		String fromRid, toRid;
		Flow f;
		
		// relink the chain in sorted order, reusing existing flows where possible
		for (int i = 0; i < ms.size(); i++) {
			MaterialNode m = ms.get(i);
			
			fromRid = startPoint.getMaterial().getRid();
			toRid = m.getMaterial().getRid();
			
			int idx = -1;
			
			for (int k = 0; k < fs.size(); k++) {
				f = fs.get(k).getFlow();
				if (f.getFromMaterialRid().equals(fromRid) && f.getToMaterialRid().equals(toRid)) {
					idx = k;
					break;
				}
			}
			
			if (idx >= 0) {
				fs.remove(idx);
			} else {
				f = createNewFlow(fromRid, toRid);
				FlowNode fn = new FlowNode(f);
				flowNodes.add(fn);
				undoManager.addAction(new UndoManager.UserAction(2, f.getRid(), group));
			}
			startPoint = m;
		}
		
		// flows left over are no longer part of the chain
		for (FlowNode fn : fs) {
			flowNodes.remove(fn);
			fn.getFlow().setDeleted(true);
			undoManager.addAction(new UndoManager.UserAction(3, fn.getFlow().getRid(), group));
			
			if (selectedNode == fn) selectionChanged = true;
		}
		
		undoManager.nextGroup();
		playback.setModified(true);
		
		releaseScriptMutualAccess();
		
		if (selectionChanged) switchSelection(null, SelectionListener.REASON_DISMISS);
		
		scheduleRedraw(2);
	}

}
