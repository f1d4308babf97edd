/*
 * Keeps a map from audio URLs to downloaded files for the selected cache name and drives four
 * helper services by intent: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver
 * load and save a cache by name, and AudioCacheUpdater records a download in a cache that is not
 * current. Each helper reports by local broadcast to an inner receiver, which updates statuses,
 * the pending-URL set and the foreground count, then rebroadcasts AudioCache events. A static
 * registry holds maps by cache name. onCreate must run first, since it gets the broadcast manager
 * and registers the receivers; onDestroy unregisters them and saves a changed map.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The query methods below read the current map and fall back to -1, NONE, an empty string, false
 * or an empty item when it is null, as it is after onDestroy; the setters then do nothing.
 */
public class AudioCacheService extends Service implements CacheEntry {

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Cache name the saver is writing now, or empty. startSaver skips a request for the same name,
     * and the saver receiver acts only on results carrying this name, clearing it afterwards so
     * the next save for that name can start.
     */
    private String savingFileName;
    /**
     * Cache name being loaded now, or empty. loadFile skips a second request for the same name;
     * the loader receiver clears it when the load is cancelled or fails, and when a load of the
     * current name completes.
     */
    private String loaderFileName;
    /**
     * Time of the last status change or finished load; hasChangedSinceSave compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that finished, copied from saveStartTime. Example: a save starts
     * at 100 ms, a status changes at 150 and SAVED arrives at 200; lastSaveTime becomes 100, so
     * 150 > 100 still counts as a change and the next saveCurrentIfChanged writes again.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Obtained in onCreate; used to create the channel and to update the download notification's
     * progress under the id startForeground used.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads that hold the foreground notification. Each download queued by startDownload
     * adds one; finished, cancelled or failed downloads count down, and at zero the service leaves
     * the foreground.
     */
    private int foregroundCount;
    /**
     * Name under which the current map is registered and saved; empty until the first selectCache.
     * startDownload sends it with each download, and the downloader receiver compares it with the
     * name that comes back to decide whether a result belongs to the current map.
     */
    private String currentKey = "";
    /**
     * When non-empty, it is loaded as soon as the running save ends, whether the save succeeded,
     * was cancelled or failed; loadFile and a matching normal LOADED clear it.
     */
    private String pendingKey = "";
    private CacheEntry.CacheStatusListener externalListener;
    /**
     * URLs with a download queued or running. Created on the first add and set back to null when
     * it empties, so the null check in isPending also covers the empty case.
     */
    private Set<String> pendingDownloads;
    /**
     * Registry of maps by cache name, shared by all instances and created on the first
     * registerCache. It is a ConcurrentHashMap, so reads and writes from different threads need no
     * extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Removal listener given to the maps the service makes current: a true flag sends DELETED for
     * the key and file, false sends an ERROR carrying the unable_to_delete_file text with the file
     * name.
     */
    private AudioCacheMap.CacheRemovalListener deleteListener =
            new AudioCacheMap.CacheRemovalListener() {
                @Override
                public final void onRemoved(String key, String fileName, boolean canceled) {
                    if (canceled) {
                        AudioCacheService.this.notifyDeleted(key, fileName);
                    } else {
                        AudioCacheService.this.notifyErrorFor(key,
                                AudioCacheService.this.getString(R.string.unable_to_delete_file,
                                        fileName));
                    }
                }
            };
    /**
     * The current map. The initializer gives a usable map before onCreate; onCreate replaces it
     * only when it is null or the shared EMPTY map, then attaches the status listener.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Status listener attached to the current map. Each change stamps lastChangeTime, so a later
     * saveCurrentIfChanged writes the map; it broadcasts STATUS_CHANGE with the status's enum name
     * and the key, and forwards to externalListener when one is set.
     */
    private CacheEntry.CacheStatusListener cacheListener =
            new CacheEntry.CacheStatusListener() {
                @Override
                public final void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATUS", newStatus.name());
                    i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE", key);
                    AudioCacheService.this.broadcastManager.sendBroadcast(i);
                    if (AudioCacheService.this.externalListener != null) {
                        AudioCacheService.this.externalListener.onStatusChanged(key, newStatus);
                    }
                }
            };
    /**
     * Set in onCreate; each notify method and the status listener send through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPending(String key) {
        return (this.pendingDownloads != null && key != null &&
                this.pendingDownloads.contains(key));
    }

    /**
     * Adding a URL that is already present changes nothing, so the DOWNLOADING broadcast can add a
     * URL that startDownload already added.
     */
    final void addPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Size given to each AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Built once and reused, so the download and progress handlers edit one shared builder. The
     * channel id matches the channel onCreate creates on Android O and later, where posting needs
     * that channel to exist.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat
                    .Builder(this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(this.getString(
                            R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Each call adds one to foregroundCount and reposts under the same id, so several downloads
     * share one notification while the count tracks how many results must come back before
     * stopForeground.
     */
    private void startForegroundNotification(Notification notification) {
        this.foregroundCount++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Tells listeners that a URL's file is ready at fileName; sent for current-cache downloads and
     * for results from AudioCacheUpdater.
     */
    final void notifyDownloaded(String url, String fileName) {
        Intent i = new Intent();
        i.setAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", url);
        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TO_PATH", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent after a file is removed, by the removal listener or by the delete task in
     * deleteCachedFile.
     */
    final void notifyDeleted(String url, String fileName) {
        Intent i = new Intent();
        i.setAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", url);
        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TO_PATH", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries the cache name, not a URL, under FILENAME; sent after a normal load or a merge.
     */
    final void notifyLoaded(String key) {
        Intent i = new Intent();
        i.setAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME", key);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent with the cache name when a save or load in progress is cancelled.
     */
    final void notifyCancelled(String key) {
        Intent i = new Intent();
        i.setAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME", key);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent instead of queuing when startDownload finds the file already on disk.
     */
    final void notifyAlreadyInCache(String url, String fileName) {
        Intent i = new Intent();
        i.setAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", url);
        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TO_PATH", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Error tied to one key, with a readable message.
     */
    final void notifyErrorFor(String key, String message) {
        Intent i = new Intent();
        i.setAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE", message);
        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE", key);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Error with an empty FILE and no message, used when the failure has no single key or text,
     * such as a failed save or load.
     */
    final void notifyError() {
        Intent i = new Intent();
        i.setAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Ignores a null or empty key. A null map removes the key's entry instead of storing null,
     * which ConcurrentHashMap would reject.
     */
    public static void registerCache(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Saves the current map whatever the key; startSaver registers it under that key, so a
     * SAVE_CACHE intent naming another file also makes the registry map that name to the current
     * map.
     */
    private void saveFile(String key) {
        startSaver(key, cache);
    }

    /**
     * Registering the map being left under its own name lets switchCache find it through getCache
     * later instead of loading it again; the save then writes it out.
     */
    private void persistCurrent() {
        AudioCacheService.registerCache(currentKey, cache);
        saveFile(currentKey);
    }

    /**
     * Skips an empty key and a key already being loaded. loaderFileName is set before the loader
     * starts, so a second call for that key is dropped until the receiver clears it.
     */
    final void loadFile(String key) {
        /*
         * Queue a load
         */
        if (key != null && key.length() > 0) {
            if (key.equals(this.loaderFileName) == false) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME", key);
                this.loaderFileName = key;
                startService(i);
                // A waiting key that is now being loaded no longer needs loading after the save.
                if (key.equals(pendingKey)) {
                    pendingKey = "";
                }
            }
        }
    }

    /**
     * Stores a flag named notfound_ plus the key in private preferences; apply writes it in the
     * background. Set when a merge source is missing and after one has been merged, so
     * mergeCacheFile skips that name from then on.
     */
    private static void markNotFound(Context c, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = c.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(key), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty key and when the flag was never written.
     */
    private static boolean isMarkedNotFound(Context c, String key) {
        boolean isNotFound = false;
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = c.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean("notfound_".concat(key), false);
            }
        }
        return isNotFound;
    }

    /**
     * Both times start at zero, so a map with no status change since the service started counts as
     * unchanged.
     */
    private boolean hasChangedSinceSave() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Does nothing for an empty key, a null map, or a name already being saved. The map is
     * registered first so getCache returns it for that name; the saver is started through
     * ContextCompat, which uses startForegroundService on Android O and later.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (map != null) {
                if (key.equals(this.savingFileName) == false) {
                    Intent i = new Intent(this, AudioCacheSaver.class);
                    registerCache(key, map);
                    i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME", key);
                    this.savingFileName = key;
                    this.saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, i);
                }
            }
        }
    }

    /**
     * With no map registered for the key, a new empty map (or, with mergeInto, the current map) is
     * registered and its saved file is loaded. The LOADED broadcast later calls this again with
     * mergeInto set. With mergeInto, the current map's entries are merged into the registered one
     * before it becomes current.
     */
    private void switchCache(String key, boolean mergeInto) {
        AudioCacheMap switchTo = AudioCacheService.getCache(key);
        if (switchTo == null) {
            // When called from selectCache with a named current map, persistCurrent has already
            // registered and saved that map under its own name, so replacing it here loses
            // nothing.
            if (mergeInto == false || cache == null) {
                cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            }
            cache.statusListener = cacheListener;
            AudioCacheService.registerCache(key, cache);
            // Registered before the load starts, so getCache returns this map for the key while
            // the load runs.
            loadFile(key);
        } else {
            // Listeners are attached again because a map taken from the registry may have none, as
            // onDestroy clears them.
            switchTo.removalListener = deleteListener;
            switchTo.statusListener = cacheListener;
            if (mergeInto) {
                if (cache != null) {
                    // Merging a map into itself is skipped.
                    if (switchTo != cache) {
                        switchTo.mergeFrom(cache);
                    }
                }
            }
            cache = switchTo;
        }
        currentKey = key;
    }

    /**
     * Null for a null or empty key, or before any map is registered.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap result = null;
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(key);
            }
        }
        return result;
    }

    /**
     * The downloaded file that the cache every screen selects holds for the URL, or null when it
     * holds none on disk. The player and the ringtone copy read downloaded tracks from it.
     */
    static File getCachedFile(String url) {
        // Reads the map registered under this fixed name, not necessarily the current one, and
        // returns the file only if it still exists on disk.
        AudioCacheMap map = getCache("audio_cache.dat");
        if (map != null && map.hasFile(url)) {
            File file = new File(map.getFilePath(url));
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * -1 when there is no current map; otherwise whatever the map reports.
     */
    @Override
    public int getCacheIndex(String url) {
        int result = -1;
        if (cache != null) {
            result = cache.getIndex(url);
        }
        return result;
    }

    public void setIndex(String key, int index) {
        if (cache != null) {
            cache.setIndex(key, index);
        }
    }

    /**
     * Sets the map's downloaded flag for the key.
     */
    public void setKeepAlive(String key, boolean keepAlive) {
        if (cache != null) {
            cache.setDownloaded(key, keepAlive);
        }
    }

    public void setIndexStatus(String key, int index, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setIndexStatus(key, index, status);
        }
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * A plain download: an existing file is kept and no completion callback is sent.
     */
    public boolean downloadFile(String url, boolean autoplay) {
        return startDownload(url, false, autoplay, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with an existing file, or
     * queued now. Returns false when the cache is missing, the URL is null or empty, or storage is
     * unavailable. The foreground notification is posted only when a download is queued.
     */
    public boolean startDownload(String url, boolean overwrite, boolean autoplay,
                                 PendingIntent completedCallback) {
        boolean result = false;
        // A URL already queued or downloading returns true without a second intent or a second
        // foregroundCount increment, which would leave the count one higher than the results that
        // come back.
        if (isPending(url) == false) {
            if (cache != null && url != null && url.length() > 0) {
                boolean needToQueue = true;
                // With overwrite the existing file is not checked, and the URL is downloaded
                // again.
                if (overwrite == false) {
                    if (cache.hasFile(url)) {
                        String currentName = cache.getFilePath(url);
                        // An entry whose file is gone from disk falls through and is downloaded
                        // again.
                        if (new File(currentName).exists()) {
                            cache.setStatus(url, CacheItem.CacheStatus.READY);
                            notifyAlreadyInCache(url, currentName);
                            needToQueue = false;
                            result = true;
                        }
                    }
                }
                if (needToQueue) {
                    if (StorageUtils.isStorageAvailable()) {
                        // Posted before the intent is sent; the matching decrement comes from the
                        // DOWNLOADED, CANCELLED or ERROR handling in the receivers.
                        Notification notification = this.getNotificationBuilder()
                                .setContentText("").build();
                        startForegroundNotification(notification);
                        cache.setStatus(url, CacheItem.CacheStatus.QUEUED);
                        // mkdirs creates the cache directory and any parents; its result is not
                        // checked.
                        new File(cache.getDirectory()).mkdirs();
                        // The new file name is stored in the map first, so getFilePath below
                        // yields the target path sent as TO_PATH.
                        String toFileName = cache.createFileName(url);
                        cache.setFileName(url, toFileName);
                        Intent i = new Intent(this, FileDownloader.class);
                        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", url);
                        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TO_PATH",
                                cache.getFilePath(url));
                        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ACCEPT_HEADER", "audio/*");
                        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", autoplay);
                        // The current cache name travels with the download and comes back in each
                        // result, letting FileDownloaderReceiver tell current-cache results from
                        // those for a cache that was selected away meanwhile.
                        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUDIO_CACHE_FILENAME",
                                currentKey);
                        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TIMESTAMP",
                                System.currentTimeMillis());
                        if (completedCallback != null) {
                            i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY_INTENT",
                                    completedCallback);
                        }
                        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableTypes
                                = new ArrayList<String>();
                        // Sent to the downloader as a type to refuse.
                        unacceptableTypes.add("text/html");
                        i.putStringArrayListExtra("net.calsazo.nabilalawadhyqisasMp3.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptableTypes);

                        this.startService(i);
                        // Marked pending only after the intent is sent; the DOWNLOADING broadcast
                        // adds it again without effect.
                        this.addPending(url);
                        result = true;
                    }
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Empty string when there is no map.
     */
    public String getCacheDirectory() {
        String path = "";
        if (cache != null) {
            path = cache.getDirectory();
        }
        return path;
    }

    /**
     * CacheItem.empty() instead of null when there is no map.
     */
    public CacheItem getItem(String url) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(url);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String url) {
        CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;
        if (cache != null) {
            result = cache.getStatus(url);
        }
        return result;
    }

    public boolean isInCache(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.contains(key);
        }
        return result;
    }

    public boolean hasFile(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasFile(key);
        }
        return result;
    }

    public String getFilePath(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(key);
        }
        return result;
    }

    public String getFileName(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getFileName(key);
        }
        return result;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry gets a CANCEL request. Status, pending set and foreground
     * count change later, when FileDownloader broadcasts CANCELLED.
     */
    public void cancelDownload(String key) {
        if (cache != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheStatus status = cache.getStatus(key);
                if (status == CacheItem.CacheStatus.QUEUED
                        || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent i = new Intent("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.action.CANCEL",
                            null,
                            this.getApplicationContext(),
                            FileDownloader.class);
                    i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI",
                            key);
                    i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUDIO_CACHE_FILENAME",
                            currentKey);
                    this.startService(i);
                }
            }
        }
    }

    /**
     * Returns true once the map has a file for the key, before the background delete finishes, so
     * false only means no map, an empty key, no storage or no file; the delete's outcome arrives
     * later as DELETED or ERROR.
     */
    public boolean deleteCachedFile(final String key) {
        boolean result = false;
        if (cache != null) {
            if (key != null && key.length() > 0) {
                if (StorageUtils.isStorageAvailable()) {
                    if (cache.hasFile(key)) {
                        final String fileName = cache.getFilePath(key);
                        if (fileName != null && fileName.length() > 0) {
                            if (new File(fileName).exists()) {
                                // The map is captured now, so the outcome updates the map that
                                // held the file even if another cache is selected while the delete
                                // runs.
                                final AudioCacheMap targetCache = cache;
                                FileDeleteTask.FileDeleteListener listener =
                                        new FileDeleteTask.FileDeleteListener() {
                                            @Override
                                            public final void onComplete(boolean canceled) {
                                                // A true flag from the task counts as done: the
                                                // entry stays in the map but is marked not
                                                // downloaded and READY.
                                                if (canceled) {
                                                    targetCache.setDownloaded(key, false);
                                                    targetCache.setStatus(key, CacheItem.CacheStatus.READY);
                                                    notifyDeleted(key, fileName);
                                                } else {
                                                    notifyErrorFor(key, getString(R.string.unable_to_delete_file,
                                                            fileName));
                                                }
                                            }
                                        };
                                FileDeleteTask deleteTask = new FileDeleteTask(listener);
                                deleteTask.execute(fileName);
                            } else {
                                // The file is already gone, so only the entry is reset, with no
                                // broadcast.
                                cache.setDownloaded(key, false);
                                cache.setStatus(key, CacheItem.CacheStatus.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Asks AudioCacheLoader for a saved cache under MERGE_AND_DELETE; AudioCacheLoaderReceiver
     * then merges it into the current map, deletes its file and flags the name. Flagged names and
     * the current name are skipped. Expects a non-null key.
     */
    public void mergeCacheFile(String key) {
        if (key.length() > 0) {
            if (isMarkedNotFound(this, key) == false) {
                if (key.equals(currentKey) == false) {
                    Intent i = new Intent(this, AudioCacheLoader.class);
                    i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME",
                            key);
                    i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.MERGE_AND_DELETE", true);
                    startService(i);
                }
            }
        }
    }

    /**
     * Selecting the current name does nothing. From a named current map, that map is saved and
     * registered, then switchCache switches without merging: current a, select b, a is saved and b
     * becomes current. With no name yet, the unnamed map's entries are carried into the selected
     * cache. Expects a non-null key.
     */
    public void selectCache(String key) {
        if (key.length() > 0) {
            if (cache != null) {
                if (key.equals(currentKey)) {
                    return;
                } else {
                    if (currentKey != null && currentKey.length() > 0) {
                        persistCurrent();
                    } else {
                        switchCache(key, true);
                        return;
                    }
                }
            }
            switchCache(key, false);
        }
    }

    /**
     * Starts a save of the current map only if a status changed or a load finished after the start
     * of the last completed save.
     */
    private void saveCurrentIfChanged() {
        if (this.hasChangedSinceSave()) {
            long saveTime = System.currentTimeMillis();
            startSaver(currentKey, cache);
        }
    }

    /**
     * With a live service the check runs directly; otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED starts the service, and onStartCommand saves its current name only if it
     * changed.
     */
    static void saveCacheIfChanged(Context c, AudioCacheService service) {
        if (service != null) {
            service.saveCurrentIfChanged();
        } else {
            Intent i = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.SAVE_CACHE", null,
                    c.getApplicationContext(),
                    AudioCacheService.class);
            i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ONLY_IF_CHANGED", true);
            c.startService(i);
        }
    }

    /**
     * Each bind returns a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }


    /**
     * Creates the low-importance channel on Android O and later, hidden from the lock screen with
     * no badge, lights or vibration, then makes sure a usable map has the status listener and
     * registers the four receivers on the local broadcast manager. The name fields are reset to
     * empty so the first save and load are not taken for ones already running.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);

        }
        // AudioCacheMap.EMPTY is swapped for a new map, since the status listener is attached to
        // whatever map is current.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = cacheListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }


    /**
     * Receivers are removed first, so the result of the final save started by saveCurrentIfChanged
     * is not handled here. The map's listeners are then cleared, because startSaver has registered
     * it in the static registry where it outlives the service, and cache becomes null, which the
     * query methods treat as no map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * Dispatches on the intent action; START and SET_ITEM need only the service to be running.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it, which the action lookup relies on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.START")) {
            // nothing to do for this action
        } else if (action.equals("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.SAVE_CACHE")) {
            String nameOfFile = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
            // With no FILENAME the current name is used; if that is empty too, the name stays null
            // or empty and startSaver ignores it.
            if (nameOfFile == null || nameOfFile.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    nameOfFile = currentKey;
                }
            }
            // ONLY_IF_CHANGED, as sent by saveCacheIfChanged, skips the save when nothing changed
            // since the last completed one.
            boolean onlyIfChanged = intent.getBooleanExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged == false || this.hasChangedSinceSave()) {
                saveFile(nameOfFile);
            }
        } else if (action.equals("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.LOAD_CACHE")) {
            String nameOfFile = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
            // Same fallback as for saving; loadFile ignores a name that stays null or empty.
            if (nameOfFile == null || nameOfFile.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    nameOfFile = currentKey;
                }
            }
            loadFile(nameOfFile);
        } else if (action.equals("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD")) {
            // Same path as a bound call to startDownload; the AUTOPLAY_INTENT extra becomes the
            // completion callback.
            startDownload(intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI"),
                    intent.getBooleanExtra("net.calsazo.nabilalawadhyqisasMp3.extra.OVERWRITE", false),
                    intent.getBooleanExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Handles AudioCacheSaver results. Each branch acts only for the save named in savingFileName,
     * so results of other saves are dropped; each outcome clears that name and then loads
     * pendingKey if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String nameOfFile = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                if (nameOfFile != null && nameOfFile.equals(savingFileName)) {
                    // Marks the cache as saved as of the save start, so changes made while it ran
                    // still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME", nameOfFile);
                    // Rebroadcast as an AudioCache SAVED event with the cache name.
                    broadcastManager.sendBroadcast(i);
                    savingFileName = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadFile(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String nameOfFile = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                if (nameOfFile != null && nameOfFile.equals(savingFileName)) {
                    notifyCancelled(nameOfFile);
                    savingFileName = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadFile(pendingKey);
                        pendingKey = "";
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String nameOfFile = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                if (nameOfFile != null && nameOfFile.equals(savingFileName)) {
                    notifyError();
                    savingFileName = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadFile(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of load: a merge requested by mergeCacheFile,
     * flagged by MERGE_AND_DELETE, and a normal load started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String nameOfFile = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                if (nameOfFile != null && nameOfFile.length() > 0) {
                    if (intent.getBooleanExtra("net.calsazo.nabilalawadhyqisasMp3.extra.MERGE_AND_DELETE", false)) {
                        if (nameOfFile.length() > 0 && nameOfFile.equals(currentKey) == false) {
                            AudioCacheMap restoredMap = null;
                            restoredMap = AudioCacheService.getCache(nameOfFile);
                            // Nothing happens when no map is registered under the loaded name.
                            if (restoredMap != null) {
                                restoredMap.removalListener = deleteListener;
                                restoredMap.statusListener = cacheListener;
                                // The current entries go into the restored map, which becomes
                                // current and is registered under the current name. Example:
                                // current a, merging old.dat; afterwards a maps to the merged
                                // entries, and old.dat's file is deleted, flagged in preferences
                                // and dropped from the registry.
                                if (restoredMap != cache && cache != null) {
                                    restoredMap.mergeFrom(cache);
                                }
                                cache = restoredMap;
                                AudioCacheService.registerCache(currentKey, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted in the background only if
                                // it exists.
                                File f = AudioCacheService.this.getFileStreamPath(nameOfFile);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask.FileDeleteListener listener = new MergeDeleteListener(AudioCacheService.this, path);
                                    FileDeleteTask deleteTask = new FileDeleteTask(listener);
                                    deleteTask.execute(path);
                                }
                                // remember the merged file so it is not merged again
                                AudioCacheService.markNotFound(AudioCacheService.this, nameOfFile);
                                if (nameOfFile != null && nameOfFile.length() > 0) {
                                    if (AudioCacheService.cacheMaps != null) {
                                        AudioCacheService.cacheMaps.remove(nameOfFile);
                                    }
                                }
                                // Stamping the change makes the next saveCurrentIfChanged write
                                // the merged map under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                notifyLoaded(nameOfFile);
                            }
                        }
                    } else {
                        // A normal load is used only if its name is still current; a load for a
                        // name selected away is dropped.
                        if (nameOfFile.equals(currentKey)) {
                            // Takes the registered map for the name and, when it is not already
                            // the current map, merges the current entries into it, so statuses set
                            // while loading survive.
                            switchCache(nameOfFile, true);
                            if (nameOfFile.equals(pendingKey)) {
                                pendingKey = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(nameOfFile);
                            loaderFileName = "";
                        }
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String nameOfFile = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if (nameOfFile != null && nameOfFile.equals(loaderFileName)) {
                    notifyCancelled(nameOfFile);
                    loaderFileName = "";
                }

            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String nameOfFile = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                // A merge source that does not exist is flagged so mergeCacheFile does not request
                // it again; no error is sent for it.
                if (intent.getBooleanExtra("net.calsazo.nabilalawadhyqisasMp3.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, nameOfFile);
                } else {
                    // Only the load in flight reports a missing file, as a keyless error.
                    if (nameOfFile != null && nameOfFile.equals(loaderFileName)) {
                        notifyError();
                        loaderFileName = "";
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String nameOfFile = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
                if (intent.getBooleanExtra("net.calsazo.nabilalawadhyqisasMp3.extra.MERGE_AND_DELETE", false)) {
                    // Ignore errors
                } else {
                    if (nameOfFile != null && nameOfFile.equals(loaderFileName)) {
                        notifyError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result is taken when its cache name is the current one
     * or its URL is in the current map; DOWNLOADED results for another named cache also go to
     * AudioCacheUpdater. cache is used without a null check because onDestroy unregisters this
     * receiver before setting cache to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUDIO_CACHE_FILENAME");
            boolean onCurrentCache = (cacheFileName != null && cacheFileName.equals(currentKey));
            if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Marks the URL as downloading and pending, then rebroadcasts it with the same
                    // URL and target path.
                    if (onCurrentCache || cache.contains(url)) {
                        String toFileName = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TO_PATH");
                        cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        addPending(url);
                        Intent i = new Intent();
                        i.setAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", url);
                        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TO_PATH", toFileName);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    String toFileName = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TO_PATH");
                    // A download that belongs to another cache is handed to AudioCacheUpdater below,
                    // which reports it from its result. Cache name and path must be non-empty.
                    boolean toUpdater = onCurrentCache == false
                            && cacheFileName != null && cacheFileName.isEmpty() == false
                            && toFileName != null && toFileName.isEmpty() == false;
                    if (onCurrentCache || cache.contains(url)) {
                        // The entry is updated here even for another cache's download, because the
                        // same URL is also in the current map.
                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
                        // For a download going to the updater, AudioCacheUpdaterReceiver sends the
                        // callback once the other cache has recorded it, so it is not sent twice.
                        if (autoplay && toUpdater == false) {
                            PendingIntent callback = intent.getParcelableExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY_INTENT");
                            if (callback != null) {
                                try {
                                    callback.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore callback cancellations
                                }
                            }
                        }
                        // Read before the URL is removed from the pending set below, or isPending
                        // would always be false here. A current-cache result counts even if the
                        // URL was not pending.
                        boolean countedAsPending = (onCurrentCache ||
                                isPending(url));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Updater downloads are announced by AudioCacheUpdaterReceiver instead.
                        if (toUpdater == false) {
                            AudioCacheService.this.notifyDownloaded(url, toFileName);
                        }
                        // Two downloads give a count of 2; the first result leaves 1, the second
                        // leaves 0, which saves a changed map and removes the notification.
                        // Clamping at zero keeps a stray result from driving the count negative.
                        if (countedAsPending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The updater gets all the original extras, so that cache's saved file records
                    // the download.
                    if (toUpdater) {
                        Intent i = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            i.putExtras(intent.getExtras());
                        }
                        // Set after the extras are copied, so these three replace any same-named
                        // ones.
                        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.KEY", url);
                        i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PATH", toFileName);
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            }
            if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Shows only the last path segment, for example a path ending in /track.mp3
                    // gives track.mp3; a backslash is used when there is no slash. Notifying under
                    // the startForeground id updates that notification's text and progress in
                    // place.
                    if (onCurrentCache || cache.contains(url)) {
                        long progress = intent.getLongExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TOTAL_BYTES", 0L);
                        String name = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TO_PATH");
                        if (name == null) {
                            name = "";
                        } else {
                            int pos = name.lastIndexOf('/');
                            if (pos < 0) {
                                pos = name.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                name = name.substring(pos + 1);
                            }
                        }
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadKey = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0) {
                    if (onCurrentCache || cache.contains(downloadKey)) {
                        // Marks the entry CANCELLED; only a counted download releases its pending
                        // URL and one foreground count.
                        cache.setStatus(downloadKey, CacheItem.CacheStatus.CANCELLED);
                        boolean countedAsPending = (onCurrentCache ||
                                isPending(downloadKey));
                        if (countedAsPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(downloadKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                // The downloader's message is passed on under the ERROR_MESSAGE extra. When there is no
                // message, the generic keyless error is sent.
                String updatedKey = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
                if (updatedKey != null && updatedKey.length() > 0) {
                    if (onCurrentCache || cache.contains(updatedKey)) {
                        cache.setStatus(updatedKey, CacheItem.CacheStatus.ERROR);
                        String filename = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
                        if (filename != null && filename.length() > 0) {
                            // This keyed error carries the message but no FILE extra.
                            Intent i = new Intent();
                            i.setAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE", filename);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            notifyError();
                        }
                        boolean countedAsPending = (onCurrentCache ||
                                isPending(updatedKey));
                        if (countedAsPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(updatedKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, keyed by the KEY and PATH extras the downloader receiver
     * set. Only SAVED reaches listeners, with the autoplay callback and a DOWNLOADED broadcast;
     * CANCELLED and ERROR only release the pending URL and the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.nabilalawadhyqisasMp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.KEY");
                if (url != null && url.length() > 0) {
                    String toFileName = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent callback = intent.getParcelableExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY_INTENT");
                        if (callback != null) {
                            try {
                                callback.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore callback cancellations
                            }
                        }
                    }
                    // A URL that was also in the current map was already removed and counted down
                    // by the downloader receiver, so it is not counted twice here; DOWNLOADED is
                    // still sent, since that receiver held it back.
                    boolean countedAsPending = isPending(url);
                    if (countedAsPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(url, toFileName);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(url, toFileName);
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.KEY");
                if (url != null && url.length() > 0) {
                    // Releases the pending URL and foreground count only if the downloader
                    // receiver has not already done so.
                    boolean countedAsPending = isPending(url);
                    if (countedAsPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.KEY");
                if (url != null && url.length() > 0) {
                    boolean countedAsPending = isPending(url);
                    if (countedAsPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }
}
