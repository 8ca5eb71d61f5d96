/*
 * Downloads a feed over HttpURLConnection and streams the body through an XmlPullParser. It sends
 * the saved ETag, so an unchanged feed costs only a 304. Subclasses supply only the root and item
 * element names. The loop walks every event, opens an item at each item start tag, files the child
 * elements it knows into it, and closes it at the matching end tag. A filled feed comes back as
 * Success, a 304 as NoChange and a wrong root as Failed; I/O and XML errors are thrown to the
 * caller.
 */
package app.feed.parser;

import android.content.Context;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fetches a feed's link over HTTP and parses the document when its root is the parser's format:
 * the feed's title and its items (title, link, description, date, enclosure and its media type).
 * Another format gives Failed, so that the next parser can be tried; not modified gives NoChange.
 */
public abstract class FeedParser {
    /**
     * Tried in this order, and the first that parses wins: with weekday, without weekday, ISO with
     * offset, ISO with milliseconds, date only. The date-only format stays last because
     * SimpleDateFormat.parse accepts a leading part of the text; placed earlier, it would drop the
     * time from full timestamps.
     */
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"};
    private final String rootName;
    private final String itemName;

    /** The context is the app's, as the callers hand it. */
    protected FeedParser(Context context, String rootName, String itemName) {
        this.rootName = rootName;
        this.itemName = itemName;
    }

    /** Fills the feed with what its link serves. */
    public FeedResult<Feed> parse(Feed feed) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
        if (feed.getETag() != null) {
            connection.setRequestProperty("If-None-Match", feed.getETag());
        }
        try {
            // A 304 returns the feed untouched.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new FeedResult<>(FeedResult.Status.NoChange, feed);
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, getName gives local names, so rdf:RDF matches "RDF",
                // content:encoded matches "encoded" and dc:date matches "date".
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                parser.nextTag();
                if (!rootName.equals(parser.getName())) {
                    return new FeedResult<>(FeedResult.Status.Failed, null);
                }
                List<FeedItem> items = new ArrayList<>();
                FeedItem item = null;
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    // Checked before the start-tag test, because an item's end tag is what files
                    // it. An item without a guid takes its link as guid.
                    if (parser.getEventType() == XmlPullParser.END_TAG && itemName.equals(parser.getName())) {
                        if (item.getGuid() == null) item.setGuid(item.getLink());
                        items.add(item);
                        item = null;
                    }
                    if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                    String name = parser.getName();
                    if (itemName.equals(name)) {
                        item = new FeedItem();
                    } else if (item == null) {
                        // Outside items, only the first title sets the feed's title, and only when
                        // the feed has none yet.
                        if (name.equals("title") && feed.getTitle() == null) feed.setTitle(parser.nextText().trim());
                    } else if (name.equals("link") && parser.getAttributeValue(null, "href") != null) {
                        // Links with href are Atom style: rel enclosure gives the enclosure, no
                        // rel or alternate gives the item link, and any other rel is skipped.
                        String rel = parser.getAttributeValue(null, "rel");
                        if ("enclosure".equals(rel)) {
                            item.setEnclosureLink(parser.getAttributeValue(null, "href"));
                            item.setEnclosureType(parser.getAttributeValue(null, "type"));
                        } else if (rel == null || rel.equals("alternate")) {
                            item.setLink(parser.getAttributeValue(null, "href"));
                        }
                    } else if (name.equals("enclosure")) {
                        item.setEnclosureLink(parser.getAttributeValue(null, "url"));
                        item.setEnclosureType(parser.getAttributeValue(null, "type"));
                    } else if (name.equals("title")) {
                        item.setTitle(parser.nextText().trim());
                    } else if (name.equals("link")) {
                        item.setLink(parser.nextText().trim());
                    } else if (name.equals("guid") || name.equals("id")) {
                        item.setGuid(parser.nextText().trim());
                    } else if (name.equals("description") || name.equals("summary") || name.equals("content") || name.equals("encoded")) {
                        // Of description, summary, content and encoded, the last one met in the
                        // item wins; the same holds for the date elements below.
                        item.setDescription(parser.nextText().trim());
                    } else if (name.equals("pubDate") || name.equals("date") || name.equals("published") || name.equals("updated")) {
                        item.setPubDate(parseDate(parser.nextText().trim()));
                    }
                }
                // The ETag becomes whatever this response sends, or null when it sends none.
                feed.setETag(connection.getHeaderField("ETag"));
                feed.setFeedItems(items);
                return new FeedResult<>(FeedResult.Status.Success, feed);
            }
        } finally {
            // Runs on every path, including the early returns and thrown exceptions.
            connection.disconnect();
        }
    }

    /**
     * Returns null when no format fits, which leaves the item undated.
     */
    private static Date parseDate(String text) {
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException ignored) {
                // the next format
            }
        }
        return null;
    }
}
