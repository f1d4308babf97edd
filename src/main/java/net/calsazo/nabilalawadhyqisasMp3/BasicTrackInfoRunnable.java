package net.calsazo.nabilalawadhyqisasMp3;

final class BasicTrackInfoRunnable implements Runnable {
    private final Podcast28752 owner;
    private final AudioItem item;

    BasicTrackInfoRunnable(Podcast28752 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as TrackDetailsCallback but with no details: artist, album and year are always
        // blank.
        this.owner.removeDialog(3);
        Podcast28752.access$4800(this.owner);
        Podcast28752.access$5000(this.owner);
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast28752.access$4500(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
