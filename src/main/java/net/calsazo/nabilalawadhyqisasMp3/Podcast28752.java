/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting through two bound services: AudioService plays audio and AudioCacheService tracks
 * downloaded files. onCreate either builds the playlist from resource arrays or, when it is
 * expandable, asks Podcast28752_PlaylistManager to load it; that service answers with local
 * broadcasts, and PlaylistManagerReceiver applies the result to the adapter and the playback
 * service. onStart binds both services and registers four local receivers, and onStop saves the
 * playlist, cancels syncing, unbinds and unregisters them, so the two must stay paired.
 * CacheSyncTask reconciles each cache entry with the files on storage and with the service's
 * playback state whenever either service connects. Ringtone-type actions pass through a
 * write-settings step and then a storage-permission step, and the request waits in
 * pendingActionGroupId and pendingActionItemId until one of them finishes.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the click listener for the player buttons and as the list's row-click, context-menu,
 * adapter and cache callback; refreshAdapter passes this activity three times when it creates the
 * EpisodeAdapter.
 */
public class Podcast28752 extends AndromoActivity implements View.OnClickListener, ListCallbacks.ClickCallback, ListCallbacks.ContextMenuCallback, EpisodeAdapter.AdapterCallback, EpisodeAdapter.AdapterCacheListener {

    /**
     * These three request codes must keep the values of MENU_SET_RINGTONE, MENU_SET_NOTIFICATION
     * and MENU_SET_ALARM, because handleStoragePermission passes the menu action itself as the
     * permission request code and onRequestPermissionsResult switches on these constants.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult reacts only to this code
     * before it resumes the pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu entries carry the action as the group id and the track index as the item id
     * (see onCreateItemContextMenu and onContextItemSelected). These values must therefore stay
     * distinct from one another.
     */
    private static final int MENU_SHARE = 4;
    /**
     * The three MENU_SET_* group ids map to RingtoneManager types in handleStoragePermission: 1 to
     * TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    /**
     * A context item in this group opens the waiting dialog, which fetches details for the track,
     * and the track info dialog then shows them.
     */
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Group ids for the per-row cache and transport actions; onCreateItemContextMenu picks which
     * of them to add from the item's cache status and the service's playback state.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;

    /**
     * Ids for the legacy managed dialogs; onCreateDialog builds each one once, onPrepareDialog
     * fills it on every showDialog, and removeDialog drops it so the next showDialog builds it
     * again.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAITING_FOR_INFO = 3;

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, and 24 of these (86,400,000 ms) is the playlist max age that
     * onCreate and onRestart pass to loadPlaylist.
     */
    private static final int HOUR_MILLISECS = 60 * 60 * 1000;

    // Player type passed to the audio service for this activity
    private static final int PLAYER_TYPE_PODCAST = 2;

    /**
     * Static, so every instance shares it; when it is false, onCreateItemContextMenu adds neither
     * download entry.
     */
    private static boolean downloadEnabled;

    /**
     * Shared by every instance of this activity; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Name of the main cache that the cache service selects each time it connects or this activity
     * restarts.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    /**
     * Per-playlist cache file that is merged into the selected cache; a LOADED broadcast that
     * names either file starts a new CacheSyncTask.
     */
    private static final String PLAYLIST_CACHE_FILE = "Podcast28752_cache.dat";

    /**
     * "Podcast".toLowerCase() gives "podcast", so every call returns "podcast_event".
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Looked up in onCreate; other methods use it without a null check (onStop, the receivers,
     * playTrack), so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row in savePlaybackState and to scroll back to it in
     * restoreScrollPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet set; onCreate fills it from ActivityHelper.getActivityIndex, and the share
     * actions pass it to ActivityHelper.getActivityName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Updated from the toolbar swatch only when the dark vibrant color is not -1.
     */
    private int toolbarColor;
    /**
     * Last text put in the track title view; it is saved as "StatusText" and written back to the
     * view in onCreate, so an error shown there survives a rotation.
     */
    private String statusText;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and holds on to it; it is set whenever
     * the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation that was asked for before the menu existed; onCreateOptionsMenu
     * replays it once it has the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Chooses the loading path in onCreate and whether onStop saves the playlist and onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; the refresh animation methods check it before they expand or collapse the view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Read once from the default display in onCreate; -1 means the display was not available.
     */
    private int displayRotation = -1;

    /**
     * Item whose details are being fetched for the info dialog; it is saved as "GettingTrackInfo"
     * so a recreated activity knows a fetch was under way, and showTrackInfo or a cancel clears
     * it.
     */
    AudioItem pendingItem;
    /**
     * The running details task; onDestroy and the waiting dialog's cancel listener cancel it with
     * interruption, and showTrackInfo clears it once results arrive.
     */
    PlaylistProgressTask cacheTask;

    /**
     * Volatile, so a write from a task thread is visible to the main thread; isNewBadHtml compares
     * a URL with it, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is shown; either dismiss path clears it, and when it is
     * true onCreate passes a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView; onSaveInstanceState reads it from the live
     * view and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;

    /**
     * Contents of the info dialog; onPrepareDialog hides the heading, divider and text of each
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Can be replaced by the service's instance when both hold the same playlist, or by the one
     * Podcast28752_PlaylistManager hands back, so other code must not keep an older reference to
     * it.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheEntry cacheData;
    /**
     * Track to start once both the playlist and the service are ready; -1 means none, and
     * onServiceConnected or refreshAdapter consume it once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoplay track is set, the first track (index 0) is played once the
     * playlist and service are ready; onCreate starts it as false.
     */
    private boolean resumeOnLoad;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Read by the progress updater and the position broadcast, which both do nothing while it is
     * null; onStop sets it to null.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTrackTitle; onStop and playTrack set it to null so the next call
     * finds the view again.
     */
    private TextView trackTitleView;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayMode playerPreference = PlayMode.STREAM;

    /**
     * Registers the four receivers in onStart and unregisters them in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A single Toast is reused so each new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * The most recently started sync task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private int lastSeekX = -536870913;
    private int lastSeekY = -536870913;

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0, so an existing PendingIntent
     * with the same request code and an equal intent would be returned with its old extras; the
     * download-and-play action passes RequestCodeGenerator.next() to keep them apart.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index and player type 2, plus the
     * playlist id and title when they are present.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent i = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, context, AudioService.class);
        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
        // The playlist id is left out for a null playlist, and an empty or null title is left out
        // as well.
        if (playlist != null)
            i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_ID", playlist.id);
        // Passes the playlist manager's action prefix to the service.
        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast28752_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TITLE", title);
        // Adds a PendingIntent that starts Podcast28752_PlaylistManager with a load intent for
        // "Podcast28752_playlist.json", so whoever holds the play intent can start that load.
        Intent loadPlaylistIntent = Podcast28752_PlaylistManager.createLoadIntent(context, "Podcast28752_playlist.json");
        // Every call takes a fresh request code, so each play intent carries its own load
        // PendingIntent.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), loadPlaylistIntent, 0);
        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
        return i;
    }

    /**
     * Decides, on connecting to AudioService, whether the service takes this playlist, this
     * activity takes the service's playlist, or neither changes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceRef, which is read with get().
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // An empty or missing service playlist means nothing else is loaded, so the service
            // takes this one and marks it active.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    audioService.setPlaylistActive(true);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    audioService.setPlaylistActive(true);
                    EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
                    if (episodeAdapter != null) {
                        episodeAdapter.setPlaylist(audioPlaylist);
                    }
                }
                // Syncing needs both services; it runs here and again when the cache service
                // connects, and whichever connects first syncs with only what is available then.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // The autoplay request is consumed once, and resumeOnLoad is cleared with it so
                // refreshAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeOnLoad = false;
                } else if (resumeOnLoad) {
                    // With no explicit track, resuming starts at index 0.
                    playTrack(0);
                    resumeOnLoad = false;
                }
            }
            // Re-runs onPrepareOptionsMenu so the go-to-current-track item reflects the newly
            // connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * serviceBinding is set before bindService in onStart so a second onStart cannot bind again
     * before the connection arrives; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set by onServiceConnected; other methods treat null as "no playback service".
     */
    private AudioService audioService;
    /**
     * audioCacheStarted marks that startService and bindService were issued, and audioCacheBound
     * marks that the connection arrived; onStop clears both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;

    /**
     * Connection to AudioCacheService; a cache connection gives the adapter its cache and starts a
     * sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;

            // The main cache is selected first and the playlist's cache file is then merged into
            // it; onStart repeats this pair when the service is already bound.
            audioCacheService.selectCache(AUDIO_CACHE_FILE);
            audioCacheService.mergeCacheFile(PLAYLIST_CACHE_FILE);

            // Marks the playlist active again when the playback service already holds the same
            // playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlaylistActive(true);
            }
            // The adapter needs the cache service to show each row's download and playback status.
            EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setCache(audioCacheService);
            }
            // Replaces the task field with a new sync; the one started from the playback
            // connection is not cancelled here.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On disconnect the adapter's cache is set to a null CacheEntry so rows stop reading
            // from the lost service.
            audioCacheBound = false;
            cacheData = null;
            EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setCache((CacheEntry) null);
            }
        }
    };

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips titleVisible and shows or hides the current-time view, making it blink.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The view takes the old value of titleVisible before the flip, so successive runs
                // alternate visible and invisible.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service once a second, and stops itself once
     * playback is not playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Does nothing without a service or a seek bar, and it does not repost in that case.
            if (audioService == null || progressBar == null) return;
            int position = audioService.getPosition();
            progressBar.setProgress(position);
            // A position of -1 shows "0:00" instead of a formatted time.
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            } else {
                setCurrentTimeText("0:00");
            }
            // Reposts only while playing, so pausing or stopping ends the loop until something
            // posts it again.
            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressUpdater, 1000); // Time in milliseconds
            }
        }
    };

    /**
     * Hold the MENU_SET_* action and track index while the permission dialogs or the settings
     * screen are shown; -1 means nothing is pending, and every finishing path sets both back to
     * -1.
     */
    private int pendingActionGroupId = -1;
    private int pendingActionItemId = -1;

    /**
     * These flags gate the ringtone, notification, alarm and share actions and the share item in
     * the options menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Blink state that the blinker flips on each run.
     */
    private boolean titleVisible;

    /**
     * Builds the share text "listening to ..." for an item; for example, title "T", artist "A", no
     * album and no date produce "T (A) " followed by the URL.
     */
    private String describeItem(AudioItem audioItem) {
        String itemString = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.pubDate;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parentheses are added only if at least one of album, artist and date is
                // present, and the parts are joined with ", " in the order album, artist, date.
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            // The publication date is parsed and shown with an abbreviated month
                            // through DateUtils, using this activity's locale settings.
                            Date releaseDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasDate) {
                                Date releaseDate = DateParser.parse(date);
                                title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        } else {
                            if (hasDate) {
                                Date releaseDate = DateParser.parse(date);
                                title += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        }
                    }
                    title += ")";
                }
                // Here the title is never empty, so a space always separates it from the URL.
                if (title.length() > 0) title += " ";
                itemString += title + audioItem.url;
            } else {
                // An item without a title is described by its URL alone; a null item or an empty
                // URL leaves the string empty before it goes into listening_to.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    itemString = audioItem.url;
                }
            }
        }
        // The listening_to format string wraps the built text.
        String listeningTo = getString(R.string.listening_to, itemString);
        return listeningTo;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; setRingtone refuses to run
     * otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sends the player buttons' commands to AudioService as started-service intents; prev and next
     * fall back to moving the local index when the service is on another playlist.
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service first, so the PLAY intent's track index
            // refers to this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PODCAST;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the index falls back to 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
                i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                startService(i);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            // Pause and stop go to the service whatever playlist it holds.
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track itself; otherwise only the
            // local current index changes and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                // Without the service, only the local index moves back.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                // Moves the local index forward with AddMode.MANUAL.
                playlist.next(Playlist.AddMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlayOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                Playlist.PlaybackOrder playOrder = Playlist.PlaybackOrder.SHUFFLE;
                String s = getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.PlaybackOrder playOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                String s = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or a null repeat mode counts as OFF, so the first tap gives
            // ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist and stores it in shared preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null)
            playlist.repeatMode = value;
        // The value is stored as the enum name under "REPEAT_MODE" in a private preferences file;
        // commit writes it before returning.
        SharedPreferences prefs = getSharedPreferences("net.calsazo.nabilalawadhyqisasMp3.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }
        // The options-menu paths pass null, so changing repeat mode there shows no toast.
        if (message != null && message.length() > 0)
            displayToast(message);
    }

    /**
     * Empty or null text is ignored.
     */
    private void displayToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // The toast is created on first use with empty text, and setText updates it
            // afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private Playlist.PlaybackOrder getPlayOrder() {
        Playlist.PlaybackOrder playOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playOrder = audioService.getPlaybackOrder();
            } else {
                playOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Called to handle clicks of items in the RecyclerView.
     *
     * @param index the row position
     */
    @Override
    public void onItemClick(int index) {
        // Negative positions, such as a row that no longer has a position, are ignored.
        if (index < 0) return;

        Intent intent = new Intent(this, Podcast28752_Episode.class);
        // CLEAR_TOP makes an episode activity already in the task come to the top again instead of
        // being stacked twice.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The intent carries only the index, so the episode screen gets the playlist itself
        // through the manager's static handoff.
        Podcast28752_PlaylistManager.setLoadedPlaylist(playlist);
        // The episode screen starts through DeferredLaunch after AdHelper.showInterstitial has its
        // turn.
        AdHelper.showInterstitial(this, new DeferredLaunch(this, intent));
    }

    /**
     * Fills the row's context menu; remote items not yet cached get download, stream and transport
     * entries, while local or cached items get play, pause, stop, rewind and delete.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Rows outside the playlist get no menu at all.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Without a bound cache service only the header and, if enabled, the share entry appear.
        if (audioCacheService != null) {

            // Chooses the remote branch only for a remote item that is not a local file and has no
            // cached file.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.hasFile(audioItem.url)) {
                if (downloadEnabled) {
                    boolean ok = false;
                    String fromUri = audioItem.url;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing; for example, NONE or STOPPED offers it.
                        ok = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (ok) {
                        // Download-and-play is hidden while the item streams, but plain download
                        // is still offered.
                        if (audioCacheService.getStatus(audioItem.url) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    }
                }
                String fromUri = audioItem.url;
                // Cancel appears only while the item's status is DOWNLOADING.
                boolean cancelDownload = audioCacheService != null && audioCacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;
                if (cancelDownload) {
                    menu.add(MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }

                boolean ok = false;
                String fromFile = audioItem.url;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(fromFile);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    ok = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                }
                if (ok) {
                    menu.add(MENU_STREAM, index, 0, R.string.audio_context_menu_stream);
                }

                // A row counts as current only when the service holds this same playlist and the
                // row is its current index.
                boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }
                // Stop appears for the current track while it plays or is paused, and rewind
                // appears only if the position is past 0.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                } else if (audioCacheService.getCacheIndex(audioItem.url) > 0) {
                    // For a row that is not current, rewind appears when the cache keeps a resume
                    // position above 0.
                    menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Local or already cached items use the playback state that applyPlaylistToService
                // copied from the service into the playlist.
                boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                // This is the playlist's copy of the state, not a live query of the service.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                // Play is offered unless this row is the current track and is playing.
                if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
                    menu.add(MENU_PLAY, index, 0, R.string.audio_context_menu_play);
                if (isCurrentTrack) {
                    // Pause appears while the current track is playing or preparing, and stop
                    // appears in any state other than Stopped.
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
                    }
                    // Rewinding the current track also needs a position past 0.
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                } else if (audioCacheService.getCacheIndex(audioItem.url) > 0) {
                    // Other rows get rewind when they have a stored resume position above 0.
                    menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only when the cache holds a file for the item's URL.
                if (audioItem != null && audioCacheService.hasFile(audioItem.url)) {
                    menu.add(MENU_DELETE_FROM_CACHE, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share does not depend on the cache service.
        if (shareEnabled) {
            menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the list, restores saved state, reads the autoplay request and starts loading or
     * building the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both the register calls in onStart and the unregister calls in onStop go through this
        // manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28752_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when row contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme color is looked up only once, while it still has its initial value.
        if (themeColor == -1) {
            themeColor = ActivityHelper.getActivityIndex(this);
        }

        // Set when a details fetch was under way before recreation, which makes the playlist load
        // below use a max age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The restored item remains pending, so the next preparation of the waiting dialog can
            // start a fetch for it.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text, such as a playback error, back in the title view.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Resume-on-load always starts as false; nothing in this activity sets it to true.
        resumeOnLoad = false;
        // When no load is running, the playlist is either expanded from files through the manager
        // or built directly from resources.
        if (!Podcast28752_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28752_track_types, R.array.Podcast28752_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Uses a max age of 0 when the info dialog is shown or being fetched, and 24 hours
                // (86,400,000 ms) otherwise.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 24 * HOUR_MILLISECS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same id as expandPlaylist, so both paths describe the same playlist.
                builder.id = "Podcast28752/podcast_playlist_5";
                builder = builder.fromResources(this,
                        R.array.Podcast28752_track_files,
                        R.array.Podcast28752_track_titles,
                        R.array.Podcast28752_track_descriptions,
                        R.array.Podcast28752_track_types
                );

                // Repeat mode always starts OFF here, whatever value was stored in the
                // preferences.
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.playbackOrder = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "net.calsazo.nabilalawadhyqisasMp3.Podcast28752_Episode";
                playlist = builder.build();

                // A playlist built from resources is complete at once, so the adapter is created
                // right away without waiting for a broadcast.
                refreshAdapter();
            }
        } else {
            // A load already running, for example across a rotation, keeps going; the flags are
            // recomputed only on a fresh start because otherwise they were restored above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28752_track_types, R.array.Podcast28752_track_files);
            }
            // Resumes the refresh animation if the manager is still expanding.
            if (Podcast28752_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner ad into the content layout.
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, mainLayout);

        // Records the rotation of the default display, if there is one.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Loads the banner again once the superclass reports that delayed ad loading may go ahead.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, mainLayout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that this instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returns false, so this activity does not take the custom window color handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Saves under the keys that onCreate reads back; renaming a key on one side alone would lose
     * that value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is under way, and onCreate treats its
        // absence as no fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset comes from the live dialog view while it is shown; otherwise the last
        // stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // All dialog strings are saved, even when empty, so a recreated dialog shows the same
        // sections.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Used as the analytics title for playback, download and refresh events.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28752_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Asks the shared parent checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Overrides with an empty body, so the superclass's version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the list position, the playback state name and the current track index in this
     * activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is saved as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;

            // Activity-private preferences; restoreScrollPosition reads "listIndex" from the same
            // file.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // Stores the name of the playlist's playback state.
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    // commit writes synchronously, so the values are stored before onPause returns
                    // or a refresh starts.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the dark vibrant color for the toolbar unless it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int lightVibrantColor) {
        if (darkVibrantColor != -1)
            toolbarColor = darkVibrantColor;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Finds the time view on first use and ignores the text if the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText before touching the view, so it is saved even when the view
     * is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Cancels the details fetch and drops references before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            // Cancelling with interruption stops the running fetch so it does not report to a
            // destroyed activity.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        pendingItem = null;
        // Clearing the service reference makes later callbacks treat the service as absent.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds both services and registers the four local receivers; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reads the default play mode on every start, so a change made in preferences applies when
        // the user returns.
        this.playerPreference = PodcastPreferences.getDefaultPlayMode(this);
        // Binds only when neither bound nor already binding, so repeated starts never bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running as a started service
        // after onStop unbinds.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            // Uses the application context for the start intent.
            Intent audioIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(audioIntent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // client.
            bindService(audioIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectCache(AUDIO_CACHE_FILE);
                audioCacheService.mergeCacheFile(PLAYLIST_CACHE_FILE);
            }
        }

        // Each receiver is created only while its field is null, so it is registered at most once
        // until onStop clears it.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // Playback broadcasts for state, now-playing text, position, track change and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Result broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Results of playlist loading, saving and expanding, and errors, from
        // Podcast28752_PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Builds the managed dialogs once; onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflated with no parent because the dialog supplies one; the field is kept for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Both OK and cancel clear the flag, so a recreated
                                                // activity does not reopen the dialog.
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;
            }

            // An indeterminate progress dialog shown while details are fetched; onPrepareDialog
            // starts the fetch.
            case DIALOG_WAITING_FOR_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the fetch, forgets the item and removes the
                                // dialog so the next showDialog builds a new one; with no task
                                // running the dialog just closes.
                                if (cacheTask != null) {
                                    cacheTask.cancel(true);
                                    cacheTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_WAITING_FOR_INFO);
                                }
                            }
                        });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * True only when the URL is non-null and differs from lastBadHtml; for example, last "u1" and
     * URL "u2" give true, and a null URL always gives false.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Checks that the cache's file for the name exists on disk; a missing service or an empty name
     * gives false.
     */
    private boolean isCachedFilePresent(String fileName) {
        // Copies the field once, so an onStop that sets it to null while a sync thread calls this
        // cannot change it between the check and the use.
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shows the details dialog for an item, using the given station metadata when there is any.
     */
    void showTrackInfo(final AudioItem item, final MetadataInfo info) {
        // Clears the fetch state at once, so a recreation before the posted runnable runs does not
        // start the fetch again.
        cacheTask = null;
        pendingItem = null;

        // The dialog work is posted to the main-thread handler because the caller may be a task
        // callback.
        if (handler != null)
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAITING_FOR_INFO);
                            String shoutcastString = "";
                            String statusString = "";
                            // MetadataInfo.empty() means no station data, so only the item title is
                            // shown.
                            if (info != null && info != MetadataInfo.empty()) {
                                // Uses the platform line separator between lines of the dialog
                                // text.
                                String line = System.getProperty("line.separator");

                                trackInfoTitle = item.title;
                                // A song title is added after a blank line below the item title.
                                if (info.getSongTitle().length() > 0)
                                    trackInfoTitle += line + line + info.getSongTitle();
                                // A nonzero status shows as online.
                                statusString += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                statusString += line;
                                // The listener counts, peak, maximum and bitrate each take a line
                                // of the status text.
                                statusString += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                                statusString += line;
                                statusString += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                                statusString += line;
                                statusString += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                                statusString += line;
                                statusString += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                                shoutcastString = statusString;
                            } else {
                                trackInfoTitle = item.title;
                            }
                            trackInfoShoutcast = shoutcastString;
                            // Artist, album and year are cleared, so onPrepareDialog hides those
                            // sections for this dialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showDialog triggers onPrepareDialog, which copies these fields into
                            // the view.
                            showDialog(DIALOG_TRACK_INFO);
                            isNewBadHtml(item.url);
                        }
                    });
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the details fetch for the waiting
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Does nothing for the info dialog unless it is flagged as shown and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // Shows a placeholder when the title is empty.
                    String titleText =
                            trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title);
                    titleTextView.setText(titleText);
                }
                // Each section below follows one rule: heading, divider and text are all VISIBLE
                // when the string has text and all GONE otherwise.
                View iTunesArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View iTunesArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView iTunesArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (iTunesArtistHeading != null) iTunesArtistHeading.setVisibility(View.VISIBLE);
                    if (iTunesArtistLine != null) iTunesArtistLine.setVisibility(View.VISIBLE);
                    if (iTunesArtistTextView != null) {
                        iTunesArtistTextView.setText(trackInfoArtist);
                        iTunesArtistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iTunesArtistHeading != null) iTunesArtistHeading.setVisibility(View.GONE);
                    if (iTunesArtistLine != null) iTunesArtistLine.setVisibility(View.GONE);
                    if (iTunesArtistTextView != null) iTunesArtistTextView.setVisibility(View.GONE);
                }

                View iTunesAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View iTunesAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView iTunesAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (iTunesAlbumHeading != null) iTunesAlbumHeading.setVisibility(View.VISIBLE);
                    if (iTunesAlbumLine != null) iTunesAlbumLine.setVisibility(View.VISIBLE);
                    if (iTunesAlbumTextView != null) {
                        iTunesAlbumTextView.setText(trackInfoAlbum);
                        iTunesAlbumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iTunesAlbumHeading != null) iTunesAlbumHeading.setVisibility(View.GONE);
                    if (iTunesAlbumLine != null) iTunesAlbumLine.setVisibility(View.GONE);
                    if (iTunesAlbumTextView != null) iTunesAlbumTextView.setVisibility(View.GONE);
                }

                View iTunesYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View iTunesYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView iTunesYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (iTunesYearHeading != null) iTunesYearHeading.setVisibility(View.VISIBLE);
                    if (iTunesYearLine != null) iTunesYearLine.setVisibility(View.VISIBLE);
                    if (iTunesYearTextView != null) {
                        iTunesYearTextView.setText(trackInfoYear);
                        iTunesYearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iTunesYearHeading != null) iTunesYearHeading.setVisibility(View.GONE);
                    if (iTunesYearLine != null) iTunesYearLine.setVisibility(View.GONE);
                    if (iTunesYearTextView != null) iTunesYearTextView.setVisibility(View.GONE);
                }

                View shoutcastInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastInfoHeading != null) shoutcastInfoHeading.setVisibility(View.VISIBLE);
                    if (shoutcastInfoLine != null) shoutcastInfoLine.setVisibility(View.VISIBLE);
                    if (shoutcastInfoTextView != null) {
                        shoutcastInfoTextView.setText(trackInfoShoutcast);
                        shoutcastInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastInfoHeading != null) shoutcastInfoHeading.setVisibility(View.GONE);
                    if (shoutcastInfoLine != null) shoutcastInfoLine.setVisibility(View.GONE);
                    if (shoutcastInfoTextView != null) shoutcastInfoTextView.setVisibility(View.GONE);
                }

                View descriptionInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionInfoLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionInfoHeading != null) descriptionInfoHeading.setVisibility(View.VISIBLE);
                    if (descriptionInfoLine != null) descriptionInfoLine.setVisibility(View.VISIBLE);
                    if (descriptionInfoTextView != null) {
                        descriptionInfoTextView.setText(trackInfoDescription);
                        descriptionInfoTextView.setVisibility(View.VISIBLE);
                        // The scroll offset is restored only when there is a description, the part
                        // long enough to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until layout has measured the content, since scrolling
                            // earlier would stop at a height of 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionInfoHeading != null) descriptionInfoHeading.setVisibility(View.GONE);
                    if (descriptionInfoLine != null) descriptionInfoLine.setVisibility(View.GONE);
                    if (descriptionInfoTextView != null)
                        descriptionInfoTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_WAITING_FOR_INFO) {
            // Chooses the fetch by item type: live streams, bundled assets, or a remote page
            // download.
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are fetched only when their URL differs from lastBadHtml; otherwise
                // the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;
                        TrackInfoDownloadListener callback = new TrackInfoDownloadListener(this, item);
                        RingtoneDownloadTask ringtoneTask = new RingtoneDownloadTask(callback);
                        this.cacheTask = ringtoneTask;
                        String url = item.url;
                        ringtoneTask.execute(new String[] {url});
                    } else {
                        // Empty metadata makes showTrackInfo show only the item's title and
                        // description.
                        showTrackInfo(item, MetadataInfo.empty());
                    }
                } else {
                    // Non-live items go through TrackDetailsCallback, whatever their source.
                    pendingItem = item;
                    TrackDetailsCallback callback = new TrackDetailsCallback(this, item);
                    // Assets are opened through a file descriptor, under the playlist's folder if
                    // it has one.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.cacheTask = assetInfoTask;
                        try {
                            String fileName = item.url;
                            // For example, folder "audio" and URL "a.mp3" open the asset
                            // "audio/a.mp3".
                            String assetsFolder = playlist.folder;
                            if (assetsFolder != null && !"".equals(assetsFolder))
                                fileName = assetsFolder + "/" + fileName;
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            // A missing asset clears the fetch state and reports the failure
                            // through BasicTrackInfoRunnable on the handler.
                            e.printStackTrace();
                            cacheTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new BasicTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Other items are fetched by downloading their URL.
                        HtmlDownloadTask htmlTask = new HtmlDownloadTask(callback);
                        this.cacheTask = htmlTask;
                        String url = item.url;
                        htmlTask.execute(new String[] {url});
                    }
                }
            } else {
                // With no pending item, an error toast is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Saves the playlist, then stops syncing and releases both services and every receiver that
     * onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Podcast28752_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync runs on a background thread and reads the service fields, so it is cancelled
        // before they are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or still binding, since a bind that is still pending also has to be
        // released.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Detaches the adapter from the cache before the cache service is released.
        EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (episodeAdapter != null) {
            episodeAdapter.setCache((CacheEntry) null);
        }

        // The cache is saved before the service reference is set to null below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        // Clearing both flags lets the next onStart start and bind the cache service again.
        if (audioCacheBound || audioCacheStarted) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and set to null, so onStart creates and registers a new
        // one.
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // Views are dropped so they are looked up again after the activity returns.
        trackTitleView = null;
        progressBar = null;

        // Stops any running refresh animation.
        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * On return to an expandable playlist, reads the manager's status and either re-expands or
     * reloads.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Resets AdHelper before the playlist is refreshed.
            AdHelper.reset();
            // EXPANDED leads to a fresh expand and SAVED to a load with a 24-hour max age; other
            // statuses change nothing.
            PlaylistStatus status = Podcast28752_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(HOUR_MILLISECS * 24);
            }
        }
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItem item = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.expandActionView(item);
            startProgressWhenReady = false;
        } else {
            // The menu does not exist yet, so the animation waits for onCreateOptionsMenu.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh view and clears any waiting start, so a later menu creation does not
     * begin the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItem item = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
     * the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28752_PlaylistManager.class);
        // The seed playlist carries the same id, order, repeat mode and episode activity as the
        // one built in onCreate.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast28752/podcast_playlist_5";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.playbackOrder = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "net.calsazo.nabilalawadhyqisasMp3.Podcast28752_Episode";
        // The empty seed goes through the manager's static handoff; the intent carries only
        // resource ids and the file name.
        Podcast28752_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28752_track_files);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28752_track_titles);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28752_track_descriptions);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28752_track_types);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", "Podcast28752_playlist.json");

        // The manager saves after expanding, so the EXPANDED handler does not save again.
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the animation, which stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through its static handoff and starts the SAVE
     * action for "Podcast28752_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.action.SAVE", null, this, Podcast28752_PlaylistManager.class);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", "Podcast28752_playlist.json");

        // The playlist is set before startService, so it is in place when the manager handles the
        // request.
        Podcast28752_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist; it answers with PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which leads to an expand.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.action.LOAD", null, this, Podcast28752_PlaylistManager.class);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", "Podcast28752_playlist.json");
        // The max age is passed as a long in milliseconds.
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Shows the current playlist in the list and then consumes any waiting autoplay or resume
     * request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        // The first call creates the adapter, and later calls swap in the new playlist and the
        // cache if it is bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28752));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }
        // Scrolls back to the row saved by savePlaybackState.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so playback already running is not interrupted.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared even when it did not play, so it never fires later.
                autoPlayTrack = -1;
                resumeOnLoad = false;
            } else if (resumeOnLoad) {
                // Resume uses the same rule but always starts at index 0.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                resumeOnLoad = false;
            }
        }
    }

    /**
     * Scrolls to the saved "listIndex", or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and replays a
     * waiting refresh animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is kept as an always-shown action with an icon only when shareMenuVisible
        // is set; otherwise it is removed.
        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed, and a waiting
        // animation starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // With the item removed, the field is cleared so the animation methods skip it.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes on to the superclass's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles options items; any intent a case builds is started after the switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        // Cases that build an intent may leave handled false, because starting the intent sets it
        // to true.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                boolean hasCurrentTrack = false;
                // Uses the same test as onPrepareOptionsMenu: the service holds this playlist and
                // a current index exists.
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isSamePlaylist && trackIndex != -1) {
                        hasCurrentTrack = true;
                        intent = new Intent(this, Podcast28752_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast28752_PlaylistManager.setLoadedPlaylist(playlist);
                    }
                }
                // Tells the user there is no current track instead of opening the episode screen.
                if (!hasCurrentTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }

            // The repeat items act only once a playlist is loaded, and they pass no toast message.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder playOrder = Playlist.PlaybackOrder.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder playOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                break;
            }

            // Saves the list position first so refreshAdapter can restore it when the expanded
            // playlist arrives.
            case R.id.refresh: {
                // savePlaybackState also stores the playback state and current track before the
                // refresh.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            }

            // Builds share text from the service's now-playing item, the playlist's current item,
            // or the activity name, in that order.
            case R.id.share: {
                String description = "";
                // The service is used only once prepared; its now-playing text is skipped when it
                // equals the no_track placeholder.
                if (audioService != null && audioService.isPrepared()) {
                    String name = audioService.getNowPlayingText();
                    // The current item's URL is appended after a space.
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, name);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (description.length() > 0) description += " ";
                        description += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item is described
                    // instead.
                    description = describeItem(playlist.getCurrentItem());
                }

                // With nothing found, the share text names the activity.
                if (description.length() == 0) {
                    int color =
                            themeColor;
                    String listeningTo =
                            getString(R.string.listening_to, ActivityHelper.getActivityName(this, color));
                    description = listeningTo;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                handled = true;
                break;
            }

            default:
                break;
        }
        // Any intent a case built is started here and marks the item handled.
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        // Unhandled items go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shows the go-to-current-track item only when the service holds this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean hasCurrentTrack = false;
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isSamePlaylist && trackIndex != -1) {
                    hasCurrentTrack = true;
                }
            }
            // The visibility is evaluated again each time the menu is prepared.
            item.setVisible(hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Carries out a context-menu action: the group id selects the action and the item id gives the
     * row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // The item id is the track index, not a menu resource id. onCreateItemContextMenu adds every
        // entry with the row index as its id, and an id of -1 goes straight to the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            int groupId = menuItem.getGroupId();
            // Starts the details flow: the waiting dialog's onPrepareDialog fetches the pending
            // item.
            if (groupId == MENU_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_WAITING_FOR_INFO);
                    }
                }
                handled = true;
            } else {
                Intent intent = null;
                switch (groupId) {
                    // Ringtone-type actions need write-settings access first; once it is allowed
                    // the flow goes on to the storage permission, and otherwise the system screen
                    // is opened and onActivityResult picks the request up again.
                    case MENU_SET_RINGTONE: {
                      if (ringtoneEnabled) {
                          // Before Android M canWriteSettings is always true, so the flow goes
                          // straight to the storage permission.
                          if (canWriteSettings()) {
                              handleStoragePermission(MENU_SET_RINGTONE, trackIndex);
                          } else {
                              requestWriteSettings(MENU_SET_RINGTONE, trackIndex);
                          }
                      }
                      handled = true;
                      break;
                    }

                    case MENU_SET_NOTIFICATION: {
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(MENU_SET_NOTIFICATION, trackIndex);
                            } else {
                                requestWriteSettings(MENU_SET_NOTIFICATION, trackIndex);
                            }
                        }
                        handled = true;
                        break;
                    }

                    case MENU_SET_ALARM: {
                      if (alarmEnabled) {
                          if (canWriteSettings()) {
                              handleStoragePermission(MENU_SET_ALARM, trackIndex);
                          } else {
                              requestWriteSettings(MENU_SET_ALARM, trackIndex);
                          }
                      }
                      handled = true;
                      break;
                    }

                    // Shares the row's description; a missing playlist or item shows an error
                    // toast instead.
                    case MENU_SHARE: {
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    String description = describeItem(audioItem);
                                    // Falls back to the activity name if the description is empty.
                                    if (description.length() == 0) {
                                        description = getString(R.string.listening_to, ActivityHelper.getActivityName(this, themeColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        handled = true;
                        break;
                    }

                    // Downloads a remote, non-live item and plays it when the download completes,
                    // through a play PendingIntent given to the cache service.
                    case MENU_DOWNLOAD_AND_PLAY: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent apart from earlier
                                // ones, whose extras would otherwise be reused.
                                int requestCode = RequestCodeGenerator.next();
                                PendingIntent pendingIntent = Podcast28752.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                                if (pendingIntent != null) {
                                    // Calls the bound service directly; otherwise a DOWNLOAD
                                    // intent carries the same URL, the autoplay flag and the
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                                    } else {
                                        Intent serviceIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", audioItem.url);
                                        serviceIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(serviceIntent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    // A plain download for remote, non-live items, sent to the bound service or as
                    // a DOWNLOAD intent with autoplay false.
                    case MENU_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.url, false);
                                } else {
                                    Intent serviceIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", audioItem.url);
                                    serviceIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Cancelling needs the bound cache service; otherwise nothing happens.
                    case MENU_CANCEL_DOWNLOAD: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Stream and play both go through playTrack.
                    case MENU_STREAM:
                    case MENU_PLAY: {
                        playTrack(trackIndex);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        handled = true;
                        break;
                    }
                    // Pause and stop act only on the current track of this playlist, and their
                    // intents are started after the switch.
                    case MENU_PAUSE: {
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                            audioService.playerType = PLAYER_TYPE_PODCAST;
                            audioService.setPlaylistActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                        handled = true;
                        break;
                    }

                    case MENU_STOP: {
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                            audioService.playerType = PLAYER_TYPE_PODCAST;
                            audioService.setPlaylistActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                        handled = true;
                        break;
                    }

                    // Rewinding the current track seeks the player to 0 and resets its stored
                    // position; for any other row only the stored position is reset, which needs
                    // the cache service.
                    case MENU_REWIND: {
                        boolean changed = false;
                        if (audioService != null && playlist != null) {
                            // Sets the player type and marks the playlist active before seeking.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                                audioService.playerType = PLAYER_TYPE_PODCAST;
                                audioService.setPlaylistActive(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setIndex(playlist.getItemUrl(trackIndex), 0);
                                }
                                changed = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setIndex(playlist.getItemUrl(trackIndex), 0);
                                    changed = true;
                                }
                            }
                            // The list is redrawn only if something changed, so row positions and
                            // status refresh.
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Deletes the cached file through the bound service, or with a DELETE intent
                    // when the service is not bound.
                    case MENU_DELETE_FROM_CACHE: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    Intent serviceIntent =
                                            new Intent(
                                                    "net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    serviceIntent.putExtra(
                                            "net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI",
                                            audioItem.url);
                                    startService(serviceIntent);
                                } else {
                                    audioCacheService.deleteCachedFile(audioItem.url);
                                }
                            }
                        }
                        handled = true;
                        break;
                    }

                    default:
                        // An unknown group goes to the superclass and returns at once, skipping
                        // the intent start below.
                        return super.onContextItemSelected(menuItem);
                }
                // Starts the pause or stop intent built above, if any.
                if (intent != null) {
                    startService(intent);
                }
            }
        } else {
            // An item id of -1 goes to the superclass.
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Makes the track current, hands the playlist to the service and starts it, resuming from the
     * cached position when one is stored.
     */
    private void playTrack(int trackIndex) {
        // The index is set even when nothing plays, because the adapter lookup below may fail.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (episodeAdapter != null) {
            // The item comes from the adapter, so nothing plays before refreshAdapter has created
            // it.
            audioItem = episodeAdapter.getItem(trackIndex);
        }
        // Both the item and the service are needed; without them only the current index changes.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
            audioService.setPlaylistActive(true);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                String fromUri = audioItem.url;
                // A stored position of 0 or more is sent as SEEK_TO, so a partly heard episode
                // resumes where it stopped.
                int seekTo = audioCacheService.getCacheIndex(fromUri);
                if (seekTo >= 0) {
                    i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekTo);
                }
            }
            startService(i);
            // Forces the next title update to look the view up again.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resource = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resource = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resource = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resource = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        String name = getString(resource);
        return name;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * Checks that the track can be used, then asks SetRingtoneService to set it as the given sound
     * type; each refusal shows a toast.
     */
    private void setRingtone(int trackIndex, int type) {
        // Storage is checked first, and its message names the sound type, for example the
        // ringtone.
        if (!isExternalStorageMounted()) {
            String message =
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            // An index outside the playlist leaves the item null and shows an error toast.
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                // Live streams cannot be set as a sound.
                if (audioItem.type.isLiveStream()) {
                    String name = getRingtoneTypeName(type);
                    String message = getString(R.string.unable_to_set_live_stream, name);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony; notification and alarm sounds still work
                // on a device without a phone.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The service gets the item, the playlist's folder and the type; its result comes
                // back as RINGTONE_SET or ERROR.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(
                        "net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra(
                        "net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra(
                        "net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Settings.System.canWrite exists from Android M onward; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        return canWriteSettings;
    }

    /**
     * Keeps the action and track, then asks the user to allow writing system settings; declining
     * or cancelling clears the pending request.
     */
    private void requestWriteSettings(int action, int trackIndex) {
        pendingActionGroupId = action;
        pendingActionItemId = trackIndex;
        String title = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // instead of the general list.
                                intent.setData(Uri.parse("package:net.calsazo.nabilalawadhyqisasMp3"));
                                // The result arrives in onActivityResult under
                                // REQUEST_WRITE_SETTINGS.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            // The negative button reaches this branch too, since
                            // showPermissionDialog gives both buttons the same listener.
                            default: {
                                pendingActionGroupId = -1;
                                pendingActionItemId = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingActionGroupId = -1;
                        pendingActionItemId = -1;
                    }
                });
    }

    /**
     * Runs the ringtone-type action at once if storage permission is granted; otherwise requests
     * it, first showing a rationale if the platform asks for one.
     */
    private void handleStoragePermission(int action, int trackIndex) {
        pendingActionGroupId = action;
        pendingActionItemId = trackIndex;
        // Checks the storage permission.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the user first sees an explanation and then chooses whether
            // to go on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title =
                        getString(
                                R.string.file_save_permission_request);
                showPermissionDialog(
                        title,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingActionGroupId still holds the action, so it
                                        // serves as the request code that
                                        // onRequestPermissionsResult matches.
                                        ActivityCompat.requestPermissions(
                                                Podcast28752.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingActionGroupId);
                                        break;
                                    }
                                    default: {
                                        pendingActionGroupId = -1;
                                        pendingActionItemId = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingActionGroupId = -1;
                                pendingActionItemId = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested at once, with the action as the
                // request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            // With permission already granted, each MENU_SET_* action runs setRingtone with its
            // sound type.
            switch (action) {
                case MENU_SET_RINGTONE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_SET_NOTIFICATION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_SET_ALARM: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // The request is finished, so the pending values are cleared.
            pendingActionGroupId = -1;
            pendingActionItemId = -1;
        }
    }

    /**
     * Finishes a ringtone-type action after the permission prompt, using the track index that was
     * kept while it waited.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only a non-empty result whose first entry is granted runs the action; a
                    // cancelled prompt gives an empty array.
                    setRingtone(pendingActionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingActionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingActionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared in every case, granted or not.
        pendingActionGroupId = -1;
        pendingActionItemId = -1;
    }

    /**
     * Goes on with a waiting ringtone-type action once the user returns from the write-settings
     * screen with access allowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both the action and the index must still be waiting; a dismissed dialog would
                // have cleared them.
                if (pendingActionGroupId != -1 && pendingActionItemId != -1) {
                    handleStoragePermission(pendingActionGroupId, pendingActionItemId);
                }
            } else {
                // Still without access, the request is dropped.
                pendingActionGroupId = -1;
                pendingActionItemId = -1;
            }
        }
        // Every result is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a message dialog whose OK and Cancel buttons share one listener, which tells them
     * apart by the button id.
     */
    private void showPermissionDialog(
            String title,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist =
                audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlayingThisPlaylist;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Receives SetRingtoneService's result broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlists that Podcast28752_PlaylistManager has loaded or expanded, and stops the
     * refresh animation when expanding ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced; a service with no
                // playlist counts as the same, and a missing service gives false.
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // Compares the service's playlist with this activity's current one.
                    isSamePlaylist = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlayOrder();
                Playlist updatedPlaylist = Podcast28752_PlaylistManager.getLoadedPlaylist();
                // Takes the manager's playlist and forces repeat OFF and the computed play order
                // onto it.
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Gives the service the new playlist while keeping its current track, then
                    // redraws the list.
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved again here; an expanded one was already saved by
                    // the manager.
                    savePlaylist();
                    // isSamePlaylist is true only when audioService was non-null, so the service
                    // is set only in that case.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, it is rebuilt from the resources.
                expandPlaylist();
            } else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, without the save, and the refresh animation stops
                // afterwards.
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    isSamePlaylist = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlayOrder();
                Playlist updatedPlaylist = Podcast28752_PlaylistManager.getLoadedPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The animation stops even if the manager handed back no playlist.
                stopRefreshAnimation();
            } else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be the name of a PlaylistStatus constant,
                    // because Enum.valueOf throws IllegalArgumentException for any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only a failed expand changes anything here, by stopping the spinner;
                        // other error statuses are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives the service a replacement playlist while keeping the track it is playing current in
     * the new list.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When sameInstance does not match, the service may hold an unrelated playlist. If
                // isSamePlaylist also fails, the method returns without touching the service.
                if (!servicePlaylist.sameInstance((Object) playlist)) {
                    // The service's playlist is compared with this activity's playlist field,
                    // which each caller has just set to newPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's own index, trusting it only if the item there is
                    // the one the service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is looked up in the new list, first as the same
                    // item and then by URL.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, the service plays the episode at index 3, and a
                            // refreshed list with one new episode at the top finds it at 4.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playlist takes the service's playback state, which onCreateItemContextMenu
                // reads.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever there is a service and a new playlist, unless the early return for
            // an unrelated service playlist was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
        }
    }

    /**
     * Brings the cache's entries in line with the files on storage and with the service's playback
     * state on a background thread, and redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes the task's Boolean result; onPostExecute redraws only when it is true.
            boolean changed = false;
            // Copies of the service fields are taken once, so an onStop that sets them to null
            // does not affect this run.
            final AudioCacheService audioCacheService = Podcast28752.this.audioCacheService;
            final AudioService audioService = Podcast28752.this.audioService;
            if (playlist != null && audioCacheService != null) {
                // Storage availability and the auto-download setting are read once for the whole
                // pass.
                boolean mounted = StorageUtils.isStorageAvailable();
                boolean wifiMode = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // The service's current item is compared with each row only when the service
                    // holds this playlist.
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead, so no row counts as current.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int total = playlist.size();
                    // Each row is checked, and the loop stops early once the task is cancelled.
                    for (int i = 0; i < total; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.url;
                        boolean isCurrent = item.isSameAs(currentItem);
                        boolean isInCache = audioCacheService.isInCache(fromUri);
                        if (isInCache) {
                            CacheItem cacheItem = audioCacheService.getItem(fromUri);
                            // A kept file that is no longer on storage, or storage that is
                            // unavailable, loses its keep-alive mark.
                            if (cacheItem.keepAlive) {
                                boolean exists = mounted && isCachedFilePresent(cacheItem.fileName);
                                if (!exists) {
                                    audioCacheService.setKeepAlive(fromUri, false);
                                    changed = true;
                                }
                            } else {
                                // A downloaded entry becomes kept if its file exists and is reset
                                // to NONE if the file is gone.
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean exists = mounted && isCachedFilePresent(cacheItem.fileName);
                                    if (exists) {
                                        audioCacheService.setKeepAlive(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued remote, non-live items start downloading when the
                            // auto-download setting is on.
                            if (wifiMode && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.downloadFile(item.url, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isSamePlaylist || !isCurrent)) {
                                // A row left as PLAYING or STREAMING that is not the current track
                                // of this playlist is set to STOPPED.
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row takes the service's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and no change otherwise.
                        if (isSamePlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run, and no playback status
                    // changes.
                    int total = playlist.size();
                    for (int i = 0; i < total; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.url;
                        boolean isInCache = audioCacheService.isInCache(fromUri);
                        if (isInCache) {
                            CacheItem cacheItem = audioCacheService.getItem(fromUri);
                            if (cacheItem.keepAlive) {
                                boolean exists = mounted && isCachedFilePresent(cacheItem.fileName);
                                if (!exists) {
                                    audioCacheService.setKeepAlive(fromUri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean exists = mounted && isCachedFilePresent(cacheItem.fileName);
                                    if (exists) {
                                        audioCacheService.setKeepAlive(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The result is the Boolean from doInBackground.
            boolean changed = ((Boolean) o).booleanValue();
            // Redraws only for a task that was not cancelled and changed something.
            if (!isCancelled()) {
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Reacts to AudioCacheService broadcasts by redrawing the list, starting a resync or showing a
     * toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any change in cache status redraws every row.
            if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUrl(fromUri);
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted-file toast appears only when the URL belongs to this playlist.
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUrl(fromUri) != -1) {
                        Toast.makeText(Podcast28752.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED".equals(action)) {
                // Only a LOADED broadcast naming one of this activity's two cache files starts a
                // resync and a redraw.
                String filename = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                if (filename != null && (filename.equals(Podcast28752.AUDIO_CACHE_FILE) || filename.equals(Podcast28752.PLAYLIST_CACHE_FILE))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty error message from the cache service is shown as a toast.
                String error = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0)
                    Toast.makeText(Podcast28752.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored.
            if (!isPlayingThisPlaylist())
                return;

            // A state change redraws every row, so the playing marker and status move with it.
            if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATE");
                intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and the time text to the reported position, or to 0 when none
                // is given.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR".equals(action)) {
                // A playback error replaces the track title and is saved as statusText.
                String error = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

}
