package net.calsazo.nabilalawadhyqisasMp3;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records by URL, least recently used first. Past maxEntries the least recently used
 * record is dropped and its kept file deleted. Methods are synchronized, because the screens'
 * sync tasks and the loader, saver and updater use maps from other threads.
 */
public class AudioCacheMap {

    public interface CacheRemovalListener {
        /**
         * A dropped record's file was deleted (canceled true) or could not be deleted (false).
         */
        void onRemoved(String key, String fileName, boolean canceled);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheEntry.CacheStatusListener statusListener;
    public CacheRemovalListener removalListener;
    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, CacheRemovalListener removalListener) {
        this.maxEntries = maxEntries;
        this.removalListener = removalListener;
    }

    /**
     * The record for the key, created if absent; drops the eldest records past maxEntries.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while (items.size() > maxEntries && it.hasNext()) {
                final Map.Entry<String, CacheItem> eldest = it.next();
                it.remove();
                final String path = pathOf(eldest.getValue());
                if (eldest.getValue().keepAlive && path.length() > 0 && new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onComplete(boolean result) {
                            if (removalListener != null) {
                                removalListener.onRemoved(eldest.getKey(), path, result);
                            }
                        }
                    }).execute(path);
                }
            }
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? getDirectory() + "/" + item.fileName : "";
    }

    private void changed(String key, CacheItem.CacheStatus oldStatus, CacheItem.CacheStatus status) {
        CacheEntry.CacheStatusListener listener = statusListener;
        if (status != oldStatus && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized int getIndex(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.index : -1;
    }

    public synchronized void setIndex(String key, int index) {
        obtain(key).index = index;
    }

    /**
     * Sets keepAlive: whether the downloaded file is kept.
     */
    public synchronized void setDownloaded(String key, boolean keepAlive) {
        obtain(key).keepAlive = keepAlive;
    }

    public void setIndexStatus(String key, int index, CacheItem.CacheStatus status) {
        CacheItem.CacheStatus oldStatus;
        synchronized (this) {
            CacheItem item = obtain(key);
            oldStatus = item.status;
            item.index = index;
            item.status = status;
        }
        changed(key, oldStatus, status);
    }

    /**
     * Creates the record if absent; the status listener hears of every change.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem.CacheStatus oldStatus;
        synchronized (this) {
            CacheItem item = obtain(key);
            oldStatus = item.status;
            item.status = status;
        }
        changed(key, oldStatus, status);
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True when the record keeps a downloaded file.
     */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keepAlive && item.fileName.length() > 0;
    }

    /**
     * The full path of a key's file ("" when it has none), or of a bare file name in the cache
     * directory.
     */
    public synchronized String getFilePath(String keyOrName) {
        CacheItem item = items.get(keyOrName);
        return item != null ? pathOf(item) : getDirectory() + "/" + keyOrName;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * A new file name for the URL's download: its last path segment, made unique in the directory
     * and among the records.
     */
    public synchronized String createFileName(String url) {
        String name = url.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        String result = name;
        for (int n = 1; isNameTaken(result); n++) {
            result = n + "_" + name;
        }
        return result;
    }

    private boolean isNameTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return new File(getDirectory(), name).exists();
    }

    /**
     * The app's own folder on external storage.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache";
    }

    /**
     * A copy of the key's record, or an empty one.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Copies the other map's records into this one; they replace records with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                obtain(e.getKey());
                items.put(e.getKey(), e.getValue());
            }
        }
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            data.writeUTF(e.getKey());
            data.writeUTF(item.fileName);
            data.writeUTF(item.status.name());
            data.writeBoolean(item.keepAlive);
            data.writeInt(item.index);
        }
        data.flush();
    }

    public synchronized void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        for (int n = data.readInt(); n > 0; n--) {
            CacheItem item = obtain(data.readUTF());
            item.fileName = data.readUTF();
            item.status = CacheItem.CacheStatus.valueOf(data.readUTF());
            item.keepAlive = data.readBoolean();
            item.index = data.readInt();
        }
    }
}
