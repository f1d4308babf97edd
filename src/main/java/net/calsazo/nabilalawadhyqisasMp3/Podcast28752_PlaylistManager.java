/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from four string-array resources on top of the loaded one, and SAVE writes the
 * loaded playlist back to a file. Each state change goes through setStatus, which sets the
 * volatile field and also commits it to private SharedPreferences, so the static
 * isLoading/isSaving/isExpanding helpers can query progress from other components. The result
 * lives in the static loadedPlaylist, and outcomes are sent as local broadcasts. LOAD must run
 * before EXPAND or SAVE can succeed. CANCEL is intercepted in onStartCommand on the main thread,
 * so it can flag the loader and builder while another intent is still being handled.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28752_PlaylistManager extends IntentService {
    /**
     * Last value given to setStatus; broadcastError and the not-loaded broadcast report its name.
     * It is volatile because onStartCommand and onDestroy read these fields on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; LOAD checks it after reading the file and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; CANCEL and onDestroy mark it CANCELLED so that the
     * running operation can notice.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance: LOAD sets it, EXPAND reads it and
     * then replaces it, and SAVE reads it.
     */
    private static Playlist loadedPlaylist;
    public Podcast28752_PlaylistManager() {
        super("Podcast28752_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which makes loadPlaylist accept a file of any age; without this extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.action.LOAD", null,
                context, Podcast28752_PlaylistManager.class);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.";
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or marked failed. The
     * last two leave the status at LOADING, as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                long loadDate = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        // For example, with timestamp 1,000 and loadDate 61,000, age is 60,000: a
                        // max age of 86,400,000 accepts it, while 30,000 gives STALE. A negative
                        // age, meaning a timestamp later than now, is also STALE.
                        long age = loadDate - playlistLoader.timestamp;

                        if (maxAgeMillis <= 0 || !(age < 0 || age > maxAgeMillis)) {
                            playlist = playlistLoader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent stores the playlist in
                            // loadedPlaylist and broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been saved yet. A stored name that no longer matches an
     * enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name so that receivers can tell the cause apart; the filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call from another component sees the new value
     * as soon as setStatus returns.
     */
    private void saveStatus(String preference, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(
                "net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(preference, playlistStatus.name());
                editor.commit();
            }
        }
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Podcast28752_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails before SAVING is set; on success the
     * status goes SAVING then SAVED, followed by PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving too, so during an expand all three status helpers
     * return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so destroying the service does not flag
        // a save in progress as cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

            if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; a value of 0 or below turns the
                // age check off.
                long maxAgeMillis = intent.getLongExtra(
                        "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load and wins over any result, so a playlist
                // read before the cancel landed is discarded.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    playlistStatus = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(playlistStatus);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.STATUS", status.name());
                    intent2.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent2);
                } else {
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that calls getLoadedPlaylist
                        // gets this playlist.
                        Podcast28752_PlaylistManager.loadedPlaylist = playlist;
                        intent2.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", filename);
                        intent2.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                String playlistId = null;
                String filename = null;
                Resources resources;
                Playlist expandedPlaylist = null;
                boolean shouldSavePlaylist = false;

                // EXPAND needs a playlist already set by LOAD or setLoadedPlaylist.
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename, playlistId);
                    return;
                }

                playlistId = loadedPlaylist.id;
                // Each resource id defaults to 0, so callers must supply all four array ids.
                int filesResId = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;

                filename = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME");
                // A null filename still passes this check, since "".equals(null) is false; with
                // SAVE_AFTER_EXPANDING set, savePlaylist then reports ERROR_SAVING.
                shouldSavePlaylist = !"".equals(filename) && intent.getBooleanExtra(
                        "net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    expandedPlaylist = null;
                } else {
                    if (loadedPlaylist == null || (resources = getResources()) == null) {
                        expandedPlaylist = null;
                    } else {
                        playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                        if (playlistExpander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.author = loadedPlaylist.author;
                            playlistExpander.artwork = loadedPlaylist.artwork;
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.link = loadedPlaylist.link;
                            // The new playlist keeps the loaded playlist's id, title, author,
                            // artwork, description and link, and takes its tracks from the four
                            // parallel resource arrays.
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                }
                // A cancelled builder is reported as CANCELLED_EXPANDING before the null check, so
                // cancellation is not reported as ERROR_EXPANDING.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(loadedPlaylist);
                Intent intent2;
                if (expandedPlaylist != null) {
                    intent2 = new Intent();
                    intent2.setAction("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the static playlist means a later SAVE writes the expanded
                    // playlist.
                    Podcast28752_PlaylistManager.loadedPlaylist = expandedPlaylist;
                    intent2.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(intent2);
                }
                // The save runs on the same worker thread after the broadcast, so
                // PLAYLIST_EXPANDED reaches receivers before PLAYLIST_SAVED.
                if (shouldSavePlaylist) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                String filename = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME");
                // The SAVING status set just above is set again inside savePlaylist; bad input
                // then switches it to ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
        // so CANCEL can reach a loader or builder that is busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();

            if ("net.calsazo.nabilalawadhyqisasMp3.Podcast28752.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and builder
                // again if they are still running or pending.
                stopSelf();
            }
        }
        // super still queues the intent, so CANCEL also reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
