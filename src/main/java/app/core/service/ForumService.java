/*
 * Turns the app's forum actions into XML-RPC calls on each module's ForumApi and reads the struct
 * answers into app objects. loadForum builds and caches one ForumModule per module id and marks it
 * current, and nearly every public method starts with it. Login, by contrast, uses whichever
 * module was loaded last. The sign-in token lives in appContext.forumSession, shared by all
 * modules, and token() sends it with each call. Answers are judged by their boolean result field:
 * list() throws IOException on failure, while result() and listResult() return an ApiResult
 * carrying the forum's result_text.
 */
package app.core.service;

import android.text.TextUtils;

import app.core.api.ForumApi;
import app.core.api.result.ApiResult;
import app.core.data.forum.ForumForum;
import app.core.data.forum.ForumTopic;
import app.core.model.forum.Conversation;
import app.core.model.forum.ConversationBox;
import app.core.model.forum.ForumMessage;
import app.core.model.forum.ForumModule;
import app.core.model.forum.ForumSession;
import app.core.model.forum.ForumStatistics;
import app.core.model.forum.ForumUser;
import app.core.util.Logger;

import com.appyet.context.ApplicationContext;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.apache.xmlrpc.XmlRpcException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Keeps each forum module's ForumModule and the session, and maps the forum's answers. The
 * session belongs to the module last loaded.
 */
public class ForumService {
    /**
     * Supplies the database with module JSON, the settings with addresses and stored credentials,
     * and the shared forum session.
     */
    private final ApplicationContext appContext;
    /**
     * Filled only by loadForum and never emptied. Each module's config, user, menus and forum tree
     * therefore stay cached for the service's lifetime.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    /**
     * The module last passed to loadForum, by any method. It is null until the first load, and
     * login relies on it.
     */
    private ForumModule current;
    /**
     * guestMenu and userMenu are set together by loadForumCategories. Before that both are null,
     * and loadForumMenuItems would give the module a null menu.
     */
    private List<String> guestMenu;
    private List<String> userMenu;

    public ForumService(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The module, made on first use with its forum's address: the setting, else the module's. */
    public synchronized ForumModule loadForum(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule();
            module.moduleId = moduleId;
            String jsonData = appContext.database.getModule(moduleId).getJsonData();
            // The module's stored JSON must hold a string ForumUrl. It is only the fallback
            // address passed to the settings lookup.
            String url = JsonParser.parseString(jsonData).getAsJsonObject().get("ForumUrl").getAsString();
            module.api = new ForumApi(appContext.settings.getForumUrl(moduleId, url));
            modules.put(moduleId, module);
        }
        // Set on cache hits too, so current always follows the most recent load, whichever method
        // made it.
        current = module;
        return module;
    }

    public void loadConfig(long moduleId) throws Exception {
        ForumModule module = loadForum(moduleId);
        // The whole answer map becomes the config, and ForumModule's feature checks read boolean
        // keys from it.
        module.config = module.api.call("get_config");
    }

    public boolean isLoggedIn() {
        // Checks only the shared session, so a token gained on one module counts as logged in for
        // all of them.
        return appContext.forumSession.token != null;
    }

    /** Signs in to the current module's forum; the session keeps the token. */
    public ApiResult<Void> login(String userName, String password) throws XmlRpcException {
        // Returns a failure with no message and without contacting the forum. An empty password is
        // still sent; only a null one is refused.
        if (TextUtils.isEmpty(userName) || password == null) {
            return new ApiResult<>(false, null, null);
        }
        // Goes to current, so the intended module must have been loaded just before; with nothing
        // loaded yet this fails on a null current.
        Map<String, Object> answer = current.api.call("login", userName, password);
        if (isSuccess(answer)) {
            // The token is stored only on success, so a failed attempt leaves any earlier token in
            // place.
            appContext.forumSession.token = (String) answer.get("token");
        }
        return result(answer);
    }

    public ApiResult<Void> register(long moduleId, String userName, String password) throws Exception {
        return result(loadForum(moduleId).api.call("register", userName, password));
    }

    /** Loads the signed-in user into the module; without a session it stays signed out. */
    public void loadUser(long moduleId) throws Exception {
        ForumModule module = loadForum(moduleId);
        // Without a token no call is made, and module.user keeps whatever it held.
        if (!isLoggedIn()) return;
        Map<String, Object> answer = module.api.call("get_user_info", token());
        // A failed answer also leaves module.user unchanged rather than clearing it.
        if (!isSuccess(answer)) return;
        ForumUser user = new ForumUser();
        user.userId = (String) answer.get("user_id");
        user.userName = (String) answer.get("username");
        user.avatarUrl = (String) answer.get("icon_url");
        module.user = user;
    }

    /** Signs out on the forum; true when the forum ended a session. */
    public boolean signOut(long moduleId) {
        try {
            // Without a token nothing is sent and the result is false. Any exception is logged and
            // also gives false instead of propagating. The stored token is not touched;
            // resetSession clears it.
            return isLoggedIn() && isSuccess(loadForum(moduleId).api.call("logout_user", token()));
        } catch (Exception ex) {
            Logger.error(ex);
            return false;
        }
    }

    /** A page of the signed-in user's conversations, newest first. */
    @SuppressWarnings("unchecked")
    public ApiResult<ConversationBox> getConversations(long moduleId, int page, int pageSize) throws Exception {
        // Zero-based pages become a start offset: page 2 with pageSize 20 asks from item 40.
        Map<String, Object> answer = loadForum(moduleId).api.call("get_conversations", token(), page * pageSize, pageSize);
        ApiResult<List<Conversation>> list = listResult(answer, map -> {
            Conversation conversation = new Conversation();
            conversation.id = (String) map.get("conv_id");
            conversation.title = (String) map.get("conv_title");
            conversation.userId = (String) map.get("last_user_id");
            conversation.updateTime = (Date) map.get("last_conv_time");
            conversation.users = (HashMap<String, HashMap<String, Object>>) map.get("participants");
            return conversation;
        });
        // On failure the box is null and the forum's message is passed on.
        ApiResult<ConversationBox> result = new ApiResult<>(list.success, null, list.message);
        if (list.success) {
            result.data = new ConversationBox();
            result.data.conversations = list.data;
        }
        return result;
    }

    public ApiResult<Void> newConversation(long moduleId, String[] recipients, String subject, String message) throws Exception {
        return result(loadForum(moduleId).api.call("new_conversation", token(), recipients, subject, message));
    }

    /** Takes the forum's name from its config. */
    /** The forum's name; without a session, first signs in with the stored credentials, as the account page does. */
    public void loadForumNameByModuleId(long moduleId) throws Exception {
        ForumModule module = loadForum(moduleId);
        // The config is fetched only once per module; later calls reuse it for the name.
        if (module.config == null) loadConfig(moduleId);
        module.name = (String) module.config.get("forum_name");
        // Tries a sign-in only when no token exists. login refuses an empty stored user name
        // without any call. It targets this module because loadForum just made it current, and
        // only a successful sign-in loads the user.
        if (!isLoggedIn() && login(appContext.settings.getUserName(module), appContext.settings.getPassword(module)).success) {
            loadUser(moduleId);
        }
    }

    public boolean isLoadedForumCategories() {
        // Both menus must be set, since loadForumCategories always sets them together.
        return guestMenu != null && userMenu != null;
    }

    /** The pages every user of the forum gets, as JSON. */
    public String getInitMenuJson(ForumModule forum) {
        // The entries match TopicDisplayMode names, except Account.
        return new Gson().toJson(Arrays.asList("Browse", "Timeline", "Account"));
    }

    /** The pages of a signed-in user, as JSON. */
    public String getMainMenuJson(ForumModule forum) {
        return new Gson().toJson(Arrays.asList("Browse", "Subscribed", "Unread", "Timeline", "Participated", "Account"));
    }

    public void loadForumCategories(String initMenuJson, String mainMenuJson) {
        // The anonymous TypeToken subclass keeps the List<String> element type, which erasure
        // would otherwise lose, so Gson builds a list of strings.
        Type type = new TypeToken<List<String>>() { }.getType();
        guestMenu = new Gson().fromJson(initMenuJson, type);
        userMenu = new Gson().fromJson(mainMenuJson, type);
    }

    /** The module's pages for its user, signed in or not. */
    public void loadForumMenuItems(long moduleId) {
        ForumModule module = loadForum(moduleId);
        // The choice follows module.user, set by loadUser. Holding a token without a loaded user
        // still gives the guest menu.
        module.menuItems = module.isSignedIn() ? userMenu : guestMenu;
    }

    /** The forum tree, loaded once; unread flags are the session user's. */
    public List<ForumForum> loadForums(long moduleId) throws Exception {
        ForumModule module = loadForum(moduleId);
        // Fetched once and then served from the module until loadUnreadTopicsByModuleId clears it.
        // The unread flags therefore reflect the time of loading.
        if (module.forums == null) {
            module.forums = forums(module.api.call("get_forum", token()));
        }
        return module.forums;
    }

    public ForumForum loadForumByForumId(long moduleId, String forumId) throws Exception {
        // A linear scan of the cached tree. An unknown id gives null, and a failure while loading
        // propagates.
        for (ForumForum forum : loadForums(moduleId)) {
            if (forum.forumId.equals(forumId)) return forum;
        }
        return null;
    }

    /** Reloads the forum tree, and with it which forums hold unread topics. */
    public void loadUnreadTopicsByModuleId(long moduleId) throws Exception {
        // Clearing the cache first forces the next line to ask the forum again.
        loadForum(moduleId).forums = null;
        loadForums(moduleId);
    }

    /** Clears the module's unread marks until the forum is asked again. */
    public void resetTopicUnreadCountForModule(long moduleId) {
        // Only marks in a cached tree are cleared. If no tree is loaded nothing happens, and the
        // forum is not told.
        List<ForumForum> forums = loadForum(moduleId).forums;
        if (forums != null) {
            for (ForumForum forum : forums) {
                forum.isUnread = false;
            }
        }
    }

    public List<ForumForum> loadSubscribedForums(long moduleId) throws Exception {
        // Not cached: every call asks the forum afresh.
        return forums(loadForum(moduleId).api.call("get_subscribed_forum", token()));
    }

    /** A page of the forum's topics: mode "TOP" the stickies, "ANN" the announcements, "" the others. */
    public List<ForumTopic> loadTopicsWithParent(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // Offset as elsewhere: page 1 with pageSize 10 starts at 10. A failed answer throws
        // IOException.
        return topics(loadForum(moduleId).api.call("get_topic", token(), forumId, page * pageSize, pageSize, mode));
    }

    public List<ForumTopic> loadSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(loadForum(moduleId).api.call("get_subscribed_topic", token(), page * pageSize, pageSize));
    }

    public List<ForumTopic> loadUnReadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(loadForum(moduleId).api.call("get_unread_topic", token(), page * pageSize, pageSize));
    }

    public List<ForumTopic> loadTimeLineTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(loadForum(moduleId).api.call("get_latest_topic", token(), page * pageSize, pageSize));
    }

    /** A page of the topics the user (without one, the session's) started or replied to. */
    public List<ForumTopic> loadParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // A null user name is sent as an empty string rather than omitted.
        return topics(loadForum(moduleId).api.call("get_participated_topic", token(), userName == null ? "" : userName,
                page * pageSize, pageSize));
    }

    public List<ForumTopic> loadSearchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topics(loadForum(moduleId).api.call("search_topic", token(), query, page * pageSize, pageSize));
    }

    /** The topics the user started; a failure carries the forum's message. */
    public ApiResult<List<ForumTopic>> loadStartedByTopics(long moduleId, String userName, String userId) throws Exception {
        return topicsResult(loadForum(moduleId).api.call("get_user_topic", token(), userName));
    }

    /** The topics the user replied to; a failure carries the forum's message. */
    public ApiResult<List<ForumTopic>> loadRepliedByTopics(long moduleId, String userName, String userId) throws Exception {
        return topicsResult(loadForum(moduleId).api.call("get_user_reply_post", token(), userName));
    }

    public ApiResult<Void> subscribeTopic(long moduleId, String topicId) throws Exception {
        return result(loadForum(moduleId).api.call("subscribe_topic", token(), topicId));
    }

    public ApiResult<Void> unSubscribeTopic(long moduleId, String topicId) throws Exception {
        return result(loadForum(moduleId).api.call("unsubscribe_topic", token(), topicId));
    }

    public ApiResult<Void> newTopic(long moduleId, String forumId, String subject, String message) throws Exception {
        return result(loadForum(moduleId).api.call("new_topic", token(), forumId, subject, message));
    }

    /** The signed-in user's inbox. */
    public ApiResult<List<ForumMessage>> loadInbox(long moduleId) throws Exception {
        return listResult(loadForum(moduleId).api.call("get_inbox", token()), map -> {
            ForumMessage message = new ForumMessage();
            message.subject = (String) map.get("msg_subject");
            message.sender = (String) map.get("msg_from");
            message.sent = (Date) map.get("sent_date");
            return message;
        });
    }

    /** The members who are online now. */
    public ApiResult<List<ForumUser>> loadOnlineUsers(long moduleId) throws Exception {
        return listResult(loadForum(moduleId).api.call("get_online_users", token()), map -> {
            ForumUser user = new ForumUser();
            user.userName = (String) map.get("username");
            user.avatarUrl = (String) map.get("icon_url");
            return user;
        });
    }

    public ApiResult<ForumStatistics> loadStatistics(long moduleId) throws Exception {
        Map<String, Object> answer = loadForum(moduleId).api.call("get_board_stat", token());
        // The fields are read only on success; the counts are unboxed from the answer's integers.
        ApiResult<ForumStatistics> result = result(answer);
        if (result.success) {
            result.data = new ForumStatistics();
            result.data.topics = (Integer) answer.get("total_threads");
            result.data.posts = (Integer) answer.get("total_posts");
            result.data.members = (Integer) answer.get("total_members");
            result.data.online = (Integer) answer.get("total_online");
        }
        return result;
    }

    private static ApiResult<List<ForumTopic>> topicsResult(Map<String, Object> answer) throws IOException {
        // listResult returns failures as an ApiResult; topics() throws them as IOException
        // instead.
        return listResult(answer, ForumService::topic);
    }

    /** The answer's topics; a failed answer throws with the forum's message. */
    private static List<ForumTopic> topics(Map<String, Object> answer) throws IOException {
        return list(answer, ForumService::topic);
    }

    private static ForumTopic topic(Map<String, Object> map) {
        ForumTopic topic = new ForumTopic();
        topic.forumId = (String) map.get("forum_id");
        topic.topicId = (String) map.get("topic_id");
        topic.title = (String) map.get("topic_title");
        topic.isClosed = Boolean.TRUE.equals(map.get("is_closed"));
        // The forum's single closed flag sets both fields.
        topic.isLocked = topic.isClosed;
        topic.isUnread = Boolean.TRUE.equals(map.get("new_post"));
        topic.isSubscribed = Boolean.TRUE.equals(map.get("is_subscribed"));
        topic.replyNum = (Integer) map.get("reply_number");
        topic.viewNum = (Integer) map.get("view_number");
        topic.likeNum = (Integer) map.get("like_number");
        topic.author = (String) map.get("topic_author_name");
        topic.lastReplyAuthor = (String) map.get("last_reply_author_name");
        topic.timestamp = (Date) map.get("post_time");
        topic.lastReplyTime = (Date) map.get("last_reply_time");
        topic.shortContent = (String) map.get("short_content");
        topic.iconUrl = (String) map.get("icon_url");
        return topic;
    }

    private static List<ForumForum> forums(Map<String, Object> answer) throws IOException {
        return list(answer, map -> {
            ForumForum forum = new ForumForum();
            forum.forumId = (String) map.get("forum_id");
            forum.parentId = (String) map.get("parent_id");
            forum.title = (String) map.get("forum_name");
            forum.description = (String) map.get("description");
            forum.isUnread = Boolean.TRUE.equals(map.get("is_unread"));
            forum.hasChildForum = Boolean.TRUE.equals(map.get("has_child"));
            return forum;
        });
    }

    /** The answer's list, each struct read into an item; a failed answer throws with the forum's message. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> list(Map<String, Object> answer, Function<Map<String, Object>, T> read) throws IOException {
        // The exception message is the forum's result_text, which may be null.
        if (!isSuccess(answer)) throw new IOException((String) answer.get("result_text"));
        List<T> list = new ArrayList<>();
        // XML-RPC arrays arrive as Object[], and each element is read as a struct.
        for (Object item : (Object[]) answer.get("list")) {
            list.add(read.apply((Map<String, Object>) item));
        }
        return list;
    }

    /** The answer's list, or the forum's message when it failed. */
    private static <T> ApiResult<List<T>> listResult(Map<String, Object> answer, Function<Map<String, Object>, T> read) throws IOException {
        ApiResult<List<T>> result = result(answer);
        // list() is reached only after success, so its own failure check cannot throw here.
        if (result.success) result.data = list(answer, read);
        return result;
    }

    public void resetSession() {
        // A fresh session drops the token and selections for every module. Each module's user,
        // config and cached tree stay as they were.
        appContext.forumSession = new ForumSession();
    }

    /** The session's token; the forum answers calls without one as signed out. */
    private String token() {
        // An empty string stands in for a missing token, so every call keeps the same parameter
        // positions.
        return appContext.forumSession.token == null ? "" : appContext.forumSession.token;
    }

    private static boolean isSuccess(Map<String, Object> answer) {
        // A missing or non-Boolean result counts as failure.
        return Boolean.TRUE.equals(answer.get("result"));
    }

    private static <T> ApiResult<T> result(Map<String, Object> answer) {
        // The data is left null for the caller to fill.
        return new ApiResult<>(isSuccess(answer), null, (String) answer.get("result_text"));
    }
}
