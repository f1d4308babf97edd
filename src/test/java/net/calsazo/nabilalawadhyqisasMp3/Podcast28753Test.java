/*
 * Drives the Podcast28753 activity under Robolectric through its menus, row context actions and
 * buttons. It checks the effects on the AudioService and AudioCacheService that ScreenHost binds,
 * on the saved playlist file, and on the intents the screen starts. Each test gets a fresh
 * ScreenHost in setUp and then calls open. open waits until the adapter holds both episodes and
 * lays the list out, so that row views exist for pick and status. The feed comes from the podcast
 * host, which serve starts once for the whole class.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Podcast28753's jobs, each through the real screen with its feed on the podcast host.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast28753Test {

    /**
     * Package prefix, joined with the save action to form the broadcast that the playlist manager
     * sends after each save.
     */
    private static final String P = "net.calsazo.nabilalawadhyqisasMp3.";
    /**
     * Address of the first talk on the podcast host; the share, download and cancel tests look it
     * up in the share text and in the cache.
     */
    private static final String FIRST = "http://localhost:8000/Podcast28753/episode1.ogg";

    /**
     * Made anew in setUp, because the ScreenHost constructor clears the broadcast manager, the
     * playlists and the cache maps that earlier tests left in statics.
     */
    private ScreenHost host;
    /**
     * Kept so that tests can drive the lifecycle: pause and stop to cause a save, destroy before
     * reopening, and recreate for rotation.
     */
    private ActivityController<Podcast28753> controller;
    private Podcast28753 screen;
    private RecyclerView list;

    @BeforeClass
    public static void serve() throws Exception {

        // Runs once per class; if the port is already bound, servePodcastHost swallows the
        // BindException and the existing server answers instead.
        ScreenHost.servePodcastHost();
    }

    @Before
    public void setUp() {

        host = new ScreenHost();
    }

    private void open(Intent intent) {

        // setup takes the activity through create, start and resume, so the feed load and the
        // service bindings begin here; a null intent opens it as a plain launch.
        controller = Robolectric.buildActivity(Podcast28753.class, intent).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        // Pumps started services and the main looper for up to thirty seconds until both episodes
        // are in the adapter.
        host.await("the episodes", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Without a layout pass the RecyclerView has no child views, and getChildAt in pick and
        // status would return null.
        ScreenHost.layOut(list);
    }

    /** Picks the list row's context-menu action, as a long press on row 1 (the first talk) does. */
    private boolean pick(int action) {

        // Returns false when no menu item matches the action, so the assertTrue calls around it
        // fail on a missing action.
        return ScreenHost.pickContextItem(screen, list.getChildAt(1), action);
    }

    /** Selects a context action this screen's menu keeps hidden behind its first-commit flags. */
    private void select(int action) {

        // Row 1 goes in as the item id; selectContextItem asserts that the screen handled the
        // item.
        ScreenHost.selectContextItem(screen, action, 1);
    }

    private String status(int row) {

        // Rebinds and lays the list out again before reading, so that status changes made since
        // the last layout, such as Streaming or Downloaded, show up.
        return ScreenHost.rowTexts(list, row);
    }

    @Test
    public void drawerOpensTheScreenWithItsTracks() {

        Activity launcher = Robolectric.buildActivity(Podcast18367.class).setup().get();
        ListView drawer = launcher.findViewById(R.id.drawer_list);
        // The drawer row is found by this screen's class name in R.array.activity_000_classes, so
        // a change in that array's order does not break the test.
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Podcast28753.class.getName());
        drawer.performItemClick(null, position, 0);
        // Robolectric only records the started activity; that recorded intent is then used to open
        // the screen, so any extras the drawer sets are carried over.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast28753.class.getName(), intent.getComponent().getClassName());
        open(intent);
        // containsAll ignores order and any other row texts; the failure message prints every text
        // found.
        assertTrue(ScreenHost.texts(list).toString(), ScreenHost.texts(list).containsAll(
                Arrays.asList("Second talk: the D tone", "First talk: the C tone")));
    }

    @Test
    public void refreshSavesThePlaylistAndALaterOpenLoadsIt() throws Exception {

        AtomicInteger saves = new AtomicInteger();
        IntentFilter filter = new IntentFilter(P + "Podcast28753.PlaylistManager.broadcast.PLAYLIST_SAVED");
        // The default category is added as well, so that a broadcast sent with it still matches
        // this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saves.incrementAndGet();
            }
        }, filter);
        open(null);
        // Three saves are expected in turn: after the first load, after refresh, and when the
        // activity stops; waiting for each count keeps them apart.
        host.await("the first save", () -> saves.get() == 1);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.await("the refresh's save", () -> saves.get() == 2);
        controller.pause().stop();
        host.await("the save on stop", () -> saves.get() == 3);
        File saved = new File(screen.getFilesDir(), "Podcast28753_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // After this edit the first talk's title reads Saved talk, which only the file can supply,
        // so the later open is shown to read the saved playlist.
        Files.write(saved.toPath(), json.replace("First talk", "Saved talk").getBytes(StandardCharsets.UTF_8));
        // The activity is destroyed before the reopen so that the new instance has to load the
        // playlist afresh.
        controller.destroy();
        open(null);
        assertTrue(ScreenHost.texts(list).toString(), ScreenHost.texts(list).contains("Saved talk: the C tone"));
    }

    @Test
    public void streamPauseRewindAndStopFromTheRowMenu() {

        open(null);
        // After this row action the player must play track 1, the row that pick uses, and that
        // row's status must read Streaming.
        assertTrue(pick(14));
        host.await("playing", () -> host.audio.get().isPlaying());
        assertEquals(1, host.audio.get().trackIndex);
        assertTrue(status(1), status(1).contains("Streaming"));
        assertTrue(pick(16));
        host.await("paused", () -> host.audio.get().isPaused());
        // Every track gets 2000 ms from the media info provider, so 500 leaves a position that the
        // next action must bring back to 0.
        host.audio.get().seekTo(500);
        assertTrue(pick(18));
        host.await("rewound", () -> host.audio.get().getPosition() == 0);
        assertTrue(pick(17));
        host.await("stopped", () -> host.audio.get().isStopped());
    }

    @Test
    public void nextAndPreviousMoveThePlayer() {

        open(null);
        assertTrue(pick(14));
        host.await("playing", () -> host.audio.get().isPlaying());
        // A new View that carries only the id R.id.prev reaches the screen's onClick; from track 1
        // it must move the player to track 0, and next must move it back to 1.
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
    public void autoPlayTrackIsNotPlayedAgainOnRotation() {

        // The AutoPlayTrack extra of 1 makes the screen start track 1 as soon as it opens.
        open(new Intent(host.app, Podcast28753.class).putExtra("AutoPlayTrack", 1));
        AudioService audio = host.audio.get();
        host.await("the autoplay", audio::isPlaying);
        // Stops playback through the service's own stop action; pump then runs that start command.
        host.app.startService(new Intent(audio.getStopAction(), null, host.app, AudioService.class));
        host.pump();
        // recreate rebuilds the activity with the same intent, so the AutoPlayTrack extra is still
        // there; the test passes only if the new instance leaves the stopped player stopped.
        RecyclerView rows = controller.recreate().get().findViewById(R.id.recycler);
        host.await("the episodes", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        host.pump();
        assertTrue(audio.isStopped());
    }

    @Test
    public void repeatModeReachesThePlayer() {

        open(null);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // Read straight from the bound service with no await, so the menu choice has to reach the
        // player before onOptionsItemSelected returns.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
    }

    @Test
    public void goToCurrentTrackOpensItsEpisode() {

        open(null);
        assertTrue(pick(14));
        host.await("playing", () -> host.audio.get().isPlaying());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast28753_Episode.class.getName(), intent.getComponent().getClassName());
        // The extra must name track 1, which pick started; -1 is only the fallback for a missing
        // extra.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void trackInfoShowsTheEpisode() {

        open(null);
        select(6);
        // The dialog opens asynchronously, so the test waits for both the screen's
        // showingTrackInfo flag and a showing dialog.
        host.await("the info dialog", () -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(ScreenHost.texts(dialog.getWindow().getDecorView())
                .containsAll(Arrays.asList("First talk: the C tone", "One second of a 523 Hz tone.")));
    }

    @Test
    public void shareSendsTheCurrentTrack() {

        open(null);
        assertTrue(pick(14));
        host.await("playing", () -> host.audio.get().isPlaying());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The shared text must contain the address of the playing first talk.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains(FIRST));
    }

    @Test
    public void downloadThenDelete() {

        open(null);
        select(12);
        // The download runs as started services that await pumps; row 1 must then read Downloaded,
        // and the next action must remove the cached file.
        host.await("the download", () -> host.cache.get().hasFile(FIRST));
        assertTrue(status(1), status(1).contains("Downloaded"));
        assertTrue(pick(19));
        host.await("the delete", () -> !host.cache.get().hasFile(FIRST));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {

        open(null);
        select(11);
        host.await("playing", () -> host.audio.get().isPlaying());
        assertTrue(host.cache.get().hasFile(FIRST));
        // The download must finish before play, and the player must play the cached file rather
        // than the stream.
        assertTrue(host.audio.get().isPlayingLocalFile());
    }

    @Test
    public void cancelStopsAQueuedDownload() {

        open(null);
        select(12);
        select(13);
        // Both requests are queued but not yet run; cancelBeforeDownload hands the cancel to a
        // single downloader first, so the download must end CANCELLED and leave no file on disk.
        host.cancelBeforeDownload();
        host.await("the cancel", () -> host.cache.get().getStatus(FIRST) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(host.cache.get().getFilePath(FIRST)).exists());
    }

    @Test
    public void rowClickOpensTheEpisode() {

        open(null);
        // A plain tap, not a context action; pump runs the click's posted work before the started
        // intent is read.
        list.getChildAt(1).performClick();
        host.pump();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast28753_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void preferencesOpen() {

        open(null);
        // Only the component of the started intent is checked.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
