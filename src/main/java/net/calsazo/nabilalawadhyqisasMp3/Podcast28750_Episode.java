/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind and share it. In onStart the activity binds to AudioService for
 * playback and AudioCacheService for downloaded files, and registers three local broadcast
 * receivers; onStop saves the cache, unbinds both services and unregisters the receivers. Service
 * callbacks, broadcasts and user actions all lead into loadTrack, syncWithService, updateSeekBar,
 * showCacheStatus and updateMenuItems, which redraw the controls, seek bar, status text and menus
 * for the episode at trackIndex. Many steps skip their work while a service is not yet connected,
 * so the screen fills in as each binding completes.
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

/**
 * Detail screen for a single episode; all view, service and receiver state lives in instance
 * fields that are rebuilt on every start and dropped on every stop.
 */
public class Podcast28750_Episode extends AndromoActivity {
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String TRACK_STATE = "Track";

    /**
     * Cache the service is told to select each time it connects or the activity restarts; a LOADED
     * broadcast naming it refreshes the menus.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Second cache file merged into the selected cache right after selectCache, on connect and on
     * each restart while still connected.
     */
    private static final String Podcast28750_CACHE_FILENAME = "Podcast28750_cache.dat";
    /**
     * Static, so one value is shared by every instance; when false, onPrepareOptionsMenu hides the
     * download, cancel and delete items and onCreateContextMenu offers no download entries.
     */
    private static boolean downloadsEnabled;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means not yet resolved; onCreate looks the index up by class name only while it still
     * holds -1.
     */
    int podcastId = -1;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Flipped by the blinker on each tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean statusBlinkVisible;
    /**
     * Index into playlist of the episode on screen, or -1 when none is loaded; loadTrack sets it
     * only after the index resolves to an item.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Mode used by the play button and the context Play entry; onStart overwrites it from the
     * podcast preferences each time.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Episode list for this screen; it can be replaced by the service's own instance when both
     * describe the same playlist, so current index and playback state are then shared.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and the matching disconnect or onStop.
     */
    private boolean audioServiceBound;
    private AudioCacheService cacheService;

    private boolean cacheServiceConnected;
    /**
     * Set before bindService so a second onStart does not bind twice while the first bind is still
     * pending; onStop unbinds when this or cacheServiceConnected is set.
     */
    private boolean cacheBindRequested;
    /**
     * Same guard for the audio binding, shared by onStart and startAudioService.
     */
    private boolean audioBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private Blinker blinker;
    /**
     * Static, so all instances reuse one checker for parent navigation.
     */
    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();
    /**
     * Posts the delayed status refresh after a deleted-file broadcast.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Tint for the player icons and the header texts; applyToolbarColor keeps this value when
     * neither a swatch color nor a theme color is available.
     */
    private int toolbarTint = 0xDFFFFFFF;
    /**
     * Listener objects are kept so updatePlayPauseButtons can swap them on the buttons container
     * without allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reconciles this screen's playlist with whatever the audio service is already holding once
     * the binding arrives.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            LocalBinder binder = (LocalBinder) serviceBinder;

            // The binder only holds a reference to the service; if that reference is gone the
            // method returns and audioServiceBound stays false.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;
            // Runs before the playlist handover, so the seek bar reflects the service's state even
            // if this screen's playlist is not installed.
            updateSeekBar();

            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A do-while(false) block used so that break can skip the handover below.
                do {
                    // Transfer the intent's playlist to the audio service if it is not the active playlist.
                    if (activePlaylist != null && activePlaylist.size() != 0) {
                        // When the service already holds the same playlist, its instance is
                        // adopted so both sides share current index and playback state, and
                        // nothing is replaced.
                        if (playlist.isSamePlaylist(activePlaylist)) {
                            playlist = activePlaylist;
                            break;
                        }
                        // A different playlist that is preparing, playing or paused is left alone,
                        // so opening this screen never interrupts other playback.
                        if (activePlaylist.playbackState == AudioService.PlaybackState.Preparing || activePlaylist.playbackState == AudioService.PlaybackState.Playing
                                || activePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                            break;
                        }
                    }
                    // Reached when the service has an empty playlist or a different one that is
                    // idle; playerType is set to 2, the value the PLAY intents carry and the
                    // STATE_CHANGED check in AudioServiceReceiver expects.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } while (false);

                // Rebuilds the options menu so the go-to-current-track item is re-evaluated
                // against the now known service.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // If the service is paused on the very item shown here, the time text starts
                    // blinking to signal the paused state.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's playlist only
                // when it was started by this player type and names this activity, then shows its
                // current track.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() > 0) {
                    if (audioService.playerType == 2) {
                        String activityName = Podcast28750_Episode.this.getClass().getName();
                        if (activityName.equals(activePlaylist.activityClassName) || activityName.contains(activePlaylist.activityName)) {
                            playlist = activePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the references are cleared; audioBindRequested stays set, so onStart does not
            // bind again while the system reconnects the existing binding.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, selects and merges the cache files and then shows the cached status and saved
     * position for the loaded episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            LocalBinder binder = (LocalBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            // Marked connected even when the reference is gone, so onStart will not try to bind
            // again until onStop resets the flag.
            cacheServiceConnected = true;
            if (cacheService != null) {
                // The selected cache must be in place before the merge, because mergeCacheFile
                // adds its entries to the cache chosen here.
                cacheService.selectCache(CACHE_FILENAME);

                cacheService.mergeCacheFile(Podcast28750_CACHE_FILENAME);

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.url);

                        // When the service is currently on this track, updateSeekBar already shows
                        // the live position, so the saved cache position is restored only
                        // otherwise.
                        boolean active = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (!active) {
                            restoreCacheProgress(audioItem.url);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };

    /**
     * The blinker drives the paused indicator; startBlinking and stopBlinking start and stop it,
     * and stopBlinking also forces the text visible again.
     */
    public Podcast28750_Episode() {
        // Toggles the current time text to make it blink.
        this.blinker = new Blinker(new Runnable() {
            public void run() {
                if (currentTimeText != null) {
                    // statusBlinkVisible starts false, so the first tick hides the text and the
                    // next one shows it again.
                    currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    statusBlinkVisible = !statusBlinkVisible;
                }
            }
        });
    }

    /**
     * Colors the play and pause icons and the five header texts with one tint; an argument of -1
     * means the tint is taken from the text color of the toolbar theme attribute.
     */
    private void applyToolbarColor(int toolbarPrimaryColor) {
        if (toolbarPrimaryColor == -1) {
            int toolbarColorThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarColorThemeRes != 0) {
                // If the theme attribute is missing, this branch is skipped and the previous
                // toolbarTint is applied unchanged.
                toolbarPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarColorThemeRes));

                // Store the tint for the player controls and the episode details text
                this.toolbarTint = toolbarPrimaryColor;
            }
        } else {
            this.toolbarTint = toolbarPrimaryColor;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN replaces every opaque pixel of the icon with the tint while keeping its
            // shape.
            playImage.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarTint);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.toolbarTint);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.toolbarTint);
        }

        TextView trackCount = (TextView) findViewById(R.id.track_text);
        if (trackCount != null) {
            trackCount.setTextColor(this.toolbarTint);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.toolbarTint);
        }
    }

    /**
     * Lazy lookup; onStop clears the field so the next start finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28750_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The action intent is delivered through startService every time, but bindService runs only
     * when no binding exists yet.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Restore the seekbar position, etc.
            updateSeekBar();
        }
    }

    /**
     * Skips an id that is already in the menu, so repeated calls leave one entry per id.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int stringResource) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, stringResource);
        }
    }

    /**
     * Prefers the cache's own status for the file; for example a DOWNLOADED file keeps that label
     * while playing, whereas NONE or no cache service yields the given default such as PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String filename, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = (cacheService != null) ? cacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }

        return defaultStatus;
    }

    /**
     * True whenever the service holds this playlist and sits on trackIndex, whatever its playback
     * state; callers that need actual playback also check isPlaying or isPaused.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Uses only the playlist's own current index and does not consult the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds this playlist, on any track.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null or empty uri never matches, so broadcasts without a file name are ignored.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUrl());
    }

    /**
     * Returns the seek bar position in milliseconds, or 0 when the bar cannot be found.
     */
    private int getSeekProgress() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Acts only when the service is on this exact track; the cache is marked PAUSED before the
     * PAUSE action goes to the service.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Looks the view up lazily; onStop clears the field so a stale view is not reused.
     */
    private void setStatusText(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Shows nothing while the cache service is not connected.
     */
    private void updateCacheStatus(String filename) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getStatus(filename));
        }
    }

    private CacheItem.CacheStatus getCacheStatus(String filename) {
        return (cacheService != null) ? cacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
    }

    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY blank the status line; every other status shows its label, for
            // example DOWNLOADING or PAUSED.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Without a cache service the status is NONE, so the result is false.
     */
    private boolean isQueuedOrDownloading(String filename) {
        CacheItem.CacheStatus status = (cacheService != null) ? cacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * False without a cache service; otherwise true for any status except queued, downloading,
     * downloaded and playing, so NONE, PAUSED, STREAMING, CANCELLED and ERROR all count as
     * downloadable.
     */
    private boolean isDownloadable(String filename) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(filename);
        boolean result = (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);

        return result;
    }

    private boolean isDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(filename);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * show means playback is running: the pause icon is shown, the play icon hidden, and a tap on
     * the container pauses; with false the opposite applies.
     */
    private void updatePlayPauseButtons(boolean show) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(show ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts the episode at trackIndex; local files and assets play directly, remote items play
     * from the cache, stream, or start a download, depending on the cache and playMode.
     */
    private void playEpisode(PlayMode playMode) {
        do {
            // A missing playlist or an index outside it ends the method without touching the
            // service.
            if (playlist == null || !playlist.isValidIndex(trackIndex)) {
                break;
            }

            // The playlist is installed and activated in the service before the item type is
            // checked, so it becomes the active playlist even when nothing plays afterwards.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem == null) {
                break;
            }

            if (audioItem.isLocalFile() || audioItem.isAsset()) {
                Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
                // Playback starts at the seek bar position, which may have been dragged while
                // stopped; storing it as the cache index keeps it for a later visit.
                int seekTo = getSeekProgress();
                intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekTo);
                if (cacheService != null) {
                    cacheService.setIndex(audioItem.url, seekTo);
                }
                showCacheStatus(CacheItem.CacheStatus.PLAYING);
                startAudioService(intent);
                break;
            }

            // Live streams and other items that are not remote are not started by this method.
            if (audioItem.isLiveStream() || !audioItem.isRemote()) {
                break;
            }

            // Has the current item been downloaded to the cache?
            if (cacheService != null) {
                if (cacheService.hasFile(audioItem.url)) {
                    // Yes.  Play from cache.
                    Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekTo);
                    cacheService.setIndex(audioItem.url, seekTo);
                    // Although the file is cached, the label reads STREAMING when the service is
                    // already streaming this same file, since that playback continues from the
                    // network.
                    boolean isStreaming = (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming());
                    showCacheStatus(isStreaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                    startAudioService(intent);
                } else if (playMode == PlayMode.STREAM) {
                    // No, but we don't want to download the file so just start the streaming playback
                    Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekTo);
                    cacheService.setIndex(audioItem.url, seekTo);
                    // Mirrors the cached case: the label reads PLAYING when the service is already
                    // playing this file from local storage, otherwise STREAMING.
                    boolean isActive = (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocalFile());
                    showCacheStatus(isActive ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                    startAudioService(intent);
                } else {
                    // Download mode with the file not cached: a download starts only when it is
                    // not already queued, downloading, downloaded or playing, and nothing plays
                    // yet.
                    if (isDownloadable(audioItem.url)) {
                        // No, so start the download to the cache.
                        String fileToDownload = audioItem.url;
                        if (fileToDownload != null && fileToDownload.length() > 0) {
                            // Without available storage the user sees a toast and no download is
                            // queued.
                            if (!StorageUtils.isStorageAvailable()) {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                break;
                            }

                            // The chosen start position is stored first so it is there when the
                            // downloaded file is played.
                            cacheService.setIndex(audioItem.url, getSeekProgress());
                            boolean started = cacheService.downloadFile(fileToDownload, true);
                            // A download that cannot start is reported with a toast; the cache
                            // status is left as it was.
                            if (!started) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else {
                // Without the cache service a remote item can be neither played nor downloaded
                // here, so the user only sees an error toast.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        } while (false);
    }

    /**
     * Returns the loaded episode's url, or an empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentUrl() {
        String currentUrl = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                currentUrl = audioItem.url;
            }
        }
        return currentUrl;
    }

    /**
     * Only a positive saved index moves the bar; for example 90000 sets the bar to 90000 ms and
     * the time text to that value, while 0 leaves both unchanged.
     */
    private void restoreCacheProgress(String filename) {
        if (cacheService != null) {
            int index = cacheService.getCacheIndex(filename);
            if (index > 0 && getSeekBar() != null) {
                seekBar.setProgress(index);
                setCurrentTime(TimeFormatter.formatMillis(index));
            }
        }
    }

    /**
     * The item shows only when the service holds this playlist with a track loaded here and the
     * playlist's current track differs from the one shown; the menu is rebuilt only when the
     * visibility actually changes.
     */
    private void updateGotoItemVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean currentVisibility = gotoCurrentTrackItem.isVisible();
            boolean newVisibility = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (currentVisibility != newVisibility) {
                gotoCurrentTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Recomputes the download, cancel and delete items and rebuilds the menu only when one of them
     * changed; the rebuild runs onPrepareOptionsMenu, which applies its own rules, including
     * downloadsEnabled.
     */
    private void updateMenuItems() {
        boolean updated = false;

        if (cacheService != null && playlist != null) {
            String filename = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Remote and not yet in the cache; local files and cached episodes never offer
            // download or cancel.
            boolean isDownloadable = audioItem != null && audioItem.isRemote() && !cacheService.hasFile(filename);
            if (downloadItem != null) {
                boolean currentVisibility = downloadItem.isVisible();
                // Needs both: not cached, and a cache status outside queued, downloading,
                // downloaded and playing.
                boolean newVisibility = isDownloadable && isDownloadable(filename);
                if (currentVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    updated = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentVisibility = cancelDownloadItem.isVisible();
                // Here cancel shows only while DOWNLOADING, whereas onPrepareOptionsMenu also
                // shows it while QUEUED.
                boolean newVisibility = isDownloadable && isDownloading(filename);
                if (currentVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    updated = true;
                }
            }

            if (deleteItem != null) {
                boolean currentVisibility = deleteItem.isVisible();
                // Delete applies only to a remote episode whose file is already cached.
                boolean newVisibility = audioItem != null && audioItem.isRemote() && cacheService.hasFile(getCurrentUrl());
                if (currentVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    updated = true;
                }
            }

        } else {
            // Without a cache service or playlist all three file items are hidden, and the menu is
            // rebuilt only if one was visible.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updated = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updated = true;
            }
        }

        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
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
     * Pulls the current state from the bound service and applies the same mapping that
     * AudioServiceReceiver applies to STATE_CHANGED broadcasts.
     */
    private void syncWithService() {
        if (audioService != null) {
            // Synchronize episode card playback status to the playback service
            boolean isPlaying = audioService.isPlaying();
            // Uses the service's global playing flag, not a check for this particular track.
            updatePlayPauseButtons(isPlaying);

            // Synchronize episode card playback status to the audio service status
            AudioService.PlaybackState audioState = audioService.getPlaybackState();
            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
            if (audioState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                // A cache status other than NONE wins, so a downloaded episode keeps its
                // DOWNLOADED label while playing.
                cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
            } else if (audioState == AudioService.PlaybackState.Paused) {
                startBlinking();
                cacheStatus = CacheItem.CacheStatus.PAUSED;
            } else if (audioState == AudioService.PlaybackState.Stopped) {
                // Stopped clears the bar to zero and the time text to 0:00.
                resetProgress();
                stopBlinking();
                cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
            } else {
                // Preparing shows "buffering" only for remote items that are not cached; any other
                // state returns early and leaves the status text as it was.
                if (audioState == AudioService.PlaybackState.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isRemote()) {
                            if (cacheService == null || !cacheService.hasFile(currentItem.url)) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
                return;
            }

            showCacheStatus(cacheStatus);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only once the time view has been found, and makes the text visible again in case the
     * last tick hid it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the bar up if needed, sets it to 0 and the time text to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up afresh, then shows either the live service position for this track
     * or the position saved in the cache, and reattaches the drag listener.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean isCurrentTrack = (isPlaylistActive && audioService.trackIndex == trackIndex);
        String audioMaxTime;

        // The live branch needs a prepared player on this exact track; otherwise the position
        // saved in the cache is shown.
        if (audioService.isPrepared() && isCurrentTrack) {
            // The bar range is the service duration in milliseconds, so progress values and seekTo
            // share that unit.
            seekBar.setMax(audioService.getDuration());
            int progress = audioService.getPosition();
            if (progress > 0) {
                seekBar.setProgress(progress);
                audioMaxTime = TimeFormatter.formatMillis(progress);
            } else {
                seekBar.setProgress(0);
                audioMaxTime = "0:00";
            }
            setCurrentTime(audioMaxTime);

            int duration = audioService.getDuration();
            if (duration > 0) {
                audioMaxTime = TimeFormatter.formatMillis(duration);
            } else {
                audioMaxTime = "0:00";
            }
            setTotalTime(audioMaxTime);

            if (audioService.isPlaying()) {
                // While playing, progressUpdater refreshes the bar once per second.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (cacheService != null && audioItem != null) {
                int index = cacheService.getCacheIndex(audioItem.url);
                if (index > 0) {
                    seekBar.setProgress(index);
                    audioMaxTime = TimeFormatter.formatMillis(index);
                } else {
                    seekBar.setProgress(0);
                    audioMaxTime = "0:00";
                }
                setCurrentTime(audioMaxTime);
            } else {
                // With no cache service or no item the bar is zeroed but the time text is left as
                // it was.
                seekBar.setProgress(0);
            }
        }

        // Replaces any earlier listener each time this method runs.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }

            // Only user drags count; the service is seeked only when it is on this track, but the
            // position is always saved in the cache so the next play starts from it.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isActive = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex);
                    if (isActive) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    if (cacheService != null) {
                        cacheService.setIndex(getCurrentUrl(), progress);
                    }
                }
            }
        });

        // Pause is shown only when the service is playing and it is this track.
        boolean isCurrentTrackActive = audioService.isPlaying() && isCurrentTrack;
        updatePlayPauseButtons(isCurrentTrackActive);
    }

    /**
     * Re-posts itself every 1000 ms while the service plays; when paused it does one last update
     * and stops, and it stops as soon as onStop has cleared seekBar or the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }
            if (audioService.isPlaying() || audioService.isPaused()) {
                // Another track's progress never reaches this bar, but the loop keeps polling
                // while the service plays.
                boolean isActive = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex);
                if (isActive) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shows the item at index: header texts, date, description, cached status, duration and saved
     * position, then refreshes menus and syncs with the service; an index without an item changes
     * nothing.
     */
    private void loadTrack(int index) {
        do {
            if (playlist == null) {
                break;
            }
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem == null) {
                break;
            }

            // trackIndex changes only after the item is known to exist, so a bad index keeps the
            // previous episode on screen.
            trackIndex = index;

            String title = audioItem.title;
            String description = audioItem.description;
            String articleDate = "";

            // Convert the article date to a relative date
            if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                // A parsable date becomes a short relative phrase measured from now, for example
                // an episode from three hours earlier; an unparsable value is shown as the raw
                // text.
                Date rawDate = DateParser.parse(audioItem.pubDate);
                Date currentDate = new Date();
                if (rawDate != null) {
                    articleDate = DateUtils.getRelativeTimeSpanString(rawDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    articleDate = audioItem.pubDate;
                }
            }

            TextView titleText = (TextView) findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(title);
            }

            TextView trackText = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
                // Position is one-based; index 0 in a playlist of 5 passes the arguments 1 and 5.
                String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (trackText != null) {
                    trackText.setText(text);
                    trackText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
            }

            TextView dateTextView = (TextView) findViewById(R.id.date_text);
            if (articleDate != null && articleDate.length() > 0) {
                if (dateTextView != null) {
                    dateTextView.setText(articleDate);
                    dateTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }
            }

            TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
            if (descriptionTextView != null) {
                // A null description is replaced by the no-description string.
                if (description == null) {
                    description = getString(R.string.no_description);
                }
                descriptionTextView.setText(description);
            }

            String artist = "";
            TextView artistTitleView = (TextView) findViewById(R.id.artist_heading);
            View artistLineView = findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) findViewById(R.id.artist_text);
            if (artist.length() > 0) {
                if (artistTitleView != null)  {
                    artistTitleView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(artist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistTitleView != null) {
                    artistTitleView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            updateCacheStatus(audioItem.url);

            // The download progress bar stays visible only while this episode is downloading.
            CacheItem.CacheStatus cacheStatus = getCacheStatus(audioItem.url);
            if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
                hideDownloadProgress();
            }

            // duration is in seconds while the bar works in milliseconds; for example 120 seconds
            // gives a total of 120 seconds and a bar maximum of 120000.
            if (audioItem.duration > 0) {
                setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                if (getSeekBar() != null) {
                    seekBar.setMax(audioItem.duration * 1000);
                }
            }

            // Must run after setMax, otherwise a saved position beyond the old range would be
            // clamped.
            restoreCacheProgress(audioItem.url);

            updateGotoItemVisibility();

            updateMenuItems();

            // Runs last, so the live playback state overrides the cached status label set above.
            syncWithService();

            getActivityTitleForAnalytics();

            new StringBuilder("Podcast (").append(ActivityHelper.getActivityName(this, podcastId)).append(")");

        } while (false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A primaryColor of -1 means no swatch color, and the backgrounds are left unchanged; the body
     * text color always goes to applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout headerContainer = (LinearLayout) findViewById(R.id.episode_header);
            if (headerContainer != null) {
                headerContainer.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    /**
     * Handles the entries added by onCreateContextMenu; each file action goes straight to the
     * bound cache service, or to a service intent when it is not connected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PlayMode playMode;

        switch (item.getItemId()) {
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code keeps this pending intent distinct from ones made
                        // for other episodes, so their extras do not overwrite each other.
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent episodeIntent = Podcast28750.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUrl(), false, true, episodeIntent);
                        } else {
                            intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", true);
                            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY_INTENT", episodeIntent);
                            startService(intent);
                        }
                        // break leaves the switch and reaches the shared return true at the end.
                        break;
                    }
                }
                return true;

            case 12:
                // Download file only
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUrl(), false);
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            // Stream ignores the preferred mode, so a remote file that is not cached plays from
            // the network without downloading.
            case 14:
                // Stream
                playMode = PlayMode.STREAM;

                playEpisode(playMode);
                break;

            case 15:
                // Play
                playMode = this.playMode;

                playEpisode(playMode);
                break;

            case 16:
                // Pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17:
                if (isPlaylistPlaying()) {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                // Rewind
                if (isPlaylistPlaying()) {
                    // Rewind seeks the service to 0 and clears the saved position of the
                    // playlist's current item.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setIndex(audioItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        // The bar is reset only when this screen shows the track the service is
                        // on.
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case 19:
                // Delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Keeps the inflated items so updateMenuItems and onPrepareOptionsMenu can toggle them later;
     * share is removed unless shareEnabled is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs on each menu rebuild; the file items require downloadsEnabled, a cache service and a
     * playlist, otherwise all three are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        do {
            if (gotoCurrentTrackItem != null) {
                if (playlist == null || audioService == null) {
                    gotoCurrentTrackItem.setVisible(false);
                } else {
                    // Go-to appears only when the service holds this playlist and the playlist's
                    // current track is set and differs from the one shown.
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    gotoCurrentTrackItem.setVisible(isActive && currentTrack != -1 && currentTrack != trackIndex);
                }
            }

            if (!downloadsEnabled || cacheService == null || playlist == null) {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }

                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }

                if (deleteItem != null) {
                    deleteItem.setVisible(false);
                }
                break;
            }

            String filename = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = audioItem != null && audioItem.isRemote() && !cacheService.hasFile(filename);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(filename));
            }

            if (cancelDownloadItem != null) {
                // Unlike updateMenuItems, cancel here is shown for queued downloads too.
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.hasFile(getCurrentUrl()));
            }
        } while (false);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets up views and listeners only; services, receivers and the playlist are handled in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28750_activity_title);

        // The controls come from a stub; the inflated id is set to -1, which is View.NO_ID, so the
        // inflated layout keeps its own id.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.episode_controls);
            playerStub.setInflatedId(-1);
            View controls = playerStub.inflate();
            if (controls == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the controls gives a long press the menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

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

        if (podcastId == -1) {
            podcastId = ActivityHelper.getActivityIndex(this, "net.calsazo.nabilalawadhyqisasMp3.Podcast28750");
        }

        if (savedInstanceState != null) {
            // The restored index is kept so onStart can reload that episode once it fetches the
            // playlist.
            trackIndex = savedInstanceState.getInt(TRACK_STATE);
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                // Load the specified episode.
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast28750_PlaylistManager.getCurrentPlaylist();
                    loadTrack(index);
                }

            }    
        }
        // The banner is loaded here and again from onDelayedAdLoad.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Sets the initial tint from the theme; onToolbarSwatchReady can override it once a swatch
        // color arrives.
        applyToolbarColor(-1);
    } 

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    } 
    
    /**
     * The activity is being reused: the new intent is stored so later getIntent calls see it, the
     * playlist is replaced only if the manager has one, and the episode changes only when an index
     * is given.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist intentPlaylist = Podcast28750_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved after super so the key is added to the same bundle.
        savedInstanceState.putInt(TRACK_STATE, trackIndex);
    }

    /**
     * Built on each long press; entries need both a connected cache service and a playlist, and
     * then depend on whether the episode can play without a network download.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        do {
            if (cacheService == null || playlist == null) {
                break;
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            // This branch covers items that play without a download: no item, a non-remote item,
            // or a file already cached.
            if (audioItem == null || !audioItem.isRemote() || cacheService.hasFile(getCurrentUrl())) {
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Add Play to the context menu if the current track isn't playing.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    // Add Pause to the context menu if the current track is playing.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Add Stop to the context menu if the current track is playing or paused.
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

            } else {
                // Download entries need downloads enabled and a cache status that allows a new
                // download.
                if (Podcast28750_Episode.downloadsEnabled && isDownloadable(getCurrentUrl())) {
                    // Add Download and Play to the context menu if the file hasn't been downloaded or enqueued.
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                    // Add Download to the context menu if the file hasn't been downloaded or enqueued.
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Add Cancel Download to the context menu if the file has been enqueued or is downloading.
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String filename = getCurrentUrl();
                CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
                if (cacheService != null) {
                    cacheStatus = cacheService.getStatus(filename);
                }
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean isDownloadable = cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING && cacheStatus != CacheItem.CacheStatus.PAUSED;

                if (isDownloadable) {
                    // Add Stream to the context menu.
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Add Pause to the context menu if the current track is playing.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Add Stop to the context menu if the current track is playing or paused.
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only once the bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Add Rewind to the context menu.
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (cacheService.hasFile(getCurrentUrl())) {
                // Add Delete to the context menu.
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        } while (false);
    }

    /**
     * Cases that start an activity break out of the switch; every other handled case returns true
     * directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.cancel_download:
                // Cancel Download
                if (cacheService != null) {
                    // Without a cache service cancel does nothing, unlike delete and download,
                    // which fall back to a service intent.
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case R.id.delete:
                // Delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                return true;

            case R.id.download:
                // Download
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.goto_current_track:
                // Go to Currently Playing Track
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, and the user is told so.
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                // Preferences
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.rewind:
                // Rewind
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setIndex(audioItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case R.id.share:
                // The text is built as title, then artist, album and formatted date in parentheses
                // where present, then the url, for example "Title (Artist, Album, Date) url";
                // without a playlist the activity title is used.
                String dateTimeText = getTitle().toString();
                if (playlist != null) {
                    String url, artist, album, date;
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        dateTimeText = audioItem.title;
                        artist = audioItem.artist;
                        album = audioItem.album;
                        date = audioItem.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            dateTimeText += " (";
                            if (hasArtist) {
                                dateTimeText += artist;
                                if (hasAlbum) {
                                    dateTimeText += ", " + album;
                                }
                                if (hasDate) {
                                    Date articleDate = DateParser.parse(date);
                                    if (articleDate != null) {
                                        dateTimeText += ", " + DateUtils.formatDateTime(this, articleDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                dateTimeText += album;
                                if (hasDate) {
                                    Date articleDate = DateParser.parse(date);
                                    if (articleDate != null) {
                                        dateTimeText += ", " + DateUtils.formatDateTime(this, articleDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date articleDate = DateParser.parse(date);
                                if (articleDate != null) {
                                    dateTimeText += DateUtils.formatDateTime(this, articleDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            dateTimeText += ")";
                        }

                        url = audioItem.url;
                        dateTimeText += " ";
                        dateTimeText += url;
                    } else {
                        // A playlist without an item at trackIndex leaves an empty text.
                        dateTimeText = "";
                    }
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The assembled text is placed into the listening_to template before sending.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, dateTimeText));
                break;

            case R.id.stop:
                // Stop
                if (isPlaylistPlaying()) {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        this.startActivity(intent);
        return true;
    }

    /**
     * Fetches the playlist, shows the episode, binds both services, registers the receivers and
     * refreshes the seek bar; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast28750_PlaylistManager.getCurrentPlaylist();
        }
        
        if (playlist != null) {
            int index = -1;
            // A saved or earlier index wins over the intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                index = this.trackIndex;
                loadTrack(index);
            } else {
                // Load the specified episode.
                Intent intent = this.getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Preferences are re-read on every start, so a change made in PodcastPreferences applies
        // on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound) {
            if (!audioBindRequested) {
                audioBindRequested = true;
                Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
                // The audio service is only bound here, not started; startAudioService starts it
                // when playback begins.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceConnected) {
            if (!cacheBindRequested) {
                cacheBindRequested = true;
                Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                // The cache service is both started and bound, so it stays alive independently of
                // this binding.
                startService(intent);

                bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        } else {
            // Still connected from before: only the cache selection and merge are redone.
            if (cacheService != null) {
                cacheService.selectCache(CACHE_FILENAME);
                cacheService.mergeCacheFile(Podcast28750_CACHE_FILENAME);
            }
        }

        if (audioServiceReceiver == null) {
            // Register the Audio Service BroadcastReceiver
            IntentFilter intentFilter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent within this app's process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // Register the File Downloader BroadcastReceiver
            IntentFilter intentFilter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            // Register the Audio Cache BroadcastReceiver
            IntentFilter intentFilter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        // Does nothing until the audio service is bound; onServiceConnected calls it again at that
        // point.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Must run before the reference is cleared below, since the save receives cacheService.
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        if (audioServiceBound || audioBindRequested) {
            // A bind that was requested but never connected still has to be unbound, hence the
            // check on either flag.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Clearing the views makes the next start look them up again and stops progressUpdater at
        // its null check.
        statusText = null;
        seekBar = null;
    }

    @Override 
    public void onResume() {
        super.onResume();
    }

    @Override 
    public void onPause() {
        super.onPause();
    } 

    @Override
    public void onBackPressed() {
        // Closes the screen before the default back handling runs.
        finish();

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Plays using the preferred mode, as the context Play entry does.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on this track, as checked in pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Applies audio service broadcasts to this screen, ignoring ones that concern other players,
     * files or tracks.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATE");
                int playerType = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("net.calsazo.nabilalawadhyqisasMp3.extra.CURRENT_ITEM");
                // Any state change from another player type, item or track resets this screen to
                // stopped with the play button shown.
                if (playerType != 2 || playlist == null || audioItem == null || playlist.getCurrentIndex() != trackIndex || !audioItem.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    return;
                }

                // Maps states the same way syncWithService does, but from the broadcast rather
                // than by querying the service.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;

                updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                if (playbackState == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlinking();
                    cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    startBlinking();
                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    stopBlinking();
                    cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
                } else {
                    if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        AudioItem currentAudioItem = playlist.getItem(trackIndex);
                        if (currentAudioItem != null && currentAudioItem.isRemote()) {
                            // Has the current item been downloaded to the cache?
                            if (cacheService == null || !cacheService.hasFile(currentAudioItem.url)) {
                                // No.  Show a buffering status.
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    return;
                }

                showCacheStatus(cacheStatus);

                // Going to Playing can make the go-to-current-track item apply, so its visibility
                // is rechecked.
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                    updateGotoItemVisibility();
                }
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the bar and are saved as the file's
                // cache index.
                String filename = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (cacheService != null) {
                        cacheService.setIndex(filename, position);
                    }
                }
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text.
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service advances within this playlist, the screen follows it to the new
                // track.
                int index = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", -1);
                if (index != trackIndex && isPlaylistPlaying()) {
                    loadTrack(index);
                }
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors for the episode on screen; broadcasts for
     * other urls are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (fileUrl.equals(getCurrentUrl())) {
                        long progress = intent.getLongExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PROGRESS_BYTES", 0);
                        long maximum = intent.getLongExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TOTAL_BYTES", 0);
                        // A known total gives a formatted "x of y" text and a kilobyte progress
                        // bar; a total of 0 gives a byte count only.
                        if (maximum > 0) {

                            String statusString = TimeFormatter.formatProgress(context, progress, maximum, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(statusString);

                            int currentValue = TimeFormatter.toKilobytes(progress);
                            int maxValue = TimeFormatter.toKilobytes(maximum);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maxValue);
                                downloadProgress.setProgress(currentValue);
                                // The bar hides once the current kilobyte count reaches the total.
                                downloadProgress.setVisibility(currentValue < maxValue ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String statusString = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
                            setStatusText(statusString);
                        }
                        // The menu is refreshed on each progress tick, so cancel appears as soon
                        // as the download runs.
                        updateMenuItems();
                    }
                }
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (fileUrl.equals(getCurrentUrl())) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (fileUrl.equals(getCurrentUrl())) {
                        String errorMessage = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A supplied message is shown verbatim in the error template;
                            // otherwise the generic ERROR label is shown.
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows cache service broadcasts for the episode on screen; note that the extra naming the
     * file differs by action: FROM_URI, FILENAME or FILE.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                // Only a load of either of this screen's cache files refreshes the menus.
                if (cacheFilename != null && (cacheFilename.equals(CACHE_FILENAME) || cacheFilename.equals(Podcast28750_CACHE_FILENAME))) {
                    updateMenuItems();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        updateMenuItems();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        // The progress bar is hidden and the menus refreshed, so delete replaces
                        // download and cancel.
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                        if (cacheService != null && playlist != null) {
                            // When the service plays this track, its position is saved together
                            // with DOWNLOADED. Otherwise the position is -1 and only the status is
                            // set.
                            int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                            if (position != -1) {
                                cacheService.setIndexStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Handled like a finished download, including saving the live position when the
                // service is on this track.
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                        if (cacheService != null && playlist != null) {
                            int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                            if (position != -1) {
                                cacheService.setIndexStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        // The deleted notice stays for 4500 ms before the real status is shown
                        // again.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Playback state takes precedence over the cache status;
                                    // without a service only the cache status is used.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                        } else if (cacheService != null) {
                                            showCacheStatus(cacheService.getStatus(getCurrentUrl()));
                                        }
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast28750_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // This action names the file in FILENAME, not FROM_URI.
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        String errorMessage = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUrl = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (fileUrl.equals(getCurrentUrl())) {
                        String cacheStatusString = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATUS");
                        if (cacheStatusString != null) {
                            // The status string is turned back into the enum before it is shown
                            // and the menus refreshed.
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(cacheStatusString);

                            showCacheStatus(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }
}
