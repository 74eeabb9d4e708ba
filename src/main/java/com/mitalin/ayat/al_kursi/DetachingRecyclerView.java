/*
 * Drops its adapter each time the view is detached from its window; the constructors only forward
 * to RecyclerView.
 */
package com.mitalin.ayat.al_kursi;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // True removes and recycles the current child views while the adapter becomes null.
        swapAdapter(null, true);

    }
}
