/*
 * Lays out a vertical panel of text, an optional image and a button row, and paints a translucent
 * mask with a hole cut by the shape or by a padded circle around the target. Callers set target,
 * shape and delay (the sequence directly, others through Builder) and then call show, which
 * attaches the view on the main looper and notifies listeners. A button click runs dismiss, which
 * detaches the view from whichever parent show used, records a single-use id as finished and
 * notifies listeners. onLayout reads target, so target must be set before the view is shown.
 */
package com.jalririx.playback.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalririx.playback.materialshowcaseview.shape.Shape;
import com.jalririx.playback.materialshowcaseview.target.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * Dims the screen except the target's shape (a circle around the target when no shape is set) and
 * shows the content with a dismiss button and, for sequence items, a skip button. In an Activity it
 * is added to the decor view; from any other context (a Service) it is added as an overlay window.
 */
public class MaterialShowcaseView extends FrameLayout {

    /**
     * An alpha of 0xdd (221 of 255) leaves the mask nearly opaque, so only the cutout shows
     * clearly.
     */
    private static final int MASK_COLOR = 0xdd000000;
    private static final int BUTTON_COLOR = 0xff80cbc4;

    /**
     * Package-private so MaterialShowcaseSequence can set target, shape and delay and read skipped
     * without setters.
     */
    Target target;
    Shape shape;
    int delay;
    /**
     * Set only by the skip button, before dismiss runs, so listeners can tell a skip from a
     * dismiss.
     */
    boolean skipped;
    /**
     * Null unless Builder.singleUse sets it; hasFired and dismiss use it as the PrefsManager key.
     */
    private String singleUseId;
    private final List<IShowcaseListener> listeners = new ArrayList<>();
    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int pad;
    private final LinearLayout content;
    private final TextView textView;
    private final ImageView imageView;
    private final TextView skipButton;
    private final TextView dismissButton;
    /**
     * Non-null only when show added this view as an overlay window; dismiss uses it to choose how
     * to remove the view.
     */
    private WindowManager windowManager;

    public MaterialShowcaseView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default; without this call the mask would never be painted.
        setWillNotDraw(false);
        // Makes the view consume touches outside the panel, so views beneath the mask do not
        // receive them.
        setClickable(true);
        // CLEAR makes whatever this paint draws transparent, which is how the cutout is made.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // 16dp in pixels, used for panel and button padding, the gap to the target and the circle
        // margin; a density of 2.0 gives 32.
        pad = (int) (16 * getResources().getDisplayMetrics().density);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16);
        // Long text is capped at half the screen height and scrolls inside the text view through
        // the movement method.
        textView.setMaxHeight(getResources().getDisplayMetrics().heightPixels / 2);
        textView.setMovementMethod(new ScrollingMovementMethod());
        content.addView(textView);

        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setVisibility(GONE);
        content.addView(imageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        content.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Skip is added first, so with END gravity both buttons sit at the right edge with skip to
        // the left of dismiss.
        skipButton = addButton(buttons);
        dismissButton = addButton(buttons);

        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                skipped = true;
                dismiss();
            }
        });
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private TextView addButton(LinearLayout parent) {
        TextView button = new TextView(getContext());
        button.setTextColor(BUTTON_COLOR);
        button.setTextSize(16);
        button.setAllCaps(true);
        button.setPadding(pad, pad / 2, pad, pad / 2);
        // Buttons start hidden; setSkipText and setDismissText show a button only for non-null
        // text.
        button.setVisibility(GONE);
        parent.addView(button);
        return button;
    }

    void setContentText(CharSequence text) {
        textView.setText(text);
    }

    void setDismissText(CharSequence text) {
        dismissButton.setText(text);
        dismissButton.setVisibility(text == null ? GONE : VISIBLE);
    }

    void setSkipText(CharSequence text) {
        skipButton.setText(text);
        skipButton.setVisibility(text == null ? GONE : VISIBLE);
    }

    public boolean hasFired() {
        // A view without a single-use id never counts as fired.
        return singleUseId != null && new PrefsManager(getContext(), singleUseId).hasFired();
    }

    public void addShowcaseListener(IShowcaseListener listener) {
        listeners.add(listener);
    }

    /**
     * Attaches the view after the delay: to the activity's decor view, or else as an overlay window.
     */
    void show(final Context context) {
        // Posted to the main looper, so show may be called from any thread; a zero delay still
        // runs on a later loop pass.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only an Activity has a decor view to join; any other context takes the overlay
                // window path.
                if (context instanceof Activity) {
                    ((ViewGroup) ((Activity) context).getWindow().getDecorView()).addView(MaterialShowcaseView.this,
                            new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
                else {
                    // Apps on API 26 and later must use the overlay type for such windows; earlier
                    // versions use TYPE_PHONE.
                    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE;
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                            type, 0, PixelFormat.TRANSLUCENT);
                    params.gravity = Gravity.TOP | Gravity.START;
                    // Kept so that dismiss removes the window through the same manager.
                    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    windowManager.addView(MaterialShowcaseView.this, params);
                }
                // Iterates over a copy, so a listener that adds listeners during the callback does
                // not disturb the loop.
                for (IShowcaseListener listener : new ArrayList<>(listeners)) {
                    listener.onShowcaseDisplayed(MaterialShowcaseView.this);
                }
            }
        }, delay);
    }

    private void dismiss() {
        // A set windowManager means the overlay path was used; otherwise the parent is the decor
        // view that show added this view to.
        if (windowManager != null) {
            windowManager.removeView(this);
        }
        else {
            ((ViewGroup) getParent()).removeView(this);
        }
        // Dismiss and skip both mark a single-use view finished, so hasFired returns true from
        // then on.
        if (singleUseId != null) {
            new PrefsManager(getContext(), singleUseId).setSequenceStatus(PrefsManager.SEQUENCE_FINISHED);
        }
        // A sequence reacts here by showing its next item.
        for (IShowcaseListener listener : new ArrayList<>(listeners)) {
            listener.onShowcaseDismissed(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // content below a target in the upper half, above one in the lower half, centred without a target
        int height = bottom - top;
        int h = content.getMeasuredHeight();
        // An empty bounds rect takes the centred branch.
        Rect rc = target.getBounds();
        int y;
        if (rc.isEmpty()) {
            y = (height - h) / 2;
        }
        else if (target.getPoint().y < height / 2) {
            y = rc.bottom + pad;
        }
        else {
            y = rc.top - pad - h;
        }
        // Keeps the panel inside the view when the target is near an edge; if the panel is taller
        // than the view, it starts at 0.
        y = Math.max(0, Math.min(y, height - h));
        // Only the vertical position changes; left and right stay as super.onLayout placed them.
        content.layout(content.getLeft(), y, content.getRight(), y + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing into an offscreen layer lets CLEAR punch a transparent hole through the mask
        // when the layer is composited back.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(MASK_COLOR);
        if (shape != null) {
            // The shape draws its own cutout with the eraser paint.
            shape.draw(canvas, eraser);
        }
        else {
            Rect rc = target.getBounds();
            if (!rc.isEmpty()) {
                Point pt = target.getPoint();
                // The radius is half the target's longer side plus pad, in integer arithmetic: a
                // 100x61 target with pad 32 gives 50 + 32 = 82.
                canvas.drawCircle(pt.x, pt.y, Math.max(rc.width(), rc.height()) / 2 + pad, eraser);
            }
        }
        canvas.restoreToCount(layer);
    }

    /**
     * Configures one standalone view. Each setter writes to the view directly and returns this for
     * chaining, and show returns the view once its attach is scheduled.
     */
    public static class Builder {

        private final MaterialShowcaseView view;

        public Builder(Context context) {
            view = new MaterialShowcaseView(context);
        }

        /**
         * Enables the single-use record: dismiss then stores SEQUENCE_FINISHED under this id.
         */
        public Builder singleUse(String id) {
            view.singleUseId = id;
            return this;
        }

        public Builder setTarget(Target target) {
            view.target = target;
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.setDismissText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.setContentText(text);
            return this;
        }

        public Builder setShape(Shape shape) {
            view.shape = shape;
            return this;
        }

        public Builder setDelay(int delay) {
            view.delay = delay;
            return this;
        }

        public Builder setContentImage(Bitmap bitmap) {
            view.imageView.setImageBitmap(bitmap);
            // A null bitmap hides the image, so it takes no space in the panel.
            view.imageView.setVisibility(bitmap == null ? GONE : VISIBLE);
            return this;
        }

        public boolean hasFired() {
            return view.hasFired();
        }

        public MaterialShowcaseView show(Context context) {
            view.show(context);
            return view;
        }
    }
}
