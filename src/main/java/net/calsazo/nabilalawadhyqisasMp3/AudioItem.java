package net.calsazo.nabilalawadhyqisasMp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Immutable and equal by value, so a parcelled copy equals the original.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, parsed from the strings of the screens' track_types arrays: the constant names
     * in any case ("asset", "file", "remote", "live_stream", "feed"). Anything else is UNSUPPORTED.
     */
    public enum TrackType {
        /** Bundled asset at Playlist.folder + "/" + url. */
        ASSET,
        /** File on device storage. */
        FILE,
        /** Audio file on the network: streamed, cached or downloaded. */
        REMOTE,
        /** Live network stream: streamed only, never downloaded. */
        LIVE_STREAM,
        /** Podcast RSS feed: expanded into its REMOTE episodes by the playlist builder. */
        FEED,
        UNSUPPORTED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public static TrackType fromString(String text) {
            if (text != null) {
                try {
                    return valueOf(text.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // Unknown string
                }
            }
            return UNSUPPORTED;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.UNSUPPORTED, null, null, null, null, 0, null, null);

    /** Track location: asset path relative to the playlist folder, file path or URL. */
    public final String url;
    public final String title;
    public final String description;
    public final TrackType type;
    public final String artist;
    public final String album;
    public final String year;
    /** Publication date text as given by the feed (see DateParser). */
    public final String pubDate;
    /** Length in seconds; 0 when unknown. */
    public final int duration;
    public final String author;
    /** Second name of the byline. */
    public final String secondaryAuthor;
    /** Last path segment of url. */
    public final String fileName;

    public AudioItem(String url, String title, String description, TrackType type, String artist, String album,
                     String year, String pubDate, int duration, String author, String secondaryAuthor) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : TrackType.UNSUPPORTED;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.pubDate = pubDate;
        this.duration = duration;
        this.author = author;
        this.secondaryAuthor = secondaryAuthor;
        this.fileName = url == null ? null : url.substring(url.lastIndexOf('/') + 1);
    }

    /** Non-null item that matches no playlist row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: false when a is null, else a.isSameAs(b). */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** Same track: same url, title and type. False for null. */
    public boolean isSameAs(AudioItem other) {
        return other != null && eq(url, other.url) && eq(title, other.title) && type == other.type;
    }

    /** On the network (streamed, cached or downloaded); true for live streams too. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * The asset's path: its url is relative to the playlist's folder.
     */
    public String getAssetPath(String folder) {
        return folder == null || folder.isEmpty() ? url : folder + "/" + url;
    }

    public boolean isLiveStream() {
        return type == TrackType.LIVE_STREAM;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem i = (AudioItem) o;
        return isSameAs(i) && duration == i.duration && eq(description, i.description) && eq(artist, i.artist)
                && eq(album, i.album) && eq(year, i.year) && eq(pubDate, i.pubDate) && eq(author, i.author)
                && eq(secondaryAuthor, i.secondaryAuthor);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{url, title, type, duration, description, artist, album, year,
                pubDate, author, secondaryAuthor});
    }

    @Override
    public String toString() {
        return "AudioItem[" + type + " " + url + " \"" + title + "\"]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(author);
        out.writeString(secondaryAuthor);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(),
                    in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
