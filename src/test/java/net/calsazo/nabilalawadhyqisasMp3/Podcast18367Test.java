/*
 * Robolectric tests of the Podcast18367 list screen, launched through the package's launch intent
 * and fed by the local podcast host through ScreenHost. open waits for the two episode rows, and
 * pick chooses a context-menu item by id on a row, then pumps. The tests cover the shown rows, the
 * navigation drawer, and the playlist manager broadcasts across a first open, a refresh and a
 * reopen. They also cover playback from the context menu, the repeat, current-track and
 * preferences menu items, and download cancel and delete through the cache service.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of a list screen, on Podcast18367 with its feed on the podcast host.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast18367Test {

    /**
     * Package-visible so the episode test can use the same cache key. It is the URL of the list's
     * second row.
     */
    static final String EPISODE_ONE = "http://localhost:8000/Podcast18367/episode1.ogg";
    private ScreenHost host;
    private Podcast18367 activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {

        ScreenHost.servePodcastHost();
        host = new ScreenHost();
    }

    private void open() {

        // The launch intent resolved for the package must name this activity, which proves it is
        // the launcher screen.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertEquals(Podcast18367.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(Podcast18367.class, launch).setup().get();
        list = activity.findViewById(R.id.recycler);
        host.await("the episodes", () -> list.getChildCount() == 2);
    }

    private void pick(int row, int action) {

        // Asserting the returned boolean makes a pick that did not happen fail here, not at a
        // later await.
        assertTrue(ScreenHost.pickContextItem(activity, list.getChildAt(row), action));
        host.pump();
    }

    @Test
    public void launcherShowsTheEpisodes() {

        open();
        // Newest first: row 0 is episode two and row 1 is episode one, each shown as a title line
        // then a date line.
        assertEquals(asList("Episode two: the higher tone", "Jan 2, 2024",
                "Episode one: the lower tone", "Jan 1, 2024"), ScreenHost.texts(list));
    }

    @Test
    public void drawerListsTheScreens() {

        open();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Seven entries, one per screen, with this screen first and Audio 315285 last.
        assertEquals(7, drawer.getCount());
        assertEquals("Podcast 18367", drawer.getItemAtPosition(0));
        assertEquals("Audio 315285", drawer.getItemAtPosition(6));
        // Clicking this screen's own entry starts nothing and does not finish the activity.
        shadowOf(drawer).performItemClick(0);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refreshExpandsAndTheNextOpenLoadsTheSavedList() {

        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : asList("LOADED", "NOT_LOADED", "EXPANDED", "SAVED")) {
            // One action per manager broadcast for this screen. The receiver keeps only the part
            // after PLAYLIST_.
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast18367.PlaylistManager.broadcast.PLAYLIST_" + name);
        }
        // A broadcast that carries the default category matches only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                // indexOf finds the start of PLAYLIST_, and 9 is its length, so PLAYLIST_SAVED is
                // stored as SAVED.
                broadcasts.add(action.substring(action.indexOf("PLAYLIST_") + 9));
            }
        }, filter);
        open();
        host.await("the save", () -> broadcasts.contains("SAVED"));
        // On the first open no saved list is found, so the feed is expanded and then saved, in
        // that order.
        assertEquals(asList("NOT_LOADED", "EXPANDED", "SAVED"), broadcasts);

        broadcasts.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.await("the save", () -> broadcasts.contains("SAVED"));
        // Refresh skips the load and goes straight to expand and save.
        assertEquals(asList("EXPANDED", "SAVED"), broadcasts);

        broadcasts.clear();
        open();
        host.await("the load", () -> broadcasts.contains("LOADED"));
        // The reopen first loads the list the refresh saved. Only the first broadcast is checked.
        assertEquals("LOADED", broadcasts.get(0));
    }

    @Test
    public void playPauseRewindAndStopFromTheContextMenu() {

        open();
        AudioService audio = host.audio.get();
        pick(0, 14);
        host.await("playing", audio::isPlaying);
        // Once item 14 leads to playing, row 0 shows Streaming after its title and date.
        assertEquals(asList("Episode two: the higher tone", "Jan 2, 2024", "Streaming",
                "Episode one: the lower tone", "Jan 1, 2024"), ScreenHost.texts(list));

        // Half a second of main-looper time lets playback move, so the paused position is above
        // zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        pick(0, 16);
        host.await("paused", audio::isPaused);
        assertTrue(audio.getPosition() > 0);
        // Item 18 sets the position back to 0 by the time the pick's pump returns. Item 17 then
        // leads to stopped.
        pick(0, 18);
        assertEquals(0, audio.getPosition());
        pick(0, 17);
        host.await("stopped", audio::isStopped);
    }

    @Test
    public void repeatModeFromTheMenu() {

        open();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Each repeat menu item changes the audio service's repeat mode.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.get().getRepeatMode());
    }

    @Test
    public void gotoCurrentTrackOpensThePlayingEpisode() {

        open();
        pick(1, 14);
        host.await("playing", host.audio.get()::isPlaying);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast18367_Episode.class.getName(), intent.getComponent().getClassName());
        // With row 1 playing, the menu item opens the episode screen for track index 1.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void rowClickOpensTheEpisode() {

        open();
        list.getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast18367_Episode.class.getName(), intent.getComponent().getClassName());
        // The row's position is passed as TRACK_INDEX.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void preferencesFromTheMenu() {

        open();
        shadowOf(activity).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelAndDeleteFromTheContextMenu() {

        open();
        AudioCacheService cache = host.cache.get();
        // While the URL is DOWNLOADING, item 13 on its row must send a FileDownloader CANCEL
        // service intent.
        cache.setStatus(EPISODE_ONE, CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(ScreenHost.pickContextItem(activity, list.getChildAt(1), 13));
        Intent cancel = shadowOf(host.app).peekNextStartedService();
        assertEquals("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.action.CANCEL", cancel.getAction());
        cache.setStatus(EPISODE_ONE, CacheItem.CacheStatus.NONE);

        // Downloads straight through the cache service, then item 19 deletes the file and a toast
        // confirms it.
        cache.downloadFile(EPISODE_ONE, false);
        host.await("the download", () -> cache.hasFile(EPISODE_ONE));
        pick(1, 19);
        host.await("the deletion", () -> !cache.hasFile(EPISODE_ONE));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }
}
