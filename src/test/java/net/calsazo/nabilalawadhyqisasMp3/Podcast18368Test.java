/*
 * Drives the Podcast18368 list screen under Robolectric against the podcast host that setUp
 * starts. Each feature is checked by its visible effect: row texts, local broadcasts, started
 * intents, player and cache state, dialogs and toasts. Every test first calls open, which builds
 * the activity and blocks until the recycler shows the expected number of rows. The pick and
 * select helpers then fire context actions and pump the host so queued work runs before the test
 * asserts. The screen and list fields are replaced on each open, so a test that opens twice
 * asserts on the latest screen. Live-stream tests write a one-track playlist file before opening,
 * so the screen shows that single track.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast18368's jobs, each through the real screen with its feed on the podcast host.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast18368Test {

    /**
     * Enclosure URL of the older episode, which sits in row 1 because rows come newest first; the
     * download and track-info tests key cache status and shadow metadata on this exact string.
     */
    static final String EPISODE_ONE = "http://localhost:8000/Podcast18368/episode1.ogg";
    private ScreenHost host;
    private Podcast18368 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {

        // Unlike the other test classes here, which serve the host once per class, this one serves
        // it before every test and then makes a fresh ScreenHost.
        ScreenHost.servePodcastHost();
        host = new ScreenHost();
    }

    /**
     * Builds and fully sets up the activity with the given intent, null for a plain launch, then
     * waits until the recycler has exactly rows children; asserting texts before that wait could
     * see an empty or partial list.
     */
    private void open(Intent intent, int rows) {

        screen = Robolectric.buildActivity(Podcast18368.class, intent).setup().get();
        list = screen.findViewById(R.id.recycler);
        host.await("the episodes", () -> list.getChildCount() == rows);
    }

    private void pick(int row, int action) {

        // pickContextItem returns whether the action was handled, so a false fails here at once;
        // the pump afterwards lets the player or cache work run before the caller waits on its
        // state.
        assertTrue(ScreenHost.pickContextItem(screen, list.getChildAt(row), action));
        host.pump();
    }

    /** Selects a context action this screen's menu keeps hidden behind its first-commit flags. */
    private void select(int action, int row) {

        // Unlike pick, no row view or result is involved: the action id is dispatched for the
        // given row index directly.
        ScreenHost.selectContextItem(screen, action, row);
        host.pump();
    }

    private String infoDialog() {

        // Both the screen's own showingTrackInfo flag and a showing dialog are required, since the
        // latest dialog alone could be an earlier one that was already dismissed.
        host.await("the info dialog", () -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Flattens every text in the dialog's view tree into one string, so callers test with
        // contains.
        return ScreenHost.texts(dialog.getWindow().getDecorView()).toString();
    }

    /** Saves a playlist with one live stream, which the next open loads. */
    private void openWithLiveStream(String url) throws Exception {

        // The builder takes parallel arrays with one element per track, so these one-element
        // arrays make a single track whose last field is live_stream; its On air text is what the
        // bad-stream test expects in the dialog.
        Playlist live = new Playlist.PlaylistBuilder("Podcast18368/podcast_playlist_1", "Live")
                .addTracks(new String[] {url}, new String[] {"Live recital"}, new String[] {"On air"},
                        new String[] {"live_stream"}).build();
        // Written under the screen's playlist file name before open, so the screen finds a saved
        // list with one track, which is why open waits for 1 row.
        new Playlist.PlaylistLoader(live).save(host.app, "Podcast18368_playlist.json");
        open(null, 1);
    }

    @Test
    public void drawerOpensTheScreenWithItsTracks() {

        // The drawer position is looked up in the class-name array resource rather than
        // hard-coded, so the test follows any reordering of that array.
        Activity launcher = Robolectric.buildActivity(Podcast18367.class).setup().get();
        ListView drawer = launcher.findViewById(R.id.drawer_list);
        drawer.performItemClick(null, asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Podcast18368.class.getName()), 0);
        // The click only records the started intent; the test passes it to open, so the screen is
        // built with the exact extras the drawer sent.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast18368.class.getName(), intent.getComponent().getClassName());
        open(intent, 2);
        // Each row yields a title then a date, newest first: lesson two of May 10 above lesson one
        // of May 9.
        assertEquals(asList("Lesson two: the bright tone", "May 10, 2024", "Lesson one: the deep tone",
                "May 9, 2024"), ScreenHost.texts(list));
    }

    @Test
    public void refreshExpandsAndTheNextOpenLoadsTheSavedList() {

        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Listens to four PLAYLIST_ actions and stores each by its suffix; for example an action
        // ending PLAYLIST_SAVED is stored as SAVED, because the +9 skips the nine characters of
        // PLAYLIST_.
        for (String name : asList("LOADED", "NOT_LOADED", "EXPANDED", "SAVED")) {
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.broadcast.PLAYLIST_" + name);
        }
        // An intent filter must list every category the intent carries, so CATEGORY_DEFAULT is
        // added to match broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                broadcasts.add(action.substring(action.indexOf("PLAYLIST_") + 9));
            }
        }, filter);
        open(null, 2);
        host.await("the save", () -> broadcasts.contains("SAVED"));
        // With no saved file, the first open reports NOT_LOADED, then expands the feed and saves
        // it, in exactly that order.
        assertEquals(asList("NOT_LOADED", "EXPANDED", "SAVED"), broadcasts);

        broadcasts.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.await("the save", () -> broadcasts.contains("SAVED"));
        // Refresh makes no load attempt: only EXPANDED and then SAVED arrive.
        assertEquals(asList("EXPANDED", "SAVED"), broadcasts);

        broadcasts.clear();
        open(null, 2);
        host.await("the load", () -> broadcasts.contains("LOADED"));
        // The reopened screen's first broadcast is LOADED, showing it read the file the refresh
        // saved.
        assertEquals("LOADED", broadcasts.get(0));
    }

    @Test
    public void playPauseRewindAndStopFromTheContextMenu() {

        open(null, 2);
        AudioService audio = host.audio.get();
        // After action 14 on row 0 the test waits for playing, and the row's texts gain a
        // Streaming line between its date and the next row.
        pick(0, 14);
        host.await("playing", audio::isPlaying);
        assertEquals(asList("Lesson two: the bright tone", "May 10, 2024", "Streaming",
                "Lesson one: the deep tone", "May 9, 2024"), ScreenHost.texts(list));

        // Half a second of main-looper time passes so that, once paused, the player has a position
        // above 0 to check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        pick(0, 16);
        host.await("paused", audio::isPaused);
        assertTrue(audio.getPosition() > 0);
        // After action 18 the position is already 0, with no wait needed.
        pick(0, 18);
        assertEquals(0, audio.getPosition());
        pick(0, 17);
        host.await("stopped", audio::isStopped);
    }

    @Test
    public void repeatModeFromTheMenu() {

        open(null, 2);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
    }

    @Test
    public void gotoCurrentTrackOpensThePlayingEpisode() {

        open(null, 2);
        // Row 1 is the older episode at track index 1, the value the goto intent must carry.
        pick(1, 14);
        host.await("playing", host.audio.get()::isPlaying);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast18368_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void rowClickOpensTheEpisode() {

        open(null, 2);
        list.getChildAt(1).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast18368_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void preferencesFromTheMenu() {

        open(null, 2);
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadCancelAndDelete() {

        open(null, 2);
        AudioCacheService cache = host.cache.get();
        // With the status forced to DOWNLOADING, action 13 on row 1 starts a service with the
        // FileDownloader CANCEL action; the status is then set back to NONE before the download
        // that follows.
        cache.setStatus(EPISODE_ONE, CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(ScreenHost.pickContextItem(screen, list.getChildAt(1), 13));
        assertEquals("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.action.CANCEL",
                shadowOf(host.app).peekNextStartedService().getAction());
        cache.setStatus(EPISODE_ONE, CacheItem.CacheStatus.NONE);

        select(12, 1);
        host.await("the download", () -> cache.hasFile(EPISODE_ONE));
        pick(1, 19);
        host.await("the deletion", () -> !cache.hasFile(EPISODE_ONE));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlay() {

        String episodeTwo = "http://localhost:8000/Podcast18368/episode2.ogg";
        open(null, 2);
        select(11, 0);
        // One wait covers both the cached file and playback, since they complete at different
        // times; the player's current URL then confirms the newest episode was downloaded and
        // played.
        host.await("playing the download", () -> host.cache.get().hasFile(episodeTwo) && host.audio.get().isPlaying());
        assertEquals(episodeTwo, host.audio.get().getCurrentItem().url);
    }

    @Test
    public void trackInfoShowsTheRemoteTags() {

        // Shadow metadata is keyed on the episode URL with an empty header map; only a matching
        // data source returns this artist for the dialog.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_ONE, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "First Reader");
        open(null, 2);
        select(6, 1);
        String texts = infoDialog();
        assertTrue(texts, texts.contains("Lesson one: the deep tone") && texts.contains("First Reader")
                && texts.contains("One second of a 330 Hz tone."));
    }

    @Test
    public void trackInfoShowsTheLiveStreamStats() throws Exception {

        // The stream's own server, so no other test run's podcast host answers for it
        byte[] page = Files.readAllBytes(Paths.get("stubs/podcast-host/7.html"));
        // Binds port 0 on loopback so the system picks a free port, and the stream URL is built
        // from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served, with the stub page's bytes; the live.ogg path has no handler.
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            openWithLiveStream("http://localhost:" + server.getAddress().getPort() + "/live.ogg");
            select(6, 0);
            String texts = infoDialog();
            assertTrue(texts, texts.contains("Live test tone, 330 Hz") && texts.contains("64"));
        } finally {
            // Stopped with no delay inside finally, so the server also shuts down when an
            // assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void trackInfoRemembersABadStream() throws Exception {

        int port;
        // The socket is opened and closed at once, leaving a free port with nothing listening, so
        // every request to this stream URL fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://localhost:" + port + "/stream";
        openWithLiveStream(url);
        select(6, 0);
        // Even when the page cannot be read, the dialog still shows the track's stored On air
        // text.
        assertTrue(infoDialog().contains("On air"));
        // The screen records the failing URL in lastBadHtml; asking for info on the same stream
        // again then leaves infoTask null.
        assertEquals(url, screen.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();
        select(6, 0);
        assertNull(screen.infoTask);
    }

    @Test
    public void trackInfoWithoutAnItemShowsTheErrorToast() {

        open(null, 2);
        // Calls showDialog with id 3 directly, with no track chosen for it, and expects the
        // unable-to-get-track-info toast instead of a dialog.
        screen.showDialog(3);
        host.pump();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
