/*
 * Keeps a map from media address to the last known Download. The map is seeded from the manager's
 * stored index at construction, then updated by the manager's change and removal callbacks.
 * getDownload prefers the manager's current downloads, which carry live progress, and falls back
 * to the map for the others. A ConcurrentHashMap lets the callbacks and readers on other threads
 * use the map together.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import app.core.util.Logger;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The media downloads by address, as the DownloadManager reports them; the lists read them off the UI thread too. */
public class DownloadTracker implements DownloadManager.Listener {
    private final DownloadManager downloadManager;
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        // Registered before the index is read, so a change during seeding still reaches the map,
        // though a later seeded entry may overwrite it with the indexed state.
        downloadManager.addListener(this);
        // try-with-resources closes the cursor even when reading fails. A failure is only logged,
        // and the map keeps whatever was read before it.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                // Keyed by request uri, so when two downloads share an address only the last one
                // read stays.
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
        downloads.put(download.request.uri, download);
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        downloads.remove(download.request.uri);
    }

    /** The download of the address, with its live progress while it runs; null without one. */
    public Download getDownload(String url) {
        // The string must parse to exactly the stored uri, so the same address spelled differently
        // misses.
        Uri uri = Uri.parse(url);
        for (Download download : downloadManager.getCurrentDownloads()) {
            if (download.request.uri.equals(uri)) return download;
        }
        return downloads.get(uri);
    }

    /**
     * Returns the live map, not a copy, so callers see later changes.
     */
    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /** Starts a progressive download of the address; the id keys it, the title is its data. */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension,
                         RenderersFactory renderersFactory) {
        // The id becomes the download id that MediaController's pause, resume and delete address,
        // so callers pass the item id as text.
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url)).setData(Util.getUtf8Bytes(title)).build());
    }
}
