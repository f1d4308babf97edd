package net.calsazo.nabilalawadhyqisasMp3;

/**
 * Read access to the per-URL cache records, as handed to the list adapters.
 */
public interface CacheEntry {

    /**
     * Receives every status change of a cache map.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
    }

    /**
     * The saved playback position in ms, or -1 when none is stored.
     */
    int getCacheIndex(String url);

    /**
     * NONE for a URL without a record.
     */
    CacheItem.CacheStatus getStatus(String url);
}
