package app.core.constant;

public final class Constants {
    private Constants() {
    }

    /** What a topic list shows. */
    public enum FieldSort2Order {Browse, Subscribed, Unread, Timeline, Participated, StartedBy, RepliedBy, Search}
}
