/*
 * Robolectric tests of the episode screen reached from the Podcast18368 list. open builds the
 * list, waits for its two rows, clicks one and replays the recorded intent to create the episode
 * activity. ScreenHost provides the podcast host, the application and the audio and cache
 * services, and its await and pump are used after each action. The tests check the shown texts,
 * playing, pausing and seeking with the blinking time, a download with cancel and delete from the
 * context menu, jumping to the playing track, and the up button.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Podcast18368_Episode's jobs, on the episode opened from its list.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast18368EpisodeTest {

    private ScreenHost host;
    private Podcast18368_Episode episode;

    @Before
    public void setUp() throws Exception {

        // The host must be serving before the list loads its feed.
        ScreenHost.servePodcastHost();
        host = new ScreenHost();
    }

    /**
     * Opens the list and, from it, the row's episode.
     */
    private void open(int row) {

        Podcast18368 list = Robolectric.buildActivity(Podcast18368.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Rows appear only once the feed has loaded. This list always has two.
        host.await("the episodes", () -> rows.getChildCount() == 2);
        rows.getChildAt(row).performClick();
        // Robolectric only records the started activity, so the intent is used to build the
        // episode screen with the row's extras.
        Intent intent = shadowOf(list).getNextStartedActivity();
        episode = Robolectric.buildActivity(Podcast18368_Episode.class, intent).setup().get();
        host.pump();
    }

    private String text(int id) {

        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private void click(int id) {

        episode.findViewById(id).performClick();
        host.pump();
    }

    @Test
    public void showsTheEpisode() {

        open(1);
        // Row 1 is the older lesson, shown as position 2 of 2. Texts come from the whole content
        // view in layout order.
        assertEquals(asList("Podcast 18368", "Lesson one: the deep tone", "2 of 2", "May 9, 2024", "0:00", "0:01",
                "One second of a 330 Hz tone."), ScreenHost.texts(episode.findViewById(android.R.id.content)));
    }

    @Test
    public void playPauseAndSeekWithStatusAndBlinkingTime() {

        open(0);
        AudioService audio = host.audio.get();
        click(R.id.play);
        // Playback state changes asynchronously, so it is awaited after the click.
        host.await("playing", audio::isPlaying);
        assertEquals("Streaming", text(R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        host.await("paused", audio::isPaused);
        assertEquals("Paused", text(R.id.status_text));
        View time = episode.findViewById(R.id.time_current);
        // While paused, the time label hides after 500 ms of main-looper time and shows again
        // after the next 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        seekBar.setProgress(1500);
        // setProgress reports fromUser as false, so the listener is called with true. The label
        // updates to 0:01 at once, and the service position changes only after pump.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        assertEquals("0:01", text(R.id.time_current));
        host.pump();
        assertEquals(1500, audio.getPosition());
    }

    @Test
    public void downloadWithProgressCancelAndDelete() {

        // commit writes the DOWNLOAD play mode synchronously, before the episode screen reads it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        open(1);
        AudioCacheService cache = host.cache.get();
        // The cache key is the episode URL that the list test class defines.
        String url = Podcast18368Test.EPISODE_ONE;
        // A QUEUED status makes context item 13 start a FileDownloader CANCEL intent. Resetting to
        // NONE lets play download again.
        cache.setStatus(url, CacheItem.CacheStatus.QUEUED);
        assertTrue(ScreenHost.pickContextItem(episode, episode.findViewById(R.id.buttons), 13));
        assertEquals("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.action.CANCEL",
                shadowOf(host.app).peekNextStartedService().getAction());
        cache.setStatus(url, CacheItem.CacheStatus.NONE);
        host.pump();

        click(R.id.play);
        host.await("the download", () -> cache.hasFile(url));
        // This lesson's download sets the progress bar max to 3.
        assertEquals(3, ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
        assertEquals("Downloaded", text(R.id.status_text));

        // Context item 19 deletes the cached file, and the status then reads Deleted.
        assertTrue(ScreenHost.pickContextItem(episode, episode.findViewById(R.id.buttons), 19));
        host.await("the deletion", () -> !cache.hasFile(url));
        assertEquals("Deleted", text(R.id.status_text));
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingEpisode() {

        open(0);
        click(R.id.play);
        host.await("playing", host.audio.get()::isPlaying);
        // The new intent shows track 1 while track 0 plays. goto_current_track switches back to
        // the playing lesson.
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
        assertEquals("Lesson one: the deep tone", text(R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Lesson two: the bright tone", text(R.id.title_text));
    }

    @Test
    public void upFinishes() {

        open(0);
        // Home-as-up must be set, and pressing home finishes the screen with no activity started.
        assertTrue((episode.getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
        assertNull(shadowOf(episode).getNextStartedActivity());
    }
}
