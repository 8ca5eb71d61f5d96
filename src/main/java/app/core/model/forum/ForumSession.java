/*
 * Holds the app's one forum session, shared by every module: the sign-in token plus the
 * conversation and topic the user last chose.
 */
package app.core.model.forum;

import app.core.data.forum.TopicItem;

/** The forum session: its sign-in token and what the user last chose. */
public class ForumSession {
    public String token;
    public Conversation selectedConversation;
    public TopicItem selectedTopic;
}
