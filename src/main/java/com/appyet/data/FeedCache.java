/*
 * Holds the feed collections that the screens share, and resolves a FeedQuery module's items by
 * running the SQL that its metadata carries. The public fields are never assigned here, so they
 * stay null until set elsewhere.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** What the lists share: the feeds, by id and with their metadata, and the items of FeedQuery modules. */
public class FeedCache {
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, MetadataModuleFeed> metadataFeeds;
    private final ApplicationContext appContext;

    public FeedCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The items that the FeedQuery module's metadata query selects. */
    public List<FeedItem> getQueryFeedItems(Module module, long limit, long offset) {
        // Pairs each metadata query with the metadata module of the same id, and takes the first
        // pair whose guid matches the given module. The module's own database id plays no part.
        for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                    // The stored query must select FeedItemId values, because it becomes the
                    // subquery of an IN clause. Limit and offset page the outer result.
                    return appContext.database.getFeedItemsWhere("FeedItemId IN (" + sql.Query + ")", null, limit, offset);
                }
            }
        }
        // When no query matches, the result is an empty list, never null.
        return new ArrayList<>();
    }
}
