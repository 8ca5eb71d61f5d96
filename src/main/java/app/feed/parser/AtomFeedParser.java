/*
 * Atom parser: root element feed, with items in entry elements.
 */
package app.feed.parser;

import android.content.Context;

/** Parses Atom feeds. */
public class AtomFeedParser extends FeedParser {
    public AtomFeedParser(Context context) {
        super(context, "feed", "entry");
    }
}
