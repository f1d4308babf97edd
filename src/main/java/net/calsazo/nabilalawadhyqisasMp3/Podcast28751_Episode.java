/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services. The playlist comes from Podcast28751_PlaylistManager, or is adopted
 * from the audio service when that service already holds this activity's list; trackIndex selects
 * the displayed item, and getCurrentItemUrl turns it into the URI that cache calls and broadcast
 * matching use. onStart binds the audio and cache services and registers three local broadcast
 * receivers, and onStop saves the cache, unbinds and unregisters them, so the service fields are
 * null outside that window. User actions reach the services by direct calls when bound, or
 * otherwise by action intents, and the receivers turn the services' state, position and download
 * broadcasts back into the seek bar, status text, buttons and menu visibility.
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

public class Podcast28751_Episode extends AndromoActivity {

    // =============================================
    // Context Menu Item Ids
    // =============================================

    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    /**
     * The context menu ids run from 11 to 19. They are added only in onCreateContextMenu and
     * dispatched only in onContextItemSelected, so each must stay distinct from the others and
     * from ids the superclass may put in the same menu.
     */
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE = 19;

    // =============================================
    // Instance Members
    // =============================================

    int podcastId = -1;
    /**
     * Shared with the audio service once bound. When the service already holds an equal playlist,
     * this field is replaced by the service's own instance, so its current index and playback
     * state follow the service.
     */
    private Playlist playlist;
    /**
     * Index of the displayed episode inside playlist. -1 means nothing is loaded yet, and it is
     * saved and restored under the "Track" key across recreation.
     */
    private int trackIndex = -1;
    /**
     * Last toolbar swatch color that onToolbarSwatchReady applied to the controls and header
     * backgrounds.
     */
    private int toolbarColor;
    private boolean shareEnabled = false;
    /**
     * The mode the play button uses. onStart reloads it from PodcastPreferences on each start, so
     * a preference change takes effect the next time the activity becomes visible.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Static, so shared by every instance. It gates the download, cancel and delete options menu
     * entries and the download entries of the context menu.
     */
    private static boolean downloadsEnabled;

    // UI Components
    private MenuItem gotoCurrentTrackItem;
    /**
     * References into the options menu, filled by onCreateOptionsMenu. They stay null until the
     * menu exists, which is why every updater checks them for null before use.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Created with the UI thread's looper when the activity is constructed. The delayed status
     * restore after a cache deletion is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Toggled by each blink step, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeBlinkOn;
    /**
     * Starting tint for the control icons and texts. applyTint replaces it with the theme or
     * swatch color.
     */
    private int tintColor = 0xdfffffff;

    // Services and receivers
    private AudioService audioService;
    /**
     * Each receiver is null while unregistered. onStart creates and registers only the null ones,
     * and onStop unregisters them and sets them back to null, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // State flags
    private boolean audioServiceBound;
    /**
     * The bound flags turn true only in onServiceConnected. The requested flags are set before
     * bindService, so a second onStart does not bind again while a connection is still pending,
     * and onStop unbinds when either flag is set.
     */
    private boolean cacheServiceBound;
    private boolean bindRequested;
    private boolean cacheBindRequested;

    // Click listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Shared by the play and pause buttons and by the surrounding buttons view, which
     * updatePlayPauseButtons switches between these two listeners.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * One static checker shared by all instances, queried by isParentReachable with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    // =============================================
    // Service Connections
    // =============================================

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when the audio service binding completes. It reconciles this activity's playlist
        // with the one the service holds, and only when the service is idle does it take over a
        // service already busy with a different list.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds only a reference to the service. If that reference is already
            // cleared, the activity stays unbound and the bound flag remains false.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;
            // Fills the seek bar and time labels from the service before the playlist sync, so a
            // track already playing shows its real position right away.
            updateSeekBar();

            // Sync playlist with service
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service takes this playlist outright. playerType 2 is the same value
                // the start intents send as PLAYER_TYPE and the STATE_CHANGED receiver filters on.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // An equal playlist is adopted from the service rather than pushed to it, so
                    // the current index and playback state seen here are the service's live ones.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                    } else {
                        // Service holds a different playlist - take it over only when idle
                        AudioService.PlaybackState state = serviceList.playbackState;
                        // A different playlist in the service is replaced only when it is not
                        // preparing, playing or paused. This leaves another screen's ongoing
                        // playback alone.
                        if (state != AudioService.PlaybackState.Preparing
                                && state != AudioService.PlaybackState.Playing
                                && state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The menu is rebuilt so onPrepareOptionsMenu can recompute the
                // go-to-current-track item with the now-known service state.
                supportInvalidateOptionsMenu();

                // Check paused state
                if (audioService != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    // If the service is paused on the same item this screen shows, the time text
                    // starts blinking, which is the same cue the Paused broadcast gives.
                    if (currentIndex == trackIndex
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            startTimeBlink();
                        }
                    }
                }
            } else {
                // Check if service has our playlist
                Playlist serviceList = audioService.getPlaylist();
                // With no playlist loaded yet, the service's list is adopted only when it is
                // non-empty, was started by this player type, and names this activity. The
                // service's current index then becomes the displayed track.
                if (serviceList != null && serviceList.size() > 0
                        && audioService.playerType == 2) {
                    String activityClassName = getClass().getName();
                    // The match accepts either the exact class name or a class name containing the
                    // stored activityName.
                    if (activityClassName.equals(serviceList.activityClassName)
                            || activityClassName.contains(serviceList.activityName)) {
                        playlist = serviceList;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Runs when the cache service binding completes. It loads the cache data and then refreshes
     * the status text, saved position and menu for the displayed track.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Selects the shared cache file and then merges this podcast's own cache file into
                // it. onStart repeats the same pair when the service was already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast28751_cache.dat");

                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        refreshCacheStatus(trackItem.url);

                        // The stored position is put on the seek bar only when the service is not
                        // on this very track. Otherwise the live position that updateSeekBar reads
                        // would be overwritten with an older saved value.
                        boolean alreadyPlaying = (audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex);
                        if (!alreadyPlaying) {
                            updateCachedProgress(trackItem.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // =============================================
    // Activity Callbacks
    // =============================================

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared static checker for the "material" variant.
        return reachabilityChecker.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28751_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, wires the play and pause buttons and looks up the podcast index. A
        // track is loaded here only if a playlist is already present; otherwise onStart does it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28751_activity_title);

        // Initialize music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from a stub. If inflation yields no view, the stub is hidden
        // so it takes no space.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated view keeps the id set in its own layout instead of taking
            // the stub's id.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Setup button listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for a context menu makes a long press on the control open the menu built
            // in onCreateContextMenu.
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

        // The podcast's activity index is resolved once, by its class name string, and reused by
        // loadTrack.
        if (podcastId == -1) {
            podcastId = ActivityHelper.getActivityIndex(this, "net.calsazo.nabilalawadhyqisasMp3.Podcast28751");
        }

        // trackIndex is restored from the "Track" key that onSaveInstanceState writes, so a
        // recreated screen shows the same episode once a playlist is available.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // With a playlist but no restored track, the TRACK_INDEX extra picks the episode; -1 is
        // passed through and loadTrack ignores it.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28751_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is visible, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyTint to take the text color of the toolbar theme, since no swatch color is
        // known yet.
        applyTint(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the episode menu and keeps references to the items whose visibility changes
        // later. Share is either shown as an icon or removed entirely.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled the share item is forced onto the toolbar with its own icon;
        // otherwise it is removed so it cannot appear in overflow.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track shows only when the service plays this playlist and its current
        // index is set and differs from the displayed one. For example, service index 3 while
        // showing index 1 makes it visible.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                boolean visible = isPlaylistActive
                        && playlistIndex != -1
                        && playlistIndex != trackIndex;
                gotoCurrentTrackItem.setVisible(visible);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download visibility needs the static flag, a bound cache and a playlist. Without all
        // three every download-related item is hidden.
        if (Podcast28751_Episode.downloadsEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentItemUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // Download actions apply only to a remote item whose file is not in the cache yet;
            // delete applies only to a remote item whose file is in the cache.
            boolean canCache = item != null && item.isRemote()
                    && !audioCacheService.hasFile(filename);

            if (downloadItem != null) {
                // Download also requires canDownload, so an item already queued, downloading,
                // downloaded or playing never offers a second download.
                downloadItem.setVisible(canCache && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                // Cancel is offered while the cache reports the file as queued or downloading.
                cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                // Delete is offered only for a remote item whose file the cache already holds.
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasFile(getCurrentItemUrl()));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        // -1 means no swatch color. The backgrounds then keep their layout color, but the tint is
        // still applied from primaryColor.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout artworkLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (artworkLayout != null) {
                artworkLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // primaryColor may also be -1, in which case applyTint falls back to the toolbar theme's
        // text color.
        applyTint(primaryColor);
    }

    @Override
    protected void setContentView() {
        int layoutId;
        // Always uses the single audio episode layout.
        layoutId = R.layout.audio_episode_main;
        setContentView(layoutId);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again when the delayed ad load fires, into the same content ad
        // container as in onCreate.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = null;

        // Rewind acts only when the service plays this playlist. It seeks to 0 and stores index 0
        // in the cache, so a later restart also begins at the start.
        if (id == R.id.rewind) {
            if (isCurrentPlaylistActive()) {
                audioService.seekTo(0);

                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setIndex(currentItem.url, 0);
                    }
                }

                // The visible seek bar and time are reset only when the service's track is the
                // displayed one; otherwise they keep showing this episode's own position.
                if (getSeekBar() != null) {
                    if (isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            return true;
        } else if (id == R.id.cancel_download) {
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentItemUrl());
            }
            return true;
        } else if (id == R.id.preferences) {
            // Preferences only builds an intent here; it is started by the shared startActivity
            // step at the end of the method.
            intent = new Intent(this, PodcastPreferences.class);
        } else if (id == R.id.download) {
            // A bound cache is called directly; otherwise a DOWNLOAD action intent carrying the
            // URL and AUTOPLAY false starts the cache service to do the same work.
            if (audioCacheService != null) {
                audioCacheService.downloadFile(getCurrentItemUrl(), false);
            } else {
                intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentItemUrl());
                intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        } else if (id == R.id.delete) {
            // Delete follows the same pattern: a direct call when bound, or a DELETE action intent
            // to the cache service.
            if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(getCurrentItemUrl());
            } else {
                intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentItemUrl());
                startService(intent);
            }
            return true;
        } else if (id == R.id.stop) {
            // Stop is sent as an intent to the audio service only when the service plays this
            // playlist, so it never stops another screen's audio.
            if (isCurrentPlaylistActive()) {
                intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        } else if (id == R.id.share) {
            // Builds "title (author, credit, date) url". For example, title "Ep", author "A", no
            // credit and a parseable date gives "Ep (A, <short date>) <url>". With no author,
            // credit or date the byline is skipped and the text is "Ep <url>".
            String messageText = "";
            String postTitle = getTitle().toString();

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    String episodeTitle = audioItem.title;
                    String author = audioItem.author;
                    String credit = audioItem.secondaryAuthor;
                    String pubDate = audioItem.pubDate;

                    boolean hasAuthor = (author != null && author.length() > 0);
                    boolean hasCredit = (credit != null && credit.length() > 0);
                    boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

                    // The parenthesised part is built from whichever of author, credit and date
                    // are non-empty, joined by ", ". A date that DateParser cannot parse is
                    // dropped.
                    if (hasAuthor || hasCredit || hasPubDate) {
                        String byline = episodeTitle + " (";
                        if (hasAuthor) {
                            byline += author;
                            if (hasCredit) byline += ", " + credit;
                            if (hasPubDate) {
                                Date pubDateObj = DateParser.parse(pubDate);
                                if (pubDateObj != null) {
                                    String dateStr = DateUtils.formatDateTime(this, pubDateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    byline += ", " + dateStr;
                                }
                            }
                        } else if (hasCredit) {
                            byline += credit;
                            if (hasPubDate) {
                                Date pubDateObj = DateParser.parse(pubDate);
                                if (pubDateObj != null) {
                                    String dateStr = DateUtils.formatDateTime(this, pubDateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    byline += ", " + dateStr;
                                }
                            }
                        } else if (hasPubDate) {
                            Date pubDateObj = DateParser.parse(pubDate);
                            if (pubDateObj != null) {
                                String dateStr = DateUtils.formatDateTime(this, pubDateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                byline += dateStr;
                            }
                        }
                        // The closing parenthesis is added even when only an unparseable date was
                        // present, which leaves "title ()".
                        byline += ")";
                        episodeTitle = byline;
                    }

                    messageText = episodeTitle + " ";
                    messageText += audioItem.url;
                }
                // With a playlist present, the share text replaces the screen title. If the track
                // index has no item, that text is empty.
                postTitle = messageText;
            }

            // A plain-text send intent. The text is wrapped in the listening_to string resource
            // and started by the shared step below.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, postTitle));
        } else if (id == R.id.goto_current_track) {
            // Jumps to the playlist's current index. A missing playlist or an index of -1 shows a
            // toast instead of changing the track.
            int errorResId;
            if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    loadTrack(index);
                    return true;
                } else {
                    errorResId = R.string.no_current_track;
                }
            } else {
                errorResId = R.string.error_no_playlist;
            }
            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
            return true;
        }
        // Only preferences, share and download-without-service paths leave a non-null intent here;
        // download and delete have already returned.
        if (intent != null) {
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Context menus can be rebuilt for the same view, so an id is added only when absent. This
     * prevents duplicate entries after the superclass or an earlier pass added it.
     */
    private static void addMenuItemIfMissing(ContextMenu contextMenu, int itemId, int titleResId) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleResId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The superclass adds its items first; the null check guards the rest of the method
        // against a missing menu.
        super.onCreateContextMenu(contextMenu, v, menuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // The playback and cache entries are built only with a bound cache and a playlist;
        // otherwise the menu holds just the header and superclass items.
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Branch for a remote episode whose file is not cached yet. Download, cancel and
            // stream choices only make sense here.
            if (item != null && item.isRemote()
                    && !audioCacheService.hasFile(getCurrentItemUrl())) {

                if (Podcast28751_Episode.downloadsEnabled && canDownload(getCurrentItemUrl())) {
                    addMenuItemIfMissing(contextMenu, MENU_ITEM_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(contextMenu, MENU_ITEM_DOWNLOAD,
                            R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentItemUrl())) {
                    addMenuItemIfMissing(contextMenu, MENU_ITEM_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the cache already reports the URI as streaming,
                // downloading, downloaded, playing or paused. Statuses such as NONE or CANCELLED
                // allow it.
                String uri = getCurrentItemUrl();
                boolean isReadyForPlayback = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
                    isReadyForPlayback = cacheStatus != CacheItem.CacheStatus.STREAMING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                            && cacheStatus != CacheItem.CacheStatus.PLAYING
                            && cacheStatus != CacheItem.CacheStatus.PAUSED;
                }
                if (isReadyForPlayback) {
                    addMenuItemIfMissing(contextMenu, MENU_ITEM_STREAM,
                            R.string.audio_context_menu_stream);
                }
                // Pause needs the service to be on this track and actually playing. Stop also
                // accepts paused.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, MENU_ITEM_PAUSE,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying()
                        || audioService.isPaused())) {
                    addMenuItemIfMissing(contextMenu, MENU_ITEM_STOP,
                            R.string.audio_context_menu_stop);
                }
            } else {
                // Branch for local, asset or cached episodes. With no service,
                // isCurrentTrackPlaying is false, so the negation short-circuits before isPlaying
                // is reached and only Play is added.
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(contextMenu, MENU_ITEM_PLAY,
                                R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(contextMenu, MENU_ITEM_PLAY,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfMissing(contextMenu, MENU_ITEM_PAUSE,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        addMenuItemIfMissing(contextMenu, MENU_ITEM_STOP,
                                R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered whenever the seek bar is past 0, whether or not this track is
            // loaded in the service.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(contextMenu, MENU_ITEM_REWIND,
                        R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any item whose URI the cache holds.
            if (audioCacheService.hasFile(getCurrentItemUrl())) {
                addMenuItemIfMissing(contextMenu, MENU_ITEM_DELETE,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        Intent intent;
        PlayMode playMode;

        // STREAM, PLAY and a successful DOWNLOAD_AND_PLAY break out to the shared tail; every
        // other case returns true directly.
        switch (aItem.getItemId()) {
            case MENU_ITEM_STREAM:
                // Stream forces stream mode even when the preference says download.
                playMode = PlayMode.STREAM;
                startPlayback(playMode);
                break;

            case MENU_ITEM_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUrl());
                }
                return true;
            }

            // Same two paths as the options menu download: a direct cache call, or a DOWNLOAD
            // intent with AUTOPLAY false.
            case MENU_ITEM_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentItemUrl(), false);
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            return true;

            case MENU_ITEM_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentItemUrl());
                } else {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
            }
            return true;

            // Play uses the preference-derived mode loaded in onStart.
            case MENU_ITEM_PLAY:
                playMode = this.playMode;
                startPlayback(playMode);
                break;

            case MENU_ITEM_PAUSE:
                // Pause applies only when the service's track is the displayed one.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case MENU_ITEM_STOP:
                if (isCurrentPlaylistActive()) {
                    intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case MENU_ITEM_REWIND:
                // Same rewind sequence as the options menu: seek the service to 0, store index 0
                // in the cache, then reset the visible bar if this track is loaded.
                if (isCurrentPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setIndex(currentItem.url, 0);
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

            // Downloads with autoplay. The PendingIntent reopens this episode via Podcast28751
            // when the download completes, and each use gets a fresh request code so earlier
            // pending intents are not reused for a different track.
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent pendingIntent = Podcast28751.pendingIntentFor(Podcast28751_Episode.this,
                                playlist, trackIndex, item.title, requestCode);
                        // Bound: startDownload is handed the pending intent directly. Unbound: the
                        // same intent travels in the AUTOPLAY_INTENT extra with AUTOPLAY true.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentItemUrl(), false,
                                    true, pendingIntent);
                        } else {
                            intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentItemUrl());
                            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", true);
                            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached when the playlist or item is missing; the selection is still reported as
                // handled.
                return true;

            default:
                return super.onContextItemSelected(aItem);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists only the track index. The playlist itself is reloaded from the manager or the
        // service after recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles a relaunch onto an existing instance. It refreshes the playlist from the manager and
     * loads the TRACK_INDEX extra when present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent replaces the stored one, so onStart's later getIntent reads these
            // extras instead of the launch ones.
            setIntent(intent);
            // A null manager playlist keeps the current one rather than clearing it.
            Playlist serviceList = Podcast28751_PlaylistManager.getCurrentPlaylist();
            if (serviceList != null) {
                playlist = serviceList;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public void onStart() {
        // Loads the track, binds both services, registers the receivers and refreshes the seek
        // bar. It pairs with onStop, which undoes the binding and registration.
        super.onStart();

        // The playlist is taken from the manager only when none is held, so one adopted from the
        // service survives a stop and start.
        if (playlist == null) {
            playlist = Podcast28751_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // An already chosen track index wins over the intent extra; the extra is read only
            // while trackIndex is -1.
            int index = trackIndex;
            if (index != -1) {
                loadTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) loadTrack(index);
                }
            }
        }

        // Re-read each start so a change made in the preferences screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with a START action and player type 2. The requested flag is set first so repeated
        // starts before the connection completes do not bind twice.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while bound.
            cacheBindRequested = true;
            Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast28751_cache.dat");
            }
        }

        // The receivers listen through LocalBroadcastManager, so they get only broadcasts sent
        // inside this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // The downloader receiver covers progress, completion, cancel and error for the file being
        // fetched.
        if (fileDownloaderReceiver == null) {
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
        // The cache receiver covers cache loading, download state, deletion, cancel, error and
        // status changes.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        // Draws the seek bar from whatever state is available now. The service connection repeats
        // this once the service is bound.
        updateSeekBar();
    }

    @Override
    public void onDestroy() {
        // Nothing beyond the superclass; all teardown happens in onStop.
        super.onDestroy();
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
     * Saves cache changes, then unbinds both services and unregisters all receivers. Saving comes
     * first because the cache reference is cleared right after.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.saveCacheIfChanged(Podcast28751_Episode.this, audioCacheService);

        // A pending bind is also unbound, cancelling it. All flags are reset so the next onStart
        // binds again.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled so onStart will create and register a fresh
        // one.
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

        // Clearing these forces new lookups later. A null seekBar also ends the progress updater
        // loop.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the superclass handles back.
        finish();
        super.onBackPressed();
    }

    // =============================================
    // Inner Classes
    // =============================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns audio service broadcasts into UI updates. Only broadcasts that concern this player
         * type, this playlist's current item and the displayed track change the controls; a state
         * change for anything else resets them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED".equals(action)) {
                String newStateName = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATE");
                int playerType = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("net.calsazo.nabilalawadhyqisasMp3.extra.CURRENT_ITEM");

                // Matches only when the service's player type is 2, the playlist's current index
                // is the displayed track, and the broadcast item equals the current item.
                if (playerType == 2 && playlist != null
                        && audioItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioItem.isSameAs(playlist.getCurrentItem())) {

                    // The STATE extra must hold the exact name of a PlaybackState constant;
                    // Enum.valueOf throws on any other string and on null.
                    AudioService.PlaybackState newState =
                            AudioService.PlaybackState.valueOf(newStateName);

                    // The pause button shows only for Playing. Preparing, Paused and Stopped all
                    // show play.
                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);

                    CacheItem.CacheStatus status;
                    switch (newState) {
                        // Preparing shows "buffering" only for a remote file not in the cache,
                        // then returns without touching the cache status text.
                        case Preparing:
                            stopTimeBlink();
                            if (playlist != null) {
                                AudioItem actual = playlist.getItem(trackIndex);
                                if (actual != null && actual.isRemote()
                                        && (audioCacheService == null
                                        || !audioCacheService.hasFile(actual.url))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                            return;

                        // Playing restarts the position updates and shows the cache's own status
                        // for the URI when it has one, or PLAYING otherwise.
                        case Playing:
                            updateSeekBar();
                            stopTimeBlink();
                            status = resolveCacheStatus(getCurrentItemUrl(), CacheItem.CacheStatus.PLAYING);
                            break;

                        // Paused starts the time blink and always shows PAUSED, whatever the cache
                        // reports.
                        case Paused:
                            startTimeBlink();
                            status = CacheItem.CacheStatus.PAUSED;
                            break;

                        // Stopped zeroes the progress and shows the cache status, or STOPPED,
                        // which showCacheStatus renders as empty text.
                        case Stopped:
                            resetProgress();
                            stopTimeBlink();
                            status = resolveCacheStatus(getCurrentItemUrl(), CacheItem.CacheStatus.STOPPED);
                            break;

                        // Any other playback state is ignored, leaving the controls as they are.
                        default:
                            return;
                    }
                    showCacheStatus(status);

                    // Only Playing updates the go-to item, since only then does the service's
                    // current track settle.
                    if (AudioService.PlaybackState.valueOf(newStateName)
                            == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // Another track, list or player changed state, so this screen drops back to a
                    // stopped look.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only when the broadcast file equals the displayed item's
                // URL.
                String currentUrl = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");
                if (isCurrentFile(currentUrl)) {
                    // The position is in milliseconds, the same unit as the seek bar maximum and
                    // formatMillis.
                    int seekPos = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatMillis(seekPos));
                    }
                    if (audioCacheService != null) {
                        // The position is also stored in the cache, so a later visit or restart
                        // resumes from it.
                        audioCacheService.setIndex(currentUrl, seekPos);
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to the new track only when the service plays this
                // playlist and the index actually changed.
                int newIndex = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex && isCurrentPlaylistActive()) {
                    loadTrack(newIndex);
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR".equals(action)) {
                // Errors are shown as the ERROR cache status while the service is bound, whatever
                // file they concern.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reflects the file downloader's progress for the displayed episode in the status text and the
     * download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                // An empty or missing URI is ignored, and getCurrentItemUrl's empty result never
                // matches a real one.
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        long progress = intent.getLongExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PROGRESS_BYTES", 0);
                        long maxProgress = intent.getLongExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TOTAL_BYTES", 0);
                        // A total of 0 means the size is unknown, so only the received byte count
                        // is shown. Otherwise both byte counts are scaled by toKilobytes before
                        // going into the int-based ProgressBar. The bar hides itself once progress
                        // reaches the maximum.
                        if (maxProgress > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(
                                    context, progress, maxProgress,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            int scaledProgress = TimeFormatter.toKilobytes(progress);
                            int scaledMax = TimeFormatter.toKilobytes(maxProgress);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(scaledMax);
                                downloadProgress.setProgress(scaledProgress);
                                downloadProgress.setVisibility(
                                        (scaledProgress < scaledMax) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(
                                    context, progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Menu visibility is rechecked on each progress step, since queued and
                        // downloading states change which items show.
                        updateMenuItems();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download shows CANCELLED, hides the bar and re-enables download.
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        // A non-empty error text is shown through the error_message format;
                        // otherwise the generic ERROR status label is used.
                        String errorMessage = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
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
     * Reflects the cache service's broadcasts for the displayed episode in the status text and
     * menu, and records the finished state in the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                // Only loads of the shared cache file or this podcast's file affect the menu.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast28751_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Download start changes which menu items apply, so the menu is recomputed.
                String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentItemUrl())) {
                        updateMenuItems();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A fresh download and a file already in the cache are handled alike.
                String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentItemUrl())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                        // When the service is on this track, the current play position is stored
                        // together with the DOWNLOADED status; otherwise only the status is set.
                        if (audioCacheService != null && playlist != null) {
                            int index = -1;
                            if (isCurrentTrackPlaying()) {
                                index = audioService.getPosition();
                            }
                            if (index != -1) {
                                audioCacheService.setIndexStatus(uri, index, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED".equals(action)) {
                // Deletion shows a "deleted" message first, then after 4500 ms restores the
                // regular status.
                String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentItemUrl())) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // The runnable reads the service fields when it runs, so services
                            // unbound in the meantime are seen as null and skipped.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentItemUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentItemUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // A long toast confirms the deletion in addition to the status text.
                        Toast.makeText(Podcast28751_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Cancel broadcasts are matched by the FILENAME extra, which is compared with the
                // item URL.
                String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentItemUrl())) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors carry the URI in the FILE extra rather than FROM_URI.
                String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentItemUrl())) {
                        String errorMessage = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The STATUS extra must be an exact CacheStatus constant name for valueOf; a
                // missing extra is skipped.
                String uri = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentItemUrl())) {
                        String statusName = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATUS");
                        if (statusName != null) {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                            showCacheStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the playMode field at click time, so the latest preference applies.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the service is on the displayed track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    // =============================================
    // Service Binding
    // =============================================

    private void startAndBindService(Intent intent) {
        // The service is started so it outlives the binding, then bound if needed. When already
        // bound, the seek bar is refreshed right away instead of waiting for a connection.
        startService(intent);
        if (!audioServiceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    // =============================================
    // Playback Helpers
    // =============================================

    private String getCurrentItemUrl() {
        // Returns "" when there is no playlist or no item at trackIndex. Broadcast handlers reject
        // empty URIs, so "" never matches them.
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.url;
            }
        }
        return uri;
    }

    private boolean isCurrentTrackPlaying() {
        // True when the service holds an equal playlist and its track index is the displayed one,
        // whether it is playing, paused or stopped.
        return (audioService != null && playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex : false;
    }

    private boolean isQueuedOrDownloading(String uri) {
        // Queued or downloading both count; with no cache service the answer is false.
        boolean queued = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            queued = status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING;
        }
        return queued;
    }

    private boolean isDownloading(String uri) {
        // Unlike isQueuedOrDownloading, only the DOWNLOADING status counts here.
        return (audioCacheService != null) ? audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING : false;
    }

    private boolean isCurrentTrack() {
        // Compares against the playlist's own current index, not the service's track index.
        return playlist != null ? playlist.getCurrentIndex() == trackIndex : false;
    }

    private boolean isCurrentPlaylistActive() {
        // True when the service holds a playlist equal to this one, regardless of track or state.
        return (audioService != null && playlist != null) ?
                playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    private boolean isCurrentFile(String currentUrl) {
        // Null or empty URLs never match, even if the displayed item has no URL.
        return currentUrl != null && currentUrl.length() > 0 && currentUrl.equals(getCurrentItemUrl());
    }

    private CacheItem.CacheStatus getCacheStatus(String uri) {
        // Falls back to NONE while the cache service is unbound.
        return audioCacheService != null ? audioCacheService.getStatus(uri) :
                CacheItem.CacheStatus.NONE;
    }

    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus defaultStatus) {
        // A cache status other than NONE wins over the default. For example, DOWNLOADED stays
        // DOWNLOADED, while NONE with default PLAYING gives PLAYING.
        CacheItem.CacheStatus status = getCacheStatus(uri);
        return (status != CacheItem.CacheStatus.NONE) ? status : defaultStatus;
    }

    private void startPlayback(PlayMode forcePlayMode) {
        // Does nothing unless trackIndex is a valid playlist index.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist goes to the bound service and is marked active first, so the PLAY
            // intent's TRACK_INDEX refers to this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets play at once with no cache check. The seek bar position
                // is passed as SEEK_TO and stored in the cache.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent startIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    startIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
                    // The start position is the seek bar progress in milliseconds, 0 when there is
                    // no seek bar.
                    int position = getSeekPosition();
                    startIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setIndex(item.url, position);
                    }
                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                    startAndBindService(startIntent);
                } else if (item.isRemote() && !item.isLiveStream()) {
                    if (audioCacheService != null) {
                        boolean isCached = audioCacheService.hasFile(item.url);
                        // A cached file plays from the cache. The status shows STREAMING only if
                        // the service is already streaming this same file.
                        if (isCached) {
                            // File cached - start playback from cache
                            Intent startIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            startIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            startIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", position);
                            audioCacheService.setIndex(item.url, position);
                            boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming();
                            showCacheStatus(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                            startAndBindService(startIntent);
                        } else {
                            // Not cached and in stream mode: the URL is played directly. The
                            // status shows PLAYING only if the service is already playing this
                            // file from local storage.
                            if (forcePlayMode == PlayMode.STREAM) {
                                // Stream mode - play directly from URL
                                Intent startIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                startIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
                                startIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                startIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", position);
                                audioCacheService.setIndex(item.url, position);
                                boolean playingLocal = audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocalFile();
                                showCacheStatus(playingLocal ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAndBindService(startIntent);
                            } else {
                                // Otherwise download the file first
                                if (canDownload(item.url)) {
                                    String itemUrl = item.url;
                                    if (itemUrl != null && itemUrl.length() > 0) {
                                        if (StorageUtils.isStorageAvailable()) {
                                            // The current seek position is saved first, so
                                            // playback after the download can resume there.
                                            audioCacheService.setIndex(item.url, getSeekPosition());
                                            boolean queued = audioCacheService.downloadFile(itemUrl, true);
                                            // A false result means the download was not queued,
                                            // and the user is told.
                                            if (!queued) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Remote playback needs the bound cache; without it only a toast appears.
                        Toast.makeText(Podcast28751_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service plays this playlist on the displayed track. The cache status is
     * set to PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentPlaylist = isCurrentPlaylistActive();
            if (isCurrentPlaylist && audioService.trackIndex == trackIndex) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentItemUrl(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * False while the cache is unbound, and false for a URI already queued, downloading,
     * downloaded or playing. Any other status allows a download.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Returns 0 when the seek bar cannot be found.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    // =============================================
    // UI Update Methods
    // =============================================

    private SeekBar getSeekBar() {
        // Looks the view up only while the field is null. onStop and updateSeekBar may reset or
        // replace it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * -1 takes the text color of the toolbar theme. If the theme attribute is missing, the earlier
     * tintColor stays.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            tintColor = color;
        }

        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            // SRC_IN recolors the icon's opaque pixels with the tint and keeps its shape.
            controlView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Finds the status view lazily and silently skips when the layout lacks it.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    /**
     * Shows the item at index and makes it the displayed track. An index with no item, such as -1,
     * leaves everything unchanged.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // trackIndex changes only after the item is confirmed, so it never points at a
                // missing item.
                trackIndex = index;

                String pubDate;
                String title = item.title;
                String description = item.description;

                // A parseable date is shown relative to now with minute resolution and abbreviated
                // wording; an unparseable one is shown as given.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    // Try to parse as date first
                    Date pubDateObj = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (pubDateObj != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(
                                pubDateObj.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = item.pubDate;
                    }
                } else {
                    pubDate = "";
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is 1-based. For example, index 0 in a list of 5 reads "1 of 5".
                    String trackText = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1),
                            Integer.valueOf(playlist.size()));
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                String formattedPubDate = pubDate;
                // An empty date hides the date view rather than showing a blank line.
                if (formattedPubDate != null && formattedPubDate.length() > 0) {
                    if (textView != null) {
                        textView.setText(formattedPubDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description is replaced by the no_description string.
                    textView.setText(description == null ? getString(R.string.no_description) : description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                textView = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                // An empty artist hides the artist heading, divider line and text together.
                if (artist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // The status text comes from the cache, and the download bar stays visible only
                // while the cache reports DOWNLOADING.
                refreshCacheStatus(item.url);
                if (getCacheStatus(item.url) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The duration is in seconds and the seek bar in milliseconds. For example, 90
                // seconds gives a maximum of 90000; a duration of 0 leaves the previous labels and
                // maximum.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Places the stored position on the bar; positions of 0 are ignored.
                updateCachedProgress(item.url);

                updateGotoMenuItem();
                updateMenuItems();
                // Brings the buttons and status in line with the service's current state for the
                // newly shown track.
                syncWithService();

                getActivityTitleForAnalytics();
                String titleSuffix = ActivityHelper.getActivityName(this, podcastId);
                new StringBuilder().append("Podcast (").append(titleSuffix).append(")");
            }
        }
    }

    /**
     * Finds the current-time view lazily. The blink runnable and stopTimeBlink also rely on this
     * field being set.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Finds the total-time view lazily and skips when it is absent.
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Does nothing while the cache is unbound, leaving the text as it was.
     */
    private void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(uri));
        }
    }

    /**
     * STOPPED and READY clear the text; every other status shows its label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Only a stored position above 0 moves the bar, so a fresh item keeps what is shown.
     */
    private void updateCachedProgress(String uri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getCacheIndex(uri);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause, and points the buttons area's click at the matching
     * action so a tap anywhere there does the same thing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
     * Always looks the seek bar up again, then fills it from the service when that service has
     * this track prepared, or from the cache's stored position otherwise. Nothing happens without
     * a bound service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    && audioService.trackIndex == trackIndex;

            // For a prepared current track, the bar's maximum becomes the service duration and the
            // progress its position; positions of 0 or less show "0:00".
            if (audioService.isPrepared() && isCurrentPlaying) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();

                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalMillis = audioService.getDuration();
                if (totalMillis > 0) {
                    setTotalTime(TimeFormatter.formatMillis(totalMillis));
                } else {
                    setTotalTime("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    // While playing, the progress updater is scheduled to run after 1000 ms; it
                    // then reschedules itself.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not loaded in the service: the cache's stored position is shown, or 0 when there
                // is none.
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getCacheIndex(item.url);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A fresh listener is installed on each call. Only user drags seek the service, and
            // only when it is on this track; the position is always saved to the cache.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                                && audioService.trackIndex == trackIndex;
                        if (isCurrentPlaying) {
                            audioService.seekTo(progress);
                        }
                        // The time label follows the drag even when the service is on another
                        // track, so the chosen start point is visible.
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setIndex(getCurrentItemUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            boolean isPlaying = audioService.isPlaying();
            // Pause shows only if the service is playing and is on this track.
            updatePlayPauseButtons(isPlaying && isCurrentPlaying);
        }
    }

    /**
     * Zeroes the bar and the time label, looking up the bar if onStop cleared it.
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
     * Hides the download bar, looking it up lazily when needed.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the download, cancel and delete items, and invalidates the menu only when a
     * visibility actually changed, so repeated progress broadcasts do not rebuild it each time.
     */
    private void updateMenuItems() {
        boolean refreshRequired = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentItemUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canCache = item != null && item.isRemote()
                    && !audioCacheService.hasFile(uri);

            if (downloadItem != null) {
                boolean visible = canCache && canDownload(uri);
                if (downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    refreshRequired = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Cancel here follows isDownloading, so it shows only while the status is
                // DOWNLOADING.
                boolean visible = canCache && isDownloading(uri);
                if (cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    refreshRequired = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = item != null && item.isRemote() && audioCacheService.hasFile(getCurrentItemUrl());
                if (deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    refreshRequired = true;
                }
            }
        } else {
            // With no cache or playlist, all three items are hidden, again invalidating only on
            // change.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    refreshRequired = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    refreshRequired = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    refreshRequired = true;
                }
            }
        }
        if (refreshRequired) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Visible when a service is bound, a track is shown, the service plays this playlist and its
     * current index differs from the displayed one.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1
                    && isCurrentPlaylistActive() && !isCurrentTrack();
            if (currentVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the service's current playback state the same way the STATE_CHANGED receiver does,
     * without needing a broadcast. Used after a track is loaded.
     */
    private void syncWithService() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopTimeBlink();
                CacheItem.CacheStatus status = resolveCacheStatus(getCurrentItemUrl(), CacheItem.CacheStatus.PLAYING);
                showCacheStatus(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                startTimeBlink();
                showCacheStatus(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopTimeBlink();
                CacheItem.CacheStatus status = resolveCacheStatus(getCurrentItemUrl(), CacheItem.CacheStatus.STOPPED);
                showCacheStatus(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                // Preparing shows "buffering" only for a remote item the cache does not hold.
                stopTimeBlink();
                if (playlist != null) {
                    AudioItem actual = playlist.getItem(trackIndex);
                    if (actual != null && actual.isRemote()
                            && (audioCacheService == null
                            || !audioCacheService.hasFile(actual.url))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    // =============================================
    // Current Time Blink Animation
    // =============================================

    private Blinker timeBlinker = new Blinker(new Runnable() {
        // Each run shows or hides the current-time text according to timeBlinkOn and then flips
        // the flag, so successive runs alternate. Nothing happens before that view has been found.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Starts the blinker, which keeps running until stopTimeBlink.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stops blinking and forces the time text visible, so it is never left hidden. It does nothing
     * until the time view has been found.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeText != null) {
                timeBlinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    // =============================================
    // Progress Updater
    // =============================================

    private Runnable progressUpdater = new Runnable() {
        // Polls the service position every 1000 ms while it plays. The loop ends once playback
        // stops or pauses, the service unbinds, or onStop nulls the seek bar.
        @Override
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && audioService.trackIndex == trackIndex;
                // Only the displayed track's position is drawn; for another track the loop just
                // waits.
                if (isCurrentPlaying) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Paused playback gets one last update but no new schedule; updateSeekBar starts
                // the loop again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
