package com.appyet.activity.forum;

import app.core.api.result.ApiResult;

/** The sign-up form: registers the user on the module's forum, then signs in as the sign-in form does. */
public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected ApiResult<Void> send(String userName, String password) throws Exception {
        ApiResult<Void> result = appContext.forumService.register(moduleId, userName, password);
        return result.success ? super.send(userName, password) : result;
    }
}
