package com.appyet.exoplayer;

import static com.appyet.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appyet.TestSupport;
import com.google.android.exoplayer2.offline.Download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTrackerTest {
    @Test
    public void aDownloadCompletesUnderTheItemsId() throws Exception {
        FeedServer server = new FeedServer();
        server.put("/episode.mp3", new byte[64 * 1024]);
        String url = "http://localhost:" + server.start(0) + "/episode.mp3";
        TestSupport.validateNetwork();
        try {
            DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            assertNull(tracker.getDownload(url));
            tracker.download(null, "42", "Episode", url, "mp4", null);
            waitFor(() -> tracker.getDownload(url) != null && tracker.getDownload(url).state == Download.STATE_COMPLETED);
            assertEquals("42", tracker.getDownloads().values().iterator().next().request.id);
            assertEquals(64 * 1024, tracker.getDownload(url).getBytesDownloaded());
        } finally {
            server.stop();
        }
    }
}
