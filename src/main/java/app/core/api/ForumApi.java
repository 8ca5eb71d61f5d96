/*
 * Wraps one forum address in an Apache XML-RPC client and sends the forum's remote methods to it.
 * The constructor checks the address and configures the client once. After that, call() sends a
 * method with its parameters and returns the answer as a struct map. The static helpers build page
 * addresses by adding a path to the same address.
 */
package app.core.api;

import app.core.model.forum.ForumModule;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/** The XML-RPC client of one forum address. */
public class ForumApi {
    /**
     * The address exactly as given. The page helpers append paths straight to it, so it needs a
     * trailing slash for them to give proper paths.
     */
    public final String url;
    private final XmlRpcClient client = new XmlRpcClient();

    public ForumApi(String url) {
        this.url = url;
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            // A malformed address fails at construction as an IllegalArgumentException whose
            // message is the address, so a ForumApi never exists without a usable server URL.
            config.setServerURL(new URL(url));
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(url, ex);
        }
        client.setConfig(config);
    }

    /** The topic's page on the forum. */
    public static String getTopicUrl(ForumModule forum, String topicId, String title, String forumId, boolean isAnnouncement) {
        // Plain concatenation: for an address ending in a slash, topic 42 gives that address
        // followed by topic/42.
        return forum.api.url + "topic/" + topicId;
    }

    /** The conversation's page on the forum. */
    public static String getConversationUrl(ForumModule forum, String conversationId) {
        return forum.api.url + "conversation/" + conversationId;
    }

    /** Calls the method; the forum answers each with a struct. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> call(String method, Object... params) throws XmlRpcException {
        // The cast to Map is checked at run time, so an answer that is not a struct throws
        // ClassCastException here. Its keys and values are not checked.
        return (Map<String, Object>) client.execute(method, params);
    }
}
