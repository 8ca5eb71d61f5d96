/*
 * Lists the module's inbox through the list base, one two-line row per message.
 */
package com.appyet.activity.forum;

import android.view.View;
import android.widget.TextView;

import app.core.api.result.ApiResult;
import app.core.model.forum.ForumMessage;
import app.core.util.DateUtils;

import java.util.List;
import java.util.TimeZone;

/** The signed-in user's inbox: subject, sender and date of each message. */
public class ForumMessageActivity extends ForumListActivity<ForumMessage> {
    @Override
    protected ApiResult<List<ForumMessage>> load() throws Exception {
        // loadInbox's result, with its success flag and message, goes straight to the base's
        // LoadTask.
        return appContext.forumService.loadInbox(moduleId);
    }

    /**
     * Sender and date share the second line, joined by a middle dot. The date is formatted in the
     * device's default time zone.
     */
    @Override
    protected void bind(View row, ForumMessage message) {
        ((TextView) row.findViewById(android.R.id.text1)).setText(message.subject);
        ((TextView) row.findViewById(android.R.id.text2)).setText(
                message.sender + " · " + DateUtils.formatDate(this, message.sent, TimeZone.getDefault()));
    }
}
