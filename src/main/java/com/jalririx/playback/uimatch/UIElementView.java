/*
 * Shows a screenshot with the outline of every element from a hierarchy dump drawn over it. The
 * user can pan, pinch-zoom and double-tap to refit, and in edit mode tap to pick an element.
 * setElements loads the bitmap and tree, flattens the tree and looks up a previous selection
 * again. onDraw maps each node's screen bounds through uiScale (screenshot pixels per screen
 * pixel) and bgScale (view pixels per screenshot pixel) into view rects, which taps are then
 * tested against. Touch is ignored until a draw has placed at least one element.
 */
package com.jalririx.playback.uimatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import com.jalririx.playback.PlaybackHelper;

import java.util.ArrayList;

public class UIElementView extends View {
	/**
	 * Flattened tree with children before their parent, drawn and hit-tested in this order.
	 */
	private ArrayList<UIElementNode> elements;
	private Bitmap background; 
	/**
	 * Small checkerboard tile used as the shader for the selection border.
	 */
	private Bitmap pattern;
	/**
	 * Becomes true after a draw with at least one element; until then touch input is dropped.
	 */
	private boolean ready;
	/**
	 * View pixels per screenshot pixel. A value of 0 or less makes the next onDraw fit and center
	 * the image.
	 */
	private double bgScale;
	/**
	 * Where the screenshot sits in the view; scrolls move it and pinches rescale it.
	 */
	private Rect rcImgDisplay;
	/**
	 * Screenshot width divided by the device screen width from the dump, which maps node bounds
	 * into screenshot pixels.
	 */
	private double uiScale;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;
	private UIElementNode selected;
	private boolean modified;
	private TextView textViewElementInfo;
	private boolean editMode;
	/**
	 * Device size from the dump; each value keeps its previous value when the dump reports none.
	 */
	private int screenWidth, screenHeight;
	private int strokeWidth;
	
	public UIElementView(Context context)
	{
		super(context);
		init();
	}
	
	public UIElementView(Context context,  AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public UIElementView(Context context,  AttributeSet attrs, int defStyle )
	{
		super(context, attrs, defStyle);
		init();
	}
	
	public void setTextViewElementInfo(TextView textView) {
		textViewElementInfo = textView;
	}
	
	private void init()
	{
		this.elements = new ArrayList<UIElementNode>();
		mGestureDetector = new GestureDetector(super.getContext(), new GestureDetector.SimpleOnGestureListener() {
	        @Override
	        public boolean onSingleTapConfirmed(MotionEvent e) {
	        	int x = (int) e.getX();
	        	int y = (int) e.getY();
	        	handleSelection(x, y);
	        	return true;
	        }

	        @Override
	        public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	        	handleScroll(distanceX, distanceY, e2.getX(), e2.getY());
	        	return true;
	        }

	        @Override
	        public boolean onDoubleTap(MotionEvent e) {
	        	// Clearing the scale makes onDraw refit the whole image.
	        	bgScale = 0.0;
	            scheduleRedraw(true);
	        	return true;
	        }

	    });      
			
		mScaleDetector = new ScaleGestureDetector(super.getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
			private double ratioBegin;
			private int imgCenterX, imgCenterY;
	        @Override
	        public void onScaleEnd(ScaleGestureDetector detector) {
	        	scheduleRedraw(true);
	        }

	        @Override
	        public boolean onScaleBegin(ScaleGestureDetector detector) {
	        	// Remembers the starting scale and the image point under the view center, so
	        	// zooming keeps that point fixed.
	        	ratioBegin = bgScale;
	        	if (rcImgDisplay != null) {
	        		// Example: view width 1000, image left 100 and scale 0.5 give image x (500 -
	        		// 100) / 0.5 = 800.
	        		imgCenterX = (int) ((getWidth()/2 - rcImgDisplay.left)/ bgScale);
	        		imgCenterY = (int) ((getHeight()/2 - rcImgDisplay.top)/ bgScale);
	        	}

	        	return true;
	        }

	        @Override
	        public boolean onScale(ScaleGestureDetector detector) {
	        	float f = detector.getScaleFactor();
	        	// The factor is relative to the gesture start, so the new scale is the starting
	        	// scale times the factor. The rect is rebuilt around the remembered center point.
	        	bgScale = ratioBegin * f;
	        	if (rcImgDisplay != null) {
	        		rcImgDisplay.left = (int) (getWidth()/2 - imgCenterX*bgScale);
	        		rcImgDisplay.top = (int) (getHeight()/2 - imgCenterY*bgScale);
	        		rcImgDisplay.right = (int) (rcImgDisplay.left + background.getWidth() * bgScale);
	        		rcImgDisplay.bottom = (int) (rcImgDisplay.top + background.getHeight() * bgScale);
	        	}

	            scheduleRedraw(false);
	        	// Returning false keeps the detector measuring from the gesture start, which
	        	// matches ratioBegin.
	        	return false;
	        }				
		});
		// Here we just create a pattern bitmap to fill the rect. 
		strokeWidth = dp2px(2);
		pattern = Bitmap.createBitmap(strokeWidth, strokeWidth, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(pattern);
		Paint pt = new Paint();
		pt.setStyle(Paint.Style.FILL);
		pt.setColor(Color.WHITE);
		Rect rc = new Rect(0, 0, pattern.getWidth(), pattern.getHeight());
		c.drawRect(rc, pt);
		pt.setColor(Color.BLACK);
		// Black top-right and bottom-left quarters on white form a checkerboard that looks dashed
		// when tiled along the border.
		rc = new Rect(pattern.getWidth()/2, 0, pattern.getWidth(), pattern.getHeight()/2);
		c.drawRect(rc, pt);
		rc = new Rect(0, pattern.getHeight()/2, pattern.getWidth()/2, pattern.getHeight());
		c.drawRect(rc, pt);		
	}

	@Override 
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Nothing is drawn until a live bitmap is set.
		if (background == null || background.isRecycled()) return;
		double d;
		int canvasWidth, canvasHeight;
		canvasWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();
		if (bgScale <= 0) {
			d = (double)canvasWidth / background.getWidth(); 
			double d1 = (double)canvasHeight  / background.getHeight();
			// Example: a 1080x2340 screenshot in a 540x900 view gives min(0.5, about 0.385). The
			// image becomes roughly 415x900 and is placed near x 62, y 0.
			bgScale = (d < d1) ? d : d1;

			int w = (int) (background.getWidth() * bgScale);
			int h = (int) (background.getHeight() * bgScale);
			int x = (canvasWidth - w) / 2;
			int y = (canvasHeight - h) / 2;
			rcImgDisplay = new Rect(x, y, x+w, y+h);
		}
				
		Rect rcSrc = new Rect(0, 0, background.getWidth(), background.getHeight());
		// draw background which is a screen shot here.
		canvas.drawBitmap(background, rcSrc, rcImgDisplay, null);
		
		Paint pt = new Paint();
		pt.setStyle(Paint.Style.STROKE);
		pt.setStrokeWidth(2.0f);
		pt.setColor(Color.RED);
		pt.setTextAlign(Paint.Align.CENTER);
		pt.setTextSize(dp2px(16));
		
		int x, y;
		Rect rect;
		
		// Combined factor from dump screen pixels to view pixels; the image position is then added
		// as the offset.
		d = this.bgScale * this.uiScale;
		x = rcImgDisplay.left;
		y = rcImgDisplay.top;
		
		for (UIElementNode node: elements) {
			rect = node.getRcBounds();
			
			Rect rc = new Rect((int)(rect.left * d) + x,
					           (int)(rect.top * d) + y,
					           (int)(rect.right * d) + x,
					           (int)(rect.bottom * d) + y);
			canvas.drawRect(rc, pt);
			// The stored view rect is what deepSearch tests taps against.
			node.setRcView(rc);
		}	
		// draw selection rect,  
		if (selected != null) {
			pt.setStrokeWidth(strokeWidth);
			// In order to fill dashed rect, set shader of paint
			pt.setShader(new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			// selected always comes from elements, so its view rect was just refreshed in the loop
			// above.
			canvas.drawRect(selected.getRcView(), pt);
		}	
		if(!elements.isEmpty()) {
			ready = true;
		}
	}
	
	private void scheduleRedraw(boolean recompute_region) {
		// postInvalidate queues onDraw and can be called from any thread.
		super.postInvalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
        // Both detectors see every event so that taps, scrolls and pinches are all recognized; the
        // event is always consumed.
        if (ready) {
	        mGestureDetector.onTouchEvent(ev);
	        mScaleDetector.onTouchEvent(ev);
        }        	
		return true;
	}
	
	/**
	 * Frees both bitmaps and blocks touch until a later draw finds elements again.
	 */
	public void releaseBitmapIf() {
		if (background != null) {
			background.recycle();
			background = null;
		}
		
		if (pattern != null) {
			pattern.recycle();
			pattern = null;
		} 		
		ready = false;
	}

	/**
	 * A file that cannot be decoded yields a null bitmap, and the other overload then returns
	 * early.
	 */
	public void setElements(boolean editable, String img, String uifile, UIElementNode selected) {
		Bitmap bm = BitmapFactory.decodeFile(img);
		setElements(editable, bm, uifile, selected);
	}

	public void setElements(boolean editable, Bitmap bm, String uifile, UIElementNode selected) {
		editMode = editable;
		Log.d("UIMatch", "" + uifile);
		// Because the previous image is recycled, passing the same bitmap again leaves a recycled
		// bitmap and returns early below.
		if (background != null) {
			background.recycle();
			background = null;
		}
		background = bm;
		// A zero scale makes the next onDraw fit and center the new image.
		bgScale = 0.0;

		if (background == null || background.isRecycled()) return;

		UIElementMatcher parser = new UIElementMatcher();
        UIElementNode root = parser.parse(uifile);
        // An empty or unreadable dump returns here with the new image, but the old elements and
        // selection stay in place.
        if (root == null) return;
        
        this.parseScreenSize(uifile);
        // Example: a 540 px wide screenshot of a 1080 px screen gives uiScale 0.5.
        uiScale = (double)background.getWidth() * 1.0 / screenWidth;
        elements.clear();
        
        flat(root);     
        
        // A previous selection is looked up again among the new elements by id, seq and text,
        // using its own matching method.
        this.selected = null;
        // hit test. 
        if (selected != null) {
            for (UIElementNode node: this.elements) {
            	if (selected.match(node.getResourceId(), node.getSeq(), node.getText())) {
            		this.selected = node;
            		break;
            	}
            }
        }

        refreshElementInfo();
        scheduleRedraw(true);
	}

	private void refreshElementInfo() {
		if(textViewElementInfo == null) return;

        String str1 = (selected == null) ? "" : selected.getResourceIdExShort();
        String str2 = (selected == null) ? "" : selected.getText();

        textViewElementInfo.setText("Id: " + str1 + "\nText: " + str2);
	}
	
	private void parseScreenSize(String uifile) {
		int[] wh = PlaybackHelper.parseScreenDimension(uifile);
		
		// Non-positive values from the helper are ignored.
		if (wh[0] > 0) {
			this.screenWidth = wh[0];
		}
		if (wh[1] > 0) {
			this.screenHeight = wh[1];
		}		
	} 
	
	public UIElementNode getSelected() {
		return selected;
	}

	/**
	 * Returns the selection in screenshot pixels as a new rect each call, or null when nothing is
	 * selected.
	 */
	public Rect getSelectedArea() {
		if (selected == null) return null;

		Rect rcBounds = new Rect(selected.getRcBounds());
		rcBounds.left = (int)(rcBounds.left * uiScale);
		rcBounds.right = (int)(rcBounds.right * uiScale);
		rcBounds.top = (int)(rcBounds.top * uiScale);
		rcBounds.bottom = (int)(rcBounds.bottom * uiScale);
		
		return rcBounds;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Post-order walk: children are added before their parent, so the root ends up last.
	 */
	private void flat(UIElementNode root) {
		for(UIElementNode node: root.getChildren()) {
			flat(node);
		}
		elements.add(root);		
	}

	private void handleScroll(float distanceX, float distanceY, float x, float y) {
		// Scroll distances are measured from the previous event, so subtracting them moves the
		// image along with the finger.
		rcImgDisplay.offset(0 - (int)distanceX, 0 - (int)distanceY);
		scheduleRedraw(false);
	}

	
	private void handleSelection(int x, int y) {
		if (!this.editMode) return;

		UIElementNode node = deepSearch(x, y);
		if (node != null) {
			selected = node;
			modified = true;
			
			scheduleRedraw(true);
			refreshElementInfo();

			Log.e("UI", selected.toString());
		}
	}

	/**
	 * Among elements whose drawn rect contains the tap, a candidate replaces the current pick only
	 * if its screen bounds lie strictly inside the pick's bounds. Equal or merely overlapping
	 * bounds keep the earlier element, and since children come before parents, a child with the
	 * same bounds as its parent wins.
	 */
	private UIElementNode deepSearch(int x, int y) {
		UIElementNode found = null;
        for (int i = 0; i < this.elements.size(); i++) {
        	UIElementNode candidate = elements.get(i);
        	if (candidate.getRcView().contains(x, y)) {
        		if (found == null) found = candidate;
        		else {
        			// keep on searching. 
        			if (found.getRcBounds().contains(candidate.getRcBounds()) && !found.getRcBounds().equals(candidate.getRcBounds())) {
        				found = candidate;
        			}
        		}
        	}
        }
        
        return found;
	}
	
	private int dp2px(int dp) {
	    // Example: 2 dp at density 2.75 gives (int) 5.5 = 5 px.
	    return (int) (dp * getResources().getDisplayMetrics().density);
	}
	
}
