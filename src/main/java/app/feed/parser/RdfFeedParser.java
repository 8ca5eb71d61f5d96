/*
 * RSS 1.0 parser: root RDF, matched by local name, with items in item elements.
 */
package app.feed.parser;

import android.content.Context;

/** Parses RDF (RSS 1.0) feeds. */
public class RdfFeedParser extends FeedParser {
    public RdfFeedParser(Context context) {
        super(context, "RDF", "item");
    }
}
