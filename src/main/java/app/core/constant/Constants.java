/*
 * Holds app-wide constants, such as the kinds of topic list a screen can show.
 */
package app.core.constant;

public final class Constants {
    private Constants() {
    }

    /** What a topic list shows. */
    public enum TopicDisplayMode {Browse, Subscribed, Unread, Timeline, Participated, StartedBy, RepliedBy, Search}
}
