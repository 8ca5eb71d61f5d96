/*
 * Wraps one page of conversations, as returned inside an ApiResult.
 */
package app.core.model.forum;

import java.util.List;

/** A page of the user's conversations. */
public class ConversationBox {
    public List<Conversation> conversations;
}
