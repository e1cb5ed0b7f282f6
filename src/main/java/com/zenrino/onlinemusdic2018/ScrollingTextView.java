package com.zenrino.onlinemusdic2018;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose marquee keeps running without real focus. It always reports focus and ignores
 * every loss of focus.
 */
public class ScrollingTextView extends TextView
{
	public ScrollingTextView( final Context context ) {
	    super( context );
	}

	/**
	 * The two- and three-argument constructors are the ones layout inflation calls.
	 */
	@SuppressWarnings( "unused" )
	public ScrollingTextView( final Context context, final AttributeSet attrs ) {
	    super( context, attrs );
	}

	@SuppressWarnings( "unused" )
	public ScrollingTextView( final Context context, final AttributeSet attrs, final int defStyleAttr ) {
	    super( context, attrs, defStyleAttr );
	}
	
	/**
     * Always reports the view as focused, so that the marquee keeps scrolling.
     */
	@Override
	public boolean isFocused()
    {
      return true;
    }

	// only pass on gaining focus, so the marquee is not stopped
	@Override
	protected void onFocusChanged( final boolean gainFocus, final int direction, final Rect previouslyFocusedRect )
	{
		if ( gainFocus ) {
			super.onFocusChanged( gainFocus, direction, previouslyFocusedRect );
		}
	}

	// only pass on gaining window focus, so the marquee is not stopped
	@Override
	public void onWindowFocusChanged( final boolean hasWindowFocus )
	{
		if ( hasWindowFocus ){
			super.onWindowFocusChanged( hasWindowFocus );
		}
	}

}
