package net.calsazo.nabilalawadhyqisasMp3;

import android.os.Environment;

/**
 * Storage checks for the download cache.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * True when external storage, where the cache directory lies, is mounted for writing.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether the cache sync resumes downloads still marked QUEUED. There is no setting for it,
     * so they are always resumed.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
