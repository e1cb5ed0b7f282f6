package com.zenrino.onlinemusdic2018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A custom {@link RecyclerView} that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context ctx, final AttributeSet attrs, final int defStyle) {
        super(ctx, attrs, defStyle);
    }

    public DetachingRecyclerView(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
    }

    public DetachingRecyclerView(final Context ctx) {
        super(ctx);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recycles the current views and drops the adapter, so a view attached again shows nothing
        // until an adapter is set anew.
        swapAdapter(null, true);
    }

}
