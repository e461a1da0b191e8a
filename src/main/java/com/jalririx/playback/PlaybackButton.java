/*
 * Draws two round gradient buttons in one view: a square at the top and a square at the bottom.
 * Each takes its look from a per-button state code set through setButtonState. A background thread
 * started at construction wakes every 500 ms. While the view counts as attached and either state
 * carries the 0x8000 flashing bit, it increments a shared counter and requests a redraw; the draw
 * helpers turn black on odd counter values, so flashing buttons alternate colour each half second.
 * The thread loops until setShutdown(true), and label text is sized once per state change and
 * cached in fontSize.
 */
package com.jalririx.playback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * a special button to control the Playback Activity, made of two round buttons stacked vertically
 * <p>
 *  the top button shows Start / Stop for recording and playing back, or Take Screenshot
 *  the bottom button shows Take Screenshot or Mark Failure
 *  a button in a flashing state blinks while the view is attached
 *  a button in state N/A draws nothing
 */
public class PlaybackButton extends View implements Runnable {
    public static final int STATE_NA = 0;
    public static final int STATE_SCREENSHOT = 11;
    public static final int STATE_FAIL_BTN = 12;
    public static final int STATE_RECORDING = 2;
    public static final int STATE_PLAYING_BACK = 3;

    /**
     * High bit that marks states whose colour alternates with the counter; run() tests it on both
     * buttons, and the non-flashing codes 0, 2, 3, 11 and 12 never have it set.
     */
    private static final int STATE_FLASHING_ =      0x8000;
    /**
     * Each flashing state is the flag ORed with its own low value, e.g. 0x8000 | 0x04 = 0x8004 for
     * STATE_STOPPING, so one mask test separates flashing from steady states.
     */
    public static final int STATE_WAITING_RECORD =  STATE_FLASHING_ | 0x01;
    public static final int STATE_STOPPING =        STATE_FLASHING_ | 0x04;
    public static final int STATE_TAKING_SCREENSHOT = STATE_FLASHING_ | 0x0D;

    /**
     * Per-button arrays indexed 0 for the top button and 1 for the bottom; every accessor ignores
     * writes, or returns STATE_NA or false, for indexes outside 0..maxButtons-1.
     */
    private int[] buttonState;
    private boolean buttonEnabled[];
    private boolean buttonPressed[];
    /**
     * Written by setShutdown and read by the blink thread, hence volatile; once true, the loop
     * exits after its current sleep.
     */
    private volatile boolean shutdown;


    private Typeface typeface;
    /**
     * Cached label text size; 0 means it is not yet computed, and setButtonState resets it so the
     * next draw fits the label for the new state.
     */
    private int fontSize;
    private Paint paint = new Paint();
    private String startLabel, stopLabel;

    /**
     * Blink phase advanced only by run(); the draw helpers test its low bit, and setButtonState
     * resets it to 0 so a new flashing state begins in its coloured phase.
     */
    private int counter;
    /**
     * True from construction, even before the view reaches a window; the window callbacks and
     * setAttached update it, and run() skips blinking while it is false.
     */
    private volatile boolean attached;
    private int maxButtons;

    public PlaybackButton(Context context) {
        super(context);
        init();
    }

    public PlaybackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlaybackButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shared by every constructor: both buttons start in STATE_NA, enabled and unpressed, labels
     * are read from resources in upper case, and the blink thread starts at once.
     */
    private void init() {
        maxButtons = 2;
        buttonState = new int[maxButtons];
        buttonEnabled = new boolean[maxButtons];
        buttonPressed = new boolean[maxButtons];
        for (int i = 0; i < maxButtons; ++i) {
            buttonState[i] = STATE_NA;
            buttonEnabled[i] = true;
            buttonPressed[i] = false;
        }
        startLabel = super.getContext().getString(R.string.btn_start).toUpperCase();
        stopLabel = super.getContext().getString(R.string.btn_stop).toUpperCase();
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);

        this.attached = true;
        new Thread(this).start();
    }

    /**
     * Besides storing the state, restarts the blink phase and drops the cached font size, then
     * posts a redraw, which may be called from a non-UI thread.
     */
    public synchronized void setButtonState(int btnIndex, int newState) {
        if (btnIndex >= 0 && btnIndex < maxButtons) {
            buttonState[btnIndex] = newState;
            counter = 0;
            fontSize = 0;
            super.postInvalidate();
        }
    }

    public int getButtonState(int btnIndex) {
        return ((btnIndex >= 0 && btnIndex < maxButtons)? buttonState[btnIndex] : STATE_NA);
    }

    /**
     * Out-of-range indexes are ignored; unlike the state and pressed setters, no redraw is posted,
     * and onDraw does not read this flag.
     */
    public void setButtonEnabled(int btnIndex, boolean whether) {
        if (btnIndex >= 0 && btnIndex < maxButtons)
            buttonEnabled[btnIndex] = whether;
    }

    public boolean isButtonEnabled(int btnIndex) {
        return ((btnIndex >= 0 && btnIndex < maxButtons)? buttonEnabled[btnIndex] : false);
    }

    /**
     * A pressed button draws its outer colour as black, so a redraw is posted.
     */
    public void setButtonPressed(int btnIndex, boolean pressed) {
        if (btnIndex >= 0 && btnIndex < maxButtons) {
            buttonPressed[btnIndex] = pressed;
            super.postInvalidate();
        }
    }

    public boolean isButtonPressed(int btnIndex) {
        return ((btnIndex >= 0 && btnIndex < maxButtons)? buttonPressed[btnIndex] : false);
    }

    public void setShutdown(boolean sd) { shutdown = sd; }

    /**
     * Both buttons are squares whose side is the view width: the top spans y 0..width and the
     * bottom spans y height-width..height. With width 100 and height 250, the bottom square covers
     * y 150..250; when height is under twice the width, the two overlap.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawARGB(0, 0, 0, 0);
        int width = super.getWidth(), height = super.getHeight();

        Rect dst = new Rect(0, 0, width, width);
        boolean pressed = buttonPressed[0];
        int btn0st = buttonState[0];
        // Top button: codes not listed here, including STATE_FAIL_BTN, draw nothing.
        switch (btn0st) {
            case STATE_NA:
                break;

            case STATE_RECORDING:
                drawRecordingBtn(canvas, dst, pressed);
                break;

            case STATE_PLAYING_BACK:
                drawPlayingBtn(canvas, dst, pressed);
                break;

            case STATE_WAITING_RECORD:
                drawWaitingBtn(canvas, dst, pressed);
                break;

            case STATE_STOPPING:
                drawStoppingBtn(canvas, dst, pressed);
                break;

            case (STATE_SCREENSHOT):
                drawScreenshotBtn(canvas, dst, pressed, false);
                break;

            case (STATE_TAKING_SCREENSHOT):
                drawScreenshotBtn(canvas, dst, pressed, true);
                break;

            default:
                break;  // draw nothing.
        }


        dst = new Rect(0, height - width, width, height);
        pressed = buttonPressed[1];
        btn0st = buttonState[1];
        // Bottom button draws only the two screenshot states and STATE_FAIL_BTN; recording,
        // playback, waiting and stopping codes leave it blank.
        switch (btn0st) {
            case (STATE_SCREENSHOT):
                drawScreenshotBtn(canvas, dst, pressed, false);
                break;

            case (STATE_TAKING_SCREENSHOT):
                drawScreenshotBtn(canvas, dst, pressed, true);
                break;

            case STATE_FAIL_BTN:
                drawMarkFailBtn(canvas, dst, pressed);

            default:
                break;
        }
    }

    /**
     *  @return always true.
     */
    @Override
    public boolean performClick() {
        super.performClick();

        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
    }

    public void setAttached(boolean attached) { this.attached = attached; }
    public boolean isAttached() { return attached; }

    @Override
    public void run() {
        while (!shutdown) {
            SystemClock.sleep(500);
            // Only when the PlaybackButton is attached, it's flashing
            if (!this.attached) continue;
            if ((buttonState[0] & STATE_FLASHING_) == 0 && (buttonState[1] & STATE_FLASHING_) == 0) continue;
            // onDraw reads the counter on the UI thread, and its parity picks black or the state
            // colour for flashing buttons.
            ++counter;
            postInvalidate();
        }
    }


    // ======================================================================
    private void drawWaitingBtn(Canvas canvas, Rect dst, boolean pressed) {
        // Gold side colour while the counter is even and black while it is odd or the button is
        // pressed; it shows the start label.
        int color1 = Color.rgb(255, 215, 0);
        drawGradientBtn(canvas, dst, Color.WHITE,
                (pressed || (counter & 1) != 0) ? Color.BLACK : color1, startLabel);
    }

    private void drawStoppingBtn(Canvas canvas, Rect dst, boolean pressed) {
        int color2 = Color.rgb(255, 0, 0);
        drawGradientBtn(canvas, dst, Color.WHITE,
                (pressed || (counter & 1) != 0) ? Color.BLACK : color2, stopLabel);
    }

    /**
     * Recording and playback share one steady look: red with the stop label, turning black only
     * while pressed.
     */
    private void drawRecordingBtn(Canvas canvas, Rect dst, boolean pressed) {
        int color2 = Color.rgb(255, 0, 0);
        drawGradientBtn(canvas, dst, Color.WHITE,
                (pressed) ? Color.BLACK : color2, stopLabel);
    }

    private void drawPlayingBtn(Canvas canvas, Rect dst, boolean pressed) {
        int color2 = Color.rgb(255, 0, 0);
        drawGradientBtn(canvas, dst, Color.WHITE,
                (pressed) ? Color.BLACK : color2,
                stopLabel);
    }

    /**
     * Gradient positions: the centre colour sits at 0 of the radius and the side colour at its
     * edge.
     */
    private float[] stops = {0.0f, 1.0f};

    /**
     * Dark red circle with no text that blinks only when flash is set, then a dashed white frame
     * (12 px on, 6 px off, stroke 6) inset by a third of the width and a quarter of the height; a
     * 120 px square gets a frame from (40,30) to (80,90).
     */
    private void drawScreenshotBtn(Canvas canvas, Rect dst, boolean pressed, boolean flash) {
        int color = Color.argb(255, 139, 0, 0);
        drawGradientBtn(canvas, dst, Color.WHITE,
                (pressed || (flash && (counter & 1) != 0)) ? Color.BLACK : color, null);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(6);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{12.0f, 6.0f}, 0.0f));
        int padding_x = dst.width() / 3, padding_y = dst.height() / 4;
        Rect cropRect = new Rect(dst.left + padding_x, dst.top + padding_y,
                dst.right - padding_x, dst.bottom - padding_y);
        canvas.drawRect(cropRect, paint);
    }

    /**
     * Dark red circle with a white bar 12 px tall, centred vertically and inset a quarter of the
     * width on each side; a 120 px square at the origin gets x 30..90 and y 54..66.
     */
    private void drawMarkFailBtn(Canvas canvas, Rect dst, boolean pressed) {
        int color = Color.argb(255, 139, 0, 0);
        drawGradientBtn(canvas, dst, Color.WHITE,
                (pressed) ? Color.BLACK : color, null);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        int padding_x = dst.width() / 4, mark_x = dst.centerY() - 6;
        Rect cropRect = new Rect(dst.left + padding_x, mark_x,
                                 dst.right - padding_x, dst.centerY() + 6);
        canvas.drawRect(cropRect, paint);
    }

    /**
     * The shorter side of dst is the circle diameter; the gradient centre is shifted up and left
     * by an eighth of it, its radius is half of it, and CLAMP fills beyond the radius with the
     * side colour.
     */
    private void drawGradientBtn(Canvas canvas, Rect dst, int center_color, int side_color, String str) {
        int[] colors = new int[2];
        colors[0] = center_color;
        colors[1] = side_color;
        int length = dst.width(); if (length >= dst.height()) length = dst.height();
        RadialGradient gradient = new RadialGradient(
                dst.centerX() - length / 8, dst.centerY() - length / 8,
                length / 2, colors, stops, Shader.TileMode.CLAMP);

        // reset() clears the colour, stroke width and dash effect left by an earlier icon draw so
        // they do not carry into this circle.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setDither(true);
        paint.setShader(gradient);
        canvas.drawCircle(dst.centerX(), dst.centerY(), length / 2, paint);
        // Shader removed so the text and icons drawn afterwards use a plain colour.
        paint.setShader(null);

        if (str == null) {
            return;
        }

        paint.setColor(Color.BLUE);
        paint.setTextSize(getFontSize(str, length / 2));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(typeface);
        // Baseline placed half the cached font size below the centre to roughly centre the text
        // vertically.
        canvas.drawText(str, dst.centerX(), dst.centerY() + fontSize / 2, paint);
    }

    /**
     * Returns the cached size if set; otherwise starts at twice width, steps down by 2 until both
     * text bounds are under width*4/3, and rounds an odd result down. For a 120 px button, width
     * is 60, so sizing starts at 120 and stops once the label fits within 80 px.
     */
    private int getFontSize(String str, int width) {
        if (fontSize > 0)
            return fontSize;

        Rect rect = new Rect(0, 0, 0, 0);
        fontSize = width * 2;
        paint.setTextSize(fontSize);
        paint.getTextBounds(str, 0, str.length(), rect);

        int delta = 2;
        width = width * 4 / 3;

        // shrink the font until the text fits within the button
        while (rect.width() >= width || rect.height() >= width) {
            fontSize -= delta;
            paint.setTextSize(fontSize);
            paint.getTextBounds(str, 0, str.length(), rect);
        }
        if ((fontSize & 1) != 0)
            --fontSize;
        return fontSize;
    }
}
