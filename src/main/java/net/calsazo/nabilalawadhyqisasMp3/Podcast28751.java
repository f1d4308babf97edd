/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads, ringtone setting,
 * sharing and a track info dialog for its rows. onStart binds AudioService and AudioCacheService
 * and registers four local broadcast receivers, and onStop saves, cancels the cache sync, unbinds
 * and unregisters, so the service fields are only usable between those two callbacks. The playlist
 * is either built straight from resource arrays in onCreate or, when it is expandable, requested
 * from Podcast28751_PlaylistManager through LOAD or EXPAND intents whose results come back as
 * broadcasts and then pass through syncServicePlaylist and setupAdapter. Service connections and
 * cache LOADED broadcasts start a CacheSyncTask that reconciles each row's cache state with files
 * on storage and with the player. Many user actions become Intents started on AudioService or
 * AudioCacheService rather than direct method calls, so their effects show up later through those
 * broadcasts.
 */
package net.calsazo.nabilalawadhyqisasMp3;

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
 * The activity is its own click, context menu and cache callback, which is why setupAdapter passes
 * this three times to EpisodeAdapter; AdapterCallback and AdapterCacheListener are implemented
 * through the superclass or the adapter contract rather than methods declared here.
 */
public class Podcast28751 extends AndromoActivity implements View.OnClickListener, ListCallbacks.ClickCallback,
        ListCallbacks.ContextMenuCallback, EpisodeAdapter.AdapterCallback, EpisodeAdapter.AdapterCacheListener {
    /**
     * Context menu group ids for the per-row actions built in onCreateItemContextMenu and
     * dispatched in onContextItemSelected; the literal groups 1 to 4 and 6 handled there share the
     * same id space, so any new group must avoid all of them.
     */
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_STREAM = 14;
    private static final int CONTEXT_GROUP_PLAY_ONLY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;
    /**
     * Ids for showDialog: DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog shown
     * while metadata loads, and loadTrackInfo removes it and shows TRACK_INFO_DIALOG in its place.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys in this activity's private preferences written by savePlayerState; of the three, only
     * LIST_INDEX_PREF is read back here, by restoreScrollPosition.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";

    /**
     * Gates the download and download-and-play context items; being static, one value is shared by
     * every instance of this activity.
     */
    private static boolean downloadsEnabled;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text put in the track title view by setStatusText; it is saved in the instance state
     * and reapplied in onCreate so an error message survives rotation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBinding is set when bindService is called and cacheServiceBound once the
     * connection arrives; onStart checks both so it never binds twice, and onStop unbinds when
     * either is set.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask metadataTask;
    private View trackInfoView;
    /**
     * The track info dialog contents, filled by fillTrackInfo or by the asset error path, read by
     * onPrepareDialog, and written to the instance state so the dialog can be refilled after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null while DIALOG_GETTING_TRACK_INFO is in
     * progress, and saved under GettingTrackInfo so onCreate treats the fetch as still pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by loadTrackInfo when a result arrives.
     */
    PlaylistProgressTask currentTask;
    /**
     * A url that hasChangedHtml treats as unchanged, persisted as LastBad7Html across recreation;
     * volatile, so a read on one thread sees the last write made on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it chooses
     * between the LOAD/EXPAND path and building the playlist directly, and decides whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the audio service exist; whichever of
     * setupAdapter or onServiceConnected runs with both ready consumes it.
     */
    private boolean autoPlayPending;
    private boolean configurationChanging;
    protected RecyclerView episodeList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the refresh menu item exists;
     * onCreateOptionsMenu replays the request once the item is found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it and
     * forgets refreshMenuItem.
     */
    private boolean refreshNeeded;
    boolean trackInfoShowing;
    /**
     * The list shown; onServiceConnected may replace it with the service's own instance of the
     * same playlist, after which both share one object and its current index.
     */
    private Playlist playlist;
    private CacheEntry pendingCacheEntry;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * -1 means not yet computed; onCreate fills it from ActivityHelper.getActivityIndex, and the
     * share fallbacks pass it to ActivityHelper.getActivityName.
     */
    int defaultColor = -1;
    /**
     * Which ringtone action (request code 1, 2 or 3) and which row wait on a permission; -1 in
     * both means nothing pending, and every denial, cancel or completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayMode streamMode = PlayMode.STREAM;
    private Toast toast = null;
    private int lastSeekValue = -536870913;
    private int lastPosition = -536870913;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread; task callbacks post dialog changes through it
     * so they run on that thread.
     */
    private final Handler messageHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Index from the AutoPlayTrack extra of the launching intent, or -1; read only on a fresh
     * start, and consumed once by setupAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; the cast expects AudioService to hand
            // out a LocalBinder.
            Podcast28751.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            Podcast28751.this.serviceBound = true;
            // Playlist handling needs both objects; if the service already holds a non-empty
            // playlist, the activity adopts the service's instance only when it is the same
            // playlist, so the rows show the service's current index, and a different playlist is
            // left playing untouched.
            if (Podcast28751.this.playlist != null && Podcast28751.this.audioService != null) {
                Playlist currentPlaylist = Podcast28751.this.audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (Podcast28751.this.playlist.isSamePlaylist(currentPlaylist)) {
                        Podcast28751.this.playlist = currentPlaylist;
                        Podcast28751.this.audioService.playerType = 2;
                        Podcast28751.this.audioService.setPlaylistActive(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) Podcast28751.this.episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    Podcast28751.this.audioService.setPlaylist(Podcast28751.this.playlist);
                    Podcast28751.this.audioService.playerType = 2;
                    Podcast28751.this.audioService.setPlaylistActive(true);
                }

                // Runs even if the cache service is not bound yet; the task then returns no
                // change, and the cache connection starts another one when it arrives.
                Podcast28751.this.startCacheSync();
                // Covers the case where the playlist was ready before the service; setupAdapter
                // covers the reverse order, and clearing both flags keeps a track from being
                // started twice.
                if (Podcast28751.this.autoPlayTrack >= 0) {
                    Podcast28751.this.playTrack(Podcast28751.this.autoPlayTrack);
                    Podcast28751.this.autoPlayTrack = -1;
                    Podcast28751.this.autoPlayPending = false;
                } else if (Podcast28751.this.autoPlayPending) {
                    Podcast28751.this.playTrack(0);
                    Podcast28751.this.autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show goto-current-track now
            // that audioService is set.
            Podcast28751.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy, and
            // serviceBinding still blocks a rebind in onStart until onStop clears it.
            Podcast28751.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Every connect selects the shared cache file and merges this activity's own cache
            // file into it; onStart repeats the same two calls when the service is already bound.
            Podcast28751.this.audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            Podcast28751.this.cacheServiceBound = true;
            Podcast28751.this.audioCacheService.selectCache("audio_cache.dat");
            Podcast28751.this.audioCacheService.mergeCacheFile("Podcast28751_cache.dat");
            // Marks the playlist active again only when the service is playing this same playlist.
            if (Podcast28751.this.audioService != null && Podcast28751.this.playlist != null
                    && Podcast28751.this.playlist.isSamePlaylist(Podcast28751.this.audioService.getPlaylist())) {
                Podcast28751.this.audioService.setPlaylistActive(true);
            }

            // Giving the adapter the cache lets rows draw download and progress state.
            EpisodeAdapter adapter = (EpisodeAdapter) Podcast28751.this.episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCache(Podcast28751.this.audioCacheService);
            }

            Podcast28751.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Drops everything tied to the lost service so rows render without cache state until
            // the next connection.
            Podcast28751.this.cacheServiceBound = false;
            Podcast28751.this.pendingCacheEntry = null;
            EpisodeAdapter adapter = (EpisodeAdapter) Podcast28751.this.episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheEntry) null);
            }
        }
    };
    // Toggles the visibility of the current time label
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the label when titleBlinkOn is set and hides it otherwise, then
            // flips the flag, so two ticks make one blink; nothing happens until currentTimeView
            // has been looked up.
            if (Podcast28751.this.currentTimeView != null) {
                if (Podcast28751.this.titleBlinkOn) {
                    Podcast28751.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast28751.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Podcast28751.this.titleBlinkOn = !Podcast28751.this.titleBlinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second and re-posts itself on the seek bar only while
     * isPlaying holds, so the loop ends by itself when playback stops; a position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast28751.this.audioService != null) {
                if (Podcast28751.this.progressSeekBar != null) {
                    int progress = Podcast28751.this.audioService.getPosition();
                    if (progress != -1) {
                        Podcast28751.this.progressSeekBar.setProgress(progress);
                        Podcast28751.this.setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    } else {
                        Podcast28751.this.progressSeekBar.setProgress(progress);
                        Podcast28751.this.setCurrentTimeText("0:00");
                    }

                    if (Podcast28751.this.audioService.isPlaying()) {
                        Podcast28751.this.progressSeekBar.postDelayed(Podcast28751.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent for later delivery to AudioService; each pending intent needs its own
     * requestCode, because with flags 0 a matching earlier PendingIntent is returned with its old
     * extras.
     */
    static PendingIntent pendingIntentFor(Context context, Playlist playlist, int trackIndex,
                                          String title, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a PLAY intent carrying the row index, player type 2, the playlist id when a playlist
     * exists, the manager's action prefix and a non-empty title. Example: row 3 with title T gives
     * TRACK_INDEX 3, PLAYLIST_ID and TITLE T; an empty title leaves TITLE out.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                          String title) {
        Intent playIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY",
                null, context, AudioService.class);
        playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast28751_PlaylistManager.actionPrefix());

        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TITLE", title);
        }

        // A second PendingIntent, with a fresh request code, starts a LOAD of the JSON playlist,
        // so whatever receives the play intent can also bring this playlist back.
        Intent loadIntent = Podcast28751_PlaylistManager.createLoadIntent(context, "Podcast28751_playlist.json");
        playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context,
                RequestCodeGenerator.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Builds share text as title, then artist, album and date in parentheses, then the url, all
     * inside the listening_to string. Missing parts are skipped with their commas, and a lone date
     * follows the parenthesis directly. Example: title T, album A, no artist or date gives "T (A)
     * url"; with no title only the url is used, and with neither the listening_to string gets an
     * empty argument.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.pubDate;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                if (haveArtist || haveAlbum || haveDate) {
                    String details = title + " (";
                    if (haveArtist) {
                        details = details + artist;
                        if (haveAlbum) {
                            details = details + ", " + album;
                        }

                        if (haveDate) {
                            Date d = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this,
                                    d.getTime(), 524304);
                        }
                    } else if (!haveAlbum) {
                        if (haveDate) {
                            Date d = DateParser.parse(date);
                            details = details + DateUtils.formatDateTime(this, d.getTime(),
                                    524304);
                        }
                    } else {
                        details = details + album;
                        if (haveDate) {
                            Date d = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this,
                                    d.getTime(), 524304);
                        }
                    }

                    title = details + ")";
                }

                // title is non-empty here, so a space always separates it from the url.
                itemDescription = (title.length() > 0 ? title + " " : title) + item.url;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    itemDescription = item.url;
                }
            }
        }

        return this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string.listening_to, itemDescription);
    }

    /**
     * Stores the pending action, then runs it at once when write storage permission is already
     * held, or asks for it. When the system wants a rationale, a dialog explains first and only
     * its -1 button sends the system request; every other outcome clears the pending pair.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission" +
                ".WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android" +
                    ".permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string
                                .file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case -1:
                                        ActivityCompat.requestPermissions(Podcast28751.this, new String[]{"android" +
                                                        ".permission.WRITE_EXTERNAL_STORAGE"},
                                                Podcast28751.this.pendingRequestCode);
                                        break;
                                    case -2:
                                        Podcast28751.this.pendingRequestCode = -1;
                                        Podcast28751.this.pendingTrackIndex = -1;
                                        break;
                                    default:
                                        Podcast28751.this.pendingRequestCode = -1;
                                        Podcast28751.this.pendingTrackIndex = -1;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Podcast28751.this.pendingRequestCode = -1;
                                Podcast28751.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission" +
                        ".WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to ringtone types 1, 2 and 4, the same mapping
            // onRequestPermissionsResult uses; request code 3 must never reach getRingtoneTypeName
            // as type 3, which throws.
            switch (requestCode) {
                case 1:
                    this.setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }

            // Cleared so a stale row cannot be reused by a later onActivityResult.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the manager service to load the saved JSON playlist with maxAgeMs as its maximum age;
     * 86400000 ms is one day and onCreate passes 0 while track info is involved. The outcome
     * arrives in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMs) {
        Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.action.LOAD", null, this,
                Podcast28751_PlaylistManager.class);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra" +
                ".FILENAME", "Podcast28751_playlist.json");
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra" +
                ".MAX_AGE_MILLISECS", maxAgeMs);
        this.startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okCancelListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called when a metadata fetch ends, and directly for live streams that hasChangedHtml
     * rejects. The task and pending item are cleared at once, while the dialog swap is posted to
     * messageHandler so it runs on the main thread even when this is called from a task callback.
     */
    void loadTrackInfo(final AudioItem trackItem, final MetadataInfo metadataInfo) {
        this.currentTask = null;
        this.pendingTrackItem = null;
        if (this.messageHandler != null) {
            this.messageHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the DIALOG_GETTING_TRACK_INFO progress dialog, then shows
                    // TRACK_INFO_DIALOG with the fields just filled.
                    Podcast28751.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Podcast28751.this.fillTrackInfo(trackItem, metadataInfo);
                    // New info always opens scrolled to the top; only a restored instance state
                    // brings back a saved offset.
                    Podcast28751.this.trackInfoScrollY = 0;
                    Podcast28751.this.trackInfoShowing = true;
                    Podcast28751.this.showDialog(TRACK_INFO_DIALOG);
                    Podcast28751.this.hasChangedHtml(trackItem.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist, persists its name under REPEAT_MODE,
     * and shows message in one reused toast so quick taps replace its text instead of queuing
     * toasts; a null or empty message shows nothing, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getSharedPreferences("net.calsazo.nabilalawadhyqisasMp3.SoundBoardActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread, here the main thread.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Turns an item and optional stream metadata into the trackInfo fields. MetadataInfo.empty()
     * is compared by reference and counts as no metadata. Artist, album and year are always set
     * empty, so onPrepareDialog hides those sections for every item shown this way.
     */
    private void fillTrackInfo(AudioItem item, MetadataInfo metadataInfo) {
        String shoutcastInfo;
        if (metadataInfo != null && metadataInfo != MetadataInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the item title is followed by a blank line and the song title.
            // Example: "Show" and "Song" give Show, two line separators, then Song.
            this.trackInfoTitle = metadataInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadataInfo.getSongTitle() : item.title;
            // One line each for online or offline status (status 0 means offline, any other value
            // online), current and unique listeners, peak, maximum and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(this.getString(metadataInfo.status != 0
                            ? net.calsazo.nabilalawadhyqisasMp3.R.string.metadata_status_online
                            : net.calsazo.nabilalawadhyqisasMp3.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string.metadata_current_listeners,
                            Integer.valueOf(metadataInfo.currentListeners), Integer.valueOf(metadataInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string.metadata_peak_listeners,
                            Integer.valueOf(metadataInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string.metadata_max_listeners,
                            Integer.valueOf(metadataInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string.metadata_bitrate,
                            Integer.valueOf(metadataInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * False for a null url. Otherwise true unless the url equals the last stored lastBadHtml.
     */
    private boolean hasChangedHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Resolves fileName through the bound cache service; false when the service is gone or the
     * name is null or empty, so CacheSyncTask treats such entries as missing files.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cacheService = this.audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Used when the app may not change system settings. On confirmation it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * into requestStoragePermission if the right was granted; every other outcome drops the
     * pending action.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string
                        .write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Podcast28751.this.pendingRequestCode = -1;
                                Podcast28751.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                Intent writeSettingsIntent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                writeSettingsIntent.setData(Uri.parse("package:net.calsazo.nabilalawadhyqisasMp3"));
                                Podcast28751.this.startActivityForResult(writeSettingsIntent, 50);
                                break;
                            default:
                                Podcast28751.this.pendingRequestCode = -1;
                                Podcast28751.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast28751.this.pendingRequestCode = -1;
                        Podcast28751.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The title view lookup is cached; playTrack and onStop null trackTitleView, so the next call
     * looks it up again.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id
                    .track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    // Hands the loaded playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds another instance, the new one is handed over only if it
        // isSamePlaylist; otherwise the service keeps its own list and nothing changes. The
        // current index stays that of the service's playlist while its item still matches the
        // service's current item; otherwise it is found in the new list by item equality and then
        // by url. Example: service index -1, current item url U found at row 2 of the new list, so
        // row 2 becomes current.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds this activity's own playlist object, no index
                // work is needed and only the playback state is copied.
                if (!servicePlaylist.sameInstance((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentPlayIndex = servicePlaylist.getCurrentIndex();
                    if (currentPlayIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentPlayIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPlayIndex = newPlaylist.indexOf(currentItem);
                            if (currentPlayIndex == -1) {
                                currentPlayIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentPlayIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentPlayIndex)) {
                        newPlaylist.setCurrentIndex(currentPlayIndex);
                    }
                }

                // Copies the service's state so rows of the new object show the right play or
                // pause marks.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // With no playlist in the service yet, the new one is set directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Marks index current, then only when the adapter has an item there and audioService is set,
     * hands the playlist to the service and starts a PLAY intent. A saved cache position for the
     * url is sent as SEEK_TO, while a negative getCacheIndex result means none. If serviceBound is
     * false at that point, the same intent is also used to bind so onServiceConnected runs later.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        EpisodeAdapter adapter = (EpisodeAdapter) this.episodeList.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        } else {
            audioItem = null;
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setPlaylistActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null) {
                int nPosition = this.audioCacheService.getCacheIndex(audioItem.url);
                if (nPosition >= 0) {
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", nPosition);
                }
            }

            this.startService(intent);
            // Forces setStatusText to look the title view up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for type 1, the device is a phone; each failure shows a toast
     * and stops. On success SetRingtoneService receives the item, the playlist folder and the
     * type. ringtoneType must be 1, 2 or 4, since getRingtoneTypeName throws for other values when
     * a toast needs the name.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string
                                        .unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed on any device.
                    if (!this.isCellularPhone() && ringtoneType == 1) {
                        Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string
                                .unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService" +
                            ".AUDIO_ITEM", audioItem);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService" +
                            ".AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService" +
                            ".RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string
                        .error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string
                            .unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Maps 1, 2 and 4 to their label strings; 3 and any other value throw
     * IllegalArgumentException, so callers convert request code 3 to type 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int idName;
        switch (ringtoneType) {
            case 1:
                idName = net.calsazo.nabilalawadhyqisasMp3.R.string.ringtone;
                break;
            case 2:
                idName = net.calsazo.nabilalawadhyqisasMp3.R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                idName = net.calsazo.nabilalawadhyqisasMp3.R.string.alarm_sound;
        }

        return this.getString(idName);
    }

    private static String getEventPrefix() {
        // Lowercases the literal, giving podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist header with the manager (same id as the resource playlist, manual
     * source, repeat off) and asks the manager service to EXPAND the four resource arrays and save
     * the result to the JSON file. The spinner starts now and PlaylistManagerReceiver stops it on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Podcast28751_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast28751/podcast_playlist_4";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.playbackOrder = this.getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "net.calsazo.nabilalawadhyqisasMp3.Podcast28751_Episode";
        // The manager's current playlist is set before the service request goes out, the same
        // hand-over savePlaylist uses.
        Podcast28751_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILES_RES_ID",
                net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28751_track_files);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TITLES_RES_ID",
                net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28751_track_titles);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28751_track_descriptions);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28751_track_types);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME",
                "Podcast28751_playlist.json");
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra" +
                ".SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the EpisodeAdapter on the first call and afterwards only swaps in the current
     * playlist and cache, so reloads keep the adapter and its view holders. It then restores the
     * saved scroll index and handles any pending auto-play when both playlist and service exist;
     * with either missing the flags stay for onServiceConnected.
     */
    private void setupAdapter() {
        if (this.episodeList == null) {
            return;
        }

        if (this.episodeList.getAdapter() == null) {
            this.episodeList.setAdapter(new EpisodeAdapter(this, this, this, this.playlist,
                    this.audioCacheService, net.calsazo.nabilalawadhyqisasMp3.R.layout.podcast_list_row_podcast28751));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) this.episodeList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCache(this.audioCacheService);
                }
            }
        }

        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isPlayingSamePlaylist =
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. A paused service on this same playlist is not restarted.
                if (this.audioService.isStopped() || this.audioService.isPaused()
                        && !isPlayingSamePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                // Cleared even when nothing was started, so a session already playing or paused on
                // this playlist is never restarted later.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }

                boolean isPlayingSamePlaylist =
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || this.audioService.isPaused() && !isPlayingSamePlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Supplies the order given to playlists built in onCreate and expandPlaylist and to loaded
     * playlists in PlaylistManagerReceiver.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        if (playbackOrder == null) {
            if (this.playlist != null) {
                playbackOrder = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                playbackOrder = this.audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * Scrolls to the first fully visible row stored by savePlayerState, or row 0 when nothing was
     * saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(LIST_INDEX_PREF, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Called from onPause and before a refresh. When no row is fully visible NO_POSITION is stored
     * as 0, and player state and current track are written only when a playlist exists.
     */
    private void savePlayerState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, this.playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREF, this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when the service holds the same playlist, whether playing, paused or stopped; prev,
     * next and AudioServiceReceiver use it as their gate.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the right comes with installation, so true; from 23 the user grants it on a
     * settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Starts a new task every call and cancels the earlier one. metadataTask holds the newest, which
     * onStop cancels.
     */
    private void startCacheSync() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
        }
        this.metadataTask = new CacheSyncTask();
        if (this.metadataTask != null) {
            this.metadataTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device reporting the zero phone type
     * is refused in setAsRingtone.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null
                || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Compares against the plain mounted state, so read-only or removed storage counts as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressPending
     * records the request and onCreateOptionsMenu replays it. Example: onCreate during an ongoing
     * expand calls this before any menu is built, and the spinner appears once it is.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Also clears progressPending so a later menu rebuild does not restart the spinner.
     */
    void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * The playlist is set as the manager's current playlist before the SAVE request starts.
     * onItemClick and the goto-current-track menu item hand over in the same way.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.action.SAVE", null,
                this, Podcast28751_PlaylistManager.class);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra" +
                ".FILENAME", "Podcast28751_playlist.json");
        Podcast28751_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Opens the episode screen for the row after an interstitial through DeferredLaunch; the
     * playlist goes to the manager rather than into the intent, and negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast28751_Episode.class);
        intent.addFlags(67108864);
        intent.putExtra("TRACK_INDEX", itemIndex);
        Podcast28751_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdHelper.showInterstitial(this, new DeferredLaunch(this, intent));
    }

    /**
     * Builds the row menu from cache and player state; viewId is the row index and becomes every
     * entry's item id, which onContextItemSelected reads back. Remote items not yet cached get
     * download, cancel and stream choices by cache status, and all others get play plus delete
     * when a cached file exists. Pause, stop and rewind appear only for the row current in the
     * service's same playlist; other rows get rewind when a saved position above 0 exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int viewId) {
        if (this.playlist != null && this.playlist.isValidIndex(viewId)) {
            AudioItem audioItem = this.playlist.getItem(viewId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(net.calsazo.nabilalawadhyqisasMp3.R.string
                        .audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                boolean isCurrentTrack = true;
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !this.audioCacheService.hasFile(audioItem.url)) {
                    if (downloadsEnabled) {
                        CacheItem.CacheStatus status;
                        // Download needs the url outside QUEUED, DOWNLOADING, DOWNLOADED and
                        // PLAYING, and download-and-play also excludes STREAMING. Example: a
                        // STOPPED item gets both, a STREAMING one only plain download.
                        boolean canDownload = this.audioCacheService != null
                                && (status = this.audioCacheService.getStatus(audioItem.url)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(audioItem.url) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, viewId, 0, net.calsazo.nabilalawadhyqisasMp3.R.string
                                        .audio_context_menu_download_and_play);
                            }

                            menu.add(CONTEXT_GROUP_DOWNLOAD, viewId, 0, net.calsazo.nabilalawadhyqisasMp3.R.string
                                    .audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the url is downloading.
                    boolean isDownloading = this.audioCacheService != null
                            && this.audioCacheService.getStatus(audioItem.url) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, viewId, 0, net.calsazo.nabilalawadhyqisasMp3.R.string
                                .audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the url is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.audioCacheService != null
                            && (streamStatus = this.audioCacheService.getStatus(audioItem.url)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(CONTEXT_GROUP_STREAM, viewId, 0, net.calsazo.nabilalawadhyqisasMp3.R.string
                                .audio_context_menu_stream);
                    }

                    // isCurrentTrack starts true and drops to false unless the service holds this
                    // same playlist and viewId is its current index.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrent(viewId)) {
                        isCurrentTrack = false;
                    }

                    // isCurrentTrack being true implies audioService is non-null, which these
                    // calls rely on.
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        menu.add(CONTEXT_GROUP_PAUSE, viewId, 0, net.calsazo.nabilalawadhyqisasMp3.R.string
                                .audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(CONTEXT_GROUP_STOP, viewId, 0, net.calsazo.nabilalawadhyqisasMp3.R.string
                                .audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(CONTEXT_GROUP_REWIND, viewId, 0, net.calsazo.nabilalawadhyqisasMp3.R.string
                                    .audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getCacheIndex(audioItem.url) > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, viewId, 0, net.calsazo.nabilalawadhyqisasMp3.R.string
                                .audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrent(viewId)) {
                        isCurrentTrack = false;
                    }

                    // This branch reads the playlist's own playbackState, which
                    // syncServicePlaylist copies from the service.
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    // Example: a paused current row gets play and stop but no pause; a playing
                    // current row gets pause and stop but no play.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_GROUP_PLAY_ONLY, viewId, 0, net.calsazo.nabilalawadhyqisasMp3.R.string
                                .audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_GROUP_PAUSE, viewId, 0, net.calsazo.nabilalawadhyqisasMp3.R.string
                                    .audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_GROUP_STOP, viewId, 0, net.calsazo.nabilalawadhyqisasMp3.R.string
                                    .audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(CONTEXT_GROUP_REWIND, viewId, 0, net.calsazo.nabilalawadhyqisasMp3.R.string
                                    .audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getCacheIndex(audioItem.url) > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, viewId, 0, net.calsazo.nabilalawadhyqisasMp3.R.string
                                .audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache holds a file for the url, which is never
                    // true of plain local files.
                    if (audioItem != null && this.audioCacheService.hasFile(audioItem.url)) {
                        menu.add(CONTEXT_GROUP_DELETE, viewId, 0, net.calsazo.nabilalawadhyqisasMp3.R.string
                                .audio_context_menu_delete);
                    }
                }
            }

            // Share uses group 4 and is added whenever shareEnabled, even when no cache service is
            // bound.
            if (this.shareEnabled) {
                menu.add(4, viewId, 0, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Hooks the superclass uses for analytics, toolbar and parent navigation; each returns a fixed
     * answer for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string.Podcast28751_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(net.calsazo.nabilalawadhyqisasMp3.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen from requestWriteSettings. The result code is
     * not consulted; canWriteSettings is asked directly, and if the right is now held with an
     * action pending, the flow continues to the storage permission step, otherwise the pending
     * action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls; play, pause and stop act only when audioService is set, and
     * play starts the playlist's current index, or 0 with no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == net.calsazo.nabilalawadhyqisasMp3.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == net.calsazo.nabilalawadhyqisasMp3.R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == net.calsazo.nabilalawadhyqisasMp3.R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == net.calsazo.nabilalawadhyqisasMp3.R.id.prev) {
                // Prev and next go through the service only when it holds this playlist; otherwise
                // they move the local current index and redraw the rows without starting playback,
                // and with no playlist a toast reports it.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == net.calsazo.nabilalawadhyqisasMp3.R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AddMode.MANUAL);
                    RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == net.calsazo.nabilalawadhyqisasMp3.R.id.indicator_shuffle) {
                if (this.getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string.audio_shuffle_is_on);
                    return;
                }

                this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string.audio_shuffle_is_off);
            } else if (viewId == net.calsazo.nabilalawadhyqisasMp3.R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast each step; a
                // missing playlist or mode counts as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string
                                .repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string
                                .repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string
                                .repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The menu item id carries the row index set in onCreateItemContextMenu, and an id of -1 goes to
     * the superclass. Group 6 opens the track info flow. Groups 1 to 3 each need their feature
     * flag and then go through write-settings and storage permission. Groups 11 to 19 are the
     * per-row player and cache actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            int group = item.getGroupId();
            // Track info fetching starts in onPrepareDialog when showDialog prepares the progress
            // dialog; pendingTrackItem tells it which item to fetch.
            if (group == 6) {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        this.pendingTrackItem = audioItem;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } else {
                switch (group) {
                    // Ringtone, notification and alarm: with the right to write settings the flow
                    // goes straight to the storage permission step, otherwise to the settings
                    // screen first; both paths remember the row in pendingTrackIndex.
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(1, menuItemIndex);
                            } else {
                                this.requestWriteSettings(1, menuItemIndex);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(2, menuItemIndex);
                            } else {
                                this.requestWriteSettings(2, menuItemIndex);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(3, menuItemIndex);
                            } else {
                                this.requestWriteSettings(3, menuItemIndex);
                            }
                        }
                        break;
                    case 4:
                        // Share text comes from describeItem for the selected row, with the
                        // activity name as the fallback for empty text.
                        if (this.shareEnabled) {
                            Intent launchIntent = null;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(menuItemIndex);
                                if (audioItem != null) {
                                    String resultText = this.describeItem(audioItem);
                                    if (resultText.length() == 0) {
                                        resultText = this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string
                                                .listening_to, ActivityHelper.getActivityName(this, this.defaultColor));
                                    }

                                    launchIntent = new Intent("android.intent.action.SEND");
                                    launchIntent.setType("text/plain");
                                    launchIntent.putExtra("android.intent.extra.TEXT", resultText);
                                } else {
                                    Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string
                                            .error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                            }

                            if (launchIntent != null) {
                                this.startActivity(launchIntent);
                            }
                        }
                        break;
                    // Only remote, non-live items are downloaded; live streams have no file to
                    // fetch.
                    case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(menuItemIndex);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent from replacing one
                                // made for another row.
                                int requestCode = RequestCodeGenerator.next();
                                PendingIntent pendingIntent =
                                        pendingIntentFor(this, this.playlist, menuItemIndex
                                                , audioItem.title, requestCode);
                                if (pendingIntent != null) {
                                    // With the cache service bound, the download starts directly
                                    // with the pending intent as its auto-play action; unbound,
                                    // the same request goes out as a DOWNLOAD intent with AUTOPLAY
                                    // true, which also starts the service.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.startDownload(audioItem
                                                .url, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent =
                                                new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action" +
                                                        ".DOWNLOAD", null,
                                                        this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra" +
                                                ".FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra" +
                                                ".AUTOPLAY", true);
                                        downloadIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra" +
                                                ".AUTOPLAY_INTENT", pendingIntent);
                                        this.startService(downloadIntent);
                                    }

                                    getEventPrefix();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string
                                            .error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case CONTEXT_GROUP_DOWNLOAD:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(menuItemIndex);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Without a bound cache service the request is sent as an intent
                                // with AUTOPLAY false; otherwise downloadFile is called directly.
                                if (this.audioCacheService == null) {
                                    Intent downloadIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action" +
                                            ".DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra" +
                                            ".FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra" +
                                            ".AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                } else {
                                    this.audioCacheService.downloadFile(audioItem.url, false);
                                }
                            }
                        }
                        break;
                    case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;
                    case CONTEXT_GROUP_STREAM:
                    // Stream and play both go through playTrack, where a saved cache position
                    // decides the starting point.
                    case CONTEXT_GROUP_PLAY_ONLY:
                        this.playTrack(menuItemIndex);
                        getEventPrefix();
                        this.getActivityTitleForAnalytics();
                        break;
                    case CONTEXT_GROUP_PAUSE:
                        // The menu may be stale by the time an item is picked, so pause and stop
                        // repeat the check that the row is still current in the service's same
                        // playlist.
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrent(menuItemIndex)) {
                            this.audioService.playerType = 2;
                            this.audioService.setPlaylistActive(true);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass()));
                        }
                        break;
                    case CONTEXT_GROUP_STOP:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrent(menuItemIndex)) {
                            this.audioService.playerType = 2;
                            this.audioService.setPlaylistActive(true);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass()));
                        }
                        break;
                    // For the current row the player seeks to 0 and the saved cache position is
                    // reset; for other rows only the saved position is reset, so their next play
                    // starts at the top. The rows are redrawn only when something changed.
                    case CONTEXT_GROUP_REWIND:
                        if (this.audioService != null && this.playlist != null) {
                            boolean rewound = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                    && this.playlist.isCurrent(menuItemIndex)) {
                                this.audioService.playerType = 2;
                                this.audioService.setPlaylistActive(true);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setIndex(this.playlist.getItemUrl(menuItemIndex),
                                            0);
                                }

                                rewound = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setIndex(this.playlist.getItemUrl(menuItemIndex),
                                        0);
                                rewound = true;
                            }

                            if (rewound) {
                                RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Unbound, the delete request is sent as an intent so the cache service starts
                    // and handles it.
                    case CONTEXT_GROUP_DELETE:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                if (this.audioCacheService == null) {
                                    Intent deleteIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action" +
                                            ".DELETE", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra" +
                                            ".FROM_URI", audioItem.url);
                                    this.startService(deleteIntent);
                                } else {
                                    this.audioCacheService.deleteCachedFile(audioItem.url);
                                }
                            }
                        }
                        break;
                    default:
                        // Unknown groups, including ones added by the superclass, go to it.
                        return super.onContextItemSelected(item);
                }
            }

            // Every handled group reports the item as consumed, even when a feature flag or check
            // stopped it.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(net.calsazo.nabilalawadhyqisasMp3.R.string.Podcast28751_activity_title);
        this.episodeList = (RecyclerView) this.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.recycler);
        this.episodeList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.episodeList.setLayoutManager(this.layoutManager);
        // defaultColor keeps a value set before onCreate; only -1 triggers the lookup.
        if (this.defaultColor == -1) {
            this.defaultColor = ActivityHelper.getActivityIndex(this);
        }

        // True while the track info dialog is showing or its data is still being fetched
        boolean trackInfoPending;
        // Restores dialog and refresh state saved by onSaveInstanceState; a saved GettingTrackInfo
        // item marks track info as pending even if its dialog was not yet showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        // Extras are read only on a fresh start, so recreation does not trigger auto-play again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is already loading, its broadcast will deliver the playlist. Otherwise
        // an expandable playlist is loaded from the saved JSON with a one-day maximum age, or 0
        // while track info is showing or pending, and a plain one is built from the resource
        // arrays and shown at once.
        if (!Podcast28751_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28751_track_types, net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28751_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.requestPlaylistLoad(!this.trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast28751/podcast_playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28751_track_files,
                        net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28751_track_titles,
                        net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28751_track_descriptions,
                        net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28751_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.playbackOrder = this.getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "net.calsazo.nabilalawadhyqisasMp3.Podcast28751_Episode";
                this.playlist = resourceBuilder.build();
                this.setupAdapter();
            }
        } else {
            // On a fresh start during a load, expandability is computed here; a restored state
            // already carries it from the bundle.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28751_track_types, net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28751_track_files);
            }

            // An expand started before recreation shows its spinner again, through progressPending
            // if the menu is not built yet.
            if (Podcast28751_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        this.setVolumeControlStream(3);
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id
                .contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

    }

    /**
     * Creates the two dialogs; showDialog reuses them and onPrepareDialog refills them each time.
     * trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its children, and
     * both OK and cancel clear trackInfoShowing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(net.calsazo.nabilalawadhyqisasMp3.R.layout
                        .audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(net.calsazo.nabilalawadhyqisasMp3.R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Podcast28751.this.trackInfoShowing = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Podcast28751.this.trackInfoShowing = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog so the next
                // request creates and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Podcast28751.this.currentTask != null) {
                            Podcast28751.this.currentTask.cancel(true);
                            Podcast28751.this.currentTask = null;
                            Podcast28751.this.pendingTrackItem = null;
                            Podcast28751.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(net.calsazo.nabilalawadhyqisasMp3.R.menu.podcast_list_options_menu, menu);
        // share and refresh are removed from the inflated menu when unused; a kept refresh item is
        // remembered for showRefreshProgress, and a request made before the menu existed is
        // replayed now.
        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(net.calsazo.nabilalawadhyqisasMp3.R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(net.calsazo.nabilalawadhyqisasMp3.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.calsazo.nabilalawadhyqisasMp3.R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(net.calsazo.nabilalawadhyqisasMp3.R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(net.calsazo.nabilalawadhyqisasMp3.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id
                .contentAdLayout));
    }

    /**
     * Cancels any metadata fetch for the info dialog; the services were already unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            // Goto-current-track needs the service to hold this playlist with a current index;
            // onPrepareOptionsMenu hides the item otherwise, and the check is repeated here in
            // case state changed.
            case net.calsazo.nabilalawadhyqisasMp3.R.id.goto_current_track:
                boolean playlistOk = false;
                int index = 0;
                if (this.playlist != null && this.audioService != null) {
                    playlistOk = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    index = this.playlist.getCurrentIndex();
                }

                if (playlistOk && index != -1) {
                    intent = new Intent(this, Podcast28751_Episode.class);
                    intent.addFlags(67108864);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast28751_PlaylistManager.setCurrentPlaylist(this.playlist);
                    this.startActivity(intent);
                } else {
                    Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
                handled = true;
                break;
            case net.calsazo.nabilalawadhyqisasMp3.R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                handled = true;
                break;
            // Saves the scroll position first, since the playlist is replaced when the expand
            // result arrives and setupAdapter restores from it.
            case net.calsazo.nabilalawadhyqisasMp3.R.id.refresh:
                this.savePlayerState();
                this.expandPlaylist();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items need a playlist; without one they fall through to the superclass.
            case net.calsazo.nabilalawadhyqisasMp3.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case net.calsazo.nabilalawadhyqisasMp3.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case net.calsazo.nabilalawadhyqisasMp3.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case net.calsazo.nabilalawadhyqisasMp3.R.id.shuffle_mode_off:
            case net.calsazo.nabilalawadhyqisasMp3.R.id.shuffle_mode_on:
                break;
            // Prefers the service's now-playing text, skipping the no_track text, followed by the
            // current item's url. Without a prepared service it describes the local current item,
            // and the last fallback names the activity. Example: now-playing "Ep 5" with url U
            // gives listening_to of "Ep 5", a space, then U.
            case net.calsazo.nabilalawadhyqisasMp3.R.id.share:
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string.no_track))) {
                        nowPlaying = this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.describeItem(this.playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string
                            .listening_to, ActivityHelper.getActivityName(this, this.defaultColor));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                this.startActivity(intent);
                handled = true;
                break;
            case net.calsazo.nabilalawadhyqisasMp3.R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items, and repeat items with no playlist, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and player state are written on every pause, so setupAdapter and
        // restoreScrollPosition see the latest values on return.
        this.savePlayerState();
        this.configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String title;
        // For TRACK_INFO_DIALOG, fills the title or a no-title text, then shows each of the
        // artist, album, year, status and description sections only when its field is non-empty,
        // hiding heading, rule and text together otherwise.
        if (id == TRACK_INFO_DIALOG) {
            // Only filled while trackInfoShowing, so a dialog whose showing flag is off keeps what
            // it last displayed.
            if (this.trackInfoShowing && this.trackInfoView != null) {
                TextView textView =
                        (TextView) this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id
                                .title_text);
                if (textView != null) {
                    title = this.trackInfoTitle;
                    if (title != null && title.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string
                                .track_has_no_title);
                    }

                    textView.setText(title);
                }

                View artistHeading =
                        this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.artist_heading);
                View artistLine =
                        this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.artist_line);
                TextView artistText =
                        (TextView) this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading =
                        this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.album_heading);
                View albumLine =
                        this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.album_line);
                TextView albumText =
                        (TextView) this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading =
                        this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.year_heading);
                View yearLine =
                        this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.year_line);
                TextView yearText =
                        (TextView) this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =
                        this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.shoutcast_heading);
                View shoutcastLine =
                        this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                        this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.description_heading);
                View descriptionLine =
                        this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.description_line);
                TextView descriptionText =
                        (TextView) this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the next layout pass, when the
                            // description has its real height and the offset is not clamped.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0,
                                            Podcast28751.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For DIALOG_GETTING_TRACK_INFO the fetch starts here, chosen by item type: a live
            // stream query, an asset file read, or a task on the url; since it starts in
            // onPrepareDialog it runs each time the spinner is shown, including after recreation.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml gets no query. Its info dialog
                    // opens at once with empty metadata.
                    if (this.hasChangedHtml(trackItem.url)) {
                        this.pendingTrackItem = trackItem;
                        RingtoneDownloadTask task = new RingtoneDownloadTask(new Podcast28751_TrackInfoDownloadListener(this, trackItem));
                        this.currentTask = task;
                        task.execute(new String[]{trackItem.url});
                        return;
                    }

                    this.loadTrackInfo(trackItem, MetadataInfo.empty());
                    return;
                }

                // Both the asset and url fetches report to the same details listener.
                this.pendingTrackItem = trackItem;
                Podcast28751_TrackDetailsListener callback = new Podcast28751_TrackDetailsListener(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.currentTask = task;

                    try {
                        String folder = this.playlist.folder;
                        // Assets sit under the playlist folder when one is set. Example: folder
                        // audio and url ep1.mp3 open audio/ep1.mp3; a null or empty folder uses
                        // the url as the path.
                        String fullPath = folder != null && !"".equals(folder)
                                ? folder + "/" + trackItem.url : trackItem.url;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, which leads to the error dialog below.
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fullPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingTrackItem = null;
                        if (this.messageHandler != null) {
                            // The error dialog shows the title, or the url when there is none,
                            // with the metadata_error text, and keeps any description already
                            // present.
                            this.messageHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast28751.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    boolean haveTitle =
                                            trackItem.title != null && trackItem.title.length() > 0;
                                    String format;
                                    if (haveTitle) {
                                        format = Podcast28751.this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string
                                                        .track_title_format__using_metadata, trackItem.title
                                                , Podcast28751.this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string
                                                        .metadata_error));
                                    } else {
                                        format = Podcast28751.this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string
                                                        .track_no_title_format,
                                                trackItem.url, Podcast28751.this.getString(net.calsazo.nabilalawadhyqisasMp3.R.string
                                                        .metadata_error));
                                    }

                                    Podcast28751.this.trackInfoTitle = format;
                                    Podcast28751.this.trackInfoArtist = "";
                                    Podcast28751.this.trackInfoAlbum = "";
                                    Podcast28751.this.trackInfoYear = "";
                                    Podcast28751.this.trackInfoShoutcast = "";
                                    if (Podcast28751.this.trackInfoDescription == null) {
                                        Podcast28751.this.trackInfoDescription = "";
                                    }

                                    Podcast28751.this.trackInfoScrollY = 0;
                                    Podcast28751.this.trackInfoShowing = true;
                                    Podcast28751.this.showDialog(TRACK_INFO_DIALOG);

                                }
                            });
                        }
                        return;
                    }
                }

                // Non-asset items fetch by url.
                HtmlDownloadTask task = new HtmlDownloadTask(callback);
                this.currentTask = task;
                task.execute(new String[]{trackItem.url});
                return;
            }

            // With no pending item nothing is fetched and a toast runnable is posted instead.
            if (this.messageHandler != null) {
                this.messageHandler.post(new Podcast28751_TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem =
                menu.findItem(net.calsazo.nabilalawadhyqisasMp3.R.id.goto_current_track);
        // goto-current-track is visible only when the service holds this playlist and it has a
        // current index.
        if (gotoItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean playlistOk = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int index = this.playlist.getCurrentIndex();
                if (playlistOk && index != -1) {
                    visible = true;
                }
            }

            gotoItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 are those requestStoragePermission passes and map to ringtone types 1, 2
        // and 4; the action runs only when the first result is granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared in every case, granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, reloads by the manager's last status: EXPANDED starts a
     * new expand and SAVED a load with a one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Podcast28751_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change; onPause clears the flag again.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back. The live scroll offset of the info dialog is captured
     * only while it shows; otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with a START intent; AudioCacheService is started as well as bound, so
     * unbinding in onStop does not by itself end it. The binding flags stop a second bind while
     * one is underway, and with the cache already bound only the cache files are selected and
     * merged again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.START", null, this.getApplicationContext(),
                    AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.selectCache("audio_cache.dat");
            this.audioCacheService.mergeCacheFile("Podcast28751_cache.dat");
        }

        // Each receiver is registered only when absent; onStop unregisters and nulls all four, so
        // every start registers them afresh.
        if (this.audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast" +
                    ".DOWNLOADED");
            cacheFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast" +
                    ".ALREADY_IN_CACHE");
            cacheFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast" +
                    ".CANCELLED");
            cacheFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, cacheFilter);
            }
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.broadcast" +
                    ".STATE_CHANGED");
            serviceFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Podcast28751.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3" +
                    ".Podcast28751.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.broadcast" +
                    ".PLAYLIST_NOT_LOADED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.broadcast" +
                    ".PLAYLIST_SAVED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.broadcast" +
                    ".PLAYLIST_EXPANDED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Podcast28751.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

    }

    /**
     * Saves an expandable playlist unless a save is already running, stops the cache sync, unbinds
     * both services and drops the receivers. The adapter loses its cache first, and
     * saveCacheIfChanged runs while audioCacheService is still set, before it is nulled.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast28751_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) this.episodeList.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheEntry) null);
        }

        AudioCacheService.saveCacheIfChanged(this, this.audioCacheService);
        if (this.cacheServiceBound || this.cacheServiceBinding) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.audioCacheService = null;
        }

        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart, and any refresh
        // spinner is collapsed.
        this.trackTitleView = null;
        this.progressSeekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int secondarySwatch) {
        // -1 means no swatch, which keeps the previous value.
        if (toolbarSwatch != -1) {
            this.toolbarSwatch = toolbarSwatch;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(net.calsazo.nabilalawadhyqisasMp3.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with repeat off and the local
     * playback order, sync it into the service, rebuild the adapter and refresh the menu; LOADED
     * also saves it back, and EXPANDED stops the spinner even when no playlist came back.
     * NOT_LOADED falls back to expanding from resources, and ERROR with status ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playIfPlaying;
            if (("net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.broadcast" +
                    ".PLAYLIST_LOADED").equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same one, and then the new object is pushed to the
                // service even if syncServicePlaylist returned early.
                playIfPlaying =
                        Podcast28751.this.audioService != null
                                && (Podcast28751.this.audioService.getPlaylist() == null
                                || Podcast28751.this.audioService.getPlaylist().isSamePlaylist(Podcast28751.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = Podcast28751.this.getPlaybackOrder();
                Playlist loadedPlaylist = Podcast28751_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast28751.this.playlist = loadedPlaylist;
                    Podcast28751.this.playlist.repeatMode = repeatMode;
                    Podcast28751.this.playlist.playbackOrder = playbackOrder;
                    Podcast28751.this.syncServicePlaylist(Podcast28751.this.playlist);
                    Podcast28751.this.setupAdapter();
                    Podcast28751.this.savePlaylist();
                    if (playIfPlaying) {
                        Podcast28751.this.audioService.setPlaylist(Podcast28751.this.playlist);
                        Podcast28751.this.audioService.playerType = 2;
                    }

                    Podcast28751.this.supportInvalidateOptionsMenu();
                }
            } else if (("net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.broadcast" +
                    ".PLAYLIST_NOT_LOADED").equals(action)) {
                Podcast28751.this.expandPlaylist();
            } else if (("net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.broadcast" +
                    ".PLAYLIST_EXPANDED").equals(action)) {
                playIfPlaying =
                        Podcast28751.this.audioService != null
                                && (Podcast28751.this.audioService.getPlaylist() == null
                                || Podcast28751.this.audioService.getPlaylist().isSamePlaylist(Podcast28751.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = Podcast28751.this.getPlaybackOrder();
                Playlist loadedPlaylist = Podcast28751_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast28751.this.playlist = loadedPlaylist;
                    Podcast28751.this.playlist.repeatMode = repeatMode;
                    Podcast28751.this.playlist.playbackOrder = playbackOrder;
                    Podcast28751.this.syncServicePlaylist(Podcast28751.this.playlist);
                    Podcast28751.this.setupAdapter();
                    if (playIfPlaying) {
                        Podcast28751.this.audioService.setPlaylist(Podcast28751.this.playlist);
                        Podcast28751.this.audioService.playerType = 2;
                    }

                    Podcast28751.this.supportInvalidateOptionsMenu();
                }

                Podcast28751.this.hideRefreshProgress();
            } else if (!("net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.broadcast" +
                    ".PLAYLIST_SAVED").equals(action)) {
                if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3" +
                            ".PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException when the status string names no
                        // constant.
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING:
                                Podcast28751.this.hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Redraws rows on STATUS_CHANGE, toasts when a deleted file belongs to this playlist, reruns
     * the cache sync and redraws when either cache file is LOADED, and toasts non-empty ERROR
     * messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = Podcast28751.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED"
                    .equals(action)
                    && !("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast" +
                    ".ALREADY_IN_CACHE").equals(action)) {
                if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra" +
                            ".FROM_URI");
                    if (uri != null && uri.length() > 0 && Podcast28751.this.playlist != null
                            && Podcast28751.this.playlist.indexOfUrl(uri) != -1) {
                        Toast.makeText(Podcast28751.this, net.calsazo.nabilalawadhyqisasMp3.R.string
                                .downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3" +
                            ".extra.FILENAME");
                    if (filename != null && (filename.equals("audio_cache.dat") || filename
                            .equals("Podcast28751_cache.dat"))) {
                        Podcast28751.this.startCacheSync();
                        adapter = Podcast28751.this.episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (!("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast" +
                        ".CANCELLED").equals(action)) {
                    if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra" +
                                ".ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Toast.makeText(Podcast28751.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                String fileUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra" +
                        ".FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && Podcast28751.this.playlist != null) {
                    Podcast28751.this.playlist.indexOfUrl(fileUri);
                }
            }

        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED redraws rows,
     * POSITION_CHANGED moves the seek bar and time label when the seek bar exists, and ERROR shows
     * its message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast28751.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATE");
                intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast28751.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast28751.this.progressSeekBar != null) {
                    int position =
                            intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3" +
                                    ".extra.SEEK_POSITION", 0);
                    Podcast28751.this.progressSeekBar.setProgress(position);
                    Podcast28751.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED".equals(action)
                    && "net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3" +
                        ".extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast28751.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Runs off the main thread and returns true when any cache entry changed, which
         * onPostExecute turns into a redraw; without a playlist or cache service it returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = Podcast28751.this.playlist;
            AudioCacheService cacheService = Podcast28751.this.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean storageReady = StorageUtils.isStorageAvailable();
                boolean downloadNow = StorageUtils.isAutoDownloadEnabled();
                // With the player bound it also sets the current row to PLAYING, STREAMING or
                // PAUSED and turns PLAYING or STREAMING on every other row into STOPPED.
                if (Podcast28751.this.audioService != null) {
                    boolean isCurrentPlaylist = Podcast28751.this.playlist.isSamePlaylist(Podcast28751.this.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // item, so isSameAs below never marks any row of this list as current.
                    AudioItem currentItem = isCurrentPlaylist ? Podcast28751.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Podcast28751.this.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so startCacheSync and onStop can
                    // stop a long pass between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = Podcast28751.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // keepAlive entries whose file is gone, or whose storage is
                                // unavailable, lose keepAlive. DOWNLOADED entries without it gain
                                // it when the file exists and drop to NONE when not. Example:
                                // storage ready and file present turns a DOWNLOADED entry into a
                                // keepAlive one and counts as a change.
                                if (cacheItem.keepAlive) {
                                    if (!(storageReady && Podcast28751.this.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setKeepAlive(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReady && Podcast28751.this.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setKeepAlive(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries download now when auto-download is on, but only
                                // for remote, non-live items.
                                if (downloadNow && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.url, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheStatus newStatus;
                                if (Podcast28751.this.audioService.isPlaying()) {
                                    if (Podcast28751.this.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // status.
                                    if (!Podcast28751.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }

                                cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only file presence is reconciled, and playback statuses
                    // are left as they are.
                    int count = Podcast28751.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = Podcast28751.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.keepAlive) {
                                    if (storageReady && Podcast28751.this.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setKeepAlive(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && Podcast28751.this.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setKeepAlive(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when an entry changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Podcast28751.this.episodeList != null) {
                RecyclerView.Adapter adapter = Podcast28751.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
