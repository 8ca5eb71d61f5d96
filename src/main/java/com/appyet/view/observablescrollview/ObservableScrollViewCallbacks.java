/*
 * Receives one gesture from TouchScrollTracker in order: the down, each move, then the up or
 * cancel.
 */
package com.appyet.view.observablescrollview;

public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
