/*
 * Draws one drawable as a scrim over the top, bottom, left and right inset strips of a
 * LinearLayout, after the normal drawing. init reads the drawable through the same styleable as
 * the frame-layout variant and switches drawing off. Each fitSystemWindows call copies the insets,
 * switches drawing on when a drawable is present and posts an invalidate, and draw then fills the
 * strips. Attaching to and detaching from the window sets and clears the drawable's callback.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that draws a scrim drawable over the system window insets it receives through
 * {@link #fitSystemWindows(android.graphics.Rect)}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;
    @SuppressWarnings("FieldCanBeLocal")
    private Rect insets;
    private Rect tempBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context,
                                   AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, 0);
    }

    public ScrimInsetsLinearLayout(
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
        // Attribute index 0 supplies the scrim. A missing attribute leaves it null, which skips
        // all scrim drawing.
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Drawing stays disabled until insets are known.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Returns after the children are drawn when no insets have arrived yet or no scrim exists.
        if (insets == null || scrimDrawable == null) {
            return;
        }
        int sc = canvas.save();
        // Offsetting by the scroll position pins the strips to the window edges rather than to
        // scrolled content.
        canvas.translate(getScrollX(), getScrollY());

        // Example: a 720 by 1280 view with top 48 and bottom 96 gets a top strip of y 0..48 and a
        // bottom strip of y 1184..1280.
        tempBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        tempBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        // The left and right strips are limited to y 48..1184 in that example, leaving the corners
        // to the top and bottom strips.
        tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        // Restores the canvas to its state before the translation.
        canvas.restoreToCount(sc);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copying keeps later changes to the caller's Rect from altering the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // True tells the framework these insets are consumed here.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets drawable updates request a redraw. onDetachedFromWindow removes
            // it.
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
