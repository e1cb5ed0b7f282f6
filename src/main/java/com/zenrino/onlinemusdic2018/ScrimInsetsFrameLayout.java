/*
 * Paints one drawable over the edge strips covered by system bars, on top of the children.
 * fitSystemWindows stores the insets, enables drawing when a drawable exists and schedules a
 * redraw; draw then paints the four strips. The drawable is read once from styled attributes and
 * linked to the view only while attached.
 */
package com.zenrino.onlinemusdic2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A Layout that draws a scrim drawable in the insets area that overlaps with system bars.<br/><br/>
 * 
 * To be used as the top-level container in activities to draw behind the status bar
 * and the navigation bar.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
	public static interface OnInsetsCallback {
	}

	private Drawable scrimDrawable;

	private Rect insets;
	/**
	 * Reused for every strip so draw allocates no rectangles per frame.
	 */
	private Rect tempBounds = new Rect();

	private OnInsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout( Context context, AttributeSet attrs ) {
		super( context, attrs );
		initFromAttributes( context, attrs, 0 );
	}

	public ScrimInsetsFrameLayout( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		initFromAttributes( context, attrs, defStyle );
	}

	private void initFromAttributes( Context context, AttributeSet attrs, int defStyle ) {
		// Only the drawable at index 0 of this styleable is read; the array is recycled right
		// after and must not be touched again.
		final TypedArray typedArray = context.obtainStyledAttributes( attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0 );

		if ( typedArray == null ) {
			return;
		}

		scrimDrawable = typedArray.getDrawable( 0 );

		typedArray.recycle();

		// Lets the framework skip this view's own draw pass until insets arrive and a drawable is
		// known.
		setWillNotDraw( true );
	}

	@Override
	public void draw( Canvas canvas ) {
		final int width = getWidth();
		final int height = getHeight();

		super.draw( canvas );

		if ( ( insets != null ) && ( scrimDrawable != null ) ) {
			int saveCount = canvas.save();

			// Undoes the scroll offset the canvas carries, so the strips stay pinned to the view's
			// edges while content scrolls.
			canvas.translate( getScrollX(), getScrollY() );

			// top
			tempBounds.set( 0, 0, width, insets.top );
			scrimDrawable.setBounds( tempBounds );
			scrimDrawable.draw( canvas );

			// bottom
			tempBounds.set( 0, height - insets.bottom, width, height );
			scrimDrawable.setBounds( tempBounds );
			scrimDrawable.draw( canvas );

			// left
			tempBounds.set( 0, insets.top, insets.left, height - insets.bottom );
			scrimDrawable.setBounds( tempBounds );
			scrimDrawable.draw( canvas );

			// right
			tempBounds.set( width - insets.right, insets.top, width, height - insets.bottom );
			scrimDrawable.setBounds( tempBounds );
			scrimDrawable.draw( canvas );

			canvas.restoreToCount( saveCount );
		}
	}

	@Override
	protected boolean fitSystemWindows( Rect insets ) {
		// Copied so later changes to the passed rect cannot alter the stored insets.
		this.insets = new Rect( insets );

        setWillNotDraw( ( scrimDrawable == null )  );

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation( this );

        // Returning true marks the insets consumed, and with no super call no padding is applied
        // from them.
        return( true );
	}

    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();

        if ( scrimDrawable != null ) {
        	scrimDrawable.setCallback( this );
        }
    }

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();

        if ( scrimDrawable != null ) {
        	scrimDrawable.setCallback( null );
        }
    }

    /**
     * Stores a callback for inset changes.
     */
    public void setOnInsetsCallback( final OnInsetsCallback onInsetsCallback ) {
        this.insetsCallback = onInsetsCallback;
    }
}
