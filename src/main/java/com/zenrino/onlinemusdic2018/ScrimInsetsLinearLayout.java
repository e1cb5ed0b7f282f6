/*
 * Linear layout that paints a drawable over the edge strips covered by system bars, on top of its
 * children. Insets stored by fitSystemWindows drive the four strips painted in draw; the drawable
 * comes from the same styleable used for the frame variant and is linked to the view only while
 * attached.
 */
package com.zenrino.onlinemusdic2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    public static interface OnInsetsCallback {
    }

    private Drawable scrimDrawable;

    private Rect insets;
    /**
     * One rectangle reused for each strip, avoiding allocation while drawing.
     */
    private Rect tempBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs, defStyle);
    }

    /**
     * Reads only index 0 of the styleable; after recycle the array is no longer usable.
     */
    private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }

        scrimDrawable = typedArray.getDrawable(0);
        typedArray.recycle();

        // Keeps the own draw pass skippable until fitSystemWindows decides a drawable must be
        // painted.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();

        super.draw(canvas);

        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();

            // Cancels the canvas scroll offset so strips stay at the view's edges.
            canvas.translate(getScrollX(), getScrollY());

            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Left and right strips run between top and bottom insets so corners are not painted
            // twice; e.g. height 1920, top 63, bottom 126 gives a vertical span of 63 to 1794.
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy, independent of the passed rect.
        this.insets = new Rect(insets);

        // Drawing is enabled only when there is a drawable to paint.
        setWillNotDraw(scrimDrawable == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Consumes the insets; super is skipped, so no padding is derived from them.
        return( true );
    }

    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();

        if (scrimDrawable != null) {
        	// Lets the drawable request redraws of this view, e.g. while animating.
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

    /**
     * Stores a callback for inset changes.
     */
    public void setOnInsetsCallback( final OnInsetsCallback onInsetsCallback ) {
        this.insetsCallback = onInsetsCallback;
    }
}
