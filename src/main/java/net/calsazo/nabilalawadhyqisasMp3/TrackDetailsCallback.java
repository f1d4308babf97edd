/*
 * Turns a finished track-details lookup into the track info dialog on owner. It clears the pending
 * lookup state and copies the item's title and description. It takes artist, album and year from
 * the details, then shows DIALOG_TRACK_INFO.
 */
package net.calsazo.nabilalawadhyqisasMp3;

final class TrackDetailsCallback implements OnTaskCompleted {
    private final Podcast28752 owner;
    private final AudioItem item;

    TrackDetailsCallback(Podcast28752 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        // Dismisses the waiting dialog and fills the owner's track info fields before the track
        // info dialog, which reads them, is shown.
        owner.removeDialog(Podcast28752.DIALOG_WAITING_FOR_INFO);
        owner.cacheTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the three detail fields left blank.
        if (trackDetails != null) {
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
            owner.trackInfoYear = trackDetails.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(Podcast28752.DIALOG_TRACK_INFO);
        return;
    }
}
