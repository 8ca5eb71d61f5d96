/*
 * Maps the JSON data of a FeedGroup module, which lists the ids of its feeds.
 */
package app.feed.json;

import java.util.List;

/** A FeedGroup module's JSON data: the feeds it lists. */
public class FeedGroup {
    public List<Long> feedIds;
}
