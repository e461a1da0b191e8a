/*
 * Draws one material node as a square icon filling the view. The material type comes from the
 * view's tag, parsed as an integer. The clipboard button instead shows the clipboard contents: a
 * group placeholder coloured with the group colour, or the single copied material. Nothing is
 * drawn when no material results or its type is negative.
 */
package com.jalririx.playback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.jalririx.playback.dao.Material;

public class ToolIconView extends View {

	public ToolIconView(Context context) {
		super(context);
	}

	public ToolIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToolIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Material m;
		int type = Integer.parseInt(super.getTag().toString());
		boolean isClipboardGroup = false;
		int nodeClr = 0;

		m = new Material();
		m.setMaterialType(type);
		
		if (super.getId() == R.id.clipboardButton) {
			ClipboardUtils.PlaybackClipboardData data = ClipboardUtils.getClipboardData(super.getContext());
			
			if (data.isMultiple()) {
				nodeClr = data.getClrGroup();
				Material mm = data.getFirst();
				m = new Material();
				// A multi-item clipboard is shown as a type-0 node named after the first item's
				// section, with the group colour and no icon.
				m.setMaterialType(0);
				if (mm != null) {
					m.setName(mm.getSection());
					isClipboardGroup = true;
				}
			} else {
				m = data.getSingleton();
			}
		} else {
			if (m.isScreenshot()) {
				m.setName(super.getResources().getString(R.string.item_capture_image));
			}
		}

		if (m == null || m.getMaterialType() < 0) {
			return;
		}
		
		MaterialNode node = new MaterialNode(m);
		
		int w = super.getWidth();
		int h = super.getHeight();
		int p = dp2px(6);
		// Fits a centred square of side min(w,h) minus the padding: at density 2, a 100x60 view
		// gives p=12, a=48 and the rectangle (26,6,74,54).
		int a = (w < h ? w : h) - p;
		int x = (w - a) / 2;
		int y = (h - a) / 2;
		
		node.setRcDisplay(new Rect(x, y, w - x, h - y)); 
		
		if (isClipboardGroup) {
			node.setClr(nodeClr);
			node.setIconVisible(false);
		}
		
		PlaybackChartCtx ctx = new PlaybackChartCtx(1);
		// The node size passed in is the square plus padding, matching the padding given to the
		// node.
		ctx.setNodeSize(a + p);
		ctx.setNodePadding(p);
		ctx.setStrokeWidth(dp2px(1.6f));
		ctx.setFontSize(dp2px(10));
		ctx.zoomTo(1.0f);
		
		node.drawNode(canvas, ctx, true, false, false);
	}

	private int dp2px(float dipValue) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale);
	}
}
