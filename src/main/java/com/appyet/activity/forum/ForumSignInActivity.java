/*
 * Fills the form base with name and password fields and signs in. On success it stores both for
 * the module.
 */
package com.appyet.activity.forum;

import app.core.api.result.ApiResult;
import app.core.model.forum.ForumModule;

import com.your.story.feed.R;

/** The sign-in form: signs in on the module's forum and stores the name and password. */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected int[] getFieldHints() {
        return new int[] {R.string.user_name, R.string.password};
    }

    @Override
    protected ApiResult<Void> send(String[] values) throws Exception {
        // The module's forum is loaded before login, which itself is given no module id.
        appContext.forumService.loadForum(moduleId);
        return appContext.forumService.login(values[0], values[1]);
    }

    @Override
    protected void onSent(String[] values) {
        ForumModule module = appContext.forumService.loadForum(moduleId);
        appContext.settings.setUserName(module, values[0]);
        appContext.settings.setPassword(module, values[1]);
        // After the credentials are stored, super sets RESULT_OK with the module id.
        super.onSent(values);
    }
}
