package net.calsazo.nabilalawadhyqisasMp3;

/**
 * How an episode is played: streamed from its URL, or downloaded into the cache first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
