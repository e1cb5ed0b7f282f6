/*
 * Relative layout that paints a drawable over the edge strips covered by system bars, after its
 * children are drawn. fitSystemWindows saves the insets, turns drawing on when a drawable exists
 * and posts a redraw; draw then fills top, bottom, left and right strips, and the drawable is
 * bound to the view only while attached.
 */
package com.zenrino.onlinemusdic2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    public static interface OnInsetsCallback {
    }

    private Drawable scrimDrawable;

    private Rect insets;
    /**
     * Shared by all four strips so no rectangle is created on each frame.
     */
    private Rect tempBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs, defStyle);
    }

    /**
     * Takes the drawable at index 0 of the styleable and recycles the array at once.
     */
    private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }

        scrimDrawable = typedArray.getDrawable(0);
        typedArray.recycle();

        // Until insets arrive, the framework may skip this view's own draw.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();

        super.draw(canvas);

        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();

            // Reverses the scroll translation so the scrim does not move with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Side strips sit between the top and bottom strips; with width 1080 and right 0 the
            // right strip runs from x 1080 to 1080 and paints nothing.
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
        // Copies the rect so the stored insets cannot change from outside.
        this.insets = new Rect(insets);

        setWillNotDraw(scrimDrawable == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Marks the insets consumed; without a super call they produce no padding.
        return( true );
    }

    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();

        if (scrimDrawable != null) {
        	scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();

        if (scrimDrawable != null) {
        	// Unlinks the drawable so it no longer holds this detached view.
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
