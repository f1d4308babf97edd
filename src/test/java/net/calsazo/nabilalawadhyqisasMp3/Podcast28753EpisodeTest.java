/*
 * Checks Podcast28753_Episode under Robolectric, always opening it from a real Podcast28753 list.
 * setUp builds that list once per test and waits until both episodes are loaded. open then calls
 * the list's onItemClick and builds the episode activity from the intent that started. Tests drive
 * the play and pause buttons, the seek bar listener, context actions and menu items, and check the
 * audio and cache services through ScreenHost. Several checks record or wait on the status text,
 * because it changes asynchronously.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Podcast28753_Episode's jobs, each through the real screen, opened from its list's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast28753EpisodeTest {

    /**
     * Stream URL of the episode at row 1; the delete and cancel checks look for its cached file.
     */
    private static final String FIRST = "http://localhost:8000/Podcast28753/episode1.ogg";

    private ScreenHost host;
    private Podcast28753 list;
    private Podcast28753_Episode screen;

    @BeforeClass
    public static void serve() throws Exception {

        ScreenHost.servePodcastHost();
    }

    @Before
    public void setUp() {

        host = new ScreenHost();
        // Every test needs the list, so it is built here and reused by each open.
        list = Robolectric.buildActivity(Podcast28753.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        host.await("the episodes", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
    }

    /** Opens the episode of the list's row as a click on it does. */
    private void open(int row) {

        // Calls the list's handler directly with the row's position instead of clicking a child
        // view.
        list.onItemClick(row);
        host.pump();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Each call builds a new episode activity and replaces screen, while the audio service
        // keeps whatever it is playing.
        screen = Robolectric.buildActivity(Podcast28753_Episode.class, intent).setup().get();
        host.pump();
    }

    private String text(int id) {

        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheEpisode() {

        open(1);
        assertEquals("First talk: the C tone", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));
        // Only the date's visibility is checked, not its text.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
        assertEquals("0:01", text(R.id.time_total));
        assertEquals("One second of a 523 Hz tone.", text(R.id.description_text));
    }

    @Test
    public void playPauseBlinkAndSeek() {

        open(1);
        screen.findViewById(R.id.play).performClick();
        // The wait holds until the player reports playing and the status text reads "Streaming".
        host.await("playing", () -> host.audio.get().isPlaying() && text(R.id.status_text).equals("Streaming"));
        assertEquals(1, host.audio.get().trackIndex);
        screen.findViewById(R.id.pause).performClick();
        host.await("paused", () -> host.audio.get().isPaused() && text(R.id.status_text).equals("Paused"));
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The blink's phase at pause time is not fixed, so the test only asserts a change between
        // two 500 ms ticks.
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Called directly with fromUser true; 1500 ms reads "0:01" at once, while the player
        // reaches 1500 later, hence the wait.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        assertEquals("0:01", text(R.id.time_current));
        host.await("the seek", () -> host.audio.get().getPosition() == 1500);
    }

    @Test
    public void downloadShowsProgressAndDeleteRemovesIt() {

        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        open(1);
        List<String> statuses = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                statuses.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        screen.findViewById(R.id.play).performClick();
        // Waiting on the record instead of the current text still succeeds if the status has moved
        // past "Downloaded".
        host.await("the download", () -> statuses.contains("Downloaded"));
        // At least one recorded text must have the "Downloading … of …" form.
        assertTrue(statuses.toString(), statuses.stream().anyMatch(s -> s.matches("Downloading .* of .*")));
        assertTrue(ScreenHost.pickContextItem(screen, screen.findViewById(R.id.buttons), 19));
        host.await("the delete", () -> text(R.id.status_text).equals("Deleted"));
        assertFalse(host.cache.get().hasFile(FIRST));
    }

    @Test
    public void cancelStopsTheQueuedDownload() {

        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        open(1);
        screen.findViewById(R.id.play).performClick();
        // Action 13 is picked right after play, before host.cancelBeforeDownload; the status must
        // become "Download cancelled" and no file may exist at the cache's path for FIRST.
        assertTrue(ScreenHost.pickContextItem(screen, screen.findViewById(R.id.buttons), 13));
        host.cancelBeforeDownload();
        host.await("the cancel", () -> text(R.id.status_text).equals("Download cancelled"));
        assertFalse(new File(host.cache.get().getFilePath(FIRST)).exists());
    }

    @Test
    public void shareSendsTheEpisode() {

        open(1);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("First talk: the C tone") && text.contains(FIRST));
    }

    @Test
    public void goToCurrentTrackShowsThePlayingEpisode() {

        open(1);
        screen.findViewById(R.id.play).performClick();
        host.await("playing", () -> host.audio.get().isPlaying());
        // A second episode screen shows row 0 while row 1 plays; goto_current_track must switch it
        // to the playing episode.
        open(0);
        assertEquals("Second talk: the D tone", text(R.id.title_text));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("First talk: the C tone", text(R.id.title_text));
    }

    @Test
    public void upLeavesTheEpisode() {

        open(1);
        // A home item sent straight to onOptionsItemSelected must finish the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
