/*
 * An Android view that shows a bitmap scaled into an on-screen rectangle. When it is given one or
 * two crop rectangles in bitmap pixels, it draws them with patterned outlines and handles and lets
 * the user move or resize them. A GestureDetector and a ScaleGestureDetector receive every touch.
 * getHit picks an action when a finger goes down, handleScroll applies later drags according to
 * that action, and pinch or double tap changes the zoom. The scale ratio and rcImgDisplay convert
 * between bitmap and view coordinates. Redraws go through scheduleRedraw, which throttles them to
 * one per 100 ms unless forced.
 */
package com.jalririx.playback.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.jalririx.playback.utils.MathUtil;

public class CropImageView extends View {

	// 放大, 缩小, 移动
	private Bitmap bitmap = null;
	/**
	 * A small two-colour tile used as a repeating shader for the crop outlines. It is created on
	 * the first edit-mode setBitmap call and kept across bitmaps until releaseBitmapIf.
	 */
	private Bitmap pattern = null;
	/**
	 * Crop rectangles in bitmap pixel coordinates. setBitmap sets their count to 0, 1 or 2, and
	 * getCropArea and getCropArea2 read them back.
	 */
	private RectF[] rcCrop = null;
	/**
	 * The same rectangles in view coordinates. They are rebuilt on every onDraw and read by
	 * getHit, so hit tests use the positions last drawn.
	 */
	private Rect[] rcCropDisplay = null;
	/**
	 * Where the whole bitmap appears in view coordinates; null means it has not been laid out yet,
	 * and the next onDraw then calls fit2screen.
	 */
	private Rect rcImgDisplay = null;
	/**
	 * The smallest side length a crop rectangle may shrink to. It is applied in bitmap pixels,
	 * although it is set from 4 dp converted with the screen density.
	 */
	private int minCropArea = 0;
	private int imgWidth = 0;
	private int imgHeight = 0;
	private int strokeWidth = 0;
	/**
	 * True while the image has the fit-to-view layout. Double tap reads it to choose between
	 * zoomIn and fit2screen.
	 */
	private boolean fitCenter = false;
	/**
	 * Set by onScroll and cleared by onDown, or on ACTION_UP, which then forces a final redraw.
	 */
	private boolean isScrolling = false;
	/**
	 * Refreshed on each touch event. While two or more pointers are down, a crop-body drag is
	 * turned into an image drag.
	 */
	private boolean twoFingers = false;
	/**
	 * True when setBitmap received at least one crop rectangle; drawing and hit testing of crop
	 * areas happen only then.
	 */
	private boolean editMode = false;
	private boolean roundShape = false;
	/**
	 * Action codes. Codes 1 to 8 run clockwise from the top-left corner in the same order as the
	 * handle points built in getHit, so ACT_DRAG_LEFT_TOP + j names handle j. For example, j = 4
	 * (bottom-right) gives 5, ACT_DRAG_RIGHT_BTM.
	 */
	private final int ACT_NONE = 0;
	private final int ACT_DRAG_LEFT_TOP = 1;
	private final int ACT_DRAG_TOP_MID = 2;
	private final int ACT_DRAG_RIGHT_TOP = 3;
	private final int ACT_DRAG_RIGHT_MID = 4;
	private final int ACT_DRAG_RIGHT_BTM = 5;
	private final int ACT_DRAG_BTM_MID = 6;
	private final int ACT_DRAG_LEFT_BTM = 7;
	private final int ACT_DRAG_LEFT_MID = 8;
	private final int ACT_RESIZE_CIRCLE = 9;
	private final int ACT_DRAG_CROP = 10;
	private final int ACT_DRAG_IMG = 100;
	/**
	 * The gesture chosen by getHit at touch-down; handleScroll applies every drag of that gesture
	 * according to it.
	 */
	private int action = 0;
	/**
	 * Index into rcCrop of the rectangle being moved or resized; it is set only when getHit picks
	 * a crop action.
	 */
	private int selection;
	/**
	 * Set true at the end of a completed onDraw; onTouchEvent ignores touches until then.
	 */
	private boolean ready = false;
	/**
	 * View pixels per bitmap pixel. Bitmap coordinates are multiplied by it to draw, and finger
	 * movement is divided by it to edit crop rectangles.
	 */
	private float ratio = 1.0f;
	private int handleRadius = 0;

	/**
	 * Time of the last invalidation in elapsedRealtime milliseconds, used by scheduleRedraw's
	 * throttle.
	 */
	private long msLastRedraw = 0;

	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;

	public CropImageView(Context context) {
		super(context);

		mGestureDetector = new GestureDetector(super.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					// Hit-testing on the down event fixes the action before any scroll event of
					// the same gesture arrives.
					public boolean onDown(MotionEvent event) {
						getHit(event.getX(), event.getY());
						isScrolling = false;
						return true;
					}

					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						isScrolling = true;
						handleScroll(distanceX, distanceY, e2.getX(),
								e2.getY());
						return true;
					}

					// Double tap toggles between the fit-to-view layout and the fixed 2x zoom,
					// then forces a redraw.
					public boolean onDoubleTap(MotionEvent e) {
						if (fitCenter)
							zoomIn();
						else
							fit2screen();
						scheduleRedraw(true);
						return true;
					}
				});

		// Pinch zoom keeps the bitmap point under the view centre fixed. For example, with a view
		// 1000 px wide, rcImgDisplay.left at 100 and ratio 0.5, imgCenterX is (500-100)/0.5 = 800.
		// Scaling by 2 gives ratio 1 and left = 500-800 = -300, so bitmap x 800 stays at view x
		// 500.
		mScaleDetector = new ScaleGestureDetector(super.getContext(),
				new ScaleGestureDetector.OnScaleGestureListener() {

					float ratioBegin;
					int imgCenterX;
					int imgCenterY;

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
						scheduleRedraw(true);
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						ratioBegin = ratio;

						if (rcImgDisplay != null) {
							imgCenterX = (int) ((getWidth() / 2 - rcImgDisplay.left) / ratio);
							imgCenterY = (int) ((getHeight() / 2 - rcImgDisplay.top) / ratio);
						}
						return true;
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scaleFactor = detector.getScaleFactor();
						ratio = ratioBegin * scaleFactor;
						if (rcImgDisplay != null) {
							rcImgDisplay.left = (int) (getWidth() / 2 - imgCenterX
									* ratio);
							rcImgDisplay.top = (int) (getHeight() / 2 - imgCenterY
									* ratio);
							rcImgDisplay.right = (int) (rcImgDisplay.left + imgWidth
									* ratio);
							rcImgDisplay.bottom = (int) (rcImgDisplay.top + imgHeight
									* ratio);
							fitCenter = false;
						}
						scheduleRedraw(false);
						// Returning false makes the detector keep accumulating, so getScaleFactor
						// stays relative to the gesture start, which is what ratioBegin *
						// scaleFactor needs.
						return false;
					}
				});
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sets up the same gesture and pinch handling as the single-argument constructor.
		mGestureDetector = new GestureDetector(super.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					public boolean onDown(MotionEvent event) {
						getHit(event.getX(), event.getY());
						isScrolling = false;
						return true;
					}

					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						isScrolling = true;
						handleScroll(distanceX, distanceY, e2.getX(),
								e2.getY());
						return true;
					}

					public boolean onDoubleTap(MotionEvent e) {
						if (fitCenter)
							zoomIn();
						else
							fit2screen();
						scheduleRedraw(true);
						return true;
					}
				});

		mScaleDetector = new ScaleGestureDetector(super.getContext(),
				new ScaleGestureDetector.OnScaleGestureListener() {

					float ratioBegin;
					int imgCenterX;
					int imgCenterY;

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
						scheduleRedraw(true);
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						ratioBegin = ratio;

						if (rcImgDisplay != null) {
							imgCenterX = (int) ((getWidth() / 2 - rcImgDisplay.left) / ratio);
							imgCenterY = (int) ((getHeight() / 2 - rcImgDisplay.top) / ratio);
						}
						return true;
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scaleFactor = detector.getScaleFactor();
						ratio = ratioBegin * scaleFactor;
						if (rcImgDisplay != null) {
							rcImgDisplay.left = (int) (getWidth() / 2 - imgCenterX
									* ratio);
							rcImgDisplay.top = (int) (getHeight() / 2 - imgCenterY
									* ratio);
							rcImgDisplay.right = (int) (rcImgDisplay.left + imgWidth
									* ratio);
							rcImgDisplay.bottom = (int) (rcImgDisplay.top + imgHeight
									* ratio);
							fitCenter = false;
						}
						scheduleRedraw(false);
						return false;
					}
				});
	}

	public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Sets up the same gesture and pinch handling as the single-argument constructor.
		mGestureDetector = new GestureDetector(super.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					public boolean onDown(MotionEvent event) {
						getHit(event.getX(), event.getY());
						isScrolling = false;
						return true;
					}

					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						isScrolling = true;
						handleScroll(distanceX, distanceY, e2.getX(),
								e2.getY());
						return true;
					}

					public boolean onDoubleTap(MotionEvent e) {
						if (fitCenter)
							zoomIn();
						else
							fit2screen();
						scheduleRedraw(true);
						return true;
					}
				});

		mScaleDetector = new ScaleGestureDetector(super.getContext(),
				new ScaleGestureDetector.OnScaleGestureListener() {

					float ratioBegin;
					int imgCenterX;
					int imgCenterY;

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
						scheduleRedraw(true);
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						ratioBegin = ratio;

						if (rcImgDisplay != null) {
							imgCenterX = (int) ((getWidth() / 2 - rcImgDisplay.left) / ratio);
							imgCenterY = (int) ((getHeight() / 2 - rcImgDisplay.top) / ratio);
						}
						return true;
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scaleFactor = detector.getScaleFactor();
						ratio = ratioBegin * scaleFactor;
						if (rcImgDisplay != null) {
							rcImgDisplay.left = (int) (getWidth() / 2 - imgCenterX
									* ratio);
							rcImgDisplay.top = (int) (getHeight() / 2 - imgCenterY
									* ratio);
							rcImgDisplay.right = (int) (rcImgDisplay.left + imgWidth
									* ratio);
							rcImgDisplay.bottom = (int) (rcImgDisplay.top + imgHeight
									* ratio);
							fitCenter = false;
						}
						scheduleRedraw(false);
						return false;
					}
				});
	}

	/**
	 * Replaces the bitmap and the crop rectangles together. A non-null bitmap also resets the
	 * layout, so the next draw fits it to the view again.
	 */
	public void setBitmap(Bitmap input, Rect bounds1, Rect bounds2) {
		// Only when both the old and the new bitmap are null is no redraw scheduled at the end.
		boolean isFirst = bitmap == null && input == null;
		Bitmap temp = bitmap;
		bitmap = input;

		// bounds2 counts only when bounds1 is given, so (null, b) yields no crop rectangles and
		// edit mode turns off.
		int numOfBounds = 0;
		if (bounds1 != null) {
			if (bounds2 != null)
				numOfBounds = 2;
			else
				numOfBounds = 1;
		}
		rcCrop = new RectF[numOfBounds];
		rcCropDisplay = new Rect[numOfBounds];

		if (bounds1 != null) {
			rcCrop[0] = new RectF(bounds1);
			if (bounds2 != null) {
				rcCrop[1] = new RectF(bounds2);
			}
		}

		// Sizes, layout and dp-based measures are refreshed only for a non-null bitmap; with null
		// input the previous values stay.
		if (bitmap != null) {
			imgWidth = bitmap.getWidth();
			imgHeight = bitmap.getHeight();
			rcImgDisplay = null;
			minCropArea = dp2px(4);
			handleRadius = dp2px(8);
		}

		editMode = rcCrop.length > 0;
		roundShape = false;
		// Touches are ignored again until the next onDraw completes.
		ready = false;
		strokeWidth = dp2px(2); // Line width

		// The previous bitmap is recycled here only outside edit mode and only when it differs
		// from the new one.
		if (!editMode && temp != null && temp != bitmap)
			temp.recycle();

		if (editMode) {
			// Builds a strokeWidth-square tile: white, with black top-right and bottom-left
			// quarters. Repeated as a shader, it gives the outlines an alternating black-and-white
			// look; at density 2 the tile is 4 px with 2 px quarters.
			if (pattern == null) {
				pattern = Bitmap.createBitmap(strokeWidth, strokeWidth,
						Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(pattern);
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.FILL);

				paint.setColor(Color.WHITE);
				canvas.drawRect(new Rect(0, 0, pattern.getWidth(),
						pattern.getHeight()), paint);
				paint.setColor(Color.BLACK);
				canvas.drawRect(
						new Rect(pattern.getWidth() / 2, 0, pattern.getWidth(),
								pattern.getHeight() / 2), paint);
				canvas.drawRect(
						new Rect(0, pattern.getHeight() / 2,
								pattern.getWidth() / 2, pattern.getHeight()),
						paint);
			}
		}

		if (!isFirst)
			scheduleRedraw(true);
	}

	/**
	 * Swaps only the bitmap. imgWidth, imgHeight, ratio, the layout and the crop rectangles keep
	 * their earlier values, and the old bitmap is recycled when it differs.
	 */
	public void replaceBitmap(Bitmap input) {
		Bitmap temp = bitmap;
		bitmap = input;
		if (temp != null && temp != bitmap)
			temp.recycle();
		scheduleRedraw(true);
	}

	/**
	 * Recycles and drops both bitmaps; onDraw then draws nothing until setBitmap supplies a new
	 * one, which also rebuilds the pattern in edit mode.
	 */
	public void releaseBitmapIf() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		if (pattern != null) {
			pattern.recycle();
			pattern = null;
		}
	}

	public void setRoundShape(boolean value) {
		roundShape = value;
	}

	public boolean isRoundShape() {
		return roundShape;
	}

	/**
	 * Works only with exactly one crop rectangle. Switching to round replaces it with the largest
	 * square centred in it: 0,0,100,60 has centre 50,30 and r = 30, giving 20,0,80,60. Switching
	 * back keeps that square.
	 */
	public void toggleShape() {
		if (!editMode || rcCrop.length != 1)
			return;

		setRoundShape(!roundShape);

		if (roundShape) {
			float x = rcCrop[0].centerX();
			float y = rcCrop[0].centerY();
			float r = (rcCrop[0].width() < rcCrop[0].height() ? rcCrop[0]
					.width() : rcCrop[0].height()) / 2.0f;
			rcCrop[0] = new RectF(x - r, y - r, x + r, y + r);
		}

		scheduleRedraw(true);
	}

	/**
	 * Float edges are truncated toward zero, so 10.7 becomes 10. Returns null when there is no
	 * crop rectangle.
	 */
	public Rect getCropArea() {
		if (rcCrop == null || rcCrop.length < 1)
			return null;

		Rect rcCheckRange = new Rect();
		rcCheckRange.left = (int) rcCrop[0].left;
		rcCheckRange.top = (int) rcCrop[0].top;
		rcCheckRange.right = (int) rcCrop[0].right;
		rcCheckRange.bottom = (int) rcCrop[0].bottom;
		return rcCheckRange;
	}

	public Rect getCropArea2() {
		if (rcCrop == null || rcCrop.length < 2)
			return null;

		Rect rcCheckRange = new Rect();
		rcCheckRange.left = (int) rcCrop[1].left;
		rcCheckRange.top = (int) rcCrop[1].top;
		rcCheckRange.right = (int) rcCrop[1].right;
		rcCheckRange.bottom = (int) rcCrop[1].bottom;
		return rcCheckRange;
	}

	/**
	 * Uses the smaller of the two axis ratios so the whole image fits, then centres it. A
	 * 1080x1920 view with a 2000x1000 image gives ratio 0.54, a 1080x540 display and top =
	 * (1920-540)/2 = 690.
	 */
	private void fit2screen() {
		if (imgWidth <= 0 || imgHeight <= 0)
			return;

		int viewWidth = super.getWidth();
		int viewHeight = super.getHeight();
		float ratioWidth = (float) viewWidth / (float) imgWidth;
		float ratioHeight = (float) viewHeight / (float) imgHeight;
		ratio = ratioWidth < ratioHeight ? ratioWidth : ratioHeight;
		int nImgDisplayWidth = (int) (imgWidth * ratio);
		int nImgDisplayHeight = (int) (imgHeight * ratio);
		int nLeft = (viewWidth - nImgDisplayWidth) / 2;
		int nTop = (viewHeight - nImgDisplayHeight) / 2;
		rcImgDisplay = new Rect(nLeft, nTop, nImgDisplayWidth + nLeft,
				nImgDisplayHeight + nTop);
		fitCenter = true;
	}

	/**
	 * Fixed 2x zoom centred on the view; left and top go negative when the scaled image is larger
	 * than the view.
	 */
	private void zoomIn() {
		if (imgWidth <= 0 || imgHeight <= 0)
			return;

		int viewWidth = super.getWidth();
		int viewHeight = super.getHeight();

		ratio = 2.0f;
		int nImgDisplayWidth = (int) (imgWidth * ratio);
		int nImgDisplayHeight = (int) (imgHeight * ratio);
		int nLeft = (viewWidth - nImgDisplayWidth) / 2;
		int nTop = (viewHeight - nImgDisplayHeight) / 2;
		rcImgDisplay = new Rect(nLeft, nTop, nImgDisplayWidth + nLeft,
				nImgDisplayHeight + nTop);
		fitCenter = false;
	}

	// 将计算得出的两个图形绘制在画布上
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (bitmap == null || bitmap.isRecycled())
			return;

		// Layout waits for the first draw because it needs the view's measured size.
		if (rcImgDisplay == null)
			fit2screen();

		// Draw bitmap
		canvas.drawBitmap(bitmap, new Rect(0, 0, imgWidth, imgHeight),
				rcImgDisplay, null);

		if (editMode) {
			// Draw crop area
			for (int i = 0; i < rcCrop.length; i++) {

				// Maps bitmap to view coordinates: view = bitmap * ratio + rcImgDisplay offset.
				int left = (int) (rcCrop[i].left * ratio) + rcImgDisplay.left;
				int top = (int) (rcCrop[i].top * ratio) + rcImgDisplay.top;
				int width = (int) (rcCrop[i].width() * ratio);
				int height = (int) (rcCrop[i].height() * ratio);
				rcCropDisplay[i] = new Rect(left, top, left + width, top
						+ height);

				Paint paint = new Paint();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(strokeWidth);
				paint.setAntiAlias(true);
				paint.setShader(new BitmapShader(pattern,
						Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
				// A round crop uses the displayed width as its diameter and has four handles, at
				// the top, right, bottom and left.
				if (roundShape) {
					int cx = rcCropDisplay[i].centerX();
					int cy = rcCropDisplay[i].centerY();
					int r = rcCropDisplay[i].width() / 2;
					canvas.drawCircle(cx, cy, r, paint);

					Point[] points = {
							new Point(left + width / 2, top), // N
							new Point(left + width, top + height / 2), // E
							new Point(left + width / 2, top + height),// S
							new Point(left, top + height / 2),// W
					};

					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					paint.setShader(null);
					// The first rectangle's handles are half-transparent red and the second's are
					// half-transparent blue.
					paint.setColor(i == 0 ? Color.argb(128, 255, 0, 0)
							: Color.argb(128, 0, 0, 255));

					for (int j = 0; j < points.length; j++) {
						RectF oval = new RectF(points[j].x - handleRadius,
								points[j].y - handleRadius, points[j].x
										+ handleRadius, points[j].y
										+ handleRadius);
						canvas.drawArc(oval, -90, 360, false, paint);
					}
				} else {
					// Draw rectangular
					canvas.drawRect(rcCropDisplay[i], paint);

					Point[] points = {
							new Point(left, top), // NW
							new Point(left + width / 2, top), // N
							new Point(left + width, top), // NE
							new Point(left + width, top + height / 2), // E
							new Point(left + width, top + height), // SE
							new Point(left + width / 2, top + height),// S
							new Point(left, top + height), // SW
							new Point(left, top + height / 2),// W
					};

					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					paint.setShader(null);
					paint.setColor(i == 0 ? Color.argb(128, 255, 0, 0)
							: Color.argb(128, 0, 0, 255));

					for (int j = 0; j < points.length; j++) {
						RectF oval = new RectF(points[j].x - handleRadius,
								points[j].y - handleRadius, points[j].x
										+ handleRadius, points[j].y
										+ handleRadius);
						canvas.drawArc(oval, -90, 360, false, paint);
					}

					// The second rectangle's handles also get a white horizontal bar and a
					// downward stroke, which sets them apart from the first.
					if (i == 1) {
						// Draw white shape marks on the handles
						paint.setColor(Color.WHITE);
						paint.setStyle(Paint.Style.STROKE);
						for (int j = 0; j < points.length; j++) {
							canvas.drawLine(points[j].x - 2.0f * handleRadius / 3.0f,
									points[j].y, points[j].x + 2.0f * handleRadius
											/ 3.0f, points[j].y, paint);
							canvas.drawLine(points[j].x, points[j].y,
									points[j].x, points[j].y + handleRadius,
									paint);
						}
					}
				}
			}
		}

		ready = true;
	}

	/**
	 * Decides the gesture from the touch point. Handles of each rectangle are tested first in
	 * index order, then rectangle bodies, then the image itself; the first rectangle with a hit
	 * wins and becomes the selection. The touch tolerance is 16 dp.
	 */
	private void getHit(float x, float y) {
		if (editMode) {
			action = ACT_NONE;
			for (int i = 0; i < rcCrop.length; i++) {
				int left = rcCropDisplay[i].left;
				int top = rcCropDisplay[i].top;
				int width = rcCropDisplay[i].width();
				int height = rcCropDisplay[i].height();
				int th = dp2px(16);
				// For a round crop, the hit test measures the distance to the circle's outline,
				// |distance to centre - r|, so only a band around the rim resizes.
				if (isRoundShape()) {
					double d = 0;
					int cx = left + width / 2;
					int cy = top + height / 2;
					int r = width / 2;
					d = Math.sqrt((double) ((x - cx) * (x - cx) + (y - cy)
							* (y - cy)))
							- (double) r;
					d = (d < 0 ? 0 - d : d);
					if (d < th) {
						action = ACT_RESIZE_CIRCLE;
					}
				} else {
					Point[] points = {
							new Point(left, top), // NW
							new Point(left + width / 2, top), // N
							new Point(left + width, top), // NE
							new Point(left + width, top + height / 2), // E
							new Point(left + width, top + height), // SE
							new Point(left + width / 2, top + height),// S
							new Point(left, top + height), // SW
							new Point(left, top + height / 2),// W
					};

					// A negative value means no handle is within reach yet. Among handles inside
					// the tolerance, the nearest wins, which matters on small rectangles where
					// several handles overlap.
					double minDistance = -100.0f;
					for (int j = 0; j < points.length; j++) {
						double distance = MathUtil.distance(x, y, points[j].x,
								points[j].y);
						if (distance < th) {
							if (minDistance < 0
									|| distance < minDistance) {
								action = ACT_DRAG_LEFT_TOP + j;
								minDistance = distance;
							}
						}
					}
				}
				if (action != ACT_NONE) {
					selection = i;
					break;
				}
			}
			if (action == ACT_NONE) {
				for (int i = 0; i < rcCrop.length; i++) {
					Rect rc = rcCropDisplay[i];
					if (rc.contains((int) x, (int) y)) {
						action = ACT_DRAG_CROP;
						selection = i;
						break;
					}
				}
			}
			if (action == ACT_NONE) {
				action = ACT_DRAG_IMG;
			}
		} else {
			// Without crop rectangles, any touch on a loaded bitmap pans the image.
			action = bitmap == null ? ACT_NONE : ACT_DRAG_IMG;
		}
	}

	/**
	 * GestureDetector reports distance as previous position minus current, so negating it gives
	 * the finger's movement. Dividing by ratio converts it to bitmap pixels: at ratio 0.5, a 10 px
	 * move right gives distanceX = -10 and dx = 20.
	 */
	private void handleScroll(float distanceX, float distanceY, float x, float y) {
		if (action == ACT_NONE) {
			return;
		}

		// 2 Fingers - Always Drag Image
		if (twoFingers && action == ACT_DRAG_CROP) {
			action = ACT_DRAG_IMG;
		}

		float dx = (0 - distanceX) / ratio;
		float dy = (0 - distanceY) / ratio;

		switch (action) {
		case ACT_DRAG_IMG:
			// Panning moves the display rectangle in view pixels, so no ratio conversion applies.
			rcImgDisplay.offset(0 - (int) distanceX, 0 - (int) distanceY);
			fitCenter = false;
			break;
		case ACT_DRAG_CROP:
			// The movement is clipped so the whole area stays inside the bitmap while it moves.
			dx = Math.max(0f - rcCrop[selection].left, Math.min(dx, imgWidth - rcCrop[selection].right));
			dy = Math.max(0f - rcCrop[selection].top, Math.min(dy, imgHeight - rcCrop[selection].bottom));
			rcCrop[selection].offset(dx, dy);
			break;
		// The radius follows the finger's distance from the displayed centre, converted to bitmap
		// pixels, and the centre stays fixed. The minimum of minCropArea/2 is applied first and
		// the edge clamps after it, so near an edge the radius can end below that minimum; cx = 10
		// with r = 30 gives r = 10.
		case ACT_RESIZE_CIRCLE:
			float cx = rcCrop[selection].centerX();
			float cy = rcCrop[selection].centerY();
			float dx1 = (x - rcCropDisplay[selection].centerX()) / ratio;
			float dy1 = (y - rcCropDisplay[selection].centerY()) / ratio;
			float r = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
			if (r < minCropArea / 2)
				r = minCropArea / 2;
			if (cx + r > imgWidth)
				r = imgWidth - cx;
			if (cx - r < 0)
				r = cx;
			if (cy + r > imgHeight)
				r = imgHeight - cy;
			if (cy - r < 0)
				r = cy;
			rcCrop[selection] = new RectF(cx - r, cy - r, cx + r, cy + r);
			break;
		// Corner handles combine two single-edge clips, and each edge is limited independently.
		case ACT_DRAG_LEFT_TOP:
			rcCrop[selection].left += clipCropLeftMovement(dx);
			rcCrop[selection].top += clipCropTopMovement(dy);
			break;
		case ACT_DRAG_TOP_MID:
			rcCrop[selection].top += clipCropTopMovement(dy);
			break;
		case ACT_DRAG_RIGHT_TOP:
			rcCrop[selection].right += clipCropRightMovement(dx);
			rcCrop[selection].top += clipCropTopMovement(dy);
			break;
		case ACT_DRAG_RIGHT_MID:
			rcCrop[selection].right += clipCropRightMovement(dx);
			break;
		case ACT_DRAG_RIGHT_BTM:
			rcCrop[selection].right += clipCropRightMovement(dx);
			rcCrop[selection].bottom += clipCropBottomMovement(dy);
			break;
		case ACT_DRAG_BTM_MID:
			rcCrop[selection].bottom += clipCropBottomMovement(dy);
			break;
		case ACT_DRAG_LEFT_BTM:
			rcCrop[selection].left += clipCropLeftMovement(dx);
			rcCrop[selection].bottom += clipCropBottomMovement(dy);
			break;
		case ACT_DRAG_LEFT_MID:
			rcCrop[selection].left += clipCropLeftMovement(dx);
		}
		scheduleRedraw(false);
	}

	/**
	 * Keeps the left edge within 0 and right - minCropArea. With left 50, right 60 and minimum 8,
	 * dx is limited to -50..2.
	 */
	private float clipCropLeftMovement(float dx) {
		float clipMinus = 0f - rcCrop[selection].left;
		float clipPlus = rcCrop[selection].right - minCropArea
				- rcCrop[selection].left;
		dx = dx < clipMinus ? clipMinus : dx;
		dx = dx > clipPlus ? clipPlus : dx;
		return dx;
	}

	/**
	 * Keeps the top edge within 0 and bottom - minCropArea.
	 */
	private float clipCropTopMovement(float dy) {
		float clipMinus = 0f - rcCrop[selection].top;
		float clipPlus = rcCrop[selection].bottom - minCropArea
				- rcCrop[selection].top;
		dy = dy < clipMinus ? clipMinus : dy;
		dy = dy > clipPlus ? clipPlus : dy;
		return dy;
	}

	/**
	 * Keeps the right edge within left + minCropArea and imgWidth.
	 */
	private float clipCropRightMovement(float dx) {
		float clipMinus = 0f
				- (rcCrop[selection].right - (rcCrop[selection].left + minCropArea));
		float clipPlus = imgWidth - rcCrop[selection].right;
		dx = dx < clipMinus ? clipMinus : dx;
		dx = dx > clipPlus ? clipPlus : dx;
		return dx;
	}

	/**
	 * Keeps the bottom edge within top + minCropArea and imgHeight.
	 */
	private float clipCropBottomMovement(float dy) {
		float clipMinus = 0f
				- (rcCrop[selection].bottom - (rcCrop[selection].top + minCropArea));
		float clipPlus = imgHeight - rcCrop[selection].bottom;
		dy = dy < clipMinus ? clipMinus : dy;
		dy = dy > clipPlus ? clipPlus : dy;
		return dy;
	}

	/**
	 * Both detectors see every event. Returning true even before ready keeps the rest of the
	 * gesture coming to this view.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (ready) {
			twoFingers = event.getPointerCount() >= 2;
			mGestureDetector.onTouchEvent(event);
			mScaleDetector.onTouchEvent(event);
			// This local holds the MotionEvent action code, not the field of the same name.
			final int action = event.getAction();
			// Drag redraws are throttled, so the end of a drag forces one last redraw to show the
			// final position.
			if (isScrolling && (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				scheduleRedraw(true);
				isScrolling = false;
			}
		}
		return true;
	}

	/**
	 * Invalidates at most once per 100 ms unless forced. With calls at 0, 50 and 120 ms past the
	 * previous redraw, the first and third invalidate. postInvalidate may be called off the UI
	 * thread.
	 */
	public void scheduleRedraw(boolean force) {
		long msNow = SystemClock.elapsedRealtime();
		if (force || msNow > msLastRedraw + 100) {
			super.postInvalidate();
			msLastRedraw = msNow;
		}
	}

	/**
	 * Converts dp to pixels, truncating: 8 dp at density 2.625 is 21 px.
	 */
	private int dp2px(int dp) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale);
	}

}
