package net.calsazo.nabilalawadhyqisasMp3;

/**
 * Listener of the track info tasks. A task calls it on the main thread, once, and never after it
 * was cancelled. A listener overrides the methods it needs.
 */
public interface OnTaskCompleted {

    /** The live stream's stats, or MetadataInfo.empty() when there are none. */
    default void onTaskCompleted(MetadataInfo info) {
    }

    /**
     * The live stream task could not read the stats of url: -1 the server is unreachable or
     * gives no page, -3 the page is unreadable. onTaskCompleted(MetadataInfo.empty()) follows.
     */
    default void onError(String url, int code) {
    }

    /** The tags of an asset or remote file, null when it has none; by default no stats. */
    default void onTrackDetails(TrackDetails details) {
        onTaskCompleted(MetadataInfo.empty());
    }
}
