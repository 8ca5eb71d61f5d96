/*
 * Serves one RSS, one Atom and one RDF document from a local stub HTTP server and runs every
 * FeedParser against all three URLs. A parser must succeed only on its own format, and all three
 * must map item fields and dates the same way. setUp registers the documents and builds base from
 * the port that start returns. Each parse builds a Feed that points at base plus a path, and
 * tearDown stops the server. The second test relies on one parser instance that remembers its last
 * fetch of a feed, so an identical repeat reports NoChange until the served body changes.
 */
package app.feed.parser;

import static com.appyet.TestSupport.rss;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import stub.feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    /**
     * The Atom entry gives its enclosure as a link with rel enclosure instead of a separate
     * element. The test expects that link and its type to become the item's enclosure fields, and
     * the id to become the guid.
     */
    private static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atomic</title>"
            + "<entry><title>First</title><link href=\"http://localhost/first\"/><id>urn:1</id><updated>2026-11-28T10:00:00Z</updated>"
            + "<summary>One</summary><link rel=\"enclosure\" href=\"http://localhost/1.mp4\" type=\"video/mp4\"/></entry></feed>";
    /**
     * The RSS 1.0 item sits outside channel and carries its date as dc:date. It has no enclosure,
     * so the test expects a null enclosure link.
     */
    private static final String RDF = "<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" "
            + "xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>Resource</title></channel>"
            + "<item><title>Only</title><link>http://localhost/only</link><description>Described</description>"
            + "<dc:date>2026-11-28T10:00:00+00:00</dc:date></item></rdf:RDF>";
    private FeedServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        server.put("/rss", rss("Hello", "World"));
        server.put("/atom", ATOM);
        server.put("/rdf", RDF);
        base = "http://localhost:" + server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only the link is set on the Feed, so the parser itself must fetch the document over HTTP
     * from the stub server.
     */
    private FeedResult<Feed> parse(FeedParser parser, String path) throws Exception {
        Feed feed = new Feed();
        feed.setLink(base + path);
        return parser.parse(feed);
    }

    @Test
    public void eachParserReadsItsFormatAndFailsOnTheOthers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<FeedParser> parsers = Arrays.asList(new RssFeedParser(context), new AtomFeedParser(context), new RdfFeedParser(context));
        List<String> paths = Arrays.asList("/rss", "/atom", "/rdf");
        List<String> titles = Arrays.asList("Daily", "Atomic", "Resource");
        // The lists line up by index, which makes the loops a 3×3 matrix. The diagonal (p == d)
        // must succeed with that format's channel title, and every other pairing must return
        // Failed. For example, p=0, d=1 runs the RSS parser on the Atom document and expects
        // Failed.
        for (int p = 0; p < parsers.size(); p++) {
            for (int d = 0; d < paths.size(); d++) {
                FeedResult<Feed> result = parse(parsers.get(p), paths.get(d));
                assertEquals(p == d ? FeedResult.Status.Success : FeedResult.Status.Failed, result.getStatus());
                if (p == d) assertEquals(titles.get(p), result.getData().getTitle());
            }
        }

        // rss("Hello", "World") gives items in argument order, and the expected values show that
        // the helper derives each item's link, guid, description and mp3 enclosure from its title
        // and index.
        List<FeedItem> rssItems = parse(parsers.get(0), "/rss").getData().getFeedItems();
        assertEquals(2, rssItems.size());
        FeedItem hello = rssItems.get(0);
        assertEquals(Arrays.asList("Hello", "http://localhost/0", "Hello", "About Hello", "http://localhost/0.mp3", "audio/mpeg"),
                Arrays.asList(hello.getTitle(), hello.getLink(), hello.getGuid(), hello.getDescription(), hello.getEnclosureLink(),
                        hello.getEnclosureType()));
        // The same millisecond value is asserted for all three formats, so the RSS date string,
        // the Atom Z suffix and the dc:date +00:00 offset must all resolve to one instant.
        assertEquals(1795860000000L, hello.getPubDate().getTime());

        FeedItem first = parse(parsers.get(1), "/atom").getData().getFeedItems().get(0);
        assertEquals(Arrays.asList("First", "http://localhost/first", "urn:1", "One", "http://localhost/1.mp4", "video/mp4"),
                Arrays.asList(first.getTitle(), first.getLink(), first.getGuid(), first.getDescription(), first.getEnclosureLink(),
                        first.getEnclosureType()));
        assertEquals(1795860000000L, first.getPubDate().getTime());

        FeedItem only = parse(parsers.get(2), "/rdf").getData().getFeedItems().get(0);
        assertEquals(Arrays.asList("Only", "http://localhost/only", "Described"), Arrays.asList(only.getTitle(), only.getLink(), only.getDescription()));
        assertEquals(1795860000000L, only.getPubDate().getTime());
        assertNull(only.getEnclosureLink());
    }

    @Test
    public void anUnchangedFeedGivesNoChange() throws Exception {
        Feed feed = new Feed();
        feed.setLink(base + "/rss");
        RssFeedParser parser = new RssFeedParser(RuntimeEnvironment.getApplication());
        // The first parse returns Success and an identical second parse on the same parser and
        // Feed returns NoChange. The parser therefore keeps something from the previous response
        // for this feed.
        assertEquals(FeedResult.Status.Success, parser.parse(feed).getStatus());
        assertEquals(FeedResult.Status.NoChange, parser.parse(feed).getStatus());
        // Changing the served body to three items makes the next parse return data again, with all
        // three items.
        server.put("/rss", rss("Hello", "World", "Again"));
        assertEquals(3, parser.parse(feed).getData().getFeedItems().size());
    }
}
