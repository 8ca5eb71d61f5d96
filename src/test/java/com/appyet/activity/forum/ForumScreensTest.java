/*
 * Drives the forum module's account page into its Messages, People and Statistics screens and
 * checks each list against data seeded on a local ForumServer. Every test starts a fresh server
 * with alice, bob and carol. open() signs in as alice through the settings, clicks the labelled
 * row, checks that the started intent names the expected activity, and builds that activity from
 * the intent so its load runs as it would in the app.
 */
package com.appyet.activity.forum;

import static com.appyet.TestSupport.clickRow;
import static com.appyet.TestSupport.openModuleTab;
import static com.appyet.TestSupport.selectForumPage;
import static com.appyet.TestSupport.startForum;
import static com.appyet.TestSupport.texts;
import static com.appyet.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.core.model.forum.ForumModule;

import com.appyet.TestSupport;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.your.story.feed.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import stub.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {
    private ForumServer server;
    private ForumServer.User alice;
    private ForumServer.User bob;

    @Before
    public void setUp() throws Exception {
        server = startForum();
        alice = server.addUser("alice", "secret");
        bob = server.addUser("bob", "secret");
        server.addUser("carol", "secret");
    }

    @After
    public void tearDown() {
        // Stopping after each test frees the port; the next setUp starts a new server and stores
        // its new address.
        server.stop();
    }

    /** Opens the account page signed in as alice and starts the screen of the card row with the label. */
    private <T extends ForumListActivity<?>> T open(String label, Class<T> type) throws Exception {
        ApplicationContext appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        ForumModule module = appContext.forumService.loadForum(TestSupport.FORUM_MODULE_ID);
        // The credentials go into settings rather than into a direct login, so the account page
        // signs in by itself; the wait below holds until alice's name appears on its card.
        appContext.settings.setUserName(module, "alice");
        appContext.settings.setPassword(module, "secret");
        MainActivity main = openModuleTab("Forum");
        selectForumPage(main, R.string.account);
        waitFor(() -> main.findViewById(R.id.card_account) != null && texts(main.findViewById(R.id.card_account)).contains("alice"));
        clickRow(main.getWindow().getDecorView(), label);
        // Robolectric records the started intent instead of launching it, so the activity is built
        // from it by hand below.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Waits for the activity's own loadTask to reach FINISHED, so the adapter is filled before
        // any row is read.
        waitFor(() -> activity.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        return activity;
    }

    /**
     * Renders the row at index through the adapter, with no recycled view and no parent, and
     * returns its visible texts in view order; a statistics row gives its label, then its number.
     */
    private static List<String> row(Activity activity, int index) {
        ForumListActivity<?> list = (ForumListActivity<?>) activity;
        return texts(list.adapter.getView(index, null, null));
    }

    @Test
    public void messagesListsTheInbox() throws Exception {
        // Only the message sent to alice may appear; the one alice sent to bob checks that the
        // inbox is filtered by recipient.
        server.addMessage(bob, alice, "Hello", new Date(1795860000000L));
        server.addMessage(alice, bob, "Not mine", new Date());
        ForumMessageActivity messages = open("Messages", ForumMessageActivity.class);
        assertEquals(1, messages.adapter.getCount());
        assertEquals("Hello", row(messages, 0).get(0));
        // The second text starts with the sender and " · "; the date after it is not checked.
        assertEquals(true, row(messages, 0).get(1).startsWith("bob · "));
    }

    /**
     * bob logs in straight through the module's api, so with alice signed in by open() exactly two
     * users are online, and carol, who never logs in, is left out.
     */
    @Test
    public void peopleListsWhoIsOnline() throws Exception {
        ((ApplicationContext) RuntimeEnvironment.getApplication()).forumService.loadForum(TestSupport.FORUM_MODULE_ID)
                .api.call("login", "bob", "secret");
        ForumPeopleActivity people = open("People", ForumPeopleActivity.class);
        // Compared as sets because the test does not fix the order of online users.
        assertEquals(2, people.adapter.getCount());
        assertEquals(new HashSet<>(Arrays.asList("alice", "bob")),
                new HashSet<>(Arrays.asList(people.adapter.getItem(0).userName, people.adapter.getItem(1).userName)));
    }

    @Test
    public void statisticsShowsTheTotals() throws Exception {
        // One topic whose replies is then set to 2, so Posts expects 3: the opening post plus two
        // replies. Members counts all three added users, and Online now counts only alice.
        server.addTopic(server.addForum("General", "-1").id, "Hi", alice, new Date()).replies = 2;
        ForumStatisticsActivity statistics = open("Statistics", ForumStatisticsActivity.class);
        assertEquals(Arrays.asList("Topics", "1"), row(statistics, 0));
        assertEquals(Arrays.asList("Posts", "3"), row(statistics, 1));
        assertEquals(Arrays.asList("Members", "3"), row(statistics, 2));
        assertEquals(Arrays.asList("Online now", "1"), row(statistics, 3));
    }
}
