/*
 * A RecyclerView that drops its adapter each time it is detached from a window, so a detached view
 * keeps no adapter or its item views.
 */
package com.RalteVik;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current child views; after re-attaching, the list
        // stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
