/*
 * A callback contract between a dialog and its owner about staying open and closing.
 */
package app.feed.dialog;

/** Told of a dialog of the listener's. */
public interface DialogListener {
    /** Whether the dialog stays open after an action. */
    boolean shouldKeepOpen();

    void onDialogClosed();
}
