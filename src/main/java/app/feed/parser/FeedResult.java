/*
 * Pairs an outcome with its data. From the parsers, Failed carries null data and NoChange carries
 * the feed as it was.
 */
package app.feed.parser;

/** A fetch's outcome and its data. */
public class FeedResult<T> {
    public enum Status {Success, Failed, NoChange}

    private final Status status;
    private final T data;

    public FeedResult(Status status, T data) {
        this.status = status;
        this.data = data;
    }

    public Status getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }
}
