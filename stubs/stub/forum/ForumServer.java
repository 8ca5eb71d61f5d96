/*
 * Keeps users, forums, topics, private messages and conversations in public in-memory collections,
 * which the add methods fill and number by list size. Once start runs, the Apache XML-RPC web
 * server routes every method name to call. call parses parameters by position and dispatches by
 * name: calls that need a user look up the session that login made under the token in the first
 * parameter, and several of them go through signedInCall. The results are built as maps by struct,
 * answer and failure. Topic and conversation lists are sorted by latest time first and then paged
 * by skipping start entries and taking count. Every method that reads or changes this shared state
 * synchronizes on the server instance, so the data can be changed while it is serving. stop must
 * come after start.
 */
package stub.forum;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Stand-in for the forum server: an in-memory forum that answers the app's XML-RPC calls
 * (app.core.api.ForumApi) over HTTP on a port of this machine. Each answer is a struct; a failed
 * one has result false and the reason in result_text. Calls for a signed-in user take the token
 * that login gives as their first parameter; without a valid one they fail as signed out. Null
 * values are left out of answers, as XML-RPC has none.
 */
public class ForumServer {
    static final String NOT_SIGNED_IN = "Please sign in first";
    public final Map<String, Object> config = new HashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private WebServer webServer;

    public final List<ConversationData> conversations = new ArrayList<>();
    public final List<ForumData> forums = new ArrayList<>();
    public final List<TopicData> topics = new ArrayList<>();
    public final List<MessageData> messages = new ArrayList<>();

    public static class User {
        public String id;
        public String name;
        public String password;
        public String avatarUrl;
    }

    public static class ForumData {
        public String id;
        public String parentId;
        public String title;
        public final Set<User> subscribers = new HashSet<>();
    }

    public static class TopicData {
        public String id;
        public String forumId;
        public String title;
        public String shortContent;
        public User author;
        public User lastReplier;
        public Date created;
        public Date lastActivity;
        public int replies;
        public int views;
        public int likes;
        public boolean sticky;
        public boolean announcement;
        public boolean closed;
        public final Set<User> subscribers = new HashSet<>();
        public final Set<User> readers = new HashSet<>();
        public final Set<User> repliers = new HashSet<>();
    }

    public static class MessageData {
        public User to;
        public User from;
        public String subject;
        public Date sent;
    }

    public static class ConversationData {
        public String id;
        public String title;
        public List<User> participants = new ArrayList<>();
        public User lastAuthor;
        public Date updated;
    }

    public ForumServer() {
        for (String feature : new String[] {"guest_search", "sign_up", "message", "conversation", "people", "statistics"}) {
            config.put(feature, true);
        }
        config.put("display_topic_group", true);
        config.put("forum_name", "Forum");
    }

    /** Starts serving on the port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        webServer = new WebServer(port);
        webServer.getXmlRpcServer().setHandlerMapping(method -> request -> call(method, params(request)));
        webServer.start();
        return webServer.getPort();
    }

    public void stop() {
        webServer.shutdown();
    }

    public synchronized User addUser(String name, String password) {
        User user = new User();
        user.id = String.valueOf(users.size() + 1);
        user.name = name;
        user.password = password;
        users.put(name, user);
        return user;
    }

    /** Starts a conversation from the author with the others, updated at the given time. */
    public synchronized ConversationData addConversation(String title, Date updated, User author, User... others) {
        ConversationData conversation = new ConversationData();
        conversation.id = String.valueOf(conversations.size() + 1);
        conversation.title = title;
        conversation.participants.add(author);
        conversation.participants.addAll(Arrays.asList(others));
        conversation.lastAuthor = author;
        conversation.updated = updated;
        conversations.add(conversation);
        return conversation;
    }

    public synchronized ForumData addForum(String title, String parentId) {
        ForumData forum = new ForumData();
        forum.id = String.valueOf(forums.size() + 1);
        forum.parentId = parentId;
        forum.title = title;
        forums.add(forum);
        return forum;
    }

    public synchronized MessageData addMessage(User from, User to, String subject, Date sent) {
        MessageData message = new MessageData();
        message.from = from;
        message.to = to;
        message.subject = subject;
        message.sent = sent;
        messages.add(message);
        return message;
    }

    /** Starts a topic in the forum; its author has read it. */
    public synchronized TopicData addTopic(String forumId, String title, User author, Date created) {
        TopicData topic = new TopicData();
        topic.id = String.valueOf(topics.size() + 1);
        topic.forumId = forumId;
        topic.title = title;
        topic.shortContent = title;
        topic.author = author;
        topic.created = created;
        topic.lastActivity = created;
        topic.readers.add(author);
        topics.add(topic);
        return topic;
    }

    /** The topics, latest activity first, of the page that start and count give, as the user sees them. */
    private Map<String, Object> topicList(Stream<TopicData> stream, Object start, Object count, User user) {
        List<Object> list = new ArrayList<>();
        stream.sorted(Comparator.comparing((TopicData t) -> t.lastActivity).reversed()).skip((Integer) start).limit((Integer) count)
                .forEach(t -> list.add(struct("forum_id", t.forumId, "topic_id", t.id, "topic_title", t.title, "is_closed", t.closed,
                        "new_post", user != null && !t.readers.contains(user), "is_subscribed", user != null && t.subscribers.contains(user),
                        "reply_number", t.replies, "view_number", t.views, "like_number", t.likes, "topic_author_name", t.author.name,
                        "last_reply_author_name", t.lastReplier == null ? null : t.lastReplier.name, "post_time", t.created,
                        "last_reply_time", t.lastReplier == null ? null : t.lastActivity, "short_content", t.shortContent)));
        return answer(true, "list", list);
    }

    private Map<String, Object> forumList(Stream<ForumData> stream, User user) {
        List<Object> list = new ArrayList<>();
        stream.forEach(f -> list.add(struct("forum_id", f.id, "parent_id", f.parentId, "forum_name", f.title,
                "has_child", forums.stream().anyMatch(c -> f.id.equals(c.parentId)),
                "is_unread", user != null && topics.stream().anyMatch(t -> t.forumId.equals(f.id) && !t.readers.contains(user)))));
        return answer(true, "list", list);
    }

    private TopicData topic(Object id) {
        return topics.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
    }

    synchronized Map<String, Object> call(String method, Object[] p) throws XmlRpcException {
        switch (method) {
            case "get_config":
                return config;
            case "login": {
                User user = users.get((String) p[0]);
                if (user == null || !user.password.equals(p[1])) return failure("Wrong user name or password");
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                return answer(true, "token", token);
            }
            case "logout_user":
                return answer(sessions.remove((String) p[0]) != null);
            case "register":
                if (users.containsKey((String) p[0])) return failure("That user name is taken");
                addUser((String) p[0], (String) p[1]);
                return answer(true);
            case "get_user_info": {
                User user = sessions.get((String) p[0]);
                if (user == null) return failure(NOT_SIGNED_IN);
                return answer(true, "user_id", user.id, "username", user.name, "icon_url", user.avatarUrl);
            }
            case "get_forum":
                return forumList(forums.stream(), sessions.get((String) p[0]));
            case "get_topic":
                return topicList(topics.stream().filter(t -> t.forumId.equals(p[1]) && (p[4].equals("TOP") ? t.sticky
                        : p[4].equals("ANN") ? t.announcement : !t.sticky && !t.announcement)), p[2], p[3], sessions.get((String) p[0]));
            case "get_latest_topic":
                return topicList(topics.stream(), p[1], p[2], sessions.get((String) p[0]));
            case "search_topic": {
                User user = sessions.get((String) p[0]);
                if (user == null && !Boolean.TRUE.equals(config.get("guest_search"))) return failure(NOT_SIGNED_IN);
                String query = ((String) p[1]).toLowerCase(Locale.ROOT);
                return topicList(topics.stream().filter(t -> (t.title + " " + t.shortContent).toLowerCase(Locale.ROOT).contains(query)),
                        p[2], p[3], user);
            }
            case "get_user_topic":
            case "get_user_reply_post": {
                User named = users.get((String) p[1]);
                if (named == null) return failure("No such user: " + p[1]);
                return topicList(topics.stream().filter(t -> method.equals("get_user_topic") ? t.author == named : t.repliers.contains(named)),
                        0, Integer.MAX_VALUE, sessions.get((String) p[0]));
            }
            case "get_online_users": {
                List<Object> list = new ArrayList<>();
                sessions.values().stream().distinct().forEach(u -> list.add(struct("username", u.name, "icon_url", u.avatarUrl)));
                return answer(true, "list", list);
            }
            case "get_board_stat":
                return answer(true, "total_threads", topics.size(), "total_posts", topics.stream().mapToInt(t -> 1 + t.replies).sum(),
                        "total_members", users.size(), "total_online", (int) sessions.values().stream().distinct().count());
            case "get_inbox":
            case "get_subscribed_topic":
            case "get_unread_topic":
            case "get_participated_topic":
            case "get_subscribed_forum":
            case "subscribe_topic":
            case "unsubscribe_topic":
            case "new_topic":
                return signedInCall(method, sessions.get((String) p[0]), p);
            case "get_conversations": {
                User user = sessions.get((String) p[0]);
                if (user == null) return failure(NOT_SIGNED_IN);
                List<Object> list = new ArrayList<>();
                conversations.stream().filter(c -> c.participants.contains(user))
                        .sorted(Comparator.comparing((ConversationData c) -> c.updated).reversed())
                        .skip((Integer) p[1]).limit((Integer) p[2]).forEach(c -> {
                            Map<String, Object> participants = new HashMap<>();
                            for (User participant : c.participants) {
                                participants.put(participant.id, struct("username",
                                        participant.name.getBytes(StandardCharsets.UTF_8), "icon_url", participant.avatarUrl));
                            }
                            list.add(struct("conv_id", c.id, "conv_title", c.title, "last_user_id", c.lastAuthor.id,
                                    "last_conv_time", c.updated, "participants", participants));
                        });
                return answer(true, "list", list);
            }
            case "new_conversation": {
                User user = sessions.get((String) p[0]);
                if (user == null) return failure(NOT_SIGNED_IN);
                List<User> others = new ArrayList<>();
                for (Object name : (Object[]) p[1]) {
                    if (!users.containsKey((String) name)) return failure("No such user: " + name);
                    others.add(users.get((String) name));
                }
                addConversation((String) p[2], new Date(), user, others.toArray(new User[0]));
                return answer(true);
            }
            default:
                throw new XmlRpcException("No such method: " + method);
        }
    }

    private Map<String, Object> signedInCall(String method, User user, Object[] p) {
        if (user == null) return failure(NOT_SIGNED_IN);
        switch (method) {
            case "get_inbox": {
                List<Object> list = new ArrayList<>();
                messages.stream().filter(m -> m.to == user).sorted(Comparator.comparing((MessageData m) -> m.sent).reversed())
                        .forEach(m -> list.add(struct("msg_subject", m.subject, "msg_from", m.from.name, "sent_date", m.sent)));
                return answer(true, "list", list);
            }
            case "get_subscribed_topic":
                return topicList(topics.stream().filter(t -> t.subscribers.contains(user)), p[1], p[2], user);
            case "get_unread_topic":
                return topicList(topics.stream().filter(t -> !t.readers.contains(user)), p[1], p[2], user);
            case "get_participated_topic": {
                User named = ((String) p[1]).isEmpty() ? user : users.get((String) p[1]);
                return topicList(topics.stream().filter(t -> t.author == named || t.repliers.contains(named)), p[2], p[3], user);
            }
            case "get_subscribed_forum":
                return forumList(forums.stream().filter(f -> f.subscribers.contains(user)), user);
            case "subscribe_topic":
            case "unsubscribe_topic": {
                TopicData topic = topic(p[1]);
                if (topic == null) return failure("No such topic");
                if (method.equals("subscribe_topic")) topic.subscribers.add(user);
                else topic.subscribers.remove(user);
                return answer(true);
            }
            default: {
                if (forums.stream().noneMatch(f -> f.id.equals(p[1]))) return failure("No such forum");
                addTopic((String) p[1], (String) p[2], user, new Date()).shortContent = (String) p[3];
                return answer(true);
            }
        }
    }

    private static Object[] params(XmlRpcRequest request) {
        Object[] params = new Object[request.getParameterCount()];
        for (int i = 0; i < params.length; i++) {
            params[i] = request.getParameter(i);
        }
        return params;
    }

    static Map<String, Object> struct(Object... keysAndValues) {
        Map<String, Object> struct = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) struct.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return struct;
    }

    static Map<String, Object> answer(boolean result, Object... keysAndValues) {
        Map<String, Object> answer = struct(keysAndValues);
        answer.put("result", result);
        return answer;
    }

    static Map<String, Object> failure(String reason) {
        return answer(false, "result_text", reason);
    }
}
