/*
 * Shows one podcast episode from a shared playlist and controls its playback, streaming, download
 * and cache state through two bound services: AudioService plays the audio, and AudioCacheService
 * tracks cached files, per-URL statuses and resume positions. onStart loads the track, binds both
 * services and registers three local broadcast receivers. onStop saves the cache, unbinds and
 * unregisters, so the service fields are null outside that span, which is why most methods check
 * them first. Playback and download events reach the screen only through the receivers, which
 * filter by the shown track's URL before updating the status text, seek bar, play/pause buttons
 * and menu visibility. Seek bar progress, which is also what gets stored as a resume index, is
 * treated as milliseconds throughout.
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

public class Podcast28753_Episode extends AndromoActivity {

    // Parent reachability helper
    private static AndromoActivity.ParentChecker parentReachabilityHelper = new AndromoActivity.ParentChecker();

    /**
     * Intent extra carrying the playlist position to show. It is read in onCreate, onStart and
     * onNewIntent, where the default of -1 means none was given.
     */
    static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex, so a recreated instance can
     * reload the same episode.
     */
    private static final String KEY_TRACK = "Track";

    /**
     * Cache file that the cache service is switched to on every connect and on every onStart. The
     * per-podcast cache file is merged into it, and a LOADED broadcast for either name refreshes
     * the menu.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * When false, onPrepareOptionsMenu hides download, cancel and delete, and the context menu
     * omits both download entries.
     */
    private static boolean downloadEnabled;
    /**
     * Index of this screen, resolved through ActivityHelper in onCreate while it is still -1, and
     * used to build an activity name in loadTrack.
     */
    int activityId = -1;
    /**
     * Playlist position shown on screen, and -1 until loadTrack accepts an index. The URI, title,
     * cache lookups and every "is this the active track" test derive from it.
     */
    private int trackIndex = -1;
    private boolean showShareItem = false;
    private Playlist playlist;
    /**
     * Mode used by the play button and the context menu's Play entry. onStart replaces it with the
     * stored preference each time.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * Set only after onServiceConnected has obtained a live service, and cleared on disconnect or
     * in onStop.
     */
    private boolean audioServiceBound;
    /**
     * Set as soon as bindService is called, so onStart and startAudioService don't bind twice
     * while the connection is pending, and so onStop still unbinds a pending connection.
     */
    private boolean audioBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache service connects, even if the binder's reference turns out to be null.
     */
    private boolean cacheServiceConnected;
    /**
     * Guards against a second bind of the cache service before its connection arrives, and tells
     * onStop to unbind.
     */
    private boolean cacheBindRequested;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * Flipped on each blink tick to alternate the current time text between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Main-thread handler used to replace the "deleted" status message after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * Color applied to the control icons and texts. It keeps this initial value if the toolbar
     * theme attribute resolves to no resource.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Background color received in onToolbarSwatchReady and painted onto the controls and the
     * episode header.
     */
    private int toolbarColor;

    /**
     * Looks up the seek bar lazily and caches it. onStop clears the cache so the view is found
     * again after a restart. Callers use the seekBar field directly once this returns non-null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Prefers the cache service's status for the URI, and falls back only when that status is NONE
     * or the service is unbound. Example: a downloaded file that is playing gives DOWNLOADED; with
     * no cache service bound, the caller's PLAYING fallback is shown.
     */
    private CacheItem.CacheStatus resolveCacheState(String uri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus st = audioCacheService != null
                ? audioCacheService.getStatus(uri)
                : CacheItem.CacheStatus.NONE;
        return st != CacheItem.CacheStatus.NONE ? st : fallback;
    }

    /**
     * -1 means no explicit color. In that case the text color of the theme named by the
     * toolbar_theme attribute is used, and if the attribute resolves to 0 the current tintColor
     * stays.
     */
    private void applyTintColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            tintColor = color;
        }
        
        // SRC_IN tints the icon's shape with the color. Any of these views missing from the layout
        // is skipped.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) time.setTextColor(tintColor);
        
        TextView statusTv = (TextView) findViewById(R.id.status_text);
        if (statusTv != null) statusTv.setTextColor(tintColor);
        
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(tintColor);
        
        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null) track.setTextColor(tintColor);
        
        TextView date = (TextView) findViewById(R.id.date_text);
        if (date != null) date.setTextColor(tintColor);
    }

    /**
     * Sends the command with startService, then binds only if not yet bound. When already bound,
     * the seek bar is refreshed at once, because no new onServiceConnected will arrive to do it.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds the item only if its id is not already in the menu, so each id appears at most once.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) menu.add(0, id, 0, titleResId);
    }

    /**
     * STOPPED and READY clear the status line, and every other status shows its own label. The
     * text view is looked up lazily because onStop drops the cached reference.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED ||
                status == CacheItem.CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Shows free text such as buffering, download progress or error messages in the same status
     * line.
     */
    private void showStatusMessage(String message) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(message);
    }

    /**
     * Routes a play request by item kind. Local files and assets play directly. Remote items
     * already in the cache play from the cache. Other remote items stream when mode is STREAM, or
     * otherwise start a download. Every play intent carries the seek bar position as SEEK_TO and
     * also stores it as the URL's resume index.
     */
    private void playTrack(PlayMode mode) {
        // Nothing happens without a playlist, or with an index the playlist rejects.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        // The bound service is handed this playlist and made active first, so the TRACK_INDEX sent
        // below refers to a position in this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        // Stops here for items that are neither local nor asset and are either live streams or not
        // remote. Only local, asset and non-live remote items continue.
        if (!item.isLocalFile() && !item.isAsset() && (item.isLiveStream() || !item.isRemote())) return;

        if (item.isLocalFile() || item.isAsset()) {
            Intent audioIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
            // Playback resumes where the seek bar sits. For example, a bar at 90000 sends SEEK_TO
            // 90000 and stores 90000 as the resume index.
            int seekPosition = getSeekProgress();
            audioIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekPosition);
            
            if (audioCacheService != null)
                audioCacheService.setIndex(item.url, seekPosition);

            showCacheStatus(CacheItem.CacheStatus.PLAYING);
            startAudioService(audioIntent);
            return;
        }

        // From here on, remote items need the cache service, both to check for a cached copy and
        // to stream or download.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.hasFile(item.url)) {
            Intent audioIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekProgress();
            audioIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekPosition);
            
            audioCacheService.setIndex(item.url, seekPosition);

            // A cached file shows PLAYING unless the service is already on this URL and streaming
            // it, in which case STREAMING is kept.
            CacheItem.CacheStatus status = null;
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().url)) {
                if (audioService.isStreaming())
                    status = CacheItem.CacheStatus.STREAMING;
            }
            if (status == null) status = CacheItem.CacheStatus.PLAYING;
            
            showCacheStatus(status);
            startAudioService(audioIntent);
            return;
        }

        if (mode == PlayMode.STREAM) {
            Intent audioIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekProgress();
            audioIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekPosition);
            
            audioCacheService.setIndex(item.url, seekPosition);

            // The reverse of the case above: STREAMING is shown unless the service is already
            // playing this URL from a local file.
            CacheItem.CacheStatus status = null;
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().url)) {
                if (audioService.isPlayingLocalFile())
                    status = CacheItem.CacheStatus.PLAYING;
            }
            if (status == null) status = CacheItem.CacheStatus.STREAMING;
            
            showCacheStatus(status);
            startAudioService(audioIntent);
        } else if (canDownload(item.url)) {
            String fromUri = item.url;
            if (fromUri != null && fromUri.length() > 0) {
                // A download needs external storage to be available; otherwise only a toast is
                // shown.
                if (StorageUtils.isStorageAvailable()) {
                    audioCacheService.setIndex(item.url, getSeekProgress());
                    if (!audioCacheService.downloadFile(fromUri, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The whole buttons area gets the listener matching
     * the visible button, so a tap anywhere in it acts like that button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false without the cache service, and false while the URL is queued, downloading,
     * downloaded or playing. Every other status, including NONE, STREAMING and PAUSED, permits a
     * download.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Makes index the shown track and fills the header from its item. An index with no item leaves
     * everything, trackIndex included, unchanged. It then pulls cache status, resume position,
     * menu visibility and playback state from the services. Called before they connect, it shows
     * only the item's own data, and the connection callbacks redo part of this work.
     */
    private void loadTrack(int index) {
        if (playlist == null) return;

        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String date = "";

        // pubDate is shown as abbreviated text relative to now, with minute granularity. If
        // DateParser can't parse it, the raw string is shown as is.
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date _date = DateParser.parse(item.pubDate);
            Date now = new Date();
            if (_date != null)
                date = DateUtils.getRelativeTimeSpanString(_date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                date = item.pubDate;
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) titleText.setText(title);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        // Uses the x_of_y format with a 1-based position. For example, trackIndex 2 in a 12-item
        // playlist passes 3 and 12.
        if (trackIndex != -1 && playlist != null) {
            String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) { trackText.setText(text); trackText.setVisibility(View.VISIBLE); }
        } else if (trackText != null) {
            trackText.setVisibility(View.GONE);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        // The date row is hidden when neither a parsed nor a raw date is available.
        if (date != null && date.length() > 0) {
            if (dateText != null) { dateText.setText(date); dateText.setVisibility(View.VISIBLE); }
        } else if (dateText != null) {
            dateText.setVisibility(View.GONE);
        }

        TextView descTxt = (TextView) findViewById(R.id.description_text);
        // Falls back to the no_description string when the item has no description.
        if (descTxt != null) descTxt.setText(description != null ? description : getString(R.string.no_description));

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTxt = (TextView) findViewById(R.id.artist_text);
        if (("").length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistTxt != null) { artistTxt.setText(""); artistTxt.setVisibility(View.VISIBLE); }
        } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistTxt != null) artistTxt.setVisibility(View.GONE);
        }

        // Does nothing until the cache service is bound.
        updateCacheStatus(item.url);

        // The download bar stays only while this URL is DOWNLOADING. FileDownloaderReceiver
        // progress updates show it again.
        if (getCacheState(item.url) != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // item.duration is in seconds here. For example, 1800 shows as formatSeconds(1800) and
        // sets the bar max to 1,800,000, matching the millisecond positions. When the duration is
        // 0 or less, the previous max stays until updateSeekBar takes it from the service.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
        }

        restoreCachedProgress(item.url);

        updateGotoCurrentItem();
        updateMenuItems();
        // Does nothing until the audio service is bound.
        syncPlaybackState();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityHelper.getActivityName(this, activityId)).append(")");
    }

    /**
     * True when the bound service holds the same playlist as this screen, whatever track it is on
     * and whether or not it is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) return false;
        return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares against the playlist's own current index, not the service's track index.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Used for the cancel entries, which apply both before a download starts and while it runs.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistPlaying, because the service's track index must also equal the shown
     * track. Only then do the service's position and duration belong to this screen.
     */
    private boolean isActiveTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Matches a broadcast's file against the shown URL; null or empty input never matches.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentUri());
    }

    /**
     * Returns NONE when the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheState(String uri) {
        return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Acts only when the service is on the shown track. The cache entry is marked PAUSED before
     * the PAUSE command is sent. The buttons and blinking change later, when the STATE_CHANGED
     * broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (audioCacheService != null) audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            Intent pauseServiceIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseServiceIntent);
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Plays in the mode read from preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playMode);
            
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the shown track is the one the service is on.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates for the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATE");
                int playerType = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.calsazo.nabilalawadhyqisasMp3.extra.CURRENT_ITEM");
                // State changes apply only for player type 2, and only when the broadcast's
                // current item is this playlist's current item and that item is the shown track.
                // Any other state change resets the seek bar and buttons to not-playing.
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
                    // anything else, including null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateString);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    CacheItem.CacheStatus st = null;
                    // Playing refreshes the bar and restarts the once-a-second updater. Paused
                    // blinks the time. Stopped rewinds the bar to 0:00.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        st = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        st = CacheItem.CacheStatus.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        st = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasFile(item.url)))
                                showStatusMessage(getString(R.string.buffering));
                        }
                        return;
                    }
                    if (st != null) showCacheStatus(st);

                    // The goto-current-track item is rechecked only for Playing.
                    if (AudioService.PlaybackState.valueOf(playbackStateString) == AudioService.PlaybackState.Playing)
                        updateGotoCurrentItem();
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");
                // A position update applies only when its file is the shown URL. It is also stored
                // as the resume index, so leaving and returning restores it.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) audioCacheService.setIndex(file, seekPosition);
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED".equals(action)) {
                // This local trackIndex shadows the field, hence the qualified access on the next
                // line. The screen follows a track change only while the service plays this
                // playlist.
                int trackIndex = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast28753_Episode.this.trackIndex && isPlaylistPlaying()) loadTrack(trackIndex);
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) showCacheStatus(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Reflects download progress, cancellation and errors, but only for the shown URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows progress of total. The bar gets kilobyte
                    // values from toKilobytes, since ProgressBar takes ints, and it hides once
                    // progress equals max. With an unknown total (0), only the downloaded amount
                    // is shown.
                    if (totalBytes > 0) {
                        showStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toKilobytes(progressBytes);
                        int max = TimeFormatter.toKilobytes(totalBytes);
                        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Refreshed so download and cancel visibility follow the new status.
                    updateMenuItems();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String msg = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
                    // A non-empty message is shown through the error_message format; otherwise the
                    // generic ERROR label is shown.
                    if (msg != null && msg.length() > 0)
                        showStatusMessage(context.getString(R.string.error_message, msg));
                    else
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts about the shown URL's file: cache loading, download start
     * and finish, deletion, cancellation, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                // Loading either the selected cache file or the merged per-podcast file can change
                // what is cached, so both refresh the menu.
                if (filename != null && (filename.equals(CACHE_FILENAME) || filename.equals("Podcast28753_cache.dat")))
                    updateMenuItems();
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    // A file that was already in the cache is handled like a fresh download:
                    // progress is hidden and DOWNLOADED is shown.
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        int position = -1;
                        // getPosition is used only when the audio service plays this track. With
                        // -1, only the status is changed and the stored resume index is kept as it
                        // was.
                        if (isActiveTrack()) position = audioService.getPosition();
                        if (position != -1)
                            audioCacheService.setIndexStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                        else
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows the deleted message, then after 4500 ms replaces it with the live status.
                // If the audio service is bound, that is PLAYING or PAUSED from it, else the
                // cache's status for the URL.
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused()) showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    else if (audioCacheService != null) showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, alongside the temporary status text.
                    Toast.makeText(Podcast28753_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // For this action the URI is read from the FILENAME extra. ERROR and STATUS_CHANGE
                // below read it from FILE, not FROM_URI.
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);

                    updateMenuItems();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String msg = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0)
                        showStatusMessage(context.getString(R.string.error_message, msg));
                    else
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    updateMenuItems();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String statusString = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must name a CacheStatus constant, or valueOf throws; a
                        // null extra is skipped.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Decides, on connect, which playlist the service and this screen share.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The binder hands out the service through serviceRef. A null result leaves the bind
            // flags as they are and skips all setup.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) return;
            audioServiceBound = true;
            updateSeekBar();

            // With a playlist, there are three cases. An empty service takes ours. The same
            // playlist makes this screen adopt the service's instance, so the current index and
            // state are shared. A different playlist is replaced only when the service is not
            // Preparing, Playing or Paused, so other playback is not cut off.
            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                } else if (!((svcPlaylist.playbackState == AudioService.PlaybackState.Preparing)
                        || (svcPlaylist.playbackState == AudioService.PlaybackState.Playing)
                        || (svcPlaylist.playbackState == AudioService.PlaybackState.Paused))) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the menu so goto-current-track reflects the service's playlist.
                supportInvalidateOptionsMenu();
                // Restarts the pause blink if the service is paused on this exact item.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem()))
                        startBlinking();
                }
            } else {
                // Without a playlist, the service's playlist is adopted only if it is for player
                // type 2 and names this activity's class, either exactly or through the contained
                // activityName. Its current track is then shown.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() > 0 && (audioService.playerType == 2)) {
                    String className_str = getClass().getName();
                    if (className_str.equals(svcPlaylist.activityClassName) || className_str.contains(svcPlaylist.activityName)) {
                        playlist = svcPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // onStop clears these fields itself after unbinding; this runs only when the connection is
        // lost.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, selects this screen's cache, merges the per-podcast file into it, then refreshes
     * status, resume position and menu for the shown track.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                audioCacheService.selectCache(CACHE_FILENAME);
                audioCacheService.mergeCacheFile("Podcast28753_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.url);
                        
                        boolean isActiveTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                        // The stored resume point is applied only when the service isn't on this
                        // track. Otherwise updateSeekBar shows the service's live position.
                        if (!isActiveTrack) {
                            restoreCachedProgress(item.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        // Clears the reference so later calls fall back to their no-cache paths.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };
    /**
     * On each Blinker tick, toggles the current time text. It does nothing until currentTimeText
     * has been looked up.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Rewinds the bar to 0 and the text to 0:00 without touching the stored resume index.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Polls the service position and reposts itself every 1000 ms while playing. Once playback
     * pauses or stops it stops rescheduling, and updateSeekBar starts it again. It moves the bar
     * only for the shown track; for example, position 65000 sets progress 65000 and the text
     * formatMillis(65000).
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // After onStop clears seekBar or the service, the chain ends here.
            if (seekBar == null || audioService == null) return;
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean isActiveTrack = isPlaylistPlaying() && audioService.trackIndex == trackIndex;
                if (isActiveTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Always re-finds the seek bar, since onStop drops it. For the active, prepared track, max and
     * position come from the service. Otherwise the bar shows the stored resume index for the URL,
     * or 0. It then installs the drag listener and sets the buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isActiveTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && isActiveTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                // The progress loop starts only while actually playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int cachedPosition = audioCacheService.getCacheIndex(item.url);
                    if (cachedPosition > 0) {
                        seekBar.setProgress(cachedPosition);
                        setCurrentTime(TimeFormatter.formatMillis(cachedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or item, only the bar is zeroed and the time text
                    // keeps its value.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only if it is on this track, but the
                    // time text and resume index update regardless, so a later play starts from
                    // the dragged point.
                    if (fromUser && audioService != null) {
                        if (isPlaylistPlaying() && audioService.trackIndex == trackIndex)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null)
                            audioCacheService.setIndex(getCurrentUri(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The play button is shown unless the service is playing this exact track.
            boolean isPlaying = audioService.isPlaying() && isActiveTrack;
            updatePlayPauseButtons(isPlaying);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) playlist = Podcast28753_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                    if (index != -1)
                        loadTrack(index);
                }
            }
        }
        // Read again on every start, so a change made in PodcastPreferences applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started; startAudioService starts it when
        // playback is requested.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent audioIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound. BIND_ADJUST_WITH_ACTIVITY makes its process
        // importance follow this activity's. If it is already connected, the cache selection and
        // merge are repeated as on first connect.
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheServiceConnected && audioCacheService != null) {
            audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.mergeCacheFile("Podcast28753_cache.dat");
        }
        // These are local broadcasts, so only broadcasts sent through this app's
        // LocalBroadcastManager arrive. Each receiver is registered once per start and removed in
        // onStop.
        if (audioServiceReceiver == null) {
            IntentFilter ifil = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED");
            ifil.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifil.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED");
            ifil.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED");
            ifil.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR");
            ifil.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, ifil);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter ifil = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.DOWNLOADED");
            ifil.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.PROGRESS");
            ifil.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.CANCELLED");
            ifil.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.ERROR");
            ifil.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, ifil);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter ifil = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED");
            ifil.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE");
            ifil.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            ifil.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED");
            ifil.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED");
            ifil.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR");
            ifil.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED");
            ifil.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADING");
            ifil.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, ifil);
        }
        // Syncs the bar if the service is already bound; otherwise onServiceConnected does it.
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

    @Override
    public void onStop() {
        super.onStop();
        // Must run before the unbinding below nulls audioCacheService.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Dropped so the next start looks the views up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isPlaying && playlistTrackIndex != -1
                        && playlistTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.hasFile(uri);
            if (downloadItem != null) downloadItem.setVisible(isDownloadable && canDownload(uri));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            if (deleteItem != null) deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasFile(getCurrentUri()));
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String currentUri;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        loadTrack(currentTrack);
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                // Rewinds the playlist's current item, which may differ from the shown one. The
                // shown bar resets only when this track is active.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setIndex(currentItem.url, 0);
                    }
                    if (getSeekBar() != null && isActiveTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Without a bound cache service, the same request goes as a DOWNLOAD command intent
            // with AUTOPLAY false.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                return true;
            // Without a bound cache service, deletion is requested through a DELETE command
            // intent.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.share:
                // currentUri holds the share text: title, an optional parenthesized part, then the
                // URL. For example, title T, artist A, no album and a parsable date give "T (A,
                // formatted date) url". A date-only item whose date won't parse gives "T () url".
                // With no item the text is empty; with no playlist the activity title is kept.
                String title = "";
                currentUri = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        currentUri = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            currentUri += " (";
                            if (hasArtist) {
                                currentUri += artist;
                                if (hasAlbum) currentUri += ", " + album;
                                if (hasDate) {
                                    Date _date = DateParser.parse(date);
                                    if (_date != null)
                                        currentUri += ", " + DateUtils.formatDateTime(this, _date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                currentUri += album;
                                if (hasDate) {
                                    Date _date = DateParser.parse(date);
                                    if (_date != null)
                                        currentUri += ", " + DateUtils.formatDateTime(this, _date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                Date _date = DateParser.parse(date);
                                if (_date != null)
                                    currentUri += DateUtils.formatDateTime(this, _date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            currentUri += ")";
                        }
                        currentUri += " ";
                        currentUri += currentItem.url;
                    } else {
                        currentUri = title;
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // The assembled text is wrapped in the listening_to format.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, currentUri));
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Returns the URL of the shown item, or empty when there is no playlist or item. Empty never
     * matches in isCurrentFile or the receivers' non-empty checks.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) return item.url;
        }
        return "";
    }

    /**
     * Leaves the status text as it is while the cache service is unbound.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null)
            showCacheStatus(audioCacheService.getStatus(uri));
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Only positive stored positions are restored; 0 or less leaves the bar unchanged.
     */
    private void restoreCachedProgress(String uri) {
        if (audioCacheService != null) {
            int cachedPosition = audioCacheService.getCacheIndex(uri);
            if (cachedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachedPosition);
                setCurrentTime(TimeFormatter.formatMillis(cachedPosition));
            }
        }
    }

    /**
     * Shows the item when the service plays this playlist and the playlist's current index isn't
     * the shown track. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean showMenuItem = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
            if (isVisible != showMenuItem) {
                gotoCurrentTrackItem.setVisible(showMenuItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(time);
    }

    /**
     * Follows onPrepareOptionsMenu's rules, except that cancel appears only while DOWNLOADING.
     * With no cache service or playlist, all three items hide. The menu is invalidated once, and
     * only if anything changed.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.hasFile(uri);
            if (downloadItem != null) {
                boolean showMenuItem = downloadItem.isVisible();
                boolean show = isDownloadable && canDownload(uri);
                if (showMenuItem != show) {
                    downloadItem.setVisible(show);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean showMenuItem = cancelDownloadItem.isVisible();
                boolean show = isDownloadable && isDownloading(uri);
                if (showMenuItem != show) {
                    cancelDownloadItem.setVisible(show);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean showMenuItem = deleteItem.isVisible();
                boolean show = item != null && item.isRemote() && audioCacheService.hasFile(getCurrentUri());
                if (showMenuItem != show) {
                    deleteItem.setVisible(show);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) supportInvalidateOptionsMenu(); 
    }

    /**
     * Looks up the current time view lazily and caches it; the blink and stopBlinking rely on this
     * cached view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(time);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Applies the service's current state to the buttons, bar, blinking and status, as the
     * STATE_CHANGED branch does, when a track is loaded rather than on a broadcast. States other
     * than the four handled leave the status text untouched.
     */
    private void syncPlaybackState() {
        if (audioService == null) return;
        updatePlayPauseButtons(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getPlaybackState();
        CacheItem.CacheStatus st;
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            st = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            st = CacheItem.CacheStatus.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            st = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasFile(item.url))) {
                    showStatusMessage(getString(R.string.buffering));
                }
            }
            return;
        } else {
            return;
        }
        
        showCacheStatus(st);
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist p = Podcast28753_PlaylistManager.getCurrentPlaylist();
            if (p != null) playlist = p;
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (index != -1) loadTrack(index);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Restored in onCreate, and loaded in onStart once the playlist is available.
        savedInstanceState.putInt(KEY_TRACK, trackIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28753_activity_title);


        // Inflate controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps whatever id the inflated layout's root declares.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        // Both buttons and the wrapper open the same context menu on long press.
        if (playButton != null) { playButton.setOnClickListener(playClickListener); registerForContextMenu(playButton); }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) { pauseButton.setOnClickListener(pauseClickListener); registerForContextMenu(pauseButton); }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);
        
        // Resolve this activity's index
        if (activityId == -1) activityId = ActivityHelper.getActivityIndex(this, Podcast28753.class.getName());

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing. If the playlist isn't set yet,
            // onStart loads this index because it is no longer -1.
            trackIndex = savedInstanceState.getInt(KEY_TRACK);
            if (playlist != null && trackIndex != -1) loadTrack(trackIndex);
        }
        // With a playlist but no restored index, the intent's extra is shown, after refreshing the
        // playlist from the manager.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                playlist = Podcast28753_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks for the toolbar theme's text color; onToolbarSwatchReady may replace it later.
        applyTintColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) return;
        AudioItem item = playlist.getItem(trackIndex);
        boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.hasFile(getCurrentUri());
        // Items that are local, assets, already cached or missing get only play, pause and stop
        // entries.
        if (!isDownloadable) {
            if (audioService == null) {
                // With no service, isActiveTrack is false, so Play is always offered.
                if (!(isActiveTrack() && audioService.isPlaying()))
                    addMenuItemIfAbsent(menu, PLAY, R.string.audio_context_menu_play);
            } else {
                if (!(isActiveTrack() && audioService.isPlaying()))
                    addMenuItemIfAbsent(menu, PLAY, R.string.audio_context_menu_play);
                if (isActiveTrack() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, PAUSE, R.string.audio_context_menu_pause);
                if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, STOP, R.string.audio_context_menu_stop);
            }
        } else {
            if (downloadEnabled) {
                if (canDownload(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, DOWNLOAD, R.string.audio_context_menu_download);
                }
            }
            if (isQueuedOrDownloading(getCurrentUri()))
                addMenuItemIfAbsent(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            
            String uri = getCurrentUri();
            // Streaming is offered unless the URL is already streaming, downloading, downloaded,
            // playing or paused.
            boolean shouldStream = true;
            if (audioCacheService != null) {
                CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                if (status == CacheItem.CacheStatus.STREAMING
                        || status == CacheItem.CacheStatus.DOWNLOADING
                        || status == CacheItem.CacheStatus.DOWNLOADED
                        || status == CacheItem.CacheStatus.PLAYING
                        || status == CacheItem.CacheStatus.PAUSED)
                    shouldStream = false;
            }
            if (shouldStream)
                addMenuItemIfAbsent(menu, LOAD_FOR_STREAM, R.string.audio_context_menu_stream);
            if (isActiveTrack() && audioService.isPlaying())
                addMenuItemIfAbsent(menu, PAUSE, R.string.audio_context_menu_pause);
            if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItemIfAbsent(menu, STOP, R.string.audio_context_menu_stop);
        }
        // Rewind is offered once the bar has moved past 0.
        if (seekBar != null) {
            int pos = seekBar.getProgress();
            if (pos > 0) addMenuItemIfAbsent(menu, RESTART, R.string.audio_context_menu_rewind);
        }
        // Delete is offered whenever the URL has a cached file.
        if (audioCacheService.hasFile(getCurrentUri()))
            addMenuItemIfAbsent(menu, DELETE, R.string.audio_context_menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        Intent intent;
        switch (menuItemIndex) {
            case LOAD_FOR_STREAM:
                playTrack(PlayMode.STREAM);
                break;
            case PLAY:
                playTrack(playMode);
                break;
            case PAUSE:
                if (isActiveTrack()) pausePlayback();
                return true;
            case RESTART:
                // Same as the options menu rewind: the service rewinds its current item, and the
                // shown bar resets only for the active track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setIndex(currentItem.url, 0);
                    }
                    if (getSeekBar() != null && isActiveTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case STOP:
                if (isPlaylistPlaying()) {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case DOWNLOAD_AND_PLAY:
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) return true;
                // A fresh request code keeps this PendingIntent distinct from earlier ones.
                // Android treats PendingIntents with equal intents and request codes as the same.
                int downloadIndex = RequestCodeGenerator.next();
                PendingIntent playPendingIntent = Podcast28753.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, downloadIndex);
                if (audioCacheService != null) {
                    // The playback PendingIntent goes with the download. The fallback command
                    // intent carries it as AUTOPLAY_INTENT, with AUTOPLAY true.
                    audioCacheService.startDownload(getCurrentUri(), false, true, playPendingIntent);
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", true);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(intent);
                }
                break;
            case CANCEL_DOWNLOAD:
                if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentUri());
                return true;
            case DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default: return super.onContextItemSelected(item);
        }
        
        getActivityTitleForAnalytics();
        
        return true;
    }

    /**
     * Context menu item ids, matched in onContextItemSelected.
     */
    static final int DOWNLOAD_AND_PLAY = 11;
    static final int DOWNLOAD = 12;
    static final int CANCEL_DOWNLOAD = 13;
    static final int LOAD_FOR_STREAM = 14;
    static final int PLAY = 15;
    static final int PAUSE = 16;
    static final int STOP = 17;
    static final int RESTART = 18;
    static final int DELETE = 19;

    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private void startBlinking() {
        if (blinkTimer != null) blinkTimer.start();
    }

    /**
     * Does nothing until currentTimeText has been looked up. It then leaves the time visible,
     * whichever phase the blink stopped in.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument as given.
        return parentReachabilityHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity classes come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bgCol, int fontCol) {
        if (bgCol != -1) {
            toolbarColor = bgCol;
            
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
            
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) header.setBackgroundColor(toolbarColor);
        }
        applyTintColor(fontCol);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the fixed activity title string.
        return getString(R.string.Podcast28753_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }


    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same contentAdLayout used in onCreate.
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

}
