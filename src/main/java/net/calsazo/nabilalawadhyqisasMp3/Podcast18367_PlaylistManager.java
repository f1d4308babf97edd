/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * action intents, and reports each outcome through local broadcasts. setStatus stores each state
 * change in a volatile field and in private shared preferences, so static helpers such as
 * readStatus can answer from any component. The static currentPlaylist hands results between
 * requests: a successful load or expand stores a playlist there, and later expand or save requests
 * read it, so one of those must run first. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the tasks the worker is driving.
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

public class Podcast18367_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service, so it outlives a single intent. It is set after a
     * successful load or expand and read by EXPAND and SAVE. While it is null, both of those end
     * in an error status.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Created in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * helper can rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * Broadcasts copy its name() into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent loader, which savePlaylist also reuses for writing. Cancel and
     * onDestroy set its state to CANCELLED from the main thread while the worker may still be
     * using it.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    /**
     * Builder for the latest EXPAND request. Calling cancel() on it from the main thread is how an
     * expansion is stopped.
     */
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * service instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Creates an Intent for use in loading a playlist file.
     * @param context Context that the intent is to be used in.
     * @param filename Filename for the playlist to be loaded.
     * @return An Intent for use in starting the Podcast18367_PlaylistManager class to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of zero disables the age check in loadPlaylist, so a load started through this
        // intent accepts a saved playlist however old it is. Without the extra, onHandleIntent
        // would apply a one-day limit.
        Intent intent = new Intent(ACTION_LOAD, null , context, Podcast18367_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getIntentPrefix() {
        return INTENT_PREFIX;
    }


    /**
     * Reads in a playlist from a file.
     * @param fileName File name to read the playlist from.
     * @param maxAgeInMilliseconds Maximum age of the saved playlist; zero or less accepts any age.
     * @return Loaded playlist if successful.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
        // Returns null for every outcome except an accepted read, leaving the reason in status.
        // That is STALE, NOT_FOUND or ERROR_LOADING, or LOADING unchanged if the loader reports
        // cancelled or failed after open.
        Playlist playlist = null;

        // Load it
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The clock is read before opening, so the time spent opening the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                loadTask.open(this, fileName);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    long age = now - loadTask.timestamp;
                    // Zero or less skips the limit; otherwise the age must lie between 0 and the
                    // limit inclusive. With the one-day default of 86,400,000 ms, a file saved
                    // 90,000,000 ms ago is STALE. A timestamp later than now gives a negative age,
                    // which is also STALE.
                    if ((maxAgeInMilliseconds <= 0L) || ((age >= 0) && (age <= maxAgeInMilliseconds))) {
                        // If read throws, FRESH is never set and the audio service is not
                        // told.
                        playlist = loadTask.read(this);
                        
                        // Record that a fresh playlist has been loaded
                        setStatus(PlaylistStatus.FRESH);

                        // Pass it to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it needs no running service. The stored value
     * is an enum name() parsed back with valueOf, and an absent key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(NAME_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        // commit() writes synchronously, so the new status is in storage before the caller goes on
        // to broadcast it.
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                spe.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast18367_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Podcast18367_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report whatever setStatus last stored, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * IntentService uses this name for its single worker thread, on which every intent is handled
     * one after another.
     */
    public Podcast18367_PlaylistManager() {
        super("Podcast18367_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize broadcastManager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any loading or expanding
        if ((status != PlaylistStatus.SAVING) && (loadTask != null) && (loadTask.isRunning() || loadTask.isPending())) {
            // While status is SAVING the loader is carrying a save, so only a load outside that
            // state is marked cancelled here.
            loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // Only a builder that is still running or pending is cancelled; a finished one is left as
        // is.
        if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. Each branch sets its opening status before doing any work, so
        // readStatus shows progress.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load a playlist file
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback of 86,400,000 ms (one day) applies only when the extra is absent;
                // createLoadIntent always supplies 0.
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(1000 * 60 * 60 * 24));
                // A null or empty file name skips loading and goes straight to ERROR_LOADING with
                // an error broadcast.
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeInMilliseconds);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist was read and FRESH was already set.
                    // expandTask may still hold a builder from an earlier EXPAND.
                    if (cancelled || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Record the current playlist
                            setCurrentPlaylist(playlist);

                            // The playlist is made current before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees it.
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when loadPlaylist returned null; EXTRA_STATUS carries the reason
                        // it left, such as STALE or NOT_FOUND.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist is current, so a LOAD or an earlier EXPAND
                // must already have stored one.
                final Playlist playlistToExpand = Podcast18367_PlaylistManager.getCurrentPlaylist();
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;

                    Playlist expandedPlaylist = null;
                    // The four ids name string-array resources that are read below and passed to
                    // addTracks in this same order.
                    final int playlistFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int playlistTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int playlistDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int playlistTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off. A null name still reads the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false): false;

                    // Checks the flag left by a CANCEL intent; in that case no builder is created
                    // for this request.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the source id and title, and the lines below copy
                            // description, author, artwork and category. The expanded playlist
                            // thus keeps the source's metadata while its tracks come from the
                            // resource arrays.
                            expandTask = new net.calsazo.nabilalawadhyqisasMp3.Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                            if (expandTask != null) {
                                final String[] files = resources.getStringArray(playlistFiles);
                                final String[] titles = resources.getStringArray(playlistTitles);
                                final String[] descriptions = resources.getStringArray(playlistDescriptions);
                                final String[] trackTypes = resources.getStringArray(playlistTrackTypes);

                                expandTask.description = playlistToExpand.description;
                                expandTask.author = playlistToExpand.author;
                                expandTask.artwork = playlistToExpand.artwork;
                                expandTask.category = playlistToExpand.category;
                                expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that lands during addTracks or build is seen through the builder,
                    // giving CANCELLED_EXPANDING even when a playlist came back.
                    if ((expandTask != null) && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set before the audio service is notified and the broadcast
                        // is sent. The optional save afterwards moves status on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service of the expansion
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Record the current playlist
                            setCurrentPlaylist(expandedPlaylist);

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // See if we want to save the expanded playlist to a file
                        if (saveAfterExpanding) {
                            // Yes
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // Reached when no expanded playlist was produced, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes the current playlist. A null playlist, or a null or empty file name, ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = Podcast18367_PlaylistManager.getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel what we're doing
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // task still running or pending.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on to IntentService's queue.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves a playlist to the file.
     */
    private void savePlaylist(final Playlist playlistToSave, final String fileName) {
        // A missing playlist or file name fails without creating a loader. Every failure,
        // including an IOException from save, ends in ERROR_SAVING and an error broadcast carrying
        // the file name.
        boolean success = playlistToSave != null && fileName != null && !"".equals(fileName);
        if (success) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader is stored in loadTask, which is why onDestroy leaves loadTask
            // alone while status is SAVING.
            loadTask = new Playlist.PlaylistLoader(playlistToSave);
            if (loadTask != null) {
                try {
                    loadTask.save(this, fileName);
                    // SAVED is set, and the saved broadcast sent, only after save returns without
                    // an exception.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    success = false;
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Receivers learn the cause from EXTRA_STATUS, so callers set the status first. The file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId!= null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The field is updated first, so broadcasts sent on this thread see the new value; it is then
     * persisted for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(NAME_STATUS, status);
    }


    /**
     * Prefix for every action and broadcast name; extras use the separate EXTRA_PREFIX.
     */
    private static final String INTENT_PREFIX = "net.calsazo.nabilalawadhyqisasMp3.Podcast18367.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.";
    /**
     * Preference file holding the persisted status; readStatus and saveStatus must use this same
     * name.
     */
    private static final String PREFERENCES_NAME = "net.calsazo.nabilalawadhyqisasMp3.Podcast18367.PlaylistManager";

    /** Action to start expanding the current playlist. */
    private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
    /** Action to start saving the current playlist to a file. */
    private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
    /** Action to start loading a playlist from a file. */
    private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
    /** Action to cancel whatever is currently being performed. */
    private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";

    /** Broadcast message for successfully loaded playlist */
    public static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** Broadcast message for successfully saved playlist */
    public static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Broadcast message for unsuccessfully loaded playlist */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast message for successfully expanded playlist */
    public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcast error message */
    public static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";

    /** Extra for a filename being loaded or saved or expanded */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /** Extra for the status of whatever's being performed */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /** Extra for the resource ID of the list of files */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /** Extra for the resource ID of the list of titles */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /** Extra for the resource ID of the list of descriptions */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /** Extra for the resource ID of the list of track types */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /** Extra for whether the playlist should be saved after expanding */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /** Extra for the playlist ID of the resultant playlist */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /** Extra for the max age of the saved playlist (in milliseconds) */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Key of the status entry inside the PREFERENCES_NAME file.
     */
    private static final String NAME_STATUS = "STATUS";

}
