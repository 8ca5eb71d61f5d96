package app.core.model.forum;

/** The forum session: its sign-in token and what the user last chose. */
public class ForumSession {
    public String token;
    public Conversation selectedConversation;
}
