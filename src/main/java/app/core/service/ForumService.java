package app.core.service;

import android.text.TextUtils;

import app.core.api.ForumApi;
import app.core.api.result.ApiResult;
import app.core.model.forum.Conversation;
import app.core.model.forum.ConversationBox;
import app.core.model.forum.ForumModule;
import app.core.model.forum.ForumSession;
import app.core.model.forum.ForumUser;
import app.core.util.Logger;

import com.appyet.context.ApplicationContext;
import com.google.gson.JsonParser;

import org.apache.xmlrpc.XmlRpcException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each forum module's ForumModule and the session, and maps the forum's answers. The
 * session belongs to the module last loaded.
 */
public class ForumService {
    private final ApplicationContext appContext;
    private final Map<Long, ForumModule> modules = new HashMap<>();
    private ForumModule current;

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
            String url = JsonParser.parseString(jsonData).getAsJsonObject().get("ForumUrl").getAsString();
            module.api = new ForumApi(appContext.settings.getForumUrl(moduleId, url));
            modules.put(moduleId, module);
        }
        current = module;
        return module;
    }

    public void loadConfig(long moduleId) throws Exception {
        ForumModule module = loadForum(moduleId);
        module.config = module.api.call("get_config");
    }

    public boolean isLoggedIn() {
        return appContext.forumSession.token != null;
    }

    /** Signs in to the current module's forum; the session keeps the token. */
    public ApiResult<Void> login(String userName, String password) throws XmlRpcException {
        if (TextUtils.isEmpty(userName) || password == null) {
            return new ApiResult<>(false, null, null);
        }
        Map<String, Object> answer = current.api.call("login", userName, password);
        if (isSuccess(answer)) {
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
        if (!isLoggedIn()) return;
        Map<String, Object> answer = module.api.call("get_user_info", token());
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
            return isLoggedIn() && isSuccess(loadForum(moduleId).api.call("logout_user", token()));
        } catch (Exception ex) {
            Logger.error(ex);
            return false;
        }
    }

    /** A page of the signed-in user's conversations, newest first. */
    @SuppressWarnings("unchecked")
    public ApiResult<ConversationBox> getConversations(long moduleId, int page, int pageSize) throws Exception {
        Map<String, Object> answer = loadForum(moduleId).api.call("get_conversations", token(), page * pageSize, pageSize);
        ApiResult<ConversationBox> result = result(answer);
        if (result.success) {
            result.data = new ConversationBox();
            result.data.conversations = new ArrayList<>();
            for (Object item : (Object[]) answer.get("list")) {
                Map<String, Object> map = (Map<String, Object>) item;
                Conversation conversation = new Conversation();
                conversation.id = (String) map.get("conv_id");
                conversation.title = (String) map.get("conv_title");
                conversation.userId = (String) map.get("last_user_id");
                conversation.updateTime = (Date) map.get("last_conv_time");
                conversation.users = (HashMap<String, HashMap<String, Object>>) map.get("participants");
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    public ApiResult<Void> newConversation(long moduleId, String[] recipients, String subject, String message) throws Exception {
        return result(loadForum(moduleId).api.call("new_conversation", token(), recipients, subject, message));
    }

    public void resetSession() {
        appContext.forumSession = new ForumSession();
    }

    /** The session's token; the forum answers calls without one as signed out. */
    private String token() {
        return appContext.forumSession.token == null ? "" : appContext.forumSession.token;
    }

    private static boolean isSuccess(Map<String, Object> answer) {
        return Boolean.TRUE.equals(answer.get("result"));
    }

    private static <T> ApiResult<T> result(Map<String, Object> answer) {
        return new ApiResult<>(isSuccess(answer), null, (String) answer.get("result_text"));
    }
}
