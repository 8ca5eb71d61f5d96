/*
 * Builds topic-list fragments from the launch intent's extras plus a display mode. Subclasses lay
 * out other pages through showPages and addPage. A chosen topic is opened through openTopic, which
 * reads the topic from the shared forum session and sends its link to a view intent.
 */
package com.appyet.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.core.api.ForumApi;
import app.core.constant.Constants.TopicDisplayMode;
import app.core.data.forum.TopicItem;
import app.forum.account.ForumTopicFragment;

import com.appyet.context.ApplicationContext;

/** The topics that match ARG_SEARCH_QUERY; a chosen topic opens its link. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments are added only on a first start, because after recreation the fragment manager
        // restores them.
        showPages(savedInstanceState == null);
    }

    /** Sets the screen up; add: its topic lists are new. */
    protected void showPages(boolean add) {
        setTitle(getIntent().getStringExtra(ForumTopicFragment.ARG_SEARCH_QUERY));
        if (add) addPage(android.R.id.content, TopicDisplayMode.Search);
    }

    /** Adds a topic list in the mode, with this screen's arguments. */
    protected void addPage(int frameId, TopicDisplayMode mode) {
        // Copies the extras, so the mode added to one page's arguments reaches neither the intent
        // nor other pages.
        Bundle args = new Bundle(getIntent().getExtras());
        args.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE, mode);
        ForumTopicFragment fragment = new ForumTopicFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(frameId, fragment).commit();
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // The ids passed in are not used; openTopic reads the topic from the session.
        openTopic(this, moduleId);
    }

    /** Opens the link of the session's selected topic. */
    public static void openTopic(Activity activity, long moduleId) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // selectedTopic must be set before this call. Its id, title, forum id and announcement
        // flag go into the link.
        TopicItem topic = appContext.forumSession.selectedTopic;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ForumApi.getTopicUrl(
                appContext.forumService.loadForum(moduleId), topic.topicId, topic.title, topic.forumId, topic.isAnnouncement))));
    }
}
