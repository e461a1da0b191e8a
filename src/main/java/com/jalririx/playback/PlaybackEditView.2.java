package com.jalririx.playback;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import com.jalririx.playback.dao.Flow;
import com.jalririx.playback.dao.Material;
import java.util.ArrayList;
import java.util.Iterator;

public class PlaybackEditView extends View implements Runnable {
	private PlaybackChartCtx chartCtx;
	private int viewOffsetX;
	private int viewOffsetY;
	private ArrayList<MaterialNode> materialNodes;
	private ArrayList<FlowNode>     flowNodes;

	public int getColor4Section(String sectionName, int defaultColor) {
		int color = defaultColor;
		if (!TextUtils.isEmpty(sectionName)) {
			ArrayList<String> allSections = getAllSections();
			int idx = allSections.indexOf(sectionName);
			if (idx >= 0) {
				int[] schema = chartCtx.getClrSchemaSection();
				// Colours cycle by section index: with 5 colours, section 7 gets colour 2.
				color = schema[idx % schema.length];
			}
		}
		return color;
	}

	public ArrayList<Material> getMaterialsInSection(String sectionName) {
		ArrayList<Material> materials = new ArrayList<Material>();
		for (int i = 0; i < materialNodes.size(); i++) {
			MaterialNode mNode = materialNodes.get(i);
			if (mNode.isWithinMainSegment()) {
				Material tmpMat = mNode.getMaterial();
				String tmpSec   = tmpMat.getSection();
				// sectionName must not be null.
				if (!TextUtils.isEmpty(tmpSec) && sectionName.equals(tmpSec)) {
					materials.add(mNode.getMaterial());
				}
			}
		}
		return materials;
	}
	
	/**
	 * A flow is kept only when both its ends are in the set. Because of the else-if, one material
	 * never marks both ends of a self-loop.
	 */
	public ArrayList<Flow> getFlowsAmong(ArrayList<Material> setOfMaterials) {
		ArrayList<Flow> flows = new ArrayList<Flow>();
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
	 * Maps a pixel to grid cells and counts how many of the up to four cells around it are free (0
	 * to 4). For example, nodeSize 40, paddingLeft 10 and offset 0 put x=70 at fx=1.5, giving
	 * columns 1 and 2. On an exact grid line, floor and ceil match, so one cell is counted twice.
	 */
	private int countFreeSpaceAt(int x, int y) {
		double fx = (x - chartCtx.getPaddingLeft() - viewOffsetX) * 1.0 // coercion
				/ chartCtx.getNodeSize();
		double fy = (y - chartCtx.getPaddingTop()  - viewOffsetY) * 1.0
				/ chartCtx.getNodeSize();

		int gx0 = (fx < 0.0) ? -1 : (int) (fx);
		int gy0 = (fy < 0.0) ? -1 : (int) (fy);
		int gx1 = (fx < 0.0) ? -1 : (int) Math.ceil(fx);
		int gy1 = (fy < 0.0) ? -1 : (int) Math.ceil(fy);
		int countFree = 0;
		// A negative index lies before the grid and counts as free. isFreeLot takes row first.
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

	private int chooseFreePoint2Y(int x, int y0, int y1, boolean wantFreeSpace) {
		int cf0 = wantFreeSpace ? 0 : countFreeSpaceAt(x, y0);
		int cf1 = wantFreeSpace ? 0 : countFreeSpaceAt(x, y1);
		// Ties, including every call with wantFreeSpace set, return the smaller coordinate.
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
	
	public boolean scrollTo(Rect area) {
		int cX = PlaybackEditView.super.getWidth();
		int cY = PlaybackEditView.super.getHeight();
		
		// A right or bottom edge equal to the view size already counts as outside.
		if (area.left < 0 || area.right >= cX || area.top <0 || area.bottom >= cY) {
			int deltaX = area.left - viewOffsetX;
			int deltaY = area.top  - viewOffsetY;
			// This puts the area's top-left corner at a quarter of the view size.
			viewOffsetX = cX / 4 - deltaX;
			viewOffsetY = cY / 4 - deltaY;
			clipView();
			scheduleRedraw(0);
			
			return true;
		}
			
		return false;
	}
}
