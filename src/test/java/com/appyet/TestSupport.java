/*
 * Gives the Robolectric tests shared helpers: it starts a FeedServer or ForumServer on a free port
 * and writes its address into the "settings" preferences under a key built from a feed or module
 * id, stores feed items straight into the app database, and drives MainActivity to a module tab or
 * forum page. Background work is awaited by waitFor, which sleeps on the real clock and advances
 * the main looper in 10 ms steps, so tasks on other threads and main-thread work they post can
 * both finish. Helpers that touch views end by idling the main looper, so listeners and fragment
 * transactions have run before the test checks anything.
 */
package com.appyet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.feed.list.FeedItemListFragment;
import app.feed.list.ModulePagerFragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumFormActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;
import com.your.story.feed.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.feed.FeedServer;
import stub.forum.ForumServer;

/** What the tests share: the forum stand-in on this machine, waiting for background work, finding views. */
public final class TestSupport {
    /**
     * Module id used in the "ForumUrl" settings key and in every forum service call here;
     * startForum, signIn and the forum tests must all use this same id.
     */
    public static final long FORUM_MODULE_ID = 5;

    private TestSupport() {
    }

    /** An RSS document with an item a title, newest first, each dated a day before the one above it. */
    public static String rss(String... titles) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Daily</title>");
        for (int i = 0; i < titles.length; i++) {
            // Item i gets i in its link and enclosure path, its title as guid and day 28 - i of
            // November, so titles[0] is newest: rss("Two", "One") dates Two the 28th and One the
            // 27th. Titles go in unescaped, so they must hold no XML markup characters. Keep to 28
            // titles or fewer so the day stays positive; Locale.US keeps the two-digit day in
            // ASCII digits whatever the default locale.
            rss.append("<item><title>").append(titles[i]).append("</title><link>http://localhost/").append(i).append("</link>")
                    .append("<guid>").append(titles[i]).append("</guid><description>About ").append(titles[i]).append("</description>")
                    .append("<pubDate>").append(String.format(java.util.Locale.US, "%02d", 28 - i)).append(" Nov 2026 10:00:00 +0000</pubDate>")
                    .append("<enclosure url=\"http://localhost/").append(i).append(".mp3\" type=\"audio/mpeg\" length=\"1\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    /** Stores items of the feed, titled with the prefix and their number, item n dated n seconds after the epoch. */
    public static List<FeedItem> addItems(long feedId, String prefix, int count) {
        // Each item gets a fresh Feed carrying only the id. The guid has no space but the title
        // does, so prefix "a" and count 2 give guids a0 and a1, titles "a 0" and "a 1", dated 0
        // and 1000 ms.
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            FeedItem item = new FeedItem();
            Feed feed = new Feed();
            feed.setFeedId(feedId);
            item.setFeed(feed);
            item.setGuid(prefix + i);
            item.setTitle(prefix + " " + i);
            item.setLink("http://localhost/" + prefix + "/" + i);
            item.setPubDate(new java.util.Date(i * 1000L));
            items.add(item);
        }
        ((ApplicationContext) RuntimeEnvironment.getApplication()).database.addFeedItems(items);
        // Stored in one call. Adding the same items again stores none, as DatabaseTest checks, but
        // this method ignores that count and returns every item it built.
        return items;
    }

    /** Starts a feed server on a free port and points the feed's address setting at its path. */
    public static FeedServer serveFeed(long feedId, String path, String document) throws IOException {
        FeedServer server = new FeedServer();
        server.put(path, document);
        // Port 0 lets the system pick a free port, and the port returned goes into the address, so
        // the address always names the port actually bound.
        int port = server.start(0);
        // The key is "FeedUrl" plus the id, so feed 1 gives "FeedUrl1". commit() writes
        // synchronously, so a sync started right after reads the new address.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("FeedUrl" + feedId, "http://localhost:" + port + path).commit();
        return server;
    }

    /** The list that a feed module's home tab shows, once loaded. */
    public static FeedItemListFragment homeList(MainActivity activity, String type) throws InterruptedException {
        // Two levels must exist: the fragment tagged with type in the activity, then the page in
        // that fragment's child manager. Either may still be null while tabs are set up, so both
        // are checked. The lookup is repeated below because the lambda cannot hand out what it
        // found.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(type) != null
                && activity.getSupportFragmentManager().findFragmentByTag(type).getChildFragmentManager()
                .findFragmentById(R.id.home_tab_page_frame) != null);
        // The cast assumes the page in home_tab_page_frame is a FeedItemListFragment; any other
        // fragment there throws ClassCastException.
        FeedItemListFragment list = (FeedItemListFragment) activity.getSupportFragmentManager().findFragmentByTag(type)
                .getChildFragmentManager().findFragmentById(R.id.home_tab_page_frame);
        return loaded(list);
    }

    /** Shows the list of all items, a list without arguments, once loaded. */
    public static FeedItemListFragment allItems(MainActivity activity) throws InterruptedException {
        FeedItemListFragment all = new FeedItemListFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, all).commit();
        // commit() only schedules the transaction; idling the main looper runs it, so the fragment
        // exists and has started loading before loaded() polls its fields.
        shadowOf(Looper.getMainLooper()).idle();
        return loaded(all);
    }

    /** Waits for the list's reload to finish. */
    public static FeedItemListFragment loaded(FeedItemListFragment list) throws InterruptedException {
        // Both fields are needed: a null loadTask alone would also pass before any load had set an
        // adapter.
        waitFor(() -> list.adapter != null && list.loadTask == null);
        return list;
    }

    /** The titles of the module's items as the database lists them. */
    public static List<String> moduleTitles(long moduleId) {
        List<String> titles = new ArrayList<>();
        // Reads only the first page, 50 items from offset 0, in the order the database gives under
        // the current sort and hide-read settings, so a module with more items shows just 50.
        for (FeedItem item : ((ApplicationContext) RuntimeEnvironment.getApplication()).database.getModuleFeedItems(moduleId, 50, 0)) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /** The titles of the list's items, placeholders left out. */
    public static List<String> titles(FeedItemListFragment list) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : list.adapter.getItems()) {
            // Null entries in the adapter's list are skipped, so the result can be compared
            // directly with moduleTitles.
            if (item != null) titles.add(item.getTitle());
        }
        return titles;
    }

    /** Starts the stand-in forum on a free port and points the forum module's address setting at it. */
    public static ForumServer startForum() throws Exception {
        ForumServer server = new ForumServer();
        // The stored address ends in "/" and goes under "ForumUrl" plus FORUM_MODULE_ID. It is
        // committed synchronously before any forum call reads it.
        int port = server.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("ForumUrl" + FORUM_MODULE_ID, "http://localhost:" + port + "/").commit();
        return server;
    }

    /** Starts MainActivity and opens the module's tab. */
    public static MainActivity openModuleTab(String name) {
        // setupActivity takes the activity through create, start and resume, so the tab strip is
        // filled before it is read.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tabs are matched by the Module in each tab's tag, not by the tab text. Every tab
            // with that name is selected in turn, so with duplicates the last one wins, and a name
            // that matches nothing leaves the default tab.
            if (name.equals(((Module) tabs.getTabAt(i).getTag()).getName())) tabs.getTabAt(i).select();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Gives Robolectric's network the validated internet that a device has, as ExoPlayer's downloads require. */
    public static void validateNetwork() {
        // The capabilities are set on the active network and then passed to every registered
        // callback, so listeners that registered earlier also see them.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }
    }

    /** Selects the forum module's page, once the pager shows its first. */
    public static void selectForumPage(MainActivity activity, int page) throws InterruptedException {
        waitFor(() -> activity.findViewById(R.id.module_pager_tab) != null);
        TabLayout tabs = activity.findViewById(R.id.module_pager_tab);
        waitFor(() -> tabs.getSelectedTabPosition() == 0);
        // page is a value from ModulePagerFragment.PAGES, matched by value rather than used as a
        // tab index: R.string.account selects whichever tab sits at that entry's position. A value
        // not in PAGES selects nothing.
        for (int i = 0; i < ModulePagerFragment.PAGES.length; i++) {
            if (ModulePagerFragment.PAGES[i] == page) tabs.getTabAt(i).select();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock with the real one, until the condition holds, while background tasks work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1500 rounds of a 10 ms real sleep plus 10 ms of looper time, about 15 s in all,
        // with the condition checked before each round. The sleep lets background threads
        // progress, and idleFor runs main-looper tasks and delayed posts that fall due in that
        // span.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The condition is checked again after the loop, so one that became true in the last round
        // still passes; otherwise the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The texts of the visible TextViews under the view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree. A visible child of a visible parent
        // still counts when it is off screen or has zero size.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // TextView subclasses such as Button count as well. A view's own text is added before its
        // children's, giving depth-first document order.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The visible view under root whose text is the given one, or null. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares characters with the view's CharSequence, so styled text matches.
        // The first match in depth-first order wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Fills the form's fields and sends it. */
    public static void submitForm(ForumFormActivity form, String... values) {
        // Values fill fields by position. More values than fields throws
        // IndexOutOfBoundsException; with fewer, the remaining fields keep their text.
        for (int i = 0; i < values.length; i++) {
            form.fields.get(i).setText(values[i]);
        }
        // The send control is taken to be the last child of the first field's parent, so this only
        // works while the fields and button share that layout and the button is added last.
        ViewGroup layout = (ViewGroup) form.fields.get(0).getParent();
        layout.getChildAt(layout.getChildCount() - 1).performClick();
    }

    /** Signs in to the forum module as the user, as the account page does. */
    public static void signIn(String userName, String password) throws Exception {
        ApplicationContext appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The three calls run in order on the calling thread. A rejected login fails the test
        // before loadUser runs.
        appContext.forumService.loadForum(FORUM_MODULE_ID);
        assertTrue(appContext.forumService.login(userName, password).success);
        appContext.forumService.loadUser(FORUM_MODULE_ID);
    }

    /** A finger on the window: down at the view's centre, moved by dy in steps (none for a tap), then up. */
    public static void finger(View view, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Coordinates are window-relative: the view's location in the window plus half its size. A
        // 100x40 view at (0, 200) is touched at (50, 220). Events go to the root view, so normal
        // dispatch finds the target.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five MOVE events 10 ms apart, each a fifth further along: dy = 100 moves to y+20, y+40
        // and so on up to y+100. A dy of 0 skips them, making the gesture a tap.
        for (int i = 1; i <= 5 && dy != 0; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Idling runs the click or scroll handlers that the gesture posted before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the list row that shows the text. */
    public static void clickRow(View root, String text) {
        // Climbs from the matching text to the nearest ancestor with a click listener, so the
        // row's own listener fires. If the text is not shown, findText gives null and this throws;
        // it also fails with an exception when no ancestor has a listener.
        View view = findText(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }
}
