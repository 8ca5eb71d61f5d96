/*
 * Drives the item list the way a user would. It long-presses rows to open the item sheet, picks
 * labels from it, clicks menu items and confirm dialogs, then polls the database or the adapter
 * until the expected state appears. The sheet helpers read labels from the latest dialog, and
 * stored re-reads an item by title so that checks see committed values rather than the adapter's
 * copy. The download tests run a local HTTP server and follow an item's download state through
 * failure, pause, resume, completion and deletion.
 */
package app.feed.list;

import static com.appyet.TestSupport.addItems;
import static com.appyet.TestSupport.allItems;
import static com.appyet.TestSupport.findText;
import static com.appyet.TestSupport.homeList;
import static com.appyet.TestSupport.loaded;
import static com.appyet.TestSupport.openModuleTab;
import static com.appyet.TestSupport.texts;
import static com.appyet.TestSupport.titles;
import static com.appyet.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.TestSupport;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.your.story.feed.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import stub.feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedItemActionsTest {
    /**
     * The running application, cast so that tests can reach its database and settings directly.
     */
    private final ApplicationContext appContext = (ApplicationContext) RuntimeEnvironment.getApplication();

    /** The item with the title as stored now, deleted or not. */
    private FeedItem stored(String title) {
        // Only the id is looked up by title, and reloadFeedItems builds the full item from it. If
        // no row has that title, moveToFirst finds nothing and reading column 0 throws, so callers
        // must pass a title that exists.
        try (Cursor c = appContext.database.getReadableDatabase().rawQuery("SELECT FeedItemId FROM FeedItem WHERE Title = ?", new String[] {title})) {
            c.moveToFirst();
            FeedItem key = new FeedItem();
            key.setFeedItemId(c.getLong(0));
            return appContext.database.reloadFeedItems(Arrays.asList(key)).get(0);
        }
    }

    /** Long-presses the list's row at the adapter position; returns the labels of the item sheet. */
    private static List<String> longPress(FeedItemListFragment list, int position) {
        RecyclerView recycler = list.getView().findViewById(R.id.feeditem_recycler);
        // Idling the main looper first lets pending layout and adapter updates finish. Otherwise
        // the view holder at the position may not exist yet and the lookup returns null.
        shadowOf(Looper.getMainLooper()).idle();
        recycler.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        return sheet();
    }

    private static List<String> sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog yields an empty list instead of a failed search.
        return dialog.isShowing() ? texts(findSheet(dialog.getWindow().getDecorView())) : new ArrayList<>();
    }

    /**
     * Depth-first search of the dialog's view tree for the first MenuSheetView; returns null if
     * there is none.
     */
    private static View findSheet(View view) {
        if (view instanceof MenuSheetView) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findSheet(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void choose(String label) {
        // Searches only inside the latest dialog's sheet, so it must follow a longPress that
        // opened that sheet.
        findText(findSheet(ShadowDialog.getLatestDialog().getWindow().getDecorView()), label).performClick();
    }

    /** Clicks Undo on the snackbar that shows the message. */
    private static void undo(MainActivity activity, String message) {
        // Going two parents up from the message reaches a view that also holds the Undo button, so
        // the search for Undo stays inside that snackbar.
        findText((View) findText(activity.getWindow().getDecorView(), message).getParent().getParent(), "Undo").performClick();
    }

    private static void confirm() {
        // Presses the confirm button of the latest dialog, used after menu actions that ask before
        // they act.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    @Test
    public void starReadAndPlayedToggles() throws Exception {
        // Creates Story 0 and Story 1 in feed 1. The list shows the newest first, so adapter
        // position 1 is Story 1.
        addItems(1L, "Story", 2);
        appContext.settings.setHideRead(false);
        // IsolateStarred is written straight into the settings preferences. With it on, starring
        // the read Story 1 is expected to leave it starred and unread.
        appContext.getSharedPreferences("settings", 0).edit().putBoolean("IsolateStarred", true).commit();
        appContext.database.updateRead(stored("Story 1"), true);
        MainActivity activity = openModuleTab("News");
        FeedItemListFragment list = homeList(activity, "Feed");
        // An item without an enclosure offers only star, read and delete; played and download
        // labels appear only for episodes.
        assertEquals(Arrays.asList("Star or unstar", "Mark read or unread", "Delete"), longPress(list, 1));
        choose("Star or unstar");
        waitFor(() -> stored("Story 1").getIsStar() && !stored("Story 1").getIsRead());
        longPress(list, 1);
        choose("Mark read or unread");
        // The tab title counts unread items. With Story 0 unread and Story 1 read, that gives News
        // (1).
        waitFor(() -> stored("Story 1").getIsRead() && "News (1)".equals(activity.tabLayout.getTabAt(0).getText().toString()));

        // The enclosure fields are set only on the adapter's in-memory item, and togglePlayed
        // writes the outcome to the database.
        FeedItem item = list.adapter.getItem(1);
        item.setEnclosureLink("http://localhost/1.mp3");
        item.setEnclosureDuration(300);
        item.setEnclosureCurrentPosition(120);
        // With a duration of 300, marking played stores position 300, the full length. The next
        // toggle stores 0 and leaves the item unread.
        list.togglePlayed(1);
        waitFor(() -> Integer.valueOf(300).equals(stored("Story 1").getEnclosureCurrentPosition()));
        list.togglePlayed(1);
        waitFor(() -> Integer.valueOf(0).equals(stored("Story 1").getEnclosureCurrentPosition()));
        assertFalse(stored("Story 1").getIsRead());
        // Without a duration, played is stored as position 1 and also marks the item read.
        // Toggling back stores 0 and clears read.
        item.setEnclosureDuration(null);
        list.togglePlayed(1);
        waitFor(() -> Integer.valueOf(1).equals(stored("Story 1").getEnclosureCurrentPosition()) && stored("Story 1").getIsRead());
        list.togglePlayed(1);
        waitFor(() -> Integer.valueOf(0).equals(stored("Story 1").getEnclosureCurrentPosition()) && !stored("Story 1").getIsRead());
    }

    @Test
    public void deleteThenUndoAndDeleteReadKeepsStarredAndUnread() throws Exception {
        // Story 0 is read, Story 1 is read and starred, and Stories 2 and 3 are unread. Position 1
        // shows Story 3.
        addItems(1L, "Story", 4);
        appContext.database.updateRead(stored("Story 0"), true);
        appContext.database.updateRead(stored("Story 1"), true);
        appContext.database.updateStar(stored("Story 1").getFeedItemId(), true);
        MainActivity activity = openModuleTab("News");
        FeedItemListFragment list = homeList(activity, "Feed");
        longPress(list, 1);
        choose("Delete");
        // The row leaving the list and the deleted flag are both polled, since neither is expected
        // to have happened when choose returns.
        waitFor(() -> !titles(list).contains("Story 3"));
        waitFor(() -> stored("Story 3").getIsDeleted());
        // The snackbar message counts one deleted item. Undo restores both the row and the stored
        // flag.
        undo(activity, "1 deleted");
        waitFor(() -> titles(list).contains("Story 3"));
        assertFalse(stored("Story 3").getIsDeleted());

        // Hiding read leaves Story 3 and Story 2. Delete-all-read then deletes only Story 0: it
        // keeps the starred Story 1 and the unread items, so the visible list does not change.
        shadowOf(activity).clickMenuItem(R.id.menu_hide_read);
        waitFor(() -> titles(list).equals(Arrays.asList("Story 3", "Story 2")));
        shadowOf(activity).clickMenuItem(R.id.menu_deleteallread);
        confirm();
        waitFor(() -> stored("Story 0").getIsDeleted());
        assertFalse(stored("Story 1").getIsDeleted() || stored("Story 2").getIsDeleted());
        assertEquals(Arrays.asList("Story 3", "Story 2"), titles(list));
    }

    @Test
    public void hideReadThenShowReadThroughTheMenu() throws Exception {
        addItems(1L, "Story", 2);
        appContext.database.updateRead(stored("Story 0"), true);
        MainActivity activity = openModuleTab("News");
        FeedItemListFragment list = homeList(activity, "Feed");
        shadowOf(activity).clickMenuItem(R.id.menu_hide_read);
        waitFor(() -> titles(list).equals(Arrays.asList("Story 1")));
        shadowOf(activity).clickMenuItem(R.id.menu_show_read);
        waitFor(() -> titles(list).equals(Arrays.asList("Story 1", "Story 0")));
    }

    @Test
    public void goToChannelOpensTheItemsModuleOnTheBackStack() throws Exception {
        // Story 0 goes to feed 1 and Episode 0 to feed 2. The grouped list is expected to show
        // Episode 0, added last, at position 1.
        addItems(1L, "Story", 1);
        addItems(2L, "Episode", 1);
        MainActivity activity = openModuleTab("Everything");
        FeedItemListFragment everything = homeList(activity, "FeedGroup");
        assertEquals("Episode 0", everything.adapter.getItem(1).getTitle());
        longPress(everything, 1);
        // Go to channel puts the episode's own module list in the main content frame on the back
        // stack. The channel list holds only that feed's episode.
        choose("Go to channel");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof FeedItemListFragment);
        FeedItemListFragment channel = loaded((FeedItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame));
        assertEquals(Arrays.asList("Episode 0"), titles(channel));
        longPress(channel, 1);
        choose("Star or unstar");
        waitFor(() -> stored("Episode 0").getIsStar());
        // After back, the tab pager returns. The group list must reflect the star set in the
        // channel view, both in the adapter's item and as the star mark in the row.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof HomeTabPagerTabFragment);
        FeedItemListFragment back = homeList(activity, "FeedGroup");
        waitFor(() -> back.adapter.getItem(1).getIsStar() && texts(back.getView()).contains("★"));
    }

    @Test
    public void deleteAllKeepsTheStarredItemAndUndoRestoresTheOthers() throws Exception {
        addItems(1L, "Story", 3);
        appContext.database.updateStar(stored("Story 1").getFeedItemId(), true);
        MainActivity activity = openModuleTab("News");
        FeedItemListFragment list = homeList(activity, "Feed");
        shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
        confirm();
        waitFor(() -> titles(list).equals(Arrays.asList("Story 1")));
        undo(activity, "2 deleted");
        waitFor(() -> titles(list).equals(Arrays.asList("Story 2", "Story 1", "Story 0")));
    }

    @Test
    public void markAllReadMarksTheItemsOfAQueryModuleAGroupAndAllItems() throws Exception {
        // Two stories and one episode, all unread, so the Unread module's query list shows three
        // rows.
        addItems(1L, "Story", 2);
        addItems(2L, "Episode", 1);
        MainActivity activity = openModuleTab("Unread");
        FeedItemListFragment list = homeList(activity, "FeedQuery");
        assertEquals(3, titles(list).size());
        // Mark all read asks first, and the positive button confirms. The database check counts
        // unread items across all feeds, not just the rows shown.
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> titles(list).isEmpty());
        assertEquals(0, appContext.database.getFeedItemsWhere("IsRead = 0", null, 50, 0).size());

        // Fresh unread items in both feeds test the group tab at index 2, then the all-items view,
        // each expected to leave no unread item anywhere.
        addItems(1L, "Late", 1);
        addItems(2L, "Later", 1);
        activity.tabLayout.getTabAt(2).select();
        homeList(activity, "FeedGroup");
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> appContext.database.getFeedItemsWhere("IsRead = 0", null, 50, 0).isEmpty());

        addItems(1L, "Last", 1);
        allItems(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> appContext.database.getFeedItemsWhere("IsRead = 0", null, 50, 0).isEmpty());
    }

    @Test
    public void sortOrderAndLayoutChangeTheList() throws Exception {
        addItems(1L, "Story", 3);
        MainActivity activity = openModuleTab("News");
        FeedItemListFragment list = homeList(activity, "Feed");
        // The second sort entry lists the oldest first and stores sort order 1. The wait also
        // requires an adapter, because the list is rebuilt after the choice.
        shadowOf(activity).clickMenuItem(R.id.menu_sortby);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        waitFor(() -> list.adapter != null && titles(list).equals(Arrays.asList("Story 0", "Story 1", "Story 2")));
        assertEquals(1, appContext.settings.getSortOrder());

        // The looper is idled so that the layout dialog shows, and again so that the choice is
        // applied. The third entry switches to a three-span grid and stores GRID as module 1's
        // layout.
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = list.getView().findViewById(R.id.feeditem_recycler);
        assertEquals(3, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        assertEquals("GRID", appContext.database.getModule(1).getLayout());
    }

    @Test
    public void unsubscribeRemovesTheModuleAndItsFeeds() throws Exception {
        addItems(1L, "Story", 1);
        MainActivity activity = openModuleTab("News");
        homeList(activity, "Feed");
        // Unsubscribe asks through a SweetAlertDialog. Once it is confirmed, module 1 and its
        // items are gone and one feed is left.
        shadowOf(activity).clickMenuItem(R.id.menu_unsubscribe);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        confirm();
        waitFor(() -> appContext.database.getModule(1) == null && appContext.database.getAllFeedItems(50, 0).isEmpty());
        assertEquals(1, appContext.database.getFeeds().size());
    }

    /** The Podcasts list showing an episode whose enclosure is the address, on a network that downloads. */
    private FeedItemListFragment episodeList(String url) throws InterruptedException {
        TestSupport.validateNetwork();
        FeedItem episode = new FeedItem();
        episode.setFeed(appContext.database.getFeeds().get(1));
        episode.setGuid("episode");
        episode.setTitle("Episode");
        episode.setEnclosureLink(url);
        appContext.database.addFeedItems(Arrays.asList(episode));
        return homeList(openModuleTab("Podcasts"), "Media");
    }

    @Test
    public void aFailedDownloadResumedOnceServedEndsDownloaded() throws Exception {
        // Nothing is served at /0.mp3 yet, so the first download fails. start(0) picks a free port
        // and returns it for the address.
        FeedServer server = new FeedServer();
        String url = "http://localhost:" + server.start(0) + "/0.mp3";
        try {
            FeedItemListFragment list = episodeList(url);
            // With no minimum retries, the failure is reported at once instead of after repeated
            // attempts.
            ExoDownLoadManger.getSingle().downloadManager.setMinRetryCount(0);
            longPress(list, 1);
            choose("Download");
            waitFor(() -> list.adapter.getItem(1).DownloadState == Download.STATE_FAILED);
            // Serving 1024 bytes now lets a resumed download finish. A failed download's sheet
            // offers resume and delete in place of Download.
            server.put("/0.mp3", new byte[1024]);
            assertEquals(Arrays.asList("Star or unstar", "Mark read or unread", "Mark played or not played", "Resume download", "Delete download"),
                    longPress(list, 1));
            choose("Resume download");
            waitFor(() -> list.adapter.getItem(1).DownloadState == Download.STATE_COMPLETED && texts(list.getView()).contains("Downloaded"));

            // A story is added so that the Downloads tab at index 5 has something to filter out;
            // only the downloaded Episode may appear there.
            addItems(1L, "Story", 1);
            MainActivity activity = (MainActivity) list.getActivity();
            activity.tabLayout.getTabAt(5).select();
            assertEquals(Arrays.asList("Episode"), titles(homeList(activity, "Download")));
        } finally {
            // Runs even when an assertion fails, so the server is not left running into later
            // tests.
            server.stop();
        }
    }

    @Test
    public void aPausedDownloadResumesToTheEnd() throws Exception {
        // FeedServer answers at once; this server holds its answer until released, so the download can be paused.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system choose. The handler announces 2048 bytes, sends 1024, and then
        // blocks on the latch for up to 20 seconds before sending the rest, which keeps the
        // download in progress long enough to pause it.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2048);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                release.await(20, TimeUnit.SECONDS);
                out.write(new byte[1024]);
            } catch (Exception ex) {
                exchange.close();
            }
        });
        server.start();
        try {
            FeedItemListFragment list = episodeList("http://localhost:" + server.getAddress().getPort() + "/0.mp3");
            longPress(list, 1);
            choose("Download");
            // The sheet offers Pause only while the download is running. The latch is released
            // only after STOPPED is seen, so that Resume can fetch the remaining bytes.
            waitFor(() -> list.adapter.getItem(1).DownloadState == Download.STATE_DOWNLOADING);
            assertTrue(longPress(list, 1).contains("Pause download"));
            choose("Pause download");
            waitFor(() -> list.adapter.getItem(1).DownloadState == Download.STATE_STOPPED);
            release.countDown();
            assertTrue(longPress(list, 1).contains("Resume download"));
            choose("Resume download");
            waitFor(() -> list.adapter.getItem(1).DownloadState == Download.STATE_COMPLETED && texts(list.getView()).contains("Downloaded"));
        } finally {
            // stop(0) closes the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void theItemSheetOffersTheDownloadActionsOfItsState() throws Exception {
        FeedServer server = new FeedServer();
        // The content is in place before the first request, so a fresh item's sheet offers
        // Download, and the download completes without failing.
        server.put("/0.mp3", new byte[1024]);
        String url = "http://localhost:" + server.start(0) + "/0.mp3";
        try {
            FeedItemListFragment list = episodeList(url);
            assertEquals(Arrays.asList("Star or unstar", "Mark read or unread", "Mark played or not played", "Download"), longPress(list, 1));
            choose("Download");
            waitFor(() -> list.adapter.getItem(1).DownloadState == Download.STATE_COMPLETED && texts(list.getView()).contains("Downloaded"));
            // A completed download's sheet swaps Download for Delete download.
            assertEquals(Arrays.asList("Star or unstar", "Mark read or unread", "Mark played or not played", "Delete download"), longPress(list, 1));
            choose("Delete download");
            // Deleting sets the adapter item's state to -1 and leaves no tracker entry for the
            // address.
            waitFor(() -> list.adapter.getItem(1).DownloadState == -1);
            assertNull(ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(url));
        } finally {
            server.stop();
        }
    }
}
