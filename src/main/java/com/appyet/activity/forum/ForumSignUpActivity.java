/*
 * Extends the sign-in form, so it keeps its fields and stores the credentials after success.
 */
package com.appyet.activity.forum;

import app.core.api.result.ApiResult;

/** The sign-up form: registers the user on the module's forum, then signs in as the sign-in form does. */
public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected ApiResult<Void> send(String[] values) throws Exception {
        ApiResult<Void> result = appContext.forumService.register(moduleId, values[0], values[1]);
        // A failed registration's result comes back as it is, so its message shows and no sign-in
        // is tried.
        return result.success ? super.send(values) : result;
    }
}
