/*
 * Decides whether a pull to refresh may start by checking child ids that the owner supplies. Any
 * listed child that is shown and can still scroll towards its top blocks the pull.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A SwipeRefreshLayout whose pull starts on any of several children, unless a visible one can scroll up. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Empty until setSwipeableChildren runs, so by default canChildScrollUp returns false and a
     * pull can always start.
     */
    private int[] swipeableChildren = {};

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        for (int id : swipeableChildren) {
            View child = findViewById(id);
            if (child != null && child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
