/*
 * Shows one podcast episode from a playlist, with play and pause buttons, a seek bar, status text
 * and menus for downloading the episode to the cache, streaming it or deleting it. onStart takes
 * the playlist from Podcast18367_PlaylistManager and picks the track from the retained index or
 * the TRACK_INDEX extra. It then binds to AudioService and AudioCacheService and registers three
 * local broadcast receivers, and onStop undoes each of those steps. Playback requests go to
 * AudioService as start-service intents, while downloads and deletions call the bound cache
 * service directly or fall back to an intent. The service callbacks and receivers share the fields
 * playlist, trackIndex, audioService and audioCacheService, and they act on an event only when it
 * concerns the track on screen.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import net.calsazo.nabilalawadhyqisasMp3.AudioService.PlaybackState;
import net.calsazo.nabilalawadhyqisasMp3.CacheItem.CacheStatus;

public class Podcast18367_Episode extends AndromoActivity {
    /**
     * Static, so one checker is shared by every instance; it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Static flag that gates the Download, Cancel and Delete entries in onPrepareOptionsMenu and
     * the two download entries of the context menu; while false those options stay hidden.
     */
    private static boolean downloadEnabled;
    /**
     * Stays -1 until onCreate looks it up through ActivityHelper; showTrack passes it back to
     * ActivityHelper to build a screen name.
     */
    int analyticsId = -1;
    /**
     * Index of the track on screen, or -1 before any track is shown. Only showTrack (after
     * checking the item exists) and the saved-state restore in onCreate set it. Most checks
     * compare it with audioService.trackIndex to decide whether a service event belongs to this
     * screen.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Shared with the audio service: the connection callback may swap it for the service's own
     * instance when both hold the same playlist.
     */
    private Playlist playlist;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView timeCurrent;
    private TextView timeTotal;
    /**
     * Mode used by the play button and the Play context entry. onStart overwrites it from
     * PodcastPreferences every time, so a preference change applies on the next start.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Created with the activity on the main thread, so the delayed status refresh posted after a
     * deletion runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The four menu item references stay null until onCreateOptionsMenu runs, which is why every
     * visibility updater checks them for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * audioServiceBinding is set when bindService is called and serviceConnected when the callback
     * arrives. onStop unbinds if either is set, so a bind still pending at stop time is also
     * released.
     */
    private boolean serviceConnected;
    private boolean audioServiceBinding;
    /**
     * Same pairing as the audio flags, for the cache service: cacheStarting marks the bind request
     * and cacheBound marks the completed connection.
     */
    private boolean cacheStarting;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is non-null exactly while it is registered. onStart only registers a null one,
     * and onStop unregisters and clears it, which keeps a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    // Color of the title bar
    private int toolbarColor;
    // Color of the player controls' icons and text
    private int textColor = 0xDFFFFFFF;
    /**
     * The listeners are kept as fields so updatePlaybackButtons can swap the same two instances
     * onto buttonsView as the playing state changes.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the one the
     * service already holds: it pushes ours, adopts the service's, or leaves the service alone if
     * it is busy with another playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder reference can yield null; in that case the callback returns early,
            // serviceConnected stays false, and no playlist reconciliation happens.
            audioService = (AudioService) serviceBinder.serviceRef.get();

            if (audioService == null) {
                return;
            }

            serviceConnected = true;
            // updateSeekBar needs audioService, so the seek bar can show real progress only once
            // this point is reached.
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases follow. If the service holds nothing, our playlist is installed. If
                // it holds the same playlist, our reference switches to the service's instance. If
                // it holds a different playlist, ours replaces it only when the service is not
                // preparing, playing or paused.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // No playlist set yet in the service, set ours.
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value this screen sends in every PLAYER_TYPE extra
                    // and requires in STATE_CHANGED broadcasts, so it marks the service playlist
                    // as set by this kind of screen.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Same playlist, update it just in case it changed.
                    playlist = servicePlaylist;
                } else {
                    // Different playlist, replace it unless the service is
                    // preparing for playback, playing or paused.
                    if (!((servicePlaylist.playbackState == PlaybackState.Preparing) ||
                            (servicePlaylist.playbackState == PlaybackState.Playing) ||
                            (servicePlaylist.playbackState == PlaybackState.Paused))) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The menu is rebuilt here because the visibility of "go to current track" depends
                // on audioService, which was null until now.
                supportInvalidateOptionsMenu();

                // If paused on the current track and it matches the track this
                // screen is showing, update the blinking of the time.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.getPlaybackState() == PlaybackState.Paused)) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    if ((currentItem != null) && (currentItem.isSameAs(audioService.getCurrentItem()))) {
                        startBlinking();
                    }
                }
            } else {
                // We have no playlist set yet, get it from the service.
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.playerType == 2)) {
                    String currentClassName = Podcast18367_Episode.this.getClass().getName();

                    // The match is either exact equality with the stored class name or containment
                    // of the stored activity name in this class's name.
                    if (currentClassName.equals(servicePlaylist.activityClassName) || currentClassName.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the connection state is cleared here. audioServiceBinding is left as it was, so
        // onStop still calls unbindService for this connection.
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
            audioService = null;
        }
    };
    /**
     * Connection to AudioCacheService. Once it is connected, the cache files are selected, then
     * the status text, saved seek position and download menu items are refreshed for the track on
     * screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            // cacheBound is set even when the service reference is null, so onStart does not bind
            // again and onStop still unbinds.
            cacheBound = true;

            if (audioCacheService != null) {
                // The shared cache file is selected first and this podcast's cache file is merged
                // into it. onStart repeats the same two calls in the same order when it finds the
                // connection already live.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast18367_cache.dat");

                if (playlist != null) {
                    // Get the track that this screen is showing.
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        updateDownloadStatus(audioItem.url);
                        // When the service is on this very track, its live position is newer than
                        // the cached index, so the saved progress is not restored over it.
                        boolean playlistPlaying = (audioService != null) &&
                                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (audioService.trackIndex == trackIndex);

                        // If the currently shown playlist and track corresponds to
                        // the playlist and track playing then there is no need to
                        // restore the saved progress.
                        if (!playlistPlaying) {
                            restoreSavedProgress(audioItem.url);
                        }
                    }
                    // The download menu entries depend on the cache service, so they are first
                    // computed correctly here.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Each time the Blinker runs this task, the current-time view is made visible or invisible
     * depending on titleVisible, and the flag is flipped. Starting from false, the first run hides
     * the time and the second shows it again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    private boolean titleVisible;
    /**
     * Self-rescheduling progress poller. While the service is playing, it reposts itself on the
     * seek bar every 1000 ms. Once playback is paused or stopped, or seekBar or audioService is
     * null, it stops posting, so the loop ends without an explicit cancel.
     */
    private Runnable seekUpdater = new Runnable() {
        public void run() {
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // Only update the progress on the seek bar if the service and
                    // this activity are playing/paused the same playlist and are
                    // also using the same track index.
                    boolean sameList = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean sameIndex = (audioService.trackIndex == trackIndex);

                    if (sameList && sameIndex) {
                        // Positions are in milliseconds, the same unit as the seek bar's max set
                        // from getDuration. A position of 0 or less is shown as 0 and "0:00"
                        // rather than formatted.
                        int position = audioService.getPosition();

                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Re-establishes everything onStop tore down: the playlist and track, the play mode, both
     * service bindings and the three receivers. broadcastManager must already have been set by
     * onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();

        // A playlist kept from before a stop is reused; only a missing one is fetched from the
        // manager.
        if (playlist == null) {
            playlist = Podcast18367_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // We already have a playlist reference, use the current track index
            // that is set. If its not set then use what passed in as the track
            // that we should display.
            int track = (trackIndex != -1) ? trackIndex : -1;

            if (track == -1) {
                // Didn't have an index yet, check if one was passed in.
                Intent intent = getIntent();

                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }
            if (track != -1) {
                showTrack(track);
            }
        }
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Guarded by both flags so a bind that is still pending is not requested a second time.
        if (!serviceConnected && !audioServiceBinding) {
            // Bind to an audio service.
            audioServiceBinding = true;
            // The START action with player type 2 is delivered to the service only if binding
            // creates or starts it; the extra uses the same player type as every other request
            // from this screen.
            Intent audioIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);

            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarting) {
            // Bind to the audio cache service to allow for playback of cached
            // files.
            cacheStarting = true;
            Intent cacheIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises the priority of the bound service.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast18367_cache.dat");
        }

        // Register the audio, file downloader and audio cache receivers.
        if (audioReceiver == null) {

            IntentFilter audioFilter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Update the seekbar.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Saves the cache through the still-held service reference, then unbinds both services and
     * unregisters the receivers. A started AudioService keeps playing after this.
     */
    @Override
    public void onStop() {
        super.onStop();

        // This runs before audioCacheService is set to null below, so the save still receives the
        // live service reference.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // Unbind from the audio service.
        if (serviceConnected || audioServiceBinding) {
            // Unbinding does not stop a service that was started with startService, so playback
            // begun from this screen continues in the background.
            unbindService(audioConnection);
            serviceConnected = false;
            audioServiceBinding = false;
            // Don't stop the service here.
            audioService = null;
        }

        // AudioCacheService was started explicitly in onStart, so unbinding leaves it running for
        // downloads in progress.
        if (cacheBound || cacheStarting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            audioCacheService = null;
        }

        // Unregister the audio, file downloader and audio cache receivers.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These may reference views from the layout, so they will become invalid
        // on recreation of the activity when the layout changes, so clear out the
        // references to them and they'll be reloaded with the new ones.
        statusText = null;
        // Clearing seekBar also ends the seekUpdater loop, because its next run finds seekBar null
        // and does not repost.
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The index is stored under "Track"; onCreate reads it back before onStart chooses which track
     * to show.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the controls and listeners, the analytics id, the restored track index, the ad
     * banner and the theme colours. Playlist and service work is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager for the service broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The title comes from a string resource, the same one getActivityTitleForAnalytics
        // returns.
        setToolbarTitle(R.string.Podcast18367_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The episode controls layout replaces the stub. Passing -1 as the inflated id keeps the
        // ids declared inside the inflated layout.
        if (stub != null) {
            // Inflate the small controls bar.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            // Buttons are looked up once and cached; updatePlaybackButtons repeats the lookup if
            // they are still null.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons and their container makes a long press open
            // onCreateContextMenu with the play, download and cache options.
            registerForContextMenu(playButton);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);

        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Initialize analytics ID.
        if (analyticsId == -1) {
            // The lookup key is this podcast's class prefix without the _Episode suffix, as the
            // string shows.
            analyticsId = ActivityHelper.getActivityIndex(this, "net.calsazo.nabilalawadhyqisasMp3.Podcast18367");
        }

        if (savedInstanceState != null) {
            // Set the current track index before calling showTrack later.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        // No track shown yet, use the one passed in with the intent.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();

            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);

                // Make sure to retrieve and update to the playlist we are trying
                // to display.
                playlist = Podcast18367_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }
        // Loaded here and again in onDelayedAdLoad, into the same contentAdLayout container.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The hardware volume keys adjust the music stream while this screen is in front, matching
        // the stream used for playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyThemeColor to take the text colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * finish() is called first, then the default back handling runs for the already-finishing
     * activity.
     */
    @Override
    public void onBackPressed() {
        // Close this activity and just return back to the previous activity.
        finish();
        super.onBackPressed();
    }

    /**
     * Reuses this activity for a new episode request. setIntent makes later getIntent calls see
     * the new extras, and a TRACK_INDEX of -1 leaves the current track on screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Update the track to show based on the extras given by the new intent.
        if (intent != null) {
            setIntent(intent);
            // The local variable shadows the field, so a null result from the manager keeps the
            // playlist already held.
            Playlist playlist = Podcast18367_PlaylistManager.getCurrentPlaylist();

            if (playlist != null) {
                this.playlist = playlist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);

            if (track != -1) {
                showTrack(track);
            }
        }
    }

    /**
     * Sets item visibility just before the menu is shown. This method and updateMenuItems both
     * decide what is visible, and this one runs again after each supportInvalidateOptionsMenu
     * call.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;

        if (gotoCurrentItem != null) {
            if ((playlist != null) && (audioService != null)) {
                // Show goto current track if its not the track shown, otherwise
                // just hide it. Hints: -1 is not playing, already showing the track
                // if it equals the track index shown.
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                gotoCurrentItem.setVisible(playlistPlaying && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                // Just hide it, no playlist or no audio service.
                gotoCurrentItem.setVisible(false);
            }
        }

        if (!downloadEnabled || (audioCacheService == null) || (playlist == null)) {
            // Hide the download options.
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String uri = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Only remote items missing from the cache count as downloadable. The same definition
            // is used in updateMenuItems and onCreateContextMenu.
            boolean isDownloadable = (audioItem != null) && (audioItem.isRemote()) &&
                    (!audioCacheService.hasFile(uri));

            if (downloadItem != null) {
                // Download also requires the cache status to permit a new download; cancel
                // requires the file to be queued or downloading.
                downloadItem.setVisible(isDownloadable && canStartDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.hasFile(getCurrentFileUrl()));
            }
        }
        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Builds the long-press menu for the track on screen. Item ids 11 to 19 are mapped to actions
     * in onContextItemSelected. addContextMenuItem skips an id already present, so no entry
     * appears twice even if several conditions add it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, only the header title is shown.
        if ((audioCacheService == null) || (playlist == null)) {
            return;
        }
        // Offer download and stream options only for downloadable tracks that
        // are not in the cache yet.
        AudioItem audioItem = playlist.getItem(trackIndex);

        // Local, cached or missing items get plain playback controls. Remote items not yet cached
        // go to the else branch, which offers download, cancel and stream instead.
        if ((audioItem == null) ||
            (!audioItem.isRemote()) ||
            (audioCacheService.hasFile(getCurrentFileUrl()))) {
            // Just show the play/pause options.
            if (audioService == null) {
                if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentlyPlaying() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Offer downloading if downloads are enabled and the file can be
            // downloaded.
            if (downloadEnabled && canStartDownload(getCurrentFileUrl())) {
                addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            // Audio file is queued or downloading, allow it to be cancelled.
            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Set the stream menu item to visible if we're not currently playing
            // it.
            String uri = getCurrentFileUrl();
            // Stream is offered only while the file is not already streaming, downloading,
            // downloaded, playing or paused; for example QUEUED or NONE show it.
            CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
            boolean isVisible = ((status != CacheStatus.STREAMING) &&
                    (status != CacheStatus.DOWNLOADING) &&
                    (status != CacheStatus.DOWNLOADED) &&
                    (status != CacheStatus.PLAYING) &&
                    (status != CacheStatus.PAUSED));

            if (isVisible) {
                addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentlyPlaying() && audioService.isPlaying()) {
                addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind is offered only when the seek bar shows a position past 0.
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete is offered for any file already in the cache, whichever branch ran above.
        if (audioCacheService.hasFile(getCurrentFileUrl())) {
            addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Cases that end with break (download-and-play, stream, play) fall through to the analytics
     * title call and return true. Cases that return directly skip that call, and unknown ids go to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 11: {
                // Download and play
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem == null) {
                    return true;
                }
                // A fresh request code gives each play PendingIntent its own identity, so a later
                // one does not replace an earlier one. The same PendingIntent goes to the bound
                // service or into the DOWNLOAD intent.
                int requestCode = RequestCodeGenerator.next();
                PendingIntent pendingIntent = Podcast18367.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
                } else {
                    // Fallback when the cache service is not bound: the request is sent as a
                    // start-service intent carrying the URL and autoplay extras.
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", true);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                break;
            }
            case 12: {
                // Download
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: {
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }
            case 14: {
                // Stream
                playTrack(PlayMode.STREAM);
                break;
            }
            case 15: {
                // Play
                playTrack(playerMode);
                break;
            }
            case 16: {
                // Pause
                if (isCurrentlyPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                // Stop
                if (isPlaylistPlaying()) {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18: {
                // Rewind
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    // Update the last known seek position in the cache code.
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();

                            if (audioItem != null) {
                                audioCacheService.setIndex(audioItem.url, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentlyPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case 19: {
                // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Keeps references to the four items whose visibility changes, then drops or configures Share
     * before handing the menu to the base class's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean result;

        // Inflate the menu and keep references to the items whose visibility
        // changes.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled, Share is pinned to the action bar with the share icon.
        if (shareEnabled) {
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
        result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the options menu. Share and Preferences end with break and return the true result;
     * every other known item returns true directly, and unknown ids fall to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent;

        switch (item.getItemId()) {
            // Jumps to the playlist's current index. A toast explains why nothing happened when
            // there is no current track or no playlist.
            case R.id.goto_current_track: {
                int errorMessageId;

                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    errorMessageId = R.string.no_current_track;
                } else {
                    errorMessageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    // Update the last known seek position in the cache code.
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();

                            if (audioItem != null) {
                                audioCacheService.setIndex(audioItem.url, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentlyPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            // Builds "title (author, date) url". The date is the parsed pubDate as an abbreviated
            // calendar date. Example: title "Ep 1", author "Ann", no pubDate gives "Ep 1 (Ann) "
            // followed by the URL. An unparseable date is left out.
            case R.id.share: {
                String shareContents = "";
                String activityTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = "";
                        String author = audioItem.author;
                        String pubDate = audioItem.pubDate;
                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAuthor = ((author != null) && (author.length() > 0));
                        boolean hasPubDate = ((pubDate != null) && (pubDate.length() > 0));

                        if (hasArtist || hasAuthor || hasPubDate) {
                            title += " (";

                            if (hasArtist) {
                                title += artist;
                                if (hasAuthor) {
                                    title += ", " + author;
                                }
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);

                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAuthor) {
                                title += author;

                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);

                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);

                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += audioItem.url;
                        shareContents = title;
                    }
                    // With a playlist held, the built text replaces the screen title in the share
                    // message; the screen title is used only when there is no playlist.
                    activityTitle = shareContents;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to format string and offered to any app
                // that accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));

                startActivity(intent);
                break;
            }
            // Same download request as context entry 12, without autoplay.
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            }
            // Opens the podcast preferences; the chosen play mode takes effect in the next
            // onStart.
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * Installed on the play button, and on the buttons container while nothing plays; it starts
     * the track on screen in the preferred mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Installed on the pause button, and on the buttons container while playing.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Chooses how to play the track on screen. Local files and assets play at once. Live streams
     * and non-remote items do nothing. Without the cache service a toast is shown. Cached files
     * play from the cache, STREAM mode streams, and the remaining mode starts a buffered download
     * if the cache status permits.
     */
    private void playTrack(PlayMode mode) {
        if ((playlist == null) || (!playlist.isValidIndex(trackIndex))) {
            // No playlist, or the the track we're trying to play is invalid.
            return;
        }
        // The playlist is pushed to the service before the PLAY intent, so the TRACK_INDEX in the
        // intent refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
        }
        Intent intent;
        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem == null) {
            return;
        }

        if (audioItem.isLocalFile() ||
            audioItem.isAsset()) {
            // Start playback via the audio service.
            intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
            // Start the track at the last known seek position.
            int seekPosition = getSeekPosition();

            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setIndex(audioItem.url, seekPosition);
            }

            setStatusText(CacheStatus.PLAYING);
            startPlaybackService(intent);
            return;
        }
        if (audioItem.isLiveStream() ||
            (!audioItem.isRemote())) {
            // Audio file is not available, or we cannot download it.

            return;
        }

        if (audioCacheService == null) {
            // Service is not running, nothing to do here.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.hasFile(audioItem.url)) {
            // Audio file is available locally, start playing it via our audio
            // service for local tracks.
            intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();

            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekPosition);
            audioCacheService.setIndex(audioItem.url, seekPosition);

            // Set the status (the actual status from the cache object doesn't
            // change, but we want the UI to reflect that we're playing the file
            // now).
            if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().url)) &&
                (audioService.isStreaming())) {
                setStatusText(CacheStatus.STREAMING);
            } else {
                setStatusText(CacheStatus.PLAYING);
            }
            startPlaybackService(intent);
            return;
        }

        // Not in the cache: stream it, or else download it.
        if (mode == PlayMode.STREAM) {
            intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();

            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekPosition);
            audioCacheService.setIndex(audioItem.url, seekPosition);

            // The reverse of the cached case: if the service is already playing this URL from a
            // local file, the label says PLAYING rather than STREAMING.
            if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().url)) &&
                (audioService.isPlayingLocalFile())) {
                setStatusText(CacheStatus.PLAYING);
            } else {
                setStatusText(CacheStatus.STREAMING);
            }

            startPlaybackService(intent);
            return;
        }
        // Reached only in the non-stream mode for a file not yet cached. Nothing happens if the
        // file is already queued, downloading, downloaded or playing.
        if (canStartDownload(audioItem.url)) {
            String uri = audioItem.url;

            // Start the file downloader via the cache object, and make sure to
            // enable buffering the audio.
            if ((uri != null) && (uri.length() > 0)) {
                if (StorageUtils.isStorageAvailable()) {
                    // The resume position is stored before the download starts, and a false result
                    // from downloadFile is reported with a toast.
                    audioCacheService.setIndex(audioItem.url, getSeekPosition());
                    if (!audioCacheService.downloadFile(uri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Pauses only if the service holds this playlist at this screen's track. A pause tap while
     * another track plays does nothing.
     */
    private void pausePlayback() {
        if (audioService == null) {
            return;
        }
        if (playlist == null) {
            return;
        }
        boolean paused = ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.trackIndex == trackIndex));

        if (paused) {
            // Update the status of the track when it's being paused so that the
            // status updates immediately.
            if (audioCacheService != null) {
                // The cache status is set to PAUSED before the PAUSE intent is sent, so the status
                // label changes immediately rather than after the service broadcast.
                audioCacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * The service is started before binding so it keeps playing after the binding ends. Once
     * connected, the connection callback refreshes the seek bar instead of this method.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            audioServiceBinding = true;
            // Binding happens only when no connection exists yet; otherwise the seek bar is
            // refreshed at once because audioService is already live.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Re-fetches the seek bar view on every call. When the service is prepared on this playlist
     * and track, it shows live progress and duration and starts the 1-second updater if playing.
     * Otherwise it shows the cached resume index of the track, or 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean playlistPlaying = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
            boolean currentTrack = (audioService.trackIndex == trackIndex);

            if (audioService.isPrepared() && playlistPlaying && currentTrack) {
                // Max and progress are both in milliseconds from the service; for example, a
                // duration of 185000 ms means the thumb moves from 0 to 185000.
                seekBar.setMax(audioService.getDuration());

                // Update the seekbar's current progress, and start the updater
                // if we're currently playing audio.
                int position = audioService.getPosition();
                String timeString = "0:00";

                if (position > 0) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.formatMillis(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeString);

                int duration = audioService.getDuration();

                setTotalTimeText((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;

                if ((audioCacheService != null) && (audioItem != null)) {
                    int position = audioCacheService.getCacheIndex(audioItem.url);

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces the previous one on each call, and it reads the fields at
            // event time rather than values captured here.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                // Only user drags act. The service seeks only when it is on this track, but the
                // cache index is saved either way, so the next play of this track starts at the
                // dragged position.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch && (audioService != null)) {
                        boolean playlistPlaying = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
                        boolean currentTrack = (audioService.trackIndex == trackIndex);

                        if (playlistPlaying && currentTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.formatMillis(progress));

                        // Update the last known seek position in the cache code.
                        if (audioCacheService != null) {
                            audioCacheService.setIndex(getCurrentFileUrl(), progress);
                        }
                    }
                }
            });
            // The pause button shows only while the service is playing this playlist at this
            // screen's track; any other state shows play.
            updatePlaybackButtons(audioService.isPlaying() && playlistPlaying && currentTrack);
        }
    }

    /**
     * The view is looked up lazily and cached. A layout without the view makes this call do
     * nothing.
     */
    private void setTotalTimeText(String timeString) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeString);
        }
    }

    /**
     * Like onPrepareOptionsMenu, but applied to the live menu items. The menu is invalidated only
     * when some visibility actually changes, which avoids rebuilding it on every progress
     * broadcast.
     */
    private void updateMenuItems() {
        boolean invalidate = false;

        // Check if current track is downloadable and update the download menu
        // items.
        if ((audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentFileUrl();
            // Only offer the download options for downloadable files that are
            // not in the cache yet.
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = ((audioItem != null) &&
                    (audioItem.isRemote()) &&
                    (!audioCacheService.hasFile(uri)));

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean showItem = (isDownloadable && canStartDownload(uri));

                if (isVisible != showItem) {
                    invalidate = true;
                    downloadItem.setVisible(showItem);
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Here Cancel follows the DOWNLOADING status alone. onPrepareOptionsMenu, which
                // runs after invalidation, recomputes it to include QUEUED as well.
                boolean showItem = (isDownloadable && isDownloading(uri));

                if (isVisible != showItem) {
                    invalidate = true;
                    cancelDownloadItem.setVisible(showItem);
                }
            }

            if (deleteItem != null) {
                // Only show delete for files that are in the cache.
                boolean isVisible = deleteItem.isVisible();
                boolean showItem = audioCacheService.hasFile(getCurrentFileUrl());

                if (isVisible != showItem) {
                    invalidate = true;
                    deleteItem.setVisible(showItem);
                }
            }
        } else {
            // Without the cache service or a playlist, every download-related item is hidden,
            // counting a change only for items that were visible.
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        return (audioCacheService.getStatus(url) == CacheStatus.DOWNLOADING);
    }

    /**
     * True whenever the service holds this playlist at this screen's track index, whether it is
     * playing, paused or stopped; callers combine it with isPlaying or isPaused as needed.
     */
    private boolean isCurrentlyPlaying() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist()) &&
               (audioService.trackIndex == trackIndex);
    }

    /**
     * Uses the playlist's own current index, not the service's track index.
     */
    private boolean isCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    private boolean isPlaylistPlaying() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * QUEUED counts as well as DOWNLOADING, so a queued download can be cancelled before it
     * begins.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(url);
        return ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING));
    }

    /**
     * A null or empty URL never matches. So when no track is shown, getCurrentFileUrl returns ""
     * and no broadcast counts as being about the current file.
     */
    private boolean isCurrentFile(String url) {
        String currentUrl = getCurrentFileUrl();
        return ((url != null) && (url.length() > 0) && (url.equals(currentUrl)));
    }

    private void updateDownloadStatus(String uri) {
        if (audioCacheService == null) {
            return;
        }
        setStatusText(audioCacheService.getStatus(uri));
    }

    /**
     * STOPPED and READY clear the label; every other status shows its own label text.
     */
    private void setStatusText(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText == null) {
            return;
        }
        if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
            // Clear out the status text.
            statusText.setText("");
        } else {
            statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Used for free text such as buffering, download progress and error messages, which have no
     * CacheStatus label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText == null) {
            return;
        }
        statusText.setText(message);
    }

    /**
     * Returns an empty string when there is no playlist or item, so callers can compare without
     * null checks.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    /**
     * Validates the index, then fills the title, "x of y", date, description and artist views. It
     * then refreshes status, download progress, duration, saved progress, menus and playback
     * state. An invalid index returns before trackIndex changes.
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);

        if (audioItem == null) {
            return;
        }
        trackIndex = index;

        String title = audioItem.title;
        String description = audioItem.description;
        // artist is always empty here, so the artist heading, line and text are set to GONE below.
        String artist = "";

        // Set up the relative time that this item was published at, or as is
        // if we cannot parse it to a date.
        String pubDate = "";

        if ((audioItem.pubDate != null) &&
            (audioItem.pubDate.length() > 0)) {
            Date pastDate = DateParser.parse(audioItem.pubDate);
            Date now = new Date();

            // Set the relative time span string if we could parse the date,
            // otherwise just show whatever is stored in the pub date.
            if (pastDate != null) {
                // Produces a relative span such as minutes or days ago, with minute resolution and
                // abbreviated units and months; an unparseable date is shown raw.
                CharSequence dateString = DateUtils.getRelativeTimeSpanString(pastDate.getTime(),
                                                                              now.getTime(),
                                                                              DateUtils.MINUTE_IN_MILLIS,
                                                                              DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                pubDate = dateString.toString();
            } else {
                pubDate = audioItem.pubDate;
            }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);

        if (textView != null) {
            textView.setText(title);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if ((trackIndex != -1) && (playlist != null)) {
            int playlistSize = playlist.size();
            // The index is zero-based, so trackIndex 0 in a 12-item playlist passes 1 and 12 to
            // the x_of_y string.
            String trackString = getString(R.string.x_of_y, trackIndex + 1, playlistSize);

            if (textView != null) {
                textView.setText(trackString);
                textView.setVisibility(View.VISIBLE);
            }
        } else if (textView != null) {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if ((pubDate != null) && (pubDate.length() > 0)) {
            if (textView != null) {
                textView.setText(pubDate);
                textView.setVisibility(View.VISIBLE);
            }
        } else if (textView != null) {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            textView.setText((description == null) ? getString(R.string.no_description) : description);
        }

        TextView heading = (TextView) findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        if ((artist != null) && (artist.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        updateDownloadStatus(audioItem.url);

        // The progress bar is hidden unless a download of this URL is in progress;
        // FileDownloaderReceiver shows it again on the next progress broadcast.
        boolean downloading = (getCacheStatus(audioItem.url) == CacheStatus.DOWNLOADING);

        if (!downloading) {
            hideDownloadProgress();
        }
        // Set up total length text if we have it specified.
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }
        // The order matters: saved progress is restored before syncPlaybackState, which may
        // overwrite it with live progress or reset it to 0 if the service is stopped.
        restoreSavedProgress(audioItem.url);
        updateGotoCurrentItem();
        updateMenuItems();
        syncPlaybackState();

        // Analytics screen name, not reported anywhere.
        getActivityTitleForAnalytics();
        // The screen name is assembled from the analytics id and kept only in this local variable.
        String screenName = "Podcast (" + ActivityHelper.getActivityName(this, analyticsId) + ")";
    }

    /**
     * Only a positive cached index is applied. Zero or a negative value leaves the seek bar's
     * current progress as it is.
     */
    private void restoreSavedProgress(String uri) {
        if (audioCacheService == null) {
            return;
        }
        int seekPosition = audioCacheService.getCacheIndex(uri);

        if ((seekPosition > 0) && (getSeekBar() != null)) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
        }
    }

    /**
     * Lazily re-fetches the view, which onStop clears; every seekBar access after this call relies
     * on it being non-null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private CacheStatus getCacheStatus(String url) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(url);
        }
        return CacheStatus.NONE;
    }

    /**
     * The progress on screen is the position playTrack resumes from, in milliseconds; without a
     * seek bar, playback starts at 0.
     */
    private int getSeekPosition() {
        return ((getSeekBar() != null) ? seekBar.getProgress() : 0);
    }

    /**
     * A new download is allowed for any status except QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
     * without the cache service it is never allowed.
     */
    private boolean canStartDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(uri);

        return ((status != CacheStatus.QUEUED) &&
                (status != CacheStatus.DOWNLOADING) &&
                (status != CacheStatus.DOWNLOADED) &&
                (status != CacheStatus.PLAYING));
    }

    /**
     * Stores a status for a URL. If the service is on this screen's track, the live position is
     * stored with it; otherwise isCurrentlyPlaying is false, only the status is stored, and the
     * previously saved index stays.
     */
    private void saveCacheStatus(String url, CacheStatus status) {
        if ((url == null) || (audioCacheService == null)) {
            // No reference to the cache service, or URL.
            return;
        }
        if (playlist == null) {
            // No playlist, ignore this.
            return;
        }
        // Without a service on this track there is no position, so only the status is stored and
        // the saved index is kept.
        int position = isCurrentlyPlaying() ? audioService.getPosition() : -1;

        if (position != -1) {
            // Save the index along with this status.
            audioCacheService.setIndexStatus(url, position, status);
        } else {
            audioCacheService.setStatus(url, status);
        }
    }

    /**
     * Shows exactly one of play and pause, and points the container's click at the matching
     * listener, so a tap on the bar toggles playback.
     */
    private void updatePlaybackButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Update the listener that corresponds to whether we're playing or not.
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Values are in kilobytes from the caller. Example: 512 of 1024 shows a half-full bar. At 1024
     * of 1024 the bar is hidden, and with a total of 0 and progress 0 it is hidden as well.
     */
    private void updateDownloadProgress(int progress, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);

            // Show the progress bar while we're downloading the file, and
            // hide it once it's been fully downloaded.
            boolean downloading = (progress < total);

            downloadProgress.setVisibility(downloading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Brings the controls in line with the service's overall state when a track is shown. Unlike
     * handlePlaybackState, it does not check that the service is on this track, and it drives the
     * buttons from isPlaying.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updatePlaybackButtons(audioService.isPlaying());

            PlaybackState state = audioService.getPlaybackState();

            // Paused blinks the current time; playing and stopped show it steady.
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                // Playing shows the cache's own status for this URL when it has one (for example
                // DOWNLOADED), otherwise PLAYING; Stopped does the same with STOPPED as the
                // fallback.
                setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheStatus.PLAYING));
            } else if (state == PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheStatus.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheStatus.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // Show the buffering status if the file is not in the cache.
                    if ((audioItem != null) && (audioItem.isRemote()) &&
                            ((audioCacheService == null) || (!audioCacheService.hasFile(audioItem.url)))) {
                        String statusString = getString(R.string.buffering);

                        setStatusMessage(statusString);
                    }
                }
            }
        }
    }

    /**
     * Prefers the cache's own status. Example: the cache says DOWNLOADING and the default is
     * PLAYING, so DOWNLOADING is returned. NONE or a missing service gives the default.
     */
    private CacheStatus resolveCacheStatus(String url, CacheStatus defaultStatus) {
        CacheStatus cacheStatus = (audioCacheService != null) ? audioCacheService.getStatus(url) : CacheStatus.NONE;

        return (cacheStatus != CacheStatus.NONE) ? cacheStatus : defaultStatus;
    }

    /**
     * Used when playback stops, or a state change concerns another track, so the screen shows the
     * start of the track.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows "go to current track" only when the service holds this playlist and the playlist's
     * current index differs from the track on screen. It invalidates the menu only on an actual
     * change.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentItem != null) {
            boolean oldVisible = gotoCurrentItem.isVisible();
            boolean newVisible = ((audioService != null) &&
                    (trackIndex != -1) &&
                    (isPlaylistPlaying()) &&
                    (!isCurrentTrack()));

            if (oldVisible != newVisible) {
                gotoCurrentItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Called only for STATE_CHANGED broadcasts about this track. States other than the four
     * handled change only the buttons, which show play.
     */
    private void handlePlaybackState(PlaybackState state) {
        updatePlaybackButtons(state == PlaybackState.Playing);

        if (state == PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheStatus.PLAYING));
        } else if (state == PlaybackState.Paused) {
            startBlinking();
            setStatusText(CacheStatus.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheStatus.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if ((audioItem != null) && (audioItem.isRemote()) &&
                        ((audioCacheService == null) || (!audioCacheService.hasFile(audioItem.url)))) {
                    String statusString = getString(R.string.buffering);

                    setStatusMessage(statusString);
                }
            }
        }
    }

    /**
     * The Blinker may have stopped in its hidden phase, so the time is forced visible after
     * stopping.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrent != null) {
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until timeCurrent has been looked up by setCurrentTimeText, so no blinking
     * occurs before a time has been shown.
     */
    private void startBlinking() {
        if ((blinker != null) && (timeCurrent != null)) {
            blinker.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen is reachable is decided by the shared static checker with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Adds the item in group 0 at order 0 unless an item with that id already exists, so callers
     * can add an id from several conditions.
     */
    private static void addContextMenuItem(ContextMenu menu, int menuId, int titleId) {
        if (menu.findItem(menuId) == null) {
            menu.add(0, menuId, 0, titleId);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource as the toolbar title set in onCreate.
        return getString(R.string.Podcast18367_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to set the episode layout, which holds the views this class
        // looks up.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A colour of -1 means no toolbar colour was given, so the backgrounds are left unchanged. The
     * title text colour is passed on as is, and -1 there also makes applyThemeColor fall back to
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleTextColor);
    }

    /**
     * Tints the play and pause icons with SRC_IN and recolours the time, status, track and date
     * texts. With -1 the colour comes from the toolbar theme attribute, and the 0xDFFFFFFF default
     * is kept if that attribute is missing.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            // Try to match the theme color.
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            textColor = color;
        }

        // Update the image buttons' colors.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * Receives the audio service broadcasts. It acts on state changes only when they come from
     * player type 2 for this screen's track, and it follows track changes within the same
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATE");
                int playerType = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("net.calsazo.nabilalawadhyqisasMp3.extra.CURRENT_ITEM");

                // Every condition must hold. Example: the service pauses track 4 while this screen
                // shows track 2, so the else branch resets the seek bar and shows the play button
                // here.
                if ((playerType == 2) &&
                        (playlist != null) &&
                        (currentItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        (currentItem.isSameAs(playlist.getCurrentItem()))) {
                    // The STATE extra must be the exact name of a PlaybackState constant for
                    // valueOf to accept it.
                    handlePlaybackState(PlaybackState.valueOf(state));

                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlaybackButtons(false);
                    stopBlinking();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by file URL rather than by index, so they apply
                // even when indexes differ.
                String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");

                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_POSITION", 0);

                    // Update the seek bar's position and current playing time.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    // Update the last known seek position in the cache code.
                    if (audioCacheService != null) {
                        // Keeps the cache's resume index in step with playback, so leaving and
                        // returning resumes at the last broadcast position.
                        audioCacheService.setIndex(uri, position);
                    }
                }
            } else if (!"net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED".equals(action)) {
                    int track = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", -1);

                    // If we're showing a different track then we need to update the
                    // screen.
                    if (track != trackIndex && isPlaylistPlaying()) {
                        showTrack(track);
                    }
                } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR".equals(action)) {
                    if (audioService != null) {
                        setStatusText(CacheStatus.ERROR);
                    }
                }
            }
        }
    }

    /**
     * Receives the cache service broadcasts. Each branch first checks that the URL or file name
     * concerns this screen, then refreshes the status text and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");

                // Only refresh for the cache files this screen uses.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast18367_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentFileUrl()))) {
                    updateMenuItems();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");

                // DOWNLOADED and ALREADY_IN_CACHE end the same way: the progress bar is hidden and
                // the status is saved as DOWNLOADED, with the live position if the service is on
                // this track.
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentFileUrl()))) {
                    hideDownloadProgress();
                    updateMenuItems();

                    // Set the cached status.
                    setStatusText(CacheStatus.DOWNLOADED);
                    saveCacheStatus(uri, CacheStatus.DOWNLOADED);
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentFileUrl()))) {
                    // Show the deleted status temporarily, then refresh the
                    // status.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // Refresh the status
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                                }
                                updateMenuItems();
                            }
                        };
                        handler.postDelayed(runnable, 4500);
                    }
                    Toast.makeText(Podcast18367_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Compared with the URL on screen like the other branches, but read from the
                // FILENAME extra.
                String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");

                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentFileUrl()))) {
                    // Update the status text.
                    setStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");

                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentFileUrl()))) {
                    String errorMessage = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");

                    // A non-empty error message from the service is shown inside the error_message
                    // format; otherwise the generic ERROR label is used.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        // Show the error message if one was given.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");

                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentFileUrl()))) {
                    String statusString = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATUS");

                    if (statusString != null) {
                        // The STATUS extra must name a CacheStatus constant exactly for valueOf to
                        // accept it.
                        CacheStatus status = CacheStatus.valueOf(statusString);

                        // Show the new status.
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives download progress, cancellation and error broadcasts for the file on screen, and
     * updates the status text, progress bar and menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentFileUrl()))) {
                    // Only update the display for the file this screen shows.
                    long progressBytes = intent.getLongExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TOTAL_BYTES", 0);

                    // With a known total, both a text and the bar are updated. Byte counts are
                    // converted with toKilobytes before reaching the int-based progress bar. With
                    // no total, only a bytes-so-far text is shown.
                    if (totalBytes > 0) {
                        String statusString = context.getString(R.string.downloading_x_of_y_bytesize);

                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, statusString));
                        updateDownloadProgress(TimeFormatter.toKilobytes(progressBytes),
                                               TimeFormatter.toKilobytes(totalBytes));
                    } else {
                        // No length set.
                        String statusString = context.getString(R.string.downloading_x_bytesize);

                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, statusString));
                    }
                    updateMenuItems();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentFileUrl()))) {
                    // Update the status text
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentFileUrl()))) {
                    String errorMessage = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");

                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        // Show the error message if one was given.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    // After an error the bar is hidden whether or not a message came with it.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
