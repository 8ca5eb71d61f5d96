/*
 * Reuses the search screen's page setup to show two topic lists in its own layout.
 */
package com.appyet.activity.forum;

import app.core.constant.Constants.TopicDisplayMode;
import app.forum.account.ForumTopicFragment;

import com.your.story.feed.R;

/** A user's profile (ARG_USER_NAME, ARG_USER_ID): the topics they started and those they replied to. */
public class ForumProfileActivity extends ForumSearchActivity {
    @Override
    protected void showPages(boolean add) {
        setTitle(getIntent().getStringExtra(ForumTopicFragment.ARG_USER_NAME));
        // The layout is set on every creation because views aren't restored. The lists are added
        // only when new, since the fragment manager restores them into these frames.
        setContentView(R.layout.forum_profile);
        if (add) {
            addPage(R.id.profile_started_frame, TopicDisplayMode.StartedBy);
            addPage(R.id.profile_replied_frame, TopicDisplayMode.RepliedBy);
        }
    }
}
