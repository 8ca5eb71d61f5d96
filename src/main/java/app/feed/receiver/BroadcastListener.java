/*
 * Callback that a receiver hands each received broadcast intent to.
 */
package app.feed.receiver;

import android.content.Intent;

public interface BroadcastListener {
    void onBroadcastReceived(Intent intent);
}
