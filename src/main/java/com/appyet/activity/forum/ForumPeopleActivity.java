/*
 * Lists online users through the list base, in its own row layout.
 */
package com.appyet.activity.forum;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.core.api.result.ApiResult;
import app.core.model.forum.ForumUser;

import com.facebook.drawee.view.SimpleDraweeView;
import com.your.story.feed.R;

import java.util.List;

/** The forum's members who are online: name and avatar, else the theme's default. */
public class ForumPeopleActivity extends ForumListActivity<ForumUser> {
    @Override
    protected ApiResult<List<ForumUser>> load() throws Exception {
        return appContext.forumService.loadOnlineUsers(moduleId);
    }

    @Override
    protected int getRowLayout() {
        // This layout has title and usericon views, which bind fills in place of the default text1
        // and text2.
        return R.layout.forum_people_item;
    }

    @Override
    protected void bind(View row, ForumUser user) {
        ((TextView) row.findViewById(R.id.title)).setText(user.userName);
        SimpleDraweeView avatar = row.findViewById(R.id.usericon);
        // Both branches set the image, so a recycled row never keeps the avatar of the user it
        // showed before.
        if (TextUtils.isEmpty(user.avatarUrl)) {
            // The placeholder follows the current theme, dark or light.
            avatar.setImageResource(appContext.themeManager.isDarkTheme() ? R.drawable.default_avatar_dark : R.drawable.default_avatar_light);
        } else {
            avatar.setImageURI(user.avatarUrl);
        }
    }
}
