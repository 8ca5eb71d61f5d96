/*
 * Runs each sync on a new thread. A sync walks the database's feeds, optionally filtered to one
 * module, then fetches and stores each feed with its items and may broadcast when done. A counter
 * of running syncs gives the sync state, so overlapping syncs keep it at 1 until the last one
 * ends. Items get their feed link and an image before they reach the database.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.Intent;

import app.core.util.Logger;
import app.feed.parser.AtomFeedParser;
import app.feed.parser.FeedResult;
import app.feed.parser.RdfFeedParser;
import app.feed.parser.RssFeedParser;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Syncs feeds off the UI thread: fetches each (RSS, then Atom, then RDF), stores the items the
 * database doesn't hold yet, then sends the broadcast that the lists reload on.
 */
public class SyncManager {
    /**
     * Captures the src of the first img tag quoted with either quote kind, e.g. <img class="x"
     * src='a.png'> gives a.png. An unquoted src is not matched.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private final ApplicationContext appContext;
    /**
     * Counts syncs that have started and not yet finished.
     */
    private final AtomicInteger running = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** 0 while idle, 1 while a sync runs. */
    public int getSyncState() {
        return running.get() > 0 ? 1 : 0;
    }

    public void syncModule(Long moduleId, boolean broadcast) {
        sync(moduleId, broadcast);
    }

    public void syncAll(boolean broadcast) {
        sync(null, broadcast);
    }

    private void sync(Long moduleId, boolean broadcast) {
        // Counted on the caller's thread before the worker starts, so getSyncState reads 1 as soon
        // as this returns.
        running.incrementAndGet();
        new Thread(() -> {
            try {
                for (Feed feed : appContext.database.getFeeds()) {
                    // A null module id syncs every feed. Otherwise Long.equals compares values,
                    // not identity.
                    if (moduleId == null || moduleId.equals(feed.getModuleId())) {
                        syncFeed(feed);
                    }
                }
            } finally {
                // The finally lowers the count even if reading the feeds throws, though a throw
                // there skips the broadcast.
                running.decrementAndGet();
            }
            if (broadcast) {
                // setPackage restricts the broadcast to this app's own receivers.
                appContext.sendBroadcast(new Intent(appContext.broadcastAction).setPackage(appContext.getPackageName()));
            }
        }).start();
    }

    /** Fetches the feed at its address setting and stores its new items. */
    public void syncFeed(Feed feed) {
        try {
            // A stored address setting overrides the feed's link, which serves only as its
            // default.
            feed.setLink(appContext.settings.getFeedUrl(feed.getFeedId(), feed.getLink()));
            // Any status other than Success leaves the feed and its items unstored.
            if (fetch(appContext, feed).getStatus() != FeedResult.Status.Success) return;
            appContext.database.updateFeed(feed);
            for (FeedItem item : feed.getFeedItems()) {
                // prepareItems takes each item's feed from the item itself, so this link must be
                // set first.
                item.setFeed(feed);
            }
            prepareItems(feed.getFeedItems(), true);
        } catch (Exception ex) {
            // A failure in one feed is logged, and the sync goes on with the next feed.
            Logger.error(ex);
        }
    }

    /** Parses the feed as RSS, then Atom, then RDF: the first that is not Failed. */
    public static FeedResult<Feed> fetch(Context context, Feed feed) throws Exception {
        FeedResult<Feed> result = new RssFeedParser(context).parse(feed);
        // Only Failed moves on to the next parser. Any other RSS result, even one with no items,
        // is returned as it is.
        if (result.getStatus() == FeedResult.Status.Failed) result = new AtomFeedParser(context).parse(feed);
        if (result.getStatus() == FeedResult.Status.Failed) result = new RdfFeedParser(context).parse(feed);
        return result;
    }

    /** Joins the item to its feed and takes its image from an image enclosure, else the description's first image. */
    public void prepareItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        // An image the parser already found is kept, and only a missing one is filled.
        if (item.getImageLink() == null) {
            // An enclosure typed image/, e.g. image/jpeg, supplies the image. Otherwise the
            // description's first img is used.
            if (item.getEnclosureType() != null && item.getEnclosureType().startsWith("image/")) {
                item.setImageLink(item.getEnclosureLink());
            } else if (item.getDescription() != null) {
                Matcher matcher = IMAGE.matcher(item.getDescription());
                if (matcher.find()) item.setImageLink(matcher.group(1));
            }
        }
    }

    /** Prepares each item with its feed; with store, the database keeps the new ones. */
    public void prepareItems(List<FeedItem> items, boolean store) {
        for (FeedItem item : items) {
            prepareItem(item.getFeed(), item);
        }
        if (store) {
            // All prepared items are passed on, and the database decides which of them are new.
            appContext.database.addFeedItems(items);
        }
    }
}
