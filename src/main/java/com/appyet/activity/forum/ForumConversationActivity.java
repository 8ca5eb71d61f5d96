/*
 * Hosts the conversation list fragment and turns a chosen conversation into a link that a view
 * intent opens. The fragment gets the launch intent's extras as its arguments. When the activity
 * is recreated, it finds the restored fragment instead of adding another. Results of activities
 * that the fragment starts come back here and are passed on to it.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.core.api.ForumApi;
import app.forum.account.ForumConversationFragment;

import com.appyet.context.ApplicationContext;

/** The signed-in user's conversations; a chosen one opens its link. */
public class ForumConversationActivity extends AppCompatActivity implements ForumConversationFragment.OnConversationSelectedListener {
    public ForumConversationFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null state means a first start. After recreation the fragment manager has already
        // restored the fragment, so adding one again would stack a second list.
        if (savedInstanceState == null) {
            fragment = new ForumConversationFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        } else {
            // The field must point at the restored instance, because onActivityResult forwards to
            // it.
            fragment = (ForumConversationFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // The forum loaded for the module supplies what ForumApi builds the conversation's link
        // from.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                ForumApi.getConversationUrl(appContext.forumService.loadForum(moduleId), conversationId))));
    }

    /** The fragment starts the new conversation form through this activity: its result goes back to it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
