/*
 * Syncs module 1 from a local FeedServer and checks that new feed items are stored exactly once.
 * setUp points "FeedUrl1" at the server and records every broadcast on the app's broadcastAction.
 * sync() starts syncModule and waits until the broadcast total reaches the expected count, so each
 * call waits for exactly one more sync to finish.
 */
package com.appyet.manager;

import static com.appyet.TestSupport.rss;
import static com.appyet.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.appyet.TestSupport;
import com.appyet.context.ApplicationContext;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stub.feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    private FeedServer server;
    private ApplicationContext appContext;
    /**
     * The receiver adds to this on the main thread, and waitFor's condition reads it on the same
     * thread, so it needs no locking.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = new FeedServer();
        server.put("/news.xml", rss("Two", "One"));
        int port = server.start(0);
        appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("FeedUrl1", "http://localhost:" + port + "/news.xml").commit();
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(appContext.broadcastAction));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static List<String> titles() {
        return TestSupport.moduleTitles(1L);
    }

    private void sync(int broadcastCount) throws InterruptedException {
        appContext.syncManager.syncModule(1L, true);
        waitFor(() -> broadcasts.size() == broadcastCount);
        // Once the broadcast has arrived, the sync state must be back to 0.
        assertEquals(0, appContext.getSyncState());
    }

    @Test
    public void storesAFeedsNewItemsOnce() throws Exception {
        sync(1);
        assertEquals(List.of("Two", "One"), titles());

        // Replacing the document at the same path makes the next sync find one new item on top of
        // the two already stored.
        server.put("/news.xml", rss("Three", "Two", "One"));
        sync(2);
        assertEquals(List.of("Three", "Two", "One"), titles());
        // A third sync of an unchanged document adds nothing, and module 2 gains no items from
        // feed 1.
        sync(3);
        assertEquals(3, titles().size());
        assertTrue(appContext.database.getModuleFeedItems(2L, 50, 0).isEmpty());
    }
}
