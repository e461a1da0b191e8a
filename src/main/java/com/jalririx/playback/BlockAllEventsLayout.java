/*
 * A RelativeLayout overlay that swallows input so views behind it do not react. It consumes every
 * key event through its own key listener and every touch that reaches it, while child views still
 * get touches first. Each constructor runs init, which makes the layout focusable and takes focus
 * so key events reach it.
 */
package com.jalririx.playback;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

@SuppressWarnings("WeakerAccess")
public class BlockAllEventsLayout extends RelativeLayout implements View.OnKeyListener {

	public BlockAllEventsLayout(Context context) {
		super(context);
		init();
	}

	public BlockAllEventsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@TargetApi(11)
	public BlockAllEventsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(21)
	public BlockAllEventsLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnKeyListener(this);
		requestFocus();
	}

	/**
	 * Taking focus again whenever the layout becomes visible keeps key events routed here and away
	 * from a view behind the overlay that held focus earlier.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (VISIBLE == visibility) {
			requestFocus();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false; // continue processing touch events by children elements
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes any touch that no child handled, so it never reaches views
		// underneath.
		return true;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		return true; // block all key events
	}
}
