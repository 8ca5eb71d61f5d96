/*
 * Passes every broadcast it receives, unchanged, to the listener given at construction. It filters
 * nothing itself, so which broadcasts arrive depends on how it is registered.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the app's sync broadcast to its listener. */
public class FeedBroadcastReceiver extends BroadcastReceiver {
    private final BroadcastListener listener;

    public FeedBroadcastReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onBroadcastReceived(intent);
    }
}
