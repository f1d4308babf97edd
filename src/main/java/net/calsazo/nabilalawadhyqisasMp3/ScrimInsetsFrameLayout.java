/*
 * Paints one drawable as a scrim over the four system-inset strips around a LinearLayout, on top
 * of what the layout has already drawn. init reads the drawable from the styled attributes and
 * turns drawing off. fitSystemWindows stores a copy of the insets, turns drawing on when a
 * drawable exists and schedules a redraw. draw then paints the strips. Attach and detach connect
 * the drawable's callback to this view and disconnect it.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that draws a scrim drawable over the system window insets it receives through
 * {@link #fitSystemWindows(android.graphics.Rect)}.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    @SuppressWarnings("FieldCanBeLocal")
    private Rect insets;
    private Rect tempBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context,
                                  AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, 0);
    }

    public ScrimInsetsFrameLayout(
            Context context,
            AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet, defStyleAttr);
    }

    private void init(Context context,
                      AttributeSet attributeSet, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attributeSet,
                AppResources.Styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a == null) {
            return;
        }
        // Index 0 of the styleable holds the scrim drawable. It stays null when the attribute is
        // unset, and the scrim is then never drawn.
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Drawing stays off until fitSystemWindows has supplied insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Until insets arrive, or without a drawable, only the children drawn by super.draw
        // appear.
        if (insets == null || scrimDrawable == null) {
            return;
        }
        int sc = canvas.save();
        // Shifting by the scroll offset keeps the strips fixed to the visible window edges while
        // the content scrolls.
        canvas.translate(getScrollX(), getScrollY());

        // Example: width 1080, height 1920, top inset 63, bottom inset 126 gives a top strip of y
        // 0..63 and a bottom strip of y 1794..1920.
        tempBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        tempBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        // The side strips run only between the top and bottom strips, so corners are not painted
        // twice. With the numbers above, the left strip covers y 63..1794.
        tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        // Undoes the scroll translation for later drawing.
        canvas.restoreToCount(sc);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The copy keeps the stored insets unchanged if the caller later mutates its Rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true reports the insets as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // With the callback set, changes to the drawable can invalidate this view. It is
            // cleared on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {

    }
}
