/*
 * Two callbacks, one for each toolbar visibility change; ApplicationContext holds the listener in
 * toolbarListener.
 */
package com.appyet.context;

/** Told when a list hides or shows the main toolbar. */
public interface ToolbarListener {
    void onToolbarHidden();

    void onToolbarShown();
}
