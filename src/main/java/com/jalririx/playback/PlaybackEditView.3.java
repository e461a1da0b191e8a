package com.jalririx.playback;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import com.jalririx.playback.dao.Material;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * This view displays the media playback chart as well as supports editing.
 */
public class PlaybackEditView extends View implements Runnable {

	private String errMarker;
	private String infiniteLoopMarker;
	private String measurementMarker;
	private ArrayList<MaterialNode> materialNodes;
	private ArrayList<FlowNode> flowNodes;
	private ArrayList<MaterialNode> virtualNodes;
	private ArrayList<HaloButton> haloButtons;
	
	private PlaybackChartCtx chartCtx; // Chart context.
	private ElementNode selectedNode;

	private int userGesture;
	private ElementNode hoveringOverNode;
	private int dragStartX, dragStartY;
	private int dragEndX, dragEndY;
	private ElementNode draggingNode;

	private int clrConnectingLine;
	private int clrMaterialHoverOver;
	private int clrSelection;
	private int clrErrMarker;

	private int strokeWidthSelection;

	private int maxScrRow=0;
	private int maxScrCol=0;

	private String highlightSection;
	private int separatorIndex;
	
	private boolean showGrid = false;
	private boolean hideHaloBtns = false;
	private boolean hideTipsPopup = false;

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
		Path p;
		Paint paint = new Paint();
		int screenW = g.getWidth();
		int screenH = g.getHeight();

		// Hide all halo buttons; keep them hidden while locked
		for (HaloButton haloBtn : haloButtons)
			haloBtn.setVisible(false);
		// Nothing in this method clears hideHaloBtns again once it is set here.
		if (isLocked())
		{
			hideHaloBtns = true;
		}


		// #0 grid
		if (showGrid) {
			// Dash and gap scale with the stroke width, e.g. stroke 2 gives 10 on and 10 off.
			paint.setPathEffect(new DashPathEffect(new float[] {5 * chartCtx.getStrokeWidth(), 5 * chartCtx.getStrokeWidth()}, 0));
			paint.setColor(Color.rgb(220,220,220));
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(chartCtx.getStrokeWidth() / 2);
			Path pathGrid = new Path();
			int rows = Math.max(maxScrCol, this.getWidth() / chartCtx.getNodeSize());
			int cols = Math.max(maxScrRow, this.getHeight() / chartCtx.getNodeSize());
			for (int i=0; i<=rows;i++) {
				int x = i * chartCtx.getNodeSize() + chartCtx.getPaddingLeft() + scrollX;
				if (x >= 0 && x <= screenW) {
					int y1 = chartCtx.getPaddingTop() + scrollY;
					// Lines run one cell past the last counted line, so the grid closes on its far
					// edge.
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

        int x, y;// top-left corner of the node in display coordinates
        int x2, y2;// right-bottom corner of this node in display coordinates
        int color;// color to fill this node
        // Step #1, draw the nodes
		for (int i=0;i<materialNodes.size();i++) {
			MaterialNode nodeMaterial = materialNodes.get(i);
			if (!nodeMaterial.isVisible())
				continue;
			// Connection points are cleared before each redraw so none from an earlier frame
			// survive.
			nodeMaterial.setPtTop(null);
			nodeMaterial.setPtRight(null);
			nodeMaterial.setPtBottom(null);
			nodeMaterial.setPtLeft(null);
			// For example, col 2, node size 60, paddingLeft 10, nodePadding 5 and scrollX -20 give
			// x = 115.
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
			// The rectangle is stored before this off-screen test, so every visible node has a
			// current rectangle even off screen, and flows to it can still be routed.
			if (!showAll && !(x < screenW && x2 > 0 && y < screenH && y2 > 0))
				continue; // not visible
			color = chartCtx.getClrMaterialBg();
	        // Colour priority: asset segment start, then the error colour for an asset without a
	        // host node, then a highlighted section colour.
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
            p = nodeMaterial.drawNode(g, chartCtx, isEditingPlayback(), false, !hideHaloBtns && isEditingPlayback() && selectedNode == nodeMaterial);
            if (hoveringOverNode == nodeMaterial || nodeMaterial.isSelected()) {
                // fill overlay-mask on it
                paint.setStyle(Style.FILL);
                paint.setColor(clrMaterialHoverOver);
                g.drawPath(p, paint);
            }
            if (nodeMaterial.getErrCode() != 0)
            	drawMarker(g, paint, errMarker, clrErrMarker, nodeMaterial.getRcDisplay().centerX(), nodeMaterial.getRcDisplay().centerY());
	        // draw the border of the selected node
	        if (selectedNode == nodeMaterial) {
	            paint.setColor(clrSelection);
	            // While editing, the selection is outlined; otherwise it is filled.
	            paint.setStyle(isEditingPlayback() ? Style.STROKE : Style.FILL);
	            paint.setStrokeWidth(strokeWidthSelection);
	            g.drawPath(p, paint);
	        }
		}
		
        // Must run after the nodes are drawn and before the flow loop, so colour allocation at
        // every connection point starts empty on each redraw.
        for (int i = 0; i < materialNodes.size(); i++)
        	materialNodes.get(i).resetConnections();// set all connections to 0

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
            // Only flows earlier in the list are checked, so of a reciprocal pair only the later
            // one is marked hasReverse and curved; the earlier one stays straight unless nodes lie
            // between.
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

            // getMaterialNode must find both endpoints here, since both results are dereferenced
            // without a null check.
            Rect rcTo = ndTo.getRcDisplay();
            Rect rcFrom = ndFrom.getRcDisplay();
            
            if (rcTo == null || rcFrom == null) //means material not on screen currently
            	continue;

            Point ptInner = new Point(rcTo.centerX(), rcTo.centerY());
            Point ptFrom = getNearestIntersection(ptInner, ndFrom);

            ptInner = new Point(rcFrom.centerX(), rcFrom.centerY());
            Point ptTo = getNearestIntersection(ptInner, ndTo);

            paint.setStyle(Style.STROKE);
            // A flow being dragged to a new target (gesture 4) is drawn 1 pixel wide.
            paint.setStrokeWidth( (userGesture==4 && nodeFlow == draggingNode) ? 1 : chartCtx.getStrokeWidth());

            // Otherwise-flows are dashed 8 on and 4 off, except when they leave an asset segment
            // node.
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
            if (pos < 0) {
        		Random rnd = new Random();
        		pos = rnd.nextInt(clrFlows.length);
            }
            nodeFlow.setClr(clrFlows[pos]);
            ndFrom.setConnectionClrUsed(ptFrom, pos);
            ndTo.setConnectionClrUsed(ptTo, pos);
            
            // draw the line or curve
            int midX = 0, midY = 0;
            // Hover beats selection, which beats the allocated colour. The allocated colour is
            // still stored on the flow.
            if (hoveringOverNode == nodeFlow)
            	paint.setColor(clrMaterialHoverOver);
            else if (selectedNode == nodeFlow)
            	paint.setColor(clrSelection);
            else
            	paint.setColor(nodeFlow.getClr());
            
            
            int nodes = anyNodesBetween(ndFrom, ndTo);
            if (hasReverse || nodes > 0 ) {
            	nodeFlow.setCurve(true);
                // Bezier curve
                Path path = new Path();
                path.moveTo(ptFrom.x, ptFrom.y);

                // A reverse pair bows half a node. Bowing around nodes in between adds two node
                // paddings, e.g. 30 versus 40 for node size 60 and padding 5.
                int nPixelsMove = hasReverse ? chartCtx.getNodeSize()/2 : chartCtx.getNodeSize()/2+chartCtx.getNodePadding()*2;

                int xDest2, yDest2; // destination of 2nd point
                if (ndFrom.getRow() == ndTo.getRow()) {

                    xDest2 = (ptFrom.x + ptTo.x) / 2;
                    yDest2 = chooseFreePoint2Y(xDest2, ptFrom.y - nPixelsMove, ptFrom.y + nPixelsMove, hasReverse);
                } else if (ndFrom.getCol() == ndTo.getCol()) {
                    yDest2 = (ptFrom.y + ptTo.y) / 2;
                    xDest2 = chooseFreePoint2X(ptFrom.x - nPixelsMove, ptFrom.x
                            + nPixelsMove, yDest2, hasReverse);
                }else {// can be any way
                    // Diagonal case: the control point lies a quarter of the way from corner pi1
                    // (from.x, to.y) toward corner pi2. For example, from (0,0) to (100,80) gives
                    // pi1 (0,80), midpoint (50,40) and control (25,60).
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
                // The arrow is aimed from the control point, which lies on the curve's tangent at
                // its end, so the head follows the curve.
                drawArrowHead(g, paint, ptTo, ptControl, 0, 0d);
                
                // Points at t = 0.25, 0.5 and 0.75 are kept on the flow. The middle one is also
                // where the flow's marker goes.
                Point pt1 = getPointOnQuad(ptFrom, ptControl, ptTo, 0.25f);
                Point pt2 = getPointOnQuad(ptFrom, ptControl, ptTo, 0.5f);
                Point pt3 = getPointOnQuad(ptFrom, ptControl, ptTo, 0.75f);
                nodeFlow.setPtCurve(pt1, 0);
                nodeFlow.setPtCurve(pt2, 1);
                nodeFlow.setPtCurve(pt3, 2);
                nodeFlow.setPtCtr(new Point(xDest2, yDest2));

                midX = pt2.x;
                midY = pt2.y;
            } else {
            	nodeFlow.setCurve(false);
	            if (hoveringOverNode == nodeFlow) {
	            	// For example, a body size of 48 gives 32. Each end of the hovered straight
	            	// flow is pushed that far away from the other end, lengthening the line.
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
                // The dash is cleared so the arrow head is drawn solid.
                paint.setPathEffect(null);
                drawArrowHead(g, paint, ptTo, ptFrom, 0, 0d);

                midX = (ptFrom.x + ptTo.x) / 2;
                midY = (ptFrom.y + ptTo.y) / 2;
            }
            // save the path positions on nodeFlow
            nodeFlow.setPtStart(ptFrom);
            nodeFlow.setPtEnd(ptTo);
            nodeFlow.setPtErrMarker(new Point(midX, midY));

            // Only one marker is drawn, in this order: error, possible infinite loop, measurement,
            // then the curve dot.
            if (nodeFlow.getErrCode() != 0)
            	drawMarker(g, paint, errMarker, clrErrMarker, midX, midY);
            else if (nodeFlow.isPossibleInfiniteLoop())
            	drawMarker(g, paint, infiniteLoopMarker, clrErrMarker, midX, midY);
            else {
            	// has measurement inside
            	String meas = nodeFlow.getFlow().getMeasurement();
            	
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
        // rid stays null unless locked with a virtual node selected. In that case no virtual node
        // matches, and all of them are drawn light grey.
        if (isLocked() && selectedNode instanceof MaterialNode && ((MaterialNode)selectedNode).isVirtual()) {
        	rid = ((MaterialNode)selectedNode).getMaterial().getRid();
        }
		// Virtual nodes are rebuilt as new objects on every redraw. A selected virtual node is
		// therefore matched again by material, not by identity.
		virtualNodes.clear();
		if (isAnyAssetVisible() && isEditingPlayback()) {
			// build virtual nodes from material nodes
			for (int i = 0; i < materialNodes.size(); i++) {
				MaterialNode node = materialNodes.get(i);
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
				// All virtual nodes sit in one line at separatorIndex: a column in vertical
				// layout, a row otherwise.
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
			// Consecutive virtual nodes are chained in sequence order. With zero or one node, no
			// line is drawn.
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
			// During gesture 4 the dragged node must be a FlowNode, or this cast throws.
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
				// virtualNode ends null when no virtual node carries the selected material.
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
	                        	// Because of short-circuiting, count only grows for assets aligned
	                        	// with the virtual node. The first aligned one gets a straight
	                        	// line; later ones curve so they do not overlap it.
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
			// The host-link line is skipped for full-chart drawing (showAll); the tips popup below
			// is still called, even with no selection.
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
			popupTips(g, backElementNode);
        }
	}
}
