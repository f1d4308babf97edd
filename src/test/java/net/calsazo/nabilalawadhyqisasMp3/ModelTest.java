/*
 * Unit tests for the playlist model, run under Robolectric against a local HTTP server that
 * answers every path with one fixed two-item RSS feed. expand builds a playlist from one asset
 * track followed by feed tracks that point at that server. The tests check how a feed expands into
 * episodes, how a failed feed or a cancel ends a build, how a saved playlist reads back, how next
 * and previous move under the repeat and shuffle modes, and how dates and durations are parsed and
 * formatted. The server handler reads the builder field that expand sets, so a request can cancel
 * the build that is running.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * The first item carries every field the parser is checked on, including an escaped ampersand
     * and an hour-based duration. The second has only a title, a plain-seconds duration and an
     * enclosure, so the tests can check what happens when fields are absent.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Show</title><itunes:author>Channel</itunes:author>"
            + "<item><title>One</title><description>First &amp; best</description>"
            + "<pubDate>Tue, 02 Mar 2021 10:00:00 +0000</pubDate><itunes:duration>1:02:05</itunes:duration>"
            + "<itunes:author>Host</itunes:author><enclosure url=\"http://h/1.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><itunes:duration>125</itunes:duration>"
            + "<enclosure url=\"http://h/2.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private HttpServer server;
    private String base;
    private Playlist.PlaylistBuilder builder;
    /**
     * Counts every request the server handles. The cancel test resets it and reads it to prove how
     * many feeds were fetched.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is then built from the port that was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            if (exchange.getRequestURI().getPath().equals("/cancel.xml")) {
                // This runs while expand's builder is still fetching feeds, so the cancel lands
                // between one feed and the next.
                builder.cancel();
            }
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            // Every path gets the same body, but only /missing.xml gets status 404, which is how a
            // failed feed is produced.
            int code = exchange.getRequestURI().getPath().equals("/missing.xml") ? 404 : 200;
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, and the next test binds a new port.
        server.stop(0);
    }

    /**
     * Builds arrays with one more slot than there are feeds. Slot 0 is always an asset, and slot i
     * is a feed whose file is base plus feeds[i-1]. For two feeds, n is 3 and slots 1 and 2 hold
     * the two feed URLs. The builder is stored in the field before addTracks runs so the handler
     * can cancel it.
     */
    private Playlist expand(String... feeds) {
        int n = feeds.length + 1;
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        files[0] = "a.mp3";
        titles[0] = "Asset";
        descriptions[0] = "";
        types[0] = "asset";
        for (int i = 1; i < n; i++) {
            files[i] = base + feeds[i - 1];
            titles[i] = descriptions[i] = "";
            types[i] = "feed";
        }
        builder = new Playlist.PlaylistBuilder("Podcast18367/podcast_playlist_2", "Show");
        return builder.addTracks(files, titles, descriptions, types).build();
    }

    @Test
    public void feedExpandsIntoEpisodes() {
        Playlist p = expand("feed.xml");
        // One asset plus the feed's two items gives three entries.
        assertEquals(3, p.size());
        assertEquals("Podcast18367", p.activityName);
        assertTrue(p.getItem(0).isAsset());
        AudioItem one = p.getItem(1);
        assertEquals("http://h/1.mp3", one.url);
        assertEquals("One", one.title);
        assertEquals("First & best", one.description);
        assertEquals("Tue, 02 Mar 2021 10:00:00 +0000", one.pubDate);
        // 1:02:05 is 1×3600 + 2×60 + 5 = 3725 seconds.
        assertEquals(3725, one.duration);
        assertEquals("Host", one.author);
        assertTrue(one.isRemote() && !one.isLiveStream());
        assertEquals(125, p.getItem(2).duration);
        // The second item has no item-level author, and the channel's author is not copied into
        // it.
        assertNull(p.getItem(2).author);
    }

    @Test
    public void failedFeedGivesNoPlaylistAndCancelStopsPartWay() {
        // A 404 on the only feed makes build return null, not a playlist that holds just the
        // asset.
        assertNull(expand("missing.xml"));
        requests.set(0);
        // The cancel.xml request cancels the builder, so feed.xml is never fetched and the counter
        // stays at exactly 1.
        expand("cancel.xml", "feed.xml");
        assertTrue(builder.isCancelled());
        assertEquals(1, requests.get());
    }

    @Test
    public void savedPlaylistLoadsEqual() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = expand("feed.xml");
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // The index and a shuffled order are set before saving so the reload can be checked for
        // both.
        p.setCurrentIndex(2);
        p.shuffle();
        // The timestamp that save writes must fall between this moment and the check made after
        // open.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "Podcast18367_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open exposes timestamp before read parses the playlist, so a caller can judge the file's
        // age first.
        loader.open(context, "Podcast18367_playlist.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist q = loader.read(context);
        assertTrue(!loader.hasFailed() && !loader.isCancelled());
        assertEquals(p.items, q.items);
        assertEquals(p.order, q.order);
        assertEquals(2, q.getCurrentIndex());
        assertTrue(q.isSamePlaylist(p) && !q.sameInstance(p));
        assertEquals(p.folder, q.folder);
        assertEquals(p.title, q.title);
        assertEquals(p.repeatMode, q.repeatMode);
        assertEquals(p.playbackOrder, q.playbackOrder);

        // Opening a file that does not exist must throw FileNotFoundException.
        try {
            new Playlist.PlaylistLoader().open(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            // NOT_FOUND in the managers
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = expand("feed.xml");
        p.setCurrentIndex(2);
        // With repeat OFF at the last index, next returns -1 and leaves the current index at 2.
        assertEquals(-1, p.next(Playlist.AddMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, p.next(Playlist.AddMode.AUTOMATIC));
        // ONE_TRACK repeats only on an AUTOMATIC advance. A MANUAL next from the last track still
        // gives -1.
        assertEquals(-1, p.next(Playlist.AddMode.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps next from index 2 to 0, and previous from 0 back to 2.
        assertEquals(0, p.next(Playlist.AddMode.AUTOMATIC));
        assertEquals(2, p.previous());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertEquals(-1, p.previous());

        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        p.setCurrentIndex(1);
        p.shuffle();
        Set<Integer> visited = new HashSet<>();
        List<Integer> path = new ArrayList<>();
        // Repeat is OFF here, so the walk ends when next returns -1. The path starts at current
        // index 1 and must equal order, so shuffle puts the current track first and visits each of
        // the three tracks once.
        for (int i = p.getCurrentIndex(); i >= 0; i = p.next(Playlist.AddMode.AUTOMATIC)) {
            visited.add(i);
            path.add(i);
        }
        assertEquals(3, path.size());
        assertEquals(3, visited.size());
        assertEquals(p.order, path);
    }

    @Test
    public void datesAndTimes() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // A UTC calendar reads hour 10 unchanged from the +0000 offset.
        c.setTime(DateParser.parse("Tue, 02 Mar 2021 10:00:00 +0000"));
        assertEquals(2021, c.get(Calendar.YEAR));
        assertEquals(10, c.get(Calendar.HOUR_OF_DAY));
        c = Calendar.getInstance();
        c.setTime(DateParser.parse("2010"));
        assertEquals(2010, c.get(Calendar.YEAR));
        // A bare year parses, and text that is not a date gives null.
        assertNull(DateParser.parse("soon"));
        // 3725000 ms is 3725 s, shown as hours:minutes:seconds. 125 s is under an hour, so it
        // shows as 2:05 with no hour field.
        assertEquals("1:02:05", TimeFormatter.formatMillis(3725000));
        assertEquals("2:05", TimeFormatter.formatSeconds(125));
    }
}
