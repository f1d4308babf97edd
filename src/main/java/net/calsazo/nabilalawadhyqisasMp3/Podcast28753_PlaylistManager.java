package net.calsazo.nabilalawadhyqisasMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists, and broadcasts the results
 * of those operations.
 */
public class Podcast28753_PlaylistManager extends IntentService {
    
    /**
     * Assigned in onCreate. Every broadcast below relies on onCreate having run before any intent
     * is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The status of the latest playlist management operation.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A playlist loader, also used to save playlists.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * A builder class for expanded playlists.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * A Boolean flag indicating whether the current and any future operations were cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The current playlist, if any.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Returns the action prefix used by intent actions supported by this class.
     *
     * @return the action prefix used by intent actions supported by this class.
     */
    public static String getActionPrefix() {
        // Actions and broadcasts are this prefix plus a suffix such as "action.LOAD", and
        // receivers must match the whole string. Extra keys use a different prefix, without
        // "Podcast28753".
        return "net.calsazo.nabilalawadhyqisasMp3.Podcast28753.PlaylistManager.";
    }

    /**
     * Checks whether the current status indicates a playlist expander is running.
     *
     * @param context A context.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, not the instance field, so other components see the last
        // value written by setStatus, even after the service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the current status indicates a playlist loader or expander is running.
     *
     * @param context A context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the current status indicates a playlist saver or expander is running.
     *
     * @param context A context.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Constructs an intent used to request loading of a playlist.
     *
     * @param context  A context from which the intent is to be sent.
     * @param filename A valid filename.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check for loads built here. Only intents without
        // the extra get the one-day default in onHandleIntent.
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD", null, context, Podcast28753_PlaylistManager.class);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file, blocking until the file has been read completely and the
     * playlist has been created.
     *
     * @param filename       A valid filename.
     * @param maxAgeMillis   The maximum age of the file in milliseconds. If positive and the file
     *                       is older, it is ignored and the method returns NULL.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Create the loader
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before the load, so the time spent reading is not counted in the file's age.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            // Returns null without touching the status, so it keeps whatever value the caller set.
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }
            // Compute the age of the playlist file
            final long timestamp = now - loader.timestamp;
            // Reject the playlist if it's too old and the max age was more than 0
            if (maxAgeMillis > 0 && (timestamp < 0 || timestamp > maxAgeMillis)) {
                // Reached when, for example, the file time is 90,000,000 ms before now and the
                // limit is 86,400,000. A negative age, from a file time later than now, is also
                // rejected.
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Read the playlist from the input file
            playlist = loader.read(this);
            // Update the manager status
            setStatus(PlaylistStatus.FRESH);
            // Set the global playlist for the audio service
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // NOT_FOUND is only reachable because this subclass is caught before the broader
            // IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the current playlist after a playlist has been loaded or expanded.
     *
     * @return the current playlist after a playlist has been loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives any one service instance for as long as the process
        // lives.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Constructs the playlist manager service.
     */
    public Podcast28753_PlaylistManager() {
        // IntentService handles intents one at a time on this worker thread, so LOAD, EXPAND and
        // SAVE never overlap.
        super("Podcast28753_PlaylistManager");
    }

    /**
     * Saves a new or created playlist to a file.
     *
     * @param playlist A playlist.
     * @param filename A valid filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Do not save a null playlist
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set the manager status
            setStatus(PlaylistStatus.SAVING);
            // Create a writer for the playlist
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // Write the playlist to the specified file
                loader.save(this, filename);
                // Set before the broadcast so receivers that call readStatus see SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcasts a playlist saved broadcast with the specified details.
     */
    private void broadcastPlaylistSaved(String filename) {
        // Construct the intent
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", filename);
        // Use a local broadcast manager
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error broadcast with the specified details.
     */
    private void broadcastError(String filename, String playlistId) {
        // Construct the intent
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field at broadcast time, so callers must call setStatus before broadcastError.
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // Use a local broadcast manager
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the current status from shared preferences.
     *
     * @param context A context.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                "net.calsazo.nabilalawadhyqisasMp3.Podcast28753.PlaylistManager", MODE_PRIVATE);
        // The stored string must name a PlaylistStatus constant. Renaming a constant makes valueOf
        // throw IllegalArgumentException for an old stored value.
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus
                    .valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Saves the current status to shared preferences.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(
                "net.calsazo.nabilalawadhyqisasMp3.Podcast28753.PlaylistManager", MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putString(name, status.name());
            // commit writes synchronously, so readStatus in another component sees the new value
            // once setStatus returns.
            editor.commit();
        }
    }

    /**
     * Called when the service status changes, to record the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so that broadcasts built afterwards carry the new status.
        status = newStatus;
        saveStatus("STATUS", status);
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Create a local broadcast manager
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * Overrides
     * {@link IntentService#onHandleIntent(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // Set the service status
            setStatus(PlaylistStatus.LOADING);
            // Load a playlist from a file
            final String filename = intent.getStringExtra(
                    "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME");
            // The default maximum age is one day
            final long maxAgeMillis = intent.getLongExtra(
                    "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            // LOADING has already been persisted, so even a rejected intent passes through that
            // status.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The cancelled flag is set on the main thread by onStartCommand, so it is checked
            // only after the blocking load returns.
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Check whether the playlist loading was cancelled
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    // Broadcast the new playlist and save it as the current one
                    final Intent intnt = new Intent();
                    intnt.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    intnt.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only on a successful load, so a failed load keeps the previous
                    // playlist.
                    currentPlaylist = playlist;
                    intnt.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME",
                            filename);
                    intnt.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(intnt);
                }
                return;
            }

            // The status extra tells receivers why the load failed, for example STALE or
            // NOT_FOUND.
            final Intent intnt = new Intent();
            intnt.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            intnt.addCategory(Intent.CATEGORY_DEFAULT);
            intnt.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.STATUS",
                    status.name());
            intnt.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME",
                    filename);
            broadcastManager.sendBroadcast(intnt);
            return;
        }

        if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Taken as a snapshot, so the base stays fixed even if currentPlaylist is replaced
            // during expansion.
            final Playlist basePlaylist = currentPlaylist;
            // There must be a playlist to expand
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so that error broadcasts name the base playlist.
            final String playlistId = basePlaylist.id;
            // Expand the current playlist after loading all the resources required to expand it
            final int filesArrayResId = intent.getIntExtra(
                    "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesArrayResId = intent.getIntExtra(
                    "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsArrayResId = intent.getIntExtra(
                    "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesArrayResId = intent.getIntExtra(
                    "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra(
                    "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra(
                    "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist = null;
            // The playlist stays null on this path.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
            } else {
                // First get the resources required to expand the playlist
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                    if (expander != null) {
                        // Load all of the string arrays that define the playlist
                        final String[] files = resources.getStringArray(filesArrayResId);
                        final String[] titles = resources.getStringArray(titlesArrayResId);
                        final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                        // Define the playlist
                        final Playlist.PlaylistBuilder builder = expander;
                        // Copies the base playlist's metadata, so the expanded playlist differs
                        // from it only in its tracks.
                        builder.description = basePlaylist.description;
                        builder.link = basePlaylist.link;
                        builder.author = basePlaylist.author;
                        builder.category = basePlaylist.category;
                        playlist = builder
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // If the expansion was cancelled, broadcast the status
            if (expander != null && expander.isCancelled()) {
                // A cancellation during expansion overrides any result that was built.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                // Change the status
                setStatus(PlaylistStatus.EXPANDED);
                // Update the audio service
                AudioService.onPlaylistExpanded(basePlaylist);
                // Broadcast the playlist
                if (playlist != null) {
                    final Intent intnt = new Intent();
                    intnt.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    intnt.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before saving, so this and any later SAVE action write the expanded
                    // playlist.
                    currentPlaylist = playlist;
                    intnt.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(intnt);
                }
                // Save or write out the playlist
                if (save) {
                    // Runs after the EXPANDED broadcast. savePlaylist then moves the status on to
                    // SAVING and SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }

        if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Writes whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(
                    "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME"));
            return;
        }

        // By the time the worker thread reaches this intent, onStartCommand has already applied
        // the cancellation.
        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }

    /**
     * Called when the service is destroyed to cancel all pending and current operations.
     */
    @Override
    public void onDestroy() {
        // Cancel any asynchronous operations
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Skipped while the status is SAVING, so a write in progress is not abandoned.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // Now call the base implementation
        super.onDestroy();
    }

    /**
     * Called by the system each time a client explicitly starts the service by calling {@link
     * android.content.Context#startService "startService()"}.
     *
     * <p/>
     * <em>Note:</em> This method is called on the main thread's looper.
     *
     * @param intent  The Intent supplied to {@link android.content.Context#startService startService()}, as given.
     * @param flags   Additional data about this start request. Currently either 0, {@link
     *                #START_FLAG_REDELIVERY}, or {@link #START_FLAG_RETRY}.
     * @param startId A unique integer representing this specific request to start. Use with {@link #stopSelfResult}.
     * @return The return value indicates what semantics the system should use for the service's
     * current started state.  It may be one of the constants associated with the {@link
     * #START_CONTINUATION_MASK} bits.
     * <p>
     * Overrides base implementation.
     * @see #stopSelfResult
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it reaches an operation already
        // running on the worker thread.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // Stays true for the rest of this instance's life. A new instance starts with false.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stop the service
            stopSelf();
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, where it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }

}
