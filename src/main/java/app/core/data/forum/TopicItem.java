/*
 * A topic-list row. The type field tells a forum row, which uses the forum fields, from a topic
 * row.
 */
package app.core.data.forum;

/** A row of a topic list: a topic, or a forum (subscribed forums above the topics). */
public class TopicItem extends ForumTopic {
    public enum TopicViewType {Forum, Topic}

    public TopicViewType type;
    public String forumTitle;
    public String forumDescription;
    public boolean subOnly;
}
