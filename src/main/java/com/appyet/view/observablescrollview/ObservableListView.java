/*
 * Passes every touch dispatched to this list to a TouchScrollTracker before normal handling, so
 * the callbacks see gestures even when a row consumes them. The callbacks are held by the tracker,
 * and while none are set nothing is reported.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/** A ListView that tells its callbacks which way the user scrolls it. */
public class ObservableListView extends ListView {
    private final TouchScrollTracker tracker = new TouchScrollTracker();

    public ObservableListView(Context context, AttributeSet attrs) {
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
