/*
 * Drives the feed items' downloads through the shared download manager, using the item id as the
 * download id, and shows or hides the mini player view. Every download call needs
 * ExoDownLoadManger constructed first and a non-null item id.
 */
package com.appyet.manager;

import android.view.View;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

/** The feed items' media: pauses, resumes and deletes their downloads, keyed by the item's id; the mini player. */
public class MediaController {
    /**
     * Any nonzero stop reason holds a download. STOP_REASON_NONE lets it run again.
     */
    private static final int STOP_REASON_PAUSED = 1;
    /** The mini player under the lists: MainActivity's player sheet. */
    public View miniPlayer;

    public void hideMiniPlayer() {
        if (miniPlayer != null) miniPlayer.setVisibility(View.GONE);
    }

    public void showMiniPlayer() {
        if (miniPlayer != null) miniPlayer.setVisibility(View.VISIBLE);
    }

    public void pauseDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().downloadManager.setStopReason(item.getFeedItemId().toString(), STOP_REASON_PAUSED);
    }

    /** Runs the item's download on: a paused one goes on, a failed one starts again. */
    public void resumeDownload(FeedItem item) {
        // The lookup goes by media address while the manager calls go by item id, so both must
        // name the same download.
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
        // Clearing the stop reason does not restart a failed download, so its request is added
        // again to queue it anew.
        if (download != null && download.state == Download.STATE_FAILED) {
            ExoDownLoadManger.getSingle().downloadManager.addDownload(download.request);
        }
        ExoDownLoadManger.getSingle().downloadManager.setStopReason(item.getFeedItemId().toString(), Download.STOP_REASON_NONE);
    }

    public void deleteDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().downloadManager.removeDownload(item.getFeedItemId().toString());
    }
}
