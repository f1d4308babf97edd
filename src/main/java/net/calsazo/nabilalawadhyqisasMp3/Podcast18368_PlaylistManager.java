/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a saved playlist file
 * and checks its age, an expand intent rebuilds the current playlist with tracks from four
 * string-array resources, and a save intent writes the current playlist to a file. The current
 * playlist is a static field, so later intents and other classes see what an earlier intent
 * produced. Every status change is written to private shared preferences, which the static query
 * methods read back without needing a service instance. Results leave as local broadcasts, each
 * sent after the matching status is stored. Cancel intents are intercepted in onStartCommand so
 * that they reach work already running.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the current playlist.
 * The current status is kept in shared preferences and the results are sent as local broadcasts.
 */
public class Podcast18368_PlaylistManager extends IntentService {
    /**
     * Every broadcast action is built on this prefix, and getActionPrefix returns it to callers.
     */
    private static final String ACTION_PREFIX = "net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.";
    private static final String ACTION_LOAD = "net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager.action.CANCEL";

    // Broadcast actions sent
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Shared-preferences key under which setStatus stores the status name and from which getStatus
     * reads it.
     */
    private static final String STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //
    // STATIC
    //

    private static Playlist currentPlaylist;

    //
    // INSTANCE
    //

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * changes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so after a cancel this service instance
     * reports every later load or expand it handles as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Returns the playlist only when the file opened, was neither cancelled nor failed, and is
     * fresh enough. Other paths return null after setting STALE, NOT_FOUND or ERROR_LOADING, or
     * leave the status at LOADING when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            boolean loadPlaylist = false;
            Playlist playlist = null;

            try {
                // The time is taken before open, so the age check measures the file against the
                // moment loading began.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long diff = now - playlistLoader.timestamp;
                    // A max age of zero or less accepts any timestamp. Example: timestamp 1000,
                    // now 5000 and max age 3000 give a diff of 4000, so the status becomes STALE;
                    // a timestamp later than now gives a negative diff and is also STALE.
                    if (maxAgeMilliseconds <= 0 || (diff >= 0 && diff <= maxAgeMilliseconds)) {
                        loadPlaylist = true;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

                if (loadPlaylist) {
                    // The status becomes FRESH only after read returns; an IOException from read
                    // lands in the catch below as ERROR_LOADING.
                    playlist = playlistLoader.read(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist before onHandleIntent decides
                    // whether to broadcast it or report a cancel.
                    AudioService.onPlaylistLoaded(playlist);
                }

                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay before the
                // general one to keep NOT_FOUND distinct from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Get status value
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        String name;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same file name and mode as saveStatus; a change to either must be made in both
        // places.
        SharedPreferences sp = c.getSharedPreferences(
                "net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager",
                Context.MODE_PRIVATE
        );

        if ((sp != null) && sp.contains(STATUS)) {
            name = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored value is an enum constant name written by saveStatus; a name that is not
            // a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    /**
     * Intent to load a playlist from the file 'filename', with no maximum age
     */
    static Intent newLoadIntent(Context context, String filename) {
        // Construct an explicit intent
        Intent i = new Intent(ACTION_LOAD,
                null, context, Podcast18368_PlaylistManager.class
        );

        i.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist; without this extra, onHandleIntent falls
        // back to a 24-hour limit.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Return true if expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        // Reads the persisted status, so the answer reflects the last setStatus call, even one
        // made by an instance that has since stopped.
        PlaylistStatus status = getStatus(c);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Return true if saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Notify everyone (via LocalBroadcast) that a playlist has finished saving, 'filename' is
     * the file where it is saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();

        // A receiver's filter must include CATEGORY_DEFAULT to match, because every broadcast from
        // this class adds it.
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast the information using a local intent
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, which tells receivers which kind of error
        // happened. The filename and playlist id are added only when they are non-null.
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        // Broadcast the information using a local intent
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Save a status value in the shared preferences
     */
    private void saveStatus(String status, PlaylistStatus statusValue) {
        SharedPreferences sp = getSharedPreferences(
                "net.calsazo.nabilalawadhyqisasMp3.Podcast18368.PlaylistManager",
                Context.MODE_PRIVATE
        );

        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();

            if (e != null) {
                e.putString(status, statusValue.name());
                // commit writes synchronously, so getStatus on another thread sees the new value
                // as soon as setStatus returns.
                e.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives this service instance and is shared with every caller
        // of getCurrentPlaylist.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String newFilename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && newFilename != null && !"".equals(newFilename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the given playlist; onDestroy does not cancel it while the status
            // is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, newFilename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(newFilename);

                // Returning here keeps the error status and broadcast below for the failure paths
                // only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(newFilename, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves in-process reads such as broadcastError, and the preference serves the
        // static query methods; both are updated together.
        this.status = status;

        saveStatus(STATUS, status);
    }

    //
    // OVERRIDES
    //

    /**
     * When creating, we just want to get a reference to the broadcast manager
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, since every broadcast method uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, but any other running or pending load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle all actions received via intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load
            if (ACTION_LOAD.equals(action)) {
                // Published before the filename is checked, so isLoadingOrExpanding returns true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Default max age to 24 hours if no extra provided
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);

                // A missing or empty filename is reported as ERROR_LOADING without touching the
                // current playlist.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load given file
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

                    // Any cancellation overrides the load result and discards a playlist that was
                    // read. This includes one from an earlier cancel intent or from an expander
                    // left over from a previous expand.
                    if (cancelled ||
                            ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        // Update status and broadcast error
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Playlist loaded
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();

                                // The current playlist is replaced before the broadcast, so a
                                // receiver that calls getCurrentPlaylist gets the loaded one.
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Update current playlist
                                setCurrentPlaylist(playlist);

                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                // Broadcast the information using a local intent
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            // Notify that there was a problem loading the playlist
                            Intent localIntent = new Intent();

                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist, or still LOADING when the loader failed without
                            // throwing.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);

                            // Broadcast the information using a local intent
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            }
            // Expand
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;
                // Read once into a local, so a setCurrentPlaylist call from elsewhere cannot
                // change the source in the middle of the expansion.
                final Playlist toExpand = currentPlaylist;

                if (toExpand != null) {
                    playlistId = toExpand.id;

                    // Zero is the fallback for a missing id, and getStringArray throws
                    // Resources.NotFoundException for it, so callers must supply all four array
                    // ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is not excluded here, so it can request a save that
                    // savePlaylist then reports as ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(newFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                    } else if (toExpand != null) {
                        Resources r = getResources();

                        if (r != null) {
                            // The builder takes the id and title of the current playlist, and the
                            // lines below pass over its description, author, link and artwork, so
                            // the result keeps the original's identity.
                            playlistExpander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.title);

                            if (playlistExpander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);

                                final Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.description = toExpand.description;
                                builder.author = toExpand.author;
                                builder.link = toExpand.link;
                                builder.artwork = toExpand.artwork;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel that arrives during addTracks or build
                    // discards the result as CANCELLED_EXPANDING.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // On success the status becomes EXPANDED, AudioService is passed the
                        // original playlist rather than the expanded one, and the current playlist
                        // is replaced before the broadcast.
                        final Playlist expanded = playlist;

                        // Update status
                        setStatus(PlaylistStatus.EXPANDED);

                        // Mark playlist as expanded
                        AudioService.onPlaylistExpanded(toExpand);

                        // Notify user that playlist has finished expanding
                        if (expanded != null) {
                            Intent localIntent = new Intent();

                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Update current playlist
                            setCurrentPlaylist(expanded);

                            // Broadcast the expanded playlist id
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            // Broadcast the information using a local intent
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // Save playlist if requested after expanding
                        if (saveAfterExpanding) {
                            // The save runs on this same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, with its own
                            // broadcast.
                            savePlaylist(expanded, newFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is nothing to expand, because no current playlist has been loaded or
                    // set.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; a save with no current playlist ends in
                // ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            // Cancel
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Cancel requests are handled here, before they are queued, so that running work can be stopped
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel here
            // reaches a load or expand already running on the worker thread. If it were handled in
            // onHandleIntent, it would be seen only after that work finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Marks the loader and expander cancelled directly; loadPlaylist and the expand
                // branch check these flags after their work returns.
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();

                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    //
    // CONSTRUCTORS
    //

    public Podcast18368_PlaylistManager() {
        // The superclass uses this name for the worker thread it creates.
        super("Podcast18368_PlaylistManager");
    }
}
