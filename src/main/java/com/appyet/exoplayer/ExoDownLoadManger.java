/*
 * Builds the app's single DownloadManager over a SimpleCache in files/downloads and a standalone
 * database, with two download threads, and creates its tracker. Both are exposed through a static
 * reference. The constructor must run before getSingle is used, because the reference stays null
 * until then.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/** The app's media downloads (made by the app): ExoPlayer's DownloadManager over a cache in the app's files. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    public final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    public ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never removes content, so downloaded media stays until its download is
        // removed. Only one SimpleCache may hold a folder at a time, so a second construction over
        // the same folder fails.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(),
                Executors.newFixedThreadPool(2));
        // A new DownloadManager holds its downloads paused until told to run them.
        downloadManager.resumeDownloads();
        downloadTracker = new DownloadTracker(downloadManager);
        // Set last, after the tracker exists. A later construction replaces it.
        single = this;
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
