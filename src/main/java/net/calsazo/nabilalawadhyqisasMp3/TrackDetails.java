package net.calsazo.nabilalawadhyqisasMp3;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file lacks is null.
 */
public final class TrackDetails {

    public final String artist;
    public final String album;
    public final String year;

    public TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags the retriever's data source holds, or null when it holds none of them. */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackDetails(artist, album, year);
    }
}
