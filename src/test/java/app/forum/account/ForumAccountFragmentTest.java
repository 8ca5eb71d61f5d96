/*
 * Drives the forum account page under Robolectric against a stub forum server that starts with the
 * single user alice/secret. It checks the account card rows when signed out and signed in, the
 * sign-in and sign-up activities with their result hand-back, error toasts carrying the server's
 * own messages, and sign-out clearing stored state. Activities started for a result are built
 * separately with Robolectric. Their result is then delivered back to MainActivity with
 * receiveResult, which is what makes the account card refresh. Loading is asynchronous, so every
 * check polls with waitFor before reading views.
 */
package app.forum.account;

import static com.appyet.TestSupport.clickRow;
import static com.appyet.TestSupport.openModuleTab;
import static com.appyet.TestSupport.startForum;
import static com.appyet.TestSupport.texts;
import static com.appyet.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.core.model.forum.ForumModule;

import com.appyet.TestSupport;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.context.ApplicationContext;
import com.your.story.feed.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stub.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    private ForumServer server;
    private ApplicationContext appContext;

    @Before
    public void setUp() throws Exception {
        server = startForum();
        server.addUser("alice", "secret");
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits until the card exists and is visible, since it is filled in after the page loads.
     * texts then returns the card's texts in layout order, which is why the expected lists contain
     * empty strings between the row labels.
     */
    private static List<String> card(Activity activity, int id) throws InterruptedException {
        waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).getVisibility() == View.VISIBLE);
        return texts(activity.findViewById(id));
    }

    /**
     * Always submits the user name alice with the given password, then waits for either outcome:
     * the activity finishing on success, or a toast on failure. Callers tell the two apart with
     * isFinishing.
     */
    private ForumSignInActivity signIn(Intent intent, String password) throws InterruptedException {
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        TestSupport.submitForm(signIn, "alice", password);
        waitFor(() -> signIn.isFinishing() || ShadowToast.getLatestToast() != null);
        return signIn;
    }

    @Test
    public void accountPageSignedOutThenSignedIn() throws Exception {
        MainActivity activity = openModuleTab("Forum");
        TestSupport.selectForumPage(activity, R.string.account);
        // When signed out, the account card offers only Sign in and Sign up. The forum card shows
        // the same rows in either state.
        assertEquals(Arrays.asList("Account", "Sign in", "", "Sign up", ""), card(activity, R.id.card_account));
        assertEquals(Arrays.asList("Forum", "People", "", "Statistics", ""), card(activity, R.id.card_forum));

        clickRow(activity.findViewById(R.id.card_account), "Sign in");
        // The recorded intent is used twice: to build the sign-in activity, and later to deliver
        // its result back to the main activity.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ForumSignInActivity.class.getName(), started.getComponent().getClassName());
        ForumSignInActivity signIn = signIn(started, "secret");
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // A successful sign-in stores the user name in settings under the module loaded by id.
        ForumModule module = appContext.forumService.loadForum(TestSupport.FORUM_MODULE_ID);
        assertEquals("alice", appContext.settings.getUserName(module));

        // Robolectric does not deliver the result on its own. Once it is handed back, the page
        // redraws and the card lists alice with the signed-in rows.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
        waitFor(() -> activity.findViewById(R.id.card_account) != null && texts(activity.findViewById(R.id.card_account)).contains("alice"));
        assertEquals(Arrays.asList("alice", "Messages", "", "Conversations", "", "Profile", "", "Sign out", ""),
                card(activity, R.id.card_account));
    }

    @Test
    public void signUpWithATakenNameShowsTheServersMessageAndANewNameSignsIn() throws Exception {
        MainActivity activity = openModuleTab("Forum");
        TestSupport.selectForumPage(activity, R.string.account);
        // Called only to wait until the account card is shown, so that the Sign up row exists to
        // be clicked.
        card(activity, R.id.card_account);
        clickRow(activity.findViewById(R.id.card_account), "Sign up");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumSignUpActivity signUp = Robolectric.buildActivity(ForumSignUpActivity.class, started).setup().get();
        // alice already exists from setUp, so the server rejects the name, and the toast shows the
        // server's message verbatim.
        TestSupport.submitForm(signUp, "alice", "other");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("That user name is taken", ShadowToast.getTextOfLatestToast());
        // The same activity instance takes a second submission with a fresh name. Success finishes
        // it, and its result code and intent are forwarded unchanged.
        TestSupport.submitForm(signUp, "bob", "pass");
        waitFor(signUp::isFinishing);
        shadowOf(activity).receiveResult(started, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        waitFor(() -> activity.findViewById(R.id.card_account) != null && texts(activity.findViewById(R.id.card_account)).contains("bob"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStoresNothing() throws Exception {
        // Built directly, without the main activity, with the module id passed under
        // ARG_MODULE_ID.
        Intent intent = new Intent(appContext, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", TestSupport.FORUM_MODULE_ID);
        ForumSignInActivity signIn = signIn(intent, "wrong");
        // On a wrong password the activity stays open, the toast carries the server's message and
        // no user name is saved.
        assertFalse(signIn.isFinishing());
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertNull(appContext.settings.getUserName(appContext.forumService.loadForum(TestSupport.FORUM_MODULE_ID)));
    }

    @Test
    public void signOutClearsTheUserAndShowsTheModuleSignedOut() throws Exception {
        // Credentials are written to settings before the main activity opens, so the page starts
        // signed in without going through the sign-in activity.
        ForumModule module = appContext.forumService.loadForum(TestSupport.FORUM_MODULE_ID);
        appContext.settings.setUserName(module, "alice");
        appContext.settings.setPassword(module, "secret");
        MainActivity activity = openModuleTab("Forum");
        TestSupport.selectForumPage(activity, R.string.account);
        waitFor(() -> texts(activity.findViewById(R.id.card_account)).contains("Sign out"));

        // Sign out asks for confirmation in an AlertDialog. The card returns to Sign in only after
        // the positive button is clicked.
        clickRow(activity.findViewById(R.id.card_account), "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.findViewById(R.id.card_account) != null
                && texts(activity.findViewById(R.id.card_account)).contains("Sign in"));
        // Sign-out must clear three places: the stored user name, the session token, and the user
        // on a freshly loaded module.
        assertNull(appContext.settings.getUserName(module));
        assertNull(appContext.forumSession.token);
        assertNull(appContext.forumService.loadForum(TestSupport.FORUM_MODULE_ID).user);
    }
}
