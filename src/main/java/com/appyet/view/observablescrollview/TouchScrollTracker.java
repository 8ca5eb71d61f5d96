/*
 * Keeps the down position and a first-move flag between the events of one gesture. While no
 * callbacks are set, every event is ignored and that state is not updated.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/** Tells a scrolling view's callbacks of each touch dispatched to it, those its rows take too: its start, its moves and which way it went. */
class TouchScrollTracker {
    ObservableScrollViewCallbacks callbacks;
    private float downY;
    private boolean firstScroll;

    void onTouchEvent(MotionEvent event) {
        if (callbacks == null) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                firstScroll = true;
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_MOVE:
                // scrollY is the finger's travel since the down, not the view's scroll offset. For
                // example, down at y=500 and a move to 420 give 80, and firstScroll is true only
                // for that first move.
                callbacks.onScrollChanged((int) (downY - event.getY()), firstScroll, true);
                firstScroll = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float moved = downY - event.getY();
                // Down at 500 and up at 420 give moved=80, which is UP. An up at 500 gives STOP.
                callbacks.onUpOrCancelMotionEvent(moved > 0 ? ScrollState.UP : moved < 0 ? ScrollState.DOWN : ScrollState.STOP);
                break;
            default:
                break;
        }
    }
}
