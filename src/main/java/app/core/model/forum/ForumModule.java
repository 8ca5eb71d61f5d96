/*
 * Holds everything known about one forum module: its ForumApi, the config answer, the signed-in
 * user, its name, its menu pages and the cached forum tree. ForumService creates it once per
 * module id and fills these fields over time. The feature checks all read boolean flags from the
 * config.
 */
package app.core.model.forum;

import app.core.api.ForumApi;
import app.core.data.forum.ForumForum;

import java.util.List;
import java.util.Map;

/** A forum module: its forum's address, config and signed-in user. */
public class ForumModule {
    public long moduleId;
    public ForumApi api;
    public Map<String, Object> config;
    public ForumUser user;
    public String name;
    /** The pages the module offers its user. */
    public List<String> menuItems;
    /** The forum tree, once loaded. */
    public List<ForumForum> forums;

    public boolean isSignedIn() {
        // Signed in here means a user was loaded by ForumService.loadUser, not merely that the
        // session holds a token.
        return user != null;
    }

    public boolean isGuestSearchEnabled() {
        return isEnabled("guest_search");
    }

    public boolean isSignUpEnabled() {
        return isEnabled("sign_up");
    }

    public boolean isMessageEnabled() {
        return isEnabled("message");
    }

    public boolean isConversationEnabled() {
        return isEnabled("conversation");
    }

    public boolean isPeopleEnabled() {
        return isEnabled("people");
    }

    public boolean isStatisticsEnabled() {
        return isEnabled("statistics");
    }

    /** Whether the forum keeps read state, so that read topics show dimmed. */
    public boolean isDisplayTopicGroup() {
        return isEnabled("display_topic_group");
    }

    private boolean isEnabled(String key) {
        // Only a Boolean true counts. A missing config, a missing key or a value of another type
        // all read as disabled.
        return config != null && Boolean.TRUE.equals(config.get(key));
    }
}
