/*
 * Exercises the Podcast28750 list screen under Robolectric, with the podcast host served once for
 * the class and a new ScreenHost made before each test. open builds the activity, waits until the
 * adapter reports the expected item count, then lays the rows out through status. Every context
 * action then targets row 1, the first episode, either by long-press picking or by direct
 * selection. Tests check the player's index and state, cache files and statuses, the saved
 * playlist file, started intents, dialog texts and toasts. Live-stream tests save a one-track
 * playlist under the screen's file name before opening it.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast28750's jobs, each through the real screen with its feed on the podcast host.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast28750Test {

    /**
     * URL of the first episode, shown in row 1; the episode-screen test reuses it, and the cache,
     * metadata and share assertions here key on it.
     */
    static final String FIRST = "http://localhost:8000/Podcast28750/episode1.ogg";

    private ScreenHost host;
    private Podcast28750 screen;
    private RecyclerView list;

    @BeforeClass
    public static void serve() throws Exception {

        ScreenHost.servePodcastHost();
    }

    @Before
    public void setUp() {

        host = new ScreenHost();
    }

    private void open(Intent intent, int rows) {

        screen = Robolectric.buildActivity(Podcast28750.class, intent).setup().get();
        list = screen.findViewById(R.id.recycler);
        // Waits on the adapter's item count rather than child views, since children exist only
        // after a layout pass.
        host.await("the tracks", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        // The returned texts are dropped; the call is made for its fresh layout, which the
        // getChildAt calls in pick and the row-click test rely on.
        status(0);
    }

    /** The row's texts, laid out afresh. */
    private String status(int row) {

        return ScreenHost.rowTexts(list, row);
    }

    /** Picks the action in row 1's (the first episode's) context menu, as a long press does. */
    private boolean pick(int action) {

        return ScreenHost.pickContextItem(screen, list.getChildAt(1), action);
    }

    /** Selects a row 1 action that this screen's menu keeps hidden behind its first-commit flags. */
    private void select(int action) {

        ScreenHost.selectContextItem(screen, action, 1);
    }

    private void play() {

        // The pick result is asserted before waiting, so an unhandled action fails at once instead
        // of waiting on a player that never starts.
        assertTrue(pick(14));
        host.await("playing", () -> host.audio.get().isPlaying());
    }

    private List<String> infoDialog() {

        host.await("the info dialog", () -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        // Returned as a list so callers can check whole strings with containsAll, or call toString
        // for substring checks.
        return ScreenHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Saves a playlist of one live stream as the screen's playlist file, then opens the screen. */
    private void openWithLiveStream(String url) throws Exception {

        // Parallel arrays with one element each build a single track whose last field is
        // live_stream; its On air text is what the bad-stream test expects.
        Playlist live = new Playlist.PlaylistBuilder("Podcast28750/podcast_playlist_3", "Live")
                .addTracks(new String[] {url}, new String[] {"Live stream"}, new String[] {"On air"},
                        new String[] {"live_stream"}).build();
        new Playlist.PlaylistLoader(live).save(host.app, "Podcast28750_playlist.json");
        open(null, 1);
    }

    @Test
    public void drawerOpensTheScreenWithItsTracks() {

        Activity launcher = Robolectric.buildActivity(Podcast18367.class).setup().get();
        ListView drawer = launcher.findViewById(R.id.drawer_list);
        // The drawer position comes from the class-name array resource, so the test follows any
        // reordering of that array.
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Podcast28750.class.getName());
        drawer.performItemClick(null, position, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast28750.class.getName(), intent.getComponent().getClassName());
        open(intent, 2);
        assertEquals(Arrays.asList("Episode two: the E tone", "Jan 4, 2024", "Episode one: the A tone",
                "Jan 3, 2024"), ScreenHost.texts(list));
    }

    @Test
    public void refreshSavesThePlaylistAndALaterOpenLoadsIt() throws Exception {

        // Counts only PLAYLIST_SAVED broadcasts: the first open saves once and the refresh makes
        // the second.
        AtomicInteger saves = new AtomicInteger();
        IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.Podcast28750.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                saves.incrementAndGet();
            }
        }, filter);
        open(null, 2);
        host.await("the first save", () -> saves.get() == 1);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.await("the save after the refresh", () -> saves.get() == 2);
        // Rewrites the saved JSON by hand, turning Episode one: the A tone into Saved one: the A
        // tone, so the next open can only show that title if it read the file.
        File file = new File(screen.getFilesDir(), "Podcast28750_playlist.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), json.replace("Episode one", "Saved one").getBytes(StandardCharsets.UTF_8));
        open(null, 2);
        // FRESH shows the reopened screen treated the saved list as current, and row 1's edited
        // title shows its rows came from the file.
        assertEquals(PlaylistStatus.FRESH, Podcast28750_PlaylistManager.readStatus(screen));
        assertTrue(status(1), status(1).contains("Saved one: the A tone"));
    }

    @Test
    public void streamPauseRewindAndStopFromTheRowMenu() {

        open(null, 2);
        play();
        // Row 1 plays as track index 1, matching its list position.
        assertEquals(1, host.audio.get().trackIndex);
        assertTrue(status(1), status(1).contains("Streaming"));
        assertTrue(pick(16));
        host.await("paused", () -> host.audio.get().isPaused());
        // Seeks to 500 ms while paused, so the rewind has a position above 0 to reset.
        host.audio.get().seekTo(500);
        assertTrue(pick(18));
        host.await("rewound", () -> host.audio.get().getPosition() == 0);
        assertTrue(pick(17));
        host.await("stopped", () -> host.audio.get().isStopped());
    }

    @Test
    public void nextAndPreviousMoveThePlayer() {

        open(null, 2);
        play();
        // Bare views with only their ids set are passed to onClick, which is enough for the screen
        // to act on prev and next; prev from index 1 moves to 0 and next moves back to 1.
        View previous = new View(screen);
        previous.setId(R.id.prev);
        screen.onClick(previous);
        host.await("the first row", () -> host.audio.get().trackIndex == 0);
        View next = new View(screen);
        next.setId(R.id.next);
        screen.onClick(next);
        host.await("the second row", () -> host.audio.get().trackIndex == 1);
    }

    @Test
    public void repeatModeReachesThePlayer() {

        open(null, 2);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
    }

    @Test
    public void goToCurrentTrackOpensItsEpisode() {

        open(null, 2);
        play();
        // goto_current_track starts the episode screen with the playing track's index, 1 here.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast28750_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void trackInfoShowsTheRemoteTags() {

        // Shadow metadata is keyed on the first episode's URL with an empty header map, so only a
        // matching data source returns this artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FIRST, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "First Reciter");
        open(null, 2);
        select(6);
        assertTrue(infoDialog().containsAll(Arrays.asList(
                "Episode one: the A tone", "First Reciter", "One second of a 440 Hz tone.")));
    }

    @Test
    public void trackInfoShowsTheLiveStreamStats() throws Exception {

        // Listens on a free port on localhost; only /7.html is served, never the stream's own
        // path, and its body carries Evening recital and 128, both of which the dialog must show.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<body>3,1,7,100,5,128,Evening recital</body>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            openWithLiveStream("http://localhost:" + server.getAddress().getPort() + "/stream");
            // Builds a context menu item with id 6 and passes it straight to
            // onContextItemSelected, with no long press.
            screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, 0, 0, ""));
            String texts = infoDialog().toString();
            assertTrue(texts, texts.contains("Evening recital") && texts.contains("128"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoRemembersABadStream() throws Exception {

        int port;
        // The socket is opened and closed at once, leaving a free port with nothing listening, so
        // every request to the stream URL fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://localhost:" + port + "/stream";
        openWithLiveStream(url);
        MenuItem info = new ContextMenuBuilder(screen).add(6, 0, 0, "");
        screen.onContextItemSelected(info);
        assertTrue(infoDialog().contains("On air"));
        // lastBadHtml holds the failing URL; sending the same item again after the dialog is
        // dismissed leaves trackInfoTask null.
        assertEquals(url, screen.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();
        screen.onContextItemSelected(info);
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void trackInfoWithoutAnItemShowsTheErrorToast() {

        open(null, 2);
        // Calls showDialog with id 3 directly, with no track chosen, and expects the
        // unable-to-get-track-info toast.
        screen.showDialog(3);
        host.pump();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheCurrentTrack() {

        open(null, 2);
        play();
        // play() runs first so there is a current track; the shared text must then include the
        // first episode's URL.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains(FIRST));
    }

    @Test
    public void downloadThenDelete() {

        open(null, 2);
        select(12);
        // The status check follows the wait, since the row reads Downloaded only once the file
        // exists.
        host.await("the download", () -> host.cache.get().hasFile(FIRST));
        assertTrue(status(1), status(1).contains("Downloaded"));
        assertTrue(pick(19));
        host.await("the delete", () -> !host.cache.get().hasFile(FIRST));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {

        open(null, 2);
        select(11);
        host.await("playing", () -> host.audio.get().isPlaying());
        assertTrue(host.cache.get().hasFile(FIRST));
        // isPlayingLocalFile shows the player used the cached file rather than the stream URL.
        assertTrue(host.audio.get().isPlayingLocalFile());
    }

    @Test
    public void cancelStopsAQueuedDownload() {

        open(null, 2);
        select(12);
        select(13);
        // Download and cancel are selected back to back, and cancelBeforeDownload is called before
        // waiting; the test then expects CANCELLED with no cached file.
        host.cancelBeforeDownload();
        host.await("the cancel", () -> host.cache.get().getStatus(FIRST) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(host.cache.get().hasFile(FIRST));
    }

    @Test
    public void rowClickOpensTheEpisode() {

        open(null, 2);
        list.getChildAt(1).performClick();
        // Pumped so the click's work runs before the started intent is read.
        host.pump();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast28750_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void preferencesOpen() {

        open(null, 2);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
