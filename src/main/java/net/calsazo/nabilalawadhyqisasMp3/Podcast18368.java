/*
 * Shows a podcast episode list in a RecyclerView and drives playback, download caching and
 * ringtone setting for it through two bound services and several local broadcasts. onStart binds
 * the audio service, starts and binds the audio cache service, and registers four local broadcast
 * receivers. onStop saves state, cancels the cache sync task, unbinds both services and
 * unregisters the receivers, so the two methods must stay paired. The playlist is built straight
 * from resource arrays or, when expandable, comes from a separate playlist manager service that
 * answers with broadcasts. The service connections, receivers, context menu and background cache
 * sync all share the playlist, audioService and audioCacheService fields.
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

public class Podcast18368 extends AndromoActivity
        implements View.OnClickListener, ListCallbacks.ClickCallback,
        ListCallbacks.ContextMenuCallback, EpisodeAdapter.AdapterCallback,
        EpisodeAdapter.AdapterCacheListener {
    // Preference defaults
    private static boolean downloadsEnabled;

    // Service bindings
    private AudioService audioService;
    /**
     * audioServiceBound turns true in onServiceConnected and false in onServiceDisconnected or
     * onStop. audioBindPending marks a bindService call that has been issued. onStart binds only
     * when both are false, so a repeated onStart cannot bind twice. onStop unbinds when either is
     * true, so a bind still waiting for its connection is released too.
     */
    private boolean audioServiceBound, audioBindPending;
    private ServiceConnection audioConnection;

    private AudioCacheService audioCacheService;
    /**
     * Same bound and pending pair as for the audio service, but for the cache connection. onStop
     * also nulls audioCacheService after unbinding, so a null field there means no live cache
     * service.
     */
    private boolean audioCacheBound, audioCacheBindPending;
    private ServiceConnection audioCacheConnection;
    /**
     * Most recent background pass that reconciles cache entries with the playlist. startCacheSync
     * cancels and replaces it, and onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;

    // Broadcast receiver related
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while its field is null. onStop unregisters it and nulls the field again, so a non-null
     * field means the receiver is currently registered.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // UI
    private View infoDialogView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item kept from onCreateOptionsMenu so that startRefreshProgress and
     * stopRefreshProgress can expand and collapse its action view. It is null before the menu is
     * built and when the refresh action has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a refresh spinner request made before the menu existed, and
     * onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh item stays in
     * the menu. Both are written to the instance state bundle and read back in onCreate.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * True while the track info dialog (id 2) is meant to be visible. It is set in showTrackInfo
     * and cleared by the dialog's OK and cancel handlers. onPrepareDialog fills the dialog only
     * while it is true.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    private boolean autoStartFirst;

    // Track info
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. onSaveInstanceState saves it as GettingTrackInfo, so a
     * fetch in progress counts as showing track info after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Live stream URL that isNotLastBad compares against before metadata is fetched again. It is
     * volatile, so a write from any thread is visible to the reads made on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Fetch task that is running for the info dialog. It is cancelled by the progress dialog's
     * cancel handler and in onDestroy, and cleared in showTrackInfo.
     */
    PlaylistProgressTask infoTask;
    /**
     * Text for the sections of the info dialog. Each is saved and restored through the instance
     * state bundle, and onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle,trackInfoAlbum,trackInfoArtist,trackInfoYear,trackInfoShoutcast,trackInfoDescription;

    // Toolbar and status bar
    int themeColor = -1;
    /**
     * Primary toolbar colour received in onToolbarSwatchReady. A value of -1 never overwrites it.
     */
    private int swatchColor;
    /**
     * Last status text shown in the track title view. It is kept here so onSaveInstanceState can
     * store it and onCreate can show it again.
     */
    private String statusText;

    // Variables for views
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView;

    // Playlist and media index
    private Playlist playlist;
    /**
     * Cleared when the cache connection drops, together with the adapter's cache reference.
     */
    private CacheEntry cacheEntry;
    /**
     * Index from the AutoPlayTrack launch extra, or -1 when there is none. Playback needs both the
     * playlist and the audio service. Whichever of onServiceConnected and bindAdapter first sees
     * both present plays this index and resets it to -1, so it plays at most once per launch.
     */
    private int autoPlayTrack = -1;

    // Playback properties
    private PlayMode playMode;
    /**
     * Sound request remembered across the permission dialog and the write settings screen. Types
     * 1, 2 and 3 map to the ringtone, notification and alarm sounds. A value of -1 in both fields
     * means nothing is pending. Every outcome path resets both fields to -1.
     */
    private int pendingRingtoneType = -1, pendingPosition = -1;

    /**
     * One Toast created lazily by setRepeatMode and then reused, so quick repeated taps update the
     * text of the same toast.
     */
    private Toast toast;

    // Other member variables
    private int layoutFlagsA, layoutFlagsB;
    private boolean retainingInstance;
    private boolean ringtoneEnabled, notificationSoundEnabled, alarmSoundEnabled, contextShareEnabled, optionsShareEnabled;
    private boolean timeVisible;
    /**
     * Static checker shared by every instance and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created during construction, so it posts to the looper of the thread that constructs the
     * activity. showTrackInfo and onPrepareDialog use it to move dialog work into a later message
     * rather than run it inline.
     */
    private final Handler handler = new Handler();
    /**
     * The wrapped runnable flips currentTimeView between visible and invisible on each run, using
     * timeVisible as the toggle. It does nothing until that view has been looked up.
     */
    private Blinker blinker;
    private Runnable progressUpdater;
    /**
     * Screen rotation read from the default display in onCreate. It stays -1 when the display is
     * unavailable.
     */
    private int displayRotation = -1;

    
    /**
     * The constructor sets the defaults and builds both service connections, the blink runnable
     * and the progress runnable. Building them here means each exists before onStart's first
     * bindService call.
     */
    public Podcast18368() {
        toast = null;
        layoutFlagsA = layoutFlagsB = -536870913;
        playMode = PlayMode.STREAM;
        audioServiceBound = audioBindPending = false;
        ringtoneEnabled = notificationSoundEnabled = alarmSoundEnabled = contextShareEnabled = optionsShareEnabled = false;
        timeVisible = false;

        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is this app's LocalBinder, and the service instance is read from its
                // serviceRef. This only works because the service runs in this process.
                LocalBinder binder = (LocalBinder) service;
                audioService = (AudioService) binder.serviceRef.get();
                audioServiceBound = true;

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // If the service has no playlist, or an empty one, this screen's playlist is
                    // handed over and made active.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                    } else {
                        // If the service already holds the same playlist, its instance replaces
                        // the local one and the adapter is pointed at it. The screen and the
                        // service then share one playlist object, current index and state. A
                        // different non-empty playlist in the service is left alone and does not
                        // become active.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);

                            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    startCacheSync();

                    // A pending AutoPlayTrack index wins over autoStartFirst. Both are cleared
                    // after starting, so a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoStartFirst = false;
                    } else if (autoStartFirst) {
                        playTrack(0);
                        autoStartFirst = false;
                    }

                }

                // Rebuilds the options menu so that onPrepareOptionsMenu can decide on the go to
                // current track item now that audioService is set. This runs even when the
                // playlist is still null.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared. audioService keeps its old reference until onDestroy,
                // so null checks on it alone do not detect a dropped connection.
                audioServiceBound = false;
            }
        };

        audioCacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                LocalBinder binder = (LocalBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                audioCacheBound = true;

                // First selects the shared cache file, then merges this podcast's own cache file
                // into it. onStart repeats the same two calls in the same order when the service
                // is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast18368_cache.dat");

                // Marks the service playlist active again once the cache is available, but only
                // when it is this screen's playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setPlaylistActive(true);
                }

                EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    // Gives the adapter the live cache service so each row can show its download
                    // or playback status. The sync that follows reconciles those entries with the
                    // playlist.
                    adapter.setCache(audioCacheService);
                }

                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                audioCacheBound = false;
                // Drops the cache references so that no row reads from a service that has
                // disconnected.
                cacheEntry = null;

                EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setCache((CacheEntry) null);
                }
            }
        };

        // The blinker's runnable shows the time view when timeVisible is true and hides it
        // otherwise, then inverts the flag. Consecutive runs therefore alternate between the two
        // states.
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });

        // Polls the audio service position, pushes it into the seek bar and the time text, and
        // reposts itself after 1000 ms while audio is playing. Once playback stops the chain ends,
        // and something must post it again to restart it. A position of -1 means no position. The
        // seek bar still receives -1 and the time text reads 0:00.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();

                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Opens the episode screen for the tapped row once any interstitial ad has been handled. The
     * playlist travels through the playlist manager's static current playlist slot rather than
     * inside the intent, and only the index goes in as TRACK_INDEX. FLAG_ACTIVITY_CLEAR_TOP brings
     * back an existing episode activity in the task instead of stacking a second one. Negative
     * positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast18368_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast18368_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new DeferredLaunch(this, intent));
    }

    /**
     * Builds the menu for one row. The group id names the action and the item id carries the row
     * position, and onContextItemSelected reads both back. Remote items not yet on disk get
     * download, cancel and stream entries based on their cache status. Other items get play, pause
     * and stop entries based on playlist.playbackState. While the cache service is unbound, only
     * the share entry can be added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        CacheItem.CacheStatus status;
        AudioItem item;
        boolean isCurrent;

        if ((playlist == null) || (!playlist.isValidIndex(position)))
            return;

        item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            // Applies to an item that is remote, is not a local file and has no cached file for
            // its URL.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasFile(item.url)) {
                if (downloadsEnabled) {
                    status = audioCacheService.getStatus(item.url);
                    // Download is offered only when the item is not queued, downloading,
                    // downloaded or playing. For example, a STOPPED item gets both download
                    // entries. A STREAMING item gets plain download but not download and play,
                    // because of the check below.
                    boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;

                    if (canDownload) {
                        if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only while a download is actually running for this URL.
                if (audioCacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                status = audioCacheService.getStatus(item.url);

                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING;

                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // A row is current only when the service holds this same playlist and that row is
                // the playlist's current track. A matching index in another playlist does not
                // count.
                isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position);

                if (isCurrent && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }

                // Stop needs the current row to be playing or paused. Rewind for the current row
                // needs a player position above 0. For any other row, rewind needs a stored cache
                // index above 0, which is the resume point that playTrack sends as SEEK_TO.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getCacheIndex(item.url) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(position);

                // Uses the state copied into the playlist by syncPlaylistWithService rather than
                // asking the service directly.
                AudioService.PlaybackState playbackState = playlist.playbackState;

                // Play is offered for every row except the current one while it is Playing. Pause
                // is offered for the current row while it is Playing or Preparing. Stop is offered
                // for the current row unless it is Stopped.
                if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (isCurrent) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getCacheIndex(item.url) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete appears only when a cached file exists for the item's URL.
                if (item != null && audioCacheService.hasFile(item.url)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added regardless of cache state whenever contextShareEnabled is set. It uses
        // group 4, which onContextItemSelected turns into a text share.
        if (contextShareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18368_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, with the key "material", whether this activity's parent
        // screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Brings the given playlist into line with what the audio service is playing, then installs it
     * in the service with player type 2. When the service holds another instance of the same
     * playlist, the current index is carried over. The service's own index is used if its item
     * matches the service's current item. Otherwise the given playlist is searched, first by item
     * and then by URL. For example, a service index of 4 whose item is no longer current, with the
     * current item found at position 6, gives index 6. A different playlist makes it return
     * without installing anything.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        AudioItem currentTrack;
        int index;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.ensureInitialized();

            if (!servicePlaylist.sameInstance(this.playlist)) {
                // Update the passed-in playlist with the current track position,
                // and then replace the old instance with the updated one.
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }

                index = servicePlaylist.getCurrentIndex();

                // An index of -1, or a service list whose item at the index is not the item being
                // played, triggers a fresh lookup in the given playlist. With no current item in
                // the service, the index becomes -1 and is left unset.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null) {
                        index = playlist.indexOf(currentTrack);

                        if (index == -1) {
                            index = playlist.indexOfUrl(currentTrack.url);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }

            // Copies the service's playback state so that the context menu reflects real playback.
            // This happens even when both references point to the same instance.
            playlist.playbackState = audioService.getPlaybackState();
        }

        // Installs the playlist even when the service had none. This is also how a first playlist
        // reaches a freshly bound service from the broadcast path.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
    }

    /**
     * Makes index the current track, hands the playlist to the service and starts it with a play
     * intent. The intent carries TRACK_INDEX and, when the cache holds a resume position for that
     * URL, SEEK_TO. Nothing starts if the adapter is missing, the adapter has no item at that
     * index, or audioService is null, although the current index has already been set by then.
     * When the connection flag is down, the same intent is also used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item;
        int seekTo;

        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", index);

            if (audioCacheService != null) {
                // A stored index of 0 is still sent. Only a negative value, meaning no entry,
                // leaves SEEK_TO out, so after a rewind the track explicitly starts from 0.
                if ((seekTo = audioCacheService.getCacheIndex(item.url)) >= 0) {
                    playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekTo);
                }
            }

            startService(playIntent);

            // Forces setStatusText to look up the title view again the next time it runs.
            trackTitleView = null;

            if (!audioServiceBound) {
                audioBindPending = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void startCacheSync() {
        // An earlier task is cancelled, so that onStop, which cancels the newest, stops them all.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();

        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * True when the service holds this playlist, judged by isSamePlaylist rather than by instance,
     * whether or not audio is actually playing. AudioServiceReceiver ignores every broadcast while
     * this is false.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 (M) onward, changing system settings such as the default ringtone needs a
     * separate user grant, which Settings.System.canWrite reports. Earlier releases need no such
     * grant, so the method returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Makes sure WRITE_EXTERNAL_STORAGE is held before a sound is set. The type also serves as the
     * permission request code, so onRequestPermissionsResult can map codes 1, 2 and 3 back to
     * ringtone, notification and alarm. When the system asks for a rationale, a confirm dialog
     * comes first. Its OK sends the request, while its cancel button or dismissing it clears the
     * pending fields. With the permission already held, the sound is set at once and the pending
     * fields are cleared.
     */
    private void requestRingtoneWithPermission(final int type, final int position) {
        pendingRingtoneType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Podcast18368.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
        } else {
            // Types outside 1 to 3 fall through without setting anything, but the pending fields
            // are still cleared below.
            switch (type) {
                case 1: {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRingtoneType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Remembers the request, then uses a confirm dialog to open the system screen where the user
     * lets this package modify system settings, with request code 50. onActivityResult picks the
     * request up again from the pending fields, so they must survive until then. Declining clears
     * them.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.calsazo.nabilalawadhyqisasMp3"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing maxAge in
     * milliseconds as MAX_AGE_MILLISECS. onCreate passes 86,400,000 ms (24 hours), or 0 when track
     * info was showing. The outcome returns through the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcasts that PlaylistManagerReceiver is registered for.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent managerIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.action.LOAD", null,
                this, Podcast18368_PlaylistManager.class);

        managerIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", "Podcast18368_playlist.json");
        managerIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(managerIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is read again with canWriteSettings rather than taken from resultCode. If it
        // was given and a request is pending, the flow moves on to the storage permission step.
        // Otherwise the pending request is dropped. Super is called for every request code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingPosition != -1) {
                    requestRingtoneWithPermission(pendingRingtoneType, pendingPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handle state messages
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so the service is compared with the old
                // playlist. It is true when the service has no playlist or holds the same one as
                // this screen did.
                boolean needsSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder _playbackOrder = getPlaybackOrder();

                Playlist newPlaylist = Podcast18368_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = _playbackOrder;

                    syncPlaylistWithService(playlist);
                    bindAdapter();
                    savePlaylistState();

                    // Installs the new playlist again in that case. This covers a return from
                    // syncPlaylistWithService before installing, which happens when the service's
                    // playlist is not judged the same as the new one.
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                return;
            } else if("net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } else if("net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder _playbackOrder = getPlaybackOrder();

                Playlist newPlaylist = Podcast18368_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = _playbackOrder;

                    syncPlaylistWithService(playlist);
                    bindAdapter();

                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshProgress();
                return;
            } else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is turned into a PlaylistStatus with valueOf, so a name that is
                // not one of its constants throws IllegalArgumentException. Only ERROR_EXPANDING
                // acts, by stopping the refresh spinner. Any other status is ignored.
                String statusText = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    // Handle state messages
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUrl(fromUri);
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUrl(fromUri) != -1) {
                        Toast.makeText(Podcast18368.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");

                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast18368_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast18368.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_SET".equals(action)){
            } else if ("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder _playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;

        if (_playbackOrder == null) {
            if (playlist != null) {
                _playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                _playbackOrder = audioService.getPlaybackOrder();
            } else {
                _playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return _playbackOrder;
    }

    // Handle service state messages
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATE");
                intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }

            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the disk and with the audio service off the
     * UI thread, and returns whether anything changed so that onPostExecute redraws the list once.
     * The loops check isCancelled before each item, so cancel(true) stops a pass between items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            // Copied into a local so that onStop setting the field to null cannot take effect
            // halfway through a pass. The playlist and audioService fields are still read
            // directly.
            final AudioCacheService audioCacheService = Podcast18368.this.audioCacheService;
            boolean changed = false;
            int count;

            if (playlist != null && audioCacheService != null) {
                // Both settings are read once per pass, so a change made during a pass takes
                // effect on the next one.
                boolean saveDownloads = StorageUtils.isStorageAvailable();
                boolean resumeQueuedDownloads = StorageUtils.isAutoDownloadEnabled();
                int trackCacheIndex;
                AudioItem audioItemCurrent, audioItem;

                // With the audio service present, the loop also reconciles playing, streaming and
                // paused states against the service's current item. The branch without the service
                // only checks files.
                if (audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    CacheItem cacheItem;
                    CacheItem.CacheStatus status;
                    String trackUri;
                    boolean statusMatchesCurrent;
                    boolean deleteFile;

                    if (isPlaying) {
                        audioItemCurrent = audioService.getCurrentItem();
                    } else {
                        audioItemCurrent = AudioItem.empty();
                    }

                    for (count = playlist.size(), trackCacheIndex = 0; trackCacheIndex < count && !isCancelled(); trackCacheIndex++) {
                        audioItem = playlist.getItem(trackCacheIndex);

                        if (audioItem != null) {
                            trackUri = audioItem.url;
                            statusMatchesCurrent = audioItem.isSameAs(audioItemCurrent);

                            if (audioCacheService.isInCache(trackUri)) {
                                cacheItem = audioCacheService.getItem(trackUri);

                                boolean deleteKeepAlives = saveDownloads;

                                // A keep-alive entry stays only while downloads are kept
                                // (isStorageAvailable) and its file still exists on disk. In
                                // every other case the flag is cleared. Despite its name,
                                // deleteFile is true exactly when the cached file exists.
                                if (cacheItem.keepAlive) {
                                    if (deleteKeepAlives) {
                                        deleteFile = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    } else {
                                        deleteFile = false;
                                    }

                                    if (!deleteFile) {
                                        audioCacheService.setKeepAlive(trackUri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (deleteKeepAlives) {
                                        deleteFile = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    } else {
                                        deleteFile = false;
                                    }

                                    if (deleteFile) {
                                        audioCacheService.setKeepAlive(trackUri, true);
                                    } else {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }

                                status = cacheItem.status;

                                // Queued downloads restart only when auto-download is enabled and
                                // the item is a remote, non-live file. A row left PLAYING or
                                // STREAMING becomes STOPPED when the service holds another
                                // playlist or has moved to another item. For example, after the
                                // service moves from row 3 to row 4, row 3 still says PLAYING, so
                                // it becomes STOPPED here and row 4 is marked below.
                                if (resumeQueuedDownloads && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.url, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlaying || !statusMatchesCurrent)) {
                                    audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current row then takes its status from the live
                            // player: STREAMING or PLAYING while audio plays, PAUSED while paused.
                            // Any other player state leaves the entry as it is.
                            if (isPlaying && statusMatchesCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, the same keep-alive and DOWNLOADED checks run.
                    // Queued downloads are not resumed and no playing state is touched, because
                    // there is no current item to compare with.
                    for (count = playlist.size(), trackCacheIndex = 0; trackCacheIndex < count && !isCancelled(); trackCacheIndex++) {
                        audioItem = playlist.getItem(trackCacheIndex);

                        if (audioItem != null) {
                            boolean deleteFile;

                            if (audioCacheService.isInCache(audioItem.url)) {
                                CacheItem cacheItem = audioCacheService.getItem(audioItem.url);

                                if (cacheItem.keepAlive) {
                                    if (!saveDownloads) {
                                        audioCacheService.setKeepAlive(audioItem.url, false);
                                        changed = true;
                                    } else {
                                        deleteFile = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (!deleteFile) {
                                            audioCacheService.setKeepAlive(audioItem.url, false);
                                            changed = true;
                                        }
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (!saveDownloads) {
                                        audioCacheService.setStatus(audioItem.url, CacheItem.CacheStatus.NONE);
                                        changed = true;
                                    } else {
                                        deleteFile = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (!deleteFile) {
                                            audioCacheService.setStatus(audioItem.url, CacheItem.CacheStatus.NONE);
                                            changed = true;
                                        } else {
                                            audioCacheService.setKeepAlive(audioItem.url, true);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                if (audioCacheService != null) {
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if (isCancelled()) {
                return;
            }

            // The list is redrawn only when the pass reported a change and the list view still
            // exists.
            if (changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Lowercases the type name, which gives "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds the share text from an item's title and, in brackets, the album, artist and date that
     * are present, followed by a space and the URL. For example, title "Ep 1", artist "Host", no
     * album and a year that parses to a date give "Ep 1 (Host, <date>) <url>" inside the
     * listening_to string. Without a title only the URL is used. A null item leaves the title
     * empty.
     */
    private String describeTrack(AudioItem trackInfoItem) {
        String title = "";

        if (trackInfoItem != null) {
            if (trackInfoItem.title != null && trackInfoItem.title.length() > 0) {
                title = trackInfoItem.title;

                String album, artist, year;
                boolean hasAlbum, hasArtist, hasYear;
                Date date;

                album = trackInfoItem.album;
                artist = trackInfoItem.artist;
                year = trackInfoItem.year;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            date = DateParser.parse(year);
                            // The year text goes through DateParser, and the date is formatted as
                            // an abbreviated date for the current locale.
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }

                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                            date = DateParser.parse(year);
                            title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }

                title += trackInfoItem.url;
            } else {
                if (trackInfoItem.url != null && trackInfoItem.url.length() > 0) {
                    title = trackInfoItem.url;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    // Handle player control buttons
    @Override
    public void onClick(View view) {
        // Handles the player buttons. Play hands the playlist to the service and starts it at the
        // playlist's current index, or at 0 without a playlist. Pause and stop only send the
        // service action. Previous and next go to the service when it holds this playlist.
        // Otherwise they just move the playlist's current index and redraw the list, without
        // starting playback.
        if (view == null) {
            return;
        }

        final int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                // Create intent for service
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                // Create intent for service with the next track action
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AddMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.PlaybackOrder _playbackOrder = getPlaybackOrder();

            if (_playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                _playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                _playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }

        } else if (viewId == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast text.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String s;
            switch (repeatMode) {
                case OFF:
                    s = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, s);
                    break;
                case ONE_TRACK:
                    s = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, s);
                    break;
                case ALL_TRACKS:
                    s = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, s);
                    break;
            }
        }
    }

    /**
     * Checks each requirement before starting SetRingtoneService: external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream, and a phone radio exists
     * when a ringtone is being set. Each failure shows a toast and stops. For example, a
     * pendingPosition of -1 fails the index check and shows the could not get selected item toast.
     * The service receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int listPosition, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Podcast18368.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Podcast18368.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(listPosition)) item = playlist.getItem(listPosition);

        if (item == null) {
            Toast.makeText(Podcast18368.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(Podcast18368.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Podcast18368.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Create intent for service
        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value. setAsRingtone only passes those three constants.
     */
    private String getRingtoneTypeName(int type) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Reverses the encoding from onCreateItemContextMenu: the item id is the row position and
        // the group id is the action. An item id of -1 and any unknown group go to the superclass.
        // Every handled group returns true, even when nothing could be done.
        int listPosition = menuItem.getItemId();
        if (listPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean restartList = false;
        int groupId = menuItem.getGroupId();

        switch (groupId) {
            case 14:
            case 15: {
                // Streaming (14) and playing (15) take the same path. playTrack picks up a cached
                // resume index by itself when one exists.
                playTrack(listPosition);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause (16) and stop (17) act only when the row is the service's current track.
            // Choosing them for any other row does nothing.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent;

                    if (!isPlaying || !playlist.isCurrent(listPosition)) {
                        isCurrent = false;
                    } else {
                        isCurrent = true;
                    }

                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent;

                    if (!isPlaying || !playlist.isCurrent(listPosition)) {
                        isCurrent = false;
                    } else {
                        isCurrent = true;
                    }

                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            // For the current track, this seeks the player to 0 and clears the cached resume
            // index. For any other row only the resume index is set to 0, so its next play starts
            // at 0, because playTrack sends SEEK_TO taken from that index. The list is redrawn
            // when either change was made.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent;

                    if (!isPlaying || !playlist.isCurrent(listPosition)) {
                        isCurrent = false;
                    } else {
                        isCurrent = true;
                    }

                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setIndex(playlist.getItemUrl(listPosition), 0);
                        }

                        restartList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setIndex(playlist.getItemUrl(listPosition), 0);
                        restartList = true;
                    }

                    if (restartList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Download and play: builds a PendingIntent that plays this row, then starts the
            // download with it. The download goes straight to the bound cache service, or through
            // a DOWNLOAD intent when the service is unbound. The request code comes from
            // RequestCodeGenerator so that pending intents for different rows stay distinct.
            // Remote live streams are never downloaded.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(listPosition);

                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, listPosition, item.title, requestCode);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.url, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", item.url);
                                cacheIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Podcast18368.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                }
                break;
            }

            // Plain download with AUTOPLAY false, sent either directly or as a start intent,
            // depending on whether the cache service is bound.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(listPosition);

                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.url, false);
                        } else {
                            Intent cacheIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", item.url);
                            cacheIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }

                }
                break;
            }

            // Cancel needs a bound cache service. There is no intent fallback for it.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(listPosition);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            }

            // Delete sends the URL directly or as a DELETE intent. The DELETED broadcast that
            // PlaylistManager's sibling receiver handles then shows the toast.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(listPosition);

                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.url);
                        } else {
                            Intent cacheIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", item.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Stores the item and shows dialog 3. onPrepareDialog then starts the matching info
            // fetch, and showTrackInfo later swaps that dialog for dialog 2.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(listPosition);

                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            }

            // Setting a sound takes up to three steps: the write settings grant (the screen with
            // request code 50), then the storage permission, then setAsRingtone. Groups 2 and 3
            // follow the same path for notification and alarm sounds.
            case 1: {
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, listPosition);
                    } else {
                        requestRingtoneWithPermission(1, listPosition);
                    }
                }
                break;
            }

            case 2: {
                if (notificationSoundEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, listPosition);
                    } else {
                        requestRingtoneWithPermission(2, listPosition);
                    }
                }
                break;
            }

            case 3: {
                if (alarmSoundEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, listPosition);
                    } else {
                        requestRingtoneWithPermission(3, listPosition);
                    }
                }
                break;
            }

            // Shares a text built by describeTrack. It falls back to the activity name when that
            // text is empty, and shows a toast when there is no playlist or item.
            case 4: {
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    AudioItem item;
                    String message;

                    if (playlist != null) {
                        item = playlist.getItem(listPosition);

                        if (item != null) {
                            message = describeTrack(item);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ActivityHelper.getActivityName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Podcast18368.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast18368.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    // Create
    // ------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list and restores the track info and refresh state from the saved bundle. It
        // reads AutoPlayTrack only on a fresh launch, so recreating the activity after rotation
        // does not start playback again. The playlist then comes from one of three sources: a
        // manager that is already loading or expanding, a load of the saved file when the playlist
        // is expandable, or a direct build from the resource arrays.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18368_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Intent intent;

        if (themeColor == -1 ) {
            themeColor = ActivityHelper.getActivityIndex(this);
        }

        // Restore preferences
        // ------------------------------------------------------------------------------
        boolean alreadyShowingTrackInfo = false;

        if (savedInstanceState != null) {
            alreadyShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = alreadyShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored fetch item counts as showing track info, so a fetch that was interrupted
            // by recreation also forces a load with maxAge 0 below.
            alreadyShowingTrackInfo = showingTrackInfo || (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();

        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartFirst = false;

        // When the manager is already busy, no second load is sent. Its broadcast will still
        // arrive once onStart registers the receiver. The spinner starts only for an expand.
        if (Podcast18368_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18368_track_types, R.array.Podcast18368_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast18368_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18368_track_types, R.array.Podcast18368_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;

                // Sends 0 instead of 86,400,000 ms (1000 × 60 × 60 × 24) when track info is or was
                // showing.
                if (showingTrackInfo || alreadyShowingTrackInfo) {
                    maxAge = 0;
                } else {
                    // 24 hours
                    maxAge = 1000 * 60 * 60 * 24;
                }

                requestPlaylistLoad(maxAge);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays. It uses the same id string and episode activity name as expandPlaylist,
                // and no manager is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast18368/podcast_playlist_1";
                builder = builder.fromResources(this,
                        R.array.Podcast18368_track_files,
                        R.array.Podcast18368_track_titles,
                        R.array.Podcast18368_track_descriptions,
                        R.array.Podcast18368_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.playbackOrder = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "net.calsazo.nabilalawadhyqisasMp3.Podcast18368_Episode";
                playlist = builder.build();
                bindAdapter();
            }
        }

        // Set up audio system - this lets the user adjust the volume that
        // controls regular media with the volume keys even when the player is not active.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner ads or content ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content banner is loaded here and again in onDelayedAdLoad.
        AdHelper.loadBanner(this, contentAdLayout);

        // Setup detector for screen rotation changes
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // Rotation is recorded only when the window manager returns a display.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info. Its view is inflated once and kept in infoDialogView, and
        // onPrepareDialog fills it each time it is shown. OK or cancel clears showingTrackInfo.
        // Dialog 3 is an indeterminate progress dialog shown while info is fetched. Cancelling it
        // cancels infoTask, drops the item and removes the dialog so it is rebuilt next time, but
        // only while a task exists.
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                infoDialogView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned as an action with its icon when enabled and removed otherwise. The
        // refresh item is kept only when needRefreshAction is set, and a spinner requested before
        // the menu existed starts now. The base class receives true as its third argument.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem item;

        // Hide the share option if not configured
        if (optionsShareEnabled) {
            item = menu.findItem(R.id.share);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }

    // Destroy
    // -------
    @Override
    public void onDestroy() {
        // Cancels any info fetch and drops the item and service references before the base
        // teardown. The unbinding itself already happened in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Applies the mode to the service and to the playlist, then stores the enum name under
     * REPEAT_MODE in the SoundBoardActivity preferences file. It uses commit, which writes
     * synchronously. A non-empty status is shown in the shared toast, while the options menu path
     * passes null and shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("net.calsazo.nabilalawadhyqisasMp3.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            if (status != null && status.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(status);
                    toast.show();
                }
            }
        }
    }

    // Options menus
    // -------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the scroll position and expands again. Go to current track opens the
        // episode screen only when the service holds this playlist and has a current index, and
        // shows a toast otherwise. Repeat items need a playlist. Items left not done go to the
        // superclass.
        Intent intent;
        boolean done = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                done = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                boolean isPlaying = false;
                int index = -1;

                if (playlist != null && audioService != null) {
                    isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    index = playlist.getCurrentIndex();
                }

                if (isPlaying && index != -1) {
                    intent = new Intent(this, Podcast18368_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // Avoid duplicates in back stack
                    intent.putExtra("TRACK_INDEX", index);

                    Podcast18368_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                done = true;
                break;

            case R.id.shuffle_mode_off:
                Playlist.PlaybackOrder _playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                _playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.share:
                String message = "";

                // Share text is chosen in order of preference: the service's now-playing text,
                // unless it equals the no_track string, followed by the current URL; then
                // describeTrack of the playlist's current item; then the activity name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityHelper.getActivityName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
                done = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                done = true;
                break;
        }

        return done || super.onOptionsItemSelected(item);
    }

    // Pause
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause, so restoreListPosition
        // finds them after any stop or recreation.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled each time it is shown. Every optional section (artist, album, year,
        // stream statistics, description) shows its heading, divider and text only when its string
        // is non-empty, and is GONE otherwise. The title falls back to the track_has_no_title
        // string. Dialog 3 starts the fetch whose result reaches showTrackInfo.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (infoDialogView != null) {
                        TextView textView;
                        View headingView, lineView;
                        final ScrollView scrollView;

                        textView = (TextView) infoDialogView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        headingView = infoDialogView.findViewById(R.id.artist_heading);
                        lineView = infoDialogView.findViewById(R.id.artist_line);
                        textView = (TextView) infoDialogView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = infoDialogView.findViewById(R.id.album_heading);
                        lineView = infoDialogView.findViewById(R.id.album_line);
                        textView = (TextView) infoDialogView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = infoDialogView.findViewById(R.id.year_heading);
                        lineView = infoDialogView.findViewById(R.id.year_line);
                        textView = (TextView) infoDialogView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = infoDialogView.findViewById(R.id.shoutcast_heading);
                        lineView = infoDialogView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = infoDialogView.findViewById(R.id.description_heading);
                        lineView = infoDialogView.findViewById(R.id.description_line);
                        textView = (TextView) infoDialogView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The scroll is posted so that it runs after the dialog has laid
                                // out the new description. Restoring it immediately would find
                                // nothing to scroll yet.
                                scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

                case 3:
                    // A live stream has its metadata fetched with RingtoneDownloadTask unless its
                    // URL equals lastBadHtml, in which case empty metadata is shown at once. Other
                    // items use AssetInfoTask on the bundled asset or HtmlDownloadTask on the URL.
                    // Each callback receives this activity and the item.
                    final AudioItem localTrackInfoItem = trackInfoItem;

                    if (localTrackInfoItem != null) {
                        if (localTrackInfoItem.type.isLiveStream()) {
                            if (isNotLastBad(localTrackInfoItem.url)) {
                                trackInfoItem = localTrackInfoItem;

                                RingtoneDownloadTask downloadTask = new RingtoneDownloadTask(
                                        new DownloadCallback(this, localTrackInfoItem));
                                infoTask = downloadTask;
                                downloadTask.execute(localTrackInfoItem.url);
                            } else {
                                showTrackInfo(localTrackInfoItem, MetadataInfo.empty());
                            }
                        } else {
                            trackInfoItem = localTrackInfoItem;
                            OnTaskCompleted listener;

                            listener = new InfoReceiver(this, localTrackInfoItem);

                            if (localTrackInfoItem.isAsset()) {
                                AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                                infoTask = assetInfoTask;

                                try {
                                    String assetFileName;

                                    String uri = localTrackInfoItem.url;
                                    String folder = playlist.folder;

                                    // The asset path gets the playlist folder as a prefix when one
                                    // is set. For example, folder "audio" and url "a.mp3" give
                                    // "audio/a.mp3".
                                    if (folder == null || "".equals(folder)) {
                                        assetFileName = uri;
                                    } else {
                                        assetFileName = folder + "/" + uri;
                                    }

                                    AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                                    assetInfoTask.execute(afd);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    infoTask = null;
                                    trackInfoItem = null;

                                    // The info dialog with the title and description replaces
                                    // dialog 3. It is posted, not shown directly, so it runs
                                    // after onPrepareDialog has returned.
                                    if (handler != null) {
                                        handler.post(new DialogRunnable(this, localTrackInfoItem));
                                    }
                                }
                            } else {
                                HtmlDownloadTask htmlDownloadTask = new HtmlDownloadTask(listener);
                                infoTask = htmlDownloadTask;
                                htmlDownloadTask.execute(localTrackInfoItem.url);
                            }
                        }
                    } else {
                        // With no item to fetch, a failure toast is posted instead, and the
                        // progress dialog is left to its own cancel handling.
                        if (handler != null) {
                            handler.post(new ToastFailureRunnable(this));
                        }
                    }

                    break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows go to current track only when the service holds this playlist and it has a current
        // index. This is the same test the menu action applies before opening the episode screen.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);

        if (menuItem != null) {
            boolean isPlaying;
            int index;

            if (playlist != null && audioService != null) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                index = playlist.getCurrentIndex();
            } else {
                isPlaying = false;
                index = -1;
            }

            menuItem.setVisible(isPlaying && index != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestRingtoneWithPermission and are mapped back to
        // RingtoneManager types. A denial sets nothing. The pending fields are cleared after every
        // result, including codes handled by the superclass.
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, requestCode == 1 ? RingtoneManager.TYPE_RINGTONE : requestCode == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    // Restart
    @Override
    protected void onRestart()
    {
        // For an expandable playlist, returning to the screen refreshes it. It expands again when
        // the manager reports EXPANDED, and reloads the saved file with a 24 hour (86,400,000 ms)
        // limit when it reports SAVED. Any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Podcast18368_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // 24 hours
                requestPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }

    // Restore instance state
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Resume
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause sets the flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save instance state
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call super first
        super.onSaveInstanceState(savedInstanceState);

        // Save variables
        if (trackInfoItem != null) {
            // Writes the keys that onCreate reads back. GettingTrackInfo is written only while a
            // fetch item exists. The scroll offset is captured only while the info dialog shows
            // and has a scroll view; otherwise it is left out, and onCreate reads 0.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (infoDialogView != null) {
                View scrollView = infoDialogView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // Start
    @Override
    public void onStart()
    {
        // Play mode is read again from preferences on every start.
        super.onStart();

        // Preferences
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Start and bind service
        if (!audioServiceBound && !audioBindPending) {
            // Binds only, with BIND_AUTO_CREATE, so the audio service is created for this
            // connection. playTrack later starts it with a play intent.
            audioBindPending = true;

            Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);

            // Establish a connection with the service.  We use an explicit
            // class name because we want a specific service implementation that
            // we know will be running in our own process (and thus won't be
            // supporting component replacement by other applications).
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBindPending) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. When it is already bound, the cache file selection and merge are
            // repeated instead, in the same order as in onServiceConnected.
            audioCacheBindPending = true;

            Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast18368_cache.dat");
        }

        if (audioCacheReceiver == null) {
            // Each filter lists exactly the actions its receiver's onReceive tests. Registration
            // goes through the local broadcast manager, so only broadcasts sent inside this app
            // arrive.
            IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // -1 means no colour and keeps the previous swatch.
        if (primaryColor != -1) {
            swatchColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        // Teardown mirrors onStart. The playlist state is saved unless the manager is already
        // saving or expanding, and the sync task is cancelled. The cache is saved while
        // audioCacheService is still set, because unbinding nulls it. The receivers are then
        // unregistered, and the cached view references are dropped so they are looked up again.
        super.onStop();

        // Save playlist state and cache now to be safe, just in case
        if (playlistExpandable && !Podcast18368_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioBindPending) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindPending = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCache((CacheEntry) null);
        }

        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (audioCacheBound || audioCacheBindPending) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindPending = false;
            audioCacheService = null;
        }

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

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage reports MEDIA_MOUNTED, which excludes read-only and
        // removed states.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager still counts as having phone service. Only a device that reports
     * PHONE_TYPE_NONE blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager simpleTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return simpleTelephonyManager == null || simpleTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets the flag that
     * onCreateOptionsMenu checks, so the spinner starts as soon as the menu is built.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a spinner asked for earlier does not start when the menu
     * is built later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Puts a playlist with only its id, source, order, repeat mode and episode activity set into
     * the manager's static slot. It then sends the four resource array ids and the JSON filename
     * with SAVE_AFTER_EXPANDING. The result comes back as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both stop the spinner.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast18368_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast18368/podcast_playlist_1";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "net.calsazo.nabilalawadhyqisasMp3.Podcast18368_Episode";

        Podcast18368_PlaylistManager.setCurrentPlaylist(builder.build());

        managerIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18368_track_files);
        managerIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18368_track_titles);
        managerIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18368_track_descriptions);
        managerIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18368_track_types);

        managerIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", "Podcast18368_playlist.json");
        managerIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        startRefreshProgress();
    }

    private void bindAdapter()
    {
        // Creates the adapter the first time and repoints it at the new playlist afterwards. It
        // attaches the cache only when bound and then restores the scroll position. A pending
        // AutoPlayTrack or autoStartFirst starts playback only if the service is stopped, or
        // paused on another playlist. For example, a service paused on this same playlist is not
        // restarted, but the AutoPlayTrack index is still cleared.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast18368));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean startPlaying;

            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                startPlaying = audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying);

                if (startPlaying) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoStartFirst) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                startPlaying = audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying);

                if (startPlaying) {
                    playTrack(0);
                }
            } else {
                // Returning here skips clearing autoStartFirst, which was not set anyway.
                return;
            }

            autoStartFirst = false;
        }
    }

    private void restoreListPosition()
    {
        // getPreferences uses a file private to this activity. A missing listIndex scrolls to row
        // 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null) {
            // -1 means no row is completely visible, and it is stored as 0. The player state name
            // and current index are stored with it but are not read back by this screen.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The time view is looked up lazily and kept. A missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The text is kept in the field even when no title view exists, so onSaveInstanceState can
     * still store it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on which: BUTTON_POSITIVE for OK
     * and any other value for cancel. The back key or a tap outside the dialog calls the cancel
     * listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okClick, DialogInterface.OnCancelListener cancel) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okClick)
                .setNegativeButton(android.R.string.cancel, okClick)
                .setOnCancelListener(cancel)
                .create();
        dialog.show();
    }

    /**
     * Takes the fetched metadata, or MetadataInfo.empty(), and clears the fetch state at once. It
     * posts the UI work to handler. The runnable removes the progress dialog and sets the dialog
     * texts, then shows dialog 2. Album, artist and year are blanked, so only the title, stream
     * statistics and description sections can appear.
     */
    void showTrackInfo(final AudioItem item, final MetadataInfo info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastDescription;

                    removeDialog(3);

                    if (info != null && info != MetadataInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // When the stream reports a song title, it is placed below the item title
                        // after a blank line, for example "Show\n\nSong". Otherwise only the item
                        // title is used.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

                        // A non-zero status reads as online. The other lines format the current
                        // and unique listener counts, peak, maximum and bitrate with their string
                        // resources, one per line.
                        shoutcastDescription =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + lineSeparator
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastDescription = "";
                    }

                    trackInfoShoutcast = shoutcastDescription;
                    trackInfoAlbum = trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastBad(item.url);
                }
            });
        }
    }

    private boolean isNotLastBad(String html) {
        // True for a non-null URL that differs from lastBadHtml. While lastBadHtml is null, every
        // non-null URL passes.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The playlist is placed in the manager's static slot before SAVE is sent, because the intent
     * carries only the filename.
     */
    private void savePlaylistState() {
        Intent managerIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.action.SAVE", null,
                this, Podcast18368_PlaylistManager.class);

        managerIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", "Podcast18368_playlist.json");

        Podcast18368_PlaylistManager.setCurrentPlaylist(playlist);

        startService(managerIntent);
    }

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String message, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, position, message);
        // Flags of 0 mean an existing PendingIntent with the same request code and an equal intent
        // would be returned. Callers pass a fresh code from RequestCodeGenerator.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the play intent that the download hands back to AudioService. It identifies the
     * playlist by id and by the manager's action prefix rather than carrying the playlist itself.
     * It also embeds a PendingIntent for the manager's load intent on the same JSON file, under
     * its own request code.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int position, String message) {
        Intent playIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, context, AudioService.class);

        playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", position);
        playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast18368_PlaylistManager.getActionPrefix());

        if (message != null && !message.isEmpty()) {
            playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TITLE", message);
        }

        Intent intent = Podcast18368_PlaylistManager.newLoadIntent(context,
                "Podcast18368_playlist.json");

        int requestCode = RequestCodeGenerator.next();
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);

        playIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return playIntent;
    }

}
