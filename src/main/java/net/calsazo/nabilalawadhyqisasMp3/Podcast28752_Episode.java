/*
 * Shows one podcast episode from a playlist, with play and pause controls, a seek bar, download
 * and cache actions, and sharing. onStart binds to AudioService and AudioCacheService and
 * registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters them,
 * so the service fields are set only between a connection callback and the next stop. The shown
 * episode is held in playlist and trackIndex. loadItem fills the views from them, and updates then
 * arrive from the connection callbacks, from syncWithService and from the receivers, most of which
 * act only on broadcasts about the file that getCurrentFile returns. User actions reach the
 * services through direct calls when bound, or otherwise through intents sent with startService.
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

import net.calsazo.nabilalawadhyqisasMp3.AudioService.PlaybackState;

import java.util.Date;

/**
 * Overrides hooks of AndromoActivity to supply the layout, toolbar, parent navigation and
 * analytics labels, and adds the episode player on top.
 */
public class Podcast28752_Episode extends AndromoActivity {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Static flag that onPrepareOptionsMenu needs for the download, cancel and delete options, and
     * that onCreateContextMenu needs for its two download entries; being static it is shared by
     * all instances.
     */
    private static boolean downloadEnabled;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Phase of the blinking current-time text: the blinker runnable shows the text when this is
     * true and hides it when false, then flips it.
     */
    private boolean blinkVisible;
    private View buttonsView;
    private LocalBroadcastManager broadcastManager;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private MenuItem gotoTrackItem;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView statusText;
    private int toolbarColor;
    private ProgressBar downloadProgress;
    /**
     * The pending flag is set before bindService so that onStart does not bind a second time while
     * a connection is on its way; onStop unbinds when either flag is set and then clears both.
     */
    private boolean playerBound;
    private boolean playerBoundPending;
    private boolean cacheBound;
    private boolean cacheBoundPending;
    /**
     * Stays -1 until onCreate looks up this podcast's activity index, which loadItem passes to
     * ActivityHelper.getActivityName.
     */
    int sourceKey = -1;

    /**
     * -1 means no episode is loaded; loadItem sets it only after playlist.getItem returns an item,
     * and onSaveInstanceState keeps it under "Track" across recreation.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;

    private PauseClickListener pauseListener = new PauseClickListener();
    private PlayClickListener playListener = new PlayClickListener();
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;

    /**
     * Color applied to the play and pause icons and to the texts in the controls;
     * applyToolbarColor replaces it with the theme or swatch text color.
     */
    private int toolbarTint = 0xDFFFFFFF;

    private AudioService audioService;
    private Playlist playlist;

    private AudioCacheService audioCacheService;

    /**
     * Play mode used by the play button and by the context menu's Play entry; onStart reloads it
     * from PodcastPreferences on every start.
     */
    private PlayMode streamMode = PlayMode.STREAM;

    /**
     * Reconciles this activity's playlist with the one the player service holds, once the binding
     * requested in onStart or startAndBind completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() can yield null; the method then returns before playerBound is set,
            // so the binding counts only as pending.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }
            playerBound = true;

            // Runs first so the seek bar, times and buttons reflect what the service is doing
            // before the playlist is reconciled.
            updateSeekBar();

            if (playlist != null) {
                // We're expecting an active playlist.
                Playlist activePlaylist = audioService.getPlaylist();
                // Three cases: the service holds this same playlist, so its instance is adopted
                // and its current index and state are shared; it holds another playlist that is
                // preparing, playing or paused, which is left alone; or it holds another idle
                // playlist or none, and ours is handed over with player type 2.
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // The same playlist is already active.
                        playlist = activePlaylist;
                    } else {
                        // A different playlist is active.
                        // Update player to current playlist.
                        if (activePlaylist.playbackState == PlaybackState.Preparing
                                || activePlaylist.playbackState == PlaybackState.Playing
                                || activePlaylist.playbackState == PlaybackState.Paused) {
                            // Do not override another active playlist.
                        } else {
                            // Prepare player with our playlist.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // No active playlist.
                    // Update player to current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The options menu is rebuilt because the goto-track item depends on which
                // playlist the service holds.
                supportInvalidateOptionsMenu();

                // The blink starts only when the service is paused on this exact item, both by
                // index and by item identity.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.getPlaybackState() == PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            AudioItem track = audioService.getCurrentItem();
                            if (currentItem.isSameAs(track)) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // We're expecting no playlist.
                Playlist activePlaylist = audioService.getPlaylist();
                // Adopts the service's playlist only when it is non-empty, was set with player
                // type 2 and belongs to this activity; loadItem then shows that playlist's current
                // track.
                if (activePlaylist != null
                        && activePlaylist.size() > 0
                        && audioService.playerType == 2) {
                    String currentActivityClassname = getClass().getName();
                    // Ownership matches on the exact class name, or on activityName appearing
                    // anywhere inside it.
                    if (currentActivityClassname.equals(activePlaylist.activityClassName) ||
                            currentActivityClassname.contains(activePlaylist.activityName)) {
                        playlist = activePlaylist;
                        loadItem(playlist.getCurrentIndex());
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service goes away without an unbind; onStop still unbinds
            // afterwards, because playerBoundPending stays true after a connection.
            playerBound = false;
            audioService = null;
        }

    };

    /**
     * Connects to the cache service that tracks download status and stored playback positions per
     * file URL.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // Set even when the reference yields null, so onStart does not bind again and its
            // cacheBound branch skips the null service.
            cacheBound = true;

            if (audioCacheService != null) {
                // The shared cache is selected first and this podcast's cache file merged second;
                // onStart repeats the same pair in the same order when already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast28752_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Shows the stored cache status and, unless the player already holds this
                        // track of this playlist, the stored playback position on the seek bar.
                        updateCacheStatus(audioItem.url);
                        if (audioService == null) {
                            restoreCacheProgress(audioItem.url);
                        } else {
                            boolean isBoundToPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isTrackLoaded = (audioService.trackIndex == trackIndex);
                            if (isBoundToPlaylist && isTrackLoaded) {
                                // Let updateSeekBar() do that when the audioService connects to update the seek bar.
                            } else { // Playlist or track changed
                                restoreCacheProgress(audioItem.url);
                            }
                        }
                    }

                    // The menu items depend on hasFile, which can only be answered once the cache
                    // service is known.
                    updateMenuItems();
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }

    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28752_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Handle 'back' button
    @Override
    public void onBackPressed() {
        // Ends the activity explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        String file;

        switch (item.getItemId()) {
            case 11: {  // Download and play
                // Download and play: Podcast28752 builds a PendingIntent for this track with a
                // fresh request code, which goes to the cache service with the download. When
                // unbound, the same request is sent as a DOWNLOAD intent with the AUTOPLAY extras.
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) return true;
                file = getCurrentFile();
                int requestCode = RequestCodeGenerator.next();
                PendingIntent playIntent = Podcast28752.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                if (audioCacheService != null) {
                    audioCacheService.startDownload(file, false, true, playIntent);
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", file);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", true);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY_INTENT", playIntent);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                return true;
            }
            case 12: {  // Download
                file = getCurrentFile();
                // Plain download; the intent fallback sets AUTOPLAY to false to match the direct
                // call.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(file, false);
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", file);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: {  // Cancel download
                // Cancelling needs the bound cache service; without it the item is consumed and
                // nothing else happens.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 14: {  // Stream
                // Stream forces PlayMode.STREAM, while Play uses streamMode, which comes from the
                // preferences.
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            }
            case 15: {  // Play
                startPlayback(streamMode);
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {  // Pause
                // Pause applies only when the service holds this playlist and this track, as
                // isPlayingCurrent checks.
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {  // Stop
                // Ignored unless the service holds this playlist; the STOP intent then stops
                // whatever track it is playing from it.
                if (!isPlayerBoundToPlaylist()) return true;
                intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
                return true;
            }
            case 18: {  // Rewind
                if (!isPlayerBoundToPlaylist()) return true;
                // Rewinds the player and stores position 0 for the playlist's current item in the
                // cache; the seek bar is reset only when the shown track is the one loaded in the
                // player.
                audioService.seekTo(0);
                if (audioCacheService != null) {
                    if (playlist != null) {
                        AudioItem nextItem = playlist.getCurrentItem();
                        if (nextItem != null) {
                            audioCacheService.setIndex(nextItem.url, 0);
                        }
                    }
                }
                if (getSeekBar() != null) {
                    if (isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case 19: {  // Delete
                // Deleting works both bound and unbound; the DELETE intent carries the file URL in
                // the same FROM_URI extra as downloads.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28752_activity_title);

        // The episode controls are inflated into the music_controls stub; with -1, which is
        // View.NO_ID, the inflated view keeps the id its own layout gives it.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and registered for context menus, so a long press opens the
        // playback and download menu; updatePlayButtons later swaps which of the two is visible.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        // The whole buttons area gets a context menu too; its click listener is set later by
        // updatePlayButtons.
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (sourceKey == -1) {
            sourceKey = ActivityHelper.getActivityIndex(this, "net.calsazo.nabilalawadhyqisasMp3.Podcast28752");
        }

        // The saved track index is restored here; onStart reloads that item once the playlist is
        // fetched from Podcast28752_PlaylistManager.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadItem(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28752_PlaylistManager.getLoadedPlaylist();
                loadItem(intentTrackIndex);
            }
        }

        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));

        // This causes the hardware volume buttons to affect the stream
        // volume used by media players - the volume of music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the tint from the toolbar theme until a swatch arrives
        // in onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist only the header is shown, since every entry
        // below depends on cache status.
        if (audioCacheService == null || playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        // Playable-now case: the item is missing, not remote or already cached, so Play, Pause and
        // Stop are chosen from the player's state. Otherwise the download, cancel and stream
        // entries are chosen from the cache status.
        if (audioItem == null || !audioItem.isRemote() || audioCacheService.hasFile(getCurrentFile())) {
            if (audioService == null) {
                // With no service isPlayingCurrent is false, so this test short-circuits and Play
                // is always added in this branch.
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            if (downloadEnabled && isDownloadable(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            if (isStreamable(getCurrentFile())) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            // isPlayingCurrent is false without a service, so audioService is only dereferenced
            // here when it is bound.
            if (isPlayingCurrent() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears whenever the seek bar is past zero; the handler ignores it when the
        // player does not hold this playlist.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.hasFile(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The item references are kept so onPrepareOptionsMenu, updateMenuItems and
        // updateGotoTrackItem can change visibility without searching the menu again.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is off the share item is removed from the inflated menu; when on, it is
        // shown as an action with the share icon.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Reuses this instance for another episode: the intent is stored so later getIntent calls
        // see it, the playlist is refreshed from the manager if it has one, and a TRACK_INDEX
        // other than -1 is loaded.
        if (intent == null) return;

        setIntent(intent);

        Playlist intentPlaylist = Podcast28752_PlaylistManager.getLoadedPlaylist();
        if (intentPlaylist != null) {
            playlist = intentPlaylist;
        }
        int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (intentTrackIndex != -1) {
            loadItem(intentTrackIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String file;
        Intent intent;

        switch (item.getItemId()) {

            case R.id.preferences:

                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.rewind:

                // Same rewind steps as the context menu: player to 0, cache index of the
                // playlist's current item to 0, and the bar reset only when this track is loaded.
                if (!isPlayerBoundToPlaylist()) return true;
                audioService.seekTo(0);
                if (audioCacheService != null) {
                    if (playlist != null) {
                        AudioItem nextItem = playlist.getCurrentItem();
                        if (nextItem != null) {
                            audioCacheService.setIndex(nextItem.url, 0);
                        }
                    }
                }
                if (getSeekBar() != null) {
                    if (isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.stop:

                if (!isPlayerBoundToPlaylist()) return true;
                intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
                return true;

            case R.id.download:

                file = getCurrentFile();
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(file, false);
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", file);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:

                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:

                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.share:

                // Builds "title (artist, album, date) url" from the non-empty parts; for example
                // title Ep7 with artist Ann, no album and a parsable date gives "Ep7 (Ann, short
                // date) url". Without a playlist the activity title is used.
                String desc = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        desc = audioItem.title;
                        String ar = audioItem.artist;
                        // Empty strings become null so one null test per part decides whether it
                        // contributes.
                        if (ar == null || ar.length() <= 0) ar = null;
                        String au = audioItem.album;
                        if (au == null || au.length() <= 0) au = null;
                        String da = audioItem.pubDate;
                        if (da == null || da.length() <= 0) da = null;
                        // A comma goes in only after a preceding part, so an album or a date alone
                        // starts right after the opening parenthesis.
                        if (ar != null || au != null || da != null) {
                            desc += " (";
                            if (ar != null) {
                                desc += ar;
                                if (au != null) {
                                    desc += ", " + au;
                                }
                                if (da != null) {
                                    // Dates that DateParser cannot parse are left out of the text.
                                    Date date = DateParser.parse(da);
                                    if (date != null) {
                                        desc += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (au != null) {
                                desc += au;
                                if (da != null) {
                                    Date date = DateParser.parse(da);
                                    if (date != null) {
                                        desc += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (da != null) {
                                Date date = DateParser.parse(da);
                                if (date != null) {
                                    desc += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            desc += ")";
                        }
                        desc += " ";
                        desc += audioItem.url;
                    }
                    title = desc;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text becomes the argument of the listening_to string and is offered as plain
                // text to apps that handle ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;

            case R.id.goto_current_track:

                // Jumps to the playlist's current index; -1 means no current track, and a missing
                // playlist gives its own message.
                if (playlist != null) {
                    int currentPlaylistTrack = playlist.getCurrentIndex();
                    if (currentPlaylistTrack != -1) {
                        loadItem(currentPlaylistTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Visible only when the service holds this playlist and its current index is set and
        // differs from the shown track; for example shown 2 and current 5 makes it visible.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPlaylistTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playlistSame && (currentPlaylistTrack != -1) && (currentPlaylistTrack != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // The download, cancel and delete options need downloadEnabled, the cache service and a
        // playlist, and all three are hidden if any is missing. An item counts as cacheable only
        // when remote and not yet in the cache.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            boolean isCacheable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile(file)) {
                isCacheable = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(isCacheable && isDownloadable(file));
            }
            if (cancelDownloadItem != null) {
                // Here cancel is visible for items that are queued or downloading.
                cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.hasFile(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from Podcast28752_PlaylistManager; an index already loaded or
        // restored takes precedence over the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast28752_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        loadItem(intentTrackIndex);
                    }
                }
            } else {
                loadItem(trackIndex);
            }
        }

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding is requested once per start, with the START action and player type 2 on the bind
        // intent; the pending flag stays set until onStop.
        if (!playerBound && !playerBoundPending) {
            playerBoundPending = true;
            Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBoundPending) {

            cacheBoundPending = true;
            Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);

        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast28752_cache.dat");
            }
        }

        // Each receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app process reach it; the null check keeps it from being registered twice before
        // onStop clears it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Refreshes the bar right away; if the player connection has not arrived, this only finds
        // the view, and onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before the service reference is cleared below; saveCacheIfChanged
        // gets the reference as it is, possibly null.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // Unbinds even when only pending, then clears both flags and the reference so onStart
        // binds afresh.
        if (playerBound || playerBoundPending) {
            unbindService(audioConnection);
            playerBound = false;
            playerBoundPending = false;
            audioService = null;
        }

        if (cacheBound || cacheBoundPending) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBoundPending = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so setStatusText and getSeekBar look the views up again; with seekBar null the
        // progressUpdater loop also ends at its next run.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color; otherwise the controls and the episode header take the swatch
        // as background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout;
            layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The text color is applied even without a swatch, and -1 falls back to the theme color.
        applyToolbarColor(textColor);
    }

    /**
     * Used for the play button and, while nothing is playing, for the whole buttons area.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(streamMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Used for the pause button and, while playing, for the whole buttons area.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Reposts itself every 1000 ms through the seek bar while the service plays; when the service
     * is paused it shows the position once and stops reposting. The bar moves only if the service
     * holds this playlist and track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isBoundToPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isTrackLoaded = (audioService.trackIndex == trackIndex);
                    if (isBoundToPlaylist && isTrackLoaded) {
                        int position = audioService.getPosition();
                        // Positions of 0 or less show as 0:00.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles player broadcasts: state changes, position updates, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED".equals(action)) {
                // Player has changed state
                String newState = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATE");
                int playerType = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.calsazo.nabilalawadhyqisasMp3.extra.CURRENT_ITEM");
                // A state change counts only when it comes from player type 2, the playlist's
                // current index is the shown track and the broadcast item matches that playlist
                // item; anything else resets the progress and shows the play button.
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Current playing item is loaded in view
                    PlaybackState state = PlaybackState.valueOf(newState);
                    updatePlayButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        // While playing, a stored cache status other than NONE, such as
                        // DOWNLOADING, is shown; PLAYING is only the fallback.
                        updateStatus(getCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        startBlink();
                        updateStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        updateStatus(getCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.hasFile(audioItem.url)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Goto-track visibility is rechecked only on entering Playing.
                    if (PlaybackState.valueOf(newState) == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlink();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");
                // Positions for other files are ignored; for this one the bar, the time and the
                // stored cache index all follow, so a later restoreCacheProgress resumes from
                // here.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setIndex(file, position);
                    }
                }

            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", -1);
                // Follows the player to its new track only if the track differs and the player
                // still holds this playlist.
                if (newTrackIndex != trackIndex && isPlayerBoundToPlaylist()) {
                    loadItem(newTrackIndex);
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR".equals(action)) {
                // Player errors are shown only while the player service is bound.
                if (audioService != null) {
                    updateStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }

    }

    /**
     * Shows byte-level download progress and the outcome for the shown file; broadcasts with an
     * empty or missing FROM_URI are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TOTAL_BYTES", 0);
                        // With a known total the status reads x of y and the bar is scaled to
                        // kilobytes, since ProgressBar takes int values; if toKilobytes gives 512
                        // of 2048 the bar sits at a quarter and hides once progressK reaches
                        // totalK. With a total of 0 only the downloaded size is shown.
                        if (totalBytes > 0) {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progressK = TimeFormatter.toKilobytes(progressBytes);
                            int totalK = TimeFormatter.toKilobytes(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalK);
                                downloadProgress.setProgress(progressK);
                                downloadProgress.setVisibility((progressK < totalK) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Menu items are refreshed on each progress broadcast because the file's
                        // cache status may now be downloading.
                        updateMenuItems();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        updateStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");

                        // A non-empty error message from the broadcast is shown; otherwise the
                        // generic ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatus(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }

    }

    /**
     * Handles cache service broadcasts about loading, downloading, deleting, cancelling, errors
     * and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                if (cacheFilename != null) {
                    // LOADED matters only for the two cache files this activity selects and
                    // merges.
                    if (cacheFilename.equals("audio_cache.dat") ||
                            cacheFilename.equals("Podcast28752_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloaded or already cached: progress is hidden, the menu and status are
                // updated, then DOWNLOADED is stored, together with the player position when the
                // service is on this track.
                String file = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatus(CacheItem.CacheStatus.DOWNLOADED);
                        if (file != null && audioCacheService != null) {
                            if (playlist != null) {
                                // -1 means no player on this track; then only the status is stored
                                // and the saved position is kept.
                                int currentPosition = -1;
                                if (isPlayingCurrent()) {
                                    currentPosition = audioService.getPosition();
                                }
                                if (currentPosition != -1) {
                                    // Player is active.
                                    audioCacheService.setIndexStatus(file, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                                } else {
                                    // Player is stopped.
                                    audioCacheService.setStatus(file, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String file = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        setStatusText(context.getString(R.string.status_deleted));
                        // After the deleted notice, the status line is restored 4500 ms later from
                        // the player state, or from the cache status when nothing plays.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Restore to play status
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatus(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatus(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            updateStatus(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        updateStatus(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast28752_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // CANCELLED compares the FILENAME extra, while ERROR and STATUS_CHANGE read FILE
                // and the other actions FROM_URI; a sender has to use the matching key.
                String file = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        updateStatus(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatus(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String statusString = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATUS");
                        if (statusString != null) {
                            // statusString must name a CacheItem.CacheStatus constant, since
                            // valueOf throws otherwise.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                            updateStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }

    }

    /**
     * Sets toolbarTint and applies it to the controls' icons and texts.
     */
    private void applyToolbarColor(int newTint) {
        if (newTint == -1) {
            // -1 means no color given: the text color of the toolbar theme is used, and if that
            // theme attribute resolves to 0 the previous toolbarTint stays.
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarTint = newTint;
            }
        } else {
            toolbarTint = newTint;
        }
        // Both the play and the pause icon are tinted, followed by the current time, status, total
        // time, track and date texts.
        ImageView pauseButton = findViewById(R.id.play);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView playButton = findViewById(R.id.pause);
        if (playButton != null) {
            playButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentText = findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(toolbarTint);
        }
        TextView timeTotalText = findViewById(R.id.status_text);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(toolbarTint);
        }
        timeTotalText = findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(toolbarTint);
        }
        TextView titleText = findViewById(R.id.track_text);
        if (titleText != null) {
            titleText.setTextColor(toolbarTint);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarTint);
        }
    }

    /**
     * Returns the cache's status for file, or defaultState when that status is NONE or the service
     * is unbound; for example unbound with PLAYING as default gives PLAYING.
     */
    private CacheItem.CacheStatus getCacheState(String file, CacheItem.CacheStatus defaultState) {
        CacheItem.CacheStatus state = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(file);
        }
        if (state == CacheItem.CacheStatus.NONE) {
            state = defaultState;
        }
        return state;
    }

    /**
     * Unlike getCacheState there is no fallback: unbound gives NONE.
     */
    private CacheItem.CacheStatus getCacheStatus(String file) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(file);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * An empty or null file never matches, so broadcasts without a file and an activity with no
     * item loaded produce no match.
     */
    private boolean isCurrentFile(String file) {
        return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
    }

    /**
     * Returns the URL of the shown item, or an empty string with no playlist or no item at
     * trackIndex; this string is the key for all cache calls and broadcast checks.
     */
    private String getCurrentFile() {
        String file = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                file = item.url;
            }
        }
        return file;
    }

    /**
     * The view is looked up lazily because onStop clears the reference.
     */
    private void setStatusText(String statusMessage) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its getLabel text.
     */
    private void updateStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Lazy lookup; callers then use the seekBar field directly once this returns non-null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the entry only if its ID is not yet in the menu, with group and order 0.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int textResource) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, textResource);
        }
    }

    /**
     * Sends the intent to AudioService, then binds if not bound so onServiceConnected can sync the
     * view; if already bound the seek bar is refreshed at once.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!playerBound) {
            playerBoundPending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Does nothing without a playlist or with an invalid trackIndex. When bound, the service is
     * given this playlist, player type 2 and the active flag before any PLAY intent, whose
     * TRACK_INDEX indexes that playlist.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) return;

        // Local and asset items play directly: the seek bar position is sent as SEEK_TO and also
        // stored as the cache index.
        if (audioItem.isLocalFile()) {
            // Local file on file system

            Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);

            int seekProgress = getSeekProgress();
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekProgress);
            if (audioCacheService != null) {
                audioCacheService.setIndex(audioItem.url, seekProgress);
            }

            updateStatus(CacheItem.CacheStatus.PLAYING);

            startAndBind(intent);

        } else if (audioItem.isAsset()) {
            // Already downloaded

            Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
            int seekProgress = getSeekProgress();
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekProgress);
            if (audioCacheService != null) {
                audioCacheService.setIndex(audioItem.url, seekProgress);
            }

            updateStatus(CacheItem.CacheStatus.PLAYING);

            startAndBind(intent);

        } else if (audioItem.isLiveStream()) {

            // Queued for download.

        } else if (audioItem.isRemote()) {
            // Can stream

            if (audioCacheService != null) {
                // A cached remote file plays from the cache; the status says STREAMING only when
                // the service already reports streaming this same file.
                if (audioCacheService.hasFile(audioItem.url)) {

                    // Play cached file

                    Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
                    int seekProgress = getSeekProgress();
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekProgress);

                    audioCacheService.setIndex(audioItem.url, seekProgress);

                    updateStatus((audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()) ?
                            CacheItem.CacheStatus.STREAMING :
                            CacheItem.CacheStatus.PLAYING
                    );

                    startAndBind(intent);

                } else {
                    // Not cached: STREAM mode plays over the network, with PLAYING shown only if
                    // the service already plays this file locally; any other mode stores the start
                    // position and downloads the file with the second argument true, without
                    // starting a PLAY intent here.
                    if (playMode == PlayMode.STREAM) {

                        // Stream

                        Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
                        int seekProgress = getSeekProgress();
                        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekProgress);

                        audioCacheService.setIndex(audioItem.url, seekProgress);

                        updateStatus((audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocalFile()) ?
                                CacheItem.CacheStatus.PLAYING :
                                CacheItem.CacheStatus.STREAMING
                        );

                        startAndBind(intent);

                    } else {

                        if (isDownloadable(audioItem.url)) {
                            String file = audioItem.url;
                            if (file != null && file.length() > 0) {
                                // Without available storage nothing is stored or downloaded, and
                                // the user gets a message instead.
                                if (StorageUtils.isStorageAvailable()) {

                                    int seekProgress = getSeekProgress();
                                    audioCacheService.setIndex(audioItem.url, seekProgress);
                                    boolean result = audioCacheService.downloadFile(file, true);

                                    if (!result) {
                                        Toast.makeText(Podcast28752_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(Podcast28752_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            } else {
                // Remote items need the cache service to choose between cache, stream and
                // download, so without it only a message appears.
                Toast.makeText(Podcast28752_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Acts only when the service holds this playlist and track; PAUSED is written to the cache
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isBoundToPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isTrackLoaded = (audioService.trackIndex == trackIndex);
            if (isBoundToPlaylist && isTrackLoaded) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * When the service has prepared this track of this playlist, the bar takes the service's
     * duration and position and starts progressUpdater if playing; otherwise it shows the position
     * stored in the cache for the shown item, or 0. The drag listener and the play buttons are set
     * only while the player service is bound.
     */
    private void updateSeekBar() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {

                boolean isBoundToPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isTrackLoaded = (audioService.trackIndex == trackIndex);

                if (audioService.isPrepared() && isBoundToPlaylist && isTrackLoaded) {

                    // getDuration is used as the maximum in the same unit as getPosition, matching
                    // the milliseconds that loadItem derives from seconds.
                    seekBar.setMax(audioService.getDuration());

                    int position = audioService.getPosition();

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }

                    if (audioCacheService != null && item != null) {

                        // Other track or playlist loaded in the player.

                        int position = audioCacheService.getCacheIndex(item.url);

                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }

                    } else {
                        // Service not bound or unable to access cache service.
                        seekBar.setProgress(0);
                    }

                }

                // Replaced on every call. Only user drags count: the player seeks only if it holds
                // this track, but while it is bound the time text and the stored cache index
                // follow the drag either way, so a later Play starts from the dragged spot.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isBoundToPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean isTrackLoaded = (audioService.trackIndex == trackIndex);
                                if (isBoundToPlaylist && isTrackLoaded) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatMillis(progress));
                                if (audioCacheService != null) {
                                    audioCacheService.setIndex(getCurrentFile(), progress);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                });

                // The pause button shows only when the service is playing this very track of this
                // playlist.
                boolean isPlayingTrackLoaded = audioService.isPlaying() && isBoundToPlaylist && isTrackLoaded;

                updatePlayButtons(isPlayingTrackLoaded);
            }
        }
    }

    /**
     * Exactly one of play or pause is visible, and a click on the buttons area does the opposite
     * of the current state: pause while playing, play otherwise.
     */
    private void updatePlayButtons(boolean isPlaying) {

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 0 when there is no seek bar; this value is the SEEK_TO start in each PLAY intent.
     */
    private int getSeekProgress() {
        int seekProgress = 0;
        if (getSeekBar() != null) {
            seekProgress = seekBar.getProgress();
        }
        return seekProgress;
    }

    /**
     * False when the cache service is unbound.
     */
    private boolean isDownloading(String file) {
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus state = audioCacheService.getStatus(file);
        return (state == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Stream is offered unless the file is already streaming, downloading, downloaded, playing or
     * paused; false when the cache service is unbound.
     */
    private boolean isStreamable(String file) {
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(file);
        return (status != CacheItem.CacheStatus.STREAMING) &&
                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                (status != CacheItem.CacheStatus.PLAYING) &&
                (status != CacheItem.CacheStatus.PAUSED);
    }

    /**
     * Download is offered unless the file is queued, downloading, downloaded or playing; false
     * when unbound, which hides the download options.
     */
    private boolean isDownloadable(String file) {
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus state = audioCacheService.getStatus(file);
        return (state != CacheItem.CacheStatus.QUEUED &&
                state != CacheItem.CacheStatus.DOWNLOADING &&
                state != CacheItem.CacheStatus.DOWNLOADED &&
                state != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Drives the cancel entries; false when the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus state = audioCacheService.getStatus(file);
        return (state == CacheItem.CacheStatus.QUEUED ||
                state == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * True only when bound and the service's playlist is the same as the shown one by
     * isSamePlaylist; it says nothing about the track.
     */
    private boolean isPlayerBoundToPlaylist() {
        boolean boundToPlaylist = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                boundToPlaylist = true;
            }
        }
        return boundToPlaylist;
    }

    /**
     * Adds the track check: the service's trackIndex must equal the shown trackIndex.
     */
    private boolean isPlayingCurrent() {
        boolean isBoundToPlaylist = isPlayerBoundToPlaylist();
        boolean isTrackLoaded = (audioService != null && audioService.trackIndex == trackIndex);
        return (isBoundToPlaylist && isTrackLoaded);
    }

    /**
     * Compares the playlist's own current index with the shown track, without asking the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Setting this field also enables startBlink, which needs the view reference.
     */
    private void setCurrentTimeText(String position) {
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(position);
        }
    }

    private void updateCacheStatus(String file) {
        if (audioCacheService != null) {
            updateStatus(audioCacheService.getStatus(file));
        }
    }

    private void setTotalTimeText(String position) {
        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(position);
        }
    }

    /**
     * Only positive stored positions move the bar, so a zero index leaves the current bar value in
     * place.
     */
    private void restoreCacheProgress(String file) {
        if (audioCacheService != null) {
            int position = audioCacheService.getCacheIndex(file);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * Starts only after timeCurrentText has been looked up by setCurrentTimeText.
     */
    private void startBlink() {
        if (blinker != null && timeCurrentText != null) {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the bar and the current time back to zero after a stop or an unrelated state change.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shown when bound to this playlist with a track loaded and the playlist's current index
     * elsewhere; the menu is invalidated only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean currentlyVisible = gotoTrackItem.isVisible();
            boolean newVisible = (audioService != null &&
                    trackIndex != -1 &&
                    isPlayerBoundToPlaylist() &&
                    !isCurrentTrack()
            );
            if (currentlyVisible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Flips only the download, cancel and delete items whose visibility changed, then invalidates
     * the menu once if any did; that makes onPrepareOptionsMenu recompute them with its own rules.
     */
    private void updateMenuItems() {
        boolean change = false;
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            boolean isCacheable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile(file)) {
                isCacheable = true;
            }
            if (downloadItem != null) {
                boolean currentlyVisible = downloadItem.isVisible();
                boolean newVisible = isCacheable && isDownloadable(file);
                if (currentlyVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    change = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentlyVisible = cancelDownloadItem.isVisible();
                boolean newVisible = isCacheable && isDownloading(file);
                if (currentlyVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    change = true;
                }
            }
            if (deleteItem != null) {
                boolean currentlyVisible = deleteItem.isVisible();
                boolean newVisible = audioCacheService.hasFile(getCurrentFile());
                if (currentlyVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    change = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                change = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                change = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                change = true;
            }
        }
        if (change) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Does nothing without a playlist or when getItem returns null; otherwise trackIndex is set
     * before any view so helpers such as getCurrentFile see the new item.
     */
    private void loadItem(int index) {
        if (playlist == null) return;

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null) return;

        trackIndex = index;

        String title = audioItem.title;
        String description = audioItem.description;
        String date = "";
        // A parsable pubDate becomes a span relative to now at minute resolution; an unparsable
        // one is shown as it is.
        if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
            Date dateTime = DateParser.parse(audioItem.pubDate);
            Date currentDate = new Date();
            if (dateTime != null) {
                date = DateUtils.getRelativeTimeSpanString(dateTime.getTime(),
                        currentDate.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                ).toString();
            } else {
                date = audioItem.pubDate;
            }
        }

        TextView textView;

        // Title
        textView = findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        // Track
        textView = findViewById(R.id.track_text);
        // Shows a 1-based position: trackIndex 0 in a playlist of 12 passes 1 and 12 to the x_of_y
        // string.
        if (trackIndex != -1 && playlist != null) {
            String trackString = getString(R.string.x_of_y,
                    (trackIndex + 1),
                    playlist.size()
            );
            if (textView != null) {
                textView.setText(trackString);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Date
        textView = findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Description
        textView = findViewById(R.id.description_text);
        // A null description shows the no_description text instead.
        if (textView != null) {
            if (description != null) {
                textView.setText(description);
            } else {
                textView.setText(getString(R.string.no_description));
            }
        }

        // Artist
        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);
        String artistOrAlbum = "";
        if (artistOrAlbum.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artistOrAlbum);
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

        // Handle cache status
        updateCacheStatus(audioItem.url);
        // Download progress stays visible only while this item is downloading.
        if (getCacheStatus(audioItem.url) == CacheItem.CacheStatus.DOWNLOADING) {
            // Keep download progress
        } else {
            hideDownloadProgress();
        }
        // duration is in seconds while the seek bar works in milliseconds, so 125 seconds gives a
        // maximum of 125000; a duration of 0 leaves the previous maximum and total text.
        if (audioItem.duration > 0) {
            // Duration
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // The stored position comes before syncWithService, which can then replace it with the
        // live player state.
        restoreCacheProgress(audioItem.url);

        updateGotoTrackItem();

        updateMenuItems();

        syncWithService();

        getActivityTitleForAnalytics();
        StringBuilder sb = new StringBuilder();
        sb.append("Podcast (")
                .append(ActivityHelper.getActivityName(this, sourceKey))
                .append(")");
    }

    /**
     * Applies the service's current playback state to the buttons, blink and status line the same
     * way STATE_CHANGED broadcasts are handled; the track checks for the bar happen inside
     * updateSeekBar.
     */
    private void syncWithService() {
        if (audioService == null) return;
        updatePlayButtons(audioService.isPlaying());

        PlaybackState playbackState = audioService.getPlaybackState();
        if (playbackState == PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            updateStatus(getCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
        } else if (playbackState == PlaybackState.Paused) {
            startBlink();
            updateStatus(CacheItem.CacheStatus.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            updateStatus(getCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
        } else if (playbackState == PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.hasFile(audioItem.url)) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, and used for the delayed
     * status restore after a deletion.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time text between visible and invisible; startBlink and stopBlink
     * control the Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Leaves the current time visible, whatever phase the blink stopped in.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentText != null) {
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }
}
