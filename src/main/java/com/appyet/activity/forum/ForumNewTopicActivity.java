/*
 * Fills the form base with subject and message fields and sends them as a new topic.
 */
package com.appyet.activity.forum;

import app.core.api.result.ApiResult;
import app.forum.account.ForumTopicFragment;

import com.your.story.feed.R;

/** The new topic form for the forum ARG_FORUM_ID: subject and message; returns RESULT_FIRST_USER. */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected int[] getFieldHints() {
        return new int[] {R.string.subject, R.string.message};
    }

    @Override
    protected ApiResult<Void> send(String[] values) throws Exception {
        // The forum id comes from the launch intent's ARG_FORUM_ID extra, not from a field.
        return appContext.forumService.newTopic(moduleId, getIntent().getStringExtra(ForumTopicFragment.ARG_FORUM_ID), values[0], values[1]);
    }

    @Override
    protected void onSent(String[] values) {
        // Replaces the base result, so no module id goes back with this code.
        setResult(RESULT_FIRST_USER);
    }
}
