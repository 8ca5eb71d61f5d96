/*
 * A plain record for a forum member; online-user entries come without an id.
 */
package app.core.model.forum;

public class ForumUser {
    public String userId;
    public String userName;
    public String avatarUrl;
}
