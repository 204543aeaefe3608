/*
 * Extends RecyclerView and overrides only scrollTo, catching and discarding any
 * UnsupportedOperationException that the base RecyclerView throws, so absolute scroll calls have
 * no effect instead of crashing.
 */
package com.prilarex.trains.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class ScrollableRecyclerView extends RecyclerView {
    public ScrollableRecyclerView(Context context) {
        super(context);
    }

    public ScrollableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void scrollTo(int x, int y) {
        try {
            super.scrollTo(x, y);
        } catch (UnsupportedOperationException ignore) {
        }
    }
}
