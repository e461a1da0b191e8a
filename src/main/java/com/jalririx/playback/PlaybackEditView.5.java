package com.jalririx.playback;
import android.util.Log;
import android.view.View;

import com.jalririx.playback.dao.ActiveRecord;
import com.jalririx.playback.dao.Flow;
import com.jalririx.playback.dao.Material;
import com.jalririx.playback.dao.Playback;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class PlaybackEditView extends View implements Runnable {

	private String activeAssetSegment;
	private PlaybackChartCtx chartCtx;
	private ArrayList<FlowNode> flowNodes;
	private SelectionListener listener;
	private ArrayList<MaterialNode> materialNodes;
	private MaterialNode node2BeVisible;
	private Playback playback;
	private ElementNode selectedNode;
	private UndoManager undoManager;
	private int viewMode;
	private int viewOffsetX;
	private int viewOffsetY;

	/**
	 * Outcome of replaying one undo or redo action. Exactly one of node or flow is set, and it
	 * records whether the layout and the selection must be redone.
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
	 * The new flow gets a random UUID rid and is appended to the playback's flows. No FlowNode or
	 * undo action is created here.
	 */
	private Flow createNewFlow(String fromRid, String toRid) {
		Flow flow = new Flow();
		flow.setNewRecord(true);
		flow.setRid(UUID.randomUUID().toString());
		flow.setFromMaterialRid(fromRid);
		flow.setToMaterialRid(toRid);

		playback.getFlows().add(flow);
		return flow;
	}

	private boolean reachableFromScreenshot(MaterialNode toNode) {
		for (int i = 0; i < materialNodes.size(); i++) {
			MaterialNode materialNode = materialNodes.get(i);
			if (materialNode.getMaterial().isScreenshot()) {
				// Visited flags are cleared before each screenshot root, so one search does not
				// block the next. They stay set after the method returns.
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
	
	/**
	 * Depth-first search over material nodes, using the visited flags to stop on cycles. From a
	 * screenshot only one outgoing node is followed; other materials follow all of theirs. A null
	 * neighbour counts as not reachable.
	 */
	private boolean reachableFromScreenshot(MaterialNode fromNode, MaterialNode toNode) {
		if (fromNode == toNode) {
			return true;
		}
		if (fromNode == null || fromNode.isVisited()) {
			return false;
		}
		fromNode.setVisited(true);
		ArrayList<MaterialNode> outGoingNodes = null;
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

	private void notifySelectionChange(int selectionChange) {
		if (listener == null) {
			// we do not have listeners
			return;
		}
		// A selectionChange of 100 always reports no selection, whatever is selected.
		if (this.selectedNode == null || selectionChange == 100) {
			listener.onElementSelected(null, selectionChange);
			return;
		}
		if (this.selectedNode instanceof MaterialNode) {
			MaterialNode selectedNode = (MaterialNode) this.selectedNode;
			// Virtual material nodes are reported as no material.
			listener.onElementSelected(selectedNode.isVirtual() ? null : selectedNode.getMaterial(), selectionChange);
		} else if (this.selectedNode instanceof FlowNode) {
			FlowNode selectedNode = (FlowNode) this.selectedNode;
			MaterialNode srcMaterialNode = getMaterialNode(selectedNode.getFlow().getFromMaterialRid());
			// The flow gets its source material only when that source lies outside an asset
			// segment and is a decision point. Measurements apply whenever the source lies outside
			// an asset segment.
			selectedNode.getFlow().setSrcMaterial(srcMaterialNode != null && !srcMaterialNode.isWithinAssetSegment() && srcMaterialNode.getMaterial().isDecisionPointEx() ? srcMaterialNode.getMaterial() : null);
			selectedNode.getFlow().setMeasurementsApplicable(srcMaterialNode != null && !srcMaterialNode.isWithinAssetSegment());
			listener.onElementSelected(selectedNode.getFlow(), selectionChange);
		}
	}

	/**
	 * Looks for a run of consecutive free grid cells starting at row/col. It first tries the lane
	 * at the start position, then the lane one step across. It scans count + 1 cells along the
	 * layout direction: down the rows when vertical, along the columns otherwise. Occupied cells
	 * before the run are skipped, and the first occupied cell after it ends the run. The result
	 * may hold fewer cells than count, so the caller must check the size.
	 */
	private ArrayList<Integer> findFreeCells(int row, int col, int count) {
		if (row < 0) row = 0;
		if (col < 0) col = 0;
		ArrayList<Integer> freeCells = new ArrayList<Integer>();
		// align 0 is the starting lane and align 1 the neighbouring lane. The second lane is only
		// tried when the first yields fewer than count cells.
		for (int align = 0; align < 2; align++) {
			freeCells.clear();
			for (int span = 0; span < count + 1; span++) {
				int r, c;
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
				if (this.isFreeLot(r, c)) {
					// row in the upper 16 bits, column in the lower 16 bits
					freeCells.add(new Integer(r << 16 | c));
				} else if (!freeCells.isEmpty()) {
					break;
				}
			}
			if (freeCells.size() >= count) {
				break;
			}
		}
		return freeCells;
	}

	public void addMaterial(Material material, float px, float py) {
		addMaterial(material, px, py, false);
	}

	public void addMaterial(Material material, float px, float py, boolean toggleConnectionFlag) {
		ArrayList<ActiveRecord> materials = new ArrayList<ActiveRecord>();
		materials.add(material);
		addMaterialFlow(materials, px, py, toggleConnectionFlag);
	}

	public void addMaterialFlow(ArrayList<ActiveRecord> materials, float px, float py) {
		addMaterialFlow(materials, px, py, false);
	}

	private void addMaterialFlow(ArrayList<ActiveRecord> records, float px, float py, boolean toggleConnectionFlag) {
		acquireScriptMutualAccess();
		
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
		// Asset segment start points, and flows leaving a node inside an asset segment, get no
		// grid search. Their nodes keep their own row and column.
		if (forbidden) {
			row = col = -1;
		} else if (Float.isNaN(px)) {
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
			// Converts screen coordinates to grid cells. For example, with py = 130, viewOffsetY =
			// 0, paddingTop = 10 and nodeSize = 40, the result is row 3.
			row = (int) (py - this.viewOffsetY - this.chartCtx.getPaddingTop()) / this.chartCtx.getNodeSize();
			col = (int) (px - this.viewOffsetX - this.chartCtx.getPaddingLeft()) / this.chartCtx.getNodeSize();
		}

		FlowNode flow = null;
		if (toggleConnectionFlag) {
			if (records.size() != 1) {
				toggleConnectionFlag = false;
			} else {
				ElementNode sel = hitTest((int) px, (int) py);
				if (sel instanceof FlowNode) {
					flow = (FlowNode) sel;
				}
			}
		}

		ArrayList<Integer> lots = new ArrayList<Integer>();
		boolean relayout = false;
		if (row >=0 && col >= 0) {
			int matNodeCount = 0;
			for (ActiveRecord record : records) {
				if (record instanceof Material) matNodeCount++;
			}
			if (matNodeCount > 0) {
				lots = findFreeCells(row, col, matNodeCount);
				// Placement is all or nothing. If the search finds too few cells, no node gets a
				// lot and the layout positions them all.
				if (lots.size() < matNodeCount) {
					lots.clear();
				} else {
					relayout = true;
				}
			}
		}

		// Every action from this drop shares one undo group, so a single undo reverts the whole
		// batch. nextGroup closes the group afterwards.
		int groupIndex = undoManager.getGroup();
		boolean flowAdded = false;
		for (ActiveRecord record : records) {
			if (record instanceof Material) {
				MaterialNode materialNode = new MaterialNode((Material) record);
				if (!lots.isEmpty()) {
					int lot = lots.remove(0).intValue();
					// Rows and columns travel packed in one int, row in the upper 16 bits and
					// column in the lower. For example, row 3, column 5 packs as 3 << 16 | 5 =
					// 196613, which unpacks back to 3 and 5. Both values must stay below 65536 or
					// the column spills into the row bits.
					materialNode.setRow((lot >> 16) & 0xffff);
					materialNode.setCol(lot & 0xffff);
				}
				materialNodes.add(materialNode);
				String lotInfo = null;
				// A lot is recorded only when both row and column are above 0. Nodes at row 0 or
				// column 0 store null, so undo lets the layout place them again.
				if (materialNode.getCol() > 0 && materialNode.getRow() > 0) {
					lotInfo = materialNode.getCol() + "x" + materialNode.getRow();
				}
				undoManager.addAction(new UndoManager.UserAction(0, materialNode.getMaterial().getRid(), null, lotInfo, groupIndex, false));
				// try to create flow on top but do not change the selection
				// during the process
				if (toggleConnectionFlag && flow != null) {
					FlowNode newFlowNode = handleConnection(getMaterialNode(flow.getFlow().getFromMaterialRid()), materialNode, flow, false);
					// The selection is cleared afterwards only when the flow that was dropped onto
					// was the selected one.
					if (newFlowNode != null && flow == this.selectedNode) {
						flowAdded = true;
					}
				}
			} else if (record instanceof Flow) {
				Flow newFlow = (Flow) record;
				this.flowNodes.add(new FlowNode(newFlow));
				undoManager.addAction(new UndoManager.UserAction(2, newFlow.getRid(), groupIndex));
			}
		}

		undoManager.nextGroup();
		this.playback.setModified(true);
		
		releaseScriptMutualAccess();
		
		if (flowAdded) {
			switchSelection(null, -1);
		}
		// With lots assigned, layout runs now and only a repaint is queued; otherwise the queued
		// redraw includes the relayout.
		if (relayout) {
			calculateLayout();
			scheduleRedraw(1);
		} else {
			scheduleRedraw(2);
		}
	}

	public boolean isActiveAssetAvailable() {
		for (int i = 0; i < this.materialNodes.size(); i++) {
			MaterialNode materialNode = this.materialNodes.get(i);
			if (materialNode.getMaterial().isAssetSegmentStartPoint() && materialNode.isActiveAssetNode()) {
				return true;
			}
		}
		return false;
	}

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

	/**
	 * Repeated adjacent swaps until a pass makes no change. The sort is ascending by sequence, and
	 * nodes with equal sequences keep their order.
	 */
	private void sortOnSequences(ArrayList<MaterialNode> assetSegmentMats) {
		boolean reLoop = assetSegmentMats.size() > 1;
		while (reLoop) {
			reLoop = false;
			for (int i = 0; i < assetSegmentMats.size() - 1; i++) {
				MaterialNode m1 = (MaterialNode) assetSegmentMats.get(i);
				MaterialNode m2 = (MaterialNode) assetSegmentMats.get(i+1);
				if (m1.getSequence() > m2.getSequence()) {
					assetSegmentMats.remove(i+1);
					assetSegmentMats.add(i, m2);
					reLoop = true;
				}
			}
		}
	}

	/**
	 * Returns true only when an asset segment start point has other members and forced is false;
	 * in that case nothing is deleted and the caller must ask again with forced. Every other path
	 * returns false, including the refusal for start points.
	 */
	public boolean deleteSelection(boolean forced) {
		if (this.selectedNode == null) {
			return false;
		}
		if (this.selectedNode instanceof MaterialNode) {
			MaterialNode materialNode = (MaterialNode) this.selectedNode;
			if (materialNode.getMaterial().isStartPoint()) {
				// start points cannot be deleted
				return false;
			}
			ArrayList<MaterialNode> nodes2Delete = new ArrayList<MaterialNode>();
			nodes2Delete.add(materialNode);
			if (materialNode.getMaterial().isAssetSegmentStartPoint()) {
				// the start point of asset segment
				// we will delete all materials in the asset segment
				String segment = "asset_" + materialNode.getMaterial().getRid();
				for (int i = 0; i < this.materialNodes.size(); i++) {
					MaterialNode mn = this.materialNodes.get(i);
					if (segment.equals(mn.getMaterial().getSegment()) && !nodes2Delete.contains(mn)) {
						nodes2Delete.add(mn);
					}
				}
				if (nodes2Delete.size() > 1 && !forced) {
					return true;
				}
			}
			acquireScriptMutualAccess();
			int groupIndex = undoManager.getGroup();
			Iterator<MaterialNode> iter = nodes2Delete.iterator();
			while (iter.hasNext()) {
				materialNode = iter.next();
				this.materialNodes.remove(materialNode);

				if (materialNode.getMaterial().isScreenshot()) {
					// release the bitmap for the screenshot
					materialNode.getMaterial().releaseBitmap();
				}

				String lotInfo = materialNode.getCol() + "x" + materialNode.getRow();
				undoManager.addAction(new UndoManager.UserAction(1, materialNode.getMaterial().getRid(), null, lotInfo, groupIndex, false));

				// mark material as deleted
				Material material = materialNode.getMaterial();
				material.setDeleted(true);

				// remove the flow nodes related to the material node
				for (int index = this.flowNodes.size() - 1; index >= 0; index--) {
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
			undoManager.nextGroup();
			
			releaseScriptMutualAccess();
		} else if (this.selectedNode instanceof FlowNode) {
			acquireScriptMutualAccess();
			
			FlowNode flowNode = (FlowNode) this.selectedNode;
			this.flowNodes.remove(flowNode);

			flowNode.getFlow().setDeleted(true);
			undoManager.addAction(new UndoManager.UserAction(3, flowNode.getFlow().getRid(), undoManager.getGroup()));
			undoManager.nextGroup();
			
			releaseScriptMutualAccess();
		}
		switchSelection(null, 0);
		this.playback.setModified(true);
		scheduleRedraw(1);
		return false;
	}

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
			// Undo replays the inverse action: add material (0) and delete material (1) swap, as
			// do add flow (2) and delete flow (3). Data changes (4, 5) replay with the previous
			// state in fromData. A swap (6) is its own inverse.
			switch (action.getAct()) {
			case 0:
				act = 1;
				data = null;
				break;
			case 1:
				act = 0;
				data = null;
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
				if (undoRedoActResult.isNode()) {
					// Only the first node and the first flow touched are kept; they decide the
					// selection and the scroll target.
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
			// Redo replays the same action, and data changes use the new state in toData.
			if (action.getAct() == 4 || action.getAct() == 5) {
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

	private void afterUndoRedo(MaterialNode lastNode, FlowNode lastFlow, boolean relayout, boolean resetSelection) {
		MaterialNode materialNode = null;
		// When only flows changed, the flow's source node decides which view to show and where to
		// scroll.
		if (lastNode == null && lastFlow != null) {
			materialNode = getMaterialNode(lastFlow.getFlow().getFromMaterialRid());
		} else {
			materialNode = lastNode;
		}
		if (materialNode != null) {
			if (materialNode.isWithinMainSegment() || materialNode.isWithinIsolatedSegment()) {
				if (!isFlowChartVisible()) {
					viewMode |= 1;
					relayout = true;
				}
			} else if (materialNode.isWithinAssetSegment()) {
				// A node from the active asset segment re-enables bit 2; a node from any other
				// asset segment re-enables bit 4.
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
			// If this step deleted the node, the flow is selected instead, provided it still
			// exists.
			if (lastNode == null || lastNode.getMaterial().isDeleted()) {
				if (lastFlow != null && !lastFlow.getFlow().isDeleted()) {
					newSelection = lastFlow;
				}
			} else {
				newSelection = lastNode;
			}
			if (newSelection != null || resetSelection) {
				switchSelection(newSelection, 3);
			}
		}
		if (relayout) {
			this.node2BeVisible = materialNode;
			// there will be relayout followed by repaint
			scheduleRedraw(2);
		} else {
			// there will be repaint only
			calculateLayout();
			initDisplayBounds(materialNode);
			if (scrollTo(materialNode.getRcDisplay())) {
				// there will be view offset change
			} else {
				scheduleRedraw(1);
			}
		}
	}

	/**
	 * relayout starts as true, but only case 0 can leave it that way. Every other case builds its
	 * result with false.
	 */
	private UndoRedoActResult performUndoRedoAction(int act, UndoManager.UserAction action, String data) {
		UndoRedoActResult undoRedoActResult = null;
		boolean relayout = true;
		boolean resetSelection = false;
		switch (act) {
		case 0:
			Material material = null;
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
				// lotInfo has the form "colxrow", so "5x3" means column 5, row 3. If it is missing
				// or the cell is taken, relayout stays true and the layout places the node.
				int point = data == null ? -1 : data.indexOf("x");
				if (point > 0) {
					int col = Integer.parseInt(data.substring(0, point));
					int row = Integer.parseInt(data.substring(point + 1));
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
					// When the removed node is the current selection, the caller is told to reset
					// the selection.
					resetSelection = this.selectedNode == materialNode;
					materialNodes.remove(mnIndex);
					materialNode.getMaterial().setDeleted(true);
					if (materialNode.getMaterial().isScreenshot()) {
						// release the bitmap for the screenshot
						materialNode.getMaterial().releaseBitmap();
					}
					break;
				}
				// Cleared on each miss, so a null after the loop means no node had the rid.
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
					materialNode.getMaterial().deserialize(data);
					// The bitmap is released so that it is not kept from the state before
					// deserialize.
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
			// For a swap, fromData and toData hold the rids of the two materials. The source node
			// becomes the result.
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

}
