package net.calsazo.nabilalawadhyqisasMp3;

import android.content.Context;

/**
 * The cache record of one URL: its file name in the cache directory, its status, whether the
 * file is kept, and the saved playback position.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(0),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(0);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text shown for this status; NONE, READY and STOPPED have none.
         */
        public String getLabel(Context context) {
            return labelId == 0 ? "" : context.getString(labelId);
        }
    }

    /**
     * The bare name of the file in the cache directory; "" when there is none.
     */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Set while the downloaded file is kept in the cache.
     */
    public boolean keepAlive;
    /**
     * The saved playback position in ms; -1 when none is stored.
     */
    public int index = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.status = status;
        item.keepAlive = keepAlive;
        item.index = index;
        return item;
    }
}
