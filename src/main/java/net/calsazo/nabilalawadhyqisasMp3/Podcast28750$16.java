package net.calsazo.nabilalawadhyqisasMp3;

/**
 * Fills in the track info from the loaded details and shows the track info dialog.
 */
final class Podcast28750$16 implements InfoCallback {
    final Podcast28750 owner;
    final AudioItem item;

    Podcast28750$16(Podcast28750 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackDetails details) {
        owner.removeDialog(3);
        Podcast28750.clearTrackInfoDialogs(owner);
        owner.trackInfoTitle = item.title;
        // Missing details blank the artist, album and year, so values left from an earlier track
        // are not shown.
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Every trackInfo field is assigned before bindTrackInfo runs, so it only sees this item's
        // values.
        Podcast28750.bindTrackInfo(owner);
        owner.showingTrackInfo = true;
        Podcast28750.stopRefreshAnimation(owner);
        owner.showDialog(2);
    }
}
