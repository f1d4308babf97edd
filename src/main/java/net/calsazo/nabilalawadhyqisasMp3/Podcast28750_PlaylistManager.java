/*
 * Loads, expands and saves playlists on an IntentService worker thread. Each outcome is sent as a
 * local broadcast, and a PlaylistStatus is persisted in shared preferences, which the static
 * readStatus and isLoading, isSaving and isExpanding helpers read back from any component.
 * onHandleIntent dispatches on the action: load goes through loadPlaylist, expand builds a new
 * playlist from the static currentPlaylist plus four string-array resources and may chain into
 * savePlaylist, and save writes currentPlaylist out. Cancellation bypasses the queue in
 * onStartCommand, which sets the volatile cancelled flag and marks the shared loader and expander
 * cancelled; the worker checks these after each step.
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

public class Podcast28750_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "net.calsazo.nabilalawadhyqisasMp3.Podcast28750.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_PREFS = "net.calsazo.nabilalawadhyqisasMp3.Podcast28750.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of 0 or less disables the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +"PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Static, so it outlives any one service instance; it is replaced after a successful load or
	 * expansion or through setCurrentPlaylist, and it is the input to ACTION_EXPAND and
	 * ACTION_SAVE.
	 */
	private static Playlist currentPlaylist = null;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so once set it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in a field so onStartCommand and onDestroy can cancel a build running on the worker
     * thread; it still holds the last builder after an expansion ends.
     */
    private volatile Playlist.PlaylistBuilder expander;

    // used both for loading and for saving
    private volatile Playlist.PlaylistLoader loader;

    public Podcast28750_PlaylistManager() {
        super("Podcast28750_PlaylistManager");
    }

    /**
     * Passes a max age of 0 so loadPlaylist skips the staleness check; an intent without the extra
     * would fall back to 24 hours instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Podcast28750_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);     // no maximum age
        return intent;
    }

    /**
     * Returns the playlist only when open succeeds, the loader is neither cancelled nor failed,
     * and the file is fresh enough. Otherwise it returns null and sets STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves the caller's LOADING status if the loader reports cancellation or
     * failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the shared field before open, so a cancel arriving meanwhile can mark this
        // loader CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening does not count toward the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp written 90,000,000 ms
                    // ago, the age is 90,000,000, which is too old, so the status is STALE and
                    // null is returned. A timestamp in the future gives a negative age and is also
                    // treated as stale.
                    if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // replaces currentPlaylist and broadcasts.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException nf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static, so any component with a ContextWrapper can query the persisted status. Returns
     * UNKNOWN when nothing has been stored yet, otherwise the enum named by the stored string,
     * which putStatus writes with name().
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusString =
                        prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports the current status field, so callers call setStatus first; filename and id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void putStatus(String extra, PlaylistStatus status) {
        SharedPreferences prefs
                = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(extra, status.name());
                editor.commit();
            }
        }
    }

	static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. On success the
     * status becomes SAVED and BROADCAST_PLAYLIST_SAVED is sent; an IOException ends in
     * ERROR_SAVING plus an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader with one wrapping p; onDestroy leaves that loader alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException ie) {
                    ie.printStackTrace();
                    // fall through
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the persisted preference in step; every status change in this
     * class goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so either check reports an
     * expansion in progress.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is running, the loader is left alone so the write is not marked cancelled;
     * otherwise a running or pending loader is set to CANCELLED. A running or pending expander is
     * cancelled in every case.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent the Intent
     * For ACTION_EXPAND the following "extra"s are read.
     * If they are not set the default is zero:
     * EXTRA_TITLES_RES_ID
     * EXTRA_DESCRIPTIONS_RES_ID
     * EXTRA_TRACK_TYPES_RES_ID
     * EXTRA_FILES_RES_ID
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 x 60 x 60 x 24 = 86,400,000 ms, used only when the intent has no
                // EXTRA_MAX_AGE_MILLISECS.
                final long maxAgeInHours = 1000L*60L*60L*24L; // default is 24 hrs
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeInHours);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked after loading and outranks any playlist that came
                    // back; the expander test also covers a builder cancelled during an earlier
                    // EXPAND in this instance.
                    if (cancelled || (loader!= null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else  if (p != null) {
                        if (p != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                    } else {
                        // A null result without cancellation lands here; EXTRA_STATUS tells
                        // receivers why, for example STALE or NOT_FOUND.
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static currentPlaylist; without a prior load or
                // setCurrentPlaylist, the else branch reports ERROR_EXPANDING with no id.
                Playlist p = Podcast28750_PlaylistManager.currentPlaylist;
                if (p != null) {
                    Playlist expanded = null;
                    String id = p.id;
                    // All four resource ids are required: a missing extra gives 0, which is not a
                    // valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    int defaultResId = 0;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResId);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResId);
                   	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultResId);
                    String saveTo = intent.getStringExtra(EXTRA_FILENAME);
                    // A null saveTo passes this test, since "".equals(null) is false, and
                    // savePlaylist then rejects it with ERROR_SAVING; only an empty string turns
                    // saving off here.
                    boolean andSave    = !"".equals(saveTo) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else {
                        if (p != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // The builder takes id and title from p, copies the metadata
                                // fields, then receives the four resource arrays through
                                // addTracks.
                                expander = new Playlist.PlaylistBuilder(p.id, p.title);
                                if (expander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    expander.author = p.author;
                                    expander.description = p.description;
                                    expander.link = p.link;
                                    expander.artwork = p.artwork;
                                    expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that landed during the build outranks the built result, which is
                    // then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(p);
                            if (expanded != null) {
                                Intent outIntent = new Intent();
                                outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                outIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(outIntent);
                            }
                            if (andSave) {
                                savePlaylist(expanded, saveTo);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before IntentService
            // queues it, so a cancel reaches a load or expansion already running on the worker.
            // super still queues the CANCEL intent, which onHandleIntent ignores.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
