package net.calsazo.nabilalawadhyqisasMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player. Screens bind to it to read its state and start it with PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS intents; it reports through local broadcasts. It plays the tracks of one
 * shared Playlist instance and writes its state and current index into that instance.
 *
 * The screens call the state getters from background tasks too, so those read only volatile
 * fields. The MediaPlayer, and with it getPosition, getDuration and seekTo, belongs to the main
 * thread.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "net.calsazo.nabilalawadhyqisasMp3.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running instance, for the static hooks the playlist managers call.
     */
    private static volatile AudioService instance;

    /**
     * Written by the screens before they hand over a playlist: 2 on the podcast screens, 0 on
     * Audio315285. It goes out with every STATE_CHANGED broadcast.
     */
    public volatile int playerType;
    /**
     * Index of the service's track in its playlist, -1 when there is none.
     */
    public volatile int trackIndex = -1;

    private volatile Playlist playlist;
    private volatile PlaybackState playbackState = PlaybackState.Stopped;
    private volatile AudioItem currentItem = AudioItem.empty();
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";

    private MediaPlayer mediaPlayer;
    /**
     * Position to seek to once the player is prepared, 0 for none.
     */
    private int pendingSeek;
    /**
     * A download-then-play request waiting for its playlist to be loaded.
     */
    private Intent pendingPlay;
    private BroadcastReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    private final RepeatingTimer positionTimer = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            broadcastPosition(getPosition());
        }
    });

    /**
     * Called by a playlist manager, on its worker thread, after it loaded a playlist. A
     * download-then-play request waiting for this playlist now plays.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    /**
     * Called by a playlist manager, on its worker thread, with the playlist it has just expanded
     * into a new one with the same id. A service that holds the old one while stopped lets it go,
     * so the next screen to bind hands over the new one instead of adopting the old; one that is
     * playing from it keeps playing until a screen hands the new one over.
     */
    static void onPlaylistExpanded(final Playlist oldPlaylist) {
        final AudioService service = instance;
        if (service != null && oldPlaylist != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (service.playlist == oldPlaylist && service.isStopped()) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the very instance, so the screens that share it see the index and state written
     * here. A playlist that is replaced by another no longer plays and is marked Stopped.
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist oldPlaylist = playlist;
        if (oldPlaylist != null && oldPlaylist != newPlaylist) {
            oldPlaylist.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playbackState = playbackState;
        }
    }

    /**
     * A screen that has just taken the service over passes true, and receives the current state
     * so it shows it.
     */
    public void setPlaylistActive(boolean active) {
        if (active) {
            broadcastState();
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True while the player holds a prepared track, so its duration and position are valid.
     */
    public boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /**
     * True when the current track plays from its remote URI.
     */
    public boolean isStreaming() {
        return !isStopped() && streaming;
    }

    /**
     * True when the current track plays from the device: an asset, a file or the cached download.
     */
    public boolean isPlayingLocalFile() {
        return !isStopped() && !streaming;
    }

    /**
     * @return the position in milliseconds, or -1 without a prepared track.
     */
    public int getPosition() {
        return isPrepared() && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in milliseconds, or -1 when it is unknown.
     */
    public int getDuration() {
        return isPrepared() && mediaPlayer != null ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared() && mediaPlayer != null) {
            mediaPlayer.seekTo(position);
            // MediaPlayer seeks asynchronously, so the position asked for is the one to show.
            broadcastPosition(position);
        } else if (playbackState == PlaybackState.Preparing) {
            pendingSeek = position;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist current = playlist;
        if (current != null) {
            current.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        return current != null ? current.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist current = playlist;
        return current != null ? current.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The bind intent's PLAYER_TYPE is not applied: the screens set playerType once they hold
        // the service, and applying it here would retag another screen's playback.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            pendingPlay = null;
            unregisterPlaylistManagerReceiver();
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        unregisterPlaylistManagerReceiver();
        // The shared playlist outlives the service and must not go on showing it as playing.
        if (!isStopped()) {
            setState(PlaybackState.Stopped);
        }
        super.onDestroy();
    }

    /**
     * PLAY with a PLAYLIST_ID that the service does not hold comes from a finished download; the
     * playlist is loaded first and played from onPlaylistLoaded.
     */
    private void handlePlay(Intent intent) {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist current = playlist;
        if (playlistId != null && (current == null || !playlistId.equals(current.id))) {
            loadThenPlay(intent, playlistId);
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, current != null ? current.getCurrentIndex() : -1);
        play(index, intent.getIntExtra(EXTRA_SEEK_TO, -1), false);
    }

    private void loadThenPlay(Intent intent, String playlistId) {
        pendingPlay = intent;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            registerPlaylistManagerReceiver(managerPrefix);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            if (loadIntent == null) {
                throw new PendingIntent.CanceledException();
            }
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlay = null;
            unregisterPlaylistManagerReceiver();
            setNowPlayingText("");
            broadcastError(getString(R.string.audio_player_error_playlist));
        }
    }

    private void playPending(Playlist loaded) {
        Intent intent = pendingPlay;
        if (intent != null && loaded.id != null
                && loaded.id.equals(intent.getStringExtra(EXTRA_PLAYLIST_ID))) {
            pendingPlay = null;
            unregisterPlaylistManagerReceiver();
            setPlaylist(loaded);
            handlePlay(intent);
        }
    }

    /**
     * Listens for the manager's failure to load the playlist of a pending download-then-play.
     */
    private void registerPlaylistManagerReceiver(String managerPrefix) {
        unregisterPlaylistManagerReceiver();
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (pendingPlay != null) {
                    pendingPlay = null;
                    unregisterPlaylistManagerReceiver();
                    setNowPlayingText("");
                    broadcastError(getString(R.string.audio_player_error_playlist));
                }
            }
        };
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    private void unregisterPlaylistManagerReceiver() {
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Plays the track at index. The track already in the player is kept unless restart is set:
     * paused, it resumes; SEEK_TO, when given, moves it.
     *
     * @param seekTo position in milliseconds, or -1 for none
     */
    private void play(int index, int seekTo, boolean restart) {
        Playlist current = playlist;
        AudioItem item = current != null ? current.getItem(index) : null;
        if (item == null) {
            stop();
            broadcastError(getString(R.string.audio_player_error_no_track));
            return;
        }
        // Set before any broadcast: the screens match the broadcast's item with the playlist's
        // current item.
        current.setCurrentIndex(index);
        boolean changed = trackIndex != index;
        trackIndex = index;
        if (!restart && mediaPlayer != null && !isStopped() && item.isSameAs(currentItem)) {
            if (changed) {
                broadcastTrackChanged();
            }
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (isPaused()) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        releasePlayer();
        markCurrentItem(PlaybackState.Stopped);
        currentItem = item;
        pendingSeek = Math.max(seekTo, 0);
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.fileName);
        broadcastTrackChanged();
        setState(PlaybackState.Preparing);

        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mediaPlayer) {
                    return;
                }
                if (pendingSeek > 0) {
                    mp.seekTo(pendingSeek);
                }
                pendingSeek = 0;
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mediaPlayer) {
                    playNextAfterCompletion();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer) {
                    fail();
                }
                return true;
            }
        });
        try {
            setDataSource(player, item, current.folder);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail();
        }
    }

    /**
     * An asset plays from folder/url, a downloaded item from its cached file, anything else from
     * its URL.
     */
    private void setDataSource(MediaPlayer player, AudioItem item, String folder) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            AssetFileDescriptor descriptor = getAssets().openFd(item.getAssetPath(folder));
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            } finally {
                descriptor.close();
            }
            return;
        }
        if (!item.isLocalFile() && !item.isRemote()) {
            throw new IOException("Unsupported track: " + item.url);
        }
        File cached = item.isRemote() ? AudioCacheService.getCachedFile(item.url) : null;
        streaming = item.isRemote() && cached == null;
        player.setDataSource(cached != null ? cached.getPath() : item.url);
    }

    /**
     * At a track's end the playlist moves on by its repeat mode and order; past the last track
     * without repeat, playback stops.
     */
    private void playNextAfterCompletion() {
        Playlist current = playlist;
        int next = current != null ? current.next(Playlist.AddMode.AUTOMATIC) : -1;
        if (next < 0) {
            stop();
        } else {
            play(next, -1, true);
        }
    }

    /**
     * NEXT or PREVIOUS: a move past either end without repeat-all leaves the track as it is.
     */
    private void skip(boolean forward) {
        Playlist current = playlist;
        if (current == null) {
            return;
        }
        int index = forward ? current.next(Playlist.AddMode.MANUAL) : current.previous();
        if (index >= 0) {
            play(index, -1, true);
        }
    }

    private void pause() {
        if (isPlaying() && mediaPlayer != null) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(getPosition());
        }
    }

    private void stop() {
        if (isPrepared()) {
            broadcastPosition(getPosition());
        }
        releasePlayer();
        if (!isStopped()) {
            setState(PlaybackState.Stopped);
        }
        stopForeground(true);
        stopSelf();
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        broadcastError(getString(R.string.audio_player_error_track, nowPlayingText));
    }

    private void releasePlayer() {
        positionTimer.stop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Writes the state into the service and its playlist before the broadcast goes out, and keeps
     * the notification and the position reports in step with it.
     */
    private void setState(PlaybackState state) {
        playbackState = state;
        Playlist current = playlist;
        if (current != null) {
            current.playbackState = state;
        }
        if (state == PlaybackState.Playing) {
            positionTimer.start();
        } else {
            positionTimer.stop();
        }
        if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (state == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_player_notification, buildNotification());
        }
        markCurrentItem(state);
        broadcastState();
    }

    /**
     * Keeps the current track's mark in the cache the screens read in step with the service:
     * Playing gives STREAMING or PLAYING, Paused gives PAUSED, and Stopped (also for a track the
     * service leaves) turns a play mark into STOPPED.
     */
    private void markCurrentItem(PlaybackState state) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || currentItem == null) {
            return;
        }
        String url = currentItem.url;
        if (state == PlaybackState.Playing) {
            cache.setStatus(url, streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
        } else if (state == PlaybackState.Paused) {
            cache.setStatus(url, CacheItem.CacheStatus.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            CacheItem.CacheStatus status = cache.getStatus(url);
            if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING
                    || status == CacheItem.CacheStatus.PAUSED) {
                cache.setStatus(url, CacheItem.CacheStatus.STOPPED);
            }
        }
    }

    /**
     * A tap opens the list screen of the playlist, named by the part of its id before the slash.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(isPaused() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(!isPaused())
                .setShowWhen(false);
        Playlist current = playlist;
        if (current != null && current.activityName.length() > 0) {
            Intent intent = new Intent();
            intent.setClassName(this, AudioService.class.getPackage().getName() + "." + current.activityName);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastState() {
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, playbackState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is the item's URL even when it plays from the cache, because the screens store the
     * position under that key.
     */
    private void broadcastPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(position, 0));
        intent.putExtra(EXTRA_FILE, currentItem.url);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
