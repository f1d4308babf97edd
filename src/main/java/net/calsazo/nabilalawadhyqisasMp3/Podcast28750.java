/*
 * Shows a podcast's episode list in a RecyclerView and controls playback, downloads,
 * track-information dialogs and ringtone setting through bound services and local broadcasts.
 * onCreate either builds the playlist from resource arrays or asks the playlist manager service to
 * load a saved one, and PlaylistManagerReceiver then installs whatever playlist the manager
 * publishes and hands it to the player. onStart binds the audio and cache services and registers
 * four local broadcast receivers, and onStop undoes each of these. The playlist field is shared
 * state: the adapter, the player, the CacheStatusTask background pass and the menus all read it,
 * and the manager broadcasts and the player connection can replace it. Context-menu group ids
 * connect the entries built in onCreateItemContextMenu to the actions run in
 * onContextItemSelected, and the menu item id carries the list position.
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
import android.content.res.AssetManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity which displays a list of podcast episodes and provides a media player.
 */
public class Podcast28750 extends AndromoActivity
    implements View.OnClickListener,
        ListCallbacks.ClickCallback,
        ListCallbacks.ContextMenuCallback,
        EpisodeAdapter.AdapterCallback,
        EpisodeAdapter.AdapterCacheListener {

    /**
     * Holds the episode rows; its adapter is the EpisodeAdapter made in refreshAdapter, and many
     * paths read it back with getAdapter(), cast it to EpisodeAdapter and call
     * notifyDataSetChanged to redraw the download and playing badges.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by savePlayerState and restoreListPosition to store and restore the scroll position
     * under the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen; null until it is built in onCreate or delivered by the playlist
     * manager. The player connection may swap in the player's own instance when both describe the
     * same playlist, so that they share one current index and playback state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheEntry pendingItem;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager to expand
     * them; such a playlist is loaded from and saved to Podcast28750_playlist.json and gets a
     * refresh action. It is kept across recreation in the instance state.
     */
    private boolean playlistIsExpandable;
    /**
     * While set, refreshAdapter or the player connection starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;

    private boolean leavingForConfigChange;

    /**
     * The cache service instance, non-null only between cacheConnection connecting and onStop.
     * Paths that need it while it is null fall back to sending an intent to AudioCacheService
     * instead.
     */
    private AudioCacheService cacheService;
    /**
     * The bound flag and the requested flag together stop onStart from binding twice; onStop
     * unbinds when either is set, because a bind that was requested but has not connected yet
     * still has to be released.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * The most recent cache reconciliation pass; onStop cancels it so it does not redraw a stopped
     * activity.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a null field means that receiver is not registered.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, which always runs before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * This activity's index among the app's activities, used to get the activity name for share
     * text; -1 means it has not been looked up yet.
     */
    int listIndexHint = -1;

    /* These hold pending operations until we return from getting a permission */
    private int pendingPermissionGroup = -1, pendingPermissionItem = -1;

    /* misc playback controls */
    private SeekBar seekBar;
    /**
     * Found lazily by setStatusText; playTrackAt and onStop null it so the view is looked up again
     * next time.
     */
    private TextView trackTitleView;
    /**
     * Elapsed-time label, looked up lazily from R.id.time_current by the position handlers and
     * toggled by uiHideTimer.
     */
    private TextView timeCurrentView;

    /**
     * The AudioService instance taken from the binder in playerConnection; null until it connects,
     * and nulled in onDestroy.
     */
    private AudioService player;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in each onStart.
     */
    private PlayMode repeatMode = PlayMode.STREAM;

    /**
     * These strings feed the track information dialog: setTrackInfo fills them, onPrepareDialog
     * shows each one only when it is non-empty, and they are saved and restored through the
     * instance state so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewBadHtml treats a URL equal to this value as already seen. It is kept across recreation
     * under the "LastBad7Html" key and is volatile because it can be read off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the dialog's scroll view. onSaveInstanceState captures it, onPrepareDialog
     * applies it again, and showTrackInfo resets it to 0 so a newly fetched track opens at the
     * top.
     */
    int trackInfoScrollY;

    /**
     * true if showing pop-up track information
     */
    boolean showingTrackInfo;

    /**
     * view shown in the track information dialog
     */
    private View trackInfoView;

    /**
     * the track whose information is being retrieved
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The task for retrieving track info.
     */
    PlaylistProgressTask trackInfoTask;

    /**
     * True if the refresh animation should start once the refresh action exists
     */
    private boolean refreshSpinning;

    /**
     * True if a refresh action should be displayed
     */
    private boolean needRefreshAction;

    /**
     * The refresh action
     */
    private MenuItem refreshMenuItem;

    /**
     * Last overall status message written to the track_title view, restored in onCreate.
     */
    private String statusText;

    /**
     * One Toast reused by setRepeatMode, so repeated taps replace the shown text instead of
     * queueing a new toast for each tap.
     */
    private Toast toast = null;

    private int savedProgress = -536870913;
    private int savedDuration = -536870913;

    /**
     * Same bound/requested pattern as the cache flags; playTrackAt binds again only when the audio
     * service is not bound.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;

    /**
     * Each flag gates one of context-menu groups 1, 2 and 3 in onContextItemSelected; while a flag
     * is false, that group does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the per-item share entry (group 4) and its handler; showShareAction
     * decides whether the toolbar share item is kept in onCreateOptionsMenu.
     */
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * The color swatch reported for the toolbar.
     */
    private int toolbarSwatch;

    /**
     * Flipped by uiHideTimer on each run so the elapsed-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; task callbacks use it to
     * run dialog work on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display's rotation at startup.
     */
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra on a fresh start; -1 means none. It is consumed
     * once, by refreshAdapter or by the player connection, whichever runs with a player available.
     */
    private int autoPlayTrack = -1;

    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Static switch that decides whether the context menu offers the download entries.
     */
    private static boolean downloadEnabled;

    /**
     * Wraps createPlayIntent in a service PendingIntent. The caller supplies a distinct request
     * code because PendingIntents that differ only in their extras would otherwise match each
     * other and share one set of extras. onContextItemSelected hands the result to the cache
     * service for the download-and-play case.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * and the playlist manager's action prefix. It also attaches, under PLAYLIST_LOAD_INTENT, a
     * PendingIntent for the manager's load intent on Podcast28750_playlist.json, so whoever fires
     * the play intent also has a way to reload the saved playlist.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
        // The playlist id is added only when a playlist is given; without it the intent carries
        // just the index.
        if (playlist != null)
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast28750_PlaylistManager.getActionPrefix());

        // A null or empty title adds no TITLE extra at all.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TITLE", title);
        }

        Intent loadIntent = Podcast28750_PlaylistManager.createLoadIntent(context, "Podcast28750_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context,
                RequestCodeGenerator.next(), loadIntent, 0);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Invoked once the color swatch for the toolbar is known.
     * @param defaultSwatch the default color swatch
     * @param startColor
     */
    @Override
    protected void onToolbarSwatchReady(int defaultSwatch, int startColor) {
        // -1 means no swatch was found, so the earlier value is kept.
        if (defaultSwatch != -1)
            this.toolbarSwatch = defaultSwatch;
    }

    /**
     * Construct the user interface.
     */
    @Override
    protected void setContentView() {

        // The audio_main layout must contain the recycler and contentAdLayout views that onCreate
        // looks up next.
        setContentView(net.calsazo.nabilalawadhyqisasMp3.R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here, before onStart registers any receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(net.calsazo.nabilalawadhyqisasMp3.R.string.Podcast28750_activity_title);

        recyclerView = (RecyclerView) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip a full relayout
        // when the adapter is notified.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once; a value already set is kept.
        if (listIndexHint == -1) {
            listIndexHint = ActivityHelper.getActivityIndex(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the dialog was open or a fetch was in progress
        // before recreation. It later selects a maximum age of 0 instead of one day for the
        // playlist load request.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-progress item counts as restoring track info even when the showing flag
            // was false, because the fetch dialog (id 3) was open at the time.
            if (pendingTrackInfoItem != null) {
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
            // Writes the restored status into the track_title view straight away, which also
            // stores it in statusText again.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation that recreates the
        // activity does not start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Unless the manager is already loading, expandable playlists are loaded from the saved
        // file and all others are built here from the resource arrays.
        if (!Podcast28750_PlaylistManager.isLoading(this)) {
            // Decided from the track types and track files arrays; the result chooses between the
            // manager-driven path and a fixed list built here.
            playlistIsExpandable = Playlist.isExpandable(this,
                    net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28750_track_types,
                    net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28750_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A fresh start passes a one-day maximum age (86400000 ms = 24 × 60 × 60 × 1000);
                // when track info was showing or being fetched it passes 0 instead. The playlist
                // itself arrives later in a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist built from the four resource arrays, using the same id and
                // settings that expandPlaylist uses for the manager-driven path.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast28750/podcast_playlist_3";
                Playlist.PlaylistBuilder tracks = builder.fromResources(this,
                        net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28750_track_files,
                        net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28750_track_titles,
                        net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28750_track_descriptions,
                        net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28750_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.playbackOrder = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.activityClassName = "net.calsazo.nabilalawadhyqisasMp3.Podcast28750_Episode";
                playlist = tracks.build();
                // Creates the adapter for the new list and may start autoplay if the player is
                // already connected.
                refreshAdapter();
            }
        } else {
            // The manager is busy: on a fresh start the flags are worked out again, while on
            // recreation the restored values stand. The playlist arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28750_track_types,
                        net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28750_track_files);
            }
            // startRefreshAnimation only records the request if the refresh menu item does not
            // exist yet; onCreateOptionsMenu starts the animation later.
            if (Podcast28750_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        // Id 2 is the track information AlertDialog and id 3 is the indeterminate progress dialog
        // shown while fetching. These are managed dialogs: each is created once and cached, and
        // onPrepareDialog runs before every showing.
        switch (id) {
            /* Track info: song, album, artist, etc. */
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Podcast28750.this);
                // Kept in a field so onPrepareDialog can fill its rows and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = inflater.inflate(net.calsazo.nabilalawadhyqisasMp3.R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(net.calsazo.nabilalawadhyqisasMp3.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a dismissed dialog is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            /* Running progress for getting track information */
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(net.calsazo.nabilalawadhyqisasMp3.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the fetch task and clears the pending item
                        // so onSaveInstanceState does not save it; removeDialog(3) throws away the
                        // cached dialog so the next fetch starts from a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
    public void onPause() {
        super.onPause();

        // Stores the scroll position and playback state each time the activity leaves the
        // foreground.
        savePlayerState();
        leavingForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        /* Track information view */
        if (id == 2 && showingTrackInfo && trackInfoView != null) {

            TextView text;
            View heading;
            View line;

            text = (TextView)trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.title_text);
            if (text != null) {
                // An empty or missing title shows the track_has_no_title string instead; the other
                // rows are hidden rather than filled with a placeholder.
                text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle
                : getString(net.calsazo.nabilalawadhyqisasMp3.R.string.track_has_no_title));
            }

            heading = trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.artist_heading);
            line = trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.artist_text);
            // Each optional row is a heading, a divider line and a text view; all three become
            // VISIBLE when the value is non-empty and GONE otherwise. Album, year, Shoutcast
            // status and description follow the same pattern.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.album_heading);
            line = trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.album_line);
            text = (TextView)trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.year_heading);
            line = trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.year_line);
            text = (TextView)trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.shoutcast_heading);
            line = trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.description_heading);
            line = trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.description_line);
            text = (TextView)trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out;
                        // scrolling before that could be limited by the height of the old content.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
        }
        /* Getting track info - display spinner */
        else if (id == 3) {

            // Copied into a local because the field is cleared by showTrackInfo and by the cancel
            // listener while tasks run.
            final AudioItem pendingItem = pendingTrackInfoItem;

            if (pendingItem != null) {
                // Live streams fetch station metadata only for a URL that isNewBadHtml accepts;
                // for a URL equal to lastBadHtml the dialog opens straight away with empty
                // metadata.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewBadHtml(pendingItem.url)) {
                        pendingTrackInfoItem = pendingItem;
                        RingtoneDownloadTask task = new RingtoneDownloadTask(new Podcast28750_TrackInfoDownloadListener(this, pendingItem));
                        trackInfoTask = task;
                        task.execute(new String[]{pendingItem.url});
                        // The task's listener finishes the flow, so nothing below may run for this
                        // item.
                        return;
                    }

                    // With empty metadata, setTrackInfo uses only the item's title and description
                    // and hides the Shoutcast row.
                    showTrackInfo(pendingItem, MetadataInfo.empty());
                }
                else {
                    pendingTrackInfoItem = pendingItem;
                    OnTaskCompleted onTrackInfoLoader = new Podcast28750_TrackDetailsListener(this, pendingItem);
                    // Bundled assets are read through a file descriptor from the AssetManager,
                    // while anything else is fetched from its URL with HtmlDownloadTask; both
                    // report to the same TrackDetailsListener.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(onTrackInfoLoader);
                        trackInfoTask = task;
                        AssetManager assets = getAssets();
                        try {
                            String path = pendingItem.url;
                            String basePath = playlist.folder;
                            // A non-empty playlist folder is joined in front of the asset path, so
                            // folder "audio" and url "ep1.mp3" open "audio/ep1.mp3"; a null or
                            // empty folder leaves the url as the path.
                            if (basePath != null && !"".equals(basePath)) {
                                path = basePath + "/" + path;
                            }
                            AssetFileDescriptor afd = assets.openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ix) {
                            // When the asset cannot be opened, the task and pending item are
                            // cleared and the item's information is posted without file details.
                            ix.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast28750_ShowItemTrackInfo(this, pendingItem));
                            }
                        }
                    }
                    else {
                        HtmlDownloadTask task = new HtmlDownloadTask(onTrackInfoLoader);
                        trackInfoTask = task;
                        task.execute(new String[]{pendingItem.url});
                    }
                }
            } else {
                // Reached when the dialog is shown with no pending item, for example after it was
                // cleared; a toast reports the problem instead of starting a task.
                if (handler != null) {
                    handler.post(new Podcast28750_TrackInfoErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(net.calsazo.nabilalawadhyqisasMp3.R.menu.podcast_list_options_menu, menu);

        // Forces the share item onto the toolbar with its icon when showShareAction is set;
        // otherwise the item is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(net.calsazo.nabilalawadhyqisasMp3.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(net.calsazo.nabilalawadhyqisasMp3.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.calsazo.nabilalawadhyqisasMp3.R.id.share);
        }

        // The refresh action exists only for expandable playlists. A spin requested before the
        // menu existed is started here, now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(net.calsazo.nabilalawadhyqisasMp3.R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(net.calsazo.nabilalawadhyqisasMp3.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // "Go to current track" is visible only when the player is on this same playlist and the
        // playlist has a current index; it is rebuilt whenever supportInvalidateOptionsMenu is
        // called.
        MenuItem item = menu.findItem(net.calsazo.nabilalawadhyqisasMp3.R.id.goto_current_track);
        if (item != null) {

            boolean enable = false;
            if (playlist != null && player != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(player.getPlaylist());

                int trackIndex = playlist.getCurrentIndex();
                if (isPlayingThisPlaylist && trackIndex != -1) {
                    enable = true;
                }
            }
            item.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Starts as true; cases that do not consume the item set it to false so the superclass
        // gets a chance to handle it.
        boolean handled = true;
        Intent intent = null;

        switch (menuItem.getItemId()) {

            /* Preferences */
            case net.calsazo.nabilalawadhyqisasMp3.R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case net.calsazo.nabilalawadhyqisasMp3.R.id.refresh:
                // Saves the scroll position before asking the playlist manager to expand the
                // playlist again, because the list is rebuilt when the result arrives.
                savePlayerState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            /* Shuffle mode */
            case net.calsazo.nabilalawadhyqisasMp3.R.id.shuffle_mode_on:
                Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                handled = false;
                break;
            case net.calsazo.nabilalawadhyqisasMp3.R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                handled = false;
                break;
            /* Go to the currently playing track */
            case net.calsazo.nabilalawadhyqisasMp3.R.id.goto_current_track:
                // Opens the episode screen for the current index with CLEAR_TOP, so an existing
                // episode screen is brought forward instead of stacked; the playlist is published
                // to the manager with setCurrentPlaylist first.
                boolean goToTrack = false;
                if (playlist != null && player != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(player.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isPlayingThisPlaylist && trackIndex != -1) {
                        goToTrack = true;
                        intent = new Intent(this, Podcast28750_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast28750_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!goToTrack) {
                    Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            /* Share what is being listened to */
            case net.calsazo.nabilalawadhyqisasMp3.R.id.share:
                // Share text priority: the player's now-playing title (unless it equals the
                // no_track string) followed by the current item's URL, then the label of this
                // playlist's current item, and finally "listening to" plus this activity's name.
                String shareText = "";
                if (player != null && player.isPrepared()) {
                    String trackTitle = player.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(net.calsazo.nabilalawadhyqisasMp3.R.string.no_track))) {
                        shareText = getString(net.calsazo.nabilalawadhyqisasMp3.R.string.listening_to, trackTitle);
                    }
                    AudioItem item = player.getCurrentItem();
                    if (item != null) {
                        // Adds a space only when a title part already exists, so a track without a
                        // now-playing title shares just its URL.
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item.url;
                    }
                }
                else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            shareText = buildTrackLabel(playlist.getCurrentItem());
                        }
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(net.calsazo.nabilalawadhyqisasMp3.R.string.listening_to, ActivityHelper.getActivityName(this, listIndexHint));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            /* Repeat the loaded playback queue */
            case net.calsazo.nabilalawadhyqisasMp3.R.id.repeat_mode_all:
                // The repeat entries act only with a playlist loaded; without one they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            /* Repeat the current track */
            case net.calsazo.nabilalawadhyqisasMp3.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            /* Turn repeat off */
            case net.calsazo.nabilalawadhyqisasMp3.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            /* Stop the player */
            case net.calsazo.nabilalawadhyqisasMp3.R.id.stop:
                if (player != null) {
                    // Sends the service's stop action to the service class as a start command
                    // rather than calling the player directly.
                    intent = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        // Returns true when a case handled the item, otherwise whatever the superclass returns.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds the context menu for a long click on an item in the list.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Group ids double as action codes for onContextItemSelected: 4 share, 11 download and
        // play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
        // 19 delete. The item id is always the list position.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_title);
            }

            // Without a bound cache service no playback or download entries are offered; only
            // share can still be added.
            if (cacheService != null) {

                // First branch: a remote item with no cached file, which offers download and
                // stream entries. The else branch covers local, asset or already-cached items,
                // which offer play and delete.
                if (audioItem != null &&
                        audioItem.isRemote() &&
                        !audioItem.isLocalFile() &&
                        !cacheService.hasFile(audioItem.url)) {

                    if (downloadEnabled) {

                        CacheItem.CacheStatus downloadStatus = cacheService.getStatus(audioItem.url);
                        // True only when the URL is not queued, downloading, downloaded or
                        // playing, meaning no download has been started for it yet.
                        boolean pendingDownload = downloadStatus != CacheItem.CacheStatus.QUEUED
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                                && downloadStatus != CacheItem.CacheStatus.PLAYING;

                        if (pendingDownload) {
                            CacheItem.CacheStatus status = cacheService.getStatus(audioItem.url);
                            // "Download and play" is hidden while the item is streaming; plain
                            // "download" is still offered.
                            if (status != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_download);
                        }
                    }

                    /* Are we currently downloading? */
                    if (cacheService.getStatus(audioItem.url) == CacheItem.CacheStatus.DOWNLOADING) {
                        // Only an item that is actively downloading can be cancelled.
                        menu.add(13, position, 0, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_cancel_download);
                    }

                    /* Can we stream, even if not downloading? */
                    CacheItem.CacheStatus streamStatus = cacheService.getStatus(audioItem.url);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING) {
                        menu.add(14, position, 0, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_stream);
                    }
                    // Active means the player holds this same playlist and this row is its current
                    // index; pause, stop and rewind apply only to the active row.
                    boolean isActiveTrack = (player != null && playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrent(position));
                    if (isActiveTrack && player.isPlaying()) {
                        menu.add(16, position, 0, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_pause);
                    }
                    // Rewind for the active track needs a player position above 0. For other rows
                    // it needs a saved cache index above 0, the same value playTrackAt sends as
                    // SEEK_TO.
                    if (isActiveTrack && (player.isPlaying() || player.isPaused())) {
                        menu.add(17, position, 0, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_stop);
                        if (player != null && player.getPosition() > 0) {
                            menu.add(18, position, 0, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (cacheService.getCacheIndex(audioItem.url) > 0) {
                            menu.add(18, position, 0, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    boolean isActiveTrack = (player != null && playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrent(position));
                    // For local or cached items the state comes from playlist.playbackState
                    // instead of asking the player, which the player connection keeps in step by
                    // sharing the instance.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!isActiveTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_play);
                    }
                    if (isActiveTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                            menu.add(16, position, 0, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_pause);
                        if (playbackState != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_stop);
                        if (player != null && player.getPosition() > 0)
                            menu.add(18, position, 0, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_rewind);
                    }
                    else {
                        if (cacheService.getCacheIndex(audioItem.url) > 0) {
                            menu.add(18, position, 0, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only when the cache service reports a stored file for this
                    // URL.
                    if (audioItem != null &&
                            cacheService.hasFile(audioItem.url)) {
                        menu.add(19, position, 0, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_delete);
                    }
                }
            }

            // Sharing is offered for any valid row, with or without a cache service.
            if (shareEnabled) {
                menu.add(4, position, 0, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no list position, so it goes straight to the superclass.
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent serviceIntent = null;
        boolean logEvent = false;

        switch (item.getGroupId()) {
            /* Ringtone / notification / alarm groups */
            case 1:
                // Groups 1 to 3 set a ringtone, notification or alarm sound. Writing system
                // settings must be allowed first; setRingtoneWithPermission then also checks the
                // storage permission before doing the work.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            /* Sharing */
            case 4:
                // Builds the share text with buildTrackLabel; it is never empty, because that
                // method always wraps its result in the listening_to string.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareExtraText = buildTrackLabel(audioItem);
                            if (shareExtraText.length() == 0) {
                                shareExtraText = getString(net.calsazo.nabilalawadhyqisasMp3.R.string.listening_to, ActivityHelper.getActivityName(this, listIndexHint));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareExtraText);
                        }
                        else {
                            Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            /* Get track information */
            case 6:
                // Records the item and shows dialog 3; onPrepareDialog then starts the fetch task
                // for it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Download and play applies only to remote, non-live items. The play
                    // PendingIntent is given to the cache service directly when bound; otherwise a
                    // DOWNLOAD intent carrying it as AUTOPLAY_INTENT is started after the switch.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, true, playIntent);
                            }
                            else {
                                serviceIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY_INTENT", playIntent);
                            }
                            logEvent = true;
                        }
                        else {
                            Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // The same split: a direct call when bound, otherwise a DOWNLOAD intent
                        // with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.url, false);
                        }
                        else {
                            serviceIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service; there is no intent fallback, so nothing
                // happens while it is unbound.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                // Stream and play both go through playTrackAt; the cache state decides whether it
                // streams.
                playTrackAt(itemId);
                logEvent = true;
                break;
            case 16:
                // Pause and stop act only on the player's current track of this playlist; the
                // player is marked as type 2 and active before the action intent is sent.
                if (player != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(player.getPlaylist()) &&
                        playlist.isCurrent(itemId)) {
                    player.playerType = 2;
                    player.setPlaylistActive(true);
                    serviceIntent = new Intent(player.getPauseAction(), null, this, player.getClass());
                }
                break;
            case 17:
                if (player != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(player.getPlaylist()) &&
                        playlist.isCurrent(itemId)) {
                    player.playerType = 2;
                    player.setPlaylistActive(true);
                    serviceIntent = new Intent(player.getStopAction(), null, this, player.getClass());
                }
                break;
            case 18:
                // For the player's current track the player seeks to 0 and the saved cache index
                // is reset. For any other row only the cache index is reset. Either way the list
                // is redrawn so the rewind state shows.
                if (player != null && playlist != null) {
                    boolean updateList = false;
                    if (playlist.isSamePlaylist(player.getPlaylist()) &&
                            playlist.isCurrent(itemId)) {
                        player.playerType = 2;
                        player.setPlaylistActive(true);
                        player.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setIndex(playlist.getItemUrl(itemId), 0);
                        }
                        updateList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setIndex(playlist.getItemUrl(itemId), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                        else {
                            serviceIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", audioItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Fallback service intents from the cases above are started here, once, after the switch.
        if (serviceIntent != null) {
            startService(serviceIntent);
        }
        if (logEvent) {
            analyticsEventName();
            getActivityTitleForAnalytics();
        }

        // Every handled group reports true; unknown groups returned through the superclass in the
        // default case.
        return true;
    }

    /**
     * Sets the selected track as ringtone, notification or alarm sound, first
     * asking for permission to write external storage if it is not granted.
     * @param permissionGroup
     * @param itemId
     */
    private void setRingtoneWithPermission(final int permissionGroup, final int itemId) {

        // The group and item are stored so that onRequestPermissionsResult and onActivityResult
        // can resume the work. The group number 1, 2 or 3 is also the permission request code,
        // which is how onRequestPermissionsResult picks the ringtone type.
        pendingPermissionGroup = permissionGroup;
        pendingPermissionItem = itemId;

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale is due, the request is made only after the user
            // confirms; declining or cancelling clears the stored operation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(net.calsazo.nabilalawadhyqisasMp3.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast28750.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionGroup);
            }
        }
        else {
            // Permission already granted: the group maps to RingtoneManager's ringtone,
            // notification or alarm type, and the stored operation is cleared at once.
            switch (permissionGroup) {
                case 1: {
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the user to let the app modify system settings; the pending
     * operation resumes in onActivityResult.
     * @param permissionGroup
     * @param itemId
     */
    private void requestWriteSettingsPermission(int permissionGroup, int itemId) {
        // Stores the operation before leaving for system settings, because it resumes in
        // onActivityResult under request code 50.
        pendingPermissionGroup = permissionGroup;
        pendingPermissionItem = itemId;

        showConfirmDialog(getString(net.calsazo.nabilalawadhyqisasMp3.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen that lets this package modify system
                                // settings; declining or cancelling the prompt clears the stored
                                // operation.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.calsazo.nabilalawadhyqisasMp3"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private void setRingtone(int position, int ringtoneType) {
        // Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
        // telephony when the type is ringtone. Each failure shows its own toast and stops.
        // Otherwise the work goes to SetRingtoneService, which reports back through
        // SetRingtoneReceiver's actions.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(net.calsazo.nabilalawadhyqisasMp3.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(net.calsazo.nabilalawadhyqisasMp3.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are still allowed on devices without telephony; only the
        // ringtone type is refused there.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have names; any other type throws
        // IllegalArgumentException, and the callers here pass only these three.
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = net.calsazo.nabilalawadhyqisasMp3.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = net.calsazo.nabilalawadhyqisasMp3.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = net.calsazo.nabilalawadhyqisasMp3.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        // Applies the mode to the player and the playlist, then persists its enum name under
        // REPEAT_MODE. This file is separate from the per-activity preferences used for the list
        // position.
        if (player != null) {
            player.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences pref = getSharedPreferences("net.calsazo.nabilalawadhyqisasMp3.SoundBoardActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        // Callers from the options menu pass null, so only the repeat indicator in onClick shows a
        // toast.
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If writing is now allowed and an
        // operation is stored, it resumes through setRingtoneWithPermission, which still checks
        // storage access; otherwise the stored operation is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone groups from setRingtoneWithPermission; a grant in
        // the first result runs setRingtone for the stored item.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, granted or not, including results passed on to the
        // superclass.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; dismissing
        // with back goes to the separate cancel listener.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    void showTrackInfo(final AudioItem item, final MetadataInfo info) {

        // Cleared at once so onSaveInstanceState no longer records a fetch in progress; the UI
        // work is posted to the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed before the information dialog opens, and it
                    // is discarded rather than hidden so the next fetch builds a fresh one.
                    removeDialog(3);

                    setTrackInfo(item, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.url);
                }
            }
            );

        }
    }

    private void setTrackInfo(AudioItem item, MetadataInfo metaInfo) {
        // With real metadata, the title becomes the item title, two line separators and the song
        // title, for example "Live", a blank line, then "Tune". The Shoutcast block lists online
        // or offline status, current and unique listeners, peak, maximum and bitrate, each on its
        // own line.
        if (metaInfo != null && metaInfo != MetadataInfo.empty()) {
            String newline = System.getProperty("line.separator");

            // An empty song title leaves just the item title.
            trackInfoTitle = (metaInfo.getSongTitle().length() > 0)
                ? item.title + newline + newline + metaInfo.getSongTitle()
                : item.title;

            // A status of 0 is shown as offline; any other value is shown as online.
            trackInfoShoutcast = (
                getString(metaInfo.status != 0
                    ? net.calsazo.nabilalawadhyqisasMp3.R.string.metadata_status_online
                    : net.calsazo.nabilalawadhyqisasMp3.R.string.metadata_status_offline)
                    + newline
                    + getString(net.calsazo.nabilalawadhyqisasMp3.R.string.metadata_current_listeners,
                metaInfo.currentListeners, metaInfo.uniqueListeners)
                    + newline
                    + getString(net.calsazo.nabilalawadhyqisasMp3.R.string.metadata_peak_listeners, metaInfo.peakListeners)
                    + newline
                    + getString(net.calsazo.nabilalawadhyqisasMp3.R.string.metadata_max_listeners, metaInfo.maxListeners)
                    + newline
                    + getString(net.calsazo.nabilalawadhyqisasMp3.R.string.metadata_bitrate, metaInfo.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always emptied, so onPrepareDialog hides those rows for every
        // track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    private void expandPlaylist() {
        // Asks the playlist manager to expand the playlist from the four resource arrays and save
        // the result to Podcast28750_playlist.json. The spinner started here stops on
        // PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
        Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.Podcast28750.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast28750_PlaylistManager.class);

        // Publishes a playlist with the same id and settings as the fixed list in onCreate, built
        // without fromResources, as the manager's current playlist before the expand request goes
        // out.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast28750/podcast_playlist_3";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "net.calsazo.nabilalawadhyqisasMp3.Podcast28750_Episode";
        Podcast28750_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILES_RES_ID",
                net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28750_track_files);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TITLES_RES_ID",
                net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28750_track_titles);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28750_track_descriptions);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                net.calsazo.nabilalawadhyqisasMp3.R.array.Podcast28750_track_types);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", "Podcast28750_playlist.json");
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void refreshAdapter() {
        // Called from onCreate after the recycler is set, and from the broadcast receiver; the
        // null check covers any call before that.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as all three callbacks; later
        // calls only swap in the new playlist and, when bound, the cache service.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService,
                    net.calsazo.nabilalawadhyqisasMp3.R.layout.podcast_list_row_podcast28750));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        // Scrolls back to the position saved by savePlayerState.
        restoreListPosition();

        if (playlist != null && player != null) {
            // autoPlayTrack wins over autoPlayPending. It plays when the player is stopped, or
            // paused on a different playlist, because && binds tighter than ||; a paused player on
            // this same playlist is left alone. The extra is consumed in either case.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(player.getPlaylist());
                // When no player is connected yet, this block is skipped and playerConnection does
                // the autoplay instead.
                if (player.isStopped() || player.isPaused() && !isPlayingThisPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(player.getPlaylist());
                if (player.isStopped() || player.isPaused() && !isPlayingThisPlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (player != null) {
                order = player.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    private void restoreListPosition() {
        // getPreferences is this activity's own private file; with nothing saved, position 0
        // scrolls to the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlayerState() {
        if (layoutManager != null) {
            // Uses the first fully visible row; -1, returned when no row is fully visible such as
            // for an empty list, is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrackAt(int index) {
        // The playlist's current index moves even when no player is connected, so the list
        // highlight changes without playback.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        // Playback needs both an adapter item at this index and a connected player; the player is
        // given this playlist and marked type 2 and active before the PLAY intent goes out.
        if (item != null && player != null) {
            player.setPlaylist(playlist);
            player.playerType = 2;
            player.setPlaylistActive(true);
            Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // A saved cache index of 0 or more resumes from that point; a negative value adds
                // no SEEK_TO extra and the track starts where the service decides.
                int seekTo = cacheService.getCacheIndex(item.url);
                if (seekTo >= 0) {
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Reset so setStatusText looks the view up again.
            trackTitleView = null;
            // Binding with the same intent keeps the service attached to this activity; it is
            // skipped when already bound.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private static String analyticsEventName() {
        // Returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // All actions come through the local broadcast manager with filters registered in
            // onStart.
            String action = intent.getAction();

            if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced, so it compares against the old
                // list; a player with no playlist at all also counts as playing this one.
                boolean isPlayingThisPlaylist = player != null &&
                        (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));

                // Loaded playlists always get repeat OFF and the shuffle mode from getShuffleMode,
                // whatever the saved file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast28750_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    setCurrentPlaylistRef(Podcast28750.this.playlist);
                    refreshAdapter();
                    // Writes the newly installed playlist back through the manager right away.
                    savePlaylist();

                    // Only a player already on this list, or holding none, is given the new
                    // instance, so a player busy with another playlist keeps it.
                    if (isPlayingThisPlaylist) {
                        player.setPlaylist(playlist);
                        player.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the resource arrays are expanded instead.
                expandPlaylist();
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED except the save, because expandPlaylist already
                // asked the manager to save after expanding; the spinner is stopped whether or not
                // a playlist arrived.
                boolean isPlayingThisPlaylist = player != null &&
                        (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast28750_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    setCurrentPlaylistRef(Podcast28750.this.playlist);
                    refreshAdapter();
                    if (isPlayingThisPlaylist) {
                        player.setPlaylist(playlist);
                        player.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28750.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.STATUS");
                if (statusValue != null) {

                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Redraws the list on status changes, reports deletions of this playlist's files and
            // surfaces cache errors as toasts.
            String action = intent.getAction();

            if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUrl(from);
                    }
                }
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted URL belongs to this playlist.
                String from = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (playlist != null && playlist.indexOfUrl(from) != -1) {
                        Toast.makeText(Podcast28750.this, net.calsazo.nabilalawadhyqisasMp3.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                // Both cache files loaded by selectCache and mergeCacheFile trigger a fresh status
                // pass and a redraw, so the badges match the loaded entries.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast28750_cache.dat"))) {
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR".equals(action)) {
                // A missing or empty message shows nothing.
                String msg = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast28750.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this list's badges and seek bar do
            // not follow playback elsewhere.
            if (!isPlayingThisPlaylist())
                return;

            if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATE");
                intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar exists; onStop nulls it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR".equals(action)) {
                // Player errors replace the overall status text shown in track_title.
                String message = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Present only while a fetch is in progress; onCreate treats its presence as "restoring
        // track info".
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.scrollview);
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        leavingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.calsazo.nabilalawadhyqisasMp3.R.array.activity_000_classes);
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same container onCreate used.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.contentAdLayout));
    }

    @Override
    public void onStart() {

        super.onStart();
        // Re-read on every start so changes made in the preferences screen take effect.
        repeatMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds without starting the service; BIND_AUTO_CREATE creates it if needed, and
        // playTrackAt starts it when a track plays.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds, and BIND_IMPORTANT raises its priority while bound.
            Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound) {
            if (cacheService != null) {
                // Same cache selection as cacheConnection: the shared audio_cache.dat first, then
                // this podcast's own file merged into it.
                cacheService.selectCache("audio_cache.dat");
                cacheService.mergeCacheFile("Podcast28750_cache.dat");
            }
        }

        // Each filter lists exactly the actions its receiver's onReceive compares against.
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.Podcast28750.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28750.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28750.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's stored status decides: EXPANDED expands again,
        // and SAVED reloads the file with a one-day maximum age.
        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Podcast28750_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the player is connected, a playlist exists and the player holds that same
        // playlist.
        return player != null &&
                playlist != null &&
                playlist.isSamePlaylist(player.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving one, so two saves do
        // not run at once.
        if (playlistIsExpandable && !Podcast28750_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // it runs only when a bind was requested or made, and both flags are then reset.
        if (audioServiceBound || audioBindRequested) {
            unbindService(playerConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        // The adapter drops its cache reference before the service is released below.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheEntry) null);
        }

        // Runs before the cache service field is nulled so any unsaved changes are still written.
        AudioCacheService.saveCacheIfChanged(this, cacheService);
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Every receiver registered in onStart is released here so none of them outlives the
        // visible activity.
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;


        seekBar = null;

        // Collapses the refresh action and clears refreshSpinning, so a restart does not resume a
        // spin for a request whose broadcast may never arrive.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // A fetch still running is cancelled so its listener no longer posts dialogs for this
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;


        player = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.calsazo.nabilalawadhyqisasMp3.R.string.Podcast28750_activity_title);
    }

    /**
     * Hands the playlist to the player, keeping the player's current track
     * when it is already playing the same playlist.
     */
    private void setCurrentPlaylistRef(Playlist newPlaylist) {
        // Both callers assign the playlist field before calling, so sameInstance(playlist) below
        // compares against newPlaylist itself. The player keeps its own list, and this method
        // returns without handing over, only when the player holds a different object that does
        // not match newPlaylist.
        if (player != null && newPlaylist != null) {
            Playlist currentPlaylist = player.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.sameInstance(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the player's own index when it still points at the player's current
                    // item. Otherwise the current item is searched for in newPlaylist, first as an
                    // item and then by URL; for example, an item found at 6 moves newPlaylist's
                    // current index to 6.
                    int index = currentPlaylist.getCurrentIndex();
                    // With no current player item the index becomes -1, which the validity check
                    // below rejects.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), player.getCurrentItem())) {
                        AudioItem item = player.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's playback state so the row badges match what is
                // actually playing.
                newPlaylist.playbackState = player.getPlaybackState();
            }
            player.setPlaylist(newPlaylist);
            player.playerType = 2;
        }
    }

    private void startRefreshAnimation() {

        // Without a menu item yet, only refreshSpinning is set; onCreateOptionsMenu starts the
        // spin later, and the flag survives recreation in the instance state.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared whether or not the action existed, so a queued spin is not started later.
        refreshSpinning = false;
    }

    private String buildTrackLabel(AudioItem audioItem) {

        // The result is always wrapped in the listening_to string, even when no title or URL is
        // available.
        String trackLabel = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String album = audioItem.album;
                String year = audioItem.year;
                String recordingDate = audioItem.pubDate;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasRecordingDate = recordingDate != null && recordingDate.length() > 0;
                // Any of album, year or publication date adds a parenthesised part, for example
                // "Ep 1 (Show, 1999, Mar 4)" with all three present, or "Ep 1 (Mar 4)" with only a
                // date.
                if (hasAlbum || hasYear || hasRecordingDate) {

                    String extra = title + " (";

                    if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                        if (hasRecordingDate) {
                            // The publication date is parsed by DateParser and shown abbreviated
                            // with FORMAT_SHOW_DATE, so only the date part appears.
                            Date date = DateParser.parse(recordingDate);
                            extra += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else {
                        if (hasYear) {
                            extra += year;
                            if (hasRecordingDate) {
                                Date date = DateParser.parse(recordingDate);
                                extra += ", " + DateUtils.formatDateTime(this,
                                        date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        else if (hasRecordingDate) {
                            Date date = DateParser.parse(recordingDate);
                            extra += DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

                        }
                    }
                    extra += ")";
                    title = extra;
                }
                // The title is non-empty in this branch, so the URL is always appended after a
                // space.
                if (title.length() > 0)
                    title += " ";
                title += audioItem.url;
                trackLabel = title;
            }
            else {
                // Without a title, the label is only the URL, or empty when the URL is also
                // missing.
                String fileName = audioItem.url;
                if (fileName != null && fileName.length() > 0) {
                    trackLabel = audioItem.url;
                }
            }
        }
        trackLabel = getString(net.calsazo.nabilalawadhyqisasMp3.R.string.listening_to, trackLabel);
        return trackLabel;
    }

    private boolean isNewBadHtml(String messageHtml) {
        // A null URL is never new, and neither is one equal to lastBadHtml.
        return messageHtml != null && !messageHtml.equals(lastBadHtml);
    }

    /** True if the given cached file exists on storage. */
    private boolean hasCachedFile(String fileName) {
        AudioCacheService service = cacheService;
        // Needs a bound cache service and a non-empty name, then checks that the service's path
        // for that name exists on disk; the background task calls it for every cached entry.
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for writing settings, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, such as a
        // Wi-Fi-only tablet, reports false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.Podcast28750.PlaylistManager.action.SAVE", null, this,
            Podcast28750_PlaylistManager.class);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", "Podcast28750_playlist.json");
        // The manager saves its current playlist, so this one is published just before the SAVE
        // intent goes out.
        Podcast28750_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, an empty or missing player playlist is given this one. A player on
            // the same playlist instead becomes the source: this activity and the adapter adopt
            // its instance so both share one index and state.
            LocalBinder localBinder = (LocalBinder)service;
            player = (AudioService)localBinder.serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && player != null) {
                Playlist currentPlaylist = player.getPlaylist();
                // A player holding a different non-empty playlist is left untouched.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    player.setPlaylist(playlist);
                    player.playerType = 2;
                    player.setPlaylistActive(true);
                }
                else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        player.playerType = 2;
                        player.setPlaylistActive(true);

                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // A status pass runs now because the player's current item and state affect each
                // row's cache status.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // Autoplay waits for the player when refreshAdapter ran before it connected;
                // autoPlayTrack takes priority over autoPlayPending.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so "go to current track" reflects the newly connected player.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the player field keeps its last value until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder localBinder = (LocalBinder)service;
            cacheService = (AudioCacheService)localBinder.serviceRef.get();
            cacheServiceBound = true;

            // Selects and merges the same two cache files as onStart; their LOADED broadcasts
            // trigger further status passes.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast28750_cache.dat");

            // A player already on this playlist is marked active so it keeps reporting to this
            // screen.
            if (player != null && playlist != null) {
                Playlist currentPlaylist = player.getPlaylist();
                if (playlist.isSamePlaylist(currentPlaylist)) {
                    player.setPlaylistActive(true);
                }
            }

            // The adapter gets the cache so rows can show download state, then a status pass
            // brings the entries in line with the disk and the player.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter drops the cache reference so rows stop reading from a service that is
            // gone.
            cacheServiceBound = false;
            pendingItem = null;

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheEntry) null);
            }
        }
    };

    /**
     * Each run toggles the elapsed-time label's visibility through blinkOn; a missing label makes
     * the run do nothing.
     */
    private Blinker uiHideTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Stops quietly before the player connects or after onStop has nulled the seek bar.
            if (player == null || seekBar == null)
                return;

            // A position of -1 means none is available; the label then reads "0:00" and the
            // SeekBar clamps the -1 progress to its minimum of 0.
            int position = player.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                if (timeCurrentView == null) {
                    timeCurrentView = (TextView)findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.time_current);
                }
                if (timeCurrentView != null) {
                    timeCurrentView.setText(TimeFormatter.formatMillis(position));
                }
            }
            else {
                seekBar.setProgress(position);
                if (timeCurrentView == null) {
                    timeCurrentView = (TextView)findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.time_current);
                }
                if (timeCurrentView != null) {
                    timeCurrentView.setText("0:00");
                }
            }

            // Reposts itself every 1000 ms only while the player is playing, so pausing or
            // stopping ends the loop.
            if (player.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Set the status text.
     *
     * Note: this is the overall status, which is distinct from the
     * status text displayed in the pop-up track information view.
     *
     * @param status
     */
    private void setStatusText(String status) {

        // Stored so onSaveInstanceState can keep it and onCreate can show it again after
        // recreation.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void requestPlaylistLoad(long maxOverride) {
        Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.Podcast28750.PlaylistManager.action.LOAD", null,
                this, Podcast28750_PlaylistManager.class);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", "Podcast28750_playlist.json");
        // How the maximum age is applied is up to the playlist manager; onCreate passes one day or
        // 0, and onRestart passes one day.
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxOverride);
        startService(intent);
    }

    /**
     * Background pass that reconciles the cache service's entries for this playlist with files on
     * disk and with the player's current state, and reports whether anything changed so
     * onPostExecute can redraw.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean update = false;
            // Reads the activity's fields from the worker thread; the local copy keeps one service
            // reference for the whole loop even if onStop nulls the field.
            AudioCacheService cacheService = Podcast28750.this.cacheService;
            if (playlist != null && cacheService != null) {

                // Both storage flags are read once per pass, not once per item.
                boolean hasExternalStorage = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

                if (player != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(player.getPlaylist());
                    // When the player is on another playlist the comparison target is
                    // AudioItem.empty(), so the current-item handling below is skipped for every
                    // row.
                    AudioItem currentItem = isPlayingThisPlaylist
                            ? player.getCurrentItem()
                            : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isItemPlaying = item.isSameAs(currentItem);
                            if (cacheService.isInCache(key)) {
                                CacheItem cacheItem = cacheService.getItem(key);
                                // A kept entry loses keepAlive when storage is unavailable or its
                                // file is gone; a DOWNLOADED entry gains keepAlive when its file
                                // is present and drops to NONE when it is not.
                                if (cacheItem.keepAlive) {
                                    boolean keepForever = hasExternalStorage && hasCachedFile(cacheItem.fileName);
                                    if (!keepForever) {
                                        cacheService.setKeepAlive(key, false);
                                        update = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean keepForever = hasExternalStorage && hasCachedFile(cacheItem.fileName);
                                        if (keepForever) {
                                            cacheService.setKeepAlive(key, true);
                                        }
                                        else {
                                            cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                        }
                                        update = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, queued entries start downloading, but
                                // only for remote items that are not live streams.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.downloadFile(item.url, false);
                                        }
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    // PLAYING or STREAMING marks left on rows other than the
                                    // player's current item are reset to STOPPED.
                                    if (!isPlayingThisPlaylist || !isItemPlaying) {
                                        cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // The current item is then marked STREAMING, PLAYING or PAUSED from
                            // the player's live state, which overrides any reset above.
                            if (isPlayingThisPlaylist && isItemPlaying) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                    }
                                    update = true;
                                }
                                else if (player.isPaused()) {
                                    cacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the keepAlive and DOWNLOADED checks run; playing marks
                    // are left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (cacheService.isInCache(key)) {
                                CacheItem cacheItem = cacheService.getItem(key);
                                if (cacheItem.keepAlive) {
                                    boolean keepForever = hasExternalStorage && hasCachedFile(cacheItem.fileName);
                                    if (!keepForever) {
                                        cacheService.setKeepAlive(key, false);
                                        update = true;
                                    }
                                }
                                else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean keepForever = hasExternalStorage && hasCachedFile(cacheItem.fileName);
                                        if (keepForever) {
                                            cacheService.setKeepAlive(key, true);
                                        }
                                        else {
                                            cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                        }
                                        update = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            // True when any entry changed, which is what triggers the redraw.
            return update;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                // The list is redrawn only when the pass changed something and the task was not
                // cancelled.
                if (result && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    @Override
    public void onItemClick(int i) {

        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (i < 0)
            return;

        Intent episodeIntent = new Intent(this,Podcast28750_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", i);

        // The playlist is published to the manager before launch, and the launch goes through
        // AdHelper.showInterstitial with a DeferredLaunch wrapping the intent.
        Podcast28750_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new DeferredLaunch(this, episodeIntent));

    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == net.calsazo.nabilalawadhyqisasMp3.R.id.play) {
                // Play hands this playlist to the player and starts at its current index, or index
                // 0 when there is no playlist.
                if (player != null) {
                    player.setPlaylist(playlist);
                    player.playerType = 2;
                    Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == net.calsazo.nabilalawadhyqisasMp3.R.id.pause) {
                if (player != null) {
                    Intent intent = new Intent(player.getPauseAction(), null, this, player.getClass());
                    startService(intent);
                }
            }
            else if (id == net.calsazo.nabilalawadhyqisasMp3.R.id.stop) {
                if (player != null) {
                    Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(intent);
                }
            }
            else if (id == net.calsazo.nabilalawadhyqisasMp3.R.id.prev) {
                // With the player on this playlist, previous and next go to the service; otherwise
                // only the playlist cursor moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(player.getPreviousAction(), null, this, player.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == net.calsazo.nabilalawadhyqisasMp3.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(player.getNextAction(), null, this, player.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AddMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, net.calsazo.nabilalawadhyqisasMp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == net.calsazo.nabilalawadhyqisasMp3.R.id.indicator_shuffle) {
                String shuffleMsg;
                Playlist.PlaybackOrder shuffleMode;
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                    shuffleMsg = getString(net.calsazo.nabilalawadhyqisasMp3.R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                    shuffleMsg = getString(net.calsazo.nabilalawadhyqisasMp3.R.string.audio_shuffle_is_off);
                }
            }
            else if (id == net.calsazo.nabilalawadhyqisasMp3.R.id.indicator_repeat) {
                String repeatMsg;
                // A missing playlist or repeat mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // with the new mode each time.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        repeatMsg = getString(net.calsazo.nabilalawadhyqisasMp3.R.string.repeating_current_song);
                        setRepeatMode(repeatMode, repeatMsg);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatMsg = getString(net.calsazo.nabilalawadhyqisasMp3.R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, repeatMsg);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        repeatMsg = getString(net.calsazo.nabilalawadhyqisasMp3.R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repeatMsg);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
