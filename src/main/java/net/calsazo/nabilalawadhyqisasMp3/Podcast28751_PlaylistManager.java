/*
 * Background service that loads, expands and saves one shared playlist, handling one request at a
 * time on its worker thread. LOAD reads a saved file and rejects it as stale when it is older than
 * a given age. EXPAND rebuilds the current playlist with tracks from four string-array resources
 * and may then save it, and SAVE writes the current playlist to a file. Results go out as local
 * broadcasts, and each status is kept both in a field and in shared preferences so static helpers
 * can query it from any context. CANCEL is acted on as soon as it arrives in onStartCommand, which
 * flags the running loader or builder and stops the service.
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

public class Podcast28751_PlaylistManager extends IntentService {
    
    /**
     * Last value passed to setStatus. It is volatile because onStartCommand and onDestroy run on
     * the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String ACTION_LOAD = 
        "net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
        "net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
        "net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = 
        "net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILES_RES_ID = 
        "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
        "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = 
        "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = 
        "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = 
        "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_ERROR = 
        "net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = 
        "net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        "net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
        "net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Preferences file holding only the STATUS key. It outlives the service instance, so
     * readStatus still reports the last state after the service has stopped.
     */
    private static final String SHARED_PREFS_NAME = 
        "net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared with the rest of the app through the static accessors. LOAD and EXPAND replace it,
     * SAVE writes it out, and EXPAND fails when it is null.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by every load and every save, so onDestroy and a cancel request act on whichever of
     * them ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never reset within this instance, so every later LOAD with a
     * filename ends in CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    
    public Podcast28751_PlaylistManager() {
        super("Podcast28751_PlaylistManager");
    }

    /**
     * Returns null unless the file opens, is young enough and reads without error. The reason is
     * left in status as STALE, NOT_FOUND or ERROR_LOADING; status stays as the caller set it when
     * the loader reports cancel or failure after open.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long staleMilliseconds = 0;
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    staleMilliseconds = now - loader.timestamp;
                    // A max age of 0, which createLoadIntent passes, skips this test. Example: a
                    // max age of 86,400,000 with a file 90,000,000 ms old gives STALE. A timestamp
                    // later than now gives a negative age and is also treated as STALE.
                    if (maxAgeMilliSecs > 0 &&
                            (staleMilliseconds < 0 || staleMilliseconds > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it moves status from SAVING to SAVED and broadcasts the filename. Every other
     * outcome ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the save loader in the field lets onDestroy see it; onDestroy leaves it
            // alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a write that threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Creates an intent that makes this service load a playlist.
     * @param c Caller context.
     * @param filename Name of the saved playlist file.
     * @return The intent to pass to startService()
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Podcast28751_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist. Without this extra, the
        // one-day default in onHandleIntent would apply.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ name but not the EXTRA_ keys, which lack
     * the Podcast28751 segment.
     */
    public static String actionPrefix() {
        return "net.calsazo.nabilalawadhyqisasMp3.Podcast28751.PlaylistManager."; 
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static boolean isExpanding(ContextWrapper w) {
        return readStatus(w) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper w) {
        PlaylistStatus s = readStatus(w);
        return s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper w) {
        PlaylistStatus s = readStatus(w);
        return s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Works from any ContextWrapper because the preferences file is opened by name. With no STATUS
     * key stored yet, it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String name = status.name();
        SharedPreferences prefs = w.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, name));
        }
        return status;
    }
        
    /**
     * EXTRA_STATUS carries the current status name so receivers can tell which failure happened. A
     * null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new value is stored before the next broadcast goes out
     * and a receiver calling readStatus sees it.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the stored preference in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running or pending loader is flagged cancelled unless a save is under way, and a
        // running or pending builder is cancelled.
        if (status != PlaylistStatus.SAVING && 
                loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is missing: 1000 × 60 × 60 × 24 =
                // 86,400,000 ms.
                final long maxAgeMillisecs = 
                        // Set maximum age of the playlist to one day
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                1000L * 60L * 60L * 24L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load because a cancel from onStartCommand can arrive while
                // loadPlaylist runs. A builder left cancelled by an earlier EXPAND also makes this
                // load count as cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // EXTRA_STATUS here holds the reason set by loadPlaylist, such as STALE or
                // NOT_FOUND, or LOADING when the loader failed without an exception.
                if (playlist == null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                }
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver calling getCurrentPlaylist gets
                    // the new playlist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist that keeps currentPlaylist's id and metadata and takes its
                // tracks from four string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                int fileArrayResId = 0, titleArrayResId = 0, descriptionArrayResId = 0, 
                trackTypeArrayResId = 0;
                String filename = null;
                boolean saveFile = false;
                Playlist playlist = null;
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = oldPlaylist.id;
                }
                fileArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING. An
                // empty filename never saves.
                if (!"".equals(filename)) {
                    saveFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // No return follows this branch, so the code below also runs with playlist still
                // null and sends a second error broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else if (oldPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        String[] files = null, titles = null, descriptions = null, trackTypes = null;
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            // Callers must supply all four array resource ids; they are passed to
                            // addTracks together.
                            files = r.getStringArray(fileArrayResId);
                            titles = r.getStringArray(titleArrayResId);
                            descriptions = r.getStringArray(descriptionArrayResId);
                            trackTypes = r.getStringArray(trackTypeArrayResId);
                            // Copying these fields keeps the rebuilt playlist's author, artwork,
                            // description and category the same as the old one.
                            expander.author = oldPlaylist.author;
                            expander.artwork = oldPlaylist.artwork;
                            expander.description = oldPlaylist.description;
                            expander.category = oldPlaylist.category;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Catches a cancel that onStartCommand delivered while the builder was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the old playlist, before currentPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // The save runs after the EXPANDED broadcast, so status then moves to SAVING
                    // and ends as SAVED or ERROR_SAVING.
                    if (saveFile) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Uses whatever currentPlaylist holds; when nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy cancelling anything
                // still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
