/*
 * Exercises the item list end to end: paging, grid spans, search results and suggestions, the
 * bottom bar reacting to drags, previews of feed addresses sent to the app, and refresh. Items are
 * seeded through the test helpers or served by a local feed server. The activity is opened on a
 * module tab, and each test reads titles from the adapter while polling until background loads
 * settle.
 */
package app.feed.list;

import static com.appyet.TestSupport.addItems;
import static com.appyet.TestSupport.allItems;
import static com.appyet.TestSupport.finger;
import static com.appyet.TestSupport.homeList;
import static com.appyet.TestSupport.loaded;
import static com.appyet.TestSupport.openModuleTab;
import static com.appyet.TestSupport.rss;
import static com.appyet.TestSupport.serveFeed;
import static com.appyet.TestSupport.titles;
import static com.appyet.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.helper.BackgroundTask;
import app.feed.list.adapter.FeedItemAdapter;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.your.story.feed.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

import stub.feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedItemListFragmentTest {
    /**
     * Looked up on each call because the helpers and tests using it are static or run after the
     * application exists.
     */
    private static ApplicationContext appContext() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    private static RecyclerView recycler(FeedItemListFragment list) {
        return list.getView().findViewById(R.id.feeditem_recycler);
    }

    @Test
    public void aModuleListsItsItemsAndPagesToTheEnd() throws Exception {
        // Sixty stories in feed 1 take two pages of 50. The three episodes belong to another
        // module and must not show in News.
        addItems(1L, "Story", 60);
        addItems(2L, "Episode", 3);
        MainActivity activity = openModuleTab("News");
        FeedItemListFragment list = homeList(activity, "Feed");
        // The first page holds the 50 newest, starting with Story 59. Position 0 has no item, and
        // position 2 is expected to be a placeholder view type.
        assertEquals(50, titles(list).size());
        assertEquals("Story 59", titles(list).get(0));
        assertNull(list.adapter.getItem(0));
        assertEquals(FeedItemAdapter.TYPE_PLACEHOLDER, list.adapter.getItemViewType(2));

        RecyclerView recycler = recycler(list);
        // Scrolling to the last row asks for the next page. The remaining 10 load, oldest last,
        // and endReached is set.
        recycler.scrollToPosition(list.adapter.getItemCount() - 1);
        waitFor(() -> titles(list).size() == 60 && list.endReached);
        assertEquals("Story 0", titles(list).get(59));

        // get(1) is the first real item, Story 59. A finger with zero travel acts as a tap, which
        // opens the item's link through an ACTION_VIEW intent.
        int position = list.adapter.getItems().indexOf(list.adapter.getItems().get(1));
        recycler.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        finger(recycler.findViewHolderForAdapterPosition(position).itemView, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/Story/59", view.getDataString());
    }

    @Test
    public void aGridModuleListsInThreeSpans() throws Exception {
        addItems(1L, "Story", 4);
        // The single newest item of module 1 is marked read, so the Unread query list shows the
        // other three.
        appContext().database.updateRead(appContext().database.getModuleFeedItems(1L, 1, 0).get(0), true);
        MainActivity activity = openModuleTab("Unread");
        FeedItemListFragment list = homeList(activity, "FeedQuery");
        assertEquals(Arrays.asList("Story 2", "Story 1", "Story 0"), titles(list));
        GridLayoutManager layout = (GridLayoutManager) recycler(list).getLayoutManager();
        assertEquals(3, layout.getSpanCount());
        // Position 0 spans all three columns, while an item row spans one.
        assertEquals(3, layout.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, layout.getSpanSizeLookup().getSpanSize(1));
    }

    @Test
    public void aSearchDialogsQueryShowsTheResultsOnTheBackStackAndSavesItAndAllItemsSearchToo() throws Exception {
        addItems(1L, "Story", 3);
        addItems(2L, "Episode", 3);
        // Built through a controller so that a search intent can be delivered to the running
        // instance with newIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        homeList(activity, "Feed");
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Episode"));
        shadowOf(Looper.getMainLooper()).idle();
        // The results replace the main content frame and take the query as title, while the home
        // tabs are hidden.
        FeedItemListFragment results = loaded((FeedItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame));
        assertEquals(Arrays.asList("Episode 2", "Episode 1", "Episode 0"), titles(results));
        assertEquals("Episode", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        // The search query was saved as a suggestion, so a suggestion lookup for Epi returns one
        // row.
        try (Cursor suggestions = activity.getContentResolver().query(
                Uri.parse("content://com.your.story.feed.suggestion.provider/search_suggest_query"), null, " ?", new String[] {"Epi"}, null)) {
            assertEquals(1, suggestions.getCount());
        }

        // Back pops the results and shows the tabs again. The Feed fragment still holds one child,
        // so the search added nothing there.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        assertEquals(1, activity.getSupportFragmentManager().findFragmentByTag("Feed").getChildFragmentManager().getFragments().size());

        // A query submitted from the all-items view opens its results the same way.
        allItems(activity).onQueryTextSubmit("Story");
        shadowOf(Looper.getMainLooper()).idle();
        results = loaded((FeedItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame));
        assertEquals(Arrays.asList("Story 2", "Story 1", "Story 0"), titles(results));
    }

    @Test
    public void aSwipeUpHidesTheBottomBarAndASwipeDownShowsIt() throws Exception {
        addItems(1L, "Story", 20);
        MainActivity activity = openModuleTab("News");
        FeedItemListFragment list = homeList(activity, "Feed");
        // A travel of -150 from the fourth visible row hides the bottom bar, and +150 from the
        // second row shows it again.
        finger(recycler(list).getChildAt(3), -150);
        assertEquals(View.GONE, activity.bottomBar.getVisibility());
        finger(recycler(list).getChildAt(1), 150);
        assertEquals(View.VISIBLE, activity.bottomBar.getVisibility());
    }

    @Test
    public void afterALayoutChangeTheNextPagesFollowTheRowsShown() throws Exception {
        // With 120 stories, two pages of 50 load before the layout change and the last 20 after
        // it.
        addItems(1L, "Story", 120);
        MainActivity activity = openModuleTab("News");
        FeedItemListFragment list = homeList(activity, "Feed");
        recycler(list).scrollToPosition(list.adapter.getItemCount() - 1);
        waitFor(() -> titles(list).size() == 100);
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        recycler(list).scrollToPosition(list.adapter.getItemCount() - 1);
        // Waiting for the load task to finish ensures no page is still pending. 120 distinct
        // titles mean the pages after the switch neither repeated nor skipped rows.
        waitFor(() -> list.endReached && list.loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED);
        assertEquals(120, new HashSet<>(titles(list)).size());
    }

    /** Starts MainActivity with a feed address sent to it; returns the preview it opens, loaded. */
    private static FeedItemListFragment preview(String link) throws Exception {
        // An ACTION_VIEW intent carrying the address starts the activity, which opens the preview
        // in the main content frame.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return loaded((FeedItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame));
    }

    @Test
    public void aFeedAddressSentToTheAppOpensAsAPreviewWithoutStoringIt() throws Exception {
        // An RSS 1.0 document in RDF form with one item, served at feed 9's address.
        String rdf = "<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" "
                + "xmlns=\"http://purl.org/rss/1.0/\"><channel><title>R</title></channel><item><title>Seen first</title>"
                + "<link>http://localhost/seen</link></item></rdf:RDF>";
        FeedServer server = serveFeed(9L, "/preview.rdf", rdf);
        try {
            String link = appContext().settings.getFeedUrl(9L, null);
            FeedItemListFragment preview = preview(link);
            MainActivity activity = (MainActivity) preview.getActivity();
            assertEquals(Arrays.asList("Seen first"), titles(preview));
            // The preview is titled with the address and stores nothing. Back returns to the tab
            // pager.
            assertEquals(link, activity.getSupportActionBar().getTitle().toString());
            assertEquals(0, appContext().database.getAllFeedItems(50, 0).size());
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof HomeTabPagerTabFragment);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPreviewOfAPageThatIsNoFeedShowsTheEmptyView() throws Exception {
        // A page that is not a feed yields no items, so the preview shows its empty view.
        FeedServer server = serveFeed(9L, "/page.html", "<html><body>No feed</body></html>");
        try {
            FeedItemListFragment preview = preview(appContext().settings.getFeedUrl(9L, null));
            assertEquals(View.VISIBLE, preview.getView().findViewById(R.id.empty).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void refreshSyncsTheModuleAndListsTheNewItem() throws Exception {
        // The server answers feed 1's address with one item. Before the refresh the list is empty
        // and shows the empty view.
        FeedServer server = serveFeed(1L, "/news.xml", rss("Breaking"));
        try {
            MainActivity activity = openModuleTab("News");
            FeedItemListFragment list = homeList(activity, "Feed");
            assertEquals(0, titles(list).size());
            assertEquals(View.VISIBLE, list.getView().findViewById(R.id.empty).getVisibility());
            // onRefresh syncs from the server. The new item appears, the tab counts it as unread,
            // and every stored item of module 1 is the served one.
            list.onRefresh();
            waitFor(() -> titles(list).contains("Breaking") && "News (1)".equals(activity.tabLayout.getTabAt(0).getText().toString()));
            for (FeedItem item : appContext().database.getModuleFeedItems(1L, 50, 0)) {
                assertEquals("Breaking", item.getTitle());
            }
            // Once items exist, the recycler is shown in place of the empty view.
            assertTrue(list.getView().findViewById(R.id.feeditem_recycler).getVisibility() == View.VISIBLE);
        } finally {
            server.stop();
        }
    }
}
