/*
 * Opens ForumConversationActivity directly with the forum module id against a stub server holding
 * alice, bob and carol. It then inspects the fragment's adapter and loadTask. The tests cover
 * paging in pages of 20, a failed later page that keeps its rows and can be retried, the footer
 * disappearing at the end, the item click and refresh, the empty view, the error toast, and
 * reloading after a new conversation. Signing in through TestSupport.signIn must happen before
 * open, because loading starts as soon as the activity is set up.
 */
package app.forum.account;

import static com.appyet.TestSupport.FORUM_MODULE_ID;
import static com.appyet.TestSupport.finger;
import static com.appyet.TestSupport.signIn;
import static com.appyet.TestSupport.startForum;
import static com.appyet.TestSupport.submitForm;
import static com.appyet.TestSupport.texts;
import static com.appyet.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.context.ApplicationContext;
import com.your.story.feed.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

import stub.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumConversationFragmentTest {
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
        server.stop();
    }

    private static ForumConversationActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumConversationActivity.class)
                .putExtra("ARG_MODULE_ID", FORUM_MODULE_ID);
        return Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
    }

    private static ListView list(ForumConversationActivity activity) {
        return activity.findViewById(R.id.list);
    }

    /**
     * The adapter is null until the first load completes. Counting that as zero lets waitFor poll
     * without failing.
     */
    private static int rows(ForumConversationActivity activity) {
        return activity.fragment.adapter == null ? 0 : activity.fragment.adapter.getCount();
    }

    @Test
    public void listsTwoPagesRetriesAFailedOneThenEndsAndShowsEmptyWithoutConversations() throws Exception {
        // Conversation i is dated i × 1,000,000 ms, so Topic 24 is newest. The first page of 20
        // starts with Topic 24, and the second page adds five more ending with Topic 0.
        for (int i = 0; i < 25; i++) {
            server.addConversation("Topic " + i, new Date(1_000_000L * i), bob, alice);
        }
        signIn("alice", "secret");
        ForumConversationActivity activity = open();
        waitFor(() -> rows(activity) == 20);
        assertEquals("Topic 24", activity.fragment.adapter.getItem(0).title);
        View first = activity.fragment.adapter.getView(0, null, list(activity));
        assertTrue(texts(first).containsAll(java.util.Arrays.asList("Topic 24", "bob")));

        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // Signing out through the service makes the next page request fail. A toast appears and
        // the list stays visible with its 20 rows.
        appContext.forumService.signOut(FORUM_MODULE_ID);
        // Selecting position 20, just past the loaded rows, is what asks for the next page.
        list(activity).setSelection(20);
        waitFor(() -> ShadowToast.getLatestToast() != null && activity.fragment.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(View.VISIBLE, list(activity).getVisibility());
        // Taps the last visible child with no movement, then lets the main looper run for a second
        // so any delayed touch handling fires, before waiting for whatever load that began.
        finger(list(activity).getChildAt(list(activity).getChildCount() - 1), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> activity.fragment.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // After signing in again, the same scroll retries the failed page and brings the count to
        // 25.
        signIn("alice", "secret");
        list(activity).setSelection(20);
        waitFor(() -> rows(activity) == 25);
        assertEquals("Topic 0", activity.fragment.adapter.getItem(24).title);
        // The second page holds only 5 rows, fewer than 20, so paging ends and the footer is
        // removed.
        assertEquals(0, list(activity).getFooterViewsCount());

        // The click stores conversation id 25 as selected in the session and starts an ACTION_VIEW
        // intent whose URL ends with that id.
        list(activity).performItemClick(null, 1, 0);
        assertEquals("25", appContext.forumSession.selectedConversation.id);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/conversation/25"));
        // Refresh reloads from the first page, so the count drops back to at least 20 and
        // scrolling pages up to 25 again.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> rows(activity) >= 20);
        list(activity).setSelection(20);
        waitFor(() -> rows(activity) == 25);

        // carol is in none of the conversations, so a fresh activity shows the empty view and
        // hides the list.
        signIn("carol", "secret");
        ForumConversationActivity empty = open();
        waitFor(() -> empty.fragment.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, list(empty).getVisibility());
    }

    @Test
    public void failedLoadShowsTheServersMessage() throws Exception {
        // Without signing in, the load fails with the server's message and the empty view is
        // shown.
        ForumConversationActivity activity = open();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void newConversationReloadsTheList() throws Exception {
        server.addConversation("Old", new Date(0), bob, alice);
        signIn("alice", "secret");
        ForumConversationActivity activity = open();
        waitFor(() -> rows(activity) == 1);

        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The form is requested with request code 8, and on success it finishes with result code
        // 1.
        assertEquals(8, request.requestCode);
        Intent started = request.intent;
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, started).setup().get();
        submitForm(form, "bob", "Hello", "How are you?");
        waitFor(form::isFinishing);
        assertEquals(1, shadowOf(form).getResultCode());

        // The result arrives with null data, so the result code alone must trigger a reload, which
        // then puts the new conversation first.
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(form).getResultCode(), null);
        waitFor(() -> rows(activity) == 2);
        assertEquals("Hello", activity.fragment.adapter.getItem(0).title);
    }
}
