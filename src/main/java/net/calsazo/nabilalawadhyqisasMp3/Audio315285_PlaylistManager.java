/*
 * Runs playlist jobs in the background, one request at a time, and reports each outcome through
 * local broadcasts. Load, expand and save requests arrive as intents and are handled in order on a
 * worker thread. A load reads a playlist file and an expand adds tracks from resource arrays; both
 * store the result in a static current playlist that a later expand or save works from. Every
 * status change is written to private shared preferences, so other components can poll progress
 * through the static query methods. Cancel requests are caught in onStartCommand so they can reach
 * the job that is already running.
 */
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
 * The worker thread handles one intent at a time, so loader and expander only ever refer to the
 * job in progress.
 */
public class Audio315285_PlaylistManager extends IntentService {

    /**
     * The action names and the broadcast names further down share this prefix, so every one of
     * them is unique to this service.
     */
    public static final String ACTION_PREFIX = "net.calsazo.nabilalawadhyqisasMp3.Audio315285.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * The status is stored under this group and key as the enum constant's name, and readStatus
     * turns it back into the enum.
     */
    private static final String PREFERENCES_GROUP = "net.calsazo.nabilalawadhyqisasMp3.Audio315285.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * The extra keys use their own namespace, which differs from the action prefix; senders and
     * receivers must use these constants exactly.
     */
    public static final String EXTRA_FILENAME = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Static, so the playlist outlives any one service instance and the static getter and setter
     * can reach it. A successful load or expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and checked on the worker thread after a load or
     * before an expand.
     */
    private volatile boolean cancelled;

    /**
     * Kept in a field so onStartCommand and onDestroy can mark the running load or save as
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Kept in a field so a running expansion can be cancelled from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    public Audio315285_PlaylistManager() {
        // The name given to the worker thread that IntentService starts.
        super("Audio315285_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is read.
     */
    static Intent createLoadIntent(Context context, String sourceFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio315285_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, sourceFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Opens the file first and reads the playlist only if the opened copy is fresh enough. It
     * returns null on cancel, failure, staleness, a missing file or an I/O error, and in each case
     * leaves the cause in status for onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String sourceFilename, long maxAgeInMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            long loadStartedMs = System.currentTimeMillis();
            loader.open(this, sourceFilename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }
            // The clock is read before open, so the age is measured from when the load began, not
            // from when the open finished.
            long ageMs = loadStartedMs - loader.timestamp;
            // Example: with a max age of 86,400,000, a start at 100,000,000 and a timestamp of
            // 90,000,000 give an age of 10,000,000, so the playlist is read. A timestamp later
            // than the start gives a negative age and counts as stale.
            if (maxAgeInMilliseconds > 0L && (ageMs < 0 || ageMs > maxAgeInMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                playlist = null;
            } else {
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // hand the loaded Playlist to the AudioService
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, separate from other I/O errors, so receivers can
            // tell the two apart.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status other processes or components last saw through shared preferences. If the
     * key was never written, it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper callingService) {
        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = callingService.getSharedPreferences(PREFERENCES_GROUP, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
            String statusValue =
                    prefs.getString(PREFERENCE_STATUS,
                            PlaylistStatus.UNKNOWN.name());
            loadStatus = PlaylistStatus.valueOf(statusValue);
        }
        return loadStatus;
    }

    /**
     * Receivers learn which file was written from the filename extra.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // broadcast an error carrying the current status, and the filename and playlist id when known.
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes the change before returning, so a readStatus call made right after sees the
     * new value.
     */
    private void writeStatusPref(String prefKey, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_GROUP, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, statusValue.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlistToPlay) {
        currentPlaylist = playlistToPlay;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING at once, with no
     * attempt to write. Otherwise the status moves from SAVING to SAVED, or to ERROR_SAVING if the
     * write throws.
     */
    private void savePlaylist(Playlist playlist, String destinationFilename) {
        if (playlist == null || destinationFilename == null || "".equals(destinationFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destinationFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // This wraps the given playlist in a new loader, and because it is assigned to the field,
        // a cancel request can reach this save as well.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, destinationFilename);
            setStatus(PlaylistStatus.SAVED);

            // announce that the playlist has been saved
            broadcastPlaylistSaved(destinationFilename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destinationFilename, null);
        }
    }

    /**
     * The volatile field is updated before the preference, so the in-process state is already
     * current when the slower disk write happens.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // save this status to a SharedPreference so the class's status can be monitored
        writeStatusPref(PREFERENCE_STATUS, newStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Goes through shared preferences rather than the field, so callers without a reference to the
     * service instance can ask.
     */
    static boolean isExpanding(ContextWrapper callingService) {
        PlaylistStatus loadStatus = readStatus(callingService);
        return loadStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts as loading, so callers waiting for a playlist keep waiting during an
     * expand too.
     */
    static boolean isLoading(ContextWrapper callingService) {
        PlaylistStatus loadStatus = readStatus(callingService);
        return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion also counts as saving, because it can end with a save when SAVE_AFTER_EXPANDING
     * is set.
     */
    static boolean isSaving(ContextWrapper callingService) {
        PlaylistStatus loadStatus = readStatus(callingService);
        return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The broadcast manager is created here, before any intent is handled, because every branch of
     * onHandleIntent may broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if we are still loading/deserialising the Playlist when we are told we should shutdown
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action broadcasts its own outcome and returns. An intent with an unknown action or
        // a null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String sourceFilename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default max age is one day: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms. createLoadIntent always supplies 0 instead.
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (sourceFilename == null || "".equals(sourceFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceFilename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(sourceFilename, maxAgeInMilliseconds);

                // a cancel request may have arrived while the playlist was being loaded
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(sourceFilename, null);
                    return;
                }

                if (playlist == null) {
                    // The status extra tells receivers why nothing loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, sourceFilename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                if (playlist != null) {
                    // announce that the playlist has been loaded
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is set before the broadcast goes out, so receivers that
                    // call getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, sourceFilename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The base playlist is taken from a previous load or expand, so an expand with no
                // prior success fails as ERROR_EXPANDING.
                Playlist basePlaylist = currentPlaylist;

                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String basePlaylistId = basePlaylist.id;

                // Each resource id defaults to 0 if the extra is missing; the ids are passed to
                // getStringArray as given.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String destinationFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The save needs the flag to be true and a filename that is not the empty string.
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(destinationFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                // the cancelled flag is set in onStartCommand when ACTION_CANCEL arrives
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the base playlist's id and title, then copies
                        // its description, author, artwork and category. The expanded playlist
                        // therefore keeps the base identity and metadata.
                        expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);

                        if (expander != null) {
                            // read the resource arrays describing the tracks to add
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = basePlaylist.description;
                            expander.author = basePlaylist.author;
                            expander.artwork = basePlaylist.artwork;
                            expander.category = basePlaylist.category;
                            // The four arrays are passed together; addTracks gets them in files,
                            // titles, descriptions, trackTypes order.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel from onStartCommand or onDestroy during the build wins over any result,
                // so a partly built playlist is never published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // hand the playlist to the AudioService before announcing the expansion
                    AudioService.onPlaylistExpanded(basePlaylist);

                    // announce that the playlist has been expanded
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the base one, so a later SAVE writes the
                        // expanded version.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs on the same worker thread after the expand broadcast, so its
                    // SAVED or error broadcast always comes second.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, destinationFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a missing filename or playlist
                // still ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
                return;
            }

            // The cancel intent still reaches this queue because onStartCommand passes it on to
            // super, and here it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                // nothing required here. already dealt with in onStartCommand
                return;
            }
        }
    }

    /**
     * This runs on the main thread as each start request arrives, before the intent is queued. A
     * cancel therefore takes effect while an earlier job is still running, rather than waiting its
     * turn in the queue. stopSelf then ends the service once the queue is handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
