package net.calsazo.nabilalawadhyqisasMp3;

/**
 * A live stream's stats as its server's 7.html page gives them.
 */
public final class MetadataInfo {

    private static final MetadataInfo EMPTY = new MetadataInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 when the stream is offline. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public MetadataInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                        int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** No stats. Always the same instance: callers compare with it by identity. */
    public static MetadataInfo empty() {
        return EMPTY;
    }

    /** The song playing, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
