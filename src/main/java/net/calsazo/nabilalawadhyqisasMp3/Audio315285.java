/*
 * Runs a screen that lists a fixed set of audio tracks, with a player control bar, and drives a
 * bound audio playback service and an audio cache service. The playlist is built straight from
 * resource arrays, or, when it is expandable, through a playlist manager service that loads,
 * expands and saves it and reports back by local broadcasts that PlaylistManagerReceiver handles.
 * Playback flows the other way: the service broadcasts state, position, title and error changes,
 * and AudioServiceReceiver maps them onto the seek bar, time labels, play and pause buttons and
 * title. Shuffle and repeat modes live in shared preferences and take priority over a playlist's
 * own modes. Services are bound and receivers registered in onStart and released in onStop, while
 * context-menu actions lead to sound setting behind permission prompts, a track info dialog,
 * sharing, and cache downloads.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Row taps and long-press menus from the list arrive through onItemClick and
 * onCreateItemContextMenu. The activity is passed three times to the EpisodeAdapter constructor,
 * once as context and twice as its listener interfaces.
 */
public class Audio315285 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.AdapterCallback, EpisodeAdapter.AdapterCacheListener, ListCallbacks.ClickCallback, ListCallbacks.ContextMenuCallback {
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityChecker = new AndromoActivity.ParentChecker();
    /**
     * Reconciles the cache entry of each playlist item with the files on storage, and with what
     * the playback service is playing, off the main thread. It returns whether any entry changed
     * so that onPostExecute can redraw the list. Being a static nested class, it reaches the
     * screen only through the activity field, which must be assigned before execute because
     * doInBackground dereferences it with no null check.
     */
    final static class CacheSyncTask extends AsyncTask {
        Audio315285 activity = null;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Set by any write to the cache service. It becomes the Boolean result that
            // onPostExecute unboxes.
            boolean changed = false;
            // With no playlist or no connected cache service there is nothing to reconcile, and
            // the task reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both flags are read once per run, so every item in this pass is judged against
                // the same storage and auto-download state.
                boolean hasExternalStorage = StorageUtils.isStorageAvailable();
                boolean canDownload = StorageUtils.isAutoDownloadEnabled();
                // Without a bound playback service only the storage reconciliation runs. No row
                // can be playing, and queued items are not started.
                if (activity.audioService == null) {
                    // No audio service bound.
                    int playlistCount = activity.playlist.size();
                    // Checking isCancelled on each pass lets onStop's cancel(true) end a long
                    // playlist scan early.
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistItemUri = playlistItem.url;
                            if (activity.audioCacheService.isInCache(playlistItemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(
                                        playlistItemUri);
                                // An entry marked keepAlive loses the mark once storage is
                                // unavailable or its file has gone. It is left untouched while the
                                // file is still there.
                                if (cacheItem.keepAlive) {
                                    if (!(hasExternalStorage && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setKeepAlive(playlistItemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (hasExternalStorage && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeepAlive(playlistItemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistItemUri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // The service's current item is only compared when the service holds this same
                    // playlist. Otherwise the empty item is used, so no row here can match as
                    // playing.
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistItemUri = playlistItem.url;
                            // Computed before the cache check because the playing-state update
                            // further down applies to this item even when it has no cache entry.
                            boolean itemIsPlaying = playlistItem.isSameAs(playingItem);
                            if (activity.audioCacheService.isInCache(playlistItemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(
                                        playlistItemUri);
                                if (cacheItem.keepAlive) {
                                    if (!(hasExternalStorage && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setKeepAlive(playlistItemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (hasExternalStorage && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeepAlive(playlistItemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistItemUri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued items start downloading only while auto-download is
                                // enabled, and only for remote tracks that are not live streams,
                                // since a live stream has no finite file to fetch.
                                if (canDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.url, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isThisPlaylist || !itemIsPlaying)) {
                                    activity.audioCacheService.setStatus(playlistItemUri,
                                            CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the service is on gets its live state: STREAMING or PLAYING
                            // while playing, depending on isStreaming, or PAUSED. When the service
                            // is stopped or preparing, nothing is written for it.
                            if (isThisPlaylist && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(playlistItemUri,
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.CacheStatus.STREAMING
                                                    : CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(playlistItemUri,
                                            CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
            // Do nothing.
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // A cancelled run is ignored, so a task cancelled in onStop never touches the adapter.
            if (!isCancelled()) {
                boolean changed = (Boolean) resultObj;
                if (changed) {
                    // The task does not track which rows changed, so the whole adapter is told its
                    // data changed.
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Lowercases the fixed word and appends the suffix, always yielding audio_event.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share message for one item and wraps it in the listening_to string. The title is
     * followed by whichever of artist, album and year are present, comma-separated in parentheses.
     * For example, title T, no artist, album A and year Y give "T (A, Y)", and with none of the
     * three it is just T. A remote item gets its URL appended after a space. With no title the URL
     * alone is used, and a null item yields an empty part.
     */
    private String getShareText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String author = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are only added when at least one detail exists, so a bare title
                // never ends in "()".
                if (hasAuthor || hasAlbum || hasYear) {
                    result = title + " (";
                    if (hasAuthor) {
                        result = result + author;
                        if (hasAlbum) {
                            result = result + ", " + album;
                        }
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            result = result + album;
                            if (hasYear) {
                                result = result + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                result = result + year;
                            }
                        }
                    }
                    result = result + ")";
                } else {
                    result = title;
                }
                // Only remote items add their URL. A local or asset track would have nothing
                // useful to share as a link.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    result = item.url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    private AudioService audioService;
    /**
     * Set as soon as bindService is called, before any connection arrives. onStart uses it to
     * avoid a second bind, and onStop uses it to unbind even if onServiceConnected never ran.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * loading, saving and reloading on restart go through that service, and it is kept in the
     * saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to play once both playlist and service are ready. It is reset to
     * false in onCreate and after each auto-play attempt.
     */
    private boolean autoPlayOnLoad;
    private boolean retainingInstance;
    /**
     * The refresh action in the options menu. It is null before the menu exists or when the menu
     * was built without the refresh action, in which case spinner calls are deferred or skipped.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private CacheSyncTask cacheTask;
    private CacheEntry cacheHelper;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private boolean serviceBound = false;
    private boolean titleBlinkOn = false;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * The last text handed to setTrackTitleText, kept even when no title view exists. It is
     * compared against the no_track string to decide whether a title may be overwritten or
     * cleared, and it is saved across recreation.
     */
    private String statusText;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent, or -1 for none. It is read only on a fresh launch,
     * consumed once by whichever of onServiceConnected or refreshPlaylistView runs with both
     * playlist and service present, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 until onCreate fills it with this screen's index from ActivityHelper. It is then used to
     * look up the screen's name for share messages.
     */
    int themeColor = -1;
    /**
     * The sound-setting action and list row held across the settings and storage permission
     * prompts. Both are -1 when nothing is pending, and every prompt outcome clears them.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True when a refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh action. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    // Themed UI colors
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * These three values serve both as action codes for requestStoragePermission and as request
     * codes for the runtime permission prompt, so onRequestPermissionsResult can tell which sound
     * type to set.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQ_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the current
     * one and is pushed to the service, a missing saved playlist triggers an expansion, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.Audio315285.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Playlist was loaded.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // playingThisPlaylist and both modes are read before the playlist field is
                // replaced, because afterwards isSamePlaylist would compare against the new list. A
                // service with no playlist yet counts as playing this one, so it adopts the loaded
                // list. The saved preference wins over the old playlist's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                // The manager hands over the playlist through a static slot rather than through
                // the broadcast, so the broadcast only signals that the slot is ready.
                Playlist loadedPlaylist = Audio315285_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // The service is synced before the view refresh so that it keeps the track it
                    // is on, located by item or URL in the new list, before the rows render.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saved right away so the file on disk carries the repeat and shuffle modes
                    // just applied from preferences.
                    savePlaylist();
                    // This uses the value captured before the playlist field was replaced, so a
                    // service that had no playlist, or the old copy of this one, takes the loaded
                    // list.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    // A paused service would otherwise show a steady time label, so the blinker
                    // restarts to flag the paused state after reload.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.Audio315285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Playlist was not loaded (probably doesn't exist).
                expandPlaylist();
            } else if ("net.calsazo.nabilalawadhyqisasMp3.Audio315285.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Playlist was expanded and saved.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist expandedPlaylist = Audio315285_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("net.calsazo.nabilalawadhyqisasMp3.Audio315285.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Playlist was saved.
            } else if ("net.calsazo.nabilalawadhyqisasMp3.Audio315285.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // A playlist error occurred.
                String statusString = intent.getStringExtra(
                        "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.STATUS");
                // Only a broadcast carrying the status extra is handled. The name must match a
                // PlaylistStatus constant, or valueOf throws IllegalArgumentException.
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    // Only an expansion failure needs a reaction here: the refresh spinner would
                    // otherwise keep turning.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Maps the playback service's broadcasts onto the control bar and list rows, but only while
     * the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This also drops every broadcast while the service is unbound, because
            // isPlayingThisPlaylist is false when audioService is null. Error and position
            // messages from another screen's playback never reach this UI.
            if (!isPlayingThisPlaylist()) return;
            if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED".equals(action)) {
                // The player's playback state changed.
                String stateString = intent.getStringExtra(
                        "net.calsazo.nabilalawadhyqisasMp3.extra.STATE");
                intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 0);
                // The state extra must be present and name a PlaybackState constant. Enum.valueOf
                // throws on a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        stateString);
                switch (state) {
                    // While a track is preparing, the title comes from the service, the pause
                    // button shows, blinking stops and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showBlinkingTitle();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so it is looked up again here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showBlinkingTitle();
                        // A stopped player clears its title unless it already shows the no_track
                        // message, so the text isn't wiped twice.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    case Playing:
                        // updatePlaybackUi resets the seek bar range and restarts the
                        // once-a-second progress updater for the new playback.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showBlinkingTitle();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused playback makes the current-time label blink, and
                        // showBlinkingTitle stops it again on the next state.
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new
                // playing, paused or stopped row. recyclerView is set in onCreate and assumed
                // present.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds and goes straight into the seek bar,
                    // whose max updatePlaybackUi set to the duration. For example, 65000 shows as
                    // 1:05.
                    int value = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.formatMillis(value));
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track instead. Once the service has stopped,
                // a real title is blanked unless the label already reads no_track, which matches
                // the Stopped case above.
                if (value == null || value.length() == 0)
                    value = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && (statusText != null && !statusText.equals(
                        getString(R.string.no_track)))) {
                    value = "";
                }
                setTrackTitleText(value);
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR".equals(action)) {
                // Errors take over the title line. A missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra(
                        "net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing for now.
            } else if ("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing for now.
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * On connection it selects the shared cache file first and then merges this screen's own cache
     * file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio315285_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and the cache helper when the service goes away.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Once the playback service is bound, it refreshes the controls, shares the playlist with the
     * service and runs any auto-play that was requested before the service existed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this playlist shows the blinking time label as soon as
            // the screen reconnects.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) titleBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this playlist from the start,
                // without being marked active.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlaylistActive(false);
                } else {
                    // When the service already holds this playlist, the activity and the adapter
                    // adopt the service's instance. Both then see the same current index and
                    // shuffle order rather than two copies drifting apart.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setPlaylistActive(false);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent wins over a play-from-start request.
                // Both are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrackAt(0);
                    autoPlayOnLoad = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, and titleBlinkOn
     * records which way the next tick goes. Only Blinker decides the tick rate and when ticks
     * stop.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn
                        ? View.VISIBLE
                        : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position, then reschedules itself one
     * second later while the service is still playing. Once playback stops it simply does not
     * repost, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the label falls back to
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The track info dialog's state, kept in fields and in the saved instance state so that a
     * dialog showing during recreation comes back with the same text and scroll position.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while the "getting track info" dialog
     * should run a fetch and is cleared once results are shown or the fetch is cancelled.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the screen can
     * cancel it.
     */
    PlaylistProgressTask trackInfoTask;
    private final Handler mainHandler = new Handler();
    /**
     * URL of the last live stream whose metadata query failed. hasChangedSince compares against it
     * to skip requery of that stream, and it is written from the task's error callback.
     */
    volatile String lastBadHtml;

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * service is treated as having telephony, so only devices that definitely lack a phone lose
     * the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False for a missing cache service or an empty or null file name. Otherwise the name is
     * resolved to a path through the cache service and checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Checks run in this order: storage mounted, a playlist present, a valid item at trackIndex,
     * not a live stream, and telephony when the type is a ringtone. Each failure shows its own
     * toast. Only when all pass does SetRingtoneService receive the item, playlist folder and
     * sound type. type must be one of the three RingtoneManager types, since getSoundTypeName
     * throws for any other.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent
                                    .putExtra(
                                            "net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_TYPE",
                                            type);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast toast = Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main thread because it can
     * be called from a background task's callback. The progress dialog is removed before the info
     * dialog opens.
     */
    private void showTrackInfo(final AudioItem item,
                               final MetadataInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (mainHandler != null) mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String infoTitle;
                String shoutcast;
                // Only real metadata, not null and not the object MetadataInfo.empty() returns,
                // adds stream details.
                if (metadata != null && metadata != MetadataInfo.empty()) {
                    String newLine = System.getProperty("line.separator");
                    // When the stream reports a song title it goes below the item title after a
                    // blank line. For example, item "Radio" with song "Tune" shows Radio, a blank
                    // line, then Tune.
                    infoTitle = metadata.getSongTitle().length() > 0
                            ? item.title + newLine
                            + newLine + metadata.getSongTitle()
                            : item.title;
                    // A nonzero status reads as online. The listener counts and bitrate follow on
                    // separate lines in the shoutcast section.
                    shoutcast = getString(
                            (metadata.status != 0)
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                            + newLine
                            + getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners)
                            + newLine
                            + getString(
                            R.string.metadata_peak_listeners,
                            metadata.peakListeners)
                            + newLine
                            + getString(
                            R.string.metadata_max_listeners,
                            metadata.maxListeners)
                            + newLine
                            + getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                } else {
                    infoTitle = item.title;
                    shoutcast = "";
                }
                trackInfoTitle = infoTitle;
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are cleared so values from an earlier dialog don't
                // linger; onPrepareDialog then hides those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                hasChangedSince(item.url);
            }
        });
    }

    /**
     * Records the action and row first so every later path can use or clear them. With storage
     * permission already granted it acts at once and clears the pending state. Otherwise it asks,
     * first through a rationale dialog when the platform says one is due, and the result arrives
     * in onRequestPermissionsResult under the action's request code.
     */
    private void requestStoragePermission(int action, int trackIndex) {
        pendingPermissionCode = action;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                // Only the OK button goes on to the system prompt. Cancel, or any
                                // other button, drops the pending action.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio315285.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            // Permission already held, so the sound type is chosen here from the action code. An
            // unknown code does nothing but still clears the pending state.
            switch (action) {
                case PERMISSION_SET_RINGTONE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_SET_NOTIFICATION_SOUND: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_SET_ALARM_SOUND: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Looks the view up only once and caches it. It does nothing if the layout lacks the view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Moves the playlist cursor first, then takes the item from the adapter. Playback is only
     * requested when both the item and a bound service exist; otherwise only the cursor moves. The
     * service receives this playlist, not marked active, and a play action carrying the index.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? adapter.getItem(position) : null;
        Intent service = null;
        if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlaylistActive(false);
            service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", position);
            startService(service);
            // Drops the cached title view so the next title update looks it up again.
            trackTitleView = null;
            // If the service is not yet bound, binding with the same intent creates it.
            // onServiceConnected then refreshes the UI instead of updatePlaybackUi here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Gives the display name used in toasts. Any type other than alarm, notification or ringtone
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private void setTrackTitleText(String text) {
        // Stored even when the view is missing, because updatePlaybackUi and the receivers compare
        // against it, and it is saved across recreation.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The saved preference comes first. Because it defaults to OFF whenever the preferences file
     * exists, the playlist and service fallbacks are reached only when no preferences are
     * available. For example, with nothing saved the result is OFF even if the playlist repeats
     * all tracks. A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Works like getRepeatMode: the saved value defaults to SEQUENTIAL, so the playlist and
     * service orders are only used when preferences are unavailable.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder order = getSavedShuffleMode();
        if (order == null) {
            if (playlist != null)
                order = playlist.playbackOrder;
            else if (audioService != null)
                order = audioService.getPlaybackOrder();
            else
                order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Puts a fresh empty playlist, carrying the current modes and this screen's class name, into
     * the manager's static slot, then starts the manager with the ids of the four track resource
     * arrays and the file to save into. The manager answers with PLAYLIST_EXPANDED or an ERROR
     * broadcast, and the spinner runs until one of those arrives.
     */
    private void expandPlaylist() {
        Intent service = new Intent("net.calsazo.nabilalawadhyqisasMp3.Audio315285.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio315285_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio315285/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio315285_PlaylistManager.setCurrentPlaylist(builder.build());
        service.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio315285_track_files);
        service.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio315285_track_titles);
        service.putExtra(
                "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio315285_track_descriptions);
        service.putExtra(
                "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio315285_track_types);
        service.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME",
                "Audio315285_playlist.json");
        service.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age the caller
     * accepts. onCreate passes a day normally and 0 while a track info dialog is being restored.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent service = new Intent("net.calsazo.nabilalawadhyqisasMp3.Audio315285.PlaylistManager.action.LOAD", null, this,
                Audio315285_PlaylistManager.class);
        service.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME",
                "Audio315285_playlist.json");
        service.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(service);
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. The scroll position uses
     * getPreferences instead, a separate per-activity file.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs = getSharedPreferences(
                "net.calsazo.nabilalawadhyqisasMp3.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private Playlist.PlaybackOrder getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            return Playlist.PlaybackOrder.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.PlaybackOrder.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing the
     * dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One Toast is reused, so quick successive mode changes replace the shown text rather than
     * queueing several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Updates the local playlist, then the service's copy, the indicator and the stored
     * preference. Choosing SHUFFLE reshuffles the local list.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                // The service copies the local shuffled order when the sizes agree, or when it has
                // no items, so both lists walk the tracks in the same sequence. For example, a
                // local order of 10 against 10 service items is copied, while 10 against 12 makes
                // the service shuffle on its own.
                boolean itemsMatch = false;
                if (playlist != null && playlist != null && playlist.order != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || playlist.order.size() == servicePlaylist.items.size())) {
                    servicePlaylist.order = new ArrayList<>(playlist.order);
                    itemsMatch = true;
                }
                if (!itemsMatch) servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name());
                // commit writes synchronously, so the new mode is on disk before getShuffleMode
                // reads it back.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
        ImageButton indicator = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // Shuffle on only recolors the icon to the active color. The other cases also reset
            // the drawable and dim it.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service, then the playlist, then the indicator and the preference,
     * and shows the toast only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // Repeat one uses its own drawable, and only OFF, or an unknown mode, is dimmed.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes through the preference-first getters, so the indicators show what the next
     * playback will use.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands the given playlist to the audio service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and a new list exist. If the service holds a
        // different playlist, it returns early and keeps its own. When the service holds another
        // instance of the same playlist, the track it is on is located in the new list before the
        // handover.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds this screen's current instance, the index search
                // is skipped and only the playback state is copied.
                if (!servicePlaylist.sameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at it is still the one
                    // playing. Otherwise the playing item is searched for in the new list, first
                    // as an item and then by URL. For example, index 3 pointing at a different
                    // track than the one playing leads to a search, and a miss leaves the new
                    // list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playback state so the new list agrees with the service before the
                // handover below.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void restoreListPosition() {
        // Per-activity preferences. Row 0 is used when no position was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. When none is fully visible, NO_POSITION is
            // replaced by 0 so the restore gets a valid row.
            int listIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state and current track are written with the list position
                        // whenever a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing on another screen's playlist still shows the play button here. Exactly one of
        // the two buttons is visible after this call.
        boolean playingThis = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares by playlist identity through isSamePlaylist, not by instance. A null service
        // playlist is passed to that check as is.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasChangedSince(String htmlString) {
        // Null counts as unchanged, so a null URL never starts a fetch.
        return htmlString != null && !htmlString.equals(lastBadHtml);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0 there is no separate write-settings grant, so writing is always
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending action before asking, because the user leaves for the system settings
     * screen. The result returns through onActivityResult with REQ_WRITE_SETTINGS, which then
     * continues with the storage permission.
     */
    private void requestWriteSettingsPermission(int action, int trackIndex) {
        pendingPermissionCode = action;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.calsazo.nabilalawadhyqisasMp3"));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void startRefreshSpinner() {
        // With the menu item present, the action view expands now and no replay is needed. Without
        // it the flag is set so onCreateOptionsMenu starts the spinner later.
        boolean spinning;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinning = false;
        } else {
            spinning = true;
        }
        refreshSpinning = spinning;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the settings screen: if writing is now allowed and an action is still
            // pending, the storage permission step follows. Otherwise the pending action is
            // dropped.
            case REQ_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio315285_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker under the material key.
        boolean isReachable =
                activityChecker.isReachable(this, "material");
        return isReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int controlId = view.getId();
            Intent intent = null;
            // Play hands this playlist to the service and plays from the current index. The index
            // is 0 when there is no playlist, and whatever getCurrentIndex returns otherwise.
            // Nothing happens until the service is bound.
            if (controlId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (controlId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (controlId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (controlId == R.id.prev) {
                // If the service plays this playlist, it moves tracks itself. Otherwise only the
                // local cursor moves and rows redraw, so the highlighted track changes without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (controlId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AddMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (controlId == R.id.indicator_shuffle) {
                // Toggles between the two orders using the preference-first current mode.
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (controlId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio315285_activity_title);
        // The control bar is inflated from a stub and loses its own id, so later lookups find the
        // controls by their individual ids.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The list's lookups and the later adapter calls assume this view exists in the layout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Optimize layout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once; the index identifies this screen when its name is looked up for share
        // messages.
        if (themeColor == -1) {
            themeColor = ActivityHelper.getActivityIndex(this);
        }

        boolean restoringTrackInfo;
        // Restores the track info dialog state, title text, spinner flags and expandability. A
        // fetch that was in progress counts as restoring the dialog, which changes the maximum age
        // passed when loading below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play track is read only on a fresh launch, so rotating the screen does not play
        // it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;

        // When the manager is not already loading, an expandable playlist is loaded from its file,
        // asking for a copy at most a day old unless a track info dialog is being restored, in
        // which case 0 is passed. A non-expandable playlist is built directly from the four
        // resource arrays and shown at once.
        if (!Audio315285_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio315285_track_types,
                    R.array.Audio315285_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                        ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio315285/playlist_0";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(
                        this,
                        R.array.Audio315285_track_files,
                        R.array.Audio315285_track_titles,
                        R.array.Audio315285_track_descriptions,
                        R.array.Audio315285_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.playbackOrder = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.activityClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, and its broadcast will deliver the playlist. Only a fresh
            // launch recomputes whether it is expandable, and a running expansion restores the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio315285_track_types,
                        R.array.Audio315285_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio315285_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentArea = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentArea);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // -1 means no accent color yet, so the toolbar theme's text color becomes the active
        // color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            // Builds the empty track info dialog once. onPrepareDialog fills it each time it is
            // shown. OK and cancel both clear showingTrackInfo so the dialog is not restored after
            // recreation.
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface,
                                                      int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so it is rebuilt fresh next time. With no fetch running, the cancel does nothing
                // more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar with its icon. When sharing is disabled the item is
        // removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action is kept only when needRefreshAction is set. A spinner requested
        // before the menu existed is started now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the service reference before the base class
        // tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        // Always answers with a toast and never scrolls the list.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items act only when a playlist exists. Otherwise the base class gets the
            // selection.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.refresh) {
            // The scroll position is saved first so the rebuilt list can scroll back to it.
            saveListPosition();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            result = true;
        } else if (id == R.id.share) {
            String message = "";
            // With a prepared service the message uses its now-playing text, unless that is
            // no_track, plus the URL of a remote current item. Without one it falls back to the
            // playlist's current item, then to this screen's name.
            if (audioService != null && audioService.isPrepared()) {
                String listeningTo = audioService.getNowPlayingText();
                if (listeningTo != null && listeningTo.length() > 0
                        && !listeningTo.equals(
                        getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, listeningTo);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    boolean isOnline = currentItem.isRemote();
                    if (isOnline) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.url;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = getShareText(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        ActivityHelper.getActivityName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            result = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
            result = true;
        }
        // Handled cases return true. The rest, including the shuffle items here, go on to the base
        // class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Each optional section shows its heading, divider and text only when the value is
        // non-empty and hides all three otherwise. A missing title shows the track_has_no_title
        // string.
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out. This restores the position saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // The fetch is chosen by item type: live streams query stream metadata, assets are
            // read through a file descriptor, and other items are downloaded. With no pending item
            // the progress dialog is removed on the next main-thread turn.
            final AudioItem itemToGet = pendingTrackInfo;
            if (itemToGet != null) {
                if (itemToGet.type.isLiveStream()) {
                    // Live streams are queried for their stream metadata.
                    if (hasChangedSince(itemToGet.url)) {
                        pendingTrackInfo = itemToGet;
                        OnTaskCompleted callbacks =
                                new OnTaskCompleted() {
                                    @Override
                                    public final void onTaskCompleted(
                                            final MetadataInfo object) {
                                        // Anything that is not a MetadataInfo is replaced by the
                                        // empty one, so showTrackInfo gets no stream details.
                                        showTrackInfo(itemToGet,
                                                object instanceof MetadataInfo
                                                        ? object
                                                        : MetadataInfo.empty());
                                    }

                                    @Override
                                    public final void onError(
                                            String url, int code) {
                                        // Remembering the failed URL means the next request for
                                        // this stream skips the query. onTaskCompleted follows.
                                        lastBadHtml = itemToGet.url;
                                    }
                                };
                        RingtoneDownloadTask task = new RingtoneDownloadTask(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[]{itemToGet.url});
                    } else {
                        // The same URL failed last time, so show the track without metadata.
                        showTrackInfo(itemToGet, MetadataInfo.empty());
                    }
                } else {
                    pendingTrackInfo = itemToGet;
                    // For non-stream items the callback ignores the result and shows the item's
                    // own title and description without metadata.
                    OnTaskCompleted callbacks = new OnTaskCompleted() {
                        @Override
                        public final void onTaskCompleted(final MetadataInfo object) {
                            showTrackInfo(itemToGet, MetadataInfo.empty());
                        }
                    };
                    if (itemToGet.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callbacks);
                        trackInfoTask = task;
                        try {
                            String fromUri = itemToGet.url;
                            String folder = playlist.folder;
                            // A non-empty playlist folder is prefixed to the asset path. For
                            // example, folder "f" and url "a.mp3" open "f/a.mp3", and an empty
                            // folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + fromUri : fromUri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(itemToGet, MetadataInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        HtmlDownloadTask task = new HtmlDownloadTask(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[]{itemToGet.url});
                    }
                }
            } else {
                if (mainHandler != null) mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the preference-first modes. Repeat defaults to the
        // off entry for any mode other than all or one.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(
                        (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(resourceId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[],
            int[] grantResults) {
        // The request code tells which sound type was asked for, and the row comes from
        // pendingTrackIndex saved before the prompt. A denied or empty result does nothing, and
        // every outcome clears the pending state.
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(
                            pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(
                            pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(
                            pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed on return from the background, following the
        // manager's stored status. After an expansion it is expanded again; after a save it is
        // loaded again if no older than a day.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio315285_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that this stop is part of a configuration change. onPause resets it to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows.
        // Otherwise the earlier saved value is not rewritten to the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences
                .getDefaultPlayMode(this);
        // Binds only once per start. bindRequested covers the gap before onServiceConnected, so a
        // second onStart does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Register receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Register receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.calsazo.nabilalawadhyqisasMp3.Audio315285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "net.calsazo.nabilalawadhyqisasMp3.Audio315285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "net.calsazo.nabilalawadhyqisasMp3.Audio315285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "net.calsazo.nabilalawadhyqisasMp3.Audio315285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "net.calsazo.nabilalawadhyqisasMp3.Audio315285.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Shows the idle or current state at once, before the service connection or any broadcast
        // arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skips the save while the manager is already saving, so two saves of the same file don't
        // overlap.
        if (playlistExpandable && !Audio315285_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection never completed, and
        // resets both flags so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title and seek bar views are dropped so they are looked up again after
        // restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor,
                                        int accentColor) {
        // A primary color of -1 leaves the control bar's background alone. The accent color is
        // applied either way.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * The active color is the accent, or the toolbar theme's text color when the accent is -1. The
     * inactive color is derived from it as the theme's secondary text color, and equals the active
     * color when the toolbar theme is missing. Play, pause, prev, next and the time labels get the
     * active color. The shuffle and repeat icons start dimmed until their indicators recolor them.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeId =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId),
                    activeColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    private void refreshPlaylistView() {

        // Called before onCreate has set up the list, it does nothing.
        if (recyclerView == null) return;

        // The adapter is created once and later repointed at the new playlist, so the rows keep
        // their view holders across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new EpisodeAdapter(
                            this, this, this, playlist));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // Auto-play needs both a playlist and a bound service; otherwise the request waits for
        // onServiceConnected. It plays only when the service is stopped, or paused on a different
        // playlist. For example, a service paused on this same playlist is left paused and the
        // request is dropped.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnLoad) {
                boolean isSame =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            } else {
                // Returns before autoPlayOnLoad is reset, though here it is already false.
                return;
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the save
     * is started.
     */
    private void savePlaylist() {
        Intent service = new Intent("net.calsazo.nabilalawadhyqisasMp3.Audio315285.PlaylistManager.action.SAVE", null,
                this, Audio315285_PlaylistManager.class);
        service.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", "Audio315285_playlist.json");
        Audio315285_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stops the blinker and makes the current-time label visible again, so a blink stopped on its
     * hidden phase doesn't leave the time invisible.
     */
    private void showBlinkingTitle() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaybackUi() {
        // Looked up on each call because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service holds this playlist. Otherwise every
            // control resets to idle, with no_track as the title.
            boolean enable = (audioService != null && isPlayingThisPlaylist());
            if (enable) {
                seekBar.setEnabled(true);
                enable = audioService.isPrepared();
                if (enable) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is cached
                    // yet or the title is empty or no_track, so an error message shown in the
                    // title survives a refresh.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String position = "0:00";
                    // The seek bar range is the duration in milliseconds, and -1 from the service
                    // shows 0:00. For example, a 180000 ms track at 60000 shows 1:00 of 3:00.
                    int serviceCurrentPosition = audioService.getPosition();
                    if (serviceCurrentPosition != -1) {
                        seekBar.setProgress(serviceCurrentPosition);
                        position = TimeFormatter.formatMillis(serviceCurrentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(position);
                    position = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        position = TimeFormatter.formatMillis(duration);
                    }
                    setTotalTimeText(position);
                    // Starts the one-second progress loop. progressUpdater keeps reposting itself
                    // only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                            SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service is still on this
                        // playlist. The time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showBlinkingTitle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item id carries the row position and the group id carries the action: 6 is track
        // info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
        // decodes them. The ringtone entry is only offered on devices with telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position, and -1 falls through to the base class. Each known
        // group is reported as handled even when its action turns out to have nothing to do.
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            Intent intent = null;
            int toastMessageId = 0;
            switch (group) {
                case 6:
                    // Track info.
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null) {
                            pendingTrackInfo = playItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked before storage permission. Without it
                        // the settings screen comes first, and onActivityResult then continues
                        // with the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_SET_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(position);
                            if (playItem != null) {
                                String message = getShareText(playItem);
                                // If the share text came out empty, this screen's name stands in.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ActivityHelper.getActivityName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                toastMessageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            toastMessageId = R.string.error_no_playlist;
                        }
                        if (toastMessageId != 0)
                            Toast.makeText(this, toastMessageId, Toast.LENGTH_LONG).show();
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case 11:
                    // Download and play.
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null && playItem.isRemote() && !playItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from the generator, so
                            // the play and load intents don't match and replace each other.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist callBack = playlist;
                            String title = playItem.title;
                            Intent playIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 0);
                            if (callBack != null) {
                                playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_ID",
                                        callBack.id);
                            }
                            playIntent.putExtra(
                                    "net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio315285_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio315285_PlaylistManager.createLoadIntent(
                                    this, "Audio315285_playlist.json");
                            playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(playItem.url,
                                            false, true, playPendingIntent);
                                } else {
                                    intent = new Intent(
                                            "net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI",
                                            playItem.url);
                                    intent.putExtra(
                                            "net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(intent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download.
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null && playItem.isRemote() && !playItem.type.isLiveStream()) {
                            // Without a bound cache service the download is requested through an
                            // intent to the cache service, without auto-play.
                            if (audioCacheService == null) {
                                intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", playItem.url);
                                intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(playItem.url, false);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null) {
                            audioCacheService.cancelDownload(playItem.url);
                        }
                    }
                    break;
                case 14:
                // Both groups start playback of the chosen row.
                case 15:
                    playTrackAt(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    performPause(position);
                    break;
                case 17:
                    performStop(position);
                    break;
                case 18:
                    // Rewind the track to its start.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Rewinding seeks the service to 0 only for the current track of the
                        // playlist it holds. The cache's stored index for the track is reset to 0
                        // as well, and for any other row only the cache index is reset. Rows
                        // redraw only when something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(position)) {
                            audioService.playerType = 0;
                            audioService.setPlaylistActive(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setIndex(playlist.getItemUrl(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setIndex(playlist.getItemUrl(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the downloaded file.
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null) {
                            // Without a bound cache service the delete goes out as an intent.
                            // Otherwise the service deletes the cached file directly.
                            if (audioCacheService == null) {
                                intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", playItem.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(playItem.url);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups are passed to the base class rather than reported as handled.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Acts only when position is the current track of the playlist the service holds. The player
     * type is set and the playlist is not marked active before the stop is sent.
     */
    private void performStop(int position) {
        if (audioService != null) {
            boolean applicable = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrent(position);
            if (applicable) {
                audioService.playerType = 0;
                audioService.setPlaylistActive(false);
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * Acts only when position is the current track of the playlist the service holds. The player
     * type is set and the playlist is not marked active before the pause is sent.
     */
    private void performPause(int position) {
        if (audioService != null) {
            boolean applicable = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrent(position);
            if (applicable) {
                audioService.playerType = 0;
                audioService.setPlaylistActive(false);
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * Only a read-write mount counts. A read-only mount reports a different state and fails the
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

}
