/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback, downloads, sharing,
 * track-info dialogs and ringtone setting. onCreate either builds the playlist from resource
 * arrays or asks Podcast28753_PlaylistManager to load or expand one, and the manager's result
 * comes back through PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and
 * registers the local broadcast receivers; onStop saves, unbinds and unregisters them in the
 * reverse direction. Each service connection, and each cache LOADED broadcast, starts a
 * CacheSyncTask that reconciles per-episode cache status with files on disk and the player state,
 * then redraws the list. Context-menu entries carry the action in their group id and the track
 * position in their item id, and onContextItemSelected dispatches on that pair.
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
 * Passes itself to EpisodeAdapter as the click, context-menu and adapter callbacks, so row taps
 * arrive at onItemClick and long presses at onCreateItemContextMenu with the zero-based row
 * position.
 */
public class Podcast28753 extends AndromoActivity implements View.OnClickListener, ListCallbacks.ClickCallback, ListCallbacks.ContextMenuCallback, EpisodeAdapter.AdapterCallback, EpisodeAdapter.AdapterCacheListener {

    /**
     * Managed-dialog ids used with showDialog and removeDialog; onCreateDialog builds each dialog
     * once and onPrepareDialog fills it in every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Sentinel for permissionRequestCode meaning no sound-setting request is pending; it pairs
     * with NO_TRACK for pendingTrackIndex.
     */
    private static final int REQUEST_NONE = -1;
    private static final int NO_TRACK = -1;
    /**
     * The three REQUEST_SET_* values name the sound type being set, and are also passed to
     * requestPermissions as the request code so that onRequestPermissionsResult can tell which
     * sound the grant was for.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * resumes the pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context-menu group ids: every menu.add call uses one of these as the group to name the
     * action, and the row position as the item id, so onContextItemSelected needs no other lookup
     * to act on the right track.
     */
    private static final int CONTEXT_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_NOTIFICATION_GROUP_ID = 2;
    private static final int CONTEXT_ALARM_GROUP_ID = 3;
    private static final int CONTEXT_SHARE_GROUP_ID = 4;
    private static final int CONTEXT_ICY_INFO_GROUP_ID = 6;
    private static final int CONTEXT_DOWNLOAD_AND_STREAM_GROUP_ID = 11;
    private static final int CONTEXT_DOWNLOAD_PENDING_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int CONTEXT_STREAM_GROUP_ID = 14;
    private static final int CONTEXT_PLAY_GROUP_ID = 15;
    private static final int CONTEXT_PAUSE_GROUP_ID = 16;
    private static final int CONTEXT_STOP_GROUP_ID = 17;
    private static final int CONTEXT_REWIND_GROUP_ID = 18;
    private static final int CONTEXT_DELETE_GROUP_ID = 19;

    /**
     * Gates the download and download-and-play entries in onCreateItemContextMenu; shared by every
     * instance because it is static.
     */
    private static boolean downloadMenuEnabled = false;
    /**
     * The playlist behind the list. It is replaced by the service's instance when the two are the
     * same playlist, and by the manager's copy when a PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast arrives.
     */
    private Playlist playlist;
    /**
     * Last text put in the track title view; written by showTrackTitle, saved in the instance
     * state and shown again in onCreate.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * audioServiceBound turns true only in onServiceConnected, while audioBindingStarted turns
     * true as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending; onStop unbinds when either flag is set.
     */
    private boolean audioServiceBound;
    private boolean audioBindingStarted;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Bound cache service, or null before it connects and after onStop; CacheSyncTask copies it
     * into a local before using it.
     */
    private AudioCacheService audioCache;
    /**
     * Same pair of flags as for the audio service, for the cache service binding.
     */
    private boolean cacheBound;
    private boolean cacheBindingStarted;
    /**
     * Most recently started CacheSyncTask; onStop cancels it so a run does not outlive the
     * bindings it reads.
     */
    private CacheSyncTask syncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Layout of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The showingTrackInfo flag and the trackInfo* strings below hold what the info dialog
     * displays; they are saved and restored so the dialog can be refilled after the activity is
     * recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a fetch is pending. It is saved under
     * "GettingTrackInfo" and read by onPrepareDialog to decide what to fetch.
     */
    AudioItem pendingItem;
    /**
     * Task fetching details for pendingItem; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    PlaylistProgressTask infoTask;
    /**
     * Compared with an item's url by isNewBadHtml to decide whether live-stream metadata is
     * fetched again; kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;


    /**
     * Cleared when the cache service disconnects.
     */
    private CacheEntry cacheSnapshot;
    /**
     * Set when expandRefreshAction runs before the refresh menu item exists, so
     * onCreateOptionsMenu expands the action as soon as it creates the item; saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for playlists that the manager expands
     * from resources.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist has to be expanded by Podcast28753_PlaylistManager rather than built
     * directly from resource arrays; it decides whether onStop saves the playlist and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both a playlist and the service are available; onCreate
     * clears it and each play path clears it again after use.
     */
    private boolean startFromBeginning;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item remembered for the spinner; null when the item was removed or the menu has
     * not been created yet.
     */
    private MenuItem refreshMenuItem;

    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Activity index from ActivityHelper, looked up once in onCreate while still -1; used to get
     * the activity name for share text.
     */
    int themeId = -1;
    /**
     * permissionRequestCode and pendingTrackIndex remember which sound type and which track a
     * permission flow is for, across the dialog, permission and settings round trips; every path
     * that ends the flow resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Default play mode, read from PodcastPreferences on each onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    private int defaultColor = -536870913;
    private int defaultTextColor = -536870913;
    private int toolbarColor;

    /**
     * Phase of the blinking time display, flipped on every blinkTimer tick.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    private AudioServiceConnection audioServiceConnection = new AudioServiceConnection();

    private AudioCacheServiceConnection cacheServiceConnection = new AudioCacheServiceConnection();

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to play automatically, read from the "AutoPlayTrack" extra on a fresh launch only;
     * onServiceConnected or refreshAdapter, whichever first sees both a playlist and the service,
     * plays it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The canSet* flags gate the ringtone, notification and alarm context actions; shareEnabled
     * gates the share context entry and action, and shareMenuVisible decides whether the options
     * menu keeps its share item.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false on every onPause.
     */
    private boolean retainingInstance;

    // toggles the visibility of the current time display
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            // Visibility is set from the current phase before the phase flips, so ticks alternate
            // VISIBLE and INVISIBLE; while the time view has not been looked up the phase does not
            // change.
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // updates the progress bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int position = audioService.getPosition();
                // A position of -1 still goes to the progress bar, but the time label shows "0:00"
                // instead of a formatted negative time.
                if (position != -1) {
                    progressBar.setProgress(position);
                    showCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    progressBar.setProgress(position);
                    showCurrentTime("0:00");
                }
                // The runnable reposts itself every 1000 ms only while the service reports
                // playing, so a pause or stop ends the loop and it has to be posted again to
                // resume.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(this, 1000L);
                }
            }
        }
    };


    /**
     * Receives the AudioService binding: it ties the service to this screen's playlist, starts a
     * cache sync and runs any pending auto-play.
     */
    private class AudioServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceRef; if that yields null, the
            // playlist steps below are skipped by the null check and only the menu is refreshed.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted when it is the same playlist, so screen
                // and service share one object with one current index and playback state; a
                // different playlist is left playing untouched. An empty or missing service
                // playlist is replaced by this screen's.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // adopt the service playlist if it has the same contents
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {

                        playlist = audioServicePlaylist;

                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);

                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }

                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                }
                // A sync runs on each service connection because it needs both the cache and the
                // service; the cache connection also starts one, so whichever connects second sees
                // both. A run that starts before the cache is bound returns false at once.
                syncTask = new CacheSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }
                // Auto-play takes precedence over startFromBeginning, and both are cleared so a
                // later reconnection does not start playback again; when the playlist is still
                // null here, refreshAdapter handles them once the playlist arrives.
                if (autoPlayTrackIndex >= 0) {
                    // autoplay was specified
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrackAt(0);
                    startFromBeginning = false;
                }
            }
            // Rebuilds the options menu so goto_current_track reflects whether the service now
            // plays this playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            audioServiceBound = false;
        }
    }


    /**
     * Receives the AudioCacheService binding, loads the saved cache entries, gives the cache to
     * the adapter and starts a sync.
     */
    private class AudioCacheServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;

            // Merge saved cache items into memory cache
            audioCache.selectCache("audio_cache.dat");
            audioCache.mergeCacheFile("Podcast28753_cache.dat");

            // Update ui with any playing streams
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlaylistActive(true);
            }
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                // The adapter reads per-row download and play status from the cache.
                adapter.setCache(audioCache);
            }

            syncTask = new CacheSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Rows stop reading cache status once the service is gone; the audioCache field itself
            // is cleared only in onStop.
            cacheSnapshot = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheEntry) null);
            }
        }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist with this screen's; prev
     * and next and the audio broadcasts are routed by it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * Android 6.0 and later need the user to allow changing system settings before a sound can be
     * assigned; earlier versions always count as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }


    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having telephony. setTrackAsSound uses it to refuse ringtones on devices
     * without a phone.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * True only when external storage is in the MEDIA_MOUNTED state; setTrackAsSound requires it.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False for a missing cache, a null name or an empty name; otherwise checks the file at the
     * path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cache = audioCache;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Gives "podcast_event": "Podcast" lower-cased plus the "_event" suffix.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }


    /**
     * Background pass that reconciles each playlist entry's cache record with files on storage and
     * with the player's live state, returning a Boolean that says whether any record changed;
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends
            AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean cacheChanged = false;
            // The fields are copied into locals once, so objects swapped or cleared on the UI
            // thread, such as audioCache being nulled in onStop, do not change mid-loop.
            final Playlist playlist = Podcast28753.this.playlist;
            final AudioCacheService audioCache = Podcast28753.this.audioCache;
            final AudioService audioService = Podcast28753.this.audioService;
            // Without both a playlist and a cache there is nothing to reconcile, and the run
            // reports no change.
            if (playlist == null || audioCache == null) {
                if (playlist != null) {
                    AudioCacheService cache = audioCache;
                }
                return Boolean.valueOf(cacheChanged);
            }
            // Storage availability and the auto-download preference are read once per run and
            // applied to every entry.
            boolean sdCardMounted = StorageUtils.isStorageAvailable();
            boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
            // Without the audio service, only the existence of downloaded files is reconciled.
            if (audioService == null) {
                // loop through playlist, attempting to get audio cache entries to match individual items
                int count = playlist.size();
                // isCancelled is tested on each item, so onStop's cancel ends the loop early.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null)
                        continue;
                    String uri = item.url;
                    if (audioCache.isInCache(uri)) {
                        boolean exists;
                        CacheItem cacheItem = audioCache.getItem(uri);
                        // keepAlive entries whose file is gone lose keepAlive; a DOWNLOADED entry
                        // without keepAlive gets keepAlive if its file exists and is reset to NONE
                        // if not; all other entries are skipped. Unmounted storage counts as the
                        // file missing, so it clears keepAlive and resets downloaded entries.
                        if (cacheItem.keepAlive) {
                            exists = (sdCardMounted && cachedFileExists(cacheItem.fileName));
                            if (exists) {
                                continue;
                            }
                            audioCache.setKeepAlive(uri, false);
                        } else {
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                continue;
                            }
                            exists = (sdCardMounted && cachedFileExists(cacheItem.fileName));
                            if (exists) {
                                audioCache.setKeepAlive(uri, true);
                            } else {
                                audioCache
                                        .setStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                        }
                        cacheChanged = true;
                    }
                }
            } else {
                // audioServicePlaying is true when the service holds this playlist; otherwise the
                // comparison item falls back to AudioItem.empty(), and every later use of
                // currentTrack also requires audioServicePlaying.
                boolean audioServicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem audioServiceItem = audioServicePlaying ? audioService.getCurrentItem() : AudioItem.empty();

                // loop through playlist, attempting to get audio cache entries to match individual items
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null)
                        continue;
                    String uri = item.url;
                    boolean currentTrack = item.isSameAs(audioServiceItem);
                    if (audioCache.isInCache(uri)) {
                        boolean exists;
                        CacheItem cacheItem = audioCache.getItem(uri);
                        // The same keepAlive rules as above, except that an entry whose file still
                        // exists is not skipped, so the status checks below still run for it.
                        if (cacheItem.keepAlive) {
                            exists = (sdCardMounted && cachedFileExists(cacheItem.fileName));
                            if (!exists) {
                                audioCache.setKeepAlive(uri, false);
                                cacheChanged = true;
                            }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            exists = (sdCardMounted && cachedFileExists(cacheItem.fileName));
                            if (exists) {
                                audioCache.setKeepAlive(uri, true);
                            } else {
                                audioCache
                                        .setStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                            cacheChanged = true;
                        }
                        CacheItem.CacheStatus status = cacheItem.status;
                        // With auto-download on, QUEUED entries for remote, non-live items start
                        // downloading in the background; this step does not mark the cache
                        // changed.
                        if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                            if (item.isRemote()
                                    && !item.type.isLiveStream()) {
                                audioCache.downloadFile(item.url, false);
                            }
                        } else if (status == CacheItem.CacheStatus.PLAYING
                                || status == CacheItem.CacheStatus.STREAMING) {
                            if (!audioServicePlaying || !currentTrack) {
                                audioCache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                cacheChanged = true;
                            }
                        }
                    }
                    // The current track's record mirrors the player: playing gives STREAMING or
                    // PLAYING depending on isStreaming, paused gives PAUSED, and any other state
                    // leaves the record as it is.
                    if (audioServicePlaying && currentTrack) {
                        // update item status to match audioService status
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                audioCache.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                            } else {
                                audioCache.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                            }
                            cacheChanged = true;
                        } else if (audioService.isPaused()) {
                            audioCache.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                            cacheChanged = true;
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Only a run that changed a record causes a full adapter refresh.
            Boolean cacheChanged = (Boolean) result;

            if (!isCancelled() && cacheChanged) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Sets up the list, restores track-info and refresh state from a saved Bundle, and then
     * obtains the playlist in one of three ways; binding the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);

        setToolbarTitle(R.string.Podcast28753_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The activity index is looked up only once, while themeId still holds its initial -1.
        if (themeId == -1) {
            themeId = ActivityHelper
                    .getActivityIndex(this);
        }

        // True when a detail fetch was pending when the state was saved; it shortens the playlist
        // load age below.
        boolean gettingTrackInfo = false;
        // restore ui elements

        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState, including "LastBad7Html"
            // and "GettingTrackInfo"; a missing key leaves the string null or the boolean false.
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            // A saved status text is shown again right away, and showTrackTitle stores it back
            // into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }


        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so rotating the screen does not
        // restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;

        // If the manager is idle and the playlist is not expandable, it is built straight from the
        // resource arrays and the adapter is filled now. If idle and expandable, the refresh
        // action is kept and the manager is asked to load the saved JSON. If the manager is busy,
        // the screen waits for its broadcast and shows the spinner while expanding.
        if (!Podcast28753_PlaylistManager
                .isLoadingOrExpanding(this)) {
            // create the playlist if necessary
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast28753_track_types, R.array.Podcast28753_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds its playlist with the same id.
                builder.id = "Podcast28753/podcast_playlist_6";

                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(this, R.array.Podcast28753_track_files, R.array.Podcast28753_track_titles,
                                R.array.Podcast28753_track_descriptions, R.array.Podcast28753_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.playbackOrder = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "net.calsazo.nabilalawadhyqisasMp3.Podcast28753_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            } else {
                needRefreshAction = true;
                // load existing playlist file (if within maxAge)
                // or start an expander to create a new playlist
                long maxAge = showingTrackInfo
                        || gettingTrackInfo ? 0
                        : 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge(maxAge);
            }
        } else {
            // process is creating a playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast28753_track_types, R.array.Podcast28753_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast28753_PlaylistManager
                    .isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Make this the volume selection music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the content ad area; onDelayedAdLoad repeats this.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // set initial starting orientation
            displayRotation = display.getRotation();
        }
    }


    /**
     * Sends LOAD to the playlist manager for "Podcast28753_playlist.json" with the given max age;
     * the reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand a new playlist.
     */
    private void loadPlaylistWithMaxAge(
            long maxAgeMillis) {
        Intent intent = new Intent(
                "net.calsazo.nabilalawadhyqisasMp3.Podcast28753.PlaylistManager.action.LOAD",
                null, this,
                Podcast28753_PlaylistManager.class);
        intent.putExtra(
                "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME",
                "Podcast28753_playlist.json");
        // set the max age
        intent.putExtra(
                "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when set, so after recreation getParcelable returns null and
        // gettingTrackInfo stays false.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the info dialog is shown;
        // otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // all handled in onCreate
    }

    /**
     * Build an intent to start the AudioService service to start playing
     * this playlist at the specified index.
     *
     * @param context      the application or activity context
     * @param playlist     the playlist to be played
     * @param trackIndex   the index of the track to be played
     * @param trackTitle   the title of the track to be played
     * @return the Intent
     */
    private static Intent createPlayIntent(Context context,
                                                    Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_ID", playlist.id);
        }
        // The prefix tells the service which playlist manager's actions to use.
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast28753_PlaylistManager.getActionPrefix());
        // The title extra is added only for a non-empty title.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TITLE", trackTitle);
        }
        // A pending LOAD intent is embedded so the service can reload this playlist from its JSON
        // file itself; each one gets a fresh request code from RequestCodeGenerator so the system
        // does not treat it as an existing PendingIntent and reuse that one.
        Intent loadIntent = Podcast28753_PlaylistManager.buildLoadIntent(
                context, "Podcast28753_playlist.json");
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                .getService(context,
                        RequestCodeGenerator.next(),
                        loadIntent, 0));
        return intent;
    }

    /**
     * Build a pending intent to start the AudioService service to start playing
     * this playlist at the specified index.
     *
     * @param context      the application or activity context
     * @param playlist     the playlist to be played
     * @param trackIndex   the index of the track to be played
     * @param trackTitle   the title of the track to be played
     * @param pendingCode  the pending intent request code
     * @return the PendingIntent
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                          Playlist playlist, int trackIndex, String trackTitle, int pendingCode) {
        // Wraps createPlayIntent in a service PendingIntent with the caller's request code and no
        // flags; the download-and-play action passes a fresh code each time.
        return PendingIntent.getService(context, pendingCode,
                createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Build a label for the specified AudioItem
     * as {title} ({album}, {artist}, {year}) {uri}
     *
     * @param item the AudioItem
     * @return the track label
     */
    private String buildTrackLabel(AudioItem item) {
        // Label shape: with title "T", album "B" and artist "C" and no year, the text is "T (B, C)
        // " followed by the url; with only a year, the date alone goes inside the parentheses;
        // with no title the label is just the url, or empty when that is missing too.
        String label = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The year string is parsed by DateParser and written as an
                            // abbreviated date in the device's locale.
                            Date date = DateParser.parse(year);
                            title += ", "
                                    + DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", "
                                    + DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils
                                .formatDateTime(
                                        this,
                                        date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                // Separates the title part from the url that follows.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.url;
                label = title;
            } else {
                String uriString = item.url;
                if (uriString != null && uriString.length() > 0) {
                    label = item.url;
                }
            }
        }

        // The label is always wrapped in the listening_to string.
        return getString(R.string.listening_to, label);
    }

    /**
     * Assigns a track as ringtone, notification or alarm once external-storage write permission is
     * held. Without it, the permission is requested directly, or after a rationale dialog when
     * Android asks for one, and the result returns through onRequestPermissionsResult with the
     * type as its request code. The type and track are stored first, because those callbacks have
     * no other way to know them.
     */
    private void setSoundWithPermission(
            int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat
                .checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // check for rationale to display
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // no need to show rationale - request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            } else {
                // show rationale in a dialog before requesting permission
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int id) {
                                // Only the positive button starts the request; the negative
                                // button, any other id and cancelling all end the flow and clear
                                // the stored request.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // start a permission request
                                        ActivityCompat.requestPermissions(
                                                Podcast28753.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // no permission - clear permission request code
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // no permission - clear permission request code
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
        } else {
            // write permission has already been granted - proceed
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setTrackAsSound(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // clear pending permission request
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in this order, that storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, that the device has telephony; the first
     * failure shows a toast and returns. Otherwise SetRingtoneService is started with the item,
     * the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to a display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Routes the storage-permission result to setTrackAsSound using the track remembered in
     * pendingTrackIndex; an empty result array means the request was cancelled and nothing is set.
     * The stored request is cleared afterwards for every request code, including those passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted - proceed
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // clear pending permission request
        permissionRequestCode = REQUEST_NONE;
        pendingTrackIndex = NO_TRACK;
    }

    /**
     * One listener serves both buttons and tells them apart by the id it receives; back or an
     * outside tap reaches cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28753_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent screens come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch color of -1 is ignored, so the previous toolbar color stays.
     */
    @Override
    protected void onToolbarSwatchReady(int _swatchColor, int _swatchTitleColor) {
        if (_swatchColor != -1) {
            toolbarColor = _swatchColor;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers one receiver each
     * for cache, audio, ringtone and playlist broadcasts; each receiver is registered only while
     * its field is null, and onStop nulls it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Check the default playMode for this activity
        playerMode = PodcastPreferences
                .getDefaultPlayMode(this);

        // The audio service is only bound here, not started, so the binding alone keeps it alive
        // until playback starts it.
        if (!audioServiceBound && !audioBindingStarted) {
            audioBindingStarted = true;
            // Bind the AudioService
            Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindingStarted) {
            cacheBindingStarted = true;

            // Bind to the AudioCache service
            Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.START",
                    null, getApplicationContext(),
                    AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds;
            // BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCache != null) {
            // Load saved cache items into memory cache
            audioCache.selectCache("audio_cache.dat");
            audioCache.mergeCacheFile("Podcast28753_cache.dat");
        }

        // watch for cache changes
        if (cacheReceiver == null) {
            // Download, status, delete, load, cancel and error broadcasts from the cache service
            // all reach AudioCacheServiceReceiver.
            IntentFilter cacheReceiverFilter = new IntentFilter(
                    "net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED");
            cacheReceiverFilter
                    .addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheReceiverFilter
                    .addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheReceiverFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED");
            cacheReceiverFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR");
            cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(
                        cacheReceiver, cacheReceiverFilter);
            }
        }

        // watch for audio service progress
        if (audioServiceReceiver == null) {
            // Player state, position, now-playing text, track change and error broadcasts reach
            // AudioServiceReceiver.
            IntentFilter audioServiceReceiverFilter = new IntentFilter(
                    "net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED");
            audioServiceReceiverFilter
                    .addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverFilter
                    .addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED");
            audioServiceReceiverFilter
                    .addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED");
            audioServiceReceiverFilter
                    .addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, audioServiceReceiverFilter);
            }
        }

        // watch for ringtone setting progress
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter(
                    "net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, ringtoneReceiverFilter);
            }
        }

        // watch for playlist changes
        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts from this screen's playlist
            // manager reach PlaylistManagerReceiver.
            IntentFilter playlistReceiverFilter = new IntentFilter(
                    "net.calsazo.nabilalawadhyqisasMp3.Podcast28753.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter
                    .addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter
                    .addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28753.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter
                    .addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter
                    .addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28753.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver, playlistReceiverFilter);
            }
        }
    }

    /**
     * For expandable playlists, resets the ad state and checks the manager's last status: EXPANDED
     * expands again and returns, SAVED reloads the file with a 86,400,000 ms (24 hour) max age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Podcast28753_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Scroll position and player state are written to preferences on every pause, so they survive
     * the process being killed.
     */
    @Override
    public void onPause() {
        super.onPause();

        retainingInstance = false;

        saveScrollAndState();
    }


    /**
     * Order matters: the playlist is saved unless the manager is busy, the sync is cancelled,
     * audio is unbound, and the cache is taken from the adapter before it is saved and unbound.
     * Receivers are unregistered and nulled so onStart registers fresh ones.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast28753_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (audioServiceBound || audioBindingStarted) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindingStarted = false;
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView
                .getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheEntry) null);
        }
        // Update the saved cache
        AudioCacheService.saveCacheIfChanged(this,
                audioCache);
        if (cacheBound || cacheBindingStarted) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindingStarted = false;
            audioCache = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next showTrackTitle look the title view up again.
        trackTitleView = null;
        progressBar = null;
        collapseRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running detail fetch; with pendingItem cleared, a later prepare of the
        // progress dialog takes the error-toast path instead of starting a new fetch.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called with a fetched item and its metadata; task state is cleared at once and the view work
     * is posted to the handler, so the call can come from a task callback. The posted work fills
     * the track-info fields, removes the progress dialog and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item,
                               final MetadataInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    if (info != null && info != MetadataInfo.empty()) {
                        String endl = System.getProperty("line.separator");
                        // With metadata, the stream's song title follows the item title after two
                        // line separators, so "X" and song "Y" give "X", a blank line and "Y"; an
                        // empty song title leaves "X" alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title
                                + endl
                                + endl
                                + info.getSongTitle() : item.title;

                        // status == 0 selects the offline text. Any other value counts as online.
                        shoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
                                + endl
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + endl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + endl
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + endl
                                + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // scroll is reset to the top for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null gives false, and while
     * lastBadHtml is null any non-null url gives true.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to let the app modify system settings. The positive button opens the system
     * screen for this package with request code 50, and onActivityResult checks the permission on
     * return and resumes the stored request; negative or cancel clears it.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri
                                        .parse("package:net.calsazo.nabilalawadhyqisasMp3"));
                                startActivityForResult(
                                        writeSettingsIntent,
                                        REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                // when this activity returns, the current permission
                                // status will be checked and the original request will proceed
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // no permission - clear permission request code
                                permissionRequestCode = REQUEST_NONE;
                                pendingTrackIndex = NO_TRACK;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // no permission - clear permission request code
                        permissionRequestCode = REQUEST_NONE;
                        pendingTrackIndex = NO_TRACK;
                    }
                });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        switch (requestCode) {

            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                // The request resumes only if both a sound type and a track are still pending;
                // setSoundWithPermission then runs the storage-permission step.
                if (permissionRequestCode != REQUEST_NONE
                        && pendingTrackIndex != NO_TRACK) {
                    if (canWriteSettings()) {
                        // permission was granted - proceed
                        setSoundWithPermission(permissionRequestCode,
                                pendingTrackIndex);
                    } else {
                        // permission was not granted
                        permissionRequestCode = REQUEST_NONE;
                        pendingTrackIndex = NO_TRACK;
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, and stores its enum name
     * under REPEAT_MODE with commit, which writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            // hand off to AudioService
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            // store it locally
            playlist.repeatMode = repeat;
        }
        // save in preferences
        SharedPreferences prefs = getSharedPreferences("net.calsazo.nabilalawadhyqisasMp3.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // show status
            if (message != null && message.length() > 0) {
                // One shared toast is reused, so repeated taps replace its text instead of
                // queueing several toasts; an empty or null message shows nothing.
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
     * statusText is updated even when the view is missing, so the text is still saved and shown
     * after recreation.
     */
    private void showTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Sets the local current index, takes the item from the adapter and, only when both the item
     * and the service exist, hands the playlist to the service and starts its play action. A saved
     * cache position of 0 or more is sent as SEEK_TO, so a track resumes where it was left; -1
     * sends none.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", position);
            if (audioCache != null) {
                // resume from the saved position if there is one
                int seekTo = audioCache.getCacheIndex(item.url);
                if (seekTo >= 0) {
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekTo);
                }
            }
            // startService keeps the service playing after this screen unbinds; the binding below
            // is made only if none exists yet.
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                audioBindingStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as all three callbacks, or else hands
     * it the new playlist and cache; then restores the scroll position and runs any pending
     * auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(new EpisodeAdapter(this,
                            this, this,
                            playlist, audioCache,
                            R.layout.podcast_list_row_podcast28753));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null) {
                    adapter.setCache(audioCache);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // A track is started only if the player is stopped, or paused on another playlist. If
            // it is playing anything, or paused on this playlist, it is left alone; for example,
            // paused here at track 2 with auto-play 5, nothing starts. The request is cleared
            // either way.
            if (autoPlayTrackIndex >= 0) {
                boolean playerPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // player was specified - check if player is already playing this
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playerPlayingThis)) {
                    // not playing or not playing this
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (startFromBeginning) {
                boolean playerPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // check if player is already playing this
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playerPlayingThis)) {
                    // not playing or not playing this
                    playTrackAt(0);
                }
            }
            // Cleared only when both playlist and service exist; otherwise it waits for
            // onServiceConnected.
            startFromBeginning = false;
        }
    }

    /*
     * Hands the given playlist to the AudioService, keeping the current track
     * and player state when the service is already playing the same playlist.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so the sameInstance test is true when
        // the service already holds the very object being merged. In that case only the playback
        // state is copied over. When the service holds a different playlist that is not isSamePlaylist,
        // the method returns without handing anything over, so another screen's playback is not
        // replaced. When the service has no playlist at all, the new one is given to it without
        // carrying over an index.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!audioServicePlaylist.sameInstance((Object) playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new
                    // playlist, first with indexOf and then by url: playing url u at old index 4,
                    // with u at position 6 in the new list, gives index 6. An invalid result
                    // leaves the new playlist's index as it was.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            trackIndex = newPlaylist.indexOf(playerItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(playerItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The state is copied even when the index is left alone. The context menu reads
                // playlist.playbackState, not the service, to decide which of play, pause and stop to
                // offer.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // give audioService this new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Every loaded or expanded playlist gets its repeat mode reset to OFF through this.
     */
    private static Playlist.RepeatMode RepeatMode_OFF() {
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
        if (order == null) {
            // get from either existing playlist or AudioService (if active)
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                // pick a default
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }


    /**
     * Reads the "listIndex" saved by saveScrollAndState from this activity's own preferences,
     * defaulting to 0, and scrolls there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }



    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index;
     * nothing is saved until the layout manager exists.
     */
    private void saveScrollAndState() {
        // capture scroll position of the list
        if (layoutManager != null) {
            int listIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            // -1 is returned when no row is fully visible, for example with an empty list, and is
            // stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // save player state
                        editor.putString("playerState", playlist.playbackState.name());
                        // save current track number
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }


    }

    /*
     * Opens the episode screen for the clicked item.
     * Parameter 'position' is zero-based index of this item.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast28753_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // load the playlist
        Podcast28753_PlaylistManager
                .setCurrentPlaylist(playlist);

        AdHelper.showInterstitial(this, new DeferredLaunch(
                this, intent));
    }

    /*
     * Builds the context menu for the item at the given position.
     * Parameter 'position' is zero-based index of this item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Without a playlist or with an invalid row, the menu gets no title and no entries.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // set context menu title
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Without a cache connection, only the share entry can be added.
        if (audioCache != null) {

            // Remote items not yet cached get the download and stream entries. Local or cached
            // items get play, pause, stop, rewind and delete, judged from playlist.playbackState.
            if (item != null && item.isRemote() && !item.isLocalFile()
                    && !audioCache.hasFile(item.url)) {
                if (downloadMenuEnabled) {
                    // Show the activity context menu items for downloading the item now
                    String uri = item.url;
                    boolean downloadWillStart = false;
                    if (audioCache != null) {
                        CacheItem.CacheStatus status = audioCache.getStatus(uri);
                        // A download can start unless the status is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING; download-and-play is also hidden while STREAMING.
                        // With status NONE both entries appear, and while STREAMING only the plain
                        // download does.
                        if (status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING) {
                            downloadWillStart = true;
                        }
                    }

                    if (downloadWillStart) {
                        if (audioCache.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(CONTEXT_DOWNLOAD_AND_STREAM_GROUP_ID, position,
                                    0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_DOWNLOAD_PENDING_GROUP_ID, position,
                                0,
                                R.string.audio_context_menu_download);
                    }
                }

                // Show the context menu item for cancelling any downloads in progress
                boolean queued = false;
                // queued is set only for the DOWNLOADING status, which is when a cancel entry is
                // offered.
                if (audioCache != null) {
                    CacheItem.CacheStatus status = audioCache.getStatus(item.url);
                    if (status == CacheItem.CacheStatus.DOWNLOADING) {
                        queued = true;
                    }
                }
                if (queued) {
                    menu.add(CANCEL_DOWNLOAD_GROUP_ID, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                // Show the context menu item for streaming it without downloading
                String uri = item.url;
                boolean streamWillStart = false;
                if (audioCache != null) {
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheStatus status = audioCache.getStatus(uri);
                    if (status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING) {
                        streamWillStart = true;
                    }
                }

                if (streamWillStart) {
                    menu.add(CONTEXT_STREAM_GROUP_ID, position, 0,
                            R.string.audio_context_menu_stream);
                }

                // For remote items, pause and stop come from the live service state: pause while
                // playing, stop while playing or paused. Rewind is offered when the player's
                // position is past 0, or, on rows that are not the current track, when the cache
                // keeps a saved position above 0.
                boolean playingThis = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position);

                if (playingThis && audioService.isPlaying()) {
                    // add PAUSE to context menu
                    menu.add(CONTEXT_PAUSE_GROUP_ID, position, 0,
                            R.string.audio_context_menu_pause);
                }

                if (playingThis
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    // add STOP to context menu
                    menu.add(CONTEXT_STOP_GROUP_ID, position, 0,
                            R.string.audio_context_menu_stop);

                    // add REWIND to context menu
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_REWIND_GROUP_ID, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getCacheIndex(item.url) > 0) {
                    // add REWIND to context menu
                    menu.add(CONTEXT_REWIND_GROUP_ID, position, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                // For local or cached items the entries follow playlist.playbackState, which
                // mergeServicePlaylist copies from the service. Play is offered unless this row is
                // current and Playing; pause for Playing or Preparing; stop unless Stopped. A
                // current row that is Paused therefore gets Play and Stop, and Rewind if the
                // position is past 0.
                boolean playingThis = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position);
                AudioService.PlaybackState playbackState = playlist
                        .playbackState;
                if (!playingThis
                        || playbackState != AudioService.PlaybackState.Playing) {
                    // add PLAY to context menu
                    menu.add(CONTEXT_PLAY_GROUP_ID, position, 0,
                            R.string.audio_context_menu_play);
                }

                if (playingThis) {
                    if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing) {
                        // add PAUSE to context menu
                        menu.add(CONTEXT_PAUSE_GROUP_ID, position, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        // add STOP to context menu
                        menu.add(CONTEXT_STOP_GROUP_ID, position, 0,
                                R.string.audio_context_menu_stop);
                    }

                    // add REWIND to context menu
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_REWIND_GROUP_ID, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getCacheIndex(item.url) > 0) {
                    // add REWIND to context menu
                    menu.add(CONTEXT_REWIND_GROUP_ID, position, 0,
                            R.string.audio_context_menu_rewind);
                }

                // Delete is offered only when the cache holds a file for the item.
                if (item != null && audioCache.hasFile(item.url)) {
                    // add DELETE to context menu
                    menu.add(CONTEXT_DELETE_GROUP_ID, position, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added after the cache-based entries whenever shareEnabled is set.
        if (shareEnabled) {
            // add SHARE to context menu
            menu.add(CONTEXT_SHARE_GROUP_ID, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts at the playlist's current index, or 0
        // without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only when it plays this playlist; otherwise they
            // move the local current index and redraw the list so the highlighted row changes.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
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
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AddMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each; a
            // missing playlist or repeat mode counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * Handles a selected context menu item; the item id is the zero-based track position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id chooses the action and the item id is the row position; an item id of -1 is
        // passed to super.
        Intent intent = null;
        int groupId = item.getGroupId();
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            case CONTEXT_RINGTONE_GROUP_ID:
                // Each sound type first needs the write-settings permission; once it is held the
                // flow continues with the storage permission in setSoundWithPermission.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_NOTIFICATION_GROUP_ID:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;

            case CONTEXT_ALARM_GROUP_ID:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                    }
                }
                break;

            case CONTEXT_DOWNLOAD_AND_STREAM_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        // A fresh request code per download keeps each embedded play intent
                        // distinct. When the cache is bound, startDownload gets the intent to fire
                        // when done; otherwise the same request is sent as a DOWNLOAD intent with
                        // FROM_URI, AUTOPLAY and AUTOPLAY_INTENT extras.
                        int generatedCode = RequestCodeGenerator
                                .next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, audioItem.title,
                                generatedCode);
                        if (pendingIntent != null) {
                            if (audioCache != null) {
                                audioCache.startDownload(
                                        audioItem.url, false, true,
                                        pendingIntent);
                            } else {
                                intent = new Intent(
                                        "net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra(
                                        "net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_DOWNLOAD_PENDING_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        // Download without playback, through the bound cache or a DOWNLOAD intent
                        // with AUTOPLAY false.
                        if (audioCache != null) {
                            audioCache.downloadFile(audioItem.url, false);
                        } else {
                            intent = new Intent(
                                    "net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI",
                                    audioItem.url);
                            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_GROUP_ID:
                if (playlist != null && audioCache != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Cancelling needs the bound cache; there is no intent fallback.
                        audioCache.cancelDownload(audioItem.url);
                    }
                }
                break;

            case CONTEXT_DELETE_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCache == null) {
                            intent = new Intent(
                                    "net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI",
                                    audioItem.url);
                            startService(intent);
                        } else {
                            // When the file is deleted, the cache service's DELETED broadcast
                            // makes the receiver show a toast.
                            audioCache.deleteCachedFile(audioItem.url);
                        }
                    }
                }
                break;

            case CONTEXT_STREAM_GROUP_ID:
            // Stream and play both go through playTrackAt.
            case CONTEXT_PLAY_GROUP_ID:

                // play the selected item immediately
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_PAUSE_GROUP_ID:
                // pause play
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_REWIND_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // The current track is seeked to 0 and its saved position reset; any other row
                    // only has its saved position reset, which needs the cache. The list is
                    // redrawn only after one of these happened.
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                    if (playingThis) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setIndex(playlist
                                    .getItemUrl(position), 0);
                        }
                        rewound = true;
                    } else if (audioCache != null) {
                        audioCache.setIndex(playlist
                                .getItemUrl(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_STOP_GROUP_ID:
                // stop play
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_ICY_INFO_GROUP_ID:
                // get any metadata for playlist entry
                if (playlist != null) {
                    final AudioItem audioItem = playlist
                            .getItem(position);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to decide what to fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_SHARE_GROUP_ID:
                if (shareEnabled) {
                    String title = "";
                    Context context = this;
                    if (playlist == null) {
                        Toast.makeText(context,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        AudioItem audioItem = playlist
                                .getItem(position);
                        if (audioItem == null) {
                            Toast.makeText(
                                    context,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The shared text is the track label built by buildTrackLabel, sent as
                            // plain text through ACTION_SEND.
                            title = buildTrackLabel(audioItem);
                            if (title.length() == 0) {
                                title = getString(
                                        R.string.listening_to,
                                        ActivityHelper.getActivityName(context,
                                                themeId));
                            }
                            intent = new Intent(
                                    Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    title);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            default:

                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is either pinned to the action bar with its icon or removed.
        if (shareMenuVisible) {
            // add SHARE to options menu
            MenuItem shareMenuItem = menu
                    .findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove SHARE from options menu
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only when needed; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is visible only when the service plays this playlist and a current index
        // is set.
        MenuItem gotoNowPlayingMenuItem = menu
                .findItem(R.id.goto_current_track);
        if (gotoNowPlayingMenuItem != null) {
            gotoNowPlayingMenuItem
                    .setVisible(playlist != null
                            && audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handledItem = false;
        switch (item.getItemId()) {

            /*
             * Responds to Shuffle Mode Options Menu item click.
             */
            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                break;
            }

            /*
             * Responds to Repeat Mode Options Menu item click.
             */
            case R.id.repeat_mode_all:
                // Repeat changes from the menu need a playlist and show no toast, since the
                // message is null.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledItem = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledItem = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledItem = true;
                }
                break;

            /*
             * Responds to Share Options Menu item click.
             */
            case R.id.share:
                String tag = "";
                String title = "";

                // With a prepared player, the text is "listening to" plus the now-playing text,
                // unless that is empty or equals the no_track string, followed by the current
                // item's url; without that it is the current track's label. An empty result falls
                // back to the activity name.
                if (audioService != null && audioService.isPrepared()) {
                    // playing a stream
                    tag = audioService.getNowPlayingText();
                    if (tag != null && tag.length() > 0
                            && !tag.equals(getString(R.string.no_track))) {
                        // we have a shoutcast title
                        title = getString(R.string.listening_to, tag);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // check if playing playlist
                    AudioItem audioItem = playlist.getCurrentItem();
                    title = buildTrackLabel(audioItem);
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            ActivityHelper.getActivityName(this, themeId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                handledItem = true;
                break;

            /*
             * Responds to Refresh Options Menu item click.
             */
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt; expandPlaylist
                // shows the spinner.
                saveScrollAndState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handledItem = true;
                break;

            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    // The episode screen opens only when the service plays this playlist at a
                    // valid index; the break inside skips the toast below.
                    if (playingThis && index != -1) {
                        // Show Player screen for playlist
                        intent = new Intent(this,
                                Podcast28753_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX",
                                index);

                        // load the playlist
                        Podcast28753_PlaylistManager
                                .setCurrentPlaylist(playlist);
                        handledItem = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handledItem = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // hand off to AudioService
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handledItem = true;
                break;

            case R.id.preferences:
                intent = new Intent(this,
                        PodcastPreferences.class);
                handledItem = true;
                break;

            default:
                break;
        }


        // Any intent built above is started here; handled items return true without calling super.
        if (intent != null) {
            startActivity(intent);
        }

        if (handledItem) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog shows heading, divider line and text for artist, album, year, stream
        // details and description only when that string is non-empty, and sets all three GONE
        // otherwise; an empty title shows track_has_no_title.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog is not meant to be showing or its view has not
                // been inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView trackNameView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (trackNameView != null) {
                    trackNameView
                            .setText(trackInfoTitle != null
                                    && trackInfoTitle.length() > 0 ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }
                View trackArtistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View trackArtistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView trackArtistView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackArtistHeading != null) {
                        trackArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackArtistLine != null) {
                        trackArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackArtistView != null) {
                        trackArtistView.setText(trackInfoArtist);
                        trackArtistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackArtistHeading != null) {
                        trackArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackArtistLine != null) {
                        trackArtistLine.setVisibility(View.GONE);
                    }
                    if (trackArtistView != null) {
                        trackArtistView.setVisibility(View.GONE);
                    }
                }

                View trackAlbumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View trackAlbumLine = trackInfoView
                        .findViewById(R.id.album_line);
                TextView trackAlbumView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackAlbumHeading != null) {
                        trackAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbumLine != null) {
                        trackAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbumView != null) {
                        trackAlbumView.setText(trackInfoAlbum);
                        trackAlbumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackAlbumHeading != null) {
                        trackAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackAlbumLine != null) {
                        trackAlbumLine.setVisibility(View.GONE);
                    }
                    if (trackAlbumView != null) {
                        trackAlbumView.setVisibility(View.GONE);
                    }
                }

                View trackYearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View trackYearLine = trackInfoView
                        .findViewById(R.id.year_line);
                TextView trackYearView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackYearHeading != null) {
                        trackYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackYearLine != null) {
                        trackYearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackYearView != null) {
                        trackYearView.setText(trackInfoYear);
                        trackYearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackYearHeading != null) {
                        trackYearHeading.setVisibility(View.GONE);
                    }
                    if (trackYearLine != null) {
                        trackYearLine.setVisibility(View.GONE);
                    }
                    if (trackYearView != null) {
                        trackYearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }


                View trackDescriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View trackDescriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView trackDescriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (trackDescriptionHeading != null) {
                        trackDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackDescriptionLine != null) {
                        trackDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackDescriptionView != null) {
                        trackDescriptionView
                                .setText(trackInfoDescription);
                        trackDescriptionView.setVisibility(View.VISIBLE);

                        final ScrollView mScrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (mScrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // it happens only when there is a description.
                            mScrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    mScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });

                        }


                    }
                } else {
                    if (trackDescriptionHeading != null) {
                        trackDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackDescriptionLine != null) {
                        trackDescriptionLine.setVisibility(View.GONE);
                    }
                    if (trackDescriptionView != null) {
                        trackDescriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                // With no pending item, for example after a cancel or onDestroy, the progress
                // dialog is closed with a toast. The removal is posted rather than run while the
                // dialog is being prepared.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Podcast28753_TrackInfoErrorToast(this));
                    }
                    return;
                }
                // Live streams are fetched with RingtoneDownloadTask only when isNewBadHtml
                // accepts the url; otherwise the dialog shows with empty metadata. Other items go
                // to AssetInfoTask when they are assets and to HtmlDownloadTask otherwise, and
                // their listeners report the result.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;
                        RingtoneDownloadTask task = new RingtoneDownloadTask(
                                new Podcast28753_TrackInfoDownloadListener(this, item));
                        infoTask = task;
                        task.execute(item.url);
                    } else {
                        // no use in pulling down the metadata again
                        showTrackInfo(item, MetadataInfo
                                .empty());
                    }
                } else {
                    pendingItem = item;
                    OnTaskCompleted listener = new Podcast28753_TrackDetailsListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(
                                listener);
                        infoTask = task;
                        AssetFileDescriptor file = null;
                        try {
                            // The asset path is the playlist folder plus "/" plus the item url, so
                            // folder "f" and "a.mp3" give "f/a.mp3"; a null or empty folder leaves
                            // the url alone.
                            String itemFolder = item.url;
                            String playlistFolder = playlist.folder;
                            if (playlistFolder != null
                                    && !"".equals(playlistFolder)) {
                                itemFolder = playlistFolder + "/"
                                        + item.url;
                            }
                            file = getAssets().openFd(itemFolder);
                            task.execute(file);
                        } catch (IOException e) {
                            // error finding file
                            e.printStackTrace();
                            // On failure the pending state is cleared and the progress dialog
                            // replaced by the info dialog with the title and description, so
                            // nothing waits for a result.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Podcast28753_ShowItemTrackInfo(this, item));
                            }
                        }
                    } else {
                        HtmlDownloadTask task = new HtmlDownloadTask(
                                listener);
                        infoTask = task;
                        task.execute(item.url);
                    }
                }
                break;

            default:
                break;
        }
    }


    /*
     * Creates a Dialog for the Activity.
     * Dialogs added here are filled in by onPrepareDialog().
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info view is inflated each time the dialog is created and stored for
                // onPrepareDialog; OK and cancel both clear showingTrackInfo so it is not restored
                // later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d,
                                                        int id) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface d) {
                                        showingTrackInfo = false;
                                    }
                                });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel stops the fetch and clears pendingItem; removeDialog
                                // discards the dialog, so the next showDialog creates and prepares
                                // a fresh one. Nothing happens when no task is running.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;


            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Expands the refresh action view, or remembers to do so once the menu item exists.
     */
    private void expandRefreshAction() {
        // If the menu item does not exist yet the spinner request is remembered instead: called
        // from onCreate, this sets progressWhenReady, and onCreateOptionsMenu calls it again once
        // the item exists, which expands it and clears the flag.
        boolean startSpinner = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startSpinner = true;
        }
        progressWhenReady = startSpinner;
    }

    /*
     * Collapses the refresh action view.
     */
    private void collapseRefreshAction() {
        // Collapses the spinner if the item exists and drops any remembered request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }





    /**
     * Hands the current playlist to the manager through its static setter, then starts SAVE for
     * "Podcast28753_playlist.json".
     */
    private void savePlaylist() {
        // save the playlist
        Intent intent = new Intent(
                "net.calsazo.nabilalawadhyqisasMp3.Podcast28753.PlaylistManager.action.SAVE", null, this,
                Podcast28753_PlaylistManager.class);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME",
                "Podcast28753_playlist.json");
        // load the playlist
        Podcast28753_PlaylistManager
                .setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes a playlist built with the same id and settings as onCreate but without resource
     * tracks, then asks the manager to expand the four resource arrays into it and save the result
     * to the JSON file. The reply comes as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING,
     * and either one collapses the spinner started here.
     */
    private void expandPlaylist() {
        // expand the playlist
        Intent intent = new Intent(
                "net.calsazo.nabilalawadhyqisasMp3.Podcast28753.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Podcast28753_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast28753/podcast_playlist_6";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "net.calsazo.nabilalawadhyqisasMp3.Podcast28753_Episode";

        Podcast28753_PlaylistManager
                .setCurrentPlaylist(builder.build());

        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast28753_track_files);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast28753_track_titles);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast28753_track_descriptions);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast28753_track_types);

        // set the filenames to load
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME",
                "Podcast28753_playlist.json");

        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        expandRefreshAction();
    }





    public class PlaylistManagerReceiver extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before playlist is replaced: true when the service has no playlist or holds
            // one the same as the current one.
            boolean wasPlayingPlaylist = false;
            if (audioService != null) {
                Playlist list = audioService.getPlaylist();
                wasPlayingPlaylist = list == null || list.isSamePlaylist(playlist);
            }
            // A loaded playlist is adopted with repeat OFF, merged with the player's state, shown,
            // saved back, and given to the service when it was playing this playlist; the menu is
            // then rebuilt.
            if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                Playlist.RepeatMode repeatMode = RepeatMode_OFF();
                Playlist.PlaybackOrder playOrder = getPlaybackOrder();

                Playlist loadedPlaylist = Podcast28753_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playOrder;
                    mergeServicePlaylist(playlist);

                    refreshAdapter();

                    // save this active playlist
                    savePlaylist();

                    // audioService is non-null here, since wasPlayingPlaylist can only be true
                    // inside the service null check above.
                    if (wasPlayingPlaylist) {
                        // switch audioService to new copy of same playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // refresh the ui
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // generate new playlist
                expandPlaylist();
            } else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28753.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // retrieve the playlist and set up the adapter

                Playlist.RepeatMode repeatMode = RepeatMode_OFF();
                Playlist.PlaybackOrder playOrder = getPlaybackOrder();

                Playlist loadedPlaylist = Podcast28753_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The same steps as for a loaded playlist, except that the manager saves it
                    // itself after expanding; the spinner is collapsed even when no playlist came
                    // back.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playOrder;
                    mergeServicePlaylist(playlist);

                    refreshAdapter();

                    if (wasPlayingPlaylist) {
                        // switch audioService to new copy of same playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // refresh the ui
                    supportInvalidateOptionsMenu();
                }
                collapseRefreshAction();

            } else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28753.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28753.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                        .getStringExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name, since valueOf
                    // throws IllegalArgumentException for any other string; only ERROR_EXPANDING
                    // changes the screen, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Status changes redraw every row; a deletion toasts only if the url belongs to this
            // playlist; a LOADED broadcast for either cache file starts a new sync; errors with a
            // message are shown as a toast.
            if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent
                        .getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUrl(uri);
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent
                        .getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfUrl(uri);
                        if (trackIndex != -1) {
                            Toast.makeText(
                                    Podcast28753.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                if (filename != null
                        && (filename
                        .equals("audio_cache.dat") || filename
                        .equals("Podcast28753_cache.dat"))) {
                    // Sync the playlist items with the cache
                    syncTask = new CacheSyncTask();
                    if (syncTask != null) {
                        syncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent
                        .getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast28753.this, error,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are ignored unless the service plays this playlist.
            if (isPlayingThisPlaylist()) {
                if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATE");
                    intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        // The progress bar and time label jump to SEEK_POSITION, defaulting to 0;
                        // nothing happens until progressBar is set.
                        int seekPosition = intent
                                .getIntExtra(
                                        "net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_POSITION",
                                        0);
                        progressBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter
                                    .formatMillis(seekPosition));
                        }
                    }
                } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR".equals(action)) {
                    String error = intent
                            .getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
                    if (error != null) {
                        // Player errors replace the track title, and through showTrackTitle they
                        // are also kept for the saved state.
                        showTrackTitle(error);
                    }
                }
            }
        }
    }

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
     * Created the first time setRepeatMode shows a message and reused after that.
     */
    private Toast toast = null; // status message - shared between functions so they don't overlap



}
