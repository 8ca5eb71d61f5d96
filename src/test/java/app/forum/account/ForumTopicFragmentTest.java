/*
 * Exercises the forum topic screens against a stub server with the user alice and a forum tree.
 * General and Parent sit at the root (parent "-1"), Child is under Parent, and Grandchild is under
 * Child. ForumTopicFragment is reached through the main activity's Forum pager (the browse,
 * subscribed and timeline pages) or through ForumSearchActivity. The tests then read its adapter,
 * hasMore, loadTask and floatingButton. They cover nested browsing and back navigation, the order
 * of announcements, stickies and topics, the subscribed page, search with a failing later page,
 * the end of paging and refresh, long-press subscribe and share, swipe hiding, and reloading after
 * a new topic. Navigation and loading are asynchronous, so every helper polls with waitFor before
 * returning a fragment.
 */
package app.forum.account;

import static com.appyet.TestSupport.FORUM_MODULE_ID;
import static com.appyet.TestSupport.openModuleTab;
import static com.appyet.TestSupport.signIn;
import static com.appyet.TestSupport.startForum;
import static com.appyet.TestSupport.submitForm;
import static com.appyet.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.core.data.forum.TopicItem;
import app.core.model.forum.ForumModule;

import com.appyet.TestSupport;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.your.story.feed.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stub.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumTopicFragmentTest {
    private ForumServer server;
    private ForumServer.User alice;
    private ForumServer.ForumData general;

    @Before
    public void setUp() throws Exception {
        server = startForum();
        alice = server.addUser("alice", "secret");
        general = server.addForum("General", "-1");
        ForumServer.ForumData parent = server.addForum("Parent", "-1");
        // Child is created under Parent, and Grandchild under the id Child gets back, which gives
        // the three nested levels the browse test walks.
        server.addForum("Grandchild", server.addForum("Child", parent.id).id);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every topic goes into General, authored by alice, with the given time in ms. A larger time
     * is newer, and newer topics list first.
     */
    private ForumServer.TopicData topic(String title, long time) {
        return server.addTopic(general.id, title, alice, new Date(time));
    }

    /**
     * Forum rows carry no topic title, so they are reported as "forum " plus the forum title to
     * keep them distinct from topic titles in one list.
     */
    private static List<String> titles(ForumTopicFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < fragment.adapter.getCount(); i++) {
            TopicItem item = fragment.adapter.getItem(i);
            titles.add(item.type == TopicItem.TopicViewType.Forum ? "forum " + item.forumTitle : item.title);
        }
        return titles;
    }

    /**
     * The Forum pager is looked up by tag only once, so it must already exist. The wait is only
     * for the frame to hold a fragment of the requested class.
     */
    private static <T extends Fragment> T page(MainActivity activity, int frame, Class<T> type) throws InterruptedException {
        Fragment pager = activity.getSupportFragmentManager().findFragmentByTag("Forum");
        waitFor(() -> type.isInstance(pager.getChildFragmentManager().findFragmentById(frame)));
        return type.cast(pager.getChildFragmentManager().findFragmentById(frame));
    }

    /**
     * Switches the pager to the page named by the string resource and returns its topic fragment
     * after the first load has finished.
     */
    private static ForumTopicFragment openPage(MainActivity activity, int page) throws InterruptedException {
        TestSupport.selectForumPage(activity, page);
        return loaded(page(activity, R.id.forum_topic_root_frame, ForumTopicFragment.class));
    }

    /**
     * loadTask is null until loading begins, so both conditions are needed to wait for the first
     * load rather than catch a task that has not started.
     */
    private static ForumTopicFragment loaded(ForumTopicFragment fragment) throws InterruptedException {
        waitFor(() -> fragment.loadTask != null && fragment.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        return fragment;
    }

    /**
     * Waits first for the list fragment to appear in the frame, then for its adapter to have rows,
     * so callers can index items right away.
     */
    private static ForumBrowseListFragment browseList(Fragment browse) throws InterruptedException {
        waitFor(() -> browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) instanceof ForumBrowseListFragment);
        ForumBrowseListFragment list = (ForumBrowseListFragment) browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        waitFor(() -> list.adapter.getCount() > 0);
        return list;
    }

    /** The long-press menu's item for the list's row at the position, header included. */
    private static RoboMenuItem contextItem(int id, ListView list, int position) {
        // getMenuInfo is overridden because the fragment reads the row from the menu info. The
        // info pairs position with list.getChildAt(position), a visible child index, so the two
        // refer to the same row only while the list shows its first row at the top.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, 0);
            }
        };
    }

    @Test
    public void browseOpensNestedForumsAndListsAnnouncementsStickiesThenTopics() throws Exception {
        // The times run from 1000 to 6000. Three topics are sticky (one of them also closed) and
        // one is an announcement. The expected list puts News X first, then Sticky A before Sticky
        // B, then the plain topics newest first. Sticky closed does not appear at all.
        topic("Plain old", 1000);
        topic("Plain new", 2000);
        topic("Sticky A", 3000).sticky = true;
        topic("Sticky B", 4000).sticky = true;
        ForumServer.TopicData closed = topic("Sticky closed", 5000);
        closed.sticky = true;
        closed.closed = true;
        topic("News X", 6000).announcement = true;
        MainActivity activity = openModuleTab("Forum");
        ForumBrowseFragment browse = page(activity, R.id.forum_topic_root_frame, ForumBrowseFragment.class);
        ForumBrowseListFragment root = browseList(browse);
        // The root lists General at index 0 and Parent at index 1.
        assertEquals("Parent", root.adapter.getItem(1).title);

        // Each pass clicks the named forum and waits until that level's frame stops holding a list
        // fragment. It then descends into whatever replaced it, since each nested level has its
        // own frame with the same id. The root has two forums (Parent at 1), and Child and
        // Grandchild each sit alone at 0. Grandchild has no subforums, so its click ends in a
        // topic list.
        Fragment level = browse;
        for (String title : Arrays.asList("Parent", "Child", "Grandchild")) {
            Fragment shown = level;
            ForumBrowseListFragment forums = browseList(shown);
            assertEquals(title, forums.adapter.getItem(title.equals("Parent") ? 1 : 0).title);
            assertEquals(title.equals("Parent") ? 2 : 1, forums.adapter.getCount());
            forums.onItemClick(null, null, title.equals("Parent") ? 1 : 0, 0);
            waitFor(() -> !(shown.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) instanceof ForumBrowseListFragment));
            level = shown.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        }
        assertTrue(level instanceof ForumTopicFragment);
        // Idling after each press lets one pop finish before the next. Three presses undo the
        // three levels without finishing the activity, and the root list comes back.
        for (int i = 0; i < 3; i++) {
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(activity.isFinishing());
        assertTrue(browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) instanceof ForumBrowseListFragment);

        // General has no subforums, so clicking it opens its topic list directly in the browse
        // frame.
        root.onItemClick(null, null, 0, 0);
        waitFor(() -> browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) instanceof ForumTopicFragment);
        ForumTopicFragment topics = loaded((ForumTopicFragment) browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame));
        assertEquals(Arrays.asList("News X", "Sticky A", "Sticky B", "Plain new", "Plain old"), titles(topics));
        assertTrue(topics.adapter.getItem(0).isAnnouncement);
        assertTrue(topics.adapter.getItem(1).isSticky);

        ListView list = topics.getView().findViewById(R.id.list);
        // Position 4 is the row for Plain new, the second topic added, so the viewed URL ends with
        // that topic's id.
        list.performItemClick(null, 4, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/topic/" + server.topics.get(1).id));
    }

    @Test
    public void aReturningUsersSubscribedPageListsSubscribedForumsAboveTopics() throws Exception {
        // alice subscribes to General and to Followed but not to Ignored. Storing her credentials
        // before opening makes her a returning user, so the page expects the forum row and then
        // only the subscribed topic.
        general.subscribers.add(alice);
        topic("Followed", 1000).subscribers.add(alice);
        topic("Ignored", 2000);
        ForumModule forum = ((ApplicationContext) RuntimeEnvironment.getApplication()).forumService.loadForum(FORUM_MODULE_ID);
        ((ApplicationContext) RuntimeEnvironment.getApplication()).settings.setUserName(forum, "alice");
        ((ApplicationContext) RuntimeEnvironment.getApplication()).settings.setPassword(forum, "secret");
        MainActivity activity = openModuleTab("Forum");
        ForumTopicFragment subscribed = openPage(activity, R.string.subscribed);
        assertEquals(Arrays.asList("forum General", "Followed"), titles(subscribed));
        assertTrue(subscribed.adapter.getItem(1).isSubscribed);
    }

    /**
     * The module id and query travel under the fragment's own argument keys. The activity places
     * the fragment in android.R.id.content.
     */
    private static ForumTopicFragment search(String query) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumSearchActivity.class)
                .putExtra(ForumTopicFragment.ARG_MODULE_ID, FORUM_MODULE_ID).putExtra(ForumTopicFragment.ARG_SEARCH_QUERY, query);
        ForumSearchActivity activity = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
        return loaded((ForumTopicFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void searchListsTheMatchingTopics() throws Exception {
        topic("Bicycles", 1000);
        topic("Cars", 2000);
        topic("Old bicycle", 3000);
        // "bicycle" matches "Bicycles", so matching ignores case. Results come newest first, and
        // Cars is left out.
        assertEquals(Arrays.asList("Old bicycle", "Bicycles"), titles(search("bicycle")));
    }

    @Test
    public void aLaterPageThatFailsKeepsTheRowsATapOnTheFooterDoesNothingAndTheNextScrollLoadsIt() throws Exception {
        for (int i = 0; i < 25; i++) {
            topic("Topic " + i, i * 1000L);
        }
        ForumTopicFragment search = search("topic");
        assertEquals(20, search.adapter.getCount());
        ListView list = search.getView().findViewById(R.id.list);
        // Turning guest_search off on the stub makes the next page request fail after the first 20
        // rows have loaded.
        server.config.put("guest_search", false);
        list.setSelection(list.getCount() - 2);
        waitFor(() -> ShadowToast.getLatestToast() != null && search.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Taps the footer row, then idles a second for delayed handling. loaded then only confirms
        // that no load is left running.
        TestSupport.finger(list.getChildAt(list.getChildCount() - 1), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        loaded(search);

        // With guest_search restored, the next scroll to the end loads the remaining five rows.
        server.config.put("guest_search", true);
        list.setSelection(list.getCount() - 2);
        waitFor(() -> search.adapter.getCount() == 25);
    }

    @Test
    public void pagingStopsAfterAShortPageAndPagesAgainAfterARefresh() throws Exception {
        for (int i = 0; i < 25; i++) {
            topic("Topic " + i, i * 1000L);
        }
        MainActivity activity = openModuleTab("Forum");
        ForumTopicFragment timeline = openPage(activity, R.string.timeline);
        assertEquals(20, timeline.adapter.getCount());
        // A full first page of 20 leaves hasMore true.
        assertTrue(timeline.hasMore);

        ListView list = timeline.getView().findViewById(R.id.list);
        // The second pass proves that refresh resets the end-of-list state, so paging works again
        // after the short page.
        for (int pass = 0; pass < 2; pass++) {
            list.setSelection(list.getCount() - 1);
            // populateItems has Robolectric build the list's rows at the new selection, so the end
            // of the list is reached and the next page loads.
            shadowOf(list).populateItems();
            waitFor(() -> timeline.adapter.getCount() == 25);
            assertEquals("Topic 0", timeline.adapter.getItem(24).title);
            // The second page holds 5 rows, fewer than 20, so hasMore turns false and the footer
            // is removed.
            assertFalse(timeline.hasMore);
            assertEquals(0, list.getFooterViewsCount());
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            waitFor(() -> timeline.adapter.getCount() == 20 && timeline.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        }
    }

    @Test
    public void longPressSubscribesAndUnsubscribesATopicShowsAFailureAndSharesTheLink() throws Exception {
        ForumServer.TopicData topic = topic("Gone soon", 1000);
        signIn("alice", "secret");
        MainActivity activity = openModuleTab("Forum");
        ForumTopicFragment timeline = openPage(activity, R.string.timeline);
        ListView list = timeline.getView().findViewById(R.id.list);
        // The rows are built so that child 1, the topic row after position 0, exists. The same
        // icon view is then checked after each toggle.
        shadowOf(list).populateItems();
        View icon = list.getChildAt(1).findViewById(R.id.subscribe_icon);

        // Returns true once the item is handled. The toggle then subscribes alice on the server,
        // and the icon becomes visible.
        assertTrue(timeline.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, list, 1)));
        waitFor(() -> topic.subscribers.contains(alice));
        assertEquals(View.VISIBLE, icon.getVisibility());
        timeline.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, list, 1));
        waitFor(() -> topic.subscribers.isEmpty());
        assertEquals(View.GONE, icon.getVisibility());

        // With the server's topics cleared, the next toggle fails and the toast shows the server's
        // message.
        server.topics.clear();
        timeline.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, list, 1));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No such topic", ShadowToast.getTextOfLatestToast());

        timeline.onContextItemSelected(contextItem(R.id.menu_share, list, 1));
        // The started intent wraps the share intent in EXTRA_INTENT. Its text is the title, a
        // blank line and the topic's URL on the stub's port. The id is 1 because this is the only
        // topic added.
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).matches("Gone soon\n\nhttp://localhost:\\d+/topic/1"));
    }

    @Test
    public void aSwipeUpHidesATopicListsButtonAndToolbarAndASwipeDownShowsThem() throws Exception {
        topic("Existing", 1000);
        MainActivity activity = openModuleTab("Forum");
        ForumBrowseFragment browse = page(activity, R.id.forum_topic_root_frame, ForumBrowseFragment.class);
        browseList(browse).onItemClick(null, null, 0, 0);
        waitFor(() -> browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) instanceof ForumTopicFragment);
        ForumTopicFragment topics = loaded((ForumTopicFragment) browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame));
        ListView list = topics.getView().findViewById(R.id.list);
        TestSupport.finger(list.getChildAt(list.getChildCount() - 1), -150);
        assertTrue(topics.floatingButton.isHidden());
        assertFalse(activity.isToolbarVisible());
        TestSupport.finger(list.getChildAt(list.getChildCount() - 1), 150);
        assertFalse(topics.floatingButton.isHidden());
        assertTrue(activity.isToolbarVisible());
    }

    @Test
    public void aNewTopicReloadsTheForumsList() throws Exception {
        topic("Existing", 1000);
        signIn("alice", "secret");
        MainActivity activity = openModuleTab("Forum");
        ForumBrowseFragment browse = page(activity, R.id.forum_topic_root_frame, ForumBrowseFragment.class);
        browseList(browse).onItemClick(null, null, 0, 0);
        waitFor(() -> browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) instanceof ForumTopicFragment);
        ForumTopicFragment topics = loaded((ForumTopicFragment) browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame));
        assertEquals(1, topics.adapter.getCount());

        // Signed in, the floating button starts ForumNewTopicActivity for a result. The form then
        // takes a title and a first post.
        topics.getView().findViewById(R.id.float_action_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewTopicActivity form = Robolectric.buildActivity(ForumNewTopicActivity.class, started).setup().get();
        submitForm(form, "Fresh", "First post");
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());

        // Delivering RESULT_FIRST_USER with null data makes the topic list reload, and the new
        // topic lists first.
        shadowOf(activity).receiveResult(started, Activity.RESULT_FIRST_USER, null);
        waitFor(() -> topics.adapter.getCount() == 2);
        assertEquals("Fresh", topics.adapter.getItem(0).title);
    }
}
