package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.api.result.ApiResult;
import app.core.helper.BackgroundTask;
import app.core.model.forum.ForumModule;
import app.core.util.Logger;

import com.appyet.context.ApplicationContext;
import com.your.story.feed.R;

/**
 * The sign-in form (user name, password): signs in on the module's forum, stores the name and
 * password and returns RESULT_OK with the module id.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_sign_in);
        Button submit = findViewById(R.id.submit);
        submit.setText(getTitle());
        submit.setOnClickListener(v -> new SignInTask(
                ((EditText) findViewById(R.id.user_name)).getText().toString(),
                ((EditText) findViewById(R.id.password)).getText().toString()).execute());
    }

    /** The forum call the form makes. */
    protected ApiResult<Void> send(String userName, String password) throws Exception {
        appContext.forumService.loadForum(moduleId);
        return appContext.forumService.login(userName, password);
    }

    public class SignInTask extends BackgroundTask<Void, Void, ApiResult<Void>> {
        public final String userName;
        public final String password;

        public SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        protected ApiResult<Void> doInBackground(Void... params) {
            try {
                return send(userName, password);
            } catch (Exception ex) {
                Logger.error(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ApiResult<Void> result) {
            if (result != null && result.success) {
                ForumModule module = appContext.forumService.loadForum(moduleId);
                appContext.settings.setUserName(module, userName);
                appContext.settings.setPassword(module, password);
                setResult(RESULT_OK, new Intent().putExtra("ARG_MODULE_ID", moduleId));
                finish();
            } else {
                Toast.makeText(ForumSignInActivity.this, result != null && !TextUtils.isEmpty(result.message)
                        ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
