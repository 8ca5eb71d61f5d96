/*
 * Checks that Database lists a module's items by the sort-order and hide-read settings and by
 * limit and offset. It uses three items of feed 1 dated 0, 1000 and 2000 ms, so Old, Middle and
 * New sort by date.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;

import com.appyet.TestSupport;
import com.appyet.context.ApplicationContext;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private ApplicationContext appContext;
    private Database database;

    @Before
    public void setUp() {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        database = appContext.database;
        List<FeedItem> items = new ArrayList<>();
        for (String title : new String[] {"Old", "Middle", "New"}) {
            FeedItem item = new FeedItem();
            Feed feed = new Feed();
            feed.setFeedId(1L);
            item.setFeed(feed);
            item.setGuid(title);
            item.setTitle(title);
            item.setPubDate(new Date(items.size() * 1000L));
            items.add(item);
        }
        assertEquals(3, database.addFeedItems(items));
        // Adding the same items again stores none, so each add reports only the items that are
        // new.
        assertEquals(0, database.addFeedItems(items));
    }

    private static List<String> titles() {
        return TestSupport.moduleTitles(1L);
    }

    @Test
    public void listsFollowSortOrderHideReadAndLimits() {
        assertEquals(Arrays.asList("New", "Middle", "Old"), titles());
        appContext.settings.setSortOrder(1);
        assertEquals(Arrays.asList("Old", "Middle", "New"), titles());
        // With oldest first, the one-item page at offset 0 is Old; it is marked read and drops out
        // once hide-read is on.
        database.updateRead(database.getModuleFeedItems(1L, 1, 0).get(0), true);
        appContext.settings.setHideRead(true);
        assertEquals(Arrays.asList("Middle", "New"), titles());
        // Limit 1 at offset 1 skips Middle and gives New, so paging applies after read items are
        // hidden.
        assertEquals("New", database.getModuleFeedItems(1L, 1, 1).get(0).getTitle());
        // Module 2 gets none of feed 1's items.
        assertEquals(0, database.getModuleFeedItems(2L, 50, 0).size());
    }
}
