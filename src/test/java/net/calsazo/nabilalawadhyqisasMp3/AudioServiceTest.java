/*
 * Checks AudioService's playback state machine with ShadowMediaPlayer in place of a real decoder,
 * sending intents straight to onStartCommand. Each of the two URLs is registered as a two-second
 * item with no preparation delay, so advancing the main looper clock by 2000 ms completes a track.
 * Every STATE_CHANGED broadcast is recorded in order as its state text and current item. The tests
 * compare those lists with the transitions they expect.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService with Robolectric's MediaPlayer standing in for the decoder: two remote tracks of
 * two seconds each.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "net.calsazo.nabilalawadhyqisasMp3.";
    private static final String[] URLS = {"http://localhost:8000/a.ogg", "http://localhost:8000/b.ogg"};

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private final List<String> states = new ArrayList<>();
    private final List<AudioItem> stateItems = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String url : URLS) {
            // MediaInfo takes the duration in milliseconds and the preparation delay; a delay of 0
            // lets preparing finish as soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        playlist = new Playlist.PlaylistBuilder("Podcast28753/podcast_playlist_1", "Test")
                .addTracks(URLS, new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"remote", "remote"})
                .build();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            // Both lists grow together, one entry per broadcast, so index n of each describes the
            // same broadcast.
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
                stateItems.add((AudioItem) intent.getParcelableExtra(P + "extra.CURRENT_ITEM"));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action);
        // A negative index leaves the extra out, for actions that work on the current track.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs the preparation and state broadcasts that the command posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // 2000 ms equals the registered duration, so the playing track reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    @Test
    public void playPauseAndResume() {
        service.setPlaylist(playlist);
        send("PLAY", 1);
        assertEquals(List.of("Preparing", "Playing"), states);
        // Index 1 of stateItems is the item carried by the Playing broadcast.
        assertEquals(playlist.getItem(1), stateItems.get(1));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's content intent must name the Podcast28753 class, the same
        // name the playlist id starts with.
        assertEquals(P + "Podcast28753",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Lets half a second play so that the pause happens at a position past zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send("PAUSE", -1);
        int pausedAt = service.getPosition();
        send("PLAY", 1);
        // Resuming adds Paused then Playing with no second Preparing, and the position never goes
        // back before where it was paused.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
        assertTrue(service.getPosition() >= pausedAt);
    }

    @Test
    public void nextAndCompletionFollowRepeatMode() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // Registering a map under audio_cache.dat lets the test read the statuses the service sets
        // while playing.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        send("PLAY", 1);
        finishTrack();
        // With ALL_TRACKS, finishing the last track wraps to index 0 and playback continues.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(URLS[1]));
        assertEquals(CacheItem.CacheStatus.STREAMING, cache.getStatus(URLS[0]));
        // Clearing the registration keeps this map out of later steps and tests.
        AudioCacheService.registerCache("audio_cache.dat", null);

        send("NEXT", -1);
        assertEquals(1, service.trackIndex);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        states.clear();
        finishTrack();
        // ONE_TRACK replays the same track, so a fresh Preparing and Playing are broadcast while
        // the index stays at 1.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        // With OFF, finishing the last track stops playback.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    /**
     * A finished download plays a track of a playlist the service does not hold: the playlist is
     * loaded first, and the track plays once the manager has loaded it.
     */
    @Test
    public void downloadThenPlayLoadsThePlaylistFirst() {
        // The intent the service must start when it lacks the playlist; it is wrapped as a
        // PendingIntent below.
        Intent load = new Intent(app, Podcast28753_PlaylistManager.class);
        Intent play = new Intent(P + "audio.action.PLAY")
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 2)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        // Without the playlist, the service only starts the load service and stays stopped.
        assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // Hands the loaded playlist to the service; idling then lets the deferred play run at
        // index 1 with the requested player type.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(2, service.playerType);
    }
}
