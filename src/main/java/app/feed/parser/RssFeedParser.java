/*
 * RSS 2.0 parser: root rss, with items in item elements.
 */
package app.feed.parser;

import android.content.Context;

/** Parses RSS 2.0 feeds. */
public class RssFeedParser extends FeedParser {
    public RssFeedParser(Context context) {
        super(context, "rss", "item");
    }
}
