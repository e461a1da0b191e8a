package com.jalririx.playback;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import java.util.ArrayList;

public class PlaybackEditView extends View implements Runnable {	
	private ArrayList<MaterialNode> materialNodes;
	private ArrayList<FlowNode> flowNodes;

	private PlaybackChartCtx chartCtx;
	private Context context;

	// Index of the lane separating the main and isolated nodes from the asset nodes.
	private int separatorIndex;

	// Largest row and column used by visible nodes.
	private int maxScrRow;
	private int maxScrCol;

	// Display offset added to the node bounds.
	private int viewOffsetX;
	private int viewOffsetY;

	private int maxNodesPerRow;
	
	// Number of rows in use in each column. Used to find space for new nodes.
	private int[] rowMax;
	
	private int flowSequence;
	private int nodeSequence;
	
	// Segment of the active asset.
	private String activeAssetSegment;
	
	// Reference to the material node to be shown when preparing to display the chart. Auto-scroll
	// to this node.
	private MaterialNode node2BeVisible;

	// A group of nodes to be placed together, with its preferred direction and start position.
	private static class NodeGroup {
		public MaterialNode startNode;
		public int direction;
		public int verticalDirection; // -1 for above, 0 for horizontal or unknown, 1 for below, 2 for mixed
		public int preferRow;
		public int value;
		public int nodes;
		public int branches;
		
		public int startRow;
		public int startCol;
		
		public NodeGroup(MaterialNode startNd) {
			this(startNd, 0, 0, 0, 0);
		}
		public NodeGroup(MaterialNode startNd, int direction, int vertDir, int preferRow,
						 int preferCol) {
			this.startNode = startNd;
			this.branches = 1;
			// preferRow always starts at -1; the preferRow argument becomes startRow.
			this.preferRow = -1;
			this.direction = direction;
			this.verticalDirection = vertDir;
			
			this.startRow = preferRow;
			this.startCol = preferCol;
		}
	}

	/**
	 * rowMax holds one past the last used row, so this is the first row free in every column; 0
	 * before any placement.
	 */
	private int getMaxRow_() {
		int maxRow = 0;
		for (int i = 0; i < this.rowMax.length; i++) {
			if (this.rowMax[i] > maxRow) {
				maxRow = this.rowMax[i];
			}
		}
		return maxRow;
	}

	private void refreshViewNow(boolean layoutAll) {
		if (this.materialNodes.isEmpty())
			return;

		int i;
		// Reset the traversal state of every material node.
		for (i = 0; i < this.materialNodes.size(); i++) {
			MaterialNode node = this.materialNodes.get(i);

			node.setVisited(false);
			node.setUTurnAtCol(-1);
			node.setBranchNo(0);
			// Segments are cleared so they are assigned afresh; markAssetNodes stops at a node
			// already carrying its segment name.
			node.getMaterial().setSegment(null);
			if (layoutAll) {
				node.setVisible(false);
				node.setRow(-1);
				node.setCol(-1);
			}
		}
		
		if (layoutAll) {
			this.maxNodesPerRow = 10;
			
			for (i = 0; i < this.rowMax.length; i++) {
				this.rowMax[i] = 0;
			}
			
			for (i = 0; i < this.flowNodes.size(); i++) {
				FlowNode node = this.flowNodes.get(i);

				node.setVisible(false);
				// Flows the traversal never reaches keep this sequence and sort last in sortFlows.
				node.setSequence(Integer.MAX_VALUE);
			}
		}

		this.flowSequence = 0;
		this.nodeSequence = 0;

		// Traversal the main branch first.
		traversal(getStartPointNode(), "main", layoutAll, 0, 0);

		ArrayList<MaterialNode> assetStartPoints = getAssetSegmentStartPointNodes();
		ScriptXRuntime rt = new ScriptXRuntime(this.context);
		
		// Mark the asset nodes reached from each asset start point.
		for (MaterialNode node : assetStartPoints) {
			// Set before marking, because markAssetNodes copies this flag to every node it marks.
			node.setActiveAssetNode(rt.parseEvaluateBoolean(node.getMaterial().getExtra()));
			markAssetNodes(node, "asset_" + node.getMaterial().getRid());
			
			if (node.isActiveAssetNode())
				this.activeAssetSegment = node.getMaterial().getSegment();
		}

		ArrayList<MaterialNode> isolatedNodes = getIsolatedMaterialNodes();
		
		// Traversal isolated branches.
		for (MaterialNode node : isolatedNodes) {
			int row = 0;
			
			if (layoutAll)
				row = getMaxRow_();

			// Sequences restart per traversal, so they only order nodes within one branch.
			this.nodeSequence = 0;
			traversal(node, "isolated", layoutAll, 0, row);
		}

		if (layoutAll) {
			int gap = 0;
			
			if (isFlowChartVisible() && isolatedNodes.isEmpty() && isEditingPlayback()) {
				// Keep an empty lane between the main lane and the asset lanes.
				gap = 1;
			}
			
			// Leave a space column as separator
			this.separatorIndex = getMaxRow_() + gap;
			
			int traversalRow = layoutAll ? 1 + this.separatorIndex : 1;
			
			for (MaterialNode node : assetStartPoints) {
				this.nodeSequence = 0;
				
				String segment = "asset_" + node.getMaterial().getRid();
				
				traversal(node, segment, layoutAll, 0, traversalRow);
				
				// Only a visible asset moves the next asset's start to the first free row; hidden
				// assets take no lane.
				if (node.isVisible())
					traversalRow = layoutAll ? getMaxRow_() : 0;
			}
		}

		if (layoutAll) {
			// calculateLayout reads rows and columns after rotation.
			if (this.chartCtx.isLayoutOrientationVertical()) {
				for (i = 0; i < this.materialNodes.size(); i++) {
					this.materialNodes.get(i).rotate();
				}
			}
			
			sortFlows();

			calculateLayout();
		}
	}

	/**
	 * maxScrRow and maxScrCol hold the largest index used, not a count.
	 */
	private void calculateLayout() {
		this.maxScrRow = 0;
		this.maxScrCol = 0;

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
			if (this.chartCtx.isLayoutOrientationVertical()) {
				if (this.maxScrCol < this.separatorIndex)
					this.maxScrCol = this.separatorIndex;
			}
			else {
				if (this.maxScrRow < this.separatorIndex)
					this.maxScrRow = this.separatorIndex;
			}
			
			// Example: 7 localizable or start-point nodes in the main segment make maxScrCol at
			// least 7 in horizontal layout.
			if (isEditingPlayback()) {
				int length = 0;
				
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

		clipView();
		
		if (this.node2BeVisible != null) {
			initDisplayBounds(this.node2BeVisible);

			Rect rc = this.node2BeVisible.getRcDisplay();
			// Cleared before scrolling so each request scrolls once.
			this.node2BeVisible = null;

			scrollTo(rc);
		}
	}

	/*
	 * Maps a given material node to display area according the given offset. Equally space is used
	 * between material node bounds.
	 */
	private void initDisplayBounds(MaterialNode node) {
		int x = node.getCol();
		int y = node.getRow();

		// Example: offset 0, column 2, node size 100, left padding 10, node padding 5 give left =
		// 215.
		int left = this.viewOffsetX + (x * this.chartCtx.getNodeSize()) +
			this.chartCtx.getPaddingLeft() + this.chartCtx.getNodePadding();
		int top = this.viewOffsetY + (y * this.chartCtx.getNodeSize()) +
			this.chartCtx.getPaddingTop() + this.chartCtx.getNodePadding();
		int right = left + this.chartCtx.getNodeBodySize();
		int bottom = top + this.chartCtx.getNodeBodySize();

		node.setRcDisplay(new Rect(left, top, right, bottom));
	}

	private void markMainBranchNodes(MaterialNode node) {
		// Only the lowest-condition flow is followed. A null target or an already marked node ends
		// the walk, so cycles terminate.
		if (node == null || node.getBranchNo() >= 1)
			return;
		
		node.setBranchNo(1);
		
		ArrayList<FlowNode> connections = getConnections(node, true);
		
		if (!connections.isEmpty())
			markMainBranchNodes(getMaterialNode(connections.get(0).getFlow().getToMaterialRid()));
	}
	
	// Get flows start at the given node. Flows are sorted by the flow condition in ascending order.
	// Repeated sorting is used for few flows.
	private ArrayList<FlowNode> getConnections(MaterialNode node, boolean order) {
		String rid = node.getMaterial().getRid();
		ArrayList<FlowNode> nodes = new ArrayList<FlowNode>();

		for (int i = 0; i < this.flowNodes.size(); i++) {
			FlowNode fnd = this.flowNodes.get(i);

			if (fnd.getFlow().getFromMaterialRid().equals(rid)) {
				nodes.add(fnd);
			}
		}
	
		// Stable bubble sort: flows with equal conditions keep their order in flowNodes.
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
		// b is one past the last used row of column x, which must be within rowMax. Example:
		// rowMax[x] = 3, a = 1, no preferred row gives row 3. With rowMax[x] = 0 and a = 2, the
		// node goes to row 2 and rows 0 and 1 stay empty.
		int b = this.rowMax[x];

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
			this.rowMax[x] = a + 1;
		}
		
		// Widen the row, up to 12 columns.
		if (x + 1 > this.maxNodesPerRow && this.maxNodesPerRow < 12) {
			this.maxNodesPerRow = x + 1;
		}
	}

	/*
	 * Mark the given node and the nodes following it one by one as one asset and assign them the
	 * given asset segment name. Stops where a node has more or less than one reachable node.
	 */
	private void markAssetNodes(MaterialNode node, String segmentName) {
		node.getMaterial().setSegment(segmentName);
		
		ArrayList<MaterialNode> next = getReachableMaterialNodes(node);
		
		MaterialNode nd = (next.size() == 1) ? next.get(0) : null;
		
		// Reaching a node already in this segment ends the walk, so a loop back into the chain
		// terminates.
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

		markMainBranchNodes(startNode);

		// Start points of branches that turn back at the row edge.
		ArrayList<MaterialNode> branchNodes = new ArrayList<MaterialNode>();

		traversal(startNode, segmentName, layoutAll, 1, startCol, startRow, -1, 1, branchNodes);

		int total = 0;

		// Branches queued while traversing a branch are appended to this list, so the loop runs
		// until no branch turns back.
		while (!branchNodes.isEmpty()) {
			MaterialNode nd = branchNodes.remove(0);

			NodeGroup ng = tryGroupNodes(nd, nd.getUTurnAtRow(), nd.getUTurnAtCol());
			
			// A U-turn at a column above 0 lies at the right edge, so the branch runs left; one at
			// column 0 runs right.
			ng.direction = (nd.getUTurnAtCol() > 0) ? -1 : 1;
			
			// Prefer a row next to the U-turn row, on the side the group leans to.
			if (ng.branches <= 1) {
				// If neither adjacent row has a full free run, preferRow stays -1 and the branch
				// starts below all placed rows.
				int[] preferRows = new int[2];
				
				if (ng.verticalDirection == 1) {
					preferRows[0] = nd.getUTurnAtRow() + 1;
					preferRows[1] = nd.getUTurnAtRow() - 1;
				}
				else {
					preferRows[0] = nd.getUTurnAtRow() - 1;
					preferRows[1] = nd.getUTurnAtRow() + 1;
				}

				for (int j = 0; j < preferRows.length; j ++) {
					ng.startRow = preferRows[j];
					
					if (findAvailableSlots(ng, 0)) {
						ng.preferRow = ng.startRow;
						break;
					}
				}
			}
			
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
		// The visited flag ends cycles and keeps a node reached twice at its first location.
		if (startNode.isVisited())
			return;

		startNode.setVisited(true);
		startNode.getMaterial().setSegment(segmentName);
		startNode.setBranchNo(branchNumber);

		if (layoutAll) {
			if (startNode.isWithinMainSegment()) {
				startNode.setVisible(isFlowChartVisible());
			}
			// In view mode, hide isolated segment.
			else if (startNode.isWithinIsolatedSegment()) {
				startNode.setVisible(isEditingPlayback() && isFlowChartVisible());
			}
			else if (startNode.isWithinAssetSegment()) {
				startNode.setVisible(isAssetNodeVisible(startNode.isActiveAssetNode()));
			}

			if (startNode.isVisible()) {
				// Only visible nodes get a location on the grid.
				assignNodeLocation(startNode, startCol, maxRow, preferStartRow);
			}

			// Nodes off the main branch are ordered after the main branch nodes.
			int order = (startNode.getBranchNo() == 1) ? 0 : 200;
			
			startNode.setSequence(order + this.nodeSequence ++);
		}
		
		boolean isFirstBranch = true;
		
		ArrayList<FlowNode> connections = getConnections(startNode, true);
		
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
				fnd.setSequence(this.flowSequence ++);

				// A node at the row edge has no neighbour cell in its direction, so x steps to -1
				// or to maxNodesPerRow. The U-turn check below may then queue the target instead
				// of placing it there.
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
						
						// A candidate gains one point for matching the group's horizontal
						// direction. It gains one more for being level with the group or on the
						// side it leans to vertically. Mixed (2) or unknown (0) directions add
						// nothing.
						if (ng.direction == 1 || ng.direction == -1) {
							for (NodeGroup group : groups) {
								if (group.direction == ng.direction)
									group.value ++;
							}
						}
						
						if (ng.verticalDirection == 1 || ng.verticalDirection == -1) {
							for (NodeGroup group : groups) {
								if (group.verticalDirection == 0 ||
									group.verticalDirection == ng.verticalDirection) {
									group.value ++;
								}
							}
						}
						
						ArrayList<NodeGroup> allGroups = new ArrayList<NodeGroup>();
						
						// Candidates are ordered by score 2, 1, 0, keeping insertion order within
						// a score, so the first one that fits is the best match.
						for (int weight = 2; weight >= 0; weight --) {
							for (NodeGroup group : groups) {
								if (group.value == weight) {
									allGroups.add(group);
								}
							}
						}
						
						groups.clear();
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
							// Example: 10 columns per row asks for 6 free lots on one side.
							int width = this.maxNodesPerRow * 2 / 3;							
							NodeGroup group = new NodeGroup(null, dir, 0, startNode.getRow(), startNode.getCol() + dir);
							group.nodes = width;
							
							boolean succ = false;						
							
							if (findAvailableSlots(group, 0)) {
								x = startNode.getCol() + dir;

								succ = true;
							}
							else {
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

								// Example: 10 columns, heading right from column 8 leaves 2. That
								// is under 5, so the direction flips.
								int left = (dir == -1) ?
									startNode.getCol() + 1 : this.maxNodesPerRow - x;

								// Reverse the direction when few columns remain ahead.
								if (left < this.maxNodesPerRow / 2) {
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
					// Heading left, a target past column 0 is always queued at column 0. One
					// landing on column 0 is queued only when it has more than one outgoing flow.
					// Heading right, a target past the last column is queued there only when this
					// node has a single flow.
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
						if (connections.size() == 1) {
							underTurnX = x - 1;
						}
					}
				}
			}
			else {
				x = 0;
			}

			// Only the first followed flow keeps the branch number; later ones get branchNumber +
			// 1. isFirstBranch is cleared only when a target is followed or queued, so flows to
			// visited nodes do not use up the first slot.
			int count = isFirstBranch ? branchNumber : branchNumber + 1;
			
			// Follow unvisited targets; secondary branches do not enter the main branch.
			if (!nd.isVisited() && !(count > 1 && nd.isMainBranch())) {
				if (underTurnX < 0) {
					traversal(nd, segmentName, layoutAll, count, x, row, y, dir, branchOut);
				}
				else {
					// Enqueue a sub-branch start point.
					nd.setUTurnAtCol(underTurnX);
					nd.setUTurnAtRow(startNode.getRow());

					branchOut.add(nd);
				}

				isFirstBranch = false;
			}				
		}
	}

	/**
	 * Needs group.nodes contiguous free lots on startRow from startCol in group.direction, bounded
	 * by column 0 or maxNodesPerRow. A run short by at most weight lots may borrow free lots on
	 * the other side, and group.startCol moves by that many. Example: 4 nodes heading right from
	 * column 5, columns 5 to 7 free, weight 1: if column 4 is free, startCol becomes 4 and the
	 * call succeeds. Direction 0 or 2 counts no lots.
	 */
	private boolean findAvailableSlots(NodeGroup group, int weight) {
		boolean fSpaceFound = false;
		int count = 0;
		
		if  (group.direction == -1) {
			int findX = group.startCol;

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
				int total = 0;
				
				for (int i = 0; i < group.nodes - count; i++) {
					if (isFreeLot(group.startRow, group.startCol + i + 1))
						total ++;
					else
						break;
				}
				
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
			fSpaceFound = (count >= group.nodes);
		}
		
		return fSpaceFound;
	}

	/*
	 * Collects the group of unvisited nodes reachable from the given node, with its directions
	 * measured from the given row and column.
	 */
	private NodeGroup tryGroupNodes(MaterialNode rootNode, int x, int y) {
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
		rootNode.setCounted(true);
		
		ArrayList<MaterialNode> deps = getReachableMaterialNodes(rootNode);

		int branches = 0;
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
				
				// While 0, a visited neighbour sets the direction to its side, or 0 in the start
				// column. Once -1 or 1, a neighbour on the other side makes it 2, which then
				// stays.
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
				
				// ng.branches starts at 1, so a value above 1 marks a fork; the remaining
				// neighbours of this node are not examined.
				if (branches >= 2) {
					// A second unvisited branch: count it and stop.
					ng.branches++;
					break;
				}

				_tryGroupNodes(nd, ng);
			}
		}
		
		// Counted after its descendants, so nodes ends as the size of the explored group including
		// the root.
		ng.nodes ++;
	}

	private void sortFlows() {
		// Sort flows by their sequence.
		boolean needSort = (this.flowNodes.size() > 1);

		while (needSort) {
			needSort = false;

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
		while (i < this.flowNodes.size()) {
			FlowNode polyline = this.flowNodes.get(i);

			MaterialNode from = getMaterialNode(polyline.getFlow().getFromMaterialRid());

			MaterialNode to = getMaterialNode(polyline.getFlow().getToMaterialRid());

			polyline.setVisible((from != null) && (to != null) && from.isVisible() && to.isVisible() &&
					!from.getMaterial().isDeleted() && !to.getMaterial().isDeleted());
			i ++;
		}
	}
}
