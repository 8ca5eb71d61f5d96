package stub.forum;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the forum server: an in-memory forum that answers the app's XML-RPC calls
 * (app.core.api.ForumApi) over HTTP on a port of this machine. Each answer is a struct; a failed
 * one has result false and the reason in result_text. Calls for a signed-in user take the token
 * that login gives as their first parameter.
 */
public class ForumServer {
    public final Map<String, Object> config = new HashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private WebServer webServer;

    public static class User {
        public String id;
        public String name;
        public String password;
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
                if (user == null) return failure("Not signed in");
                return answer(true, "user_id", user.id, "username", user.name);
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

    static Map<String, Object> answer(boolean result, Object... keysAndValues) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("result", result);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            answer.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return answer;
    }

    static Map<String, Object> failure(String reason) {
        return answer(false, "result_text", reason);
    }
}
