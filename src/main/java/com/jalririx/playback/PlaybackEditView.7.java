package com.jalririx.playback;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.jalririx.playback.dao.ActiveRecord;
import com.jalririx.playback.dao.Flow;
import com.jalririx.playback.dao.Material;
import com.jalririx.playback.dao.Playback;
import java.util.ArrayList;

/**
 * 组织playback flow chart
 */
public class PlaybackEditView extends View implements Runnable {

    /** 对外的接口 */
    private SelectionListener listener;//监听用户选取Material或Flow的结果

    /** 模型实体 */
    private ArrayList<MaterialNode> materialNodes;  //素材节点
    private ArrayList<MaterialNode> virtualNodes;   //虚拟节点
    private ArrayList<FlowNode> flowNodes;          //连接的实现
    private int maxScrRow, maxScrCol;                //最大行/最大列
    private Playback playback;                      //当前活动的Playback对象
    private boolean showGrid;

    /** 控件实体 */
    private ElementNode selectedNode;               //选中的Material或Flow
    private MaterialNode node2BeVisible;            //需要handle 可见的节点
    private ElementNode hoveringOverNode;           //鼠标下的node

    private PlaybackChartCtx chartCtx;              //画板的上下文对象
    private UndoManager undoManager;
    private boolean hideHaloBtns,hideTipsPopup;


    //坐标变量
    private int viewOffsetX;	//小于等于零
    private int viewOffsetY;	//小于等于零

    private int userGesture;

    /*
     * 指定的行列位置上是否没有可见素材或虚拟节点
     */
    private boolean isFreeLot(int nRow, int nCol) {
        // Negative rows or columns are never free, so callers probing neighbours of row 0 or
        // column 0 get false rather than a match.
        if ((nRow < 0) || (nCol < 0)) {
            return false;
        }

        // Hidden material nodes do not occupy a slot, but virtual nodes below occupy theirs
        // whether visible or not.
        for (int i = 0; i < materialNodes.size(); i++) {
            MaterialNode mcn = materialNodes.get(i);
            if (mcn.isVisible() && (mcn.getRow() == nRow) && (mcn.getCol() == nCol)) {
                return false;
            }
        }

        for (int i = 0; i < virtualNodes.size(); i++) {
            MaterialNode mcn = virtualNodes.get(i);
            if ((mcn.getRow() == nRow) && (mcn.getCol() == nCol)) {
                return false;
            }
        }

        return true;
    }

    private ArrayList<MaterialNode> getReachableMaterialNodes(MaterialNode mcnFm) {
        ArrayList<MaterialNode> al = new ArrayList<MaterialNode>();

        for (int i = 0; i < flowNodes.size(); i++) {
            FlowNode fcn = flowNodes.get(i);
            if (fcn.getFlow().getFromMaterialRid().equals(mcnFm.getMaterial().getRid())) {
                // One entry per matching flow, so two flows to the same target add it twice, and a
                // target rid with no material node adds null.
                al.add(getMaterialNode(fcn.getFlow().getToMaterialRid()));
            }
        }

        return al;
    }

    /*
     * 按条件查找下一个素材节点，flow不为空时返回所用连接的rid
     */
    private MaterialNode getReachableMaterialNode(MaterialNode mcnFm, int nCondition, Flow flow) {
        // The flow argument only carries the rid of the matching connection back to the caller;
        // clearing it first leaves the rid null when no flow matches.
        if (null != flow) {
            flow.setRid(null);
        }

        for (int i = 0; i < flowNodes.size(); i++) {
            FlowNode fcn = flowNodes.get(i);
            // The first flow in list order with the given condition wins.
            if (fcn.getFlow().getFromMaterialRid().equals(mcnFm.getMaterial().getRid())
                    && (fcn.getFlow().getCondition() == nCondition)) {
                if (null != flow) {
                    flow.setRid(fcn.getFlow().getRid());
                }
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

    private int countConnectedFlows(MaterialNode mcn) {
        String strRid = mcn.getMaterial().getRid();
        int nCnt = 0;

        for (int i = 0; i < flowNodes.size(); i++) {
            FlowNode fcn = flowNodes.get(i);
            // A flow whose source and target are both this node counts once.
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
        ArrayList<MaterialNode> al = new ArrayList<MaterialNode>();

        for (int i = 0; i < materialNodes.size(); i++) {
            MaterialNode mcn = materialNodes.get(i);
            if (mcn.isWithinIsolatedSegment()) {
                al.add(mcn);
            }
        }

        //按列冒泡排序
        boolean bSwapped = al.size() > 1;
        // Swaps only when a column is strictly greater, so nodes in the same column keep their
        // list order.
        while (bSwapped) {
            bSwapped = false;
            for (int i = 0; i < al.size() - 1; i++) {
                MaterialNode mcn = al.get(i);
                MaterialNode mcnNext = al.get(i + 1);
                if (mcn.getCol() > mcnNext.getCol()) {
                    // Removing the next entry and inserting it at i swaps the pair.
                    al.remove(i + 1);
                    al.add(i, mcnNext);
                    bSwapped = true;
                }
            }
        }

        // Walks backwards so removing index i never shifts entries not yet visited; a node already
        // removed no longer counts as a source for nodes checked after it.
        for (int i = al.size() - 1; i >= 0; i--) {
            MaterialNode mcn = al.get(i);
            boolean bHasIncoming = false;

            for (int j = 0; j < flowNodes.size(); j++) {
                FlowNode fcn = flowNodes.get(j);
                if (fcn.getFlow().getToMaterialRid().equals(mcn.getMaterial().getRid())) {
                    for (MaterialNode mcnFm : al) {
                        if (mcnFm.getMaterial().getRid().equals(fcn.getFlow().getFromMaterialRid())) {
                            bHasIncoming = true;
                            break;
                        }
                    }
                }
                if (bHasIncoming) {
                    break;
                }
            }

            if (bHasIncoming) {
                al.remove(i);
            }
        }

        return al;
    }

    private MaterialNode getStartPointNode() {
        for (int i = 0; i < materialNodes.size(); i++) {
            MaterialNode mcn = materialNodes.get(i);
            // First start point in list order; null when there is none.
            if (mcn.getMaterial().isStartPoint()) {
                return mcn;
            }
        }
        return null;
    }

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

    public void switchSelection(ActiveRecord ar, boolean bScrollToVisible) {
        ElementNode selElementNode = null;
        MaterialNode mcn = null;

        if (ar instanceof Material) {
            mcn = getMaterialNode(ar.getRid());
            selElementNode = mcn;
        } else if (ar instanceof Flow) {
            selElementNode = getFlowNode(ar.getRid());
        }

        switchSelection(selElementNode, 3);

        if (bScrollToVisible) {
            if (null != mcn) {
                // The node has no display rect until it has been laid out, so the scroll is
                // deferred until after the next draw.
                if (null == mcn.getRcDisplay()) {
                    //尚未显示，等待下次绘制后再滚动
                    node2BeVisible = mcn;
                    scheduleRedraw(2);
                } else {
                    scrollTo(mcn.getRcDisplay());
                }
            }
            scheduleRedraw(0);
        }
    }

    private void switchSelection(ElementNode selElementNode, int state) {
        acquireScriptMutualAccess();

        selectedNode = selElementNode;
        hoveringOverNode = null;

        releaseScriptMutualAccess();

        // A negative state updates the selection without notifying the listener.
        if (state > -1) {
            notifySelectionChange(state);
        }
    }

    public void showInfo() {
        hideTipsPopup = false;
        hideHaloBtns = true;
        scheduleRedraw(0);
    }

    /*
     * 刷新节点资源
     */
    public void finalizeUserAction() {
        // Redraws only when something actually changed.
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
            scheduleRedraw(0);
        }
    }

    public ArrayList<Material> getSelection(boolean b) {
        ArrayList<Material> ab = new ArrayList<Material>();

        // When the flag is false, an empty list is returned without reading node selection.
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
        if (null == selElementNode) {
            hideHaloBtns = true;
            hideTipsPopup = true;
        } else {
            // Passes -1 so the listener is notified once, below, even when the selection is
            // cleared.
            switchSelection(selElementNode, -1);

            if ((selectedNode instanceof MaterialNode) && ((MaterialNode) selectedNode).isVirtual()) {
                hideHaloBtns = true;
                hideTipsPopup = true;
            } else if (isLocked()) {
                hideHaloBtns = true;
                hideTipsPopup = false;
            } else {
                // Tips popup visibility is left as it was in this case.
                hideHaloBtns = false;
            }
        }

        notifySelectionChange(3);

        scheduleRedraw(0);
    }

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

                // Curves anchor the popup at their first curve point and straight flows at the
                // midpoint; for example start (10,20) and end (30,60) give a 2x2 rect at
                // (20,40,22,42).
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
            // A node of neither type reaches the listener with a null record and rect.
            listener.onLongTap(ar, rc);
        }

        return 0;
    }

    private void handleDoubleTap(ElementNode selElementNode) {
        ActiveRecord ar = null;

        hoveringOverNode = null;
        hideHaloBtns = true;
        scheduleRedraw(0);

        if (null != listener) {
            if (selElementNode instanceof MaterialNode) {
                ar = ((MaterialNode) selElementNode).getMaterial();
            } else if (selElementNode instanceof FlowNode) {
                ar = ((FlowNode) selElementNode).getFlow();
            }

            // When locked, a tapped element is not passed on, but a tap on empty space (null
            // record) still reaches the listener.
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
        // Highlighting only applies while reviewing a result.
        if (!isReviewingResult()) {
            return null;
        }
        MaterialNode mcn = getMaterialNode(strMaterialRid);
        if ((null != mcn) && !mcn.isVisible()) { //invisible node can't be highlighted
            return null;
        }
        // An unknown rid gives null here, which clears the current selection; an invisible node
        // leaves the selection untouched.
        switchSelection(mcn, -1);

        scheduleRedraw(0);

        return (mcn != null) ? mcn.getRcDisplay() : null;
    }

    private boolean withinCompatibleSegment(MaterialNode mcnFm, MaterialNode mcnTo) {
        boolean b = true;

        // If either node is in an isolated segment they are always compatible; otherwise their
        // segments must be equal.
        if (!mcnFm.isWithinIsolatedSegment() && !mcnTo.isWithinIsolatedSegment()) {
            b = mcnFm.getMaterial().getSegment().equals(mcnTo.getMaterial().getSegment());
        }

        return b;
    }

    //null与空字符串视为相同
    private boolean sameString(String str0, String str1) {
        // Null and empty are treated as equal.
        return ((null == str0) ? "" : str0).equals((null == str1) ? "" : str1);
    }

    private FlowNode handleConnection(ElementNode selElementNodeTo, ElementNode selElementNodeFrom,
                                      FlowNode	fcnToBeReplaced, boolean createUndoGroup) {
        //first check if build new connection
        acquireScriptMutualAccess();

        FlowNode fcn = null;
        if ((selElementNodeTo instanceof MaterialNode)
                && (selElementNodeFrom instanceof MaterialNode)
                && (selElementNodeTo != selElementNodeFrom)) {

            // The first argument is used as the source and the second as the target.
            MaterialNode mcnFm = (MaterialNode) selElementNodeTo;
            MaterialNode mcnTo = (MaterialNode) selElementNodeFrom;

            // Dropping a virtual node creates no flow; it copies its name (when non-empty) and its
            // rid into a same-type target inside an asset segment, other than that segment's start
            // point, and the method returns null.
            if (mcnFm.isVirtual()) {
                if (!mcnTo.isWithinAssetSegment() || mcnTo.getMaterial().isAssetSegmentStartPoint()) {
                } else {
                    Material bFm = mcnFm.getMaterial();
                    Material bTo = mcnTo.getMaterial();

                    if (bFm.getMaterialType() == bTo.getMaterialType()) {
                        // The old content is serialized before any change so the modification
                        // record holds the prior state.
                        String strOldContent = bTo.serialize();

                        if (!TextUtils.isEmpty(bFm.getName())) {
                            bTo.setName(bFm.getName());
                        }
                        bTo.setAssociatedRid(bFm.getRid());

                        elementModified(bTo, strOldContent, true);

                        bTo.setModified(true);
                        playback.setModified(true);

                        scheduleRedraw(0);
                    }
                }
            } else {
                int c = canConnect(mcnFm, mcnTo, fcnToBeReplaced);
                if (c >= 0) {
                    boolean needToDeleteOne = false;
                    int nChildCnt = 0;
                    int nGrandChildCnt = 0;

                    if (null != fcnToBeReplaced) {
                        // A target with no flows at all is being inserted into the replaced
                        // connection: it receives the new flow and is then linked on to the old
                        // target.
                        needToDeleteOne = countConnectedFlows(mcnTo) <= 0;
                    }

                    FlowNode fcnToBeDeleted = null;
                    String strToBeMaterialRid;
                    if ((null == fcnToBeReplaced) || needToDeleteOne) {
                    } else {
                        strToBeMaterialRid = fcnToBeReplaced.getFlow().getToMaterialRid();

                        // Counts flows leaving and entering the old target. The replaced flow is
                        // still in the list here, so an entering count of 1 means it is the only
                        // way in.
                        for (int i = 0; i < flowNodes.size(); i++) {
                            FlowNode fcnTmp = flowNodes.get(i);

                            if (strToBeMaterialRid.equals(fcnTmp.getFlow().getFromMaterialRid())) {
                                ++nChildCnt;

                                if (fcnTmp.getFlow()
                                        .getToMaterialRid().equals(mcnTo.getMaterial().getRid())) {
                                    fcnToBeDeleted = fcnTmp;
                                }
                            } else if (strToBeMaterialRid.equals(fcnTmp.getFlow().getToMaterialRid())) {
                                ++nGrandChildCnt;
                            }
                        }
                    }

                    Flow b = createNewFlow(mcnFm.getMaterial().getRid(), mcnTo.getMaterial().getRid());

                    if (null != fcnToBeReplaced) {
                        // A replacement keeps the measurement and condition of the flow it
                        // replaces; a brand-new flow takes the condition chosen by canConnect.
                        b.setMeasurement(fcnToBeReplaced.getFlow().getMeasurement());
                        b.setCondition(fcnToBeReplaced.getFlow().getCondition());
                    } else {
                        b.setCondition(c);
                    }

                    fcn = new FlowNode(b);
                    flowNodes.add(fcn);

                    if (null != fcnToBeReplaced) {
                        // The replaced flow is removed and marked deleted, and both the delete and
                        // the add are recorded in the current undo group.
                        flowNodes.remove(fcnToBeReplaced);
                        fcnToBeReplaced.getFlow().setDeleted(true);
                        undoManager.addAction(new UndoManager.UserAction(3, fcnToBeReplaced.getFlow().getRid(), undoManager.getGroup()));
                    }
                    undoManager.addAction(new UndoManager.UserAction(2, b.getRid(), undoManager.getGroup()));

                    if (needToDeleteOne) {
                        //把新节点接到原连接的目标节点上
                        MaterialNode mcnNext = getMaterialNode(fcnToBeReplaced.getFlow().getToMaterialRid());

                        // If the onward link is rejected, the inserted node is left as the end of
                        // the new flow.
                        if (canConnect(mcnTo, mcnNext, null) >= 0) {
                            Flow bNext = createNewFlow(mcnTo.getMaterial().getRid(), mcnNext.getMaterial().getRid());
                            FlowNode fcnNext = new FlowNode(bNext);
                            flowNodes.add(fcnNext);

                            undoManager.addAction(new UndoManager.UserAction(2, bNext.getRid(), undoManager.getGroup()));
                        }
                    } else if ((fcnToBeDeleted != null)
                            && (nGrandChildCnt == 1)
                            && (nChildCnt == 1)) {

                        flowNodes.remove(fcnToBeDeleted);
                        fcnToBeDeleted.getFlow().setDeleted(true);
                        undoManager.addAction(new UndoManager.UserAction(3, fcnToBeDeleted.getFlow().getRid(), undoManager.getGroup()));
                    }

                    playback.setModified(true);
                    // Passing false lets the caller batch several connections into one undo group.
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

    /**
     * Returns a negative code when the connection is refused and otherwise the condition for the
     * new flow (0 or 1). The flow passed as ignored, usually the one being replaced, is left out
     * of every count. The order of checks decides which code is reported when several apply.
     */
    private int canConnect(MaterialNode mcnFm, MaterialNode mcnTo, FlowNode fcnIgnored) {
        // Start points can never be targets.
        if (mcnTo.getMaterial().isStartPoint()
                || mcnTo.getMaterial().isAssetSegmentStartPoint()) {
            return -10;
        }

        int nCondition = 0;
        boolean bAlreadyExists = false, bOtherwisePointToTarget = false;
        int nOutgoingCnt = 0;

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
                    bOtherwisePointToTarget = true;
                }

                ++nOutgoingCnt;
            }
        }

        if (bAlreadyExists) {
            return -20;
        }
        // Scripts and start points allow one outgoing flow, decision points two, and nodes inside
        // an asset segment one.
        if ((mcnFm.getMaterial().isScriptEx() || mcnFm.getMaterial().isStartPoint())
                && (nOutgoingCnt >= 1)) {
            return -30;
        }
        if (mcnFm.getMaterial().isDecisionPointEx()
                && (nOutgoingCnt >= 2)) {
            return -40;
        }
        if (mcnFm.isWithinAssetSegment()) {
            if (nOutgoingCnt >= 1) {
                return -70;
            }

            if (!mcnTo.getMaterial().isLocalizable()) {
                return -80;
            }

            // Within an asset segment, a target may not already have an incoming flow.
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
        // For example, a decision point with one existing outgoing flow that does not use the
        // otherwise condition gives the new flow condition 1.
        if (mcnFm.getMaterial().isDecisionPointEx()
                && (nOutgoingCnt > 0) && !bOtherwisePointToTarget) {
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

        // Only content is swapped, and only between two distinct materials of the same type that
        // are scripts or screenshots.
        if (bFm.getMaterialType() != bTo.getMaterialType()) {
        } else if (!bFm.isScript() && !bFm.isScreenshot()) {
        } else if (bFm.equals(bTo)) {
        } else {
            notifySelectionChange(1);

            acquireScriptMutualAccess();

            String strContentTmp = bFm.getContent();
            bFm.setContent(bTo.getContent());
            bTo.setContent(strContentTmp);

            // Cached bitmaps are released so they are rebuilt from the swapped content.
            bFm.releaseBitmap();
            bTo.releaseBitmap();

            bFm.setModified(true);
            bTo.setModified(true);

            playback.setModified(true);

            // The lock covers only the content change; redraw and notification happen after it is
            // released.
            releaseScriptMutualAccess();

            bSuccess = true;

            scheduleRedraw(0);

            notifySelectionChange(2);

            // Undo is recorded only when an undo group is requested; the public overload always
            // requests one.
            if (createUndoGroup) {
                undoManager.addAction(new UndoManager.UserAction(6, bFm.getRid(), bTo.getRid(), bFm.getRid(), undoManager.getGroup(), false));
                undoManager.nextGroup();
            }
        }

        return bSuccess;
    }


    //点击的点，返回在这个点的素材和连接
    private ElementNode hitTest(int xLoc, int yLoc) {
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
                return mcnFound;
            }
        }

        //if mcn not found, then find fcn
        double dMinDist = 0;
        for (int i = 0; i < flowNodes.size(); i++) {
            FlowNode fcn = flowNodes.get(i);

            if (fcn.isVisible() && (null != fcn.getPtStart())) {
                // A horizontal or vertical flow has a zero-thickness bounding box, so only the
                // axis along the line is range-checked; diagonal flows need both.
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
            if (fcn.isCurve()) {
                dCurDist = -1;
                // For curves, the distance is the minimum over the sampled selection points.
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
            // A flow is hit within twice the node padding; the nearest one wins and ties keep the
            // earlier flow. dMinDist is only read once a flow has been found.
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
        // Distance from P to the infinite line through A and B; for example A(0,0), B(4,0), P(2,3)
        // gives |0 - 12| / 4 = 3. If A equals B the result is NaN or infinity, which never passes
        // the hit threshold.
        double normalLength = Math.sqrt((B.x - A.x) * (B.x - A.x) + (B.y - A.y) * (B.y - A.y));
        return Math.abs((P.x - A.x) * (B.y - A.y) - (P.y - A.y) * (B.x - A.x)) / normalLength;
    }

    //两个点距离
    private double pointToPointDistance(Point pt0, Point pt1) {
        return Math.sqrt((pt0.x - pt1.x) * (pt0.x - pt1.x) + (pt0.y - pt1.y) * (pt0.y - pt1.y));
    }

    private void clipView() {
        // For example, maxScrCol 4, node size 100 and padding 20 give 5*100 + 40 = 540 pixels.
        final int cxChartWidth = (maxScrCol + 1) * chartCtx.getNodeSize() + (chartCtx.getPaddingLeft() * 2);
        final int cyChartHeight = (maxScrRow + 1) * chartCtx.getNodeSize() + (chartCtx.getPaddingTop() * 2);

        // A chart smaller than the view is treated as view-sized, so its offset limit becomes 0.
        final int cxView = (cxChartWidth < super.getWidth()) ? super.getWidth() : cxChartWidth;
        final int cyView = (cyChartHeight < super.getHeight()) ? super.getHeight() : cyChartHeight;

        // Offsets stay between this negative limit and 0; a 540-pixel chart in a 400-pixel view
        // allows -140 to 0.
        final int xLeftOffsetLimit = super.getWidth() - cxView;
        final int yTopOffsetLimit = super.getHeight() - cyView;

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

}
