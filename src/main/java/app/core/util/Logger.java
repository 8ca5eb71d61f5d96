/*
 * Writes to Android's log under one fixed tag, so the app's lines can be filtered together.
 */
package app.core.util;

import android.util.Log;

/** The app's log: errors the screens catch and debug notes. */
public final class Logger {
    private static final String TAG = "YourStory";

    private Logger() {
    }

    public static void error(Throwable throwable) {
        // String.valueOf turns a null message into "null", and the stack trace is logged with it.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
