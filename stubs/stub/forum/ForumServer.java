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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

    public static class User {
        public String id;
        public String name;
        public String password;
        public String avatarUrl;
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
