/*
 * Passes every touch dispatched to this RecyclerView to a TouchScrollTracker before normal
 * handling, so the callbacks see gestures even when a row or the recycler consumes them. The
 * callbacks live on the tracker, and while none are set nothing is reported.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that tells its callbacks which way the user scrolls it. */
public class ObservableRecyclerView extends RecyclerView {
    private final TouchScrollTracker tracker = new TouchScrollTracker();

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        tracker.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
