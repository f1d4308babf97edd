/*
 * Called with loaded track details to show them in the owner's track info dialog. It removes
 * dialog 3, clears the pending task, item and scroll position, and copies the item's title and
 * description plus artist, album and year from the details. It then stops the refresh animation
 * and shows dialog 2.
 */
package net.calsazo.nabilalawadhyqisasMp3;

/**
 * Fills in the track info from the loaded details and shows the track info dialog.
 */
final class Podcast28750_TrackDetailsListener implements OnTaskCompleted {
    final Podcast28750 owner;
    final AudioItem item;

    Podcast28750_TrackDetailsListener(Podcast28750 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        // Null details leave artist, album and year as empty strings rather than null.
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
        owner.showingTrackInfo = true;
        owner.stopRefreshAnimation();
        owner.showDialog(2);
    }
}
