/*
 * Fills the form base with three fields and sends them as a new conversation.
 */
package com.appyet.activity.forum;

import app.core.api.result.ApiResult;

import com.your.story.feed.R;

/** The new conversation form: recipients (comma separated), subject and message; returns result 1. */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected int[] getFieldHints() {
        return new int[] {R.string.recipients, R.string.subject, R.string.message};
    }

    @Override
    protected ApiResult<Void> send(String[] values) throws Exception {
        // Trimming and then splitting on commas with any spaces around them turns " x , y,z " into
        // x, y and z. A blank field gives one empty name.
        return appContext.forumService.newConversation(moduleId, values[0].trim().split("\\s*,\\s*"), values[1], values[2]);
    }

    @Override
    protected void onSent(String[] values) {
        // Replaces the base result, so no module id goes back; 1 is the value of
        // RESULT_FIRST_USER.
        setResult(1);
    }
}
