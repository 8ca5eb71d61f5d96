/*
 * The plain record for one node of a forum tree. ForumService fills it from a forum list answer;
 * isUnread comes from the session user's view.
 */
package app.core.data.forum;

/** A forum of a forum module's tree; the top forums' parent is "-1". */
public class ForumForum {
    public String forumId;
    public String parentId;
    public String title;
    public String description;
    public boolean isUnread;
    public boolean subOnly;
    public boolean hasChildForum;
}
