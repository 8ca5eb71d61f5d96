/*
 * The plain record for one topic row. ForumService.topic fills only the ids, title, closed, unread
 * and subscribed flags, counts, author names, times, short content and icon. isSticky,
 * isAnnouncement, authorId and prefix are not set there.
 */
package app.core.data.forum;

import java.util.Date;

/** A topic as the forum lists it. */
public class ForumTopic {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isLocked;
    public boolean isClosed;
    public boolean isUnread;
    public boolean isSubscribed;
    public int replyNum;
    public int viewNum;
    public int likeNum;
    public String author;
    public String authorId;
    public String displayName;
    public String lastReplyAuthor;
    public String lastReplyAuthorId;
    public String lastReplyId;
    public Date lastReplyTime;
    public Date timestamp;
    public String shortContent;
    public String iconUrl;
    public String folder;
    public String prefix;
    public String realTopicId;
    public String movedForumId;
    public String firstPostId;
}
