/*
 * Tests the Podcast28751_Episode screen by opening its list, clicking a row and building the
 * episode activity from the intent that click starts. Every controller built is kept in opened,
 * and tearDown takes each one down, then the host's cache and audio. Each test then drives
 * buttons, the seek bar or options items and checks text views, player position and cache state.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Podcast28751_Episode's jobs, each through the real screen, opened from its list's row.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast28751EpisodeTest {

    /**
     * The older episode's URL, shown in row 1; the seek and download tests key cache state on it.
     */
    private static final String FIRST = "http://localhost:8000/Podcast28751/episode1.ogg";

    private ScreenHost host;
    /**
     * Filled by open in creation order, a list then an episode for each call, so a test that opens
     * twice holds four controllers.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private Podcast28751_Episode screen;

    @BeforeClass
    public static void serve() throws Exception {

        ScreenHost.servePodcastHost();
    }

    @Before
    public void setUp() {

        host = new ScreenHost();
    }

    /** Stops what the test started: the support library's broadcast manager outlives the test. */
    @After
    public void tearDown() {

        for (ActivityController<?> controller : opened) {
            // Each controller goes through pause, stop and destroy in the lifecycle order Android
            // expects.
            controller.pause().stop().destroy();
        }
        // The host's services are destroyed only after every activity using them is gone.
        host.cache.destroy();
        host.audio.destroy();
    }

    /** Opens the list, clicks the row and opens the episode screen with the intent it sends. */
    private void open(int row) {

        ActivityController<Podcast28751> list = Robolectric.buildActivity(Podcast28751.class).setup();
        opened.add(list);
        RecyclerView rows = list.get().findViewById(R.id.recycler);
        // Waits on the adapter's item count, since child views exist only after layout.
        host.await("the episodes", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        // Lays out the rows so getChildAt has a child to click; without it the adapter has items
        // but the recycler has no children.
        ScreenHost.layOut(rows);
        rows.getChildAt(row).performClick();
        host.pump();
        ActivityController<Podcast28751_Episode> episode = Robolectric.buildActivity(Podcast28751_Episode.class,
                shadowOf(list.get()).getNextStartedActivity()).setup();
        opened.add(episode);
        screen = episode.get();
        host.pump();
    }

    private String text(int id) {

        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void play() {

        screen.findViewById(R.id.play).performClick();
        host.await("playing", () -> host.audio.get().isPlaying());
    }

    @Test
    public void showsTheEpisode() {

        open(1);
        assertEquals("Episode one: the C tone", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));
        assertTrue(text(R.id.date_text).contains("2024"));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals("One second of a 523 Hz tone.", text(R.id.description_text));
    }

    @Test
    public void playAndPauseShowTheirStatusAndThePausedTimeBlinks() {

        open(1);
        play();
        assertEquals(1, host.audio.get().trackIndex);
        // Either status text is accepted once the player reports playing.
        assertTrue(text(R.id.status_text), Arrays.asList("Streaming", "Playing").contains(text(R.id.status_text)));
        screen.findViewById(R.id.pause).performClick();
        host.await("paused", () -> host.audio.get().isPaused());
        assertEquals("Paused", text(R.id.status_text));
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {

        open(1);
        play();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Reported as a user change at 700 ms; the position check uses >= because playback runs on
        // past 700, while the URL's cache index must equal 700 exactly.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        host.await("the seek", () -> host.audio.get().getPosition() >= 700);
        assertEquals(700, host.cache.get().getCacheIndex(FIRST));
    }

    @Test
    public void downloadShowsProgressThenDeleteRemovesTheFile() {

        open(1);
        shadowOf(screen).clickMenuItem(R.id.download);
        // An extra pump after the file appears lets the status text and progress bar catch up
        // before they are read.
        host.await("the download", () -> host.cache.get().hasFile(FIRST));
        host.pump();
        assertEquals("Downloaded", text(R.id.status_text));
        assertEquals(3, ((ProgressBar) screen.findViewById(R.id.download_progress)).getMax());
        shadowOf(screen).clickMenuItem(R.id.delete);
        host.await("the delete", () -> !host.cache.get().hasFile(FIRST));
        assertEquals("Deleted", text(R.id.status_text));
    }

    @Test
    public void cancelStopsTheDownload() {

        open(1);
        shadowOf(screen).clickMenuItem(R.id.download);
        // Download and cancel are clicked back to back, and cancelBeforeDownload is called before
        // waiting for the Download cancelled status.
        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        host.cancelBeforeDownload();
        host.await("the cancel", () -> "Download cancelled".equals(text(R.id.status_text)));
    }

    @Test
    public void shareSendsTheEpisode() {

        open(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must hold the title followed by an opening parenthesis and the speaker,
        // and also the episode URL.
        assertTrue(text, text.contains("Episode one: the C tone (First Speaker") && text.contains(FIRST));
    }

    @Test
    public void goToCurrentTrackShowsThePlayingEpisode() {

        open(1);
        play();
        // A second episode screen now opens on row 0, and screen points to it; goto_current_track
        // must switch it back to episode one, which is still playing.
        open(0);
        assertEquals("Episode two: the G tone", text(R.id.title_text));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode one: the C tone", text(R.id.title_text));
    }

    @Test
    public void upLeavesTheEpisode() {

        open(1);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
