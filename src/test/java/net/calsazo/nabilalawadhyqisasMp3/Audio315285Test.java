/*
 * Drives the Audio315285 screen end to end against the AudioService of a fresh ScreenHost. Each
 * test opens the activity and lays out its RecyclerView so that rows exist as child views. It then
 * clicks rows, buttons, menu items or context items and waits on the service through host.await or
 * host.pump. The podcast host is served once for the whole class, while the host and its audio
 * service are rebuilt before every test, so no playback state carries from one test to the next.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio315285's jobs, each through the real screen: two asset tracks and a live stream on the
 * podcast host; a row click plays its track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio315285Test {

    /**
     * The row titles in list order; the live stream is row 2, so index 2 is where next and
     * previous reach streaming.
     */
    private static final List<String> TITLES =
            Arrays.asList("Track one: the lower tone", "Track two: the higher tone", "Live stream");

    private ScreenHost host;
    private AudioService audio;
    private Audio315285 screen;
    private RecyclerView list;

    @BeforeClass
    public static void serve() throws Exception {

        // Runs once before any test, so every test in the class shares one served podcast host.
        ScreenHost.servePodcastHost();
    }

    @Before
    public void setUp() {

        host = new ScreenHost();
        // The service the screen drives; the tests read playback state from it directly rather
        // than from the screen's views.
        audio = host.audio.get();
    }

    private void open(Intent intent) {

        // A null intent builds the screen as if launched directly rather than from the drawer;
        // layOut is needed before getChildAt can return rows, and the pump lets the work posted on
        // opening finish.
        screen = Robolectric.buildActivity(Audio315285.class, intent).setup().get();
        list = screen.findViewById(R.id.recycler);
        ScreenHost.layOut(list);
        host.pump();
    }

    private void click(int id) {

        screen.findViewById(id).performClick();
        host.pump();
    }

    private void playRow(int row) {

        list.getChildAt(row).performClick();
        // Playback starts asynchronously after the click, so this waits until the service reports
        // playing.
        host.await("playing", audio::isPlaying);
    }

    private boolean pick(int row, int action) {

        return ScreenHost.pickContextItem(screen, list.getChildAt(row), action);
    }

    private List<String> dialogTexts() {

        // Checks both the screen's showingTrackInfo flag and a showing dialog, because the latest
        // dialog on its own could be an earlier one; afterwards every text in the dialog's window
        // is returned.
        host.await("the info dialog", () -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ScreenHost.texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void drawerOpensTheScreenWithItsTracks() {

        Activity launcher = Robolectric.buildActivity(Podcast18367.class).setup().get();
        ListView drawer = launcher.findViewById(R.id.drawer_list);
        // The drawer position is looked up as the index of this screen's class name in
        // activity_000_classes, so the test still holds if that array is reordered.
        drawer.performItemClick(null, Arrays.asList(launcher.getResources().getStringArray(
                R.array.activity_000_classes)).indexOf(Audio315285.class.getName()), 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio315285.class.getName(), intent.getComponent().getClassName());
        open(intent);
        assertEquals(TITLES, ScreenHost.texts(list));
        // Before anything plays, the title view reads "No track".
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void rowClickPlaysAndTheButtonsPauseAndResume() {

        open(null);
        playRow(0);
        assertEquals("Track one: the lower tone", ((TextView) screen.findViewById(R.id.track_title)).getText());
        // The playing row shows a second text, "Playing", after its title.
        assertEquals(Arrays.asList(TITLES.get(0), "Playing"), ScreenHost.texts(list.getChildAt(0)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        assertTrue(audio.isPaused());
        // After a pause, the play button takes the pause button's place.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        host.await("resumed", audio::isPlaying);
    }

    @Test
    public void stopFromTheMenu() {

        open(null);
        playRow(1);
        // Calls the menu handler directly with a bare RoboMenuItem instead of opening the options
        // menu.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertTrue(audio.isStopped());
    }

    @Test
    public void nextAndPreviousMoveThePlayerUpToTheLiveStream() {

        open(null);
        playRow(0);
        click(R.id.next);
        // Each step waits for both the index and playing, since the index can change before the
        // new track has started.
        host.await("the second track", () -> audio.trackIndex == 1 && audio.isPlaying());
        click(R.id.next);
        host.await("the live stream", () -> audio.trackIndex == 2 && audio.isPlaying());
        // Index 2 is the live stream, so the service must now be streaming.
        assertTrue(audio.isStreaming());
        click(R.id.prev);
        host.await("the second track again", () -> audio.trackIndex == 1 && audio.isPlaying());
    }

    @Test
    public void seekBarSeeksThePlayer() {

        open(null);
        playRow(0);
        // Pausing first keeps the position from moving past the seeked value before it is read.
        click(R.id.pause);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        // The listener is called with fromUser true, as it would be for a drag by the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.pump();
        assertEquals(1500, audio.getPosition());
    }

    @Test
    public void rewindGoesBackToTheStart() {

        open(null);
        playRow(0);
        click(R.id.pause);
        // Seeks the service directly so that the rewind has a nonzero position to undo.
        audio.seekTo(1500);
        host.pump();
        // A context menu item with id 18 is built by hand and passed straight to
        // onContextItemSelected, which must report it as handled.
        MenuItem rewind = new ContextMenuBuilder(screen).add(18, 0, 0, "");
        assertTrue(screen.onContextItemSelected(rewind));
        host.pump();
        assertEquals(0, audio.getPosition());
    }

    @Test
    public void shuffleAndRepeatIndicatorsSetTheModes() {

        open(null);
        click(R.id.indicator_shuffle);
        // One indicator click both shows the toast and sets the order on the service.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());
        // A single click on the repeat indicator gives ONE_TRACK; the menu item then selects
        // ALL_TRACKS directly.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNoneToOpen() {

        open(null);
        playRow(0);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // The screen answers with this toast even while a track is playing.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheAssetTrack() {

        open(null);
        assertTrue(pick(0, 6));
        assertTrue(dialogTexts().containsAll(Arrays.asList(TITLES.get(0), "One second of a 440 Hz tone.")));
    }

    @Test
    public void trackInfoShowsTheLiveStreamStats() {

        open(null);
        assertTrue(pick(2, 6));
        // The texts are joined by List.toString, so the checks below look for substrings that span
        // the dialog's line breaks.
        String texts = dialogTexts().toString();
        assertTrue(texts, texts.contains("Live stream\n\nLive test tone, 330 Hz"));
        assertTrue(texts, texts.contains("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 12"));
    }

    @Test
    public void shareSendsThePlayingTrack() {

        open(null);
        playRow(1);
        // The share text must name the track started by playRow.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("Listening to Track two: the higher tone", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsNotificationSound() {

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MediaStore's first insert under Robolectric, which has no media provider
        Uri copy = Uri.parse("content://media/external/audio/media/1");
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // Bytes the screen writes to that uri are collected in copied, so the test can measure the
        // copy.
        shadowOf(host.app.getContentResolver()).registerOutputStream(copy, copied);
        open(null);
        assertTrue(pick(0, 2));
        // Waits for both the copy and the default notification sound, since either may still be
        // pending after the pick.
        host.await("the sound", () -> copied.size() > 0 && RingtoneManager.getActualDefaultRingtoneUri(
                screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertEquals(copy, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(3469, copied.size());
    }
}
